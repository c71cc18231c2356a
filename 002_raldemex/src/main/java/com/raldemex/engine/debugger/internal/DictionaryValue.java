/*
 * Holds a dictionary member's value as the raw string it was created with, exposing no child
 * variables, and reaches the debugger through the member that owns it.
 */
package com.raldemex.engine.debugger.internal;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.engine.debugger.IDebugger;
import com.raldemex.engine.debugger.IMember;
import com.raldemex.engine.debugger.IValue;

/**
 * Represents the value of a Dictionary.
 *
 */
public class DictionaryValue implements IValue
{
    private String value;
    private IMember member;
    
    /**
     * Constructs a {@link DictionaryValue}.
     * @param variable
     * @param valueStr
     */
    public DictionaryValue(IMember variable, String valueStr)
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
        // Dictionary entries are not broken out into child members here, so this always returns an
        // empty array and hasVariables agrees by returning false.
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
