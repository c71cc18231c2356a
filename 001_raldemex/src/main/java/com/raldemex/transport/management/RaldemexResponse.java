package com.raldemex.transport.management;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;

/**
 * A successful (2xx) reply from {@link HTTPClientConnector}. Close it when done.
 */
public class RaldemexResponse
{
	private final HttpURLConnection connection;
	private final int responseCode;
	private final InputStream body;

	/**
	 * Package-private: only HTTPClientConnector creates replies.
	 */
	RaldemexResponse(HttpURLConnection connection, int responseCode, InputStream body)
	{
		this.connection = connection;
		this.responseCode = responseCode;
		this.body = body;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	/**
	 * @return a reader of the reply body in the charset the reply names (UTF-8 by default)
	 */
	public Reader getReader()
	{
		// Each call wraps the same stream. Use one reader only, since a reader may buffer bytes
		// ahead.
		return new InputStreamReader(body, charset());
	}

	/**
	 * Release the connection; the rest of the body is discarded.
	 */
	public void close()
	{
		try
		{
			// Draining to the end before closing lets HttpURLConnection keep the connection for
			// reuse. If that fails the connection is dropped instead.
			readAll(body);
			body.close();
		}
		catch (IOException e)
		{
			connection.disconnect();
		}
	}

	private Charset charset()
	{
		String type = connection.getContentType();
		if (type != null)
		{
			for (String part : type.split(";"))
			{
				part = part.trim();
				// The parameter name is matched case-insensitively and quotes are stripped, so
				// charset="ISO-8859-1" gives ISO-8859-1.
				if (part.toLowerCase().startsWith("charset="))
				{
					try
					{
						return Charset.forName(part.substring(8).replace("\"", "").trim());
					}
					catch (IllegalArgumentException e)
					{
						// An unknown or malformed charset name falls back to UTF-8.
						break;
					}
				}
			}
		}
		return Charset.forName("UTF-8");
	}

	/**
	 * Reads to end of stream and holds the whole body in memory.
	 */
	static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
