/*
 * Wraps a socket connection that first sends a fixed preamble and then carries length-prefixed
 * message frames alongside a few RPC requests. The constructor starts this object's run loop on
 * the thread pool; run calls readJob and, if it returns true, readMessages. readMessages assembles
 * frames into a partial Message and hands it to a ref-counted sender proxy whenever the input runs
 * short. Every write (preamble, ping, message) holds the socket output stream lock. Proxies are
 * swapped under the object monitor, and getRefCountedSender blocks there while a sender is
 * pending. connectSender and connectReceiver send an RPC, copy the results out, then switch the
 * connection to messaging.
 */
package com.raldemex.transport.rpc;

import com.raldemex.message.AlreadyConnectedException;
import com.raldemex.message.ComponentIDTuple;
import com.raldemex.message.InterruptedMessagingException;
import com.raldemex.message.Message;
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

public class MessageConnection extends Connection
{
    /**
     * Names of the RPC requests this connection answers; UNKNOWN is the fallback for any other
     * name.
     */
    public enum RequestName
    {
        getComponentIDs,
        setSingletonMessageConnection,
        UNKNOWN;
        
        /**
         * valueOf throws for any name that matches no constant, and every such failure yields
         * UNKNOWN; for example "connectSender" gives UNKNOWN here.
         */
        public static RequestName toRequestName(String requestName)
        {
            try
            {
                return RequestName.valueOf(requestName);
            }
            catch (Exception ex)
            {
                return RequestName.UNKNOWN;
            }
        }
    };
    
    private static final Logger logger = Logger.getLogger(MessageConnection.class);
    
    /**
     * Preamble bytes, UTF-8 encoded, written by negotiate and followed there by a single space.
     */
    private final byte [] messageConnectionMagic =
        StringUtil.getUTF8("ApamaMessageConnection1");
    
    /**
     * Receiver counterpart of pendingSender: set by setReceiverPending, and cleared with a notify
     * when a non-null receiver proxy arrives.
     */
    private boolean pendingReceiver = false;
        
    /**
     * While true, getRefCountedSender waits; cleared, with a notify, by setSenderProxy with a
     * non-null proxy or by setSenderPending(false).
     */
    private boolean pendingSender   = false;
    
    /**
     * Current sender proxy; this connection holds one reference on it under the name
     * "MessageConnection", and flushed messages go to it.
     */
    MessageSender_Proxy senderProxy = null;

    MessageReceiver_Proxy receiverProxy = null;

    /**
     * Message being built from incoming frames by sendMessageImpl; null when nothing is buffered,
     * and reset to null by flushMessage.
     */
    Message partMsg;
    
    /**
     * OR of the ack flags of every frame appended to partMsg since the last flush.
     */
    boolean requestAck;
    
    /**
     * Static counter that gives each connection that negotiated successfully a distinct number in
     * its name.
     */
    private static int connectionNumber = 0;
    
    private String name = null; 

    /**
     * Connects through the superclass, sends the preamble, names the connection and starts its
     * reader. If any step throws, the finally block closes the connection and the exception
     * propagates.
     */
    public MessageConnection(String host, int port)
        throws IOException
    {
        super(host, port, "MessageConnection", null);
        // Stays true until every step has succeeded, so an exception at any point leaves it set
        // and triggers close.
        boolean failed = true;

        try
        {
            logger.debug("MessageConnection(" + host + ", " + port + ") - connected");
            negotiate();
            name = "MessageCon#" + connectionNumber + " host: " + host + " port: " + port;
            ++connectionNumber;
            // Submitted last, after name is set, so the reader thread only starts on a negotiated
            // connection.
            threadPool.execute(this);
            failed = false;
        } finally
        {
            if (failed)
            {
                close();
            }
        }
    }
    
