package com.raldemex;

/**
 * Thrown to indicate errors communicating with a correlator instance are 
 * due to being interrupted while waiting on the communication.
 */
public class InterruptedEngineException extends EngineException
{

	/**
	 * Same message and cause handling as EngineException; the warnings are always an empty array.
	 */
	public InterruptedEngineException(String msg) 
	{
		super(msg);
	}
	public InterruptedEngineException(Throwable t)
	{
		super(t);
	}

	public InterruptedEngineException(String msg, Throwable wrappedException) 
	{
		super(msg,wrappedException);
	}

}
