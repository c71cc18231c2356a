package com.raldemex.net.internal;

import com.raldemex.net.interfaces.GenericComponentManagement;
import com.raldemex.net.interfaces.GenericComponentManagementException;
import com.raldemex.transport.TransportException;
import com.raldemex.transport.management.HTTPClientConnector;
import com.raldemex.transport.management.RaldemexResponse;
import com.raldemex.util.Logger;
import com.raldemex.xml.stax.StaxList;
import com.raldemex.xml.stax.StaxMap;
import com.raldemex.xml.stax.StaxNamedObject;
import com.raldemex.xml.stax.StaxProperty;
import com.raldemex.xml.stax.StaxReaderHelper;

import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.xml.stream.XMLStreamException;

/**
 * Client of the generic management interface that every component serves over HTTP on its
 * port. Replies with a status outside 2xx, and failures to connect, throw
 * {@link GenericComponentManagementException}. The replies to type and info are map documents in
 * the form {@link StaxReaderHelper} describes (the document element may have any name):
 * <ul>
 * <li>GET /component/ping - any 2xx reply; the body is ignored.</li>
 * <li>GET /component/type - reply: a map with the prop "type", the kind of component, e.g.
 * <code>&lt;map name="raldemex-response"&gt;&lt;prop name="type"&gt;correlator&lt;/prop&gt;&lt;/map&gt;</code></li>
 * <li>GET /component/info?name=NAME (NAME URL-encoded, e.g. argv) - reply: a map with a list
 * "info" of props, one per entry in order; only their values are read (their names are free, e.g.
 * "item"). For argv the values are the component's command-line arguments:
 * <code>&lt;map name="raldemex-response"&gt;&lt;list name="info"&gt;&lt;prop name="item"&gt;-p&lt;/prop&gt;&lt;prop
 * name="item"&gt;15903&lt;/prop&gt;&lt;prop name="item"&gt;-Xclock&lt;/prop&gt;&lt;/list&gt;&lt;/map&gt;</code></li>
 * <li>PUT /component/request - the body is the request text itself in UTF-8, not XML, though
 * the connector labels every body text/xml (it may hold several lines). The request lines:
 * "addReceiveConnection host [disconnectSlow] port channel...", "removeReceiveConnection host
 * [disconnectSlow] port channel...",
 * "setReceiveConnections " followed by one "host port channel..." line per connection, each
 * ending in a newline, and "logDirectly &quot;text&quot;"; channel names are escaped as
 * CorrelatorManagement_TCP.escapeChannel does. The reply body is plain UTF-8 text: empty when the
 * request succeeded, otherwise the component's error text.</li>
 * </ul>
 */
public class GenericComponentManagementClient implements GenericComponentManagement
{
	private static final Logger logger = Logger.getLogger(GenericComponentManagementClient.class);

	private final HTTPClientConnector connector;

	public GenericComponentManagementClient(HTTPClientConnector connector)
	{
		this.connector = connector;
	}

	public void ping() throws GenericComponentManagementException
	{
		// Only the status matters here, so the reply is closed at once without reading its body.
		request("/component/ping", HTTPClientConnector.Method.GET, null).close();
	}

	public String getType() throws GenericComponentManagementException
	{
		RaldemexResponse response = request("/component/type", HTTPClientConnector.Method.GET, null);
		try
		{
			// The finally block closes the reply even when the document fails to parse.
			return StaxReaderHelper.readProperty(response.getReader(), "type");
		}
		catch (XMLStreamException e)
		{
			throw new GenericComponentManagementException("Invalid reply to getType: " + e.getMessage(), e);
		}
		finally
		{
			response.close();
		}
	}

	public GenericComponentInfo getInfo(String name) throws GenericComponentManagementException
	{
		String uri;
		try
		{
			// URLEncoder encodes a space as '+', e.g. "my name" becomes "my+name". UTF-8 is a
			// charset every Java platform must support, so this catch is not expected to run.
			uri = "/component/info?name=" + URLEncoder.encode(name, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new GenericComponentManagementException(e.getMessage(), e);
		}
		RaldemexResponse response = request(uri, HTTPClientConnector.Method.GET, null);
		try
		{
			// Only prop entries of the "info" list become tuples. Nested lists or maps are
			// skipped, so there can be fewer tuples than children, and their order is kept.
			StaxMap map = StaxReaderHelper.parseMap(response.getReader());
			StaxList list = map.getList("info");
			List<GenericComponentInfoTuple> tuples = new ArrayList<GenericComponentInfoTuple>();
			for (ListIterator<StaxNamedObject> iter = list.getIterator(); iter.hasNext();)
			{
				StaxNamedObject obj = iter.next();
				if (obj instanceof StaxProperty)
				{
					tuples.add(new GenericComponentInfoTuple(((StaxProperty)obj).getValue()));
				}
			}
			return new GenericComponentInfo(tuples.toArray(new GenericComponentInfoTuple[tuples.size()]));
		}
		catch (XMLStreamException e)
		{
			throw new GenericComponentManagementException("Invalid reply to getInfo(" + name + "): " + e.getMessage(), e);
		}
		finally
		{
			response.close();
		}
	}

	public String doRequest(String request) throws GenericComponentManagementException
	{
		RaldemexResponse response;
		try
		{
			// The body is the raw request text in UTF-8, not an XML document.
			response = request("/component/request", HTTPClientConnector.Method.PUT, request.getBytes("UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			throw new GenericComponentManagementException(e.getMessage(), e);
		}
		try
		{
			// The whole reply is read to the end; an empty result means the request succeeded, and
			// anything else is the component's error text.
			StringBuilder result = new StringBuilder();
			Reader reader = response.getReader();
			// The buffer size only sets how many reads it takes, not the result.
			char[] buffer = new char[1024];
			int n;
			while ((n = reader.read(buffer)) != -1)
			{
				result.append(buffer, 0, n);
			}
			return result.toString();
		}
		catch (IOException e)
		{
			throw new GenericComponentManagementException("Unable to read reply to request: " + e.getMessage(), e);
		}
		finally
		{
			response.close();
		}
	}

	private RaldemexResponse request(String uri, HTTPClientConnector.Method method, byte[] content)
		throws GenericComponentManagementException
	{
		try
		{
			// Every request uses the connector's default timeout.
			return connector.requestResponse(uri, method, content, HTTPClientConnector.TIMEOUT_DEFAULT);
		}
		catch (TransportException e)
		{
			// The failure is logged at debug level only; the caller gets it as the cause of the
			// new exception.
			logger.debug("GenericComponentManagementClient - " + method + " " + uri + " failed: " + e.getMessage());
			throw new GenericComponentManagementException(e.getMessage(), e);
		}
	}
}
