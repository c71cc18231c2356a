package com.raldemex.util.concurrent;

import com.raldemex.util.Logger;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A thread whose work is in call() and which can be cancelled. cancel() only sets a flag that
 * call() is expected to poll with isCancelled(); it does not interrupt the thread, so subclasses
 * that sleep or wait wake themselves up if they need to stop promptly.
 */
public abstract class RaldemexThread extends Thread
{
	private static final Logger logger = Logger.getLogger(RaldemexThread.class);

	private volatile boolean cancelled = false;
	private final boolean warnOnError;

	/**
	 * @param name the thread name
	 * @param daemon whether the thread is a daemon thread
	 * @param warnOnError whether an exception escaping call() is logged as a warning (otherwise at debug level)
	 */
	public RaldemexThread(String name, boolean daemon, boolean warnOnError)
	{
		super(name);
		setDaemon(daemon);
		this.warnOnError = warnOnError;
	}

	/** The thread's work. */
	public abstract void call();

	@Override
	public final void run()
	{
		// run is final, so every subclass gets this catch. Any Throwable, Errors included, is
		// logged here and the thread ends quietly.
		try
		{
			call();
		}
		catch (Throwable t)
		{
			if (warnOnError)
				logger.warn("Thread " + getName() + " ended with an exception: ", t);
			else
				logger.debug("Thread " + getName() + " ended with an exception: ", t);
		}
	}

	public void cancel()
	{
		cancelled = true;
	}

	public boolean isCancelled()
	{
		return cancelled;
	}

	/** Starts the thread. @return this thread */
	public RaldemexThread startThread()
	{
		start();
		return this;
	}

	/**
	 * @return a factory of daemon RaldemexThreads named namePrefix followed by the next value of
	 *         instanceCounter (the prefix alone if the counter is null)
	 */
	public static ThreadFactory createThreadFactory(final String namePrefix, final AtomicInteger instanceCounter)
	{
		return new ThreadFactory()
		{
			@Override
			public Thread newThread(final Runnable r)
			{
				// The counter may be shared by several factories. With the prefix "worker-" the
				// first thread is "worker-1".
				String name = instanceCounter == null ? namePrefix : namePrefix + instanceCounter.incrementAndGet();
				// Daemon threads, so pool threads never keep the JVM running; their failures log
				// as warnings.
				return new RaldemexThread(name, true, true)
				{
					@Override
					public void call()
					{
						r.run();
					}
				};
			}
		};
	}
}
