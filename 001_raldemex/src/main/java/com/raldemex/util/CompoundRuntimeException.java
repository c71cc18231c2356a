package com.raldemex.util;

/**
 * Unchecked exception that may wrap another one.
 */
public class CompoundRuntimeException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public CompoundRuntimeException(String message)
	{
		super(message);
	}

	public CompoundRuntimeException(Throwable cause)
	{
		// The message becomes the cause's toString.
		super(cause);
	}
}