    /**
     * Resets both pending flags, then writes the preamble and a space under the output lock so the
     * bytes cannot interleave with a ping or a message.
     */
    void negotiate()
        throws IOException
    {
    	logger.debug("MessageConnection: negotiate");
        pendingReceiver = false;
        pendingSender   = false;
        
        // Transmit Message Connection Magic
        synchronized(socketOutputStream)
        {
            OutputStream wrappedOutputStream = new OutputStream(socketOutputStream);
            
            wrappedOutputStream.putBytes(messageConnectionMagic);
            wrappedOutputStream.putChar8(' ');
        }
    }

    /**
     * Reader thread body. An IOException from readJob or readMessages is logged, and the thread
     * then ends.
     */
    @Override
    public void run()
    {
        logger.info("MessageConnection:Starting to do job");
        try
        {
            try
            {

                // Firstly read job to see which connection this is
                incrSystemRefCount("MessageConnection::readjob");
                if (super.readJob())
                {
                    // And then go to readMessages
                    readMessages();
                }
            } catch (IOException e)
            {
                logger.error("MessageConnection:Error - occured reading messages or job", e);
            }
        } finally
        {
        }

        logger.debug("Name: " + name + " Terminating");
        logger.debug("MessageConnection - should die now");
    }
    
    /**
     * Reads frames until an exception ends the loop. Each frame is a 32-bit unsigned length
     * followed by that many bytes, and a zero length is a ping that is skipped. Whenever the
     * buffered input is too short for the next read, the partial message is flushed first. This
     * delivers gathered frames as soon as the input runs dry, rather than holding them until more
     * data arrives.
     */
    void readMessages()
        throws IOException
    {
        logger.debug("MessageConnection: readMessages");
        try
        {
            while (true)
            {
                // Fewer than 4 buffered bytes means getUInt32 may block, so deliver what has been
                // gathered first.
                if (connectionInputStream.available() < 4)
                {
                    flushMessage();
                }
                long length = connectionInputStream.getUInt32();
                
                // handle ping replies gracefully
                if (length > 0)
                {
                    // Lengths above 128 MiB (134,217,728 bytes) end the connection through the
                    // catch block below; this also keeps the int cast below within range.
                    if (length > (128 * 1024 * 1024))
                    {
                        logger.fatal("Got unexpectedly large message size " + length + ", will drop connection");
                        throw new Exception("Message size too large: " +length);
                    }
                    else
                    {
                        if (connectionInputStream.available() < length)
                        {
                            flushMessage();
                        }
                        // The frame body begins with a one-byte ack flag, which sendMessageImpl
                        // consumes.
                        sendMessageImpl(connectionInputStream, (int)length);

                    }
                }
            }
        } catch (Exception e)
        {
            // just in case any are left
            try
            {
                // Any exception, including a closed socket, lands here. Teardown then runs in
                // order: deliver any partial message, close the socket, fail every outstanding
                // request, notify the endpoint, mark the connection closed, then run and clear the
                // registered close callbacks.
                flushMessage();
            }
            catch (Exception e2){}

            logger.debug(
                "Caught an exception whilst attempting to read messages. Likely socket closed: ",
                e);
            
            close();
            
            synchronized (exchangeMap)
            {
                for (long key : exchangeMap.keySet())
                {
                    // Each waiting exchange gets a ResponseException with an empty value list,
                    // which transformException maps to a plain MessagingException.
                    exchangeMap.get(key).postResponse(new ResponseException("Connection Closed"));
                }
            }

            try
            {
                // Failures from the endpoint and from each callback are swallowed so the remaining
                // teardown steps still run.
                new EndpointConnectionCloseCallback().connectionClosed(this);
            }
            catch (IOException ex)
            {
            }
            
            hasClosed();
            
            for (int i = 0; i < closeCallBacks.size(); ++i)
            {
                try
                {
                    closeCallBacks.get(i).connectionClosed(this);
                }
                catch (IOException ex)
                {
                }
            }
            closeCallBacks.clear();
        }
		finally
		{
			// Runs on every exit, so hasClosed is called even if the catch block itself throws; on
			// the normal exception path it runs twice.
			hasClosed();
		}
    }
    
