package com.raldemex.util;

/**
 * Lets threads wait until a sequence number has been acknowledged. notify(n) records that every
 * number up to n is done; blockUntil(n) waits for that and returns true, or returns false once the
 * heap has been stopped.
 */
public class WakeupHeap
{
	private long highestNotified;
	private boolean stopped;

	/** @param highestNotified the number below which everything counts as done already */
	public WakeupHeap(long highestNotified)
	{
		this.highestNotified = highestNotified;
	}

	public synchronized boolean blockUntil(long sequenceNumber) throws InterruptedException
	{
		// Rechecked after every wakeup. Stop is seen only while the number is unreached, so a
		// reached number returns true even after stop.
		while (highestNotified < sequenceNumber)
		{
			if (stopped) return false;
			wait();
		}
		return true;
	}

	public synchronized void notify(long sequenceNumber)
	{
		// Lower numbers are ignored, so the mark never goes back.
		if (sequenceNumber > highestNotified)
		{
			highestNotified = sequenceNumber;
			notifyAll();
		}
	}

	public synchronized void stop()
	{
		stopped = true;
		notifyAll();
	}
}
