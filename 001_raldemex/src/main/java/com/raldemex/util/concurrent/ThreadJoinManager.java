package com.raldemex.util.concurrent;

import com.raldemex.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins cancelled threads, either at once or later in joinAll(), waiting at most the given time
 * for each thread.
 */
public class ThreadJoinManager
{
	private static final Logger logger = Logger.getLogger(ThreadJoinManager.class);

	private final long joinMillis;
	private final List<Thread> pending = new ArrayList<Thread>();

	public ThreadJoinManager(long joinMillis)
	{
		this.joinMillis = joinMillis;
	}

	/**
	 * @param joinNow true to join the threads now (the caller must hold no lock they need),
	 *        false to keep them for joinAll()
	 * @param threads the threads; null entries are ignored
	 */
	public void registerCancelledThread(boolean joinNow, Thread[] threads)
	{
		for (Thread t : threads)
		{
			// Joining the current thread would just wait out the whole timeout.
			if (t == null || t == Thread.currentThread()) continue;
			if (joinNow)
			{
				join(t);
			}
			else
			{
				synchronized (pending)
				{
					pending.add(t);
				}
			}
		}
	}

	/** Joins every thread registered for later joining. */
	public void joinAll()
	{
		List<Thread> threads;
		synchronized (pending)
		{
			// Copied and cleared under the lock, then joined outside it, so registering never
			// waits on joins.
			threads = new ArrayList<Thread>(pending);
			pending.clear();
		}
		for (Thread t : threads)
		{
			join(t);
		}
	}

	private void join(Thread t)
	{
		try
		{
			// A joinMillis of 0 waits without limit.
			t.join(joinMillis);
		}
		catch (InterruptedException e)
		{
			// Once interrupted, later joins in joinAll throw at once, since the flag stays set.
			Thread.currentThread().interrupt();
			return;
		}
		if (t.isAlive())
		{
			logger.warn("ThreadJoinManager - thread " + t.getName() + " did not end within " + joinMillis + " ms");
		}
	}
}
