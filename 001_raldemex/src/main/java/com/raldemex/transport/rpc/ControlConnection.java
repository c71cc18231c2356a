package com.raldemex.transport.rpc;

import com.raldemex.message.AlreadyConnectedException;
import com.raldemex.message.ComponentIDTuple;
import com.raldemex.message.InterruptedMessagingException;
import com.raldemex.message.MessageReceiver_Proxy;
import com.raldemex.message.MessageSender_Proxy;
import com.raldemex.message.Messaging;
import com.raldemex.message.MessagingException;
import com.raldemex.message.TimeoutException;
import com.raldemex.util.ExceptionUtil;
import com.raldemex.util.Logger;
import com.raldemex.util.StringUtil;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

/**
* A ControlConnection is where it all happens.
* There is only one control connection between a given pair of processes.
* The control connection is where the namespace is shared between endpoints,
* channels and protocols negotiated, endpoints connected to and disconnected from, etc.
* These processes will call eachother to notify of the results of operations.
*
*/
public class ControlConnection extends Connection
{

	private final byte[] controlConnectionMagic = StringUtil.getUTF8("ApamaControlConnection1");

	private static final Logger logger = Logger.getLogger(ControlConnection.class);

	//Which end initiated the opening of the connection.
	//We'll always have a single control connection to each remote process and we'll reuse it
	//for future calls to getSingletonConnection.
	public boolean isClientInitiated = false;

	private boolean pendingReceiver = false;
	private boolean pendingSender = false;

	private String serverHost;
	private int serverPort;
	
	/** 
	 * If the specified channel is 'external' then this contains the proxy for calling from this process into the remote process.
	 * If the specified channel is local and open under protocol 'protocol' then this will contain a Proxy which just forwards to protocol.
	 */
	MessageSender_Proxy senderProxy = null;
	MessageReceiver_Proxy receiverProxy = null ;

	/** Request names */
	
