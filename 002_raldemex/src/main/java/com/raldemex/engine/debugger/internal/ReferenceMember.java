/*
 * Supplies a reference member's value. Its type name is the string reported by the runtime rather
 * than a fixed constant, and its value is either the preset one or the raw text fetched from the
 * debugger, kept without parsing.
 */
package com.raldemex.engine.debugger.internal;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.engine.debugger.IValue;

/**
 * Represents a Reference member.
 *
 */
public class ReferenceMember extends MemberBase
{    
    /**
     * Keeps the full type string as given; MemberFactory.getTypeFromString maps any type name it
     * does not recognise to REFERENCE.
     */
    private String typename;
    
    /**
     * Constructor.
     * 
     * @param name
     * @param typename
     * @param context
     * @param monitor
     */
    public ReferenceMember(String name, String typename, Context context, Monitor monitor)
    {
        super(name,context,monitor);
        this.typename = typename;
    }

    public String getTypeName() throws DebugException
    {
        return typename;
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
        String valueStr = getValueStringFromDebugger();
        // There is no parsing step, so unlike the numeric members this path cannot fail on the
        // format of the value.
        return new ReferenceValue(this,valueStr);
    }
}
