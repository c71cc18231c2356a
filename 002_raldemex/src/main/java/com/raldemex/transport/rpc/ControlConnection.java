/*
 * Carries messaging control commands between two runtimes over one TCP socket, acting both as the
 * sending stub and as the dispatcher for requests that arrive. Each public client method builds a
 * Request from Values in a fixed positional order, sends it with sendRequest and reads the reply
 * by position. On the far side, handleRequest maps the request name through RequestName to a
 * matching Impl method, which reads the same positions and acts on the local sender or receiver
 * proxy. A connection passed as a parameter travels as a flag, host and port triple and is turned
 * back into a ControlConnection by getConnection, which may open a singleton connection through
 * getSingletonConnection. The proxies and their pending flags are guarded by the object's monitor,
 * and transformExceptionStatic maps sending failures into the messaging exception types.
 */
package com.raldemex.transport.rpc;

import com.raldemex.message.AlreadyConnectedException;
import com.raldemex.message.ComponentIDTuple;
import com.raldemex.message.InterruptedMessagingException;
import com.raldemex.message.MessageReceiver_Proxy;
import com.raldemex.message.MessageSender_Proxy;
import com.raldemex.message.Messaging;
import com.raldemex.message.MessagingException;
import com.raldemex.message.TimeoutException;
import com.raldemex.util.Logger;
import com.raldemex.util.StringUtil;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

/** ControlConnection:
 * 
 *  The class that represents a control connection between two client runtimes
 *  This connection allows messaging commands to be passed across a TCP 
 *  connection to execute locally on the remote runtime. 
 * 
 *  These connections are only between one pair of client runtimes
 */
public class ControlConnection extends Connection {
	/**
	 * Bytes written by negotiate as the first thing on the socket, followed by one space
	 * character, so the peer can recognise the connection as a control connection.
	 */
	final private byte[] controlConnectionMagic = StringUtil.getUTF8("ApamaControlConnection1");
	private static final Logger logger = Logger.getLogger(ControlConnection.class);
	/**
	 * Set to true only by negotiate, so it marks connections this runtime opened itself and whose
	 * host and port are known; addConnectionParameters refuses to pass any connection where it is
	 * still false, because the remote side would have nothing to connect to.
	 */
	public boolean isClientInitiated = false;
	
	/**
	 * Each constant's name is the exact request name string sent on the wire, so renaming one
	 * breaks the match between the client method that builds the request and the case in
	 * handleRequest.
	 */
	public enum RequestName {		
		ping,
		getPhysicalID,
		getComponentIDs,
		setSingletonControlConnection,
		sendError,
		sendAck,
		isReceiver,
		isSender,
		isStillConnectedSender,
		getProcessName,
		isStillConnectedReceiver,
		addChannels,
		removeChannels,
		removeAllChannels,
		disconnectReceiver,
		disconnectSender,
		connectReceiver,
		connectSender,
		requestAck,
		UNKNOWN;
		
		public static RequestName toRequestName(String string)
		{
			// valueOf throws both for a name with no constant and for null; both cases become
			// UNKNOWN, which handleRequest treats as not recognised.
			try { return RequestName.valueOf(string); } catch (Exception ex) { return UNKNOWN; } 
		}
	}
	
	/**
	 * Create a control connection to a remote server 
	 * 
	 * @param host to connect to
	 * @param port to connect to
	 * @throws IOException
	 */
	public ControlConnection(String host, int port) throws IOException {
		// The superclass opens the socket, so everything after this runs on an open connection and
		// a failure below must close it.
		super(host, port, "ControlConnection", null);
		
		// Cleared only once the read job is handed to the pool; any exception before then leaves
		// it true, and the finally block closes the socket so it does not leak.
		boolean failed = true;
		try {
			logger.debug("ControlConnection("+host+", "+port+") - connected");		
			serverHost = host;
			serverPort = port;
			
			negotiate();
			
			// Built from the shared static counter before incrementing it, so the first connection
			// is named "ControlCon#0 host: h port: p" and the counter becomes 1.
			name = "ControlCon#"+connectionNumber+" host: "+host+" port: "+port;
			connectionNumber++;
			// Starts run on a pool thread to read incoming traffic; it is submitted last so a
			// connection whose handshake failed never starts reading.
			threadPool.execute(this);
			failed = false;
		}
		finally {
			if (failed)
				close();
		}
	}
	
	
	/**
	 * Called here only from the constructor, on the side that opened the socket: it clears both
	 * pending flags and marks the connection as client initiated before sending the handshake.
	 */
	void negotiate() throws IOException
	{
		logger.debug("ControlConnection:negotiate: Negotiating...");
		pendingReceiver = false;
		pendingSender = false;
		isClientInitiated = true;    
		
		// negotiate by simply sending the magic string.
		synchronized (socketOutputStream) {
			// Locking socketOutputStream keeps another writer from putting bytes between the magic
			// bytes and their trailing space.
			OutputStream o = new OutputStream(socketOutputStream);
			o.putBytes(controlConnectionMagic);
			o.putChar8(' ');
		}
	}
	
	@Override
	public void run() {
		// Runs on the pool thread started by the constructor; readJob does the reading, and an
		// IOException from it is only logged, after which the thread ends.
		logger.info("ControlConnection: starting to readJob");
		try {
			readJob();
		} catch (IOException ioe) {
			logger.error("ControlConnection:IOException thrown whilst readJob processing", ioe);
		}

		logger.debug("Name: " + name + "Terminating");
	}
		
	/**
	 * Returns the remote runtime's physical ID, read as a 64-bit integer from the first reply
	 * value, because pingImpl answers with that ID.
	 */
	public long ping() throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException, IOException {
		if (logger.debugEnabled())
			logger.debug("ControlConnection:ping - sending request");
		
		Request args = new Request("ping", null);
		Response resp = sendRequest(args, timeout);
		return resp.getValues().get(0).getInteger64();
	}	