	/**
	 * Appends one frame to partMsg. The first body byte is the ack flag, so len drops by one
	 * before the rest is appended; a 101-byte frame appends 100 bytes. If appendStream returns
	 * false, the current message is flushed and the same frame starts a new one.
	 */
	void sendMessageImpl(InputStream in, int len) throws InterruptedException,
			MessagingException, RPCException, 
			IOException
	{
		if (partMsg == null)
		{
			partMsg = new Message(-1);
		}
		boolean frameAck = in.getBool();
		--len;
		if (!partMsg.appendStream(in, len))
		{
			flushMessage();
			// flushMessage leaves partMsg null on success, so a new message is created here.
			if (partMsg == null)
			{
				partMsg = new Message(-1);
			}
			boolean canAppend = partMsg.appendStream(in, len);
			// Checked only when assertions are enabled.
			assert canAppend;
		}
		// Applied after any flush, so the ack request travels with the message that holds this
		// frame.
		requestAck |= frameAck;
	}

	/**
	 * Hands the buffered message and the accumulated ack flag to the sender proxy, then clears
	 * both fields. The proxy is taken with an extra reference, waiting while a sender is pending,
	 * and released in finally. With no proxy an RPCException is thrown; partMsg and requestAck
	 * then keep their values, because the reset lines are skipped.
	 */
	void flushMessage() throws InterruptedException, MessagingException,
			RPCException
	{
		if (partMsg != null)
		{
			
			MessageSender_Proxy proxy = getRefCountedSender("sendMessageImpl");
			try
			{
				if (proxy == null)
				{
					logger
							.debug("MessageConnect(%p) has received sendMessage, but proxy is null");
					throw new RPCException("Not connected");
				}
				proxy.sendMessageImpl(partMsg, requestAck);
			} finally
			{
				if (Boolean.getBoolean("com.raldemex.AP_DEFECT8763"))
				{
					if (partMsg.getFirstSequenceNumber() > 97)
					{
	                    Thread.sleep(1000);
					}
				}
				if (proxy != null)
				{
					proxy.decrRefCount("sendMessageImpl");
				}
			}
		}
		requestAck = false;
		partMsg = null;
    }
    
    /**
     * Handles a peer's setSingletonMessageConnection request. Value 0 is the direction flag and
     * value 1 the peer's physical ID; the connection is registered with Endpoint and the reply has
     * an empty value list.
     */
    public Response setSingletonMessageConnectionImpl(Request req)
        throws IOException
    {
        logger.debug("MessageConnection: setSingletonMessageConnectionImpl - processing");
        boolean isReceive    = req.getValues().get(0).getBoolean();
        long    physicalId   = req.getValues().get(1).getInteger64();
        logger.debug("MessageConnection: " + this + " set singleton " + !isReceive + ", "+ physicalId);
        Endpoint.setMessageConnection(isReceive, physicalId, this);
        List<Value> vals = new ArrayList<Value>();
        return new Response(vals);
    }
        
