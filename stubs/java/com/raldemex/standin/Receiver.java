/*
 * Stand-in correlator (not part of the client library): a plain replacement for the event-processing
 * server, used to run and test the client library and the programs. See README.md.
 */
package com.raldemex.standin;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A component connected to the stand-in to receive events: its physical id, its message
 * connection and the channels it subscribes to ("" is the wildcard: every channel but the hidden
 * one). Events go out with sequence numbers 1, 2, ... on this connection.
 */
final class Receiver
{
	final long peer;
	final RpcConnection connection;
	private final Set<String> channels = new LinkedHashSet<String>();
	private long seq = 0;
	/** Set once the switch frame has been written; events are only written after it. */
	boolean live = false;

	Receiver(long peer, RpcConnection connection, Collection<String> channels)
	{
		this.peer = peer;
		this.connection = connection;
		this.channels.addAll(channels);
	}

	synchronized void add(Collection<String> c)
	{
		channels.addAll(c);
	}

	/** @return whether any channel is left */
	synchronized boolean remove(Collection<String> c)
	{
		channels.removeAll(c);
		return !channels.isEmpty();
	}

	synchronized void clear()
	{
		channels.clear();
	}

	synchronized boolean wants(String channel)
	{
		return channels.contains(channel) || (channels.contains("") && !StandIn.HIDDEN_CHANNEL.equals(channel));
	}

	/** @return false when the receiver is not yet live */
	boolean send(String text, String channel) throws IOException
	{
		synchronized (connection.out)
		{
			if (!live)
			{
				return false;
			}
			connection.writeEvent(++seq, text, channel);
			return true;
		}
	}
}
