package com.raldemex.transport.rpc;

/**
 * A failure of an RPC request or of the connection carrying it.
 */
public class RPCException extends Exception
{
	public RPCException(String message)
	{
		super(message);
	}

	public RPCException(Exception cause)
	{
		// The message is the cause's message; a null cause gives a null message.
		super(cause == null ? null : cause.getMessage(), cause);
	}
}