    /**
     * Rethrows a transport exception as the messaging exception callers expect: socket and
     * response errors become MessagingException, and concurrency timeouts become the messaging
     * TimeoutException. Interrupts become InterruptedMessagingException and other IOExceptions
     * become RPCException. Any other exception is only logged, and the method returns normally.
     */
    @Override
    void transformException(Exception exception)
        throws MessagingException,
               com.raldemex.message.TimeoutException,
               com.raldemex.message.AlreadyConnectedException,
               com.raldemex.transport.rpc.RPCException
    {
        logger.debug("Transforming exception: " + exception.getMessage());

        // Tested before IOException, its superclass, so socket failures map to MessagingException
        // rather than RPCException.
        if (exception instanceof java.net.SocketException)
        {
            logger.debug("Transforming exception:Socket to Messaging: " + exception.getMessage());
            throw new MessagingException(exception.getMessage());
        }
        else if (exception instanceof java.util.concurrent.TimeoutException)
        {
            logger.debug("Transforming exception: Timeout to Messaging timeout " + exception.getMessage());
            throw new com.raldemex.message.TimeoutException(exception.getMessage());
        }
        else if (exception instanceof ResponseException)
        {
            List<Value> values =
                ((ResponseException) exception).getValues();
            // If the first value is the string "AlreadyConnectedException", the second value is
            // the conflicting physical ID. Any other first value falls through to a plain
            // MessagingException, as does a failure to read either value.
            if ((values != null) && (values.size() > 0))
            {
                try
                {
                    String type = values.get(0).getString();
                    if (type.equals("AlreadyConnectedException"))
                    {
                        throw new com.raldemex.message.AlreadyConnectedException(values
                                .get(1).getInteger64(), exception
                                .getMessage());
                    }
                } catch (IOException ioe)
                {
                    logger.error(
                        "ControlConnection:transformRequestException: Already Connected exception with bad physical ID");
                    throw new MessagingException(
                        "Actually an AlreadyConnectedException with bad name or physical ID");
                }
            }
            logger.debug("Transforming exception: Response to messaging " + exception.getMessage());
            throw new MessagingException(exception.getMessage());
        }
        else if (exception instanceof InterruptedException)
        {
            throw new InterruptedMessagingException(exception);
        }
        else if (exception instanceof IOException)
        {
            throw new RPCException(exception);
        }
        else
        {
            logger.debug("Transforming exception: No translation for " + exception.getMessage());
        }
    }

    // Type: void
    // Name: ping

    public void ping()
        throws IOException       
    {
        // Writes a zero length word, which the peer's readMessages skips, under the output lock.
        synchronized(socketOutputStream)
        {
            byte [] zerolength = new byte[4];
            
            socketOutputStream.write(zerolength);
            socketOutputStream.flush();
        }
    }

    // Type: void
    // Name: sendMessage

    public void sendMessage(final Message msg, final boolean requestAck)
        throws IOException 
    {
        logger.debug("MessageConnection: sendMessage - processing");
        // Holding the output lock keeps this message from interleaving with pings and the
        // preamble; the flush sends it at once.
        synchronized(socketOutputStream)
        {
            msg.writeToOutputStream(new OutputStream(socketOutputStream), requestAck);
            socketOutputStream.flush();
        }
    }


    // Type: ComponentIDTuple
    // Name: getComponentIDs

    public ComponentIDTuple getComponentIDs ()
        throws com.raldemex.message.TimeoutException,
               com.raldemex.message.AlreadyConnectedException,
               com.raldemex.message.MessagingException,
               com.raldemex.transport.rpc.RPCException,
               IOException 

    {
        logger.debug("MessageConnection: getComponentIDs - sending req");
        // Sends a request with no values and waits up to timeout. The reply's first two values are
        // the remote physical ID and logical ID, in that order.
        Request req = new Request("getComponentIDs", null);

        Response resp = sendRequest(req, timeout);

        long physicalId = resp.getValues().get(0).getInteger64();
        long logicalId  = resp.getValues().get(1).getInteger64();
        return new ComponentIDTuple(physicalId,logicalId);
    }
        
    /**
     * Server side of getComponentIDs: replies with this process's physical ID and then its logical
     * ID, the order the client reads them.
     */
    Response getComponentIDsImpl(Request req)
        throws IOException      
    {
        logger.debug("MessageConnection: getComponentIDsImpl - handling req");
        List <Value> vals = new ArrayList<Value>();
        ComponentIDTuple ids = Messaging.getComponentIDs();
        vals.add(new Value(ids.getPhysicalID(), true));
        vals.add(new Value(ids.getLogicalID(), true));
        return new Response(vals);
    }

    // Type: ComponentIDTuple
    // Name: connectSender

