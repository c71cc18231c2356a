/*
 * Exception that carries an error message and a list of RPC values. A static reader rebuilds one
 * from an input stream, and a static writer encodes one as a response frame.
 */
package com.raldemex.transport.rpc;

import com.raldemex.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ResponseException extends Exception
{
	private static final Logger logger = Logger.getLogger(ResponseException.class);
	private List<Value> values = null;

	public  List<Value> getValues() { return values; } 

	@Override
	public String toString()
	{
	    return null;
	}

	/**
	 * Reads, under the stream's lock, a string with a 2-byte length prefix and then the serialised
	 * values; a null string becomes "(null)".
	 */
	public static ResponseException ReadResponseException(InputStream inputStream) throws IOException
	{
		if (inputStream == null)
		{
			String message = "ResponseException:ReadResponseException: ERROR: Cannot read from null stream";
			throw new IOException(message);
		}
		
		synchronized(inputStream)
		{
			// Deserialise the exception that was sent back
			String errorString = inputStream.getNullTerminatedStringWithLenPrefix(2);
			if (errorString == null) errorString = "(null)";
			List<Value> values = MessagingHelper.DeSerialiseValues(inputStream);
			return new ResponseException(errorString, values);
		}
	}
	
	/**
	 * Encodes a 16-bit 2, the 64-bit request ID, the message with a 2-byte length prefix, then the
	 * values; ReadResponseException reads the part after the ID. IOExceptions are logged and
	 * rethrown.
	 */
	public static byte[] ConvertResponseExceptionToByteArray(final long reqId, final ResponseException ex) throws IOException
	{
		try
		{
			ByteArrayOutputStream byteArrOutputStream = new ByteArrayOutputStream();
			OutputStream responseOutput = new OutputStream(byteArrOutputStream);

			responseOutput.putUInt16(2);
			responseOutput.putUInt64(reqId);
			responseOutput.putNullTerminatedStringWithLenPrefix(2, ex.getMessage());
			MessagingHelper.SerialiseValues(ex.getValues(), responseOutput);
			return byteArrOutputStream.toByteArray();
		}
		catch(IOException e)
		{
			logger.error("ResponseException.ConvertResponseExceptionToByteArray(): Error serialising response", e);
			throw e;
		}
	}

	/**
	 * Keeps the given list as is, so values may be null; every other constructor starts with an
	 * empty list.
	 */
	public ResponseException(String message, List<Value> values)
	{
		super(message);
		this.values = values;
	}
	

	public ResponseException() { super("Default Response Exception");    values = new ArrayList<Value>(); }

	public ResponseException(String message) { super(message); values = new ArrayList<Value>();}
	
	public ResponseException(Throwable cause) { super("Default Response Exception", cause); values = new ArrayList<Value>();}
	
	public ResponseException(String message, Throwable cause) { super(message, cause); values = new ArrayList<Value>();}

}
