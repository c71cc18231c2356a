/*
 * Reports a failed query operation by wrapping the throwable that caused it.
 */
package com.raldemex.services.adbc.query;

import com.raldemex.util.CompoundException;

/**
 * Failure of a query operation.
 */
public class QueryException extends CompoundException
{
	private static final long serialVersionUID = 1L;

	/**
	 * This is the only constructor, so each instance is built from a cause.
	 */
	public QueryException(Throwable cause)
	{
		super(cause);
	}
}
