/*
 * Holds a reference member's value as the string received, exposing no child variables, and
 * reaches the debugger through the owning member.
 */
package com.raldemex.engine.debugger.internal;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.engine.debugger.IDebugger;
import com.raldemex.engine.debugger.IMember;
import com.raldemex.engine.debugger.IValue;

/**
 * Represents the value of a Reference.
 * 
 */
public class ReferenceValue implements IValue
{
    private String value;
    private IMember member;

    /**
     * Constructs a {@link ReferenceValue}.
     * @param variable
     * @param valueStr
     */
    public ReferenceValue(IMember variable, String valueStr)
    {
        this.member = variable;
        this.value = valueStr;
    }

    public String getValueString() throws DebugException
    {        
        return value;
    }

    public IMember[] getVariables() throws DebugException
    {
        // The referenced content is not expanded here, so this always returns an empty array and
        // hasVariables returns false.
        return new IMember[0];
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
