package com.raldemex;

import com.raldemex.util.CompoundException;

/**
 * Thrown to indicate errors communicating
 * with a correlator instance.
 */
public class EngineException extends CompoundException
{

	/**
	 * Never null when built by the message or cause constructors, which store an empty array; the
	 * two-argument constructor stores the caller's array as given.
	 */
	private String[] warnings;

	/**
	 * @param string exception string
	 * @param warnings2 array of warnings
	 */
	public EngineException(String string, String[] warnings2) 
	{
		super(string);
		warnings = warnings2;
	}

	public EngineException(String msg) 
	{
		super(msg);
		warnings = new String[] {};
	}
	public EngineException(Throwable t)
	{
		super(t);
		warnings = new String[] {};
	}

	public EngineException(String msg, Throwable wrappedException)
	{
		super(msg,wrappedException);
		warnings = new String[] {};
	}

	/**
	 * Returns the stored array itself, so changes by the caller are seen by this exception.
	 */
	public String[] getWarnings()
	{
		return warnings;
	}

	/**
	 * Please use getCause() instead - the cause may itself have a cause.
	 * @return the cause
	 */
	@Deprecated
	public Throwable getWrappedException() {
		return super.getCause();
	}
}
