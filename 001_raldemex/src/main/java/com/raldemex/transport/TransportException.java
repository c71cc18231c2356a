package com.raldemex.transport;

/**
 * Thrown when a request over the HTTP management transport fails. The response code is the HTTP
 * status the remote component returned, 408 when no response came within the timeout, or -1 when
 * there was no response at all.
 */
public class TransportException extends Exception
{
	/**
	 * -1 is not an HTTP status. 408 may also be a local timeout rather than a reply the component
	 * sent.
	 */
	private final int responseCode;

	public TransportException(String message, int responseCode)
	{
		super(message);
		this.responseCode = responseCode;
	}

	/**
	 * @return the HTTP status code of the failure (see the class comment)
	 */
	public int getResponseCode()
	{
		return responseCode;
	}
}