    public ComponentIDTuple connectSender(
        ComponentIDTuple senderId, 
        ControlConnection receiverCon, 
        String [] channels, 
        boolean [] disconnectSlowReceiver,
        boolean [] faultTolerantReceiver,
        boolean faultTolerantSender,
        boolean [] needsReplay,
        long [] newerThan) 
        throws IOException, 
               com.raldemex.message.AlreadyConnectedException,
               com.raldemex.transport.rpc.RPCException,
               com.raldemex.message.MessagingException,
               com.raldemex.message.TimeoutException       
    {
        // Request values: sender physical and logical IDs, three connection parameters, the
        // channel list, then the fault-tolerant-sender flag. The reply holds the receiver's two
        // IDs followed by four results, each copied into element 0 of a caller array, so every
        // array needs at least one element.
        logger.debug("MessageConnection: connectSender - sending req");
        List <Value> vals = new ArrayList<Value>();
        vals.add(new Value(senderId.getPhysicalID(), true));
        vals.add(new Value(senderId.getLogicalID(), true));
        addConnectionParameters(receiverCon, vals);
        vals.add(ControlConnection.convertFromChannelList(channels));
        vals.add(new Value(faultTolerantSender));

        Request req = new Request("connectSender", vals);
        Response resp = sendRequest(req, timeout);
        List<Value> respValues = resp.getValues();

        ComponentIDTuple retTuple = new ComponentIDTuple(
                respValues.get(0).getInteger64(), respValues.get(1)
                        .getInteger64());

        disconnectSlowReceiver[0] = respValues.get(2).getBoolean();
        faultTolerantReceiver[0] = respValues.get(3).getBoolean();
        needsReplay[0] = respValues.get(4).getBoolean();
        newerThan[0] = respValues.get(5).getInteger64();
        // Reached only after a reply has been read; an exception from sendRequest skips the
        // switch.
        switchToMessaging();
        return retTuple;
    }

    // Type: ComponentIDTuple
    // Name: connectReceiver

    public ComponentIDTuple connectReceiver(
        ComponentIDTuple receiverId, 
        ControlConnection senderCon, 
        String [] channels, 
        boolean disconnectSlowReceiver,
        boolean faultTolerantReceiver,
        boolean [] faultTolerantSender,
        boolean needsReplay,
        long newerThan) 
        throws IOException,
               com.raldemex.message.AlreadyConnectedException, 
               com.raldemex.transport.rpc.RPCException,
               com.raldemex.message.MessagingException, 
               com.raldemex.message.TimeoutException  
    {
        // Mirror of connectSender from the receiver side: sends the receiver IDs, connection
        // parameters, channels and four receiver settings. It reads back the sender's IDs and its
        // fault-tolerant flag, which goes into faultTolerantSender[0].
        logger.debug("MessageConnection: connectReceiver - sending req");
        List <Value> vals = new ArrayList<Value>();
        vals.add(new Value(receiverId.getPhysicalID(), true));
        vals.add(new Value(receiverId.getLogicalID(), true));
        addConnectionParameters(senderCon, vals);
        vals.add(ControlConnection.convertFromChannelList(channels));
        vals.add(new Value(disconnectSlowReceiver));
        vals.add(new Value(faultTolerantReceiver));
        vals.add(new Value(needsReplay));
        vals.add(new Value(newerThan, true));

        Request req = new Request("connectReceiver", vals);
        
        Response resp = sendRequest(req, timeout);
        List<Value> responseValues = resp.getValues();

        ComponentIDTuple retTuple = new ComponentIDTuple(
                responseValues.get(0).getInteger64(), responseValues.get(1)
                        .getInteger64());
        
        faultTolerantSender[0] = responseValues.get(2).getBoolean();
        
        switchToMessaging();
        return retTuple;
    }

