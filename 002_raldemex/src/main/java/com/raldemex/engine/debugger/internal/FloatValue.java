/*
 * Wraps a double read from the runtime and renders it back as text for display; it has no children
 * and gets the debugger from its member.
 */
package com.raldemex.engine.debugger.internal;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.engine.debugger.IDebugger;
import com.raldemex.engine.debugger.IMember;
import com.raldemex.engine.debugger.IValue;

/**
 * Represents the value of a Float.
 * 
 */
public class FloatValue implements IValue
{
    private double value;
    private IMember member;

    /**
     * Constructs A {@link FloatValue}.
     * @param variable
     * @param doubleValue
     */
    public FloatValue(IMember variable, double doubleValue)
    {
        this.member = variable;
        this.value = doubleValue;
    }

    public String getValueString() throws DebugException
    {
        // Double.toString may not match the text that was parsed, for example a parsed "1E3" is
        // shown as "1000.0".
        return Double.toString(value);
    }

    public IMember[] getVariables() throws DebugException
    {
        // Returns null rather than an empty array; hasVariables returning false is what tells
        // callers there are no children.
        return null;
    }

    public boolean hasVariables() throws DebugException
    {
        return false;
    }

    public IDebugger getDebugger()
    {
        return member.getDebugger();
    }

}
