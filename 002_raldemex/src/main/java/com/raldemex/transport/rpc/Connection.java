package com.raldemex.transport.rpc;

import com.raldemex.message.AlreadyConnectedException;
import com.raldemex.message.MessagingException;
import com.raldemex.message.TimeoutException;
import com.raldemex.util.DebugSleep;
import com.raldemex.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A socket connection carrying request, response and exception messages
 * between two nodes.
 */
public abstract class Connection  extends RefCountedObject implements Runnable {
	/**
	 * 0x8000000 is 134,217,728 bytes, so the limit is 128 MB for the length prefix read in
	 * readJob().
	 */
	public final static int MaximumMessageSizeInBytes = 0x8000000; // 128 MB

    /** A ThreadFactory instance that creates a default thread instance. */
    public static final ThreadFactory defaultThreadFactory = Executors.defaultThreadFactory();

	/** 
	 * A thread pool (allowed to grow with demand, with resources freed after
	 * a period of inactivity).
	 */
	public static final Executor threadPool = Executors.newCachedThreadPool(new ThreadFactory() {
        // Generate nice thread names for easier debugging.
	    public Thread newThread(Runnable r) {
	        Thread t = defaultThreadFactory.newThread(r);
	        // Daemon threads keep request handlers from stopping the JVM from exiting.
	        t.setDaemon(true);
	        t.setName("Raldemex messaging connection "+t.getName());
	        return t;
	    }
	});
	
	// The java logger object for our class
	private static final Logger logger = Logger.getLogger(Connection.class);
	
	protected Socket socket = null;
	protected HashMap<Long, Exchange<Response, ResponseException>> exchangeMap;
	private long nextRequest;
	protected java.io.InputStream socketInputStream;
	protected java.io.OutputStream socketOutputStream;
	protected InputStream connectionInputStream;
	protected String rcName;
	private Endpoint endpoint;
	protected List<ConnectionCloseCallback> closeCallBacks;
	/**
	 * Default reply wait in milliseconds, overridable by the system property, 10000 if unset.
	 */
	protected long timeout = Long.getLong("com.raldemex.net.TIMEOUT_DEFAULT", 10000);
	protected int appRefCount=0;
	protected boolean closed = false;
	volatile Thread readThread;
	
	/**
	 * Class constructor.
	 * 
	 * @throws IOException If the socket cannot be opened or IO problems occur.
	 * 
	 */
	public Connection(String host, int port, String rcname, ConnectionCloseCallback closeCallback) throws IOException
	{
	    super(rcname);
		// The socket is held in a local until setup finishes; the finally block closes it if
		// anything fails first.
		Socket tmpsocket=new Socket(host,port); // don't assign to member directly, in case we get an exception later on which means we have to close it
		try {
            if (rcname == null)
			    rcName = "Connection";
		    else
		        rcName = rcname;
			logger.debug("Connection<init>: rcname = "+rcname);

			socket=tmpsocket;
			socket.setTcpNoDelay(true);
			
            socketInputStream = new BufferedInputStream(socket.getInputStream());
            socketOutputStream = new BufferedOutputStream(socket.getOutputStream());
			connectionInputStream  = new InputStream(socketInputStream);
			
			closeCallBacks = new ArrayList<ConnectionCloseCallback>();
			if (closeCallback != null){
				closeCallBacks.add(closeCallback);
			}
			// Clearing the local marks success so the finally block leaves the socket open.
			tmpsocket=null;
			exchangeMap = new HashMap<Long, Exchange<Response, ResponseException>>();
			
			nextRequest = 0;
			
			// The creator holds the first application reference; decrRefCount() closes the
			// connection when this count reaches 0.
			this.appRefCount = 1;
		}
		catch (IOException ioe)
		{  
			throw ioe;
		} finally {
			if (tmpsocket!=null) tmpsocket.close();
		}
	}
	
	/**
	 * Add a {@link ConnectionCloseCallback} to the list of callbacks to be 
	 * executed on this connection.
	 * 
	 * @param callback
	 */
	public synchronized void addCallback(ConnectionCloseCallback callback){
		closeCallBacks.add(callback);
	}
	
	/**
	 * Remove a {@link ConnectionCloseCallback} from the list of ConnectionCallbacks
	 * 
	 * @param callback
	 */
	public synchronized void removeCallback(ConnectionCloseCallback callback){
		closeCallBacks.remove(callback);
	}
	
	/**
	 * Closes the connection
	 */
	public void close(){
		// The Throwable is logged only to capture the caller's stack trace, not because anything
		// failed.
		logger.debug("Connection:Close: Attempting to close connection..." + this,new Throwable());
		try {socketInputStream.close();} catch (IOException e) {logger.debug("",e);}
		try {socketOutputStream.close();} catch (IOException e) {logger.debug("",e);}				
		try {socket.close();} catch (IOException e) {logger.debug("",e);}		
		logger.debug("Connection:Close: Connection Closed " + this);
	}

