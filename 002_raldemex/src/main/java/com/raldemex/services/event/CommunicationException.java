package com.raldemex.services.event;

/**
 * Thrown when an event cannot be sent to the correlator.
 */
public class CommunicationException extends EventServiceException
{
	private static final long serialVersionUID = 1L;

	/**
	 * cause is the failure that kept the event from being sent.
	 */
	public CommunicationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
