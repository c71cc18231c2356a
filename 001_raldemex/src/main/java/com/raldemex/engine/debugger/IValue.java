/*
 * A variable's value as display text, plus any nested member variables.
 */
package com.raldemex.engine.debugger;

public interface IValue extends IDebugElement {

	String getValueString() throws DebugException;
	
	IMember[] getVariables() throws DebugException;

	boolean hasVariables() throws DebugException;
}
