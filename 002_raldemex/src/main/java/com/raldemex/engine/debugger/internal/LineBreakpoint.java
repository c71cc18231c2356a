/*
 * Describes a breakpoint on a line, located either by a file name or by an owner and action name,
 * and also acts as its own location object. The constructors set every field once and the rest of
 * the class only reads them; whichever of filename or owner and action a constructor does not take
 * stays null.
 */
package com.raldemex.engine.debugger.internal;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.engine.debugger.IBreakpoint;
import com.raldemex.engine.debugger.ILocation;

/**
 * Implementation of {@link IBreakpoint}.
 * 
 */
public class LineBreakpoint implements IBreakpoint, ILocation
{
    private String filename = null;
    private int line = -1;
    private boolean breakOnce = false;
    private String ownerName = null;
    private String actionName = null;
    private int id;

    /**
     * Shorthand for a file-based breakpoint with breakOnce set to false.
     */
    public LineBreakpoint(int id, String filename, int line)
    {
        this(id, filename, line, false);
    }
    /**
     * Owner and action form: filename stays null, and toString uses the owner layout because
     * ownerName is set.
     */
    public LineBreakpoint(int id, String ownerName, String actionName, int line, boolean breakOnce)
    {
        this.ownerName = ownerName;
        this.actionName = actionName;
        this.line = line;
        this.breakOnce = breakOnce;
        this.id = id;
    }
    public LineBreakpoint(int id, String filename, String ownerName, String actionName, int line, boolean breakOnce)
    {
        this.filename = filename;
        this.ownerName = ownerName;
        this.actionName = actionName;
        this.line = line;
        this.breakOnce = breakOnce;
        this.id = id;
    }
    public LineBreakpoint(int id, String filename, int line, boolean breakOnce)
    {
        this.filename = filename;
        this.line = line;
        this.breakOnce = breakOnce;
        this.id = id;
    }

    public int getId()
    {
        return id;
    }

    public String getFileName()
    {
        return filename;
    }

    public int getLine()
    {
        return line;
    }

    public boolean isBreakOnce()
    {
        return breakOnce;
    }

    public boolean isError()
    {
        return false;
    }

    /**
     * The breakpoint implements ILocation itself, so its location is this same object, and
     * getLineNumber mirrors getLine.
     */
    public ILocation getLocation()
    {
        return this;
    }

    @Override
    public String toString()
    {
        if (ownerName != null)
        {
            return id + ":" + ownerName + "." + actionName + "():" + line + ":" + breakOnce;
        }
        return id + ":" + filename + ":" + line + ":" + breakOnce;
    }

    public String getActionName()
    {
        return actionName;
    }

    public int getLineNumber()
    {
        return getLine();
    }

    public String getOwnerName() throws DebugException {
        return ownerName;
    }
}
