/*
 * Stand-in correlator (not part of the client library): a plain replacement for the event-processing
 * server, used to run and test the client library and the programs. See README.md.
 */
package com.raldemex.standin;

import com.raldemex.transport.rpc.InputStream;
import com.raldemex.transport.rpc.OutputStream;
import com.raldemex.transport.rpc.Request;
import com.raldemex.transport.rpc.Response;
import com.raldemex.transport.rpc.ResponseException;
import com.raldemex.transport.rpc.Value;
import com.raldemex.transport.rpc.ValueType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * One socket of the stand-in that speaks the RPC framing: UInt32 length, UInt16 type (0 request,
 * 1 response, 2 error, 3 switch), UInt64 id, body. Requests from the peer are answered by the
 * handler on the reading thread; requests to the peer wait for their reply. After a switch frame
 * the owner reads messaging frames from {@link #in} and writes them under {@link #out}'s lock.
 */
final class RpcConnection
{
	/** Answers the peer's requests; an exception becomes an error reply with its message. */
	interface Handler
	{
		Response handle(Request request) throws Exception;
	}

	static final long TIMEOUT_MS = 10000;
	private static final int MAX_FRAME = 128 * 1024 * 1024;

	final Socket socket;
	final InputStream in;
	final OutputStream out;
	Handler handler;
	/** Run after the reply to the request being handled has been written (under the write lock). */
	Runnable afterReply;
	private final Map<Long, CompletableFuture<Response>> pending = new HashMap<Long, CompletableFuture<Response>>();
	/** Sends the requests of {@link #callLater}, in order. */
	private final ExecutorService later = StandIn.worker("Stand-in calls");
	private long nextId = 1;

	RpcConnection(Socket socket, java.io.InputStream bufferedIn) throws IOException
	{
		this.socket = socket;
		socket.setTcpNoDelay(true);
		in = new InputStream(bufferedIn);
		out = new OutputStream(new BufferedOutputStream(socket.getOutputStream()));
	}

	/**
	 * Opens a connection to another engine and writes the connection magic: a word ending in
	 * "ControlConnection1" or "MessageConnection1", then a space.
	 */
	static RpcConnection open(String host, int port, String magicSuffix) throws IOException
	{
		Socket s = new Socket();
		try
		{
			s.connect(new InetSocketAddress(host, port), (int) TIMEOUT_MS);
			RpcConnection c = new RpcConnection(s, new BufferedInputStream(s.getInputStream()));
			synchronized (c.out)
			{
				c.out.putBytes(("StandIn" + magicSuffix + " ").getBytes(StandardCharsets.UTF_8));
				c.out.flush();
			}
			return c;
		}
		catch (IOException e)
		{
			s.close();
			throw e;
		}
	}

	/**
	 * Reads frames, answering requests and completing calls, until the peer sends a switch frame.
	 * @return true at a switch frame
	 * @throws IOException when the connection ends or breaks
	 */
	boolean readFrames() throws IOException
	{
		try
		{
			while (true)
			{
				long length = in.getUInt32();
				if (length < 10 || length > MAX_FRAME)
				{
					throw new IOException("Bad frame length " + length);
				}
				int type = in.getUInt16();
				long id = in.getUInt64();
				if (type == 0)
				{
					answer(id, Request.ReadRequest(in));
				}
				else if (type == 1)
				{
					complete(id, Response.ReadResponse(in), null);
				}
				else if (type == 2)
				{
					complete(id, null, ResponseException.ReadResponseException(in));
				}
				else if (type == 3)
				{
					return true;
				}
				else
				{
					throw new IOException("Unknown frame type " + type);
				}
			}
		}
		catch (IOException e)
		{
			close();
			failPending(e);
			throw e;
		}
	}

	private void answer(long id, Request request) throws IOException
	{
		byte[] reply;
		afterReply = null;
		try
		{
			reply = Response.ConvertResponseToByteArray(id, handler.handle(request));
		}
		catch (Exception e)
		{
			String message = e.getMessage() == null ? e.toString() : e.getMessage();
			reply = ResponseException.ConvertResponseExceptionToByteArray(id, new ResponseException(message));
		}
		synchronized (out)
		{
			writeFrame(reply);
			if (afterReply != null)
			{
				afterReply.run();
				afterReply = null;
			}
		}
	}

	private void complete(long id, Response response, ResponseException error)
	{
		CompletableFuture<Response> f;
		synchronized (pending)
		{
			f = pending.remove(id);
		}
		if (f != null)
		{
			if (error != null)
			{
				f.completeExceptionally(new IOException(error.getMessage()));
			}
			else
			{
				f.complete(response);
			}
		}
	}

	private void failPending(IOException e)
	{
		synchronized (pending)
		{
			for (CompletableFuture<Response> f : pending.values())
			{
				f.completeExceptionally(e);
			}
			pending.clear();
		}
	}

	/** Sends a request and waits for its reply; an error reply or a timeout throws. */
	Response call(String name, Value... values) throws IOException
	{
		CompletableFuture<Response> f = new CompletableFuture<Response>();
		long id;
		synchronized (pending)
		{
			id = nextId++;
			pending.put(id, f);
		}
		synchronized (out)
		{
			writeFrame(Request.ConvertRequestToByteArray(id, new Request(name, new ArrayList<Value>(Arrays.asList(values)))));
		}
		try
		{
			return f.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
		}
		catch (ExecutionException e)
		{
			throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
		}
		catch (Exception e)
		{
			throw new IOException(name + " got no reply: " + e, e);
		}
		finally
		{
			synchronized (pending)
			{
				pending.remove(id);
			}
		}
	}

	/** Reads frames on a thread of its own until the connection ends, then runs after. */
	void readInBackground(String name, Runnable after)
	{
		StandIn.thread(name, () -> {
			try
			{
				readFrames();
			}
			catch (IOException e)
			{
				// the connection ended
			}
			after.run();
		});
	}

	/** Sends sendAck [seq, nak=false, 0] after the requests queued before it. */
	void sendAck(long seq)
	{
		callLater("sendAck", i64(seq), new Value(false), i64(0));
	}

	/** Sends sendError [seq, level, text] after the requests queued before it. */
	void sendError(long seq, int level, String text)
	{
		callLater("sendError", i64(seq), i32(level), new Value(text));
	}

	/** Sends a request from another thread, after those queued before it; a failure means the peer has gone. */
	private void callLater(final String name, final Value... values)
	{
		try
		{
			later.execute(() -> {
				try
				{
					call(name, values);
				}
				catch (IOException e)
				{
					// the peer has gone
				}
			});
		}
		catch (RejectedExecutionException e)
		{
			// the connection has closed
		}
	}

	/** Writes a frame of the RPC framing; the caller holds the lock of {@link #out}. */
	void writeFrame(byte[] frame) throws IOException
	{
		out.putUInt32(frame.length);
		out.putBytes(frame);
		out.flush();
	}

	/** Writes a switch frame: length 10, type 3, id 0. */
	void sendSwitch() throws IOException
	{
		synchronized (out)
		{
			out.putUInt32(10);
			out.putUInt16(3);
			out.putUInt64(0);
			out.flush();
		}
	}

	/**
	 * Reads the next messaging frame that is not a ping: UInt32 length, Bool requestAck, Int8 type,
	 * UInt64 seq, then the type's fields. Returns the fields; the rest of the frame is skipped.
	 * Events: [type, seq, requestAck, text, channel]; inject: [type, seq, requestAck, injectId, last,
	 * data, filename]; delete: [type, seq, requestAck, name].
	 */
	Object[] readMessage() throws IOException
	{
		long length;
		while ((length = in.getUInt32()) == 0)
		{
			// a ping
		}
		long start = in.getProcessCount();
		boolean requestAck = in.getBool();
		int type = in.getInt8();
		long seq = in.getUInt64();
		Object[] result;
		if (type == 0)
		{
			String text = in.getNullTerminatedStringWithLenPrefix(4);
			String channel = in.getNullTerminatedStringWithLenPrefix(4);
			result = new Object[] {type, seq, requestAck, text == null ? "" : text, channel == null ? "" : channel};
		}
		else if (type == 1 || type == 2 || type == 6)
		{
			long injectId = in.getUInt64();
			in.getUInt64();
			boolean last = in.getBool();
			long size = in.getUInt32();
			if (size > length)
			{
				throw new IOException("Inject fragment larger than its message");
			}
			byte[] data = in.getBytes((int) size);
			String filename = in.getProcessCount() - start + 4 < length ? in.getNullTerminatedStringWithLenPrefix(4) : null;
			result = new Object[] {type, seq, requestAck, injectId, last, data, filename};
		}
		else if (type == 3 || type == 4)
		{
			result = new Object[] {type, seq, requestAck, in.getNullTerminatedStringWithLenPrefix(4)};
		}
		else
		{
			result = new Object[] {type, seq, requestAck};
		}
		while (in.getProcessCount() - start < length)
		{
			in.getInt8();
		}
		return result;
	}

	/** Whether to ack now after the message: it asks for an ack, or no more input is waiting. */
	boolean ackDue(Object[] message) throws IOException
	{
		return (Boolean) message[2] || in.available() == 0;
	}

	/** Writes one event as a messaging frame, asking for an ack. The caller holds out's lock. */
	void writeEvent(long seq, String text, String channel) throws IOException
	{
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		OutputStream body = new OutputStream(bytes);
		body.putBool(true);
		body.putInt8((short) 0);
		body.putUInt64(seq);
		body.putNullTerminatedStringWithLenPrefix(4, text);
		body.putNullTerminatedStringWithLenPrefix(4, channel);
		body.putBool(StandIn.HIDDEN_CHANNEL.equals(channel));
		body.putFloat64(System.currentTimeMillis() / 1000.0);
		body.putInt32(0);
		body.putNullTerminatedStringWithLenPrefix(4, "");
		writeFrame(bytes.toByteArray());
	}

	void close()
	{
		later.shutdown();
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
			// already closed
		}
	}

	/** The list of channels in a value of type list of String4ByteLen. */
	static List<String> channels(Value v) throws IOException
	{
		List<String> result = new ArrayList<String>();
		for (Value c : v.getValueList())
		{
			result.add(c.getString() == null ? "" : c.getString());
		}
		return result;
	}

	static Value channelList(Iterable<String> channels)
	{
		List<Value> list = new ArrayList<Value>();
		for (String c : channels)
		{
			list.add(new Value(c, ValueType.String4ByteLen));
		}
		return new Value(list, ValueType.String4ByteLen);
	}

	static Response reply(Value... values)
	{
		return new Response(new ArrayList<Value>(Arrays.asList(values)));
	}

	static Value i64(long v)
	{
		try
		{
			return new Value(v, true);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	static Value i32(long v)
	{
		try
		{
			return new Value(v, false);
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException(e);
		}
	}
}
