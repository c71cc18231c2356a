package com.raldemex.engine;

/**  Application runtime information about an Raldemex correlator.
 */
public interface EngineInfo {

	/** Returns the number of monitors in this correlator
	 * @return number of monitors.
	 */
	public int getNumMonitors();

	/** Returns the number of event types in this correlator
	 * @return number of distinct event types.
	 */
	public int getNumEventTypes();

	/** Returns the number of timers in this correlator
	 * @return number of timers
	 */
	public int getNumTimers();

	/** Returns the number of contexts in this correlator
	 * @return number of contexts
	 */
	public int getNumContexts();

	/** Returns the number of Java applications in this correlator
	 * @return number of Java applications
	 */
	public int getNumJavaApplications();

	/** Returns the number of aggregate definitions in this correlator
	 * @return number of aggregate definitions
	 */
	public int getNumAggregates();

	/** Returns an array of objects containing data about each named monitor in the correlator
	 * @return NamedMonitorInfo array with length corresponding to number of monitors
	 */
	public NamedMonitorInfo[] getMonitors();

	/** Returns an array of objects containing data about each named event type in the correlator
	 * @return NamedEventTypeInfo array with length corresponding to number of event types
	 */
	public NamedEventTypeInfo[] getEventTypes();

	/** Returns an array of objects containing data about each named timer in the correlator
	 * @return NamedTimerInfo array with length corresponding to number of timers
	 */
	public NamedTimerInfo[] getTimers();

	/** Returns an array of objects containing data about each named context in the correlator
	 * @return NamedContextInfo array with length corresponding to number of contexts
	 */
	public NamedContextInfo[] getContexts();

	/** Returns an array of objects containing data about each 
	 *  named Java application in the correlator
	 * @return NamedJavaApplicationInfo array with length corresponding to number of Java applications
	 */
	public NamedJavaApplicationInfo[] getJavaApplications();

	/** Returns an array of objects containing data about each 
	 *  named aggregate in the correlator
	 * @return NamedAggregateInfo array with length corresponding to number of aggregates
	 */
	public NamedAggregateInfo[] getAggregates();

}
