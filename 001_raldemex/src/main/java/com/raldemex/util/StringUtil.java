package com.raldemex.util;

import java.nio.charset.StandardCharsets;

public class StringUtil
{
	private StringUtil() {}

	/** @return the UTF-8 bytes of s. */
	public static byte[] getUTF8(String s)
	{
		// UTF_8 is always available, so no encoding exception can arise.
		return s.getBytes(StandardCharsets.UTF_8);
	}
}
