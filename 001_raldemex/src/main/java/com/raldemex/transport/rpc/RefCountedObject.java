package com.raldemex.transport.rpc;

import com.raldemex.util.Logger;

/**
 * A count of named references, starting at 1 for the creator. Subclasses act when it reaches 0.
 */
public class RefCountedObject
{
	private static final Logger logger = Logger.getLogger(RefCountedObject.class);
	private final String refName;
	/**
	 * Starts at 1 for the creator. The names passed to incr and decr are only logged, so counts
	 * are not kept per name.
	 */
	private int refCount = 1;

	public RefCountedObject(String refName)
	{
		this.refName = refName;
	}

	public synchronized void incrRefCount(String name)
	{
		refCount++;
		if (logger.debugEnabled()) logger.debug(refName + ": incrRefCount " + name + " -> " + refCount);
	}

	public synchronized void decrRefCount(String name)
	{
		refCount--;
		if (logger.debugEnabled()) logger.debug(refName + ": decrRefCount " + name + " -> " + refCount);
	}

	public synchronized int getRefCount()
	{
		return refCount;
	}
}
