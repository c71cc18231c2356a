/*
 * Stand-in correlator (not part of the client library): a plain replacement for the event-processing
 * server, used to run and test the client library and the programs. See README.md.
 */
package com.raldemex.standin;

import java.nio.charset.StandardCharsets;

/**
 * The status, content type and body of an HTTP reply of the stand-in.
 */
public final class HttpReply
{
	public final int status;
	public final String contentType;
	public final byte[] body;

	public HttpReply(int status, String contentType, byte[] body)
	{
		this.status = status;
		this.contentType = contentType;
		this.body = body == null ? new byte[0] : body;
	}

	public static HttpReply xml(String text)
	{
		return new HttpReply(200, "text/xml; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	public static HttpReply status(int status, String text)
	{
		return new HttpReply(status, "text/plain; charset=UTF-8", text == null ? null : text.getBytes(StandardCharsets.UTF_8));
	}
}
