package com.raldemex.engine.debugger;

public interface IBreakpointManager {

	
	/**
	 * Sets whether the debugging engine should suspend when it catches an error.
	 * @param breakOnError true if the debugger should suspend execution on error.
	 * @throws DebugException the breakOnError request fails
	 */
	void setBreakOnError(boolean breakOnError) throws DebugException;
	
	/**
	 * Determines whether the engine will break when it encounters a runtime error
	 * @return true if breaking is enabled
	 * @throws DebugException
	 */
	boolean isBreakOnErrorEnabled() throws DebugException;
	
	/**
	 * Get all breakpoints currently set on remote engine.
	 * @return array of all the IBreakpoint set in the engine
	 * @throws DebugException
	 */
	IBreakpoint[] getBreakpoints() throws DebugException;
	
	/**
	 * Returns true if the current engine has breakpoints set.
	 * @return true if there are breakpoints set
	 * @throws DebugException error fetching breakpoints
	 */
	boolean hasBreakpoints() throws DebugException;
	
	/**
	 * Returns an array, because one source line may map to more than one breakpoint.
	 */
	IBreakpoint[] addBreakpoint(String absoluteFileName, int lineNumber, boolean breakOnce) throws DebugException;
	
	/**
	 * Form for a monitor file paired with its adam file; the line number refers to one of them.
	 */
	IBreakpoint[] addBreakpoint(String absoluteMonFile, String absoluteAdamFile, int lineNumber, boolean breakOnce) throws DebugException;
	
	/**
	 * Removes by the id that IBreakpoint.getId reports.
	 */
	void removeBreakpoint(int id) throws DebugException;

	void removeBreakpoint(IBreakpoint breakpoint) throws DebugException;

}
