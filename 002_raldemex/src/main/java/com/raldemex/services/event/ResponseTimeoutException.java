package com.raldemex.services.event;

/**
 * Thrown when a response is not received within the timeout period.
 */
public class ResponseTimeoutException extends EventServiceException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Takes only a message: a timeout has no underlying exception to chain.
	 */
	public ResponseTimeoutException(String message)
	{
		super(message);
	}
}
