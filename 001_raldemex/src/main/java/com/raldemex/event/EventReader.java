package com.raldemex.event;

import com.raldemex.EngineException;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads events to send from a file or standard input, one event text a line. Blank lines and
 * lines starting with # are skipped. A line "BATCH n" starts a batch to be sent n milliseconds
 * after sending began; the events after it, up to the next BATCH line, form that batch. Events
 * before the first BATCH line have no time and are returned as soon as read (whatever has been
 * read when no more input is ready, at most 1000 at a time).
 */
public class EventReader
{
	/** Most events returned at once when they have no time. */
	private static final int MAX_UNTIMED_BATCH = 1000;

	private final BufferedReader reader;

	/** Time of a BATCH line already read that starts the next batch, or null. */
	private Long nextBatchTime;

	private boolean endOfInput;

	public EventReader(BufferedReader reader)
	{
		this.reader = reader;
	}

	/**
	 * @param timestamp set to the batch's time in milliseconds, or null for events with no time
	 * @param finished set to true (with an empty list) once the input is used up
	 * @return the next batch of events
	 * @throws EngineException if reading fails or a BATCH line has no valid time
	 */
	public List<Event> getNextEvents(Long[] timestamp, Boolean[] finished) throws EngineException
	{
		List<Event> events = new ArrayList<Event>();
		Long time = nextBatchTime;
		nextBatchTime = null;
		try
		{
			while (!endOfInput)
			{
				if (time == null && !events.isEmpty() && (!reader.ready() || events.size() >= MAX_UNTIMED_BATCH))
				{
					break;
				}
				String line = reader.readLine();
				if (line == null)
				{
					endOfInput = true;
					break;
				}
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
				{
					continue;
				}
				if (line.equals("BATCH") || line.startsWith("BATCH ") || line.startsWith("BATCH\t"))
				{
					Long batchTime = parseBatchTime(line);
					if (events.isEmpty())
					{
						time = batchTime;   // a BATCH line with no events before the next is dropped
						continue;
					}
					nextBatchTime = batchTime;
					break;
				}
				events.add(new Event(line));
			}
		}
		catch (IOException e)
		{
			throw new EngineException("EventReader.getNextEvents() - Failed to read events: " + e.getMessage(), e);
		}
		timestamp[0] = time;
		finished[0] = Boolean.valueOf(events.isEmpty() && endOfInput);
		return events;
	}

	private static Long parseBatchTime(String line) throws EngineException
	{
		try
		{
			long time = Long.parseLong(line.substring(5).trim());
			if (time >= 0)
			{
				return Long.valueOf(time);
			}
		}
		catch (NumberFormatException e)
		{
			// reported below
		}
		throw new EngineException("EventReader.getNextEvents() - Bad batch line (want BATCH <milliseconds>): " + line);
	}
}
