package com.raldemex.engine;

/**   NamedContextInfo encapsulates the data returned for each context in an Engine.
 */

public interface NamedContextInfo extends NameInfo {
	/** @return the number of monitor instances in this context */
	public int getNumSubMonitors();
	/** @return the size of the input queue of this context */
	public int getQueueSize();
}