	/**
	 * Asks the remote to register this connection as its singleton for this runtime. The first
	 * value is the local physical ID; the isReceiver flag is added only for loopback, where both
	 * ends share one physical ID and setSingletonControlConnectionImpl needs the flag to tell the
	 * sides apart.
	 */
	void setSingletonControlConnection(boolean isLoopback, boolean isReceiver) throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException, IOException {
		
		if (logger.debugEnabled())
			logger.debug("ControlConnection:setSingletonControlConnection - sending request");
		 
		List<Value> values = new ArrayList<Value>();
		values.add(new Value(Messaging.getComponentIDs().getPhysicalID(),true));
		if (isLoopback)
			values.add(new Value(isReceiver));
		Request req = new Request("setSingletonControlConnection", values);
		sendRequest(req, timeout);
	}

	/**
	 * The reply holds the remote physical ID then the logical ID, in the order getComponentIDsImpl
	 * adds them.
	 */
	public ComponentIDTuple getComponentIDs() throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException, IOException {
		if (logger.debugEnabled())
			logger.debug("ControlConnection:getComponentIDs - sending request");
		
		Request args = new Request("getComponentIDs", null);
		Response resp = sendRequest(args, timeout);
		long physicalId=resp.getValues().get(0).getInteger64();
		long logicalId=  resp.getValues().get(1).getInteger64();
		logger.debug("ControlConnection:getComponentIDs - got response. Phys = "+ physicalId+", log = "+logicalId);

		return new ComponentIDTuple(physicalId, logicalId);
	}

	/**
	 * The remote isSenderImpl always answers true, so this returns true whenever the request gets
	 * a reply.
	 */
	public boolean isSender() throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException, IOException {
		if (logger.debugEnabled()) 
			logger.debug("ControlConnection:isSender: Sending Request");
		
		Request req = new Request("isSender", null);
		Response resp = sendRequest(req, timeout);
		return resp.getValues().get(0).getBoolean();
	}

	/**
	 * The remote isReceiverImpl always answers true, so this returns true whenever the request
	 * gets a reply.
	 */
	public boolean isReceiver() throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException, IOException {
		if (logger.debugEnabled()) 
			logger.debug("ControlConnection:isReceiver: Sending Request");
		
		Request req = new Request("isReceiver", null);
		Response resp = sendRequest(req, timeout);
		return resp.getValues().get(0).getBoolean();
	}

	/*
	 * Utility method to adjust a parameter list to be a list of connection suitable for passing
	 * from one side of the connection to another. 
	 */
	private void addConnectionParameters(ControlConnection con, List<Value> vals) throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException, IOException {
		
		// Appends three values: a flag that is true when con is null, meaning the connection the
		// request travels on, then the host, then the port as a 32-bit integer. For a null con the
		// host stays null and the port 0. getConnection reads them back at the same three
		// positions, so the order must stay fixed.
		if (logger.debugEnabled()) 
			logger.debug("ControlConnection:addConnectionParameters");
		
		String host = null;
		int port = 0;
		boolean isThisConnection = (null == con);
		
		if (!isThisConnection) {
			// Check that the connection is the correct kind to be passed to the remote
			if (!con.isClientInitiated) {
				logger.error("ControlConnection:addConnectionParameters:Cannot pass an incoming connection to a remote component");
				throw new RPCException("Cannot pass an incoming connection to a remote component");
			}
			host = con.getHost();
			port = con.getPort();
		}

		// Fill out the new parameters for the remote
		vals.add(new Value(isThisConnection));
		vals.add(new Value(host));
		vals.add(new Value(port,false));
	}

	/**
	 * Wraps the channel names in one list Value; a null or empty array gives an empty list, which
	 * convertToChannelList turns back into null, so both arrive on the remote side as null. For
	 * {"a","b"} it sends a two-element list.
	 */
	static Value convertFromChannelList(String[] channels) throws IOException {
		logger.debug("ControlConnection:convertFromChannelList");
		List<Value> lv = new ArrayList<Value>();
		if (channels != null && channels.length > 0)
		{
			for(String channel : channels)
				lv.add(new Value(channel, ValueType.String4ByteLen));
		}
		return new Value(lv,ValueType.String4ByteLen);
	}

	public String getProcessName() throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException, IOException {
		// Reads the single string that getProcessNameImpl returns from Messaging.getProcessName on
		// the remote.
		logger.debug("ControlConnection:getProcessName() - sending request");
		Request args = new Request("getProcessName", null);
		Response resp = sendRequest(args, timeout);
		String processName = resp.getValues().get(0).getString();
		logger.debug("ControlConnection:getComponentIDs - got response. process name = "+ processName);

		return resp.getValues().get(0).getString();
	}

	public ComponentIDTuple connectSender(ComponentIDTuple senderId, ControlConnection receiverCon, String[] channels, boolean[] disconnectSlowReceiver, 
			boolean[] faultTolerantReceiver, boolean faultTolerantSender, boolean[] needsReplay, long[] newerThan) throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException, IOException {
		// Request values in order: sender physical and logical IDs at 0 and 1, the receiver
		// connection triple at 2 to 4, the channel list at 5 and faultTolerantSender at 6. Results
		// other than the returned ID pair come back through element 0 of the four array
		// parameters, so each must have at least one element.
		logger.debug("ControlConnection:connectSender: physId = "+senderId.getPhysicalID()+", logId = "+senderId.getLogicalID()+" - sending Request");

		List<Value> vals = new ArrayList<Value>();
		// sender ID
		vals.add(new Value(senderId.getPhysicalID(),true));
		vals.add(new Value(senderId.getLogicalID(),true));
		// receiver connection
		addConnectionParameters(receiverCon, vals);
		// channelList
		vals.add(convertFromChannelList(channels));
		// faultTolerantSender
		vals.add(new Value(faultTolerantSender));
			
		Request req = new Request("connectSender", vals);
		Response resp = sendRequest(req, timeout);

		List<Value> respValues = resp.getValues(); 
		
		// Reply positions: remote physical and logical ID, then disconnectSlowReceiver,
		// faultTolerantReceiver, needsReplay and newerThan. The arrays are written one at a time,
		// so a failing read leaves the later arrays unchanged.
		ComponentIDTuple retTuple = new ComponentIDTuple(respValues.get(0).getInteger64(),respValues.get(1).getInteger64());
		disconnectSlowReceiver[0] = respValues.get(2).getBoolean();
		faultTolerantReceiver[0] = respValues.get(3).getBoolean();
		needsReplay[0] = respValues.get(4).getBoolean();
		newerThan[0] = respValues.get(5).getInteger64();
		return retTuple;
	}

