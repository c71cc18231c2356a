package com.raldemex.message;

import com.raldemex.transport.rpc.Connection;
import com.raldemex.transport.rpc.ConnectionCloseCallback;
import com.raldemex.transport.rpc.ControlConnection;
import com.raldemex.transport.rpc.MessageConnection;
import com.raldemex.transport.rpc.RefCountedObject;
import com.raldemex.util.Logger;
import com.raldemex.util.Mutex;
import com.raldemex.util.concurrent.AutoMutex;

import java.io.IOException;
import java.util.concurrent.Semaphore;

public class MessageReceiver_Proxy 
	extends RefCountedObject 
	implements MessageReceiverInterface
{
	class MessageReceiver_Proxy_Callback implements ConnectionCloseCallback {
		public MessageReceiver_Proxy_Callback() {
			// do nothing
		}
		
		public void connectionClosed(Connection connection) throws IOException {
			if (connection instanceof ControlConnection) {
				ControlConnection controlCon = (ControlConnection)connection;
				
				// hold a reference to the receiver whilst we're disconnecting it
				try {
					// The receiver is fetched with an extra reference so it cannot be released
					// while it is being disconnected; the finally block gives that reference back
					// even if disconnecting throws.
					MessageReceiver_Proxy proxy = controlCon.getRefCountedReceiver("MR_Proxy_CloseCallback");
					
					if (proxy != null) {
						try {
							proxy.disconnectFromRemote(false, "Connection closed");
						} catch (MessagingException me) {
							logger.debug("Callback received exception disconnecting: ", me);
						} finally {
							proxy.decrRefCount("MR_Proxy_CloseCallback");
						}
					}
				} catch (InterruptedException ie) {
					logger.debug("Callback could not get receiver: ", ie);
				}
			}
		}
	}

	protected static Logger logger = Logger.getLogger(MessageReceiver_Proxy.class);
    public static final String UTF8CHARSET = "UTF-8";

    public static final long TIMEOUT_DEFAULT_VALUE = Long.getLong("com.raldemex.net.TIMEOUT_DEFAULT", 10000).longValue();

	public static final int EVENTS_PER_BATCH = 10000;

	long myPhysicalId = Messaging.ourID.getPhysicalID();
	long myLogicalId = Messaging.ourID.getLogicalID();

	long receiverPhysicalId;
	long receiverLogicalId;
	long connectionId;
	static long nextConnectionId = 1;

	// Timeout (in seconds) for this remote receiver.
	float m_timeout;

	MessageSenderInterface senderCallback;

	/**************************************************************
	 * MAXIMUM OUTSTANDING DATA TRACKING VARIABLES                * 
	 * Variables used for tracking how much unacknowledged data   *
	 * has been sent in order to detect and optionally disconnect *
	 * slow/blocked receivers.                                    * 
	 **************************************************************/
	
	/** A ring buffer used for storing a list of recently sent sequence numbers. */
    static final int RINGBUF_SIZE = 3;
	long [] m_ringBuffer = new long [RINGBUF_SIZE];

    /** m_ringBuffer[m_ringBufferPtr] is the most recent event sent. */
	int m_ringBufferPtr;

    /** How many ms between advancing m_ringBuffer by one slot */
	long m_delta;

    /** The last time we sent an event */
	long m_lastEvtSentTime;

    /** The highest sequence number that we know has been acked or naked */
	long m_highestAckError;

    /** The highest sequence number we've received an ack for */
	long m_highestAck;

    /** The highest sequence number we've sent an event for */
	long m_highestMsgSent;

    /** The number of threads blocked on waiting to acknowledgements */
	int m_blockedWaitingForAck;

    /** A semaphore on which to wait for ACKs in a blocked state */
	Semaphore m_slowBlockSemaphore = new Semaphore(0);
	
	// The following two conditions are used in order to make quiesce() synchronous. 

	/** Condition for active clients to terminate on, specifically for calls to message sender. */
	Object m_quiesceClientCondition = new Object();

	/** Condition for active calls from the CORBA API to terminate on. */
	Object m_quiesceCorbaCondition = new Object();

	/** Whether or not to disconnect receivers if they become so slow that they
	 *  do not acknowledge messages within a certain size time frame */
	boolean m_disconnectSlow;
	
	/** Whether or not unacked data should be reported by checkSlowLocked() so that it can be naked */
	boolean m_nakUnacked;

	/** Note: invariant: m_numSendNakUpcalls > 0 IFF some thread is currently sending a nak */
	int m_numSendNakUpcalls = 0;

    /** Whether disconnection is in progress */
    boolean m_pendingDisconnect;

    /** The number of threads currently active on the client side */
    int m_activeClient;

    /** The number of threads currently active on the Corba side */
    int m_activeCorba;

    /** Whether any client callbacks are active */
	boolean m_activeClientCallbacks;

	Mutex m_mutex = new Mutex();

	AsynchronousDisconnectorThread m_disconnector;

	ControlConnection controlConnection;
    MessageConnection messageConnection;

    String m_remoteProcessName = null;

    /**
     * Each call adds a reference under the given name, which the caller must release with
     * decrRefCount using the same name.
     */
    ControlConnection getControlConnection(String refname) {
    	controlConnection.incrRefCount(refname);
    	return controlConnection;
    }
    
    /**
     * Each call adds a reference under the given name, which the caller must release with
     * decrRefCount using the same name.
     */
    MessageConnection getMessageConnection(String name) {
    	messageConnection.incrRefCount(name);
    	return messageConnection;
    }
		
	/**
     * Gets the remote address of the control connection.
     * 
     * @return remote address
     */
    public String getRemoteAddress() {
    	return controlConnection.getRemoteAddress();
    }	

    public void disconnectFromRemote(boolean clean, String reason) throws MessagingException {
        MessageSenderImpl.disconnectReceiver(receiverPhysicalId, connectionId, clean, reason, false);
    }

    public void disconnect() throws MessagingException
    {
    	disconnect(true, "Other party requested disconnection");
    }
    
    public void disconnect(boolean clean, String message) throws MessagingException
    {
        logger.debug("MessageReceiver_Proxy.disconnect()");

        // Set the pending disconnect flag. This means that if any new
        // incoming calls require it, then they will fail.
        m_pendingDisconnect = true;

        try {
            // Optional delay, used to reproduce a race condition.
            if (System.getProperty("com.raldemex.AP_DEFECT8668") != null) {
                try {
                    Thread.sleep(80);
                } catch (InterruptedException e) {

                }
            }
        	
        	try {
        		// A failure to tell the remote side is only logged, so the local teardown still
        		// runs.
        		controlConnection.disconnectSender(clean, message);
        	} catch (Exception e) {
        		logger.debug("MessageReceiver_Proxy.disconnect() - caught exception from disconnectSender, but continuing disconnecting locally anyway", e);
        	}
            
            // Optional delay, used to reproduce a race condition.
            if (System.getProperty("com.raldemex.AP_DEFECT8395") != null) {                
                try {
                    System.out.println("Sleeping for 6 sec for AP_DEFECT8395");
                    Thread.currentThread().sleep(6000);
                    System.out.println("Slept for 6 sec for AP_DEFECT8395");
                } catch (Exception e) {
                    // ignore
                }
            }
  
            // quiesce also closes the message connection
            quiesce();

            // Close the MessageReceiver_Proxy connection
            messageConnection.close();

            // remove the reference MessageSender keeps to us
            MessageSenderImpl.removeReceiverProxy(receiverPhysicalId,
                    connectionId);    
            
            // remove our reference to the communicator
            controlConnection.setReceiverProxy(null);

            
        } catch(Exception e) {
            // quiesce runs again here so that waiting for active calls still happens when an
            // earlier step threw.
            logger.debug("MessageReceiver_Proxy.disconnect("+this+"): couldn't disconnect - may already be", e);
            quiesce();
        } finally {
            logger.debug("MessageReceiver_Proxy.disconnect() - Done");
        }
    }

    // Constructor:
    MessageReceiver_Proxy(ControlConnection c_con, MessageConnection m_con, MessageSenderInterface _senderCallback,
			ComponentIDTuple _receiverIDs) throws MessagingException {
		// The default timeout in milliseconds is turned into seconds; 10000 gives 10.0.
		this(c_con, m_con, _senderCallback, _receiverIDs, TIMEOUT_DEFAULT_VALUE / (float)1000);
	}
    
	// Constructor:
    MessageReceiver_Proxy(ControlConnection c_con, MessageConnection m_con, MessageSenderInterface _senderCallback,
                          ComponentIDTuple _receiverIDs, float timeoutSecs) throws MessagingException {
        super("MessageReceiver_Proxy");

        receiverPhysicalId=_receiverIDs.getPhysicalID();
        receiverLogicalId=_receiverIDs.getLogicalID();
        controlConnection = c_con;
        messageConnection = m_con;
        senderCallback = _senderCallback;
        m_timeout = timeoutSecs;
        // The process name is read before any reference is taken, so a failure here leaves the
        // connection reference counts unchanged.
        try {
            m_remoteProcessName = controlConnection.getProcessName();
        } catch(Exception E) {
            logger.debug("MessageReceiver_Proxy:init: Error getting processName", E);
            throw new MessagingException(E.getMessage());
        }
        
        // These references are given back in decrRefCount when this proxy's own count reaches
        // zero.
        controlConnection.incrRefCount("MessageReceiver_Proxy");
        controlConnection.addCallback(new MessageReceiver_Proxy_Callback());
        
        messageConnection.incrRefCount("MessageReceiver_Proxy");

        // initialise the maximum outstanding data tracking - see below
        setMaximumOutstanding(false, 10.0);

        logger.debug("MessageReceiver_Proxy.<init>() - finished constructor.");

        if (logger.debugEnabled()) {
            logger.debug("MessageReceiver_Proxy.<init>() - Member variables for debugging:");
            logger.debug("MessageReceiver_Proxy.<init>() - receiverPhysicalId: "+receiverPhysicalId);
            logger.debug("MessageReceiver_Proxy.<init>() - receiverLogicalId: "+receiverLogicalId);
            logger.debug("MessageReceiver_Proxy.<init>() - senderCallback: "+senderCallback);
            logger.debug("MessageReceiver_Proxy.<init>() - m_timeout: "+m_timeout);
        }

    }

    public float getTimeout() {
      return m_timeout;
    }
    
    public String getRemoteProcessName() {
      return m_remoteProcessName;
    }


	public void sendMessage(Message m) 
			throws MessagingException
	{
	    sendMessage(m, false);
	}
	/**
	 * This is the version of sendMessage that let's you set ackneeded...
	 * 
	 * @param localMessage
	 * @param ackNeeded
	 * @throws MessagingException
	 */
	
	public void sendMessage(Message localMessage, boolean ackNeeded) 
			throws MessagingException
	{
		boolean debugEnabled = logger.debugEnabled();
		if(debugEnabled)
			logger.debug("MessageReceiver_Proxy.sendMessage() - Sending message "+localMessage+" to receiver "+receiverPhysicalId+"/"+receiverLogicalId);

		AutoMutex am = new AutoMutex(m_mutex);
		try {
            am.lock();

            if(debugEnabled)
                logger.debug("MessageReceiver_Proxy.sendMessage() - pending disconnect = "+m_pendingDisconnect);

			if(!startRemoteLocked())	// If we're being disconnected, then just return.
				return;

			if(checkSlowLocked(false, null)) // If the remote receiver is too slow and we're disconnecting it, then return..
			{
				finishRemoteLocked();
				return;
			}

			// The loop repeats after every wake-up from the semaphore, because the slow check must
			// be made again under the lock; it leaves once startRemoteLocked reports a pending
			// disconnect.
			do {
	    			// Messages that cannot block are sent even to a slow receiver; all others wait
	    			// until the oldest ring buffer entry has been acked.
	    			if(!couldBlockLocked(localMessage) || !isSlowLocked())	// If this can't block, or the remote receiver is acking data
			   	{
					if(localMessage.getLastSequenceNumber() > m_highestMsgSent)
					{
						m_highestMsgSent = localMessage.getLastSequenceNumber();
				
						// A zero time means nothing has been sent since the tracking was reset, so
						// the clock starts here instead of advancing the ring buffer.
						if(m_lastEvtSentTime == 0)
						{
							m_lastEvtSentTime = System.currentTimeMillis();
							m_ringBuffer[m_ringBufferPtr] = m_highestMsgSent;
						} else {
							// Record in the ringbuffer the last message we've sent on
							// (and update it at the same time)
			        			isSlowLocked();
							m_ringBuffer[m_ringBufferPtr] = m_highestMsgSent;
						}
					}
			
					try
					{
						int count=0;

						if(debugEnabled)
							logger.debug("MessageReceiver_Proxy.sendMessage() - message type="+localMessage.getType()+" (send events is "+count+")");

						try {
							// The mutex is released around the network send so acks, which take
							// the same mutex, can still be handled while the send is in progress.
							am.unlock();
							messageConnection.sendMessage(localMessage, ackNeeded);
							am.lock();
							if(debugEnabled) logger.debug("MessageReceiver_Proxy.sendMessage() - finishing up");
						}
						finally
						{
							// The finally block relocks before finishRemoteLocked so the active
							// call count is always changed under the mutex, even if the send
							// throws.
							am.lock();
							finishRemoteLocked();
						}
						return;
					}
					catch(IOException ioe)
					{
						logger.warn("MessageReceiver_Proxy.sendMessage() - Caught IOException from remote receiver", ioe);
		                asyncDisconnect(false, "Caught IOException exception from sendMessage()/ sendEvents() on remote receiver");
						return;
					}
	    			}

	   			// We need to wait for an ack to have been sent.
	    			m_blockedWaitingForAck++;

	    			// The remote call is finished under the mutex, which is then released before
	    			// waiting so acks can reach sendAckLocked and release the semaphore; the call
	    			// is started again by startRemoteLocked in the loop condition.
	    			finishRemoteLocked();
	    			am.unlock();

				// Wait on the semaphore for something to be done
				try {
					m_slowBlockSemaphore.acquire();
				} catch (InterruptedException ie) {
					logger.warn("MessageReceiver_Proxy.sendMessage() - Caught InterruptedException while waiting to send events");
	
					// The lock is taken again so that the release in the finally block matches a
					// held lock.
					am.lock();
					throw new InterruptedMessagingException(ie);
				}

				// We're about to attempt to send events again, so we need to reacquire
				// the lock, and reinitialize what we know about the system
				am.lock();
			} while (startRemoteLocked());
		} finally {
			am.release();
		}
	}

    /**
     * Determines whether sending a message situation could result in blocking for acks
     * @param msg the message being sent
     * @return true if this message should only be sent if the destination is drainning acks, false otherwise 
     */
    private boolean couldBlockLocked(Message msg)
    {
        // Types 1, 2 and 6 never wait for acks; any other type waits only when it starts past the
        // highest number already sent, so a resend of sent data is never held back.
        switch (msg.getType())
        {
            case 1:
            case 2:
            case 6:
                return false;
            default:
                return msg.getFirstSequenceNumber() > m_highestMsgSent;
        }
    }

	/**
	 * Connect to a MessageReceiver. Return an object which can be
	 * used to send messages etc. The receiver is reached through the
	 * given control and message connections. The connection will be
	 * established from this local MessageSender to the remote MessageReceiver
	 * on all channels in 'channels'
	 * 
	 */
	public static MessageReceiver_Proxy connect(
	    ControlConnection c_con, 
	    MessageConnection m_con,
		MessageSenderInterface callbacks, 
		String channels[],
		boolean faultTolerantSender,
        Messaging.ConnectReceiverStatus status
		) throws MessagingException {
		
		logger.debug("MessageReceiver_Proxy.connect()");
		
		// get a message connection if none was given
		if (m_con == null){
			try{
				m_con = MessageConnection.getSingletonConnection(true,c_con.getServerHost(),
						c_con.getServerPort(),"MessageReceiver_Proxy::connect");
			}catch(Exception e){
				throw new MessagingException("Unable to get message connection: " + e, e);
			}
		}
       
        ComponentIDTuple localIds=Messaging.getComponentIDs();
        // While true, the finally block cancels the pending connection; it is cleared where no
        // pending connection was begun or where it has been completed.
        boolean cancelPending=true;
        
        try
        {   
            try {
                status.receiverIDs=c_con.getComponentIDs();
            } catch (Exception e) {
                cancelPending=false;
                throw new MessagingException("Unable to contact remote receiver.  "+
                    "This may be because this machine does not recognise the hostname of the machine the receiver is running on");
            }
        
            try {
                MessageSenderImpl.beginPendingConnection(status.receiverIDs.getPhysicalID(), c_con, m_con);
            } catch (AlreadyConnectedException ace) {
                cancelPending=false;
                throw ace;
            }
        
            /* We should never have both connections already established to
               this receiver. If so, call disconnectsender to bring us back into
               a known state. */
            try{
                if(c_con.isStillConnectedSender()){
                    c_con.disconnectSender(false, "Inconsistent connection state when about to connect");  
                }       			
            }
            catch (InterruptedMessagingException e) {
                throw e;
            }
            catch (Exception e)
            {
                logger.debug("Caught exception when disconnecting due to inconsistent state, will persevere anyway", e);
            }
       		
       		try {
       			// Fake pass-by-ref parameters
       			boolean disconnectSlowReceiver[] = new boolean[1];
       			disconnectSlowReceiver[0] = status.disconnectIfSlow;
       			boolean faultTolerantReceiver[] = new boolean[1];
       			faultTolerantReceiver[0] = status.faultTolerant;
       			boolean needsReplay[] = new boolean[1];
       			needsReplay[0] = status.needsReplay;
       			long newerThan[] = new long[1];
       			newerThan[0] = status.newerThan;
       			
                // status will be modified with the response parameters
                status.receiverIDs = m_con.connectSender(
                    localIds, 
					null, 
					channels, 
					disconnectSlowReceiver, 
					faultTolerantReceiver,
					faultTolerantSender,
					needsReplay,
					newerThan
                    );
                
                // Write results back to status
                status.disconnectIfSlow = disconnectSlowReceiver[0];
                status.faultTolerant = faultTolerantReceiver[0];
                status.needsReplay = needsReplay[0];
                status.newerThan = newerThan[0];
            }
            catch(AlreadyConnectedException ace)
            {
                logger.debug("MessageReceiver_Proxy.connect() - AlreadyConnectedException - physicalID: "+status.receiverIDs.getPhysicalID());
                throw new MessagingException("MessageReceiver_Proxy.connect() - AlreadyConnectedException - physicalID: "+status.receiverIDs.getPhysicalID());
            }
            catch(Exception se)
            {
                throw new MessagingException("Caught exception while connecting to remote receiver", se);
            }
            
            // Construct the local proxy for the remote receiver.
            MessageReceiver_Proxy localReceiver =
                new MessageReceiver_Proxy(c_con, m_con, 
                    callbacks, status.receiverIDs);

            try
            {
                // On failure the proxy's own reference is dropped so its connection references are
                // released before rethrowing.
                MessageSenderImpl.completePendingConnection(status.receiverIDs.getPhysicalID(), localReceiver);
            } catch(MessagingException me) {
                localReceiver.decrRefCount("this");
                throw me;
            }
            cancelPending=false;
            logger.debug("MessageReceiver_Proxy.connect() - Successfully connected to the receiver");
            // The reference held since construction is dropped here; the proxy stays alive through
            // the reference completePendingConnection leaves in place.
            localReceiver.decrRefCount("this");
            return localReceiver;
        }
        finally {
            // release our reference to m_con
            m_con.decrRefCount("MessageReceiver_Proxy::connect");
            if(cancelPending)
                try {
                    MessageSenderImpl.cancelPendingConnection(status.receiverIDs.getPhysicalID(), c_con, m_con);
                } 
                catch (MessagingException e) 
                {
                    logger.warn("MessageReceiver_Proxy.connect() - exception calling cancelPendingConnection", e);
                }
        }
	}

	/**
	 * Return the IDs of the remote receiver. 
	 */
	public ComponentIDTuple getComponentIDs()
	{
		return new ComponentIDTuple(receiverPhysicalId, receiverLogicalId);
	}

    /** 
     * Connect a remote sender to this receiver.
     * 
     * Both this receiver and the sender are marked as active (startRemoteLocked()) for the
     * duration of the connection attempt, and finished again before returning.
     */
    void remoteConnect(MessageSender_Proxy sender, 
                            String channels[],
                            boolean disconnectSlowReceiver,
                            boolean faultTolerantReceiver,
                            boolean faultTolerantSender)
        throws MessagingException
    {        
    	if(logger.debugEnabled()) {
    		StringBuffer channelStr = new StringBuffer();

    		channelStr.append('[');

    		for(int i=0; i<channels.length; i++)
    		{
                        channelStr.append("\""+channels[i]+"\"");
                        if(i != channels.length-1)
                            channelStr.append(',');
                                            
    		}
                channelStr.append(']');

            logger.debug("MessageReceiver_Proxy.remoteConnect() - Connecting sender "+Long.toString(sender.senderPhysicalId)+"/"+Long.toString(sender.senderLogicalId)+
                "  to receiver "+Long.toString(receiverPhysicalId)+"/"+Long.toString(receiverLogicalId)+" on channels "+channelStr.toString());
    	}

        // Make sure the sender is not going to disconnect on us, at least until
        // after this connection attempt
        AutoMutex am=new AutoMutex(m_mutex);
        
        ControlConnection senderCon = null;
        try
        {
            senderCon = sender.getControlConnection("ReceiverProxy:RemoteConnect");
            if(!startRemoteLocked())
            {
                am.unlock();
                throw new MessagingException("Receiver is being in the process of being disconnected");
            }
                                
            // Only one of the two mutexes is held at a time, so this thread cannot deadlock
            // against one locking in the other order.
            am.unlock(); // Don't lock more than one thing at once
            sender.lock();

            // Make sure we're not being disconnected
            if(!sender.startRemoteLocked())
            {
                sender.unlock();

                am.lock();
                finishRemoteLocked();
                am.unlock();
               
                throw new MessagingException("Sender is being in the process of being disconnected");
            }
            sender.unlock(); // Don't lock more than one thing at once

    	        // Depending on whether we're already connected, and if we are,
            // which side is initiating, we need to try different things
            boolean alreadyConnected=false;
            boolean localDisconnectSlowReceiver[] = new boolean[1];
            localDisconnectSlowReceiver[0] = disconnectSlowReceiver;
            boolean localFaultTolerantReceiver[] = new boolean[1];
            localFaultTolerantReceiver[0] = faultTolerantReceiver;
            boolean needReplay[] = new boolean[1];
            needReplay[0] = false;
            long newerThan[] = new long[1];
            newerThan[0] = 0;
            
            // Try connecting initiating with the remote sender
            try  
            {
                controlConnection.connectSender(sender.getComponentIDs(), senderCon, 
                                                channels, localDisconnectSlowReceiver, localFaultTolerantReceiver, faultTolerantSender, needReplay, newerThan);
            }
            catch(AlreadyConnectedException e){
    		if(logger.debugEnabled()) logger.debug("MessageReceiver_Proxy.remoteConnect() - Caught AlreadyConnectedException: "+e.getMessage());
                alreadyConnected=true;
            }
            catch(MessagingException e)
            {
                logger.debug("MessageReceiver_Proxy.remoteConnect() - Caught MessagingException: " + e.getMessage());
                sender.finishRemote();
                finishRemote(); // not finished earlier, because the locking order is sender -> receiver
                throw new MessagingException("Unable to perform third-party connection: " + e.getMessage());
            }
            catch(Exception e)
            {
                logger.debug("MessageReceiver_Proxy.remoteConnect() - Caught unexpected exception: " + e.getMessage());
                sender.finishRemote();
                
                am.lock();
                asyncDisconnect(false, "Caught unknown exception attempting third-party connection: " + e.getMessage());
                finishRemoteLocked();
                am.unlock();                

                throw new MessagingException("Caught unexpected exception attempting third-party connection: " + e.getMessage());
            }

            // now do the other end...
            boolean retry = true;
            // The loop runs at most twice: if connectReceiver reports an existing connection, it
            // retries by adding the channels to that connection instead.
            while(retry)
            {
                retry = false;
                
                // Alternatively the receiver can initiate
                if(alreadyConnected)
    			// If it's already true, need to add any new channels
                    // for this to work
                {
                    /* We assume we're already connected to this sender */
                    try {
                        senderCon.addChannels(channels, controlConnection);
                    }
                    catch (MessagingException e) {
                        logger.debug("MessageReceiver_Proxy.remoteConnect() - Caught MessagingException: "+e.getMessage());
                        sender.finishRemote();
                        finishRemote();
                        throw new MessagingException("Unable to perform third-party connection: " + e.getMessage());
                    }
                    catch (Throwable e) {
                        logger.debug("MessageReceiver_Proxy.remoteConnect() - Caught unexpected exception "+e.getMessage());
                        finishRemote();
                        
                        // lock now
                        sender.lock();
                        
                        sender.finishRemoteLocked();
                        sender.asyncDisconnect(false, "Caught unknown exception attempting third-party connection");

                        sender.unlock();
                        throw new MessagingException("Caught unexpected exception attempting third-party connection");
                    }
                }
                else // if remote is not already aware of us
                {
                    try {
                        boolean localFaultTolerantSender[] = new boolean[1];
                        localFaultTolerantSender[0] = faultTolerantSender; 
                        senderCon.connectReceiver(getComponentIDs(), controlConnection, channels, disconnectSlowReceiver, faultTolerantReceiver, localFaultTolerantSender, needReplay[0], newerThan[0]);
                    }
                    catch(AlreadyConnectedException e){
                        if(logger.debugEnabled()) {
                            String msg = e.getMessage();
                            logger.debug("MessageReceiver_Proxy.remoteConnect() - Caught AlreadyConnectedException: "+msg);
                        }
                        alreadyConnected = true; // try again, this time adding the channel to our existing connection with the sender
                        retry = true;
                    }
                    catch(MessagingException e)
                    {
                        logger.debug("MessageReceiver_Proxy.remoteConnect() - Caught MessagingException: "+e.getMessage());
                        sender.finishRemote();
                        finishRemote();
                        throw new MessagingException("Unable to perform third-party connection: " + e.getMessage());
                    }
                    catch(Exception e)
                    {
                        logger.debug("MessageReceiver_Proxy.remoteConnect() - Caught unexpected exception");
                        finishRemote();
                        
                        // lock now
                        sender.lock();
                        
                        sender.asyncDisconnect(false, "Caught unknown exception attempting third-party connection");
                        sender.finishRemoteLocked();
                        sender.unlock();
      
                        throw new MessagingException("Caught unexpected exception attempting third-party connection");
                    }
                }
            }
            // finished with the sender
            sender.finishRemote();
            // and with this receiver
            finishRemote();
        } finally {
            if(senderCon!=null)
                senderCon.decrRefCount("ReceiverProxy:RemoteConnect");
            am.release();
        }
    }

	/**
	 * Marks this receiver as disconnecting, closes the message connection
	 * and waits until all active client and remote calls have finished.
	 */
	void quiesce()
    {
        logger.debug("MessageReceiver_Proxy.quiesce() - starting");
        try
        {
    		// Set the pending disconnect flag so that threads also know we're quiescing
	 	     m_pendingDisconnect=true;

            // Close the receiver connection. DO NOT REMOVE REFERENCE TO THE CONNECTION YET
    		// because some threads may still depend on it.
    		if(null!=messageConnection) {
    			messageConnection.close();
    			messageConnection.waitForClose();
    		}

            // Wait for all other threads to stop executing
            m_mutex.lock();
            // The wait is bounded at 500 ms and loops, so a notify sent between the unlock and the
            // wait only delays the check rather than blocking it forever.
            while(m_activeClient > 0)
            {
                m_mutex.unlock();
				// sleep for a bit...
				// go to sleep without a lock on m_mutex!
				synchronized (m_quiesceClientCondition) {
				    try { m_quiesceClientCondition.wait(500); }
				    catch (InterruptedException ignored) {}
				}
                m_mutex.lock();
            }

            while(m_activeCorba > 0)
            {
                m_mutex.unlock();
				// sleep for a bit...
				// go to sleep without a lock on m_mutex!
				synchronized (m_quiesceCorbaCondition) {
				    try { m_quiesceCorbaCondition.wait(500); }
				    catch (InterruptedException ignored) {}
				}
                m_mutex.lock();
            }
        } finally {
            m_mutex.unlock();
        }    
    }


    public void sendAckImpl(long lastSequenceNumber, boolean isNak, long lowestToReplay) throws MessagingException
	{
	    try {
		m_mutex.lock();
		sendAckLocked(lastSequenceNumber, isNak, lowestToReplay);
	    } finally {
		m_mutex.unlock();
	    }
	}
	
	/** Passes an ack or nak on to the sender callback. */
	public void sendAckLocked(long lastSequenceNumber, boolean isNak, long lowestToReplay) throws MessagingException
	{
		boolean debugEnabled = logger.debugEnabled();

		if(debugEnabled) logger.debug("MessageReceiver_Proxy.sendAck(" +
			 		lastSequenceNumber+
					", "+
					isNak+
					")");

                boolean send = true;
                
		if(!startClientLocked())
			return;

		// Acks go in order: one at or below the highest seen ack is not forwarded.
		if(!isNak)
		{
			if(m_highestAckError < lastSequenceNumber)
			{
				m_highestAckError = lastSequenceNumber;

				// If we're blocked waiting for events, this ack may
				// cause us to continue sending
				if(m_blockedWaitingForAck > 0 && !isSlowLocked())
				{
					while(m_blockedWaitingForAck > 0)
					{
						m_slowBlockSemaphore.release();
						m_blockedWaitingForAck--;
					}
				}
			}

			if(m_highestAck < lastSequenceNumber)
				m_highestAck = lastSequenceNumber;
			else {
                if(debugEnabled) logger.debug("MessageReceiver_Proxy.sendAckLocked("+lastSequenceNumber+", "+isNak+"), suppressing because "+m_highestAck+" >= "+lastSequenceNumber);

                send = false;
            }
		} else {            
			// Don't send a nak if we've already acked it.
			if(m_highestAck >= lastSequenceNumber) {
                if(debugEnabled) logger.debug("MessageReceiver_Proxy.sendAckLocked("+lastSequenceNumber+", "+isNak+"), suppressing because "+m_highestAck+" >= "+lastSequenceNumber);
                send = false;
            }

            // if we're already naking, then drop this nak
            if(m_numSendNakUpcalls > 0) {
                if(debugEnabled) logger.debug("MessageReceiver_Proxy.sendAckLocked("+lastSequenceNumber+", "+isNak+"), discarding (and throwing an exception) because there are "+m_numSendNakUpcalls+" threads already doing Naking, and there's no benefit to multiple Naks. The receiver will re-send the nak if necessary."); 
                finishClientLocked();
                throw new MessagingException("Discarding Nack as there is already a Nack being processed");
            }
               
        }

		// Send this ack to the sender callback...
		boolean incremented = false;
		try
		{
		    try
		    {
		        if (send) {
                    m_numSendNakUpcalls++;
                    incremented = true;

                    // The mutex is released during the callback so other calls on this proxy can
                    // proceed; m_numSendNakUpcalls stays raised to mark the call in progress.
                    m_mutex.unlock();
                    try {
                        if(debugEnabled) 
                            logger.debug("MessageReceiver_Proxy.sendAckLocked() - calling callback "+senderCallback);
                        senderCallback.sendAck(lastSequenceNumber, isNak, lowestToReplay);
                    }
                    finally {
                        m_mutex.lock();
                    }

                    m_numSendNakUpcalls--;
                    incremented = false;
		        }
		    } finally {
		        finishClientLocked();
		        // incremented is still true only if the callback threw, so the counter is lowered
		        // exactly once on every path.
		        if (incremented) m_numSendNakUpcalls--;
		    }
		} 
		catch(MessagingException ace)
		{
		    String msg = "Caught unexpected exception from sendAck() callback "+ace.getMessage();
		    logger.debug("MessageReceiver_Proxy.sendAckLocked() - "+msg, ace);

		    throw new MessagingException(msg);
		}

		if(debugEnabled) logger.debug("MessageReceiver_Proxy.sendAckLocked() - Done");
	}

    public void sendErrorImpl(long sequenceNumber, int level, String message) throws MessagingException
    {
        try {        
            m_mutex.lock();
            
            if(!startClientLocked()) return;
            
            // An error report also counts as a response for slow tracking, so it may release
            // blocked senders like an ack.
            if(m_highestAckError < sequenceNumber)
            {
                m_highestAckError = sequenceNumber;
                
                // If we're blocked waiting for events, this ack may
                // cause us to continue sending
                if(m_blockedWaitingForAck > 0 && !isSlowLocked())
                {
                    while(m_blockedWaitingForAck > 0)
                    {
                        m_slowBlockSemaphore.release();
                        m_blockedWaitingForAck--;
                    }
                }
            }
            
            try
            {
                // The mutex is released during the callback and taken again on both return paths
                // so the finally unlock is balanced; other exception types would reach the finally
                // without the lock.
                m_mutex.unlock();
                
                
                senderCallback.sendError(sequenceNumber, level, message);
                
                m_mutex.lock();
                finishClientLocked();
            } 
            catch(MessagingException ace)
            {
                m_mutex.lock();
                finishClientLocked();
                
                String msg = "Caught unexpected exception from sendError() callback";
                logger.debug("MessageReceiver_Proxy.sendErrorLocked() - "+msg);
                
                throw new MessagingException(msg);
            }
        } finally {
            m_mutex.unlock();
        }
    }

    /** Add these channels to this sender */
    public void addChannelsImpl(String[] channels) throws MessagingException
    {
        try {        
            m_mutex.lock();
            if (!startClientLocked()) return;
	    try
            {
		m_mutex.unlock();            
		
		senderCallback.addChannels(channels);
		
		m_mutex.lock();
		finishClientLocked();
            } 
            catch(MessagingException ace)
            {
		m_mutex.lock();
                finishClientLocked();
                String msg = "Caught unexpected exception from addChannels() callback";
                logger.debug("MessageReceiver_Proxy.addChannelsLocked() - "+msg);
                
                throw ace;
            }
        } finally {
	    m_mutex.unlock();
        }
    }

    /** Remove these channels from this sender */
    public void removeChannelsImpl(String[] channels) throws MessagingException
    {
        try {        
            m_mutex.lock();
            if (!startClientLocked()) return;
	    try
            {
		m_mutex.unlock();            
		
		senderCallback.removeChannels(channels);
		
		m_mutex.lock();
		finishClientLocked();
            } 
            catch(MessagingException ace)
            {
		m_mutex.lock();
                finishClientLocked();
                String msg = "Caught unexpected exception from removeChannels() callback";
                logger.debug("MessageReceiver_Proxy.removeChannelsLocked() - "+msg);
                
                throw ace;
            }
        } finally {
	    m_mutex.unlock();
        }
    }

    /** Remove all channels from this sender */
    public void removeAllChannelsImpl() throws MessagingException
    {
        try {        
            m_mutex.lock();
            if (!startClientLocked()) return;
	    try
            {
		m_mutex.unlock();            
		
		senderCallback.removeAllChannels();
		
		m_mutex.lock();
		finishClientLocked();
            } 
            catch(MessagingException ace)
            {
		m_mutex.lock();
                finishClientLocked();
                String msg = "Caught unexpected exception from removeAllChannels() callback";
                logger.debug("MessageReceiver_Proxy.removeAllChannelsLocked() - "+msg);
                
                throw ace;
            }
        } finally {
	    m_mutex.unlock();
        }
    }

    /**
     * Must be called with the mutex held; it is released for the network calls and held again on
     * return.
     */
    void pingLocked() throws MessagingException{
        if(!startRemoteLocked())
            throw new DisconnectionInProgressException("Cannot ping, disconnection in progress");
        boolean connected=false;
        try
        {
            try
            {
                m_mutex.unlock();
                controlConnection.ping();
                connected = controlConnection.isStillConnectedSender(); 
            }
            finally
            {
                m_mutex.lock();
                finishRemoteLocked();
            }
        }
        catch(InterruptedMessagingException ime)
        {
            throw ime;
        }
        catch(Exception e)
        {
            logger.debug("MessageReceiver_Proxy.ping() - "+e.getMessage());
            throw new MessagingException("Ping failed: " + e.getMessage(), e);
        } 
         
        
        if (!connected)
            throw new MessagingException("Not connected any more");
    }
    

    void setSenderCallback(MessageSenderInterface callback) {
        senderCallback = callback;
    }
    
    
    // Locking and active call tracking
    
    void lock() {
        m_mutex.lock();
    }
    void unlock() {
        m_mutex.unlock();
    }
    
    /**
     * Must be called with the mutex held; a true result must be matched by finishClientLocked.
     */
    boolean startClientLocked() {
        logger.debug("MessageReceiver_Proxy.startClientLocked() - starting");
        if (m_pendingDisconnect)
            return false;
        
        m_activeClient++;
        return true;        
    }
    void finishClientLocked() {
        logger.debug("MessageReceiver_Proxy.finishClientLocked()");
        
        m_activeClient--;
        
        // Waiters in quiesce are woken only once a disconnect is pending and the last active call
        // has ended.
        if (m_activeClient == 0 && m_pendingDisconnect)
            synchronized(m_quiesceClientCondition)
            {
                m_quiesceClientCondition.notifyAll();
            }
            
    }

    /**
     * Must be called with the mutex held; a true result must be matched by finishRemote or
     * finishRemoteLocked.
     */
    boolean startRemoteLocked() {
        logger.debug("MessageReceiver_Proxy.startRemoteLocked() - starting");
        if (m_pendingDisconnect)
            return false;
        
        m_activeCorba++;
        return true;
    }
    void finishRemote()
    {
        logger.debug("MessageReceiver_Proxy.finishRemote()");
        
        m_mutex.lock();
        finishRemoteLocked();
        m_mutex.unlock();
    }
    void finishRemoteLocked() {
        logger.debug("MessageReceiver_Proxy.finishRemoteLocked()");
           
        m_activeCorba--;

        if (m_activeCorba == 0 && m_pendingDisconnect)
            synchronized(m_quiesceCorbaCondition) 
            {
                m_quiesceCorbaCondition.notifyAll();
            }
            
    }
    
    void asyncDisconnect(boolean rollback, String reason)
    {
        asyncDisconnect(rollback, reason, true);
    }
    
    void asyncDisconnect(boolean rollback, String reason, boolean notifyRemote)
    {
        // Check if we're already disconnecting
        logger.debug("MessageReceiver_Proxy.asyncDisconnect "+reason);
        // Only the first request starts a disconnector thread; later requests are ignored while
        // m_disconnector is set.
        if(m_disconnector == null) {
                m_disconnector = new AsynchronousDisconnectorThread(this, 
                                                                    connectionId,
                                                                    rollback,
                                                                    reason,
                                                                    notifyRemote);
                m_disconnector.start();
	    }
            
    }

    boolean checkSlowLocked(boolean checkUnacked, long unackedMsg[]) {    	
        // Returns true when the receiver is being disconnected as slow, or when unackedMsg[0] was
        // filled with a number to nak.
        if (!m_disconnectSlow && !checkUnacked)
            return false;

        if (isSlowLocked() && m_disconnectSlow) {
            // we've still got some stuff waiting for an ack - i.e we're slow.
            String errmes = "The receiver has been disconnected as it is too slow (no acknowledgement for a message within " + 
                              ((m_delta * 4.0 / 1000.0)) + " seconds";
            asyncDisconnect(false, errmes, true);
            return true;
        } else if (m_nakUnacked && checkUnacked && unackedMsg != null && unackedMsg.length > 0) {
            // The slot just behind the pointer holds the number that was newest one m_delta step
            // earlier; adding RINGBUF_SIZE before the modulo keeps the index from going negative
            // when the pointer is 0.
            long recentSequenceNum = m_ringBuffer[((m_ringBufferPtr + RINGBUF_SIZE - 1) % RINGBUF_SIZE)];

            if (recentSequenceNum > m_highestAckError) {
                unackedMsg[0] = recentSequenceNum;
                return true;
            }
        }
        
        return false;
    }
    
    boolean isSlowLocked() {
        // If we have no data then definitely not slow.
        if(m_delta == 0.0 || m_lastEvtSentTime == 0.0)
            return false;

        // Now take the available data and calculate if we've still got some
        // unacknowledged data.
    boolean debugEnabled = logger.debugEnabled();
    long now = System.currentTimeMillis();
    long tdelta = now - m_lastEvtSentTime;
    
    if(tdelta > m_delta)
    {
        // Example: with m_delta 5000 ms and tdelta 12000 ms, n is 2, so the clock moves on 10000
        // ms and two slots are filled with the latest sequence number, keeping the 2000 ms
        // remainder for the next check.
        long n = tdelta / m_delta; 
        
        // Move on the time we'll start checking from by a whole
        // number of delta steps.
        m_lastEvtSentTime += n * m_delta;

        // Write the most recent sequence number into all of those slots
        long prevEntry = m_ringBuffer[m_ringBufferPtr];

        // No more than RINGBUF_SIZE slots need to be advanced, since
        // older entries would be overwritten anyway.
        if(n > RINGBUF_SIZE) n = RINGBUF_SIZE;
        while(n > 0)
        {
            m_ringBufferPtr = (m_ringBufferPtr + 1) % RINGBUF_SIZE;
            m_ringBuffer[m_ringBufferPtr] = prevEntry;

            n--;
        }
    }

    // Slow if the oldest sequence number in the buffer
    // has not been acknowledged yet.
    long oldestSequenceNum = 
        m_ringBuffer[(m_ringBufferPtr + 1) % RINGBUF_SIZE];

    if(debugEnabled)
    {
        logger.debug("MessageReceiver_Proxy.isSlowLocked() - Check for slow receiver. "+
                           "rx="+this+", "+
                           "rbptr="+m_ringBufferPtr+", "+
                           "oldestSeqnum="+oldestSequenceNum+", "+
                           "highestAck="+m_highestAckError+", "+
                           "lastSent="+m_lastEvtSentTime+", "+
                           "tdelta="+tdelta);
    }

    // A receiver counts as slow when the number that was newest about two to three m_delta periods
    // ago is still above the highest acked or naked number; with 3 slots and m_delta of half the
    // maximum time, that is roughly the configured maximum outstanding time.
    return oldestSequenceNum > m_highestAckError;
    }

    public void setMaximumOutstanding(
            boolean disconnectSlow, 
            double maxOutstandingTime /* seconds */)
    {
        setMaximumOutstanding(disconnectSlow, maxOutstandingTime, true);
    }
    
    public void setMaximumOutstanding(
            boolean disconnectSlow, 
            double maxOutstandingTime /* seconds */,
            boolean nakUnacked)
    {
        /**************************************************************
         * MAXIMUM OUTSTANDING DATA MODEL                             * 
         * Recently sent sequence numbers are stored in a ringbuffer  *
         * which is advanced by one slot every m_delta ms.  The       *
         * receiver is considered slow if the oldest sequence number  *
         * in the ringbuffer has not yet been acknowledged.           *
         **************************************************************/  
        
        // Initialise the ringbuffer to storing zeroes.  Zero as a sequence number
        // always means the same as "no event to acknowledge".
        int i;
        // Resetting the buffer and m_lastEvtSentTime means isSlowLocked returns false until the
        // next event is sent, so a change of settings never disconnects on stale data.
        for(i=0; i < RINGBUF_SIZE; i++)
            m_ringBuffer[i] = 0;

        // We haven't sent any events yet.
        m_ringBufferPtr = 0;        
        m_lastEvtSentTime = 0;

        // Set if we're disconnecting slow receivers
        m_disconnectSlow = disconnectSlow;

        // Set if we're naking unacked messages
        m_nakUnacked = nakUnacked;

        // This is the time in ms between each update of the ringbuffer: half of
        // the maximum outstanding time.
        m_delta = ((long)(maxOutstandingTime*1000) / 2) ;

    }
     
    // Reference counting: release the connections when the count reaches zero.
    
    synchronized public void incrRefCount(String refname) {
    	super.incrRefCount(refname);
    }
    
    synchronized public void decrRefCount(String refname) {
    	super.decrRefCount(refname);
    	// The connection references taken in the constructor are released once, when the last
    	// reference to this proxy goes.
    	if (super.getRefCount() == 0) {
           	if(controlConnection != null) {
           		controlConnection.decrRefCount("MessageReceiver_Proxy");
        	}
        
			if(messageConnection != null) {
				messageConnection.decrRefCount("MessageReceiver_Proxy");			
		    }
    	}
    }
}
