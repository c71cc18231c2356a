/*
 * Base failure type for event service operations, carrying a message and, where there is one, the
 * underlying cause through CompoundException.
 */
package com.raldemex.services.event;

import com.raldemex.util.CompoundException;

/**
 * Failure of an event service operation.
 */
public class EventServiceException extends CompoundException
{
	private static final long serialVersionUID = 1L;

	public EventServiceException(String message)
	{
		super(message);
	}

	public EventServiceException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