	public boolean isStillConnectedSender() throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException, IOException
	{
		// The remote answers true while its sender proxy is set or a sender connect is still
		// pending.
		logger.debug("ControlConnection:isStillConnectedSender  - sending request");

		Request req = new Request("isStillConnectedSender", null);
		Response resp = sendRequest(req, timeout);

		return resp.getValues().get(0).getBoolean();
	}

	public void disconnectSender(boolean clean, String reason) throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException, IOException {
		// Sends the request named "disconnectSender", which the remote passes to
		// disconnectFromRemote on its sender proxy.
		logger.debug("ControlConnection:disconnectSender  - sending request");

		disconnectSomeone(clean, reason, "Sender");
	}

	public ComponentIDTuple connectReceiver(ComponentIDTuple receiverId, ControlConnection senderCon, String[] channels, boolean disconnectSlowReceiver, boolean faultTolerantReceiver, boolean[] faultTolerantSender, boolean needsReplay, long newerThan) throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException, IOException {
		
		// Request values in order: receiver IDs at 0 and 1, the sender connection triple at 2 to
		// 4, channels at 5, disconnectSlowReceiver, faultTolerantReceiver and needsReplay at 6 to
		// 8, and newerThan as a 64-bit integer at 9. The reply's third value is written into
		// faultTolerantSender[0].
		logger.debug("ControlConnection:connectReceiver: physId = "+receiverId.getPhysicalID()+", logId = "+receiverId.getLogicalID()+" - sending Request");

		List<Value> vals = new ArrayList<Value>();
		// receiver ID
		vals.add(new Value(receiverId.getPhysicalID(),true));
		vals.add(new Value(receiverId.getLogicalID(),true));
		// sender connection
		addConnectionParameters(senderCon, vals);
		// channelList
		vals.add(convertFromChannelList(channels));
		// disconnectSlowReceiver
		vals.add(new Value(disconnectSlowReceiver));
		// faultTolerantReceiver
		vals.add(new Value(faultTolerantReceiver));
		// needsReplay
		vals.add(new Value(needsReplay));
		// newerThan
		vals.add(new Value(newerThan,true));

		Request req = new Request("connectReceiver", vals);
		Response resp = sendRequest(req, timeout);

		List<Value> responseValues = resp.getValues();
		ComponentIDTuple retTuple = new ComponentIDTuple(responseValues.get(0).getInteger64(), responseValues.get(1).getInteger64());
		faultTolerantSender[0] = responseValues.get(2).getBoolean();
		return retTuple;
	}

	public boolean isStillConnectedReceiver() throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException, IOException {
		// The remote answers true while its receiver proxy is set or a receiver connect is still
		// pending.
		logger.debug("ControlConnection:isStillConnectedReceiver: Sending Request");

		Request req = new Request("isStillConnectedReceiver", null);
		Response resp = sendRequest(req, timeout);
		return resp.getValues().get(0).getBoolean();
	}

	public void disconnectReceiver(boolean clean, String reason) throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException, IOException {
		// Sends the request named "disconnectReceiver", which the remote passes to
		// disconnectFromRemote on its receiver proxy.
		logger.debug("ControlConnection:disconnectReceiver: Sending Request");
		disconnectSomeone(clean, reason, "Receiver");
	}

	/**
	 * Builds the request name by appending name, so only "Sender" and "Receiver" match RequestName
	 * constants. If the socket is not connected, nothing is sent and no error is raised. The
	 * values are clean then reason, the order the remote Impl methods read them in.
	 */
	private void disconnectSomeone(boolean clean, String reason, String name) throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException, IOException {
		if (socket.isConnected())
		{
			String disconnectThis = "disconnect" + name;
			List<Value> vals = new ArrayList<Value>();
			vals.add(new Value(clean));
			vals.add(new Value(reason));
			Request req = new Request(disconnectThis, vals);
			sendRequest(req, timeout);
		}
	}

	public void sendAck(long seqNum, boolean isNak, long lowestToReplay)throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException, IOException {
		// Sends the ack synchronously by passing async as false.
		sendAck(seqNum, isNak, lowestToReplay, false);
	}
	
	/**
	 * Issues an ack back to the remote side to tell it that the messages have been processed.
	 */
	public void sendAck(long seqNum, boolean isNak, long lowestToReplay, boolean async) throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException, IOException {
		// Values are the sequence number as 64-bit, the nak flag and the lowest sequence number to
		// replay as 64-bit; sendAckImpl on the remote reads them at positions 0 to 2 and passes
		// them to its receiver proxy. async is passed on to sendRequest.
		logger.debug("ControlConnection:sendAck: Sending Request");

		List<Value> v = new ArrayList<Value>();
		try {
			v.add(new Value(seqNum, true));
			v.add(new Value(isNak));
			v.add(new Value(lowestToReplay, true));
		}
		catch(IOException ive) {
			logger.error("ControlConnection:sendAck:ERROR: Error constructing request parameters: seqNum = " + seqNum+ " isNak = " + isNak + " lowestToReplay = " + lowestToReplay, ive);
		}
		Request args = new Request("sendAck", v);
		sendRequest(args, timeout, async);
	}

