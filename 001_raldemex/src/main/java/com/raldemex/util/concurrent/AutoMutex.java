package com.raldemex.util.concurrent;

import java.util.concurrent.locks.Lock;

/**
 * Holds a lock on behalf of one thread: the constructor acquires it, lock() and unlock() only act
 * when the lock is not held or held respectively, and release() (for a finally block) unlocks it
 * if it is still held. A {@link com.raldemex.util.Mutex} is a Lock, so both kinds are accepted.
 */
public class AutoMutex
{
	private final Lock lock;
	/**
	 * Tracks this object's own hold, so repeated lock() takes the re-entrant lock only once. Not
	 * for use by several threads.
	 */
	private boolean held;

	public AutoMutex(Lock lock)
	{
		this.lock = lock;
		lock();
	}

	public void lock()
	{
		if (!held)
		{
			lock.lock();
			held = true;
		}
	}

	public void unlock()
	{
		if (held)
		{
			held = false;
			lock.unlock();
		}
	}

	public void release()
	{
		unlock();
	}
}
