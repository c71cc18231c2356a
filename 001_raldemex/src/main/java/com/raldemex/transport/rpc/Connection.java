/*
 * Runs one side of a length-framed request/response protocol over a TCP socket. The constructor
 * opens and buffers the socket. A subclass's run drives readJob, which reads frames and sends
 * requests to a shared daemon pool, responses and errors to the exchange that sendRequest
 * registered, and a switch frame out of the loop. Outgoing frames from any thread are serialized
 * on the output stream's monitor, and exchangeMap's monitor guards both pending exchanges and
 * request numbering. Application and system reference counts are kept apart: the socket closes
 * when the application count reaches zero, and waitForClose blocks until readJob has marked the
 * connection closed.
 */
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

public abstract class Connection extends RefCountedObject implements Runnable {

    /**
     * Upper bound on a frame's declared length, 128 * 1024 * 1024 = 134,217,728 bytes; readJob
     * drops the connection on anything larger rather than reading it.
     */
    public final static int MaximumMessageSizeInBytes = 128 * 1024 * 1024;

    protected Socket socket = null;

    /**
     * Pending outgoing requests keyed by request id. An entry is added before the request is
     * written and removed when its response or error arrives; all entries are failed and cleared
     * when the read loop dies. Every access synchronizes on the map itself.
     */
    protected HashMap<Long,Exchange<Response,ResponseException>> exchangeMap;

    /**
     * Next request id, starting at 0 and incremented under the exchangeMap lock so concurrent
     * senders never share an id.
     */
    private long nextRequest;

    protected java.io.InputStream socketInputStream;
    protected java.io.OutputStream socketOutputStream;
    /**
     * Typed reader over the buffered socket input; readJob and the handlers read every frame field
     * through it.
     */
    protected InputStream connectionInputStream;
    protected String rcName;

    private Endpoint endpoint;

    /**
     * Run in list order when the read loop ends on an error; add and remove go through this
     * object's monitor.
     */
    protected List<ConnectionCloseCallback> closeCallBacks;

    /**
     * Read from the system property com.raldemex.net.TIMEOUT_DEFAULT, falling back to 10000 when
     * it is absent or not a valid long.
     */
    protected long timeout = Long
	    .getLong("com.raldemex.net.TIMEOUT_DEFAULT", 10000);

    /**
     * Application reference count, separate from the superclass count; the constructor sets it to
     * 1 and decrRefCount closes the socket when it returns to 0.
     */
    protected int appRefCount = 0;

    public final static ThreadFactory defaultThreadFactory = Executors.defaultThreadFactory();

    /**
     * One cached pool shared by every connection and used to run incoming request handlers; its
     * threads are daemons, so they do not keep the JVM alive, and their names carry a messaging
     * prefix.
     */
    public final static Executor	threadPool 	= 
	Executors.newCachedThreadPool(
		new ThreadFactory() {
		    public Thread newThread(Runnable r) {
			Thread t = defaultThreadFactory.newThread(r);
			t.setDaemon(true);
			t.setName("Raldemex messaging connection "	 + t.getName());
			return t;
		    }
		});
		    
		

    
    /**
     * Set only by hasClosed and read under this object's monitor by waitForClose; close() itself
     * does not set it.
     */
    protected boolean closed = false;

    /**
     * Thread currently inside readJob, recorded each time readJob starts; volatile so other
     * threads see the latest value.
     */
    volatile Thread readThread;

    private static final Logger	logger 		= Logger.getLogger(Connection.class);

