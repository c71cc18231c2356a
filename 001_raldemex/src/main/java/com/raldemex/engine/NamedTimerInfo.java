package com.raldemex.engine;

/**  NamedTimerInfo encapsulates the data returned for each named timer in an Engine.
*/

public interface NamedTimerInfo extends NameInfo {
	/** @return the number of timers associated with this name */
	public int getNumTimers();
}