	/**
	 * Asks the remote sender for an acknowledgement.
	 */
	public void requestAck(boolean async) throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException, IOException {
		// Sends an empty value list; the remote's requestAckImpl calls its sender proxy and fails
		// with "Not connected" if there is none.
		logger.debug("ControlConnection:requestAck: Sending Request");

		List<Value> v = new ArrayList<Value>();
		Request args = new Request("requestAck", v);
		sendRequest(args, timeout, async);
	}

	/*
	 *  Send an error back to a sending application to signal a problem sending a message
	 */
	public void sendError(long seqNum, int err, String errorString)	throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException, IOException {
		// Values are the sequence number as 64-bit, the error code as 32-bit and the message;
		// sendErrorImpl reads them in that order.
		logger.debug("ControlConnection:sendError: Sending Request");

		List<Value> values = new ArrayList<Value>();
		values.add(new Value(seqNum,true));
		values.add(new Value(err,false));
		values.add(new Value(errorString));
		Request req = new Request("sendError", values);
		sendRequest(req, timeout);
	}


	private void channelsOperation(String[] channels, ControlConnection con, String operation) throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException, IOException {
		// The channel list goes at position 0 and the connection triple at 1 to 3, matching
		// getConnection(values, 1, ...) in addChannelsImpl and removeChannelsImpl; the request
		// name is operation plus "Channels", such as "addChannels".
		String channelOp = operation + "Channels";
		List<Value> vals = new ArrayList<Value>();
		vals.add(convertFromChannelList(channels));
		addConnectionParameters(con, vals);
		Request req = new Request(channelOp, vals);	
		sendRequest(req, timeout);
	}

	public void addChannels(String[] channels, ControlConnection con) throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException, IOException {
		logger.debug("ControlConnection:addChannels: Sending Request");

		channelsOperation(channels, con, "add");
	}

	public void removeChannels(String[] channels, ControlConnection con) throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException, IOException {
		logger.debug("ControlConnection:removeChannels: Sending Request");

		channelsOperation(channels, con, "remove");
	}

	public void removeAllChannels(ControlConnection con) throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException, IOException {
		logger.debug("ControlConnection:removeAllChannels: Sending Request");

		// No channel list is sent, so the connection triple starts at position 0, which
		// removeAllChannelsImpl reads with index 0.
		List<Value> vals = new ArrayList<Value>();
		addConnectionParameters(con, vals);
		Request req = new Request("removeAllChannels", vals);	
		sendRequest(req, timeout);
	}

	// utility function used when creating a singleton control connection
	long getRemotePhysicalID() throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException, IOException {
		logger.debug("ControlConnection:getRemotePhysicalID: Sending Request");
		
		Request req = new Request ("getPhysicalID", null);
		Response resp = sendRequest(req, timeout);

		// The reply's first value is the remote physical ID as a 64-bit integer, the value
		// getPhysicalIDImpl sends.
		return resp.getValues().get(0).getInteger64();
	}

	// standard conversion of the exceptions for request sending
	@Override
	void transformException(Exception e) throws MessagingException, TimeoutException, AlreadyConnectedException, RPCException 
	{
		// Delegates to the static mapping; when no branch matches, it returns without throwing.
		transformExceptionStatic(e);
	}
	
	// static version is needed for code that doesn't have a connection object (static 
	// method to generate one) but wants to transform exceptions into connection versions
	static void transformExceptionStatic(Exception e) throws MessagingException, TimeoutException, AlreadyConnectedException, RPCException 
	{
		// Order matters: SocketException is an IOException, so it must be tested before the final
		// IOException branch or it would become an RPCException.
		// java.util.concurrent.TimeoutException is named in full because the imported
		// TimeoutException is the messaging type it is turned into. An exception that matches no
		// branch is not thrown here, and the caller decides what to do.
		logger.debug("Transforming exception: " + e.getMessage());
		if (e instanceof SocketException) {
			logger.debug("Transforming exception: Socket to Messaging: " + e.getMessage());
			throw new MessagingException(e.getMessage());
		}
		else if (e instanceof java.util.concurrent.TimeoutException) {
			logger.debug("Transforming exception: Timeout to Messaging timeout " + e.getMessage());
			throw new TimeoutException(e.getMessage());
		} else if (e instanceof ResponseException) {
			// The AlreadyConnectedException carries extra parameters, so it is signalled by
			// its type name followed by the physical ID in the response values.
			List<Value> values = ((ResponseException)e).getValues();
			logger.info("Got Response Exception, vals = " + values);
			// A null or empty value list skips the check and falls through to a plain
			// MessagingException. Example: values ["AlreadyConnectedException", 42] give an
			// AlreadyConnectedException carrying 42.
			if (values != null && values.size() > 0) {
				try {
					String type = values.get(0).getString();
					logger.info("Got Response Exception, type = " + type);
					if (type.equals("AlreadyConnectedException")) {
						logger.info("Throwing Already Connected exception = " + type);
						throw new AlreadyConnectedException(values.get(1).getInteger64(), e.getMessage());
					}
				}
				catch(IOException ive) {
					// Reading the type name or the ID failed, so the reply cannot be decoded into
					// an AlreadyConnectedException.
					logger.info("ControlConnection:transformRequestException: Already Connected exception with bad physical ID");
					throw new MessagingException("Actually an AlreadyConnectedException with bad name or physical ID");					
				}
			}
			logger.debug("Transforming exception: Response to messaging " + e.getMessage());
			throw new MessagingException(e.getMessage(), e); // a response exception must come from the other side so this is a remote exception.
		}
		else if (e instanceof MessagingException)
			throw (MessagingException)e;
		else if (e instanceof InterruptedException)
			throw new InterruptedMessagingException(e);
		else if (e instanceof IOException)
			throw new RPCException(e);		
	}