    public Connection(String host, int port, String rcname, ConnectionCloseCallback closeCallback) throws IOException {
	super(rcname);

	// exception safe ... note that it can only throw IOException and
	// it then automatically cleans itself up (and doesn't throw any other
	// exception).
	Socket tmpsocket = new Socket(host, port);
	// If the Socket constructor throws, nothing was opened. Past that point tmpsocket stays
	// non-null until setup finishes, so the finally closes it on any failure.
	try {
	    // A null name falls back to Connection for this object's own logging, though super still
	    // received the raw argument.
	    if (rcname == null)
		this.rcName = "Connection";
	    else
		this.rcName = rcname;
	    logger.debug("Connection<init>: rcname = " + rcname);
	    this.socket = tmpsocket;

	    // disable Nagle buffering on the socket
	    this.socket.setTcpNoDelay(true);

	    // wrap the socket streams in buffered streams
	    this.socketInputStream = new BufferedInputStream(this.socket
		    .getInputStream());
	    this.socketOutputStream = new BufferedOutputStream(this.socket
		    .getOutputStream());

	    this.connectionInputStream = new InputStream(
		    this.socketInputStream);
	    this.closeCallBacks = new ArrayList<ConnectionCloseCallback>();
	    if (closeCallback != null) {
		closeCallBacks.add(closeCallback);
	    }
	    //clear tmpsocket - ownership has passed to 'this'
	    tmpsocket = null;
	    this.exchangeMap = new HashMap<Long,Exchange<Response,ResponseException>>();
	    this.nextRequest = 0;
	    // Starts at one application reference, which the creator holds.
	    appRefCount = 1;
	}
        catch(IOException ioe) {
            throw ioe;
        }
	finally	{
	    // Still non-null only when something above threw before ownership passed to this object.
	    if (tmpsocket != null) {
		//exception hit, ensure socket is cleaned.
		tmpsocket.close();
	    }
	}
    }

    public synchronized void addCallback(
            ConnectionCloseCallback callback) {
        closeCallBacks.add(callback);
    }

    public synchronized void removeCallback(
            ConnectionCloseCallback callback) {
        closeCallBacks.remove(callback);
    }

    /**
     * Closes the input, the output and the socket independently, so one failure doesn't skip the
     * others, and logs each failure at debug. Closing the socket makes a read blocked in readJob
     * fail, and readJob's cleanup path then fails pending exchanges, runs close callbacks and
     * marks the connection closed; this method does none of that itself.
     */
    public void close() {
       // Passing a fresh Throwable puts the caller's stack trace into the debug log.
       logger.debug("Connection:Close: Attempting to close connection..." + this, new Throwable());
        try {
            this.socketInputStream.close();
        } catch (IOException e) {
            logger.debug("", e);
        }
        try {
            this.socketOutputStream.close();
        } catch (IOException e) {
	    logger.debug("", e);
        }
        try {
            this.socket.close();
        } catch (IOException e) {
	    logger.debug("", e);
        }
        logger.debug("Connection:Close: Connection Closed " + this);
    }
    
    public abstract void run();
    
    /**
     * Blocks reading frames until a switch message arrives, then returns true and leaves the
     * connection open for the caller. Any exception, including an oversized frame or an unknown
     * type, tears the connection down instead and returns false.
     */
    public boolean readJob() throws IOException {
        boolean shouldFinish = false;
        readThread = Thread.currentThread();

        // go into read loop
        try {
            logger.debug("Connection:readjob");
            long length;
            while (!shouldFinish) {
                // Each frame starts with a 4-byte unsigned length of the payload that follows; a
                // switch frame, for example, carries 10.
                length = connectionInputStream.getUInt32();
                if (length > MaximumMessageSizeInBytes) {
                    logger.error("Connection:readJob: Message too big size = " + length);
                    throw new IOException("Message size too large (CR)");
                }
                // handleInput has to consume exactly the payload, so that the next getUInt32 lands
                // on the next frame's length.
                shouldFinish = handleInput(connectionInputStream, length);
            }
            logger.debug("Connection:readJob: Job handled");
            return shouldFinish;
        } 
        catch (Exception e) {
            // Teardown order: close the socket, post a Connection Closed error to every pending
            // exchange and clear the map, notify the endpoint, mark closed, then run the
            // registered callbacks.
            close();
            synchronized (this.exchangeMap) {
                for (long key : this.exchangeMap.keySet()) {
                    this.exchangeMap.get(key).postResponse(
                            new ResponseException("Connection Closed"));
                }
                this.exchangeMap.clear();
            }
            try {
                (new EndpointConnectionCloseCallback()).connectionClosed(this);
            } catch (IOException ex) {};
 
            hasClosed(); //mark closed before running callbacks
            
            if(closeCallBacks != null) {
                // An EndpointConnectionCloseCallback is appended before the loop. The index loop
                // rechecks size on each pass, and a callback's IOException is ignored so the
                // remaining callbacks still run.
                closeCallBacks.add(new EndpointConnectionCloseCallback());
                for(int i=0; i < closeCallBacks.size(); ++i) {
                    try {                        
                        closeCallBacks.get(i).connectionClosed(this);
                    }
                    catch (IOException ex) {}
                }
            }
            closeCallBacks.clear();
            
            return false;
        }
        finally {
            // On the normal switch exit the connection stays open and is not marked closed. Any
            // other exit, including an Error escaping the catch, marks it closed and wakes
            // waitForClose.
            if (!shouldFinish) {
                hasClosed();
            }
        }
    }

