package com.raldemex.transport.rpc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named RPC request with its argument values. Body on the wire: the name (2-byte prefix), then
 * the values.
 */
public class Request
{
	private final String name;
	private final List<Value> values;

	/** @param values the arguments; null means none */
	public Request(String name, List<Value> values)
	{
		this.name = name;
		// A null list becomes an empty one, so getValues never returns null.
		this.values = values == null ? new ArrayList<Value>() : values;
	}

	public String getName()
	{
		return name;
	}

	public List<Value> getValues()
	{
		return values;
	}

	/** Reads the body of a request; the type and id have already been read. */
	public static Request ReadRequest(InputStream in) throws IOException
	{
		String name = in.getNullTerminatedStringWithLenPrefix(2);
		// The name has a 2-byte prefix, matching ConvertRequestToByteArray.
		return new Request(name, MessagingHelper.DeSerialiseValues(in));
	}

	/** Type 0, the request id, then the body. */
	public static byte[] ConvertRequestToByteArray(long id, Request request) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		OutputStream out = new OutputStream(bytes);
		// Layout is UInt16 type, UInt64 id, name, UInt32 count, then the values. Id 5, name "ab"
		// and no values give 2+8+5+4 = 19 bytes.
		out.putUInt16(0);
		out.putUInt64(id);
		out.putNullTerminatedStringWithLenPrefix(2, request.getName());
		MessagingHelper.SerialiseValues(request.getValues(), out);
		return bytes.toByteArray();
	}
}
