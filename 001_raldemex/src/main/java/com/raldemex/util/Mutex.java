package com.raldemex.util;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A re-entrant mutual exclusion lock: lock() and unlock() in matching pairs.
 */
public class Mutex extends ReentrantLock
{
	/**
	 * Behaves exactly as ReentrantLock; one thread may lock it repeatedly.
	 */
	private static final long serialVersionUID = 1L;
}
