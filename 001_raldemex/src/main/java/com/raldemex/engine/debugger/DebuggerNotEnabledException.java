/*
 * A subtype of DebugException, so handlers that catch DebugException also catch it; its three
 * constructors pass straight through.
 */
package com.raldemex.engine.debugger;

public class DebuggerNotEnabledException extends DebugException 
{
	private static final long serialVersionUID = 6308207660887341356L;

	public DebuggerNotEnabledException(String message) {
		super(message);
	}

	public DebuggerNotEnabledException(Throwable cause) {
		super(cause);
	}

	public DebuggerNotEnabledException(String message, Throwable cause) {
		super(message, cause);
	}

}
