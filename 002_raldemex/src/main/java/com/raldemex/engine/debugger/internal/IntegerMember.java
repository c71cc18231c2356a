/*
 * Supplies an integer-typed member's value: getValue returns a value preset on the member when
 * there is one, otherwise it asks the debugger for the current text and parses it as a long.
 */
package com.raldemex.engine.debugger.internal;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.engine.debugger.IValue;

/**
 * Represents an Integer member.
 *
 */
public class IntegerMember extends MemberBase
{    
    /**
     * Constructor.
     * 
     * @param name
     * @param context
     * @param monitor
     */
    public IntegerMember(String name, Context context, Monitor monitor)
    {
        super(name,context,monitor);
    }

    public String getTypeName() throws DebugException
    {
        return MemberFactory.MemberType.INTEGER.toString();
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
        // Long.parseLong needs a plain decimal integer such as "-42"; "4.0" or a number beyond the
        // long range throws NumberFormatException, which is not wrapped in a DebugException.
        return new IntegerValue(this,Long.parseLong(valueStr));
    }
}
