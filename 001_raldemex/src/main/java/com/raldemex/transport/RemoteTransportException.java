package com.raldemex.transport;

/**
 * A TransportException for an error status returned by the remote component itself.
 */
public class RemoteTransportException extends TransportException
{
	/**
	 * responseCode is the status outside 200-299 that the component sent.
	 */
	public RemoteTransportException(String message, int responseCode)
	{
		super(message, responseCode);
	}
}
