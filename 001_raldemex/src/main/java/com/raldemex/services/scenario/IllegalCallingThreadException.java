package com.raldemex.services.scenario;

/**
 * Thrown when a blocking scenario operation is called from the thread that delivers the
 * scenario's listener notifications; the operation could never complete there.
 */
public class IllegalCallingThreadException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param operation the operation that was refused, e.g. "create"
	 */
	public IllegalCallingThreadException(String operation)
	{
		// E.g. the operation "create" gives "The create operation blocks and cannot be called from
		// a listener notification thread." It is unchecked, so callers need not declare it.
		super("The " + operation + " operation blocks and cannot be called from a listener notification thread.");
	}
}
