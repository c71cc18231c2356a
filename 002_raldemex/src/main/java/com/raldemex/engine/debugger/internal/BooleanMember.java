/*
 * Models a debugger member of boolean type. Its type name comes from the BOOLEAN entry of
 * MemberFactory.MemberType, it always reports itself as initialised, and it builds a BooleanValue
 * from the debugger's value string when the base class has no value to give.
 */
package com.raldemex.engine.debugger.internal;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.engine.debugger.IValue;

public class BooleanMember extends MemberBase {

    public BooleanMember(String name, Context context, Monitor monitor) {
        super(name, context, monitor);
    }

    @Override
    public String getTypeName() throws DebugException {
        return MemberFactory.MemberType.BOOLEAN.toString();
    }
    
    @Override
    public boolean isInitialized() throws DebugException {
        // booleans can only be initialized to true or false
        return true;
    }

    @Override
    public IValue getValue() throws DebugException {
        // A non-null value from the base class is returned as is, so the debugger is only asked
        // for the string when the base class returns null.
        IValue value = super.getValue();
        if (value != null) {
            return value;
        }
        String booleanStr = getValueStringFromDebugger();
        // Boolean.parseBoolean yields true only for "true" in any case, so "TRUE" gives true while
        // "1", an empty string or null all give false.
        return new BooleanValue(this, Boolean.parseBoolean(booleanStr));
    }



}