	/**
	 * Run method, performs all the connection processing for this node.
	 */
	public abstract void run();

	/**
	 * This method reads from the incoming stream within the connection thread
	 * it is used to keep a consistent sequence for all bytes read from the
	 * stream.
	 * 
	 * The method will also assemble messages and also parse message contents
	 * and call the appropriate handlers within this connection. It simply reads
	 * data into buffers and allows the actual handling to be done by the
	 * relevant handling methods in the connection.
	 * 
	 * @return true if a message occured which indicated that the socket should be closed,
	 * false otherwise
	 * 
	 * @throws IOException If an error occurs in the underlying connection
	 */
	public boolean readJob() throws IOException {
		boolean shouldFinish=false;
		// Recorded so other code can tell which thread is running the read loop.
		readThread=Thread.currentThread();
		try {
			logger.debug("Connection:readjob");
			while (!shouldFinish) {
			
				// Read Message Size
				long length = connectionInputStream.getUInt32();

				// Checked before handleInput() so a bad length prefix ends the connection instead
				// of being used to read or allocate.
				if (length > MaximumMessageSizeInBytes) {

					logger.error("Connection:readJob: Message too big size = "+length);
					throw new IOException("Message size too large (CR)");
				}
	
				shouldFinish = handleInput(connectionInputStream,length);
				//If we reach here a full message has been read so now act on it
			}
			logger.debug("Connection:readJob: Job handled");
			return shouldFinish;
		} catch (Exception e) {
			// Any failure, including the size check above, closes the socket and fails every
			// outstanding request so waiting senders wake with "Connection Closed" instead of
			// timing out.
			close();
			synchronized(exchangeMap) {
				for(long l:exchangeMap.keySet()){
					exchangeMap.get(l).postResponse(new ResponseException("Connection Closed"));
				}
				exchangeMap.clear();
			}
					
			try {
				new EndpointConnectionCloseCallback().connectionClosed(this);
			}
			catch (IOException ex) {}

            hasClosed();
            
			if (closeCallBacks != null) {
				// The endpoint callback was already run directly above, so adding it here makes it
				// run a second time and also leaves it in the list until the clear below.
				closeCallBacks.add(new EndpointConnectionCloseCallback());
				for (int i = 0;i < closeCallBacks.size();i++){
					try {
						closeCallBacks.get(i).connectionClosed(this);						
					}
					catch (IOException ex) {}
				}
			}
			closeCallBacks.clear();
			return false; // Meaning we don't true shutdown
		} finally {
			// A normal stop (message type 3) skips this, so waitForClose() keeps blocking after a
			// graceful stop request.
			if (!shouldFinish) hasClosed();
		}
	}

	
	/**
	 * Parses the contents of an incoming message
	 * 
	 * @param in The input stream to be parsed
	 * @throws IOException If an IO error occured duing parsing of the incoming message
	 */
	boolean handleInput(InputStream in, long messageLength) throws IOException {
		// 6 bytes is the 16-bit type plus the start of the 64-bit id; sendSwitch() sends length
		// 10, which is 2 + 8.
		if (messageLength < 6) {
			throw new IOException("Message is too short");
		}
		
		// Read message type as an Integer(16 bit)
		int msgType=in.getUInt16();
		long reqId=in.getUInt64();

		logger.debug("Connection:HandleInput: Message Type = "+msgType + ", reqid: " + reqId);
	
		switch (msgType) {
		case 0: handleRequestInput(reqId,in);break;
		case 1: handleResponseInput(reqId,in);break;
		case 2: handleExceptionInput(reqId,in);break;
		// Type 3 is the stop message written by sendSwitch(); its id is ignored.
		case 3: return true; // Special message telling this end to stop reading
        default: throw new IOException("Unknown message type");
		}	
		return false;
	}
	
	/**
	 * Handle a request from the remote client
	 * @param r The Request PDU sent by the remote client
	 * @return The response PDU to return to the remote client
	 * @throws ResponseException If an error occured during the handling of the request, this variant
	 * of the exception is returned to the client
	 */
    protected abstract Response handleRequest(Request r, boolean[] shouldSwitchToRPCClient) 
		throws ResponseException;
	
	// Hook for subclasses to rethrow an exception as one of the declared types
	void transformException(Exception exception)
    throws MessagingException,
           TimeoutException,
           AlreadyConnectedException,
           RPCException
	{
		return; //noop
	}
	