    /**
     * Dispatches an incoming request by name to its handler; an empty name or an unknown name
     * produces a ResponseException with an empty value list. An IOException from a handler is
     * replaced by a generic ResponseException, so ResponseException is the only checked exception
     * that leaves here.
     */
    @Override
    public Response handleRequest(
        Request req, boolean[] sendSwitch) 
        throws ResponseException
    {
        logger.debug("MessageConnection: handleRequest : name = " + req.getName());
        try
        {
            List <Value> vals = new ArrayList<Value>();
            String name = req.getName();
            if (name.length() < 1)
            {
                logger.debug("MessageConnection: handleRequest : Request not recognised");
                throw new ResponseException("Request not recognised", vals);
            }

            Response response;
            switch(RequestName.toRequestName(name))
            {
                case getComponentIDs:              	
                    return getComponentIDsImpl(req);
                case setSingletonMessageConnection: 
                    response = setSingletonMessageConnectionImpl(req);
                    break;

                default:
                    throw new ResponseException("Request not recognised", vals);
            }
            return response;
        } 
        catch (ResponseException re)
        {
            logger.debug("MessageConnection: handleRequest : Caught response exception", re);
            throw re;
        }
        catch(IOException e)
        {
            logger.debug("MessageConnection: handleRequest : Caught IO exception", e);
            throw new ResponseException("Something Bad happened");
        }
    }

    /**
     * Returns the current sender proxy with one more reference taken under name, or null if none
     * is set; the caller must call decrRefCount with the same name. While a sender is pending it
     * blocks, and wait releases the monitor meanwhile.
     */
    MessageSender_Proxy getRefCountedSender(String name) throws InterruptedException
    {
        logger.debug("MessageConnection:getRefCountedSender :  name = " + name);
        synchronized(this)
        {
            while(pendingSender)
            {
                // The while loop rechecks the flag after each wakeup, because a notify from the
                // receiver methods or a spurious wakeup can also end the wait.
                wait();
            }
            
            if (senderProxy != null)
            {
                senderProxy.incrRefCount(name);
            }
            return senderProxy;
        }
    }
    
    /**
     * Swaps the receiver proxy, dropping this connection's reference on the old one and taking one
     * on the new one. Passing null only releases the old proxy and leaves pendingReceiver
     * unchanged.
     */
    public void setReceiverProxy(MessageReceiver_Proxy proxy)
    {
        logger.debug("MessageConnection:setReceiverProxy");
        synchronized(this)
        {
            if (receiverProxy != null)
            {
                receiverProxy.decrRefCount("MessageConnection");
            }
            receiverProxy = proxy;
            if (proxy != null)
            {
                proxy.incrRefCount("MessageConnection");
                // Once we have a receiver proxy, we can release
                // anyone waiting for it
                if (pendingReceiver)
                {
                    pendingReceiver = false;
                    notify();
                }
            }
        }
    }
    
    /**
     * Same swap for the sender proxy; a non-null proxy also clears pendingSender and wakes one
     * thread blocked in getRefCountedSender.
     */
    public void setSenderProxy(MessageSender_Proxy proxy)
    {
        logger.debug("MessageConnection:setSenderProxy");
        synchronized(this)
        {
            if (senderProxy != null)
            {
                logger.debug("MessageConnect "+this+":setSenderProxy + "+proxy);
                senderProxy.decrRefCount("MessageConnection");
            }
            senderProxy = proxy;
            if (proxy != null)
            {
                proxy.incrRefCount("MessageConnection");
                
                // Once we have a sender proxy, we can release
                // anyone waiting for it
                if (pendingSender)
                {
                    pendingSender = false;
                    notify();
                }
            }
        }
    }
    
    /**
     * Clearing the flag notifies one thread waiting on this monitor, whether or not a proxy is
     * set.
     */
    public synchronized void setReceiverPending(boolean isPending)
    {
        logger.debug("MessageConnection:setReceiverPending");
        pendingReceiver = isPending;
        if (!isPending)
        {
            notify();
        }
    }
    
