/*
 * Stepping actions shared by the debugger, contexts and stack frames; each canStep query pairs
 * with the step call of the same kind.
 */
package com.raldemex.engine.debugger;

/**
 * Stepping interface
 *
 */
public interface IStep {
	boolean canStepInto() throws DebugException;
	
	boolean canStepOver() throws DebugException;
	
	boolean canStepReturn() throws DebugException;
	
	void stepInto() throws DebugException;
	
	void stepOver() throws DebugException;
	
	void stepReturn() throws DebugException;
}