	// Any exception raised while handling a remote request is converted to a response exception.
	@Override
	protected Response handleRequest(Request req, boolean[] sendSwitch) throws ResponseException
	{
		// Each Impl method reads its arguments by position from req.getValues() and builds the
		// Response whose values go back to the caller.
		logger.debug("ControlConnection:handleRequest: name = " + req.getName());

		List<Value> vals = new ArrayList<Value>();

		String requestName = req.getName();
		
		try {
			
			// A null or empty name skips the switch and reaches the "not recognised" throw after
			// the try.
			if (null != requestName && requestName.length() >= 1) {
				
				// Any name with no case below, UNKNOWN included, takes the default branch.
				switch(RequestName.toRequestName(requestName)) {
					case ping:
						return pingImpl(req);
						
					case getPhysicalID:
						return getPhysicalIDImpl(req);
	
					case getComponentIDs:
						return getComponentIDsImpl(req);
						
					case setSingletonControlConnection:
						return setSingletonControlConnectionImpl(req);
						
					case sendError:
						return sendErrorImpl(req);
		
					case sendAck:
						return sendAckImpl(req);
		
					case getProcessName:
						return getProcessNameImpl(req);
		
					case isReceiver:
						return isReceiverImpl(req);
		
					case isSender:
						return isSenderImpl(req);
		
					case isStillConnectedSender:
						return isStillConnectedSenderImpl(req);
		
					case isStillConnectedReceiver:
						return isStillConnectedReceiverImpl(req);
		
					case addChannels:
						return addChannelsImpl(req);

					case removeChannels:
						return removeChannelsImpl(req);
		
					case removeAllChannels:
						return removeAllChannelsImpl(req);

					case disconnectReceiver:
						return disconnectReceiverImpl(req);
						
					case disconnectSender:
						return disconnectSenderImpl(req);
						
					case requestAck:
						return requestAckImpl(req);
						
					default:
						logger.error("ControlConnection:handleRequest: request not recognised = "+req.getName());
						throw new ResponseException("Request not recognised", vals);
					}
				}
			} catch(ResponseException re) {
				// ResponseException is rethrown as is so its message and values reach the caller
				// unchanged; any other exception becomes a ResponseException whose message is
				// appended directly to "Problem handling request".
				logger.debug("ControlConnection:handleRequest: caught response exception", re);
				throw re;
			} catch(Exception e) {
				logger.error("ControlConnection:handleRequest: caught exception", e);
				throw new ResponseException("Problem handling request" + e.getMessage());
			}
		
		logger.error("ControlConnection:handleRequest: request not recognised = "+req.getName());
		throw new ResponseException("Request not recognised", vals);
	}

	/**
	 * Answers with the local physical ID, the same value getPhysicalIDImpl returns; only the error
	 * text differs.
	 */
	private Response pingImpl(Request req) throws ResponseException{
		logger.debug("ControlConnection:pingImpl: handling req");

		List<Value> vals = new ArrayList<Value>();
		try {
			vals.add(new Value(Messaging.getComponentIDs().getPhysicalID(), true));
		}
		catch(IOException e) {
			throw new ResponseException("Ping failed as GetPhysicalID request failed: " + e.getMessage());
		}
		return new Response(vals);
	}
	
	private Response getPhysicalIDImpl(Request req) throws ResponseException {
		logger.debug("ControlConnection:getPhysicalIDImpl: handling req");
		
		List<Value> vals = new ArrayList<Value>();
		try {
			vals.add(new Value(Messaging.getComponentIDs().getPhysicalID(), true));
		}
		catch(IOException e) {
			throw new ResponseException("GetPhysicalID request failed: " + e.getMessage());
		}
		return new Response(vals);
	}

	/**
	 * The first value is the caller's physical ID. A different ID registers this connection as the
	 * singleton for that runtime. An equal ID means loopback: registration happens only when a
	 * second value says which side the caller is, and without it the reply is still empty and
	 * successful.
	 */
	Response setSingletonControlConnectionImpl(Request req) throws IOException {
		logger.debug("ControlConnection:setSingletonControlConnectionImpl: handling req");
		
		long remoteId = req.getValues().get(0).getInteger64();
		if(remoteId != Messaging.getComponentIDs().getPhysicalID())
			Endpoint.setControlConnection(remoteId, this);
		else
		    // Loopback connections are only registered when the caller says which side it is
		    if(req.getValues().size() > 1)
		    	Endpoint.setControlConnection(remoteId, this, req.getValues().get(1).getBoolean());

		List<Value> vals = new ArrayList<Value>();

		return new Response(vals);		
	}

	/**
	 * Answers true unconditionally, without checking for a receiver proxy.
	 */
	private Response isReceiverImpl(Request req) {
		logger.debug("ControlConnection:isReceiverImpl: handling req");

		List<Value> vals = new ArrayList<Value>();
		vals.add(new Value(true));
		return new Response(vals);
	}

	/**
	 * Answers true unconditionally, without checking for a sender proxy.
	 */
	private Response isSenderImpl(Request req) {
		logger.debug("ControlConnection:isSenderImpl: handling req");
		List<Value> vals = new ArrayList<Value>();
		vals.add(new Value(true));
		return new Response(vals);
	}


	/**
	 * A pending receiver counts as connected, so a connect still in progress is not reported as
	 * lost.
	 */
	private Response isStillConnectedReceiverImpl(Request req) {
		logger.debug("ControlConnection:isStillConnectedReceiverImpl: handling req");

		List<Value> vals = new ArrayList<Value>();
		vals.add(new Value(receiverProxy != null || pendingReceiver));
		return new Response(vals);
	}

