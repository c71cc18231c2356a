package com.raldemex.transport.rpc;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the wire types of the RPC and messaging protocols from an underlying stream. Numbers are
 * big-endian. A string is a length prefix of 2 or 4 bytes holding the UTF-8 byte count, the bytes
 * and a 0 terminator; a prefix of all ones with nothing after it is a null string.
 */
public class InputStream
{
	private final java.io.InputStream in;
	/**
	 * Counts bytes consumed through this wrapper; mark and reset restore it together with the
	 * stream position.
	 */
	private long processCount = 0;
	private long markCount = 0;

	public InputStream(java.io.InputStream in)
	{
		this.in = in;
	}

	/** The number of bytes read so far. */
	public long getProcessCount()
	{
		return processCount;
	}

	public int available() throws IOException
	{
		return in.available();
	}

	public boolean markSupported()
	{
		return in.markSupported();
	}

	public synchronized void mark(int readLimit)
	{
		in.mark(readLimit);
		// Only one mark is kept; a new mark replaces the saved count.
		markCount = processCount;
	}

	public synchronized void reset() throws IOException
	{
		in.reset();
		processCount = markCount;
	}

	private int read() throws IOException
	{
		int b = in.read();
		// End of stream in the middle of a value is an error, never a -1 result.
		if (b < 0) throw new EOFException("End of stream");
		processCount++;
		return b;
	}

	private long readNumber(int bytes) throws IOException
	{
		long v = 0;
		// Big-endian: the bytes 0x01 0x02 give 258. With 8 bytes, values above Long.MAX_VALUE come
		// back negative.
		for (int i = 0; i < bytes; i++) v = (v << 8) | read();
		return v;
	}

	public byte[] getBytes(int n) throws IOException
	{
		byte[] b = new byte[n];
		int off = 0;
		while (off < n) {
			// read may return fewer bytes than asked, so this loops until all n are in. An n of 0
			// returns an empty array.
			int r = in.read(b, off, n - off);
			if (r < 0) throw new EOFException("End of stream");
			off += r;
			processCount += r;
		}
		return b;
	}

	public boolean getBool() throws IOException
	{
		return read() != 0;
	}

	public short getInt8() throws IOException
	{
		// Sign-extends, so the byte 0xFF gives -1.
		return (byte)read();
	}

	public int getUInt16() throws IOException
	{
		return (int)readNumber(2);
	}

	public int getInt32() throws IOException
	{
		// The top byte lands in the sign bit, so 0xFFFFFFFF reads as -1.
		return (int)readNumber(4);
	}

	public long getUInt32() throws IOException
	{
		// Kept in a long, so the range is 0 to 4294967295.
		return readNumber(4);
	}

	public long getUInt64() throws IOException
	{
		return readNumber(8);
	}

	public double getFloat64() throws IOException
	{
		return Double.longBitsToDouble(readNumber(8));
	}

	/**
	 * @param prefixBytes 2 or 4
	 * @return the string, or null for the null sentinel
	 */
	public String getNullTerminatedStringWithLenPrefix(int prefixBytes) throws IOException
	{
		long len = readNumber(prefixBytes);
		// The all-ones prefix is the null sentinel, and no bytes or terminator follow it.
		if (len == (prefixBytes == 2 ? 0xFFFFL : 0xFFFFFFFFL)) return null;
		// Checked before allocating, so a corrupt prefix cannot ask for a huge array.
		if (len > Connection.MaximumMessageSizeInBytes) throw new IOException("String too long: " + len);
		byte[] b = getBytes((int)len);
		// Example: "ab" with a 2-byte prefix is 00 02 61 62 00.
		if (read() != 0) throw new IOException("String not terminated");
		return new String(b, StandardCharsets.UTF_8);
	}
}
