package com.raldemex.util;

/**
 * Helpers for reporting and passing on exceptions.
 */
public class ExceptionUtil
{
	private ExceptionUtil() {}

	/** @return the exception's message, or its class name when it has none. */
	public static String getMessageFromException(Throwable t)
	{
		if (t == null) return "";
		String msg = t.getMessage();
		if (msg == null || msg.length() == 0)
		{
			return t.getClass().getName();
		}
		return msg;
	}

	/** @return the innermost throwable in the cause chain whose class is in a com.raldemex package, or null. */
	public static Throwable getRootRaldemexCause(Throwable t)
	{
		Throwable found = null;
		// Walks at most 100 causes, so a longer cycle cannot loop forever. Later matches overwrite
		// earlier ones, so the innermost match is returned.
		for (int depth = 0; t != null && depth < 100; depth++)
		{
			if (t.getClass().getName().startsWith("com.raldemex.")) found = t;
			if (t.getCause() == t) break;
			t = t.getCause();
		}
		return found;
	}

	/** Throws t unchecked: a RuntimeException or Error as it is, anything else wrapped. */
	public static void propagateException(Throwable t)
	{
		if (t instanceof RuntimeException) throw (RuntimeException) t;
		if (t instanceof Error) throw (Error) t;
		throw new CompoundRuntimeException(t);
	}
}