    /**
     * Clearing the flag lets a waiting getRefCountedSender proceed even with no proxy; it then
     * returns null and flushMessage throws RPCException.
     */
    public synchronized void setSenderPending(boolean isPending)
    {
        logger.debug("MessageConnection:setSenderPending");
        pendingSender = isPending;
        if (!isPending)
        {
            notify();
        }
    }
    
    /**
     * Opens a new connection, asks the peer for its physical ID and lets Endpoint choose the
     * shared connection for that direction and peer. Only when the new connection is chosen is the
     * peer told to register it as well; otherwise the existing one is returned. The result may be
     * null.
     */
    public static MessageConnection getSingletonConnection(boolean isReceive,
                                                           String  host, 
                                                           int     port, 
                                                           String  refname) 
        throws TimeoutException, 
               AlreadyConnectedException, 
               MessagingException, 
               RPCException,
               IOException 
    {
        MessageConnection con = new MessageConnection(host, port);
        long physicalId = con.getComponentIDs().getPhysicalID();
        MessageConnection existing =
            Endpoint.getSingletonMessageConnection(isReceive, physicalId, con, refname);
        logger.debug("MessageConnection::getSingletonConnection: (" 
                     + isReceive + ", " + host + ", " + port + ", " + refname + "[" + physicalId + " - created " + con + ", returning " + existing);
        if (existing == con)
        {
            con.setSingletonMessageConnection(isReceive);
        }
        if (existing == null)
        {
        	logger.error("THERE'S NOTHING TO RETURN REALLY");
        }
        return existing;
    }

    /**
     * Sends the direction flag and this process's physical ID for the peer's
     * setSingletonMessageConnectionImpl; the empty reply is ignored.
     */
    void setSingletonMessageConnection(boolean isReceive) 
        throws TimeoutException,
               AlreadyConnectedException,
               MessagingException,
               RPCException,
               IOException 
    {
        logger.debug("MessageConnection:setSingletonMessageConnection");
        List<Value> values = new ArrayList<Value>();
        values.add(new Value(isReceive));
        values.add(new Value(Messaging.getComponentIDs().getPhysicalID(), true));
        Request req = new Request("setSingletonMessageConnection", values);

        sendRequest(req, (int)timeout);
    }

    /**
     * Appends three values: whether the control connection reaches the same component as this one,
     * then its host and port. A null control connection counts as this one, giving true, a null
     * host and port 0. Comparing physical IDs costs one getComponentIDs round trip on each
     * connection.
     */
    void addConnectionParameters(ControlConnection con,
                                 List<Value>       values) 
        throws TimeoutException,
               AlreadyConnectedException,
               MessagingException,
               RPCException,
               IOException 
    {
        logger.debug("MessageConnection:addConnectionParameters");
        String  host   = null;
        int     port   = 0;

        boolean isThisConnection = false;

        if (con != null)
        {
            long controlId = con.getComponentIDs().getPhysicalID();
            long msgId     = getComponentIDs().getPhysicalID();
            isThisConnection = controlId == msgId;
            logger.debug("isThisCon= "+isThisConnection + " , "+ controlId + ", "+msgId);

        }
        else
        {
            isThisConnection = true;
        }

        if (!isThisConnection)
        {
            // An incoming connection is rejected with MessagingException; only host and port from
            // a client-initiated one are passed on.
            if (!con.isClientInitiated)
            {
                throw new MessagingException(
                    "Cannot pass an incoming connection to a remote component");
            }
            host = con.getHost();
            port = con.getPort();
        }
        
        values.add(new Value(isThisConnection));
        values.add(new Value(host));
        values.add(new Value(port, false));
    }
    
    /**
     * Called by connectSender and connectReceiver once their reply has been read.
     */
    void switchToMessaging() throws IOException
    {
        logger.debug("MessageConnection:switchToMessaging");
        sendSwitch();
    }
}
