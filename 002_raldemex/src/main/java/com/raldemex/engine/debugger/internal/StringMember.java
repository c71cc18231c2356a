/*
 * Represents a string-typed member that always reports itself as initialized. getValue first
 * returns any value MemberBase already provides, and only when that is null asks the debugger for
 * the text and wraps it in a StringValue.
 */
package com.raldemex.engine.debugger.internal;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.engine.debugger.IValue;

public class StringMember extends MemberBase {

	public StringMember (String name, Context context, Monitor monitor) {
		super (name, context, monitor);
	}
	
	public String getTypeName() throws DebugException {		
		return MemberFactory.MemberType.STRING.toString();
	}
	
	public boolean isInitialized() throws DebugException {
		return true;
	}

	public IValue getValue() throws DebugException {
		IValue value = super.getValue();
		if(value != null){
			return value;
		}

		String valueStr = getValueStringFromDebugger();
		return new StringValue(this, valueStr);
	}

}
