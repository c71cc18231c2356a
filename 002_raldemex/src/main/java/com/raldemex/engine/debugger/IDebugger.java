package com.raldemex.engine.debugger;

/**
 * The Debugger interface represents the root of the debug model and represents
 * a debug target running within the framework.
 * 
 */
public interface IDebugger extends IDebugElement, ISuspendResume, IStep {

    // Connection management
    /**
     * Connect the debugger to the correlator. Sending commands to a
     * disconnected debugger will result in DebugExceptions being thrown at the
     * caller.
     * 
     * @throws DebugException
     *             If the underlying protocol failed to error
     */
    void connect() throws DebugException;

    /**
     * Disconnect the debugger from the correlator. If the debugger is not
     * connected to a correlator then this method will have no effect.
     */
    void disconnect();

    // Properties
    /**
     * Retrieve this debugger's user-friendly name
     * 
     * @return The friendly display name of this debugger
     */
    String getName();

    /**
     * Return the host the debugger is connected to, null if the debugger is not
     * connected.
     */
    String getHost();

    /**
     * The port the debugger is connected to, or 0 if it is not connected.
     */
    int getPort();

    // Debugger lifecylce management
    /**
     * Enable the debugger - required before breakpoint can be set or contexts
     * inspected
     */
    void enable() throws DebugException;

    /**
     * Disable the debugger. All breakpoints are unset and all contexts
     * resumed. Client should not interact with debugger after this call until
     * {@link #enable} is again called if further interaction is required.
     */
    void disable() throws DebugException;

    /**
     * Enquire whether the debugger is currently enabled.
     * 
     * @return True if the debugger is enabled, false otherwise
     * @throws DebugException
     */
    boolean isEnabled() throws DebugException;

    /**
     * Get a reference to the breakpoint manager associated with this debugger.
     */
    IBreakpointManager getBreakpointManager();

    // Debug model entry points
    /**
     * Return the active contexts currently registered with the debugger.
     */
    IContext[] getContexts() throws DebugException;

    /**
     * Get the context with the specified ID; if there is no such context, null
     * is returned.
     */
    IContext getContext(int id) throws DebugException;

    // Debugger event listener support
    /**
     * Add an event listener to the debugger.
     * @param listener
     */
    void addDebuggerEventListener(IDebuggerEventListener listener);

    /**
     * Remove an event listener from the debugger.
     * @param listener
     */
    void removeDebuggerEventListener(IDebuggerEventListener listener);
}
