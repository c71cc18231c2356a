package com.raldemex.transport.rpc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes and reads a list of {@link Value}s: a UInt32 count, then each value.
 */
public class MessagingHelper
{
	/** A null list is written as an empty one. */
	public static void SerialiseValues(List<Value> values, OutputStream out) throws IOException
	{
		if (values == null) {
			// Reading this back gives an empty list, not null.
			out.putUInt32(0);
			return;
		}
		out.putUInt32(values.size());
		for (Value v : values) v.write(out);
	}

	public static List<Value> DeSerialiseValues(InputStream in) throws IOException
	{
		long n = in.getUInt32();
		// A corrupt count fails here, before any value is read.
		if (n > Connection.MaximumMessageSizeInBytes) throw new IOException("Too many values: " + n);
		List<Value> values = new ArrayList<Value>();
		for (long i = 0; i < n; i++) values.add(Value.read(in));
		return values;
	}
}