	private void handleRequestInput(final long reqId,InputStream in) throws IOException
	{
		logger.debug("Connection:handleRequestInput: ID = "+reqId);
		final Request req=Request.ReadRequest(in);
		final String name = "HandleRequest: id="+reqId+", name= "+req.getName();
		
		// Requests are handled on the pool so a slow handler does not stop the read loop from
		// receiving responses.
		threadPool.execute(new Runnable(){public void run() {
			
			String oldName = Thread.currentThread().getName();
			Thread.currentThread().setName(name);

			try
			{
			    boolean[] shouldSwitch={false};
			    Response resp=handleRequest(req, shouldSwitch);
				// The response is written before the switch message, so the peer reads the reply
				// before it is told to stop reading.
				sendResponse(reqId,resp);
				if(shouldSwitch[0]) {
					sendSwitch();
				}
			} catch(ResponseException e) {
			    try {
			    	sendResponse(reqId,e);
			    }
			    catch(IOException ioe) {
			    	logger.debug("Connection:HandleRequestInput: CRITICAL ERROR IN SENDING RESPONSE", ioe);
			    }
			} catch(IOException ioe) {
		    	logger.debug("Connection:HandleRequestInput: CRITICAL ERROR IN SENDING RESPONSE", ioe);
            } finally {
            	Thread.currentThread().setName(oldName);
			}
		}});
	}
	
	private void handleResponseInput(long reqId,InputStream in) throws IOException
	{
		logger.debug("Connection:handleResponseInput: ID = "+reqId);
		Response resp=Response.ReadResponse(in);
		Exchange<Response, ResponseException> ex=null;
		synchronized(exchangeMap) {
			// Get and remove happen under one lock, so each exchange is completed only once even
			// if the connection fails at the same moment.
			ex=exchangeMap.get(reqId);
			exchangeMap.remove(reqId);
		}
		if (ex==null) {
			logger.error("Connection:handleResponseInput: Unknown ReponseID = "+reqId);
			// An unknown id throws, and readJob() then closes the whole connection.
			throw new IOException("Unknown response ID");
		} 
		ex.postResponse(resp);
	}
	
	void handleExceptionInput(long reqId,InputStream in) throws IOException
	{
		logger.debug("Connection:handleExceptionInput: ID = "+reqId);
		ResponseException resp=ResponseException.ReadResponseException(in);
		Exchange<Response, ResponseException> ex=null;
		synchronized(exchangeMap) {
			ex=exchangeMap.get(reqId);
			exchangeMap.remove(reqId);
		}
		if (ex==null) {
			logger.error("Connection:handleExceptionInput: Unknown ReponseID = "+reqId);
			throw new IOException("Unknown response ID");
		}
		ex.postResponse(resp);
    }

    /**
	 * Sends a request to the remote node, and returns the Response to the request
	 * 
	 * @param request The request PDU object
	 * @param timeout The maximum number of milliseconds to wait for a reply before
	 * throwing a TimeoutException.
	 * @return The Response object sent by the remote node.
	 * @throws TimeoutException If the timeout value expires before a response is received
	 * @throws AlreadyConnectedException If the remote system is one we were forbidden to connect to
	 * @throws RPCException for other exceptions encapsulated as RPCException
     * @throws MessagingException 
	 */
	public Response sendRequest(Request request, long timeout)
    throws TimeoutException,
           AlreadyConnectedException,
           MessagingException,
           RPCException
    {
	    return sendRequest(request, timeout, false);
	}
	
	protected Response sendRequest(Request request, long timeout, boolean async)
    throws TimeoutException,
           AlreadyConnectedException,
           MessagingException,
           RPCException
    {
		try
		{
			logger.debug("Connection:sendRequest: "+request.getName());
			Exchange<Response, ResponseException> exchange = new Exchange<Response, ResponseException>(request.getName());
			long id;
	
			// Generate Request Id, which is unique for the lifetime of the connection 
			synchronized(exchangeMap) {id=nextRequest++;}
		
			// Send request
			byte[] byteRep=null;
			byteRep = Request.ConvertRequestToByteArray(id,request);
			synchronized(exchangeMap) {
				// Registered before writing so a very fast reply always finds its exchange.
				exchangeMap.put(id,exchange);
			}
			WriteDataToSocket(byteRep);
			
			// In async mode the exchange stays in the map until a reply arrives or the connection
			// fails; the reply is then discarded.
			if (async) return null;
			
			// Get response
			return exchange.waitForReply(timeout);
		}
		catch (Exception e)
		{
		    // Subclasses may rethrow a declared type here; otherwise everything, including
		    // timeouts, is wrapped as RPCException.
		    transformException(e);
		    throw new RPCException(e);
		}
	}