    /**
     * Reads the 2-byte type and the 8-byte request id, then dispatches on type: 0 request, 1
     * response, 2 error, 3 switch. Returns true only for switch; an unknown type throws, which
     * ends readJob's loop through its teardown.
     */
    boolean handleInput(InputStream in, long messageLength) throws IOException {

	// Frames whose declared length is under 6 bytes are rejected before any field is read.
	if (messageLength < 6) {
	    throw new IOException ("Message is too short");
	}

	int msgType = in.getUInt16();
	long reqId = in.getUInt64();
    logger.debug("Connection:HandleInput: Message Type = " + msgType + ", reqid: " + reqId);

	switch (msgType) {
	case 0: // Request
	    handleRequestInput(reqId, in);
	    break;
	case 1: // Response
	    handleResponseInput(reqId, in);
	    break;
	case 2: // Error
	    handleExceptionInput(reqId, in);
	    break;
	case 3: // Switch
	    return true;
	default:
	    throw new IOException("Unknown message type");
	}
	return false;
    }

    /**
     * Implemented by subclasses; setting switchFlag[0] to true makes the caller send a switch
     * frame right after the response.
     */
    protected abstract Response handleRequest(Request req, boolean[] switchFlag) throws ResponseException;

    /**
     * Does nothing in this class, so sendRequest's catch wraps every failure in RPCException
     * unless a same-package subclass overrides this method to throw one of the declared types.
     */
    void transformException(Exception e)
	    throws MessagingException, TimeoutException,
	    AlreadyConnectedException, RPCException {

    }

    private void handleRequestInput(final long reqId, InputStream in)
	    throws IOException {
        logger.debug("Connection:handleRequestInput: ID = " + reqId);
        // The request is parsed on the read thread, so the stream is already at the next frame
        // when the handler runs on the pool; the reader keeps going while handlers block.
        final Request req = Request.ReadRequest(in);
        final String name = "HandleRequest: id=" + reqId + ", name= " + req.getName();
        threadPool.execute(new Runnable() {
			public void run(){
			    // The pool thread's name gets the request id and name appended for the duration
			    // and is restored in the finally, because pool threads are reused.
			    String oldName = Thread.currentThread().getName();
			    Thread.currentThread().setName(oldName + " - " + name);
			    try {
    				boolean[] shouldSwitch = {false};
    				Response resp = handleRequest(req, shouldSwitch);
    				// The response is written before any switch frame, so the peer receives them
    				// in that order.
    				sendResponse(reqId, resp);
    				if (shouldSwitch[0]) {
    				    sendSwitch();
    				}
			    }
			    catch (ResponseException e) {
				try {
				    sendResponse(reqId, e);
				}
				catch(IOException ioe) {
				    logger.debug("Connection:HandleRequestInput: CRITICAL ERROR IN SENDING RESPONSE", ioe);
				}
			    } 
			    catch (IOException ioe) {
				logger.debug("Connection:HandleRequestInput: CRITICAL ERROR IN SENDING RESPONSE", ioe);
			    }
			    finally {
                    Thread.currentThread().setName(oldName);
			    }
			}
		    });
    }

    private void handleResponseInput(long reqId, InputStream in)
	    throws IOException {
        logger.debug("Connection:handleResponseInput: ID = " + reqId);
	// The response body is read before the lookup, so the stream stays aligned even when the id
	// turns out to be unknown.
	Response resp = Response.ReadResponse(in);
	Exchange<Response,ResponseException> ex = null;
	// get and remove happen together under the lock, so at most one response is posted to each
	// exchange; a repeated id finds nothing.
	synchronized (this.exchangeMap) {
	    ex = this.exchangeMap.get(reqId);
	    this.exchangeMap.remove(reqId);
	}
	// An id with no pending exchange throws, which makes readJob close the whole connection.
	if (ex == null) {
	    logger.error("Connection:handleResponseInput: Unknown ReponseID = " + reqId);
	    throw new IOException("Unknown response ID");
	}
	ex.postResponse(resp);
    }

