package com.raldemex.engine.debugger;

/**
 * Base interface for an object stored within the debugged SF
 * <p>
 * Provides a reference to the current IDebugger instance
 * </p>
 * 
 */
public interface IDebugElement {
	/**
	 * Gives every debug object a link back to the debugger that created it.
	 */
	IDebugger getDebugger();
}
