package com.raldemex.transport.rpc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the wire types that {@link InputStream} reads (big-endian numbers, length-prefixed and
 * 0-terminated UTF-8 strings, null as the all-ones prefix alone).
 */
public class OutputStream
{
	private final java.io.OutputStream out;
	private long bytesWritten = 0;

	public OutputStream(java.io.OutputStream out)
	{
		this.out = out;
	}

	/** The number of bytes written so far. */
	public long getBytesWritten()
	{
		return bytesWritten;
	}

	public void flush() throws IOException
	{
		out.flush();
	}

	private void writeNumber(long v, int bytes) throws IOException
	{
		// Writes the low bytes, most significant first; higher bits are dropped. writeNumber(258,
		// 2) writes 0x01 0x02.
		for (int i = bytes - 1; i >= 0; i--) out.write((int)(v >>> (8 * i)));
		bytesWritten += bytes;
	}

	public void putBytes(byte[] b) throws IOException
	{
		out.write(b);
		bytesWritten += b.length;
	}

	public void putBool(boolean b) throws IOException
	{
		writeNumber(b ? 1 : 0, 1);
	}

	/**
	 * Only the low byte is written, so -1 becomes 0xFF.
	 */
	public void putInt8(short v) throws IOException
	{
		writeNumber(v, 1);
	}

	public void putChar8(char c) throws IOException
	{
		// Only the low 8 bits of the char are written.
		writeNumber(c, 1);
	}

	public void putUInt16(int v) throws IOException
	{
		writeNumber(v, 2);
	}

	public void putInt32(int v) throws IOException
	{
		writeNumber(v, 4);
	}

	public void putUInt32(long v) throws IOException
	{
		writeNumber(v, 4);
	}

	public void putUInt64(long v) throws IOException
	{
		writeNumber(v, 8);
	}

	public void putFloat64(double v) throws IOException
	{
		writeNumber(Double.doubleToLongBits(v), 8);
	}

	/**
	 * @param prefixBytes 2 or 4
	 * @param s the string; null is written as the all-ones prefix alone
	 */
	public void putNullTerminatedStringWithLenPrefix(int prefixBytes, String s) throws IOException
	{
		if (s == null) {
			// -1 in 2 or 4 bytes is the all-ones null sentinel. No terminator follows it.
			writeNumber(-1L, prefixBytes);
			return;
		}
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		// A length of 0xFFFF would read back as null, so a 2-byte length must stay below it.
		if (prefixBytes == 2 && b.length >= 0xFFFF) throw new IOException("String too long for a 2-byte prefix");
		writeNumber(b.length, prefixBytes);
		putBytes(b);
		// The 0 terminator is not counted in the length prefix.
		writeNumber(0, 1);
	}
}