    /**
     * Same as handleResponseInput, except the payload is a ResponseException, which is posted to
     * the waiting exchange.
     */
    void handleExceptionInput(long reqId, InputStream in)
	    throws IOException {
        logger.debug("Connection:handleExceptionInput: ID = " + reqId);
	ResponseException resp = ResponseException.ReadResponseException(in);
	Exchange<Response,ResponseException> ex = null;
	synchronized (this.exchangeMap) {
	    ex = this.exchangeMap.get(reqId);
	    this.exchangeMap.remove(reqId);
	}
	if (ex == null) {
	    logger.error("Connection:handleExceptionInput: Unknown ReponseID = " + reqId);
	    throw new IOException("Unknown response ID");
	}
	ex.postResponse(resp);
    }

    /**
     * Blocking form: waits up to timeout for the reply.
     */
    public Response sendRequest(Request request, long timeout)
	    throws TimeoutException, AlreadyConnectedException,
	    MessagingException, RPCException {
	return sendRequest(request, timeout, false);
    }
    
    /**
     * Allocates an id, registers an Exchange under it and writes the framed request. It then
     * returns null at once when async, or otherwise waits on the exchange for the reply.
     */
    protected Response sendRequest(Request request, long timeout, boolean async)
    	    throws TimeoutException, AlreadyConnectedException,
    	    MessagingException, RPCException {

	try {
	    logger.debug("Connection:sendRequest: " + request.getName());
	    Exchange<Response, ResponseException> exchange = new Exchange<Response, ResponseException>(
		    request.getName());

	    long id;
	    synchronized (this.exchangeMap) {
		// Ids count up from 0 for the life of the connection; three calls, for example, get 0, 1
		// and 2.
		id = this.nextRequest++;
	    }
	    byte[] byteRep = null;
	    byteRep = Request.ConvertRequestToByteArray(id, request);
	    // Registered before writing, so a reply that arrives before waitForReply is called still
	    // finds its exchange.
	    synchronized (this.exchangeMap) {
		this.exchangeMap.put(id, exchange);
	    }
	    this.WriteDataToSocket(byteRep);

        if(async) {
            // In async mode the exchange stays in exchangeMap until a reply arrives or the read
            // loop fails all pending entries.
            return null;
        }
        else {
            Response response = exchange.waitForReply(timeout);
            return response;
        }
	}
	catch (Exception e) {
	    // a general catch: transformException may rethrow a more specific
	    // exception, otherwise the failure is wrapped in an RPCException
	    transformException(e);
	    throw new RPCException(e);
	}

    }

    /**
     * Frames a normal response for reqId and writes it; a serialization failure is logged and
     * rethrown with nothing written.
     */
    void sendResponse(long reqId, Response response) throws IOException {
        logger.debug("Connection:sendResponse: Response to reqId = " + reqId);
	byte[] byteRep = null;
	try {
	    byteRep = Response.ConvertResponseToByteArray(reqId, response);
	}
	catch(IOException e) {
	    logger.error("Connection:SendResponse:Error - could not serialise ResponseException",e);
	    throw e;
	}
	this.WriteDataToSocket(byteRep);
    }

    /**
     * Error-frame counterpart of sendResponse; the debugEnabled check skips building the message
     * when debug logging is off.
     */
    void sendResponse(long reqId, ResponseException ex) throws IOException {
        if(logger.debugEnabled()) {
            logger.debug("Connection:sendResponse: ResponseException to reqId = "
                    + reqId);
        }
	byte[] byteRep = null;
	try {
	    byteRep = ResponseException.ConvertResponseExceptionToByteArray(reqId, ex);
	}
	catch(IOException e) {
	    logger.error("Connection:SendResponse:Error - could not serialise ResponseException",e);
	    throw e;
	}
	try{
	    this.WriteDataToSocket(byteRep);
	}
	catch(IOException e) {
	    throw e;
	}
    }

