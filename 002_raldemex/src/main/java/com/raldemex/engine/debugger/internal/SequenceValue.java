/*
 * Holds a sequence member's value as its raw string without splitting it into elements, and
 * reaches the debugger through the owning member.
 */
package com.raldemex.engine.debugger.internal;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.engine.debugger.IDebugger;
import com.raldemex.engine.debugger.IMember;
import com.raldemex.engine.debugger.IValue;

/**
 * Represents the value of a Sequence.
 * 
 */
public class SequenceValue implements IValue
{
    private String value;
    private IMember member;

    /**
     * Constructs A {@link SequenceValue}.
     * @param variable
     * @param valueStr
     */
    public SequenceValue(IMember variable, String valueStr)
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
        // Elements are not exposed as child members, so this always returns an empty array and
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
