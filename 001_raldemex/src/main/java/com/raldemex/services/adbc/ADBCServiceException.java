package com.raldemex.services.adbc;

import com.raldemex.util.CompoundException;

/**
 * Failure reported by, or in talking to, the database adapter.
 */
public class ADBCServiceException extends CompoundException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Takes a message only, so no cause can be attached.
	 */
	public ADBCServiceException(String message)
	{
		super(message);
	}
}
