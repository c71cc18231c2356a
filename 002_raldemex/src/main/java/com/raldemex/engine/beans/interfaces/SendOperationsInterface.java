package com.raldemex.engine.beans.interfaces;

import com.raldemex.EngineException;
import com.raldemex.event.Event;

import java.util.List;

/**
 * Operations for sending events to the correlator, either from ccl files in batches or from
 * in-memory Event objects.
 */
public interface SendOperationsInterface {
	// Send Operations
	/** Sends events from a file in ccl format. Ignores send errors */
	public void sendEventsFromFile(List<String> files, int batch)
			throws EngineException;

	/** Sends events from a file in ccl format */
	public void sendEventsFromFile(List<String> files, int batch,
			boolean ignoreSendErrors) throws EngineException;

	/**
	 * Sends events from a file in ccl format. If <code>flush</code> is true,
	 * then the file is always flushed afterwards (whether events were available
	 * to send or not). If <code>flush</code> is false, then the file is
	 * flushed only if events are sent to it
	 */
	public void sendEventsFromFile(List<String> files, int batch,
			boolean ignoreSendErrors, boolean flush) throws EngineException;

	/** Immediately flush any pending events to the correlator */
	public void flushEvents() throws EngineException,InterruptedException;

	/** Sends single or multiple events */
	public void sendEvents(Event[] ev) throws EngineException;

	/**
	 * Varargs form that lets the caller choose whether to flush after sending; the Event[]
	 * overload gives no flush choice.
	 */
	public void sendEvents(boolean doFlush, Event...ev) throws EngineException;

	/** Cancels any currently active send */
	public void setCancelSendFileRead(boolean bool);
}
