/*
 * DebugException.getException returns this when the transport response code is 408, with the
 * request named in the message and the transport error kept as cause.
 */
package com.raldemex.engine.debugger;

/**
 * An Exception for errors occurring during debugging
 *
 */
public class RequestTimedOutException extends DebugException 
{

	private static final long serialVersionUID = 15733964728135295L;

	public RequestTimedOutException(String message) {
		super(message);
	}

	public RequestTimedOutException(Throwable cause) {
		super(cause);
	}

	public RequestTimedOutException(String message, Throwable cause) {
		super(message, cause);
	}
}
