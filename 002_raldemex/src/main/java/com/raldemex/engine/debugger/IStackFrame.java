package com.raldemex.engine.debugger;

/**
 * The IStackFrame interface represents the run-time Framework stack frame of a
 * suspended context.
 * 
 */
public interface IStackFrame extends IDebugElement, IStep, ISuspendResume {

    /**
     * Returns the context associated with this stack frame.
     * 
     * @return Associated context
     */
    IContext getContext();

    /**
     * Returns the monitor associated with this stack frame.
     * 
     * @return Associated monitor, null if no associated monitor
     */
    IMonitor getMonitor();

    /**
     * Returns the members in scope for this stack frame
     * 
     * @return In-scope members / an empty array if there are none
     * @throws DebugException
     */
    IMember[] getMembers() throws DebugException;

    /**
     * Returns whether the stack frame has members - cheaper call than assuming
     * from the result of getMembers.
     * 
     * @return True if this stack frame has members
     * @throws DebugException
     */
    boolean hasMembers() throws DebugException;

    /**
     * Gets the runtime location of this stack frame
     * @return the runtime location of this stack frame
     */
    IRuntimeLocation getLocation() throws DebugException;

    /**
     * Gets the name of the file in which the action of this stack frame is
     * defined
     */
    String getFileName() throws DebugException;

    /** Gets the line number in the file of the code which this stack refers to */
    int getLineNumber() throws DebugException;

    /** Gets the name of the current action of this stack frame */
    String getActionName() throws DebugException;

    /** Gets the type of the owner of this action */
    String getOwnerType() throws DebugException;

    /** Gets the name of the owner of the current action */
    String getOwnerName() throws DebugException;

}