    /**
     * Writes one frame: the 4-byte length, then the payload, then a flush so the buffered stream
     * sends it now. Holding the output stream's monitor keeps frames from pool threads and senders
     * from interleaving. A null array writes nothing.
     */
    private void WriteDataToSocket(byte[] data) throws IOException {
	if (data == null) {
	    return;
	}
	synchronized (this.socketOutputStream) {
	    long length = data.length;
	    OutputStream wrappedOutputStream = new OutputStream(
		    this.socketOutputStream);
	    wrappedOutputStream.putUInt32(length);
	    wrappedOutputStream.putBytes(data);
	    wrappedOutputStream.flush();
	    
	}
    }

    /**
     * Writes the fixed switch frame by hand, under the same lock as other writes; length 10 covers
     * the 2-byte type 3 plus the 8-byte id 0.
     */
    void sendSwitch() throws IOException {
        logger.debug("Connection:sendSwitch: Sending switch message to socket");
	synchronized (this.socketOutputStream) {
	    OutputStream wrappedOutputStream = new OutputStream(
		    this.socketOutputStream);
	    wrappedOutputStream.putUInt32(10);
	    wrappedOutputStream.putUInt16(3);
	    wrappedOutputStream.putUInt64(0);
	    wrappedOutputStream.flush();
	}
    }

    /**
     * Returns host name and port joined by a colon; getHostName can trigger a reverse DNS lookup.
     */
    public String getRemoteAddress() {
        logger.debug("Connection:getRemoteAddress: called");
	return this.socket.getInetAddress().getHostName() + ":"
		+ this.socket.getPort();
    }

    public String getHost() {
        logger.debug("Connection:getHost: called");
    	return this.socket.getInetAddress().getHostName();
    }

    public int getPort() {
        logger.debug("Connection:getPort: called");
    	return this.socket.getPort();
    }

    /**
     * Set and cleared by Endpoint when it adopts or drops this connection.
     */
    void setEndpoint(Endpoint _endpoint) {
        logger.debug("Connection:setEndpoint: called");
        this.endpoint = _endpoint;
    }

    Endpoint getEndpoint() {
        return this.endpoint;
    }

    /**
     * Drops one application reference and always one system reference too. When the application
     * count hits 0 the socket is closed; for example, a fresh connection (1) given one
     * incrRefCount (2) closes on the second decrRefCount.
     */
    @Override
    public synchronized void decrRefCount(String refname){
        this.appRefCount--;
        if(this.appRefCount == 0){
            DebugSleep.DEBUG_SLEEP("AP_D15689_3", 2000);
            logger.debug("Connection Reference Count has reached 0: Attempting close");
            this.close();
        }
        this.decrSystemRefCount(refname);
        logger.debug("Connection: " + rcName + ": Decreasing Reference Count: " + refname + " - app = " + this.appRefCount + ", sys = " + super.getRefCount());
    }
    
    /**
     * Each application reference also takes a system reference, so here both counts move together.
     */
    @Override
    public synchronized void incrRefCount(String refname){
        this.incrSystemRefCount(refname);
        this.appRefCount++;
        logger.debug("Connection: " + rcName + ": Increasing Reference Count: " + refname + " - app = " + this.appRefCount + ", sys = " + super.getRefCount());
    }
    
    /**
     * These change only the superclass count and leave the application count and the socket alone;
     * Endpoint uses them for its own hold.
     */
    public synchronized void decrSystemRefCount(String refname){
        super.decrRefCount(refname);
    }
    
    public synchronized void incrSystemRefCount(String refname){
        super.incrRefCount(refname);
    }
    
    /**
     * Sets closed and wakes every thread waiting in waitForClose.
     */
    protected synchronized void hasClosed(){
        this.closed = true;
        this.notifyAll();
    }
    
    /**
     * Waits on this object's monitor until hasClosed runs; interrupts are swallowed and the wait
     * resumes.
     */
    public synchronized void waitForClose(){
        while(!this.closed){
            try {
                this.wait();
            } catch (InterruptedException ie) {}
        }
    }
    
}
