/*
 * Wraps a fixed boolean together with the member it belongs to, as a leaf value in the debug
 * model. It renders the value with Boolean.toString and never reports child variables. It reaches
 * the debugger through the member.
 */
package com.raldemex.engine.debugger.internal;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.engine.debugger.IDebugger;
import com.raldemex.engine.debugger.IMember;
import com.raldemex.engine.debugger.IValue;

public class BooleanValue implements IValue {

    private boolean value;
    private IMember member;

    public BooleanValue(final IMember variable, final boolean booleanValue) {
        this.member = variable;
        this.value = booleanValue;
    }

    @Override
    public String getValueString() throws DebugException {
        return Boolean.toString(value);
    }

    @Override
    public IMember[] getVariables() throws DebugException {
        // The result is null rather than an empty array, so callers should check hasVariables
        // first, which is always false here.
        return null;
    }

    @Override
    public boolean hasVariables() throws DebugException {
        return false;
    }

    public IDebugger getDebugger() {
        // Needs the member passed to the constructor to be non-null, or this throws
        // NullPointerException.
        return member.getDebugger();
    }

}