	/**
	 * A pending sender counts as connected, so a connect still in progress is not reported as
	 * lost.
	 */
	private Response isStillConnectedSenderImpl(Request req) {
		logger.debug("ControlConnection:isStillConnectedSenderImpl: handling req");

		List<Value> vals = new ArrayList<Value>();
		vals.add(new Value(senderProxy != null || pendingSender));
		return new Response(vals);
	}

	private Response getProcessNameImpl(Request req) {
		logger.debug("ControlConnection:getProcessNameImpl: handling req");

		List<Value> vals = new ArrayList<Value>();
		vals.add(new Value(Messaging.getProcessName()));
		return new Response(vals);
	}

	/**
	 * Takes a counted reference to the receiver proxy, waiting while a receiver is pending; the
	 * finally block releases it even when reading the arguments or sendAckImpl throws. With no
	 * proxy the caller gets "Not connected".
	 */
	private Response sendAckImpl(Request req) throws InterruptedException, MessagingException, ResponseException, IOException {
		logger.debug("ControlConnection:sendAckImpl: handling req");

		List<Value> vals = new ArrayList<Value>();
		MessageReceiver_Proxy proxy = getRefCountedReceiver("sendAckImpl");
		if(proxy != null)
			try {
				long seqNum = req.getValues().get(0).getInteger64();
				boolean isNak = req.getValues().get(1).getBoolean();
				long lowestToReplay = req.getValues().get(2).getInteger64();
				proxy.sendAckImpl(seqNum, isNak, lowestToReplay);
			}
			finally {
				proxy.decrRefCount("sendAckImpl");
			}
		else {
			logger.debug("ControlConnection:sendAckImpl: not connected");
			throw new ResponseException("Not connected", vals);
		}
		return new Response(vals);		
	}
	
	/**
	 * Follows the sendAckImpl pattern on the sender proxy, with no arguments to read.
	 */
	private Response requestAckImpl(Request req) throws InterruptedException, MessagingException, ResponseException, IOException {
		logger.debug("ControlConnection:requestAckImpl: handling req");

		List<Value> vals = new ArrayList<Value>();
		MessageSender_Proxy proxy = getRefCountedSender("requestAckImpl");
		if(proxy != null)
			try {
				proxy.requestAckImpl();			
			}
			finally {
				proxy.decrRefCount("requestAckImpl");
			}
		else {
			logger.debug("ControlConnection:requestAckImpl: not connected");
			throw new ResponseException("Not connected", vals);
		}
		return new Response(vals);				
	}

	/**
	 * Reads the sequence number, the error code narrowed to int from getInteger32, and the
	 * message, then hands them to the receiver proxy while holding a counted reference.
	 */
	private Response sendErrorImpl(Request req) throws InterruptedException, MessagingException, ResponseException, IOException {
		logger.debug("ControlConnection:sendErrorImpl: handling req");

		List<Value> vals = new ArrayList<Value>();
		MessageReceiver_Proxy proxy = getRefCountedReceiver("sendErrorImpl");
		if(proxy != null)
			try {
				long seqNum = req.getValues().get(0).getInteger64();
				int  errLevel = (int)req.getValues().get(1).getInteger32();
				String errStr = req.getValues().get(2).getString();
				proxy.sendErrorImpl(seqNum, errLevel, errStr);			
			}
			finally {
				proxy.decrRefCount("sendErrorImpl");
			}
		else {
			logger.debug("ControlConnection:sendErrorImpl: not connected");
			throw new ResponseException("Not connected", vals);
		}
		return new Response(vals);				
	}

	/**
	 * The connection whose receiver proxy is changed comes from the triple at position 1: this
	 * connection or a singleton to the given host and port, fetched with thisIsReceiver false. The
	 * outer finally releases the connection from getConnection and the inner one releases the
	 * proxy reference, so both are dropped on every path after they were taken.
	 */
	private Response addChannelsImpl(Request req) throws InterruptedException, MessagingException, ResponseException, IOException, RPCException {
		logger.debug("ControlConnection:addChannelsImpl: handling req");

		List<Value> vals = new ArrayList<Value>();
		ControlConnection con = getConnection(req.getValues(), 1, "addChannelsImpl", false);

		try {
			MessageReceiver_Proxy proxy = con.getRefCountedReceiver("addChannelsImpl");
			
			if(proxy == null) {
				logger.debug("ControlConnection:addChannelsImpl: not connected");
				throw new ResponseException("Not connected", vals);
			}
			try {
				String[] channels = convertToChannelList(req.getValues().get(0));
				proxy.addChannelsImpl(channels);
			}
			finally {
				proxy.decrRefCount("addChannelsImpl");
			}
		}
		finally {
			con.decrRefCount("addChannelsImpl");
		}
		return new Response(vals);				
	}

	/**
	 * Mirrors addChannelsImpl but calls removeChannelsImpl on the proxy; a channel list sent empty
	 * arrives as null.
	 */
	private Response removeChannelsImpl(Request req) throws InterruptedException, MessagingException, ResponseException, IOException, RPCException  {
		logger.debug("ControlConnection:removeChannelsImpl: handling req");
		List<Value> vals = new ArrayList<Value>();

		ControlConnection con = getConnection(req.getValues(), 1, "removeChannelsImpl", false);

		try {
			MessageReceiver_Proxy proxy = con.getRefCountedReceiver("removeChannelsImpl");
			if(proxy == null) {
				logger.debug("ControlConnection:removeChannelsImpl: not connected");
				throw new ResponseException("Not connected", vals);
			}

			try {
				String[] channels = convertToChannelList(req.getValues().get(0));
				proxy.removeChannelsImpl(channels);
			}
			finally {
				proxy.decrRefCount("removeChannelsImpl");
			}
		}
		finally {
			con.decrRefCount("removeChannelsImpl");
		}
		
		return new Response(vals);				
	}

