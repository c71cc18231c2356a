/*
 * DebugException.getException returns this for transport response code 503, wrapping the transport
 * error as cause; codes it does not list give a plain DebugException.
 */
package com.raldemex.engine.debugger;

/**
 * An Exception for errors occurring during debugging
 *
 */
public class TargetRequestFailedException extends DebugException 
{
	private static final long serialVersionUID = -2955653980916064748L;

	public TargetRequestFailedException(String message) {
		super(message);
	}

	public TargetRequestFailedException(Throwable cause) {
		super(cause);
	}

	public TargetRequestFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
