package com.raldemex.net.interfaces;

import com.raldemex.util.CompoundException;

/**
 * Thrown when a request to a component's generic management interface fails.
 */
public class GenericComponentManagementException extends CompoundException
{
	private static final long serialVersionUID = 1L;

	public GenericComponentManagementException(String message)
	{
		super(message);
	}

	/**
	 * The client always uses this form, so the transport or parse failure stays reachable as the
	 * cause.
	 */
	public GenericComponentManagementException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
