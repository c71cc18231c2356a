package com.raldemex.engine;

/** NamedJavaApplicationInfo encapsulates the data returned for each
 *   java application in an Engine.
 * 
 */
public interface NamedJavaApplicationInfo extends NameInfo {
	/** @return the number of listeners associated with this application */
	public int getNumListeners();
}
