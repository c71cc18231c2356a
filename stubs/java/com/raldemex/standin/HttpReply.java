/*
 * Stand-in correlator (not part of the client library): a plain replacement for the event-processing
 * server, used to run and test the client library and the programs. See README.md.
 */
package com.raldemex.standin;

import com.raldemex.xml.stax.StaxReaderHelper;
import com.raldemex.xml.stax.StaxWriterHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

/**
 * The status, content type and body of an HTTP reply of the stand-in.
 */
public final class HttpReply
{
	public final int status;
	public final String contentType;
	public final byte[] body;

	private HttpReply(int status, String contentType, byte[] body)
	{
		this.status = status;
		this.contentType = contentType;
		this.body = body == null ? new byte[0] : body;
	}

	/** A map document named raldemex-response, written by the client's own xml.stax writer. */
	public static HttpReply xml(Map<String, ?> map)
	{
		try
		{
			return new HttpReply(200, "text/xml; charset=UTF-8", StaxWriterHelper.writeMapDocument("raldemex-response", map));
		}
		catch (XMLStreamException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** A map of the names and values given in turn; null values are left out of the document. */
	static Map<String, Object> map(Object... namesAndValues)
	{
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < namesAndValues.length; i += 2)
		{
			m.put((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		return m;
	}

	/** A list item written under its own name. */
	static Map.Entry<String, Object> item(String name, Object value)
	{
		return new AbstractMap.SimpleEntry<String, Object>(name, value);
	}

	/** The properties of a request's map document, by name; none for an empty body. */
	static Map<String, String> requestProperties(byte[] body) throws XMLStreamException
	{
		if (body == null || body.length == 0)
		{
			return Collections.emptyMap();
		}
		return StaxReaderHelper.parseMap(new InputStreamReader(new ByteArrayInputStream(body), StandardCharsets.UTF_8)).getPropertyMap();
	}

	public static HttpReply status(int status, String text)
	{
		return new HttpReply(status, "text/plain; charset=UTF-8", text == null ? null : text.getBytes(StandardCharsets.UTF_8));
	}
}
