package com.raldemex.transport.management;

import com.raldemex.transport.RemoteTransportException;
import com.raldemex.transport.TransportException;
import com.raldemex.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Makes HTTP requests to the management interface of a component at host:port.
 * <p>
 * A reply with a 2xx status is handed back as a {@link RaldemexResponse}. Any other status
 * throws a {@link RemoteTransportException} holding that status; a failure to connect or to get a
 * reply throws a {@link TransportException} with code 408 for a timeout and -1 otherwise.
 */
public class HTTPClientConnector
{
	private static final Logger logger = Logger.getLogger(HTTPClientConnector.class);

	/** The request methods the management interface accepts. */
	public enum Method
	{
		GET, PUT, DELETE
	}

	/** Read timeout of an ordinary request, in milliseconds. */
	public static final int TIMEOUT_DEFAULT = Integer.getInteger("com.raldemex.net.TIMEOUT_DEFAULT", 10000).intValue();

	/** Timeout for opening the connection, in milliseconds. */
	public static final int TIMEOUT_CONNECT = 5000;

	private static final String DEFAULT_USER_AGENT = "Raldemex/4.3.3.1 (Java/" + System.getProperty("java.version") + ")";

	private final String host;
	private final int port;
	private final String userAgent;

	public HTTPClientConnector(String host, int port)
	{
		this(host, port, DEFAULT_USER_AGENT);
	}

	public HTTPClientConnector(String host, int port, String userAgent)
	{
		// A null or empty host means localhost.
		this.host = (host == null || host.length() == 0) ? "localhost" : host;
		this.port = port;
		// With a null userAgent the connection sends its own default User-Agent.
		this.userAgent = userAgent;
	}

	/**
	 * GET the uri with the default timeout.
	 */
	public RaldemexResponse requestResponse(String uri) throws TransportException
	{
		return requestResponse(uri, Method.GET, null, TIMEOUT_DEFAULT);
	}

	/**
	 * Send a request and return its reply, which the caller must close.
	 *
	 * @param uri the path (and query) on the component
	 * @param method the request method
	 * @param requestContent the XML body to send, or null for none
	 * @param timeout read timeout in milliseconds; 0 waits without limit
	 */
	public RaldemexResponse requestResponse(String uri, Method method, byte[] requestContent, int timeout)
		throws TransportException
	{
		HttpURLConnection connection = send(uri, method, requestContent, timeout);
		int responseCode = getResponseCode(connection, uri);
		// Any status outside 200-299 is an error, including a 3xx that was not followed.
		if (responseCode < 200 || responseCode >= 300)
		{
			// The status message and error body are read before disconnecting, which would lose
			// them.
			String message = "Error returned from remote component: " + responseMessage(connection)
				+ "(" + responseCode + ")" + errorText(connection);
			connection.disconnect();
			logger.debug("HTTPClientConnector.requestResponse() - " + method + " " + uri + ": " + message);
			throw new RemoteTransportException(message, responseCode);
		}
		// The connection stays open until the caller closes the returned reply.
		return new RaldemexResponse(connection, responseCode, body(connection, uri));
	}

	/**
	 * Send a request without looking at the reply: an error status from the component is not
	 * reported, only a failure to deliver the request.
	 */
	public void sendOnewayRequest(String uri, Method method, byte[] requestContent, int timeout)
		throws TransportException
	{
		HttpURLConnection connection = send(uri, method, requestContent, timeout);
		int responseCode = getResponseCode(connection, uri);
		if (logger.debugEnabled()) logger.debug("HTTPClientConnector.sendOnewayRequest() - " + method + " " + uri + ": " + responseCode);
		// An error body is drained and closed too, so the connection can be reused. getErrorStream
		// may return null, and then the connection is dropped.
		InputStream body = (responseCode >= 200 && responseCode < 300) ? body(connection, uri) : connection.getErrorStream();
		if (body != null) new RaldemexResponse(connection, responseCode, body).close();
		else connection.disconnect();
	}

	private HttpURLConnection send(String uri, Method method, byte[] requestContent, int timeout)
		throws TransportException
	{
		try
		{
			URL url = new URL("http", host, port, uri);
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			// The connect timeout is always 5 s, whatever read timeout the caller passes.
			connection.setConnectTimeout(TIMEOUT_CONNECT);
			connection.setReadTimeout(timeout);
			connection.setAllowUserInteraction(false);
			connection.setUseCaches(false);
			connection.setRequestMethod(method.name());
			connection.setRequestProperty("Accept", "text/xml");
			connection.setRequestProperty("Accept-Charset", "utf-8");
			if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
			connection.setDoInput(true);
			if (requestContent != null)
			{
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-type", "text/xml; charset=utf-8");
				// Sets Content-Length and streams the body without buffering it. Writing a
				// different number of bytes than this fails the request.
				connection.setFixedLengthStreamingMode(requestContent.length);
				// Opens the connection, so connect failures and timeouts surface here as
				// IOException.
				OutputStream os = connection.getOutputStream();
				try
				{
					os.write(requestContent);
				}
				finally
				{
					os.close();
				}
			}
			return connection;
		}
		catch (IOException e)
		{
			throw failure(e, uri);
		}
	}

	private int getResponseCode(HttpURLConnection connection, String uri) throws TransportException
	{
		try
		{
			int responseCode = connection.getResponseCode();
			// -1 means the reply was not valid HTTP.
			if (responseCode == -1)
			{
				connection.disconnect();
				throw new TransportException("Invalid HTTP response from " + host + ":" + port + uri, -1);
			}
			return responseCode;
		}
		catch (IOException e)
		{
			connection.disconnect();
			throw failure(e, uri);
		}
	}

	private InputStream body(HttpURLConnection connection, String uri) throws TransportException
	{
		try
		{
			return connection.getInputStream();
		}
		catch (IOException e)
		{
			connection.disconnect();
			throw failure(e, uri);
		}
	}

	private TransportException failure(IOException e, String uri)
	{
		String where = host + ":" + port + uri;
		logger.debug("HTTPClientConnector - request to " + where + " failed: " + e);
		if (e instanceof SocketTimeoutException)
		{
			// Status 408 tells callers a timeout happened, though the component never sent it.
			return new TransportException("Timed out waiting for " + where + ": " + e.getMessage(), HttpURLConnection.HTTP_CLIENT_TIMEOUT);
		}
		TransportException te = new TransportException("Unable to contact " + where + ": " + e, -1);
		// TransportException has no constructor taking a cause, so the IOException is attached
		// here.
		te.initCause(e);
		return te;
	}

	private static String responseMessage(HttpURLConnection connection)
	{
		try
		{
			String message = connection.getResponseMessage();
			// A missing message becomes empty, so the error text still reads cleanly.
			return message == null ? "" : message;
		}
		catch (IOException e)
		{
			return "";
		}
	}

	/** The body of an error reply as ": text", or "" when it has none. */
	private static String errorText(HttpURLConnection connection)
	{
		// Null when the reply carried no body.
		InputStream es = connection.getErrorStream();
		if (es == null) return "";
		try
		{
			// Decoded as UTF-8 whatever charset the reply names.
			String text = new String(RaldemexResponse.readAll(es), "UTF-8").trim();
			return text.length() == 0 ? "" : ": " + text;
		}
		catch (IOException e)
		{
			return "";
		}
		finally
		{
			try
			{
				es.close();
			}
			catch (IOException e)
			{
				// nothing to do
			}
		}
	}
}
