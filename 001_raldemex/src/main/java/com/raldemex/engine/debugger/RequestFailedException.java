/*
 * Subtype of DebugException, so a handler for DebugException also catches it; each constructor
 * forwards its arguments to the matching DebugException constructor.
 */
package com.raldemex.engine.debugger;

/**
 * An Exception for errors occurring during debugging
 * 
 */
public class RequestFailedException extends DebugException 
{

	private static final long serialVersionUID = 83598099830814483L;

	public RequestFailedException(String message) {
		super(message);
	}

	public RequestFailedException(Throwable cause) {
		super(cause);
	}

	public RequestFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
