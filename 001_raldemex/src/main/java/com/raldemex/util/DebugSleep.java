package com.raldemex.util;

/**
 * Debug hook: DEBUG_SLEEP(key, ms) sleeps for ms milliseconds only when the system property named
 * key is set, to widen timing windows in tests.
 */
public class DebugSleep
{
	private DebugSleep() {}

	public static void DEBUG_SLEEP(String key, long millis)
	{
		// Zero or negative millis never sleep; any value of the property turns the sleep on.
		if (millis <= 0 || System.getProperty(key) == null) return;
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag so the caller still sees it.
			Thread.currentThread().interrupt();
		}
	}
}
