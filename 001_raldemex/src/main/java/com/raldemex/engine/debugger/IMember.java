/*
 * A named, typed variable whose IValue may itself hold nested members.
 */
package com.raldemex.engine.debugger;

public interface IMember extends IDebugElement {

	IValue getValue() throws DebugException;
	
	String getName() throws DebugException;

	String getTypeName() throws DebugException;
	
	boolean isInitialized() throws DebugException;
	
}
