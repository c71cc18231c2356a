package com.raldemex.engine.debugger;

/**
 * One frame of a suspended context's call stack.
 */
public interface IStackFrame extends IDebugElement, IStep, ISuspendResume {
	IContext getContext();
	
	IMonitor getMonitor();
	
	IMember[] getMembers() throws DebugException;

	boolean hasMembers() throws DebugException;

	IRuntimeLocation getLocation() throws DebugException;

	/**
	 * The file, line and action getters can throw, unlike the context and monitor getters.
	 */
	String getFileName() throws DebugException;

	String getCDPFileName() throws DebugException;
	
	int getLineNumber() throws DebugException;

	/**
	 * @return Name of the debug context, i.e. name of the currently running action
	 */
	String getActionName() throws DebugException;
	
	/**
	 * @return type of the owner
	 */
	String getOwnerType() throws DebugException;
	
	/**
	 * @return name of the owner
	 */
	String getOwnerName() throws DebugException;

}
