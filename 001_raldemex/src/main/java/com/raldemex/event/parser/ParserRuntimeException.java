package com.raldemex.event.parser;

/**
 * Thrown when an event text does not fit its event type, when an event type is not known, or
 * when a field is missing or given a value of the wrong kind.
 */
public class ParserRuntimeException extends RuntimeException
{
	public ParserRuntimeException(String message)
	{
		super(message);
	}

	public ParserRuntimeException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
