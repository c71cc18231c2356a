/*
 * Stand-in correlator (not part of the client library): a plain replacement for the event-processing
 * server, used to run and test the client library and the programs. See README.md.
 */
package com.raldemex.standin;

import com.raldemex.transport.rpc.Request;
import com.raldemex.transport.rpc.Response;
import com.raldemex.transport.rpc.ResponseException;
import com.raldemex.transport.rpc.Value;

import java.io.IOException;
import java.util.List;

/**
 * A control connection that a component opened to the stand-in. It answers the component's
 * requests; the sendError and sendAck for the messages the component sends go out on it.
 */
final class ControlSession implements RpcConnection.Handler, Runnable
{
	private final StandIn standIn;
	final RpcConnection connection;
	/** The component's physical id, known once it makes this its singleton control connection. */
	volatile long peer = 0;

	ControlSession(StandIn standIn, RpcConnection connection)
	{
		this.standIn = standIn;
		this.connection = connection;
		connection.handler = this;
	}

	public void run()
	{
		try
		{
			connection.readFrames();
		}
		catch (IOException e)
		{
			// the component went away
		}
		finally
		{
			connection.close();
			standIn.controlClosed(this);
		}
	}

	public Response handle(Request r) throws Exception
	{
		List<Value> v = r.getValues();
		long phys = standIn.physicalId;
		switch (r.getName())
		{
			case "ping":
			case "getPhysicalID":
				return RpcConnection.reply(RpcConnection.i64(phys));
			case "getComponentIDs":
				return RpcConnection.reply(RpcConnection.i64(phys), RpcConnection.i64(phys));
			case "setSingletonControlConnection":
				peer = v.get(0).getInteger64();
				standIn.controlRegistered(this);
				return RpcConnection.reply();
			case "isReceiver":
			case "isSender":
				return RpcConnection.reply(new Value(true));
			case "getProcessName":
				return RpcConnection.reply(new Value(StandIn.PROCESS_NAME));
			case "isStillConnectedSender":
				return RpcConnection.reply(new Value(standIn.sender(peer) != null));
			case "isStillConnectedReceiver":
				return RpcConnection.reply(new Value(standIn.receiver(peer) != null));
			case "disconnectSender":
				standIn.dropSender(peer);
				return RpcConnection.reply();
			case "disconnectReceiver":
				standIn.dropReceiver(standIn.receiver(peer));
				return RpcConnection.reply();
			case "addChannels":
			case "removeChannels":
			case "removeAllChannels":
				channels(r.getName(), v);
				return RpcConnection.reply();
			case "connectSender":
				// A component asks the stand-in to receive from the engine at host:port: it connects
				// to that engine as a receiver of the channels.
				standIn.link(v.get(3).getString(), (int) v.get(4).getInteger32(), RpcConnection.channels(v.get(5)), false);
				return RpcConnection.reply(RpcConnection.i64(phys), RpcConnection.i64(phys), new Value(false), new Value(false),
					new Value(false), RpcConnection.i64(0));
			case "connectReceiver":
				// A component tells the stand-in that the engine with physical id v0 receives from
				// it (that engine has connected itself as a receiver, see connectSender).
				Receiver known = standIn.receiver(v.get(0).getInteger64());
				if (known != null)
				{
					known.add(RpcConnection.channels(v.get(5)));
				}
				return RpcConnection.reply(RpcConnection.i64(phys), RpcConnection.i64(phys), new Value(false));
			case "sendAck":
			case "sendError":
			case "requestAck":
				return RpcConnection.reply();
			default:
				throw new ResponseException("Request not recognised: " + r.getName());
		}
	}

	/**
	 * addChannels / removeChannels [channels, isThis, host, port] and removeAllChannels [isThis,
	 * host, port]: the subscriptions of this component's receiver, or (isThis false) of the engine
	 * at host:port that receives from the stand-in.
	 */
	private void channels(String name, List<Value> v) throws IOException, ResponseException
	{
		int at = name.equals("removeAllChannels") ? 0 : 1;
		Receiver receiver;
		boolean other = !v.get(at).getBoolean();
		if (other)
		{
			receiver = standIn.receiver(StandIn.physicalIdAt(v.get(at + 1).getString(), (int) v.get(at + 2).getInteger32()));
		}
		else
		{
			receiver = standIn.receiver(peer);
		}
		if (receiver == null)
		{
			throw new ResponseException("Not connected");
		}
		if (at == 0)
		{
			receiver.clear();
		}
		else if (name.equals("addChannels"))
		{
			receiver.add(RpcConnection.channels(v.get(0)));
		}
		else if (!receiver.remove(RpcConnection.channels(v.get(0))) && other)
		{
			// the other engine no longer receives anything: close its connection
			standIn.dropReceiver(receiver);
		}
	}
}
