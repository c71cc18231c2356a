/*
 * Supplies a sequence member's value. Its type name is the full string from the runtime, and its
 * value is either the preset one or the raw text fetched from the debugger, kept without parsing.
 */
package com.raldemex.engine.debugger.internal;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.engine.debugger.IValue;

/**
 * Represents a Sequence member.
 *
 */
public class SequenceMember extends MemberBase
{    
    /**
     * Holds the type string unchanged, including anything after the "sequence" prefix that
     * MemberFactory.getTypeFromString matches with startsWith.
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
    public SequenceMember(String name, String typename, Context context, Monitor monitor)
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
        // Without a preset value the text is fetched on each call and kept unparsed, so the
        // elements are only visible inside that string.
        String valueStr = getValueStringFromDebugger();
        return new SequenceValue(this,valueStr);
    }
}
