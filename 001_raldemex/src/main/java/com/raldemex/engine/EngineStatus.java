package com.raldemex.engine;

import java.util.Map;

/**  Performance information about the correlator's operation.
 */
public interface EngineStatus {

	/** Returns the time since this engine started 
	 * @return uptime. */
	public long getUptime();

	/** Returns total number of events received by this correlator.
	 * @return number of input events received.
	 */
	public long getNumReceived();

	/** Returns total number of events that have been processed by this
	 *   correlator.
	 * @return number of input events processed.
	 */
	public long getNumProcessed();

	/** Returns total number of events that have been fast-tracked.
	 * @return number of fast-tracked events.
	 */
	public long getNumFastTracked();

	/** Returns total number of output events that have been created by this
	 *   correlator.
	 * @return number of output events created.
	 */
	public long getNumOutEventsCreated();

	/** Returns total number of output events that have been sent by this
	 *   correlator.
	 * @return number of output events sent.
	 */
	public long getNumOutEventsSent();

	/** Returns the number of contexts currently in the correlator 
	 * @return number of contexts */
	public int getNumContexts();

	/** Returns the number of monitors currently running in this correlator 
	 * @return number of running monitors */
	public int getNumMonitors();

	/** Returns the number of processes in this correlator.
	 * @return number of processes
	 */
	public int getNumProcesses();

	/** Returns the number of Java applications currently in the correlator 
	 * @return number of applications running */
	public int getNumJavaApplications();

	/** Returns the number of listeners currently in the correlator.  
	 * @return number of listeners */
	public int getNumListeners();

	/** Returns the number of sub-listeners currently in the correlator.
	 * @return number of sub-listeners
	 */
	public int getNumSubListeners();

	/** Returns the number of event types currently defined in this
	 *   correlator.
	 * @return number of event types
	 */
	public int getNumEventTypes();

	/** Returns the current number of events that are queued to be
	 *   fast-tracked.
	 * @return number of events queued for fast-tracking
	 */
	public int getNumQueuedFastTrack();

	/** Returns the number of events queued for input.
	 * @return number of queued input events
	 */
	public int getNumQueuedInput();

	/** Returns the number of consumers connected for output from this
	 *   correlator.
	 * @return number of consumers
	 */
	public int getNumConsumers();

	/** Returns the number of output events not yet sent from this
	 *   correlator.
	 * @return number of output events not yet sent
	 */
	public int getNumOutEventsQueued();

	/** Returns a summary of the status of this correlator.
	 * @return a string containing a summary of the current status of this 
	 * correlator; may contain multiple lines
	 */
	@Override
	public String toString();


	/** Returns all of the values of the status information as a map,
	 *  indexed by name.
	 * @return the map of values indexed by name.
	 */
	public Map<String, String> getAllValues();
}
