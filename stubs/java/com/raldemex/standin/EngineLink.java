/*
 * Stand-in correlator (not part of the client library): a plain replacement for the event-processing
 * server, used to run and test the client library and the programs. See README.md.
 */
package com.raldemex.standin;

import com.raldemex.transport.rpc.Value;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The stand-in connected as a receiver to another engine at host:port: a control connection and a
 * message connection, as a client would open them. The events that arrive are passed to the
 * stand-in's own receivers and acked to the other engine.
 */
final class EngineLink
{
	private final StandIn standIn;
	final String host;
	final int port;
	/** Whether the link was asked for as a persistent receive connection. */
	boolean persistent;
	private final Set<String> channels = new LinkedHashSet<String>();
	private RpcConnection control;
	private RpcConnection message;
	private volatile boolean closed = false;

	EngineLink(StandIn standIn, String host, int port, boolean persistent)
	{
		this.standIn = standIn;
		this.host = host;
		this.port = port;
		this.persistent = persistent;
	}

	/** Connects to the other engine as a receiver of the channels. */
	void open(Collection<String> initialChannels) throws IOException
	{
		channels.addAll(initialChannels);
		try
		{
			control = RpcConnection.open(host, port, "ControlConnection1");
			control.handler = r -> r.getName().equals("ping") || r.getName().equals("getPhysicalID")
				? RpcConnection.reply(RpcConnection.i64(standIn.physicalId)) : RpcConnection.reply();
			control.readInBackground("Stand-in link control " + host + ":" + port, this::close);
			control.call("setSingletonControlConnection", RpcConnection.i64(standIn.physicalId));
			message = RpcConnection.open(host, port, "MessageConnection1");
			message.handler = r -> RpcConnection.reply(RpcConnection.i64(standIn.physicalId), RpcConnection.i64(standIn.physicalId));
			StandIn.thread("Stand-in link messages " + host + ":" + port, this::readMessages);
			message.call("getComponentIDs");
			message.call("setSingletonMessageConnection", new Value(false), RpcConnection.i64(standIn.physicalId));
			long phys = standIn.physicalId;
			message.call("connectReceiver", RpcConnection.i64(phys), RpcConnection.i64(phys), new Value(true), new Value((String) null),
				RpcConnection.i32(0), RpcConnection.channelList(channels), new Value(false), new Value(false), new Value(false),
				RpcConnection.i64(0));
		}
		catch (IOException e)
		{
			close();
			throw e;
		}
	}

	private void readMessages()
	{
		try
		{
			if (message.readFrames())
			{
				message.sendSwitch();
				while (true)
				{
					Object[] m = message.readMessage();
					if ((Integer) m[0] == 0)
					{
						standIn.linkEvent((String) m[3], (String) m[4]);
					}
					if (message.ackDue(m))
					{
						control.sendAck((Long) m[1]);
					}
				}
			}
		}
		catch (IOException e)
		{
			// the other engine went away
		}
		close();
	}

	synchronized Set<String> channels()
	{
		return new LinkedHashSet<String>(channels);
	}

	/** Adds channels to the subscription at the other engine. */
	void addChannels(Collection<String> more) throws IOException
	{
		Collection<String> added = new ArrayList<String>(more);
		synchronized (this)
		{
			added.removeAll(channels);
			channels.addAll(added);
		}
		if (!added.isEmpty())
		{
			control.call("addChannels", RpcConnection.channelList(added), new Value(true), new Value((String) null), RpcConnection.i32(0));
		}
	}

	/** Removes channels from the subscription; closes the link when none is left. */
	void removeChannels(Collection<String> fewer) throws IOException
	{
		boolean empty;
		synchronized (this)
		{
			channels.removeAll(fewer);
			empty = channels.isEmpty();
		}
		if (empty)
		{
			close();
		}
		else
		{
			control.call("removeChannels", RpcConnection.channelList(fewer), new Value(true), new Value((String) null), RpcConnection.i32(0));
		}
	}

	boolean isClosed()
	{
		return closed;
	}

	/** Tells the other engine this receiver leaves, and closes both connections. */
	void close()
	{
		synchronized (this)
		{
			if (closed)
			{
				return;
			}
			closed = true;
		}
		if (control != null && message != null && !control.socket.isClosed())
		{
			try
			{
				control.call("disconnectReceiver", new Value(true), new Value("Receive connection removed"));
			}
			catch (IOException e)
			{
				// closing anyway
			}
		}
		if (message != null)
		{
			message.close();
		}
		if (control != null)
		{
			control.close();
		}
		standIn.linkClosed(this);
	}
}
