package com.raldemex.engine.debugger;

/**
 * A source position; the file name and the CDP file name are separate paths.
 */
public interface ILocation {

	/**
	 * @return absolute file name of the adam file corresponding to this location
	 */
	String getFileName();

	/**
	 * @return absolute file name of the monitorscript file corresponding to this location
	 */
	String getCDPFileName();
	
	/**
	 * @return line number in the .adam file
	 */
	int getLineNumber();
	
	/**
	 * @return String representation of the owner
	 */
	String getOwnerName() throws DebugException;
	
	/**
	 * @return Name of the action at this location.
	 */
	String getActionName();

}
