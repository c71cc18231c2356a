package com.raldemex.util;

public class Constants
{
	/**
	 * Holds constants only and is never instantiated.
	 */
	private Constants() {}

	/** How long to wait for a cancelled client thread to end, in milliseconds. */
	public static final long ENGINE_CLIENT_THREAD_JOIN_MILLIS = 5000L;
}
