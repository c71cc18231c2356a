/*
 * Checks that a Request and a Response survive encoding to bytes and reading back through
 * InputStream, and that wrong or damaged input gives IOException. Each test encodes with a static
 * Convert...ToByteArray method. It then reads a 16-bit and a 64-bit header value before Read...
 * parses the rest, so the header must be consumed first.
 */
package com.raldemex.transport.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The RPC codec that both ends of the control and message connections rest on.
 */
public class RpcCodecTest
{
	@Test
	public void requestRoundTripsWithEveryValueKindAndTheNullString() throws Exception
	{
		List<Value> channels = Arrays.asList(new Value("a", ValueType.String4ByteLen), new Value("\u00e9t\u00e9", ValueType.String4ByteLen));
		// The values are a boolean, -7 read as a 32-bit integer, 1L << 40 (1099511627776, past 32
		// bits) read as a 64-bit integer, and a null string beside an empty one, which must stay
		// distinct.
		Request request = new Request("addChannels", Arrays.asList(new Value(channels, ValueType.String4ByteLen),
			new Value(true), new Value(-7, false), new Value(1L << 40, true), new Value((String)null), new Value("")));
		byte[] bytes = Request.ConvertRequestToByteArray(42, request);

		InputStream in = new InputStream(new ByteArrayInputStream(bytes));
		// The 16-bit header value is 0 here, and the 64-bit one is the 42 given to
		// ConvertRequestToByteArray.
		assertEquals(0, in.getUInt16());
		assertEquals(42, in.getUInt64());
		Request read = Request.ReadRequest(in);
		assertEquals("addChannels", read.getName());
		List<Value> values = read.getValues();
		assertEquals("\u00e9t\u00e9", values.get(0).getValueList().get(1).getString());
		assertEquals(true, values.get(1).getBoolean());
		assertEquals(-7, values.get(2).getInteger32());
		assertEquals(1L << 40, values.get(3).getInteger64());
		assertNull(values.get(4).getString());
		assertEquals("", values.get(5).getString());
		// Nothing may be left over, so the reader consumed exactly what was written.
		assertEquals(0, in.available());
	}

	@Test
	public void wrongKindAndTruncatedOrUnterminatedInputThrow() throws Exception
	{
		try
		{
			new Value(true).getString();
			fail("a boolean read as a string");
		}
		catch (IOException expected)
		{
		}
		byte[] bytes = Response.ConvertResponseToByteArray(1, new Response(Arrays.asList(new Value("abc"))));
		// There are two damaged copies: one drops the last two bytes, and one overwrites the last
		// byte with 'x'. ReadResponse must throw for both.
		for (byte[] broken : new byte[][] { Arrays.copyOf(bytes, bytes.length - 2), withLastByte(bytes, (byte)'x') })
		{
			InputStream in = new InputStream(new ByteArrayInputStream(broken));
			// The header is read and dropped as in the first test, so the damage sits only in the
			// body.
			in.getUInt16();
			in.getUInt64();
			try
			{
				Response.ReadResponse(in);
				fail("read a broken response");
			}
			catch (IOException expected)
			{
			}
		}
	}

	/**
	 * Works on a clone, so the shared encoding stays unchanged.
	 */
	private static byte[] withLastByte(byte[] bytes, byte last)
	{
		byte[] copy = bytes.clone();
		copy[copy.length - 1] = last;
		return copy;
	}
}
