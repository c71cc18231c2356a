package com.raldemex.engine.debugger;

import com.raldemex.transport.TransportException;
import com.raldemex.util.CompoundException;

/**
 * An Exception for errors occurring during debugging
 * 
 */
public class DebugException extends CompoundException
{

	/**
	 * Subclasses declare their own serialVersionUID values, so each exception type stays
	 * separately serialisable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Maps a transport response code to the most specific debug exception; any code that is not
	 * listed falls back to a plain DebugException. The original exception is always kept as the
	 * cause.
	 */
	public static DebugException getException(String request, TransportException exc) {
		switch (exc.getResponseCode()) {
			case 405: // Method Not Allowed response
			case 501: // Unsupported request type
				return new RequestNotSupportedException("The request to " + request + " is not supported: "
						+ exc.getMessage(), exc);
			case 408: // Request timeout
				return new RequestTimedOutException("Request to " + request + " timed out: " + exc.getMessage(), exc);
			// 422 means the request was understood but its parameters were rejected, so it is
			// reported as a configuration problem, not a transport failure.
			case 422: // UNPROCESSABLE_ENTITY
				// The server understood the request but was unable to process the contained instructions.
				return new InvalidConfigurationException("Parameters supplied to " + request + " were incorrect: "
						+ exc.getMessage(), exc);
			// 503 is treated as a failure at the target, separate from the timeout and unsupported
			// cases.
			case 503:
				return new TargetRequestFailedException("An error occured while sending " + request + " request: "
						+ exc.getMessage(), exc);
			default:
				return new DebugException("Get " + request + " failed: " + exc.getMessage(), exc);
		}
	}
	
	public DebugException(String message) {
		super(message);
	}

	public DebugException(Throwable cause) {
		super(cause);
	}

	public DebugException(String message, Throwable cause) {
		super(message, cause);
	}
}
