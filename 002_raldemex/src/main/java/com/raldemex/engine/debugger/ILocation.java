package com.raldemex.engine.debugger;

/**
 * The ILocation interface represents a location in the correlator's running
 * source code. This can either be a location from which the user wishes to set
 * a breakpoint or the suspension point of a context executing in the debugger.
 */
public interface ILocation {
    /**
     * Return the location of the breakpoint as represented by the filename
     * relative to the search path given to the correlator, owner, action and
     * line number.
     * @return The filename relative to the search path
     */
    String getFileName();

    /**
     * Return the line number of this location
     */
    int getLineNumber();

    /** Return the name of the breakpoint action */
    String getActionName();

    /** Return the name of the breakpoint owner */
    String getOwnerName() throws DebugException;

}
