/*
 * Keeps a list of error entries (level and text) for each message sequence number, all under the
 * object's monitor; addError appends them in arrival order, numErrors and getError read them back
 * by index, and clearErrors drops a number's list.
 */
package com.raldemex.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Errors reported by the server against message sequence numbers, kept until cleared.
 */
public class MessageErrorStore
{
	public static class ErrorEntry
	{
		private final int errorLevel;
		private final String message;

		ErrorEntry(int errorLevel, String message)
		{
			this.errorLevel = errorLevel;
			this.message = message;
		}

		public int getErrorLevel()
		{
			return errorLevel;
		}

		public String getMessage()
		{
			return message;
		}
	}

	private final Map<Long, List<ErrorEntry>> errors = new HashMap<Long, List<ErrorEntry>>();

	public synchronized void addError(long sequenceNumber, int errorLevel, String message)
	{
		List<ErrorEntry> list = errors.get(sequenceNumber);
		// The first error for a number creates its list, so a number with no errors has no key and
		// numErrors returns 0.
		if (list == null)
		{
			list = new ArrayList<ErrorEntry>();
			errors.put(sequenceNumber, list);
		}
		list.add(new ErrorEntry(errorLevel, message));
	}

	public synchronized int numErrors(long sequenceNumber)
	{
		List<ErrorEntry> list = errors.get(sequenceNumber);
		return list == null ? 0 : list.size();
	}

	/** @return the index'th error (from 0) stored for the sequence number. */
	public synchronized ErrorEntry getError(long sequenceNumber, int index)
	{
		// The caller must pass an index below numErrors for this number; with no list stored, the
		// lookup throws.
		return errors.get(sequenceNumber).get(index);
	}

	public synchronized void clearErrors(long sequenceNumber)
	{
		errors.remove(sequenceNumber);
	}
}
