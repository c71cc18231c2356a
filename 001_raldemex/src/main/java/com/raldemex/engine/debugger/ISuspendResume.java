package com.raldemex.engine.debugger;

/**
 * Suspend and resume related actions.
 * 
 */
public interface ISuspendResume {

	/**
	 * Check canResume and canSuspend first, since the current state decides which operations
	 * apply.
	 */
	boolean canResume() throws DebugException;
	
	boolean canSuspend() throws DebugException;
	
	boolean isSuspended() throws DebugException;
	
	void resume() throws DebugException;

	void suspend() throws DebugException;
	
	/**
	 * Wait for the debugger engine to suspend on a breakpoint, on stepping, or when suspend has been called.
	 * @return The location in the engine where the debugger has stopped.
	 * @param timeout the time interval to wait for a suspension
	 * @throws DebugException if the wait for a suspension fails
	 * @throws InterruptedException if the wait is interrupted
	 */
	IRuntimeLocation waitForSuspension(int timeout) throws DebugException, InterruptedException;

}
