package com.raldemex.engine.debugger;

/**
 * Entry point for debugging one engine; it is obtained from DebuggerFactory.
 */
public interface IDebugger extends IDebugElement, ISuspendResume, IStep {
	/**
	 * Must succeed before the other remote calls are made.
	 */
	void connect() throws DebugException;

	void disconnect();

	/**
	 * @return name of the engine in the debug perspective of eclipse
	 */
	String getName();

	/**
	 * hostname of the engine being debugged
	 * 
	 * @return the engine hostname
	 */
	String getHost();

	/**
	 * Returns the port.
	 * 
	 * @return the engine port
	 */
	int getPort();

	/**
	 * Turns debugging on in the engine; listeners receive ENABLED or DISABLED events.
	 */
	void enable() throws DebugException;

	void disable() throws DebugException;

	boolean isEnabled() throws DebugException;

	IBreakpointManager getBreakpointManager();

	IContext[] getContexts() throws DebugException;

	IContext getContext(int id) throws DebugException;

	void addDebuggerEventListener(IDebuggerEventListener listener);

	void removeDebuggerEventListener(IDebuggerEventListener listener);

	/**
	 * @return a list of IFileHash objects, one for each file in the current
	 *         engine debug contexts
	 */
	IFileHash[] getHashList() throws DebugException;
}