	/**
	 * The connection triple is at position 0 here because removeAllChannels sends no channel list.
	 */
	private Response removeAllChannelsImpl(Request req) throws InterruptedException, MessagingException, ResponseException, IOException, RPCException {
		logger.debug("ControlConnection:removeAllChannelsImpl: handling req");
		
		List<Value> vals = new ArrayList<Value>();
		ControlConnection con = getConnection(req.getValues(), 0, "removeAllChannelsImpl", false);

		try {
			MessageReceiver_Proxy proxy = con.getRefCountedReceiver("removeAllChannelsImpl");
			if(proxy == null) {
				logger.debug("ControlConnection:removeAllChannelsImpl: not connected");
				throw new ResponseException("Not connected", vals);
			}
			try {
				proxy.removeAllChannelsImpl();
			}
			finally {
				proxy.decrRefCount("removeAllChannelsImpl");
			}
		}
		finally {
			con.decrRefCount("removeAllChannelsImpl");
		}
		return new Response(vals);				
	}

	/**
	 * Physical ID then logical ID, both 64-bit, matching what getComponentIDs reads.
	 */
	private Response getComponentIDsImpl(Request req) throws IOException {
		logger.debug("ControlConnection:getComponentIDsImpl: handling req");
		
		List<Value> vals = new ArrayList<Value>();
		ComponentIDTuple ids = Messaging.getComponentIDs();
		vals.add(new Value(ids.getPhysicalID(), true));
		vals.add(new Value(ids.getLogicalID(), true));
		return new Response(vals);				
	}
	
	/**
	 * Unlike sendAckImpl, a missing receiver proxy is not an error here: the reply is empty and
	 * successful.
	 */
	private Response disconnectReceiverImpl(Request req) throws MessagingException, IOException, InterruptedException {
		logger.debug("ControlConnection:disconnectReceiverImpl: handling req");

		List<Value> vals = new ArrayList<Value>();
        MessageReceiver_Proxy proxy = getRefCountedReceiver("disconnectReceiverImpl");
        if(proxy != null)
        	try {
    			boolean clean = req.getValues().get(0).getBoolean();
    			String reason = req.getValues().get(1).getString();
    			proxy.disconnectFromRemote(clean, reason);
        	}
        	finally {
        		proxy.decrRefCount("disconnectReceiverImpl");
        	}
		return new Response(vals);				
	}

	/**
	 * With no sender proxy the request still succeeds with an empty reply.
	 */
	private Response disconnectSenderImpl(Request req) throws MessagingException, IOException, InterruptedException {
		logger.debug("ControlConnection:disconnectSenderImpl: handling req");

		List<Value> vals = new ArrayList<Value>();
        MessageSender_Proxy proxy = getRefCountedSender("disconnectSenderImpl");
        if(proxy != null)
        	try {
    			boolean clean = req.getValues().get(0).getBoolean();
    			String reason = req.getValues().get(1).getString();
    			proxy.disconnectFromRemote(clean, reason);
        	}
        	finally {
        		proxy.decrRefCount("disconnectSenderImpl");
        	}
		return new Response(vals);				
	}

	/**
	 * An empty list gives null rather than an empty array, so the proxy sees null for a request
	 * built from a null or empty array. Each element is read with getString in order.
	 */
	String[] convertToChannelList(Value val) throws IOException {
		List<Value> lv = val.getValueList();

		if(lv.size() == 0) return null;
		String[] channelList = new String[lv.size()];
		
		for(int i = 0; i < lv.size(); ++i)
			channelList[i] = lv.get(i).getString();
		return channelList;
	}
	
    /**
     * Waits on this object's monitor while a receiver connect is pending; setReceiverProxy with a
     * non-null proxy or setReceiverPending(false) wakes it. The reference is taken inside the lock
     * so setReceiverProxy cannot release the connection's own reference between the check and the
     * increment. A non-null result must be released with decrRefCount under the same name; null
     * means no receiver.
     */
    public  MessageReceiver_Proxy getRefCountedReceiver(String name) throws InterruptedException {
		logger.debug("ControlConnection:getRefCountedReceiver");
		
		synchronized(this) {
            
            while(pendingReceiver)
                wait();
            if(receiverProxy != null)
                receiverProxy.incrRefCount(name);
            return receiverProxy;
        }
    }
    

    /**
     * Same waiting and counting rules as getRefCountedReceiver, for the sender proxy and
     * pendingSender.
     */
    public MessageSender_Proxy getRefCountedSender(String name) throws InterruptedException {
		logger.debug("ControlConnection:getRefCountedSender");	
        synchronized(this) {
        
            while(pendingSender)
                wait();
            if(senderProxy != null) 
                senderProxy.incrRefCount(name);
            return senderProxy;
        }
    }


    /**
     * Drops this connection's "ControlConnection" reference on the old proxy and takes one on the
     * new. Only a non-null proxy clears pendingReceiver and wakes waiters; passing null leaves a
     * set pending flag as it is.
     */
    public void setReceiverProxy(MessageReceiver_Proxy proxy) {
		logger.debug("ControlConnection:setReceiverProxy");

        synchronized(this) {
            
            if(receiverProxy != null)
                receiverProxy.decrRefCount("ControlConnection");
            receiverProxy = proxy;
            
            if(proxy != null) {
                proxy.incrRefCount("ControlConnection");
                
                if(pendingReceiver) {
                    pendingReceiver = false;
                    notifyAll();
                }
            }
        }
    }

    /**
     * Drops this connection's "ControlConnection" reference on the old proxy and takes one on the
     * new. Only a non-null proxy clears pendingSender and wakes waiters.
     */
    public void setSenderProxy(MessageSender_Proxy proxy) {
		logger.debug("ControlConnection:setSenderProxy");
        synchronized(this) {
        
            if(senderProxy != null) {
                logger.debug("ControlConnection "+ this+":setSenderProxy + " + proxy); 
                senderProxy.decrRefCount("ControlConnection");
            }

            senderProxy = proxy;
            if(proxy != null) {
                proxy.incrRefCount("ControlConnection");
                
                if(pendingSender) {
                    pendingSender = false;
                    notifyAll();
                }
            } 
        }
    }

