/*
 * Supplies a float-typed member's value: getValue returns a value preset on the member when there
 * is one, otherwise it asks the debugger for the current text and parses it as a double.
 */
package com.raldemex.engine.debugger.internal;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.engine.debugger.IValue;

/**
 * Represents a Float member.
 *
 */
public class FloatMember extends MemberBase
{    
    /**
     * Constructor.
     * 
     * @param name
     * @param context
     * @param monitor
     */
    public FloatMember(String name, Context context, Monitor monitor)
    {
        super(name,context,monitor);
    }

    public String getTypeName() throws DebugException
    {
        return MemberFactory.MemberType.FLOAT.toString();
    }

    public boolean isInitialized() throws DebugException
    {
        return true;
    }

    /* (non-Javadoc)
     * @see com.raldemex.engine.debugger.internal.MemberBase#getValue()
     */
    @Override    
    public IValue getValue() throws DebugException
    {
        IValue value = super.getValue();
        if(value != null)
        {
            return value;
        }
        
        // No preset value exists, so the text is fetched from the runtime; nothing is cached, so
        // every such call makes a fresh request.
        String valueStr = getValueStringFromDebugger();
        // Double.parseDouble accepts forms such as "2.5" or "1E3"; text it cannot parse raises
        // NumberFormatException, which is not wrapped in a DebugException.
        return new FloatValue(this,Double.parseDouble(valueStr));
    }
}
