package com.raldemex.util.concurrent;

/**
 * Object.wait and Thread.sleep without the checked InterruptedException: on interrupt they return
 * early with the thread's interrupt flag set again.
 */
public class UncheckedUtils
{
	private UncheckedUtils() {}

	/** Waits on lock (whose monitor the caller holds) for at most millis; 0 waits until notified. */
	public static void wait(Object lock, long millis)
	{
		try
		{
			// Callers must hold the lock's monitor, or wait throws IllegalMonitorStateException.
			// Returning does not tell a timeout from a notify.
			lock.wait(millis);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	public static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}
