/*
 * Stand-in correlator (not part of the client library): a plain replacement for the event-processing
 * server, used to run and test the client library and the programs. See README.md.
 */
package com.raldemex.standin;

import com.raldemex.transport.rpc.Request;
import com.raldemex.transport.rpc.Response;
import com.raldemex.transport.rpc.ResponseException;
import com.raldemex.transport.rpc.Value;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A message connection that a component opened to the stand-in. In RPC mode it answers
 * getComponentIDs, setSingletonMessageConnection and connectSender or connectReceiver; after both
 * sides have sent a switch frame it carries messaging frames: from a sender, the messages the
 * stand-in takes in (acked on the sender's control connection); to a receiver, events.
 */
final class MessageSession implements RpcConnection.Handler, Runnable
{
	private final StandIn standIn;
	final RpcConnection connection;
	long peer = 0;
	private boolean sending = false;
	private Receiver receiver = null;
	/** Inject fragments not yet complete, by inject id. */
	private final Map<Long, ByteArrayOutputStream> fragments = new HashMap<Long, ByteArrayOutputStream>();

	MessageSession(StandIn standIn, RpcConnection connection)
	{
		this.standIn = standIn;
		this.connection = connection;
		connection.handler = this;
	}

	public void run()
	{
		try
		{
			if (connection.readFrames())
			{
				if (sending)
				{
					readMessages();
				}
				else
				{
					while (true)
					{
						// a receiver only sends pings (length 0)
						long length = connection.in.getUInt32();
						connection.in.getBytes((int) Math.min(length, 1 << 20));
					}
				}
			}
		}
		catch (IOException e)
		{
			// the component went away
		}
		finally
		{
			connection.close();
			if (sending)
			{
				standIn.senderClosed(this);
			}
			if (receiver != null)
			{
				standIn.dropReceiver(receiver);
			}
		}
	}

	public Response handle(Request r) throws Exception
	{
		List<Value> v = r.getValues();
		long phys = standIn.physicalId;
		switch (r.getName())
		{
			case "getComponentIDs":
				return RpcConnection.reply(RpcConnection.i64(phys), RpcConnection.i64(phys));
			case "setSingletonMessageConnection":
				return RpcConnection.reply();
			case "connectSender":
				peer = v.get(0).getInteger64();
				sending = true;
				standIn.senderConnected(this);
				connection.afterReply = this::switchNow;
				return RpcConnection.reply(RpcConnection.i64(phys), RpcConnection.i64(phys), new Value(false), new Value(false),
					new Value(false), RpcConnection.i64(0));
			case "connectReceiver":
				peer = v.get(0).getInteger64();
				receiver = new Receiver(peer, connection, RpcConnection.channels(v.get(5)));
				standIn.receiverConnected(receiver);
				connection.afterReply = this::switchNow;
				return RpcConnection.reply(RpcConnection.i64(phys), RpcConnection.i64(phys), new Value(false));
			default:
				throw new ResponseException("Request not recognised: " + r.getName());
		}
	}

	/** Runs under the write lock, right after the reply to connectSender / connectReceiver. */
	private void switchNow()
	{
		try
		{
			connection.sendSwitch();
			if (receiver != null)
			{
				receiver.live = true;
			}
		}
		catch (IOException e)
		{
			connection.close();
		}
	}

	/**
	 * Takes in the sender's messages. After a message that failed, sendError goes to the sender;
	 * when the input runs dry (or a message asks for it), sendAck with the highest sequence number
	 * taken in.
	 */
	private void readMessages() throws IOException
	{
		long highest = 0;
		while (true)
		{
			Object[] m = connection.readMessage();
			int type = (Integer) m[0];
			long seq = (Long) m[1];
			String error = null;
			try
			{
				error = take(type, m);
			}
			catch (RuntimeException e)
			{
				error = "Stand-in failed to process message: " + e;
			}
			ControlSession control = standIn.control(peer);
			if (error != null && control != null)
			{
				control.connection.sendError(seq, 3, error);
			}
			highest = Math.max(highest, seq);
			if (control != null && connection.ackDue(m))
			{
				control.connection.sendAck(highest);
			}
		}
	}

	/** @return the error text, or null when the message was taken in */
	private String take(int type, Object[] m) throws IOException
	{
		switch (type)
		{
			case 0:
				standIn.clientEvent((String) m[3], (String) m[4]);
				return null;
			case 1:
			case 2:
			case 6:
				ByteArrayOutputStream data = fragments.computeIfAbsent((Long) m[3], k -> new ByteArrayOutputStream());
				data.write((byte[]) m[5]);
				if (!(Boolean) m[4])
				{
					return null;
				}
				fragments.remove(m[3]);
				return standIn.inject(type, data.toByteArray(), (String) m[6]);
			case 3:
			case 4:
				return standIn.delete((String) m[3], type == 4);
			case 5:
				return standIn.deleteAll();
			default:
				return "Unknown message type " + type;
		}
	}
}
