/*
 * Holds a string variable's text, fixed at construction. It never has child variables:
 * getVariables returns null and hasVariables returns false. Its debugger is found through the
 * member it belongs to.
 */
package com.raldemex.engine.debugger.internal;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.engine.debugger.IDebugger;
import com.raldemex.engine.debugger.IMember;
import com.raldemex.engine.debugger.IValue;

public class StringValue implements IValue {

	private String value;
	private IMember member;
	
	public StringValue(IMember variable, String valueStr) {

		this.member = variable;
		value = valueStr;
	}

	public String getValueString() throws DebugException {
		return value;
	}

	public IMember[] getVariables() throws DebugException {
		return null;
	}

	public boolean hasVariables() throws DebugException {
		return false;
	}

	public IDebugger getDebugger() {
		return member.getDebugger();
	}
}
