/*
 * Wraps a long read from the runtime and renders it back as decimal text; it has no children and
 * gets the debugger from its member.
 */
package com.raldemex.engine.debugger.internal;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.engine.debugger.IDebugger;
import com.raldemex.engine.debugger.IMember;
import com.raldemex.engine.debugger.IValue;

/**
 * Represents the value of an Integer.
 * 
 */
public class IntegerValue implements IValue
{
    private long value;
    private IMember member;

    /**
     * Constructs A {@link IntegerValue}.
     * @param variable
     * @param longValue
     */
    public IntegerValue(IMember variable, long longValue)
    {
        this.member = variable;
        this.value = longValue;
    }

    public String getValueString() throws DebugException
    {
        // Long.toString gives the canonical decimal form, so a parsed "+07" is shown as "7".
        return Long.toString(value);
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
