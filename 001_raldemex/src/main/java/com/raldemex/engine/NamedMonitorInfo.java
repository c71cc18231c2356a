package com.raldemex.engine;

/**  NamedMonitorInfo encapsulates the data returned for each monitor in an Engine.
*/

public interface NamedMonitorInfo extends NameInfo {
	/** @return the number of monitor instances running from this monitor */
	public int getNumSubMonitors();
}