	public enum RequestName
	{
		// response is not in request name enum.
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
			try {
				return valueOf(string);
			} catch (Exception ex) {
				return UNKNOWN;
			}
		}
	}

	private String name = null;

	private static int connectionNumber = 0;

	/**
	 * Create a new control connection.
	 * @param host The host to connect to.
	 * @param port The port to connect to.
	 * @throws IOException Throws an IOException if the control connection can't be established.
	 */
	public ControlConnection(String host, int port) throws IOException
	{
		// It's a control connection -- don't let it get close to the outside world other than receiving/sending calls
		super(host,port,"ControlConnection",null);

		boolean failed=true;
		try {
			logger.debug("ControlConnection("+host+", "+port+") - connected");

			serverHost = host;
			serverPort = port;
			
			negotiate();
	
			name = "ControlCon#"+connectionNumber+" host: "+host+" port: "+port;
			connectionNumber++;
			
			threadPool.execute(this);
			failed=false;
		} finally {
			if (failed) close();
		}
	}

	void negotiate() throws IOException {
		logger.debug("ControlConnection:negotiate: Negotiating...");
		
		pendingReceiver = false;
		pendingSender = false;
		
		//We're definitely the client side of the control connection.
		//We always create a control connection for endpoints with the lowest physical ID.
		isClientInitiated = true;
		
		synchronized(socketOutputStream) {
			OutputStream wrappedOutputStream = new OutputStream(socketOutputStream);
			wrappedOutputStream.putBytes(controlConnectionMagic);
	
			wrappedOutputStream.putChar8(' ');
			//we don't flush as we just get values from Endpoint.getSingletonControlConnection in this one case
		}
	}
	
	public void run() {
		logger.debug("ControlConnection: starting to readJob");
		try {
			readJob();
		} catch (IOException e) {
			logger.error("ControlConnection:IOException thrown whilst readJob processing",e);
		}
		logger.debug("Name: "+name+"Terminating");
	}
	
	/* Java interface to remote processes. */

	/**
	 * Ping the remote process.
	 * @return The physical id of the remote process.
	 */
	public long ping() throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException, IOException {
		if (logger.debugEnabled()) logger.debug("ControlConnection:ping - sending request");
		Request args = new Request("ping",null);
		Response resp = sendRequest(args,timeout);
		
		return resp.getValues().get(0).getInteger64();  // the physical id of the other end
	}

	void setSingletonControlConnection(boolean isLoopback,boolean isReceiver) 
	throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException, IOException
	{
		if (logger.debugEnabled()) logger.debug("ControlConnection:setSingletonControlConnection - sending request");
		List<Value> values = new ArrayList<Value>();
		values.add(new Value(Messaging.getComponentIDs().getPhysicalID(),true));
		//Both ends could initiate so we need to inform the remote if this is a receiver or a sender control connection.
		//Otherwise, if they have both ends of the same channel in separate processes then we don't know which is which.
		//If it's a loopback connection then they can look at their own one.
		if (isLoopback)
			values.add(new Value(isReceiver));
		Request req = new Request("setSingletonControlConnection",values);
		sendRequest(req,timeout);
	}

	public ComponentIDTuple getComponentIDs() throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException, IOException {
		if (logger.debugEnabled()) logger.debug("ControlConnection:getComponentIDs - sending request");
		Request args = new Request("getComponentIDs",null);
		Response resp = sendRequest(args, timeout);

		// Only get here if the response is a response.
		long physicalId = resp.getValues().get(0).getInteger64();
		long logicalId = resp.getValues().get(1).getInteger64();

		logger.debug("ControlConnection:getComponentIDs - got response. Phys = "+physicalId+", log = "+logicalId);

		return new ComponentIDTuple(physicalId, logicalId);
	}
	
	public boolean isSender() throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException, IOException {
		if (logger.debugEnabled()) logger.debug("ControlConnection:isSender: Sending Request");
		Request req = new Request("isSender",null);
		Response resp = sendRequest(req,timeout);
		
		 // Only get here if the response is a response.
		return resp.getValues().get(0).getBoolean();
	}

	public boolean isReceiver() throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException, IOException {
		if (logger.debugEnabled()) logger.debug("ControlConnection:isReceiver: Sending Request");
		Request req = new Request("isReceiver",null);
		Response resp = sendRequest(req,timeout);
		
		 // Only get here if the response is a response.
		return resp.getValues().get(0).getBoolean();
	}
	
	private void addConnectionParameters(ControlConnection con, List<Value> vals) 
		throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException, IOException
	{
		if (logger.debugEnabled()) logger.debug("ControlConnection:addConnectionParameters");
		//First value is if this is the connection (i.e the sending process holders the receiver or sender endpoint) or a third party.
		//We'll false if the ControlConnection is null.
		String host = null;
		int port = 0;
		boolean isThisConnection = null==con;
		
		//If it's a third party, we need the hostname and port
		if (!isThisConnection) {
			if (!con.isClientInitiated) {
				//If we get an incoming connection, it has to be the connection the remote is hoping to use
				//Hence, we don't accept passing it onto any other processess.
				logger.error("ControlConnection:addConnectionParameters:Cannot pass an incoming connection to a remote component");
				throw new RPCException("Cannot pass an incoming connection to a remote component");
			}
			host = con.getHost(); //If this ControlConnection was created externally, it'll have a resolvable hostname
			//for the client socket instigated connection, the getPort method will return the server port on
			//the remote host so we can use that to reestablish.
			 port = con.getPort();
		}
		
		vals.add(new Value(isThisConnection));
		vals.add(new Value(host));
		vals.add(new Value(port,false));
	}
	
	static Value convertFromChannelList(String[] channels) throws IOException  {
		logger.debug("ControlConnection:convertFromChannelList");
		List<Value> lv = new ArrayList();
		if (channels != null && channels.length > 0) {
			for (String channel : channels) {
				lv.add(new Value(channel,ValueType.String4ByteLen));
			}
		}
		return new Value(lv,ValueType.String4ByteLen);
	}


	public String getProcessName() throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException, IOException {
		logger.debug("ControlConnection:getProcessName() - sending request");
		Request args = new Request("getProcessName",null);
		Response resp = sendRequest(args,timeout);

		// Only get here if the response is a response.
		String processName = resp.getValues().get(0).getString();

		logger.debug("ControlConnection:getComponentIDs - got response. process name = "+processName);
		
		return resp.getValues().get(0).getString();  //The process name of the remote process
	}

	public ComponentIDTuple connectSender(ComponentIDTuple senderId, ControlConnection receiverCon, String[] channels, boolean[] disconnectSlowReceiver, boolean[] faultTolerantReceiver, boolean faultTolerantSender, boolean[] needsReplay, long[] newerThan) throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException, IOException {

		logger.debug("ControlConnection:connectSender: physId = "+senderId.getPhysicalID()+", "+"logId = "+senderId.getLogicalID()+" - sending Request");

		List<Value> vals = new ArrayList();
		vals.add(new Value(senderId.getPhysicalID(),true));
		vals.add(new Value(senderId.getLogicalID(),true));
		addConnectionParameters(receiverCon, vals);
		vals.add(convertFromChannelList(channels));
		vals.add(new Value(faultTolerantSender));
		
		Request req = new Request("connectSender",vals);
		Response resp = sendRequest(req,timeout);

		// Will only get here if there was a response.

		List<Value> respValues = resp.getValues();
		ComponentIDTuple retTuple = new ComponentIDTuple(respValues.get(0).getInteger64(), respValues.get(1).getInteger64()); 
		disconnectSlowReceiver[0]=respValues.get(2).getBoolean();
		faultTolerantReceiver[0]=respValues.get(3).getBoolean();
		needsReplay[0]=respValues.get(4).getBoolean();
		newerThan[0]=respValues.get(5).getInteger64();

		return retTuple;
	}

	public boolean isStillConnectedSender() throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException, IOException {
		logger.debug("ControlConnection:isStillConnectedSender  - sending request");
		Request req = new Request("isStillConnectedSender",null);
		Response resp = sendRequest(req,timeout);

		// Will only get here if there was a response.
		return resp.getValues().get(0).getBoolean();
	}

	public void disconnectSender(boolean clean, String reason) throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException, IOException {
		logger.debug("ControlConnection:disconnectSender  - sending request");
		disconnectSomeone(clean,reason,"Sender");
	}
	
	public ComponentIDTuple connectReceiver(ComponentIDTuple receiverId, ControlConnection senderCon, String[] channels, boolean disconnectSlowReceiver, boolean faultTolerantReceiver, boolean[] faultTolerantSender, boolean needsReplay, long newerThan) throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException, IOException {
		logger.debug("ControlConnection:connectReceiver: physId = "+receiverId.getPhysicalID()+", "+"logId = "+receiverId.getLogicalID()+" - sending Request");

		List<Value> vals = new ArrayList();

		vals.add(new Value(receiverId.getPhysicalID(),true));
		vals.add(new Value(receiverId.getLogicalID(),true));
		addConnectionParameters(senderCon,vals);
		vals.add(convertFromChannelList(channels));
		vals.add(new Value(disconnectSlowReceiver));
		vals.add(new Value(faultTolerantReceiver));

		vals.add(new Value(needsReplay));
		vals.add(new Value(newerThan,true));

		Request req = new Request("connectReceiver",vals);
		Response resp = sendRequest(req,timeout);

		// this and below will only get called if the response was good.
		List<Value> responseValues = resp.getValues();
		ComponentIDTuple retTuple = new ComponentIDTuple(responseValues.get(0).getInteger64(), responseValues.get(1).getInteger64());
		faultTolerantSender[0]=responseValues.get(2).getBoolean();

		return retTuple;
	}

	public boolean isStillConnectedReceiver() throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException, IOException {
		logger.debug("ControlConnection:isStillConnectedReceiver: Sending Request");
		Request req = new Request("isStillConnectedReceiver",null);
		Response resp = sendRequest(req,timeout);
		return resp.getValues().get(0).getBoolean();
	}
	
	public void disconnectReceiver(boolean clean, String reason) throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException, IOException {
		logger.debug("ControlConnection:disconnectReceiver: Sending Request");
		disconnectSomeone(clean,reason,"Receiver");
	}
	
	private void disconnectSomeone(boolean clean, String reason, String name) 
	throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException, IOException 
	{
		if (socket.isConnected()) {
			String disconnectThis = "disconnect"+name;
			List<Value> vals = new ArrayList<Value>();
			vals.add(new Value(clean));
			vals.add(new Value(reason));
			Request req = new Request(disconnectThis,vals);
			sendRequest(req,timeout);
		}
	}

	public void sendAck(long seqNum, boolean isNak, long lowestToReplay) 
		throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException, IOException {
		sendAck(seqNum, isNak, lowestToReplay, false);
	}
	
	public void sendAck(long seqNum, boolean isNak, long lowestToReplay, boolean async) 
		throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException, IOException {
		logger.debug("ControlConnection:sendAck: Sending Request");
		List<Value> v = new ArrayList<Value>();
		try {
			v.add(new Value(seqNum,true));
			v.add(new Value(isNak));
			v.add(new Value(lowestToReplay,true));
		} catch (IOException ive) {
			// these should always work...
			logger.error("ControlConnection:sendAck:ERROR: Error constructing request parameters: seqNum = "+seqNum+" isNak = "+isNak+" lowestToReplay = "+lowestToReplay,ive);
		}
		Request args = new Request("sendAck",v);
		sendRequest(args,timeout,async);
	}
	
	public void requestAck(boolean async) 
		throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException, IOException {
		logger.debug("ControlConnection:requestAck: Sending Request");
		List<Value> v = new ArrayList<Value>();
		Request args = new Request("requestAck",v);
		sendRequest(args,timeout,async);
	}

	public void sendError(long seqNum, int err, String errorString) 
		throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException, IOException {
		
		logger.debug("ControlConnection:sendError: Sending Request");
		List<Value> values = new ArrayList<Value>();
		values.add(new Value(seqNum,true));
		values.add(new Value(err,false));
		values.add(new Value(errorString));
		Request req = new Request("sendError",values);
		sendRequest(req,timeout);
	}

	private void channelsOperation(String[] channels, ControlConnection con, String operation) 
	throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException, IOException 
	{
		String channelOp = operation+"Channels";
		List<Value> vals = new ArrayList<Value>();
		vals.add(convertFromChannelList(channels));
		addConnectionParameters(con, vals);
		Request req = new Request(channelOp,vals);
		sendRequest(req,timeout);
	}
	
	public void addChannels(String[] channels, ControlConnection con) 
		throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException, IOException {
		logger.debug("ControlConnection:addChannels: Sending Request");
		channelsOperation(channels,con,"add");
	}

	public void removeChannels(String[] channels, ControlConnection con) 
		throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException, IOException {
		logger.debug("ControlConnection:removeChannels: Sending Request");
		channelsOperation(channels,con,"remove");
	}
	
	public void removeAllChannels(ControlConnection con) 
		throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException, IOException {
		logger.debug("ControlConnection:removeAllChannels: Sending Request");
		List<Value> vals = new ArrayList<Value>();
		addConnectionParameters(con,vals);
		Request req = new Request("removeAllChannels",vals);
		sendRequest(req,timeout);
	}
	
	/*
	 * Remote handler calls and required remote proxy calls location defined below
	 */
	long getRemotePhysicalID() 
	throws TimeoutException,
			AlreadyConnectedException, MessagingException, RPCException, IOException {
		logger.debug("ControlConnection:getRemotePhysicalID: Sending Request");
		Request req = new Request("getPhysicalID",null);
		Response resp = sendRequest(req,timeout);
		
		 // Only get here if the response is a response.
		return resp.getValues().get(0).getInteger64();
	}
	
	@Override
	void transformException(Exception exception)
	throws MessagingException, TimeoutException, AlreadyConnectedException, RPCException
	{
		transformExceptionStatic(exception);
	}
	
	static void transformExceptionStatic (Exception exception)
	throws MessagingException, TimeoutException, AlreadyConnectedException, RPCException 
	{
		logger.debug("Transforming exception: "+exception.getMessage());
		
		if (exception instanceof SocketException ) {
			logger.debug("Transforming exception: Socket to Messaging: "+exception.getMessage());
			throw new MessagingException(ExceptionUtil.getMessageFromException(exception), exception);
		} else if (exception instanceof java.util.concurrent.TimeoutException ) {
			logger.debug("Transforming exception: Timeout to Messaging timeout "+exception.getMessage());
			throw new TimeoutException(ExceptionUtil.getMessageFromException(exception));  // the messaging timeout
		} else if (exception instanceof ResponseException) {
			List<Value> values = ((ResponseException)exception).getValues();
			logger.info("Got Response Exception, vals = "+values);
			if (values != null && values.size() > 0) {
				// try to convert the exception
				try {
					String type = values.get(0).getString();
					logger.info("Got Response Exception, type = "+type);
					if (type.equals("AlreadyConnectedException")) {
						logger.info("Throwing Already Connected exception = "+type);
						throw new AlreadyConnectedException(values.get(1).getInteger64(), ExceptionUtil.getMessageFromException(exception), exception);
					}
				} catch (IOException ive) {
					logger.info("ControlConnection:transformRequestException: Already Connected exception with bad physical ID");
					throw new MessagingException("Actually an AlreadyConnectedException with bad name or physical ID",ive);
				}
			}
			logger.debug("Transforming exception: Response to messaging "+ExceptionUtil.getMessageFromException(exception));
			throw new MessagingException(ExceptionUtil.getMessageFromException(exception), exception);
		} else if (exception instanceof MessagingException) {
			throw (MessagingException) exception;
		} else if (exception instanceof InterruptedException) {
			throw new InterruptedMessagingException(exception);
		} else if (exception instanceof IOException) {
			throw new RPCException(exception);
		}
	}
	
	/*
	 * Remote Java interface to local endpoints
	 */
	
	@Override
	protected Response handleRequest(Request req, boolean[] sendSwitch) throws ResponseException {

		logger.debug("ControlConnection:handleRequest: name = "+req.getName());
		
		Response response;
		List<Value> vals =  new ArrayList<Value>();
		String requestName = req.getName();		
		if (null == requestName || requestName.length() < 1) {
			logger.error("ControlConnection:handleRequest: request not recognised = "+req.getName());
			throw new ResponseException("Request not recognised",vals);
		}

		try {
			switch (RequestName.toRequestName(requestName)) {
				case ping:						return pingImpl(req);
				case getPhysicalID:				return getPhysicalIDImpl(req);
				case getComponentIDs:			return getComponentIDsImpl(req);
				case setSingletonControlConnection: return setSingletonControlConnectionImpl(req);
				case sendError:					return sendErrorImpl(req);
				case sendAck:					return sendAckImpl(req);
				case getProcessName:			return getProcessNameImpl(req);
				case isReceiver:				return isReceiverImpl(req);
				case isSender:					return isSenderImpl(req);
				case isStillConnectedSender:	return isStillConnectedSenderImpl(req);
				case isStillConnectedReceiver:	return isStillConnectedReceiverImpl(req);
				case addChannels:				return addChannelsImpl(req);
				case removeChannels:			return removeChannelsImpl(req);
				case removeAllChannels:			return removeAllChannelsImpl(req);
				case disconnectReceiver:		return disconnectReceiverImpl(req);
				case disconnectSender:			return disconnectSenderImpl(req);
				case requestAck:				response = requestAckImpl(req); break;
				default:
					logger.error("ControlConnection:handleRequest: request not recognised = "+req.getName());
					throw new ResponseException("Request not recognised",vals);
			}
		} catch (ResponseException re) {
			logger.debug("ControlConnection:handleRequest: caught response exception",re);
			throw re; // throw the response exception back at the endpoint.
		} catch (Exception e) {
			logger.error("ControlConnection:handleRequest: caught exception",e);
			throw new ResponseException("Problem handling request"+e.getMessage());
		}
		return response;
	}

	/*
	 * Remote interface to local connection implementations
	 */
	private Response pingImpl(Request req) throws ResponseException {
		logger.debug("ControlConnection:pingImpl: handling req");
		List<Value> vals = new ArrayList<Value>();
		try {
			vals.add(new Value(Messaging.getComponentIDs().getPhysicalID(),true));
		} catch (IOException e) {
			throw new ResponseException("Ping failed as GetPhysicalID request failed: "+e.getMessage());
		} 
		return new Response(vals);		
	}
	
	private Response getPhysicalIDImpl(Request req) throws ResponseException {
		logger.debug("ControlConnection:getPhysicalIDImpl: handling req");
		List<Value> vals = new ArrayList<Value>();
		try {
			vals.add(new Value(Messaging.getComponentIDs().getPhysicalID(),true));
		} catch (IOException e) {
			throw new ResponseException("GetPhysicalID request failed: "+e.getMessage());
		} 
		return new Response(vals);
	}
	
	Response setSingletonControlConnectionImpl(Request req) throws IOException {
		logger.debug("ControlConnection:setSingletonControlConnectionImpl: handling req");
		long remoteId = req.getValues().get(0).getInteger64();
		if (remoteId != Messaging.getComponentIDs().getPhysicalID()) {
			//For remote connections, we ignore the isReceiver parameter as it's pointless.
			Endpoint.setControlConnection (remoteId, this);
		} else if (req.getValues().size() > 1) {
			//For local to local connections, we record whether this whether this is the receiver side or not.
			Endpoint.setControlConnection (remoteId, this,req.getValues().get(1).getBoolean());
		}
		List<Value> vals = new ArrayList<Value>();
		return new Response(vals);
	}
	
	private Response isReceiverImpl(Request req)  {
		logger.debug("ControlConnection:isReceiverImpl: handling req");
		List<Value> vals = new ArrayList<Value>();
		vals.add(new Value(true));
		return new Response(vals);
	}
	
	private Response isSenderImpl(Request req)  {
		logger.debug("ControlConnection:isSenderImpl: handling req");
		List<Value> vals = new ArrayList<Value>();
		vals.add(new Value(true));
		return new Response(vals);
	}
	
	private Response isStillConnectedReceiverImpl(Request req) {
		logger.debug("ControlConnection:isStillConnectedReceiverImpl: handling req");
		List<Value> vals = new ArrayList<Value>();
		vals.add(new Value(receiverProxy != null || pendingReceiver));
		return new Response(vals);
	}
	
	private Response isStillConnectedSenderImpl(Request req)  {
		logger.debug("ControlConnection:isStillConnectedSenderImpl: handling req");
		List<Value> vals = new ArrayList<Value>();
		vals.add(new Value(senderProxy != null || pendingSender));
		return new Response(vals);
	}
	
	private Response getProcessNameImpl(Request req)  {
		logger.debug("ControlConnection:getProcessNameImpl: handling req");
		List<Value> vals = new ArrayList<Value>();
		vals.add(new Value(Messaging.getProcessName()));
		return new Response(vals);
	}

	private Response sendAckImpl(Request req) throws InterruptedException, MessagingException, ResponseException, IOException
	{
		logger.debug("ControlConnection:sendAckImpl: handling req");
		List<Value> vals =  new ArrayList<Value>();
		MessageReceiver_Proxy proxy = getRefCountedReceiver("sendAckImpl");
		if (proxy != null) {
			try {
				long seqNum = req.getValues().get(0).getInteger64();
				boolean isNak = req.getValues().get(1).getBoolean();
				long lowestToReplay =  req.getValues().get(2).getInteger64();
				proxy.sendAckImpl(seqNum,isNak,lowestToReplay);
			} finally {
				proxy.decrRefCount("sendAckImpl");				
			}
		}
		else {
			logger.debug("ControlConnection:sendAckImpl: not connected");
			throw new ResponseException("Not connected",vals);
		}
		return new Response(vals);
	}
	
	private Response requestAckImpl(Request req) throws InterruptedException, MessagingException, ResponseException, IOException
	{
		logger.debug("ControlConnection:requestAckImpl: handling req");
		List<Value> vals =  new ArrayList<Value>();
		MessageSender_Proxy proxy = getRefCountedSender("requestAckImpl");
		if (proxy != null) {
			try {
				proxy.requestAckImpl();
			} finally {
				proxy.decrRefCount("requestAckImpl");
			}
		} 
		else {
			logger.debug("ControlConnection:requestAckImpl: not connected");
			throw new ResponseException("Not connected",vals);
		}
		return new Response(vals);
	}
	
	private Response sendErrorImpl(Request req) throws InterruptedException, MessagingException, ResponseException, IOException
	{
		logger.debug("ControlConnection:sendErrorImpl: handling req");
		List<Value> vals =  new ArrayList<Value>();
		MessageReceiver_Proxy proxy = getRefCountedReceiver("sendErrorImpl");
		if (proxy != null) {
			try {
				long seqNum = req.getValues().get(0).getInteger64();
				int errLevel = (int)req.getValues().get(1).getInteger32();
				String errStr = req.getValues().get(2).getString();
				proxy.sendErrorImpl(seqNum,errLevel,errStr);
			} finally {
				proxy.decrRefCount("sendErrorImpl");
			}
		} 
		else {
			logger.debug("ControlConnection:sendErrorImpl: not connected");
			throw new ResponseException("Not connected",vals);
		}
		return new Response(vals);
	}
	
	private Response addChannelsImpl(Request req) throws InterruptedException, MessagingException, ResponseException, IOException, RPCException
	{
		logger.debug("ControlConnection:addChannelsImpl: handling req");
		List<Value> vals =  new ArrayList<Value>();
		ControlConnection con = getConnection(req.getValues(),1, "addChannelsImpl", false);
		try {
			MessageReceiver_Proxy proxy = con.getRefCountedReceiver("addChannelsImpl");
			if (proxy == null) {
				logger.debug("ControlConnection:addChannelsImpl: not connected");
				throw new ResponseException("Not connected",vals);
			}
			try {
				String[] channels = convertToChannelList(req.getValues().get(0));
				proxy.addChannelsImpl(channels);
			} finally {
				proxy.decrRefCount("addChannelsImpl");
			}
		} finally {
			con.decrRefCount("addChannelsImpl");
		}
		return new Response(vals);
	}

	private Response removeChannelsImpl(Request req) throws InterruptedException, MessagingException, ResponseException, IOException, RPCException
	{
		logger.debug("ControlConnection:removeChannelsImpl: handling req");

		List<Value> vals =  new ArrayList<Value>();
		ControlConnection con = getConnection(req.getValues(),1, "removeChannelsImpl", false);
		try {
			MessageReceiver_Proxy proxy = con.getRefCountedReceiver("removeChannelsImpl");
			if (proxy == null) {
				logger.debug("ControlConnection:removeChannelsImpl: not connected");
				throw new ResponseException("Not connected",vals);
			}
			try {
				String[] channels = convertToChannelList(req.getValues().get(0));
				proxy.removeChannelsImpl(channels);
			} finally {
				proxy.decrRefCount("removeChannelsImpl");
			}
		} finally {
			con.decrRefCount("removeChannelsImpl");
		}
		return new Response(vals);
	}
	
	private Response removeAllChannelsImpl(Request req) throws InterruptedException, MessagingException, ResponseException, IOException, RPCException
	{
		logger.debug("ControlConnection:removeAllChannelsImpl: handling req");

		List<Value> vals =  new ArrayList<Value>();
		ControlConnection con = getConnection(req.getValues(),0,"removeAllChannelsImpl", false);
		try {
			MessageReceiver_Proxy proxy = con.getRefCountedReceiver("removeAllChannelsImpl");
			if (proxy == null) {
				logger.debug("ControlConnection:removeAllChannelsImpl: not connected");
				throw new ResponseException("Not connected",vals);
			}
			try {
				proxy.removeAllChannelsImpl();
			} finally {
				proxy.decrRefCount("removeAllChannelsImpl");
			}
		} finally {
			con.decrRefCount("removeAllChannelsImpl");
		}
		return new Response(vals);
	}

	private Response getComponentIDsImpl(Request req) throws IOException  {
		logger.debug("ControlConnection:getComponentIDsImpl: handling req");
		List<Value> vals =  new ArrayList<Value>();
		ComponentIDTuple ids = Messaging.getComponentIDs();
		vals.add(new Value(ids.getPhysicalID(),true));
		vals.add(new Value(ids.getLogicalID(),true));
		return new Response(vals);
	}

	private Response disconnectReceiverImpl(Request req) throws MessagingException, IOException, InterruptedException {
		logger.debug("ControlConnection:disconnectReceiverImpl: handling req");
		
		List<Value> vals =  new ArrayList<Value>();
		MessageReceiver_Proxy proxy = getRefCountedReceiver("disconnectReceiverImpl");
		if (proxy != null) {
			try {
				boolean clean = req.getValues().get(0).getBoolean();
				String reason = req.getValues().get(1).getString();
				proxy.disconnectFromRemote(clean,reason);
			} finally {
				proxy.decrRefCount("disconnectReceiverImpl");
			}
		} 
		return new Response(vals);
	}
	
	private Response disconnectSenderImpl(Request req) throws MessagingException, IOException, InterruptedException {
		logger.debug("ControlConnection:disconnectSenderImpl: handling req");
		
		List<Value> vals =  new ArrayList<Value>();
		MessageSender_Proxy proxy = getRefCountedSender("disconnectSenderImpl");
		if (proxy != null) {
			try {
				boolean clean = req.getValues().get(0).getBoolean();
				String reason = req.getValues().get(1).getString();
				proxy.disconnectFromRemote(clean,reason);
			} finally {
				proxy.decrRefCount("disconnectSenderImpl");
			}
		} 
		return new Response(vals);
	}
	
	String[] convertToChannelList(Value val) throws IOException  {
		List<Value> lv = val.getValueList();
		if (lv.size() == 0) return null;
		String[] channelList = new String[lv.size()];
		for (int i=0; i < lv.size(); i++) {
			channelList[i] = lv.get(i).getString();
		}
		return channelList;
	}
	
	/**
	 * Get a reference for the receiver. MUST follow up with a call to decrRefCount when
	 * you're done with it.
	 * @return The proxy to receive messages from the current channel.
	 */
	public MessageReceiver_Proxy getRefCountedReceiver(String name) throws InterruptedException {
		logger.debug("ControlConnection:getRefCountedReceiver");
		synchronized(this) {
			while (pendingReceiver) {
				wait();
			}
			if (receiverProxy != null)
				receiverProxy.incrRefCount(name);
			return receiverProxy;
		}
	}
	
	/**
	 * Get a reference for the sender. MUST follow up with a call to decrRefCount when
	 * you're done with it.
	 * @return The proxy to send messages on the current channel.
	 */
	public MessageSender_Proxy getRefCountedSender(String name) throws InterruptedException {
		logger.debug("ControlConnection:getRefCountedSender");
		synchronized(this) {
			while (pendingSender) {
				wait();
			}
			if (senderProxy != null)
				senderProxy.incrRefCount(name);
			return senderProxy;
		}
	}
	
	/**
	 * Associate a receiver proxy with this control connection.
	 * Can be set to null to break the association.
	 */
	public void setReceiverProxy (MessageReceiver_Proxy proxy) {
		logger.debug("ControlConnection:setReceiverProxy");
		synchronized(this) {
			// release the old association if need be
			if (null != receiverProxy) receiverProxy.decrRefCount("ControlConnection");
			//set the new association
			receiverProxy = proxy;
			if (proxy != null) {
				proxy.incrRefCount("ControlConnection");
				if (pendingReceiver) {
					pendingReceiver = false;
					notifyAll();
				}
			}
		}
	}
	
	/**
	 * Associate a sender proxy with this control connection.
	 * Can be set to null to break the association.
	 */
	public void setSenderProxy (MessageSender_Proxy proxy) {
		logger.debug("ControlConnection:setSenderProxy");
		synchronized(this) {
			// release the old association if need be
			if (null != senderProxy) {
				logger.debug("ControlConnection " + this + ":setSenderProxy + " + proxy);
				senderProxy.decrRefCount("ControlConnection");
			}
			//set the new association
			senderProxy = proxy;
			if (proxy != null) {
				proxy.incrRefCount("ControlConnection");
				if (pendingSender) {
					pendingSender = false;
					notifyAll();
				}
			}
		}
	}
	
	/**
	 * Mark whether a receiver proxy is pending; clearing it wakes the waiting threads.
	 */
	public synchronized void setReceiverPending (boolean isPending) {
		logger.debug("ControlConnection:setReceiverPending");
		pendingReceiver=isPending;
		if (!isPending) notifyAll();
	}
	
	/**
	 * Mark whether a sender proxy is pending; clearing it wakes the waiting threads.
	 */
	public synchronized void setSenderPending (boolean isPending) {
		logger.debug("ControlConnection:setSenderPending");
		pendingSender=isPending;
		if (!isPending) notifyAll();
	}
	
	/**
	 * Get the single control connection to the process at the given host and port.
	 */
	public static ControlConnection getSingletonConnection (String host, int port, String refname)
	throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException
	{
		return getSingletonConnection(host, port, refname, true);
	}
	/**
	 * Get the single control connection to the process at the given host and port.
	 */
	public static ControlConnection getSingletonConnection (
	        String host, int port, String refname, boolean thisIsReceiver)
	throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException
	{
		ControlConnection toClose=null;
		try {		
			if (Messaging.getComponentIDs().getPhysicalID() == 0)
				throw new MessagingException("Messaging library is not initialized");
	
			logger.debug("ControlConnection:getSingletonConnection: host = "+host+" port = "+port + " rfname = " + refname);
	
			ControlConnection con = toClose = new ControlConnection(host,port);
			
			long physicalId = con.getRemotePhysicalID();
			//intra-process local-local connection?
			boolean isLoopback = (physicalId == Messaging.getComponentIDs().getPhysicalID());
			
			/* We allow intra-process local-local connections which count as two different
			 processes so the control connection can only be loopback ignored if 
			 only one client on each side holds the receiver */
			ControlConnection existing = Endpoint.getSingletonControlConnection (physicalId, con, refname,isLoopback && !thisIsReceiver);
			
			if (existing == con) {
				//This is a new connection so we need to send it back to the server so it knows which end is the receiver
				con.setSingletonControlConnection(isLoopback,thisIsReceiver);
				toClose=null;
			}
			return existing;
			
		} catch (Exception e) { 
			transformExceptionStatic(e);			
			throw new RPCException(e);
		} finally {
			if (toClose!=null) toClose.close();
		}
		
	}


	/** build a channel string.*/
	public static String getChannelsString(String[] channels) {
		StringBuilder channelsString = new StringBuilder();
		if (channels!=null && channels.length > 0) {
			for (String channel : channels) {
				if (channelsString.length() > 0)
					channelsString.append(", ");
				if (null == channel)
					channelsString.append("all channels");
				else
					channelsString.append(channel);
			}
		}		
		return channelsString.toString();
	}

	ControlConnection getConnection(List<Value> vals, int idx, String refname) throws TimeoutException, AlreadyConnectedException, MessagingException, RPCException, IOException {
		return getConnection(vals, idx, refname, true);
	}
	ControlConnection getConnection(List<Value> vals, int idx, String refname, boolean thisIsReceiver)
	throws TimeoutException,
			AlreadyConnectedException, MessagingException, RPCException, IOException {
		ControlConnection con = this;
		boolean isThisCon = vals.get(idx).getBoolean();
		String host = vals.get(idx+1).getString();
		int port = (int)vals.get(idx+2).getInteger32();
		if (!isThisCon) {
			con = getSingletonConnection(host, port, refname, thisIsReceiver);
		}
		else {
			incrRefCount(refname);
		}
		return con;
	}
	
	public String getServerHost() {
		logger.debug("ControlConnection:getServerHost");
		return serverHost;
	}
	
	public int getServerPort() {
		logger.debug("ControlConnection:getServerPort");
		return serverPort;
	}
}
