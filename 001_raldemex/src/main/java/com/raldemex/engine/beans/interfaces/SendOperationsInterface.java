package com.raldemex.engine.beans.interfaces;

import com.raldemex.EngineException;
import com.raldemex.event.Event;

import java.util.List;

/**
 * Sending events to the engine, directly, buffered, or read from files.
 */
public interface SendOperationsInterface
{
	/**
	 * Send events, optionally buffered.
	 * @param bufferEvents Whether to buffer the events to send in one chunk
	 * @param events Events to send.
	 * @throws EngineException In the event of an error sending.
	 * @see #flushEvents()
	 */
	public void sendEvents(boolean bufferEvents, Event... events) throws EngineException;

	/**
	 * Send events.
	 * @param events Events to send.
	 * @throws EngineException In the event of an error sending.
	 */
	public void sendEvents(Event... events) throws EngineException;

	/**
	 * Flush the buffered events.
	 * @throws EngineException In the event of an error sending.
	 * @throws InterruptedException If interrupted whilst sending.
	 */
	public void flushEvents() throws EngineException, InterruptedException;

	/**
	 * Send events from file(s).
	 * @param fileNames The files to read events from.
	 * @param waitTimeBetween The time to wait between sending events in ms.
	 */
	public abstract void sendEventsFromFile(List<String> fileNames, int waitTimeBetween) throws EngineException;

	/**
	 * Send events from file(s).
	 * @param fileNames The files to read events from.
	 * @param waitTimeBetween The time to wait between sending events in ms.
	 * @param ensureDelivery Whether to confirm delivery of each event.
	 */
	public abstract void sendEventsFromFile(List<String> fileNames, int waitTimeBetween, boolean ensureDelivery) throws EngineException;

	/**
	 * Send events from file(s).
	 * @param fileNames The files to read events from.
	 * @param waitTimeBetween The time to wait between sending events in ms.
	 * @param ensureDelivery Whether to confirm delivery of each event.
	 * @param receivingMonitorsOnly Whether to only receive monitor events.
	 */
	public abstract void sendEventsFromFile(List<String> fileNames, int waitTimeBetween, boolean ensureDelivery, boolean receivingMonitorsOnly) throws EngineException;

	/**
	 * Setting true asks a file-driven send that is in progress to stop reading its files.
	 */
	public void setCancelSendFileRead(boolean cancel);
}
