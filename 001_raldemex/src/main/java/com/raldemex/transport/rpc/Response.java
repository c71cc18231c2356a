package com.raldemex.transport.rpc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The values that answer an RPC request. Body on the wire: the values.
 */
public class Response
{
	private final List<Value> values;

	public Response(List<Value> values)
	{
		// A null list becomes an empty one, so getValues never returns null.
		this.values = values == null ? new ArrayList<Value>() : values;
	}

	public List<Value> getValues()
	{
		return values;
	}

	/** Reads the body of a response; the type and id have already been read. */
	public static Response ReadResponse(InputStream in) throws IOException
	{
		return new Response(MessagingHelper.DeSerialiseValues(in));
	}

	/** Type 1, the id of the request answered, then the body. */
	public static byte[] ConvertResponseToByteArray(long id, Response response) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		OutputStream out = new OutputStream(bytes);
		// Type 1 marks a response, type 0 a request. Id 5 with no values gives 2+8+4 = 14 bytes.
		out.putUInt16(1);
		out.putUInt64(id);
		MessagingHelper.SerialiseValues(response.getValues(), out);
		return bytes.toByteArray();
	}
}
