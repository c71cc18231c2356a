package com.raldemex.engine.debugger;

/**
 * An Exception for errors occurring during debugging due to invalid configuration.
 *
 */
public class InvalidConfigurationException extends DebugException 
{
	/**
	 * Thrown by getException for response 422.
	 */
	private static final long serialVersionUID = -66972021669768683L;

	public InvalidConfigurationException(String message) {
		super(message);
	}

	public InvalidConfigurationException(Throwable cause) {
		super(cause);
	}

	public InvalidConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