    /**
     * Setting true makes getRefCountedReceiver callers wait; setting false wakes them, and they
     * then return whatever receiverProxy holds, which may be null.
     */
    public synchronized void setReceiverPending(boolean isPending) {
		logger.debug("ControlConnection:setReceiverPending");
        pendingReceiver = isPending;
        if(!isPending)
            notifyAll();
    }

    /**
     * Setting true makes getRefCountedSender callers wait; setting false wakes them, and they then
     * return whatever senderProxy holds, which may be null.
     */
    public synchronized void setSenderPending(boolean isPending) {
		logger.debug("ControlConnection:setSenderPending");
        pendingSender = isPending;
        if(!isPending)
            notifyAll();
    }
    
    public static ControlConnection getSingletonConnection(String host, int port, String refname) throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException
    {
    	// Uses thisIsReceiver true.
    	return getSingletonConnection(host,port,refname,true);
    }
    
    /**
     * Opens a new connection, asks the remote for its physical ID and lets Endpoint pick the
     * singleton for that ID. If the new connection wins, the remote is told to register it too and
     * it stays open; otherwise the registered one is returned and the new one is closed in
     * finally. Any exception is mapped by transformExceptionStatic, or wrapped in RPCException
     * when no branch matches, and the new connection is then closed as well.
     */
    public static ControlConnection getSingletonConnection(String host, int port, String refname, boolean thisIsReceiver) throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException
    {
        ControlConnection toClose = null;
    	try {
    		// The messaging library must be initialised before a control connection can be created
    		if(Messaging.getComponentIDs().getPhysicalID() == 0)
    		{
    		   throw new MessagingException("Messaging library is not initialized");
    		}
    		
            logger.debug("ControlConnection:getSingletonConnection: host = "+host+" port = "+port+" rfname = " + refname);
            // toClose tracks the new connection so finally closes it on every path except the one
            // that keeps it.
            ControlConnection con = toClose = new ControlConnection(host,port);

            long physicalId = con.getRemotePhysicalID();
    		// Example: remote ID 42 and local ID 7 give isLoopback false; equal IDs mean the
    		// address leads back to this runtime.
    		boolean isLoopback = (physicalId == Messaging.getComponentIDs().getPhysicalID()); 
	
    		// If thisIsReceiver is true then the other runtime will host the control connection
    		// as it's singleton. Otherwise this runtime should host the control connection.
    		ControlConnection existing = Endpoint.getSingletonControlConnection(physicalId, con, refname, isLoopback && !thisIsReceiver);
	
    		// Only when the new connection became the singleton is the remote told to register it;
    		// clearing toClose keeps finally from closing it.
    		if(existing == con) {
    			con.setSingletonControlConnection(isLoopback, thisIsReceiver);
    			toClose = null;
    		}
	
    		return existing;			
        } catch (Exception e) {
            transformExceptionStatic(e);
            throw new RPCException(e);
        }
        finally {
        	 if(toClose != null) toClose.close();
        }
    }
    
    public static String getChannelsString(String[] channels)
    {
		// Joins the names with ", " and shows a null entry as "all channels"; for {"a", null} the
		// result is "a, all channels", and a null or empty array gives an empty string.
		StringBuilder channelsString = new StringBuilder();
		
		if (channels != null && channels.length > 0)
		{
			for (String channel : channels)
			{
				if (channelsString.length() > 0)
				{
					channelsString.append(", ");
				}
				if (null == channel)
				{
					channelsString.append("all channels");
				}
				else
				{
					channelsString.append(channel);
				}
			}

		}
		
		return channelsString.toString();
    }
    
    ControlConnection getConnection(List<Value> vals, int idx, String refname) throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException, IOException {
    	// Defaults thisIsReceiver to true.
    	return getConnection(vals, idx, refname,true);
    }
    
    ControlConnection getConnection(List<Value> vals, int idx, String refname, boolean thisIsReceiver) throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException, IOException {

		// Reads the flag, host and port written by addConnectionParameters at idx, idx+1 and
		// idx+2. A true flag means the connection the request arrived on, whose count is raised
		// under refname; otherwise a singleton to that host and port is fetched. The channel Impl
		// methods release the result with decrRefCount in finally.
		ControlConnection con = this;
		
		boolean isThisCon = vals.get(idx).getBoolean();
		String host = vals.get(idx+1).getString();
		int port = (int)vals.get(idx+2).getInteger32();

		if(!isThisCon) {
			con = getSingletonConnection(host,port,refname,thisIsReceiver);
		}
		else
			incrRefCount(refname);
		
		return con;
	}

	public String getServerHost() {
		logger.debug("ControlConnection:getServerHost");
		// Returns the host passed to the constructor.
		return serverHost;
	}

	public int getServerPort() {
		logger.debug("ControlConnection:getServerPort");
		// Returns the port passed to the constructor.
		return serverPort;
	}

	/**
	 * Set and cleared under this object's monitor: while true, getRefCountedReceiver and
	 * getRefCountedSender wait for a proxy to be set or the flag to be cleared.
	 */
	private boolean pendingReceiver = false;
	private boolean pendingSender = false;
	/**
	 * Copies of the constructor's host and port, returned by getServerHost and getServerPort.
	 */
	private String serverHost;
	private int serverPort;

	// Proxies to the sender and receiver
	MessageSender_Proxy senderProxy = null;
	/**
	 * Each non-null proxy holds one reference counted under "ControlConnection", taken and
	 * released by setReceiverProxy and setSenderProxy.
	 */
	MessageReceiver_Proxy receiverProxy = null;
	/**
	 * Label used in logs, set by the constructor.
	 */
	private String name = null;

	/**
	 * Shared by all instances to number connection names; read and then incremented in the
	 * constructor.
	 */
	private static int connectionNumber=0;
		
}
