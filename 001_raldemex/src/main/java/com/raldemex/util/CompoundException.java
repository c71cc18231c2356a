package com.raldemex.util;

/**
 * Checked exception that may wrap another one.
 */
public class CompoundException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CompoundException(String message)
	{
		super(message);
	}

	public CompoundException(Throwable cause)
	{
		super(cause);
	}

	public CompoundException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/** @return the innermost cause, or this exception when it wraps nothing. */
	public Throwable getRootCause()
	{
		// For A caused by B caused by C, this returns C.
		Throwable t = this;
		// Also stops at a cause that is the exception itself.
		while (t.getCause() != null && t.getCause() != t)
		{
			t = t.getCause();
		}
		return t;
	}
}
