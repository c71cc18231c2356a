package com.raldemex.util;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Process-wide source of increasing ids (1, 2, 3, ...) and of unique ids.
 */
public class Counter
{
	private static final Counter INSTANCE = new Counter();
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Atomic, so concurrent callers never get the same value.
	 */
	private final AtomicLong value = new AtomicLong(0);

	private Counter() {}

	public static Counter getInstance()
	{
		return INSTANCE;
	}

	/** @return the next value, starting at 1. */
	public long getValue()
	{
		return value.incrementAndGet();
	}

	/** @return a positive id that is, for practical purposes, unique across processes. */
	public static long generateUID()
	{
		long id;
		do
		{
			// Masking the sign bit keeps ids non-negative, and 0 is drawn again, so an id is
			// always positive.
			id = RANDOM.nextLong() & Long.MAX_VALUE;
		}
		while (id == 0);
		return id;
	}
}