	/**
	 * Response to a specific request
	 * 
	 * @param reqId Request id
	 * @param response Response PDU to return to remote node
	 * @throws IOException If an error occures during transmission of the response
	 */
	void sendResponse(long reqId,Response response) throws IOException {
		logger.debug("Connection:sendResponse: Response to reqId = "+reqId);
		byte[] byteRep=null;
		
		try {
			byteRep=Response.ConvertResponseToByteArray(reqId,response);
		} catch (IOException e) {
			logger.error("Connection:SendResponse:Error - could not serialise ResponseException",e);
			throw e;
		}
		
		WriteDataToSocket(byteRep);
	}
	
	/**
	 * Response to a request that has caused the remote handler to throw an exception
	 * @param reqId Request ID to handle
	 * @param ex The ResponseException PDU to return to the remote node
	 * @throws IOException If an error occurs during transmission of the ResponseException
	 */
	void sendResponse(long reqId, ResponseException ex) throws IOException{
		if (logger.debugEnabled()) logger.debug("Connection:sendResponse: ResponseException to reqId = "+reqId);
		byte[] byteRep=null;
			
		try {
			byteRep=ResponseException.ConvertResponseExceptionToByteArray(reqId,ex);
		} catch (IOException e) {
			logger.error("Connection:SendResponse:Error - could not serialise ResponseException",e);
			throw e;
		}
		
		try {
			WriteDataToSocket(byteRep);
		} catch (IOException e) {
			throw e;
		}
	}
	
	private void WriteDataToSocket(byte[] data) throws IOException{
		if (data != null)
		{
			// Locks the shared stream so the length prefix and body from different threads never
			// interleave.
			synchronized(socketOutputStream) {
				long length=data.length;
				OutputStream wrappedOutputStream=new OutputStream(socketOutputStream);
				// The length prefix counts only the body, not these 4 bytes.
				wrappedOutputStream.putUInt32((long)length);
				wrappedOutputStream.putBytes(data);
				wrappedOutputStream.flush();
			}
		}
	}
	
	void sendSwitch() throws IOException {
		logger.debug("Connection:sendSwitch: Sending switch message to socket");
		synchronized(socketOutputStream) {
			OutputStream wrappedOutputStream=new OutputStream(socketOutputStream);
			// 10 is the body length, a 2-byte type plus an 8-byte id of 0.
			wrappedOutputStream.putUInt32(10);
			wrappedOutputStream.putUInt16(3);
			wrappedOutputStream.putUInt64(0);
			wrappedOutputStream.flush();
		}
	}
	
	public String getRemoteAddress()
	{
		logger.debug("Connection:getRemoteAddress: called");
		return socket.getInetAddress().getHostName()+":"+socket.getPort();
	}
	
	public String getHost()
	{
		logger.debug("Connection:getHost: called");
		return socket.getInetAddress().getHostName();
	}
	
	public int getPort()
	{
		logger.debug("Connection:getPort: called");
		return socket.getPort();
	}
	
	void setEndpoint(Endpoint _endpoint){
		logger.debug("Connection:setEndpoint: called");
		endpoint = _endpoint;
	}
	
	Endpoint getEndpoint(){
		return endpoint;
	}
	
	/* (non-Javadoc)
	 * @see RefCountedObject#decrRefCount(java.lang.String)
	 */
	public synchronized void decrRefCount(String refname){
        // Closes at 0 but keeps decrementing below it; the system count is always decremented as
        // well.
        appRefCount--;
        if (appRefCount==0) {
		    DebugSleep.DEBUG_SLEEP("AP_D15689_3",2000);
            logger.debug("Connection Reference Count has reached 0: Attempting close");
            close();
        }
        decrSystemRefCount(refname);
        logger.debug("Connection: "+rcName+": Decreasing Reference Count: "+refname + " - app = " + appRefCount + ", sys = " + super.getRefCount());
   }
	
	/* (non-Javadoc)
	 * @see RefCountedObject#incrRefCount(java.lang.String)
	 */
	public synchronized void incrRefCount(String refname){
		incrSystemRefCount(refname);
		appRefCount++;
		logger.debug("Connection: "+rcName+": Increasing Reference Count: "+refname + " - app = " + appRefCount + ", sys = " + super.getRefCount());		
	}
    
    public synchronized void decrSystemRefCount(String refname){
        super.decrRefCount(refname);
    }
    
    public synchronized void incrSystemRefCount(String refname){
    	super.incrRefCount(refname);
    }
    
    protected synchronized void hasClosed() {
    	closed = true;
    	this.notifyAll();
    }
    
	/**
	 * Interrupts are swallowed and the wait resumes, so this returns only after hasClosed() has
	 * run.
	 */
	public synchronized void waitForClose() {
		while (!closed) {
			try { this.wait(); } catch (InterruptedException ie) {}
		}		
	}
}
