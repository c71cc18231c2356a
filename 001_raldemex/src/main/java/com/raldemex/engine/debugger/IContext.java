/*
 * A debug context, obtained from IDebugger by id or all at once, exposing its monitors and stack
 * frames and supporting suspend, resume and stepping.
 */
package com.raldemex.engine.debugger;

public interface IContext extends IDebugElement, ISuspendResume, IStep {
	String getName();

	int getID();

	IMonitor[] getMonitors() throws DebugException;

	IMonitor getMonitor(int id) throws DebugException;

	IStackFrame[] getStackFrames() throws DebugException;

	boolean hasStackFrames() throws DebugException;

	IStackFrame getTopStackFrame() throws DebugException;

	IBreakpoint[] getBreakpoints();
}
