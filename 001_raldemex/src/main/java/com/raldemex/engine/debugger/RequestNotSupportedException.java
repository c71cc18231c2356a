/*
 * DebugException.getException returns this for transport response codes 405 and 501, with a
 * message naming the request and the transport error as cause.
 */
package com.raldemex.engine.debugger;

/**
 * An Exception for errors occurring during debugging
 *
 */
public class RequestNotSupportedException extends DebugException 
{

	private static final long serialVersionUID = -5062596122198423254L;

	public RequestNotSupportedException(String message) {
		super(message);
	}

	public RequestNotSupportedException(Throwable cause) {
		super(cause);
	}

	public RequestNotSupportedException(String message, Throwable cause) {
		super(message, cause);
	}
}
