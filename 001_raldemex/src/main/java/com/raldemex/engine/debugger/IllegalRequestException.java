package com.raldemex.engine.debugger;

/**
 * An Exception for errors occurring during debugging due to illegal arguments.
 *
 */
public class IllegalRequestException extends DebugException 
{

	/**
	 * Thrown for illegal arguments in a debug request.
	 */
	private static final long serialVersionUID = 3027650618704461496L;

	public IllegalRequestException(String message) {
		super(message);
	}

	public IllegalRequestException(Throwable cause) {
		super(cause);
	}

	public IllegalRequestException(String message, Throwable cause) {
		super(message, cause);
	}
}
