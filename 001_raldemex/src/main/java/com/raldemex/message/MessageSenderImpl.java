package com.raldemex.message;

import com.raldemex.transport.rpc.ControlConnection;
import com.raldemex.transport.rpc.MessageConnection;
import com.raldemex.util.Logger;
import com.raldemex.util.Mutex;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The message sending implementation singleton.
 */
public class MessageSenderImpl {
    protected static final String UTF8CHARSET = "UTF-8";

    static ConnectionCallbackInterface callbacks;

    static MessagingConnectionReaper reaper;
    static MessageSenderImpl servant;

    // Map of id -> proxy receiver.
    static final Map<Long, MessageReceiver_Proxy> receiverMap = new HashMap<Long, MessageReceiver_Proxy>();

    // Held around receiverMap updates, in addition to the receiverMap monitor.
    static final Mutex receiverMapMutex = new Mutex();
    
    static final Set<Long> pendingConnectionSet = new HashSet<Long>();
    
    protected static final Logger logger = Logger.getLogger(MessageSenderImpl.class);

    /**
     * Module initialisation.
     * Should be called once at startup.
     */
    public static void init(ConnectionCallbackInterface _callbacks,
            MessagingConnectionReaper _reaper)
    {
        callbacks = _callbacks;
        reaper = _reaper;
        servant = new MessageSenderImpl();
    }

    /**
     * Shutdown the message sender.
     * All currently connected receivers are disconnected.
     */
    public static void shutdown () 
    {
        // disconnect all remote receivers
        for (Iterator<Long> it = receiverMap.keySet().iterator(); it.hasNext();)
        {
            Long key = it.next();
            logger.info("shutdown() - Disconnecting remote receiver "+key);
            try
            {
                receiverMap.get(key).disconnect();
                logger.debug("MessageSenderImpl.shutdown() - Done disconnecting remote receiver "+key);
            }
            catch (MessagingException me)
            {
                logger.warn("MessageSenderImpl.shutdown() - Caught exception while disconnecting remote receiver "+key+": "+me.getMessage());
            }
        }
    }

    /** 
     * Returns the singleton server implementation for incoming 
     *  requests.
     */
    public static MessageSenderImpl getImplementation()
    {
        return servant;
    }

    /**
     * Begin the process of connecting to a receiver.
     * Other threads will wait until it is completed or cancelled.
     *
     * @throws AlreadyConnectedException If we already have a real receiver with this id
     */
    public static void beginPendingConnection(long id, ControlConnection controlCon,
            MessageConnection msgCon) throws MessagingException 
    {
        synchronized (receiverMap)
        {
            // A receiver that is already in the map cannot be made pending again; only ids not yet
            // connected may start a pending connection.
            if (receiverMap.get(new Long(id)) != null) {
                throw new AlreadyConnectedException(id,
                        "Already connected to this receiver");
            }

            pendingConnectionSet.add(id);
            // Either connection may be null, in which case only the pending set is updated.
            if(controlCon != null) controlCon.setReceiverPending(true);
            if(msgCon != null) msgCon.setReceiverPending(true);
        }
    }

    /**
     * Complete the process of connecting to a receiver.
     *
     * @throws MessagingException if there is no pending connection
     */
    public static void completePendingConnection(long receiverId, MessageReceiver_Proxy localReceiver)
            throws MessagingException
    {
        synchronized (receiverMap)
        {
            // Completing requires a matching begin; without one the proxy is never added to the
            // map.
            if (!pendingConnectionSet.contains(receiverId))
            {
                String msg = "MessageSemderImpl.completePendingConnection() - No pending connection for physical id "+receiverId;
                logger.warn(msg);
                throw new MessagingException(msg);
            }

            // Allocate a new connection id so that later requests can tell this connection apart.
            localReceiver.connectionId = MessageReceiver_Proxy.nextConnectionId++;
            
            // The proxy is put into the map before the id leaves the pending set, so a thread
            // woken by notifyAll always finds it in the map.
            addReceiverProxyLocked(receiverId, localReceiver);
            
            pendingConnectionSet.remove(receiverId);

            // Wake threads waiting for pending connections to finish
            receiverMap.notifyAll();
        }
    }

    /**
     * Cancel the process of connecting to a receiver.
     * @throws MessagingException if there is no pending connection
     */
    public static void cancelPendingConnection(long receiverId, ControlConnection controlCon,
            MessageConnection msgCon) throws MessagingException 
    {
        try {
            // The mutex is taken before the receiverMap monitor, the same order used by the other
            // methods that hold both, so the two locks are always acquired in one order.
            receiverMapMutex.lock();
            synchronized (receiverMap)
            {
                if (!pendingConnectionSet.contains(receiverId))
                {
                    String msg = "MessageSenderImpl.cancelPendingConnection() - No pending connection for physical id "+receiverId;
                    logger.warn(msg);
                    throw new MessagingException(msg);
                }

                // Waiters in getLockedReceiverProxy loop until the id leaves this set, so omitting
                // the remove or the notifyAll would leave them blocked.
                pendingConnectionSet.remove(receiverId);

                // notify other threads that we've finished attempting to connect.
                receiverMap.notifyAll();
            }
            // The pending flags are cleared after the monitor is released but while the mutex is
            // still held.
            if (controlCon != null)
                controlCon.setReceiverPending(false);

            if (msgCon != null)
                msgCon.setReceiverPending(false);
        } finally {
            receiverMapMutex.unlock();
        }
    }

    /**
     * Caller must hold the receiverMap monitor. The map takes its own reference to the proxy,
     * released in removeReceiverProxy; the references obtained from the two connections here are
     * released at the end of this method.
     */
    private static void addReceiverProxyLocked(long id, MessageReceiver_Proxy localReceiver)
    {
        receiverMap.put(id, localReceiver);
        reaper.addReceiver(id, localReceiver);
        
        ControlConnection con = localReceiver.getControlConnection("addReceiverProxyLocked");
        localReceiver.incrRefCount("MessageSenderImpl::receiverMap");
        con.setReceiverProxy(localReceiver);
        MessageConnection msgcon = localReceiver.getMessageConnection("addReceiverProxyLocked");
        msgcon.setReceiverProxy(localReceiver);
        
        logger.debug("MessageSenderImpl.addReceiverProxyLocked() - "+id+", "+localReceiver);
        
        con.decrRefCount("addReceiverProxyLocked");
        msgcon.decrRefCount("addReceiverProxyLocked");
    }
    
    public static void removeReceiverProxy(long id, long connectionId)
    {
        logger.debug("MessageSenderImpl.removeReceiverProxy() - starting");
        // This first lookup is made without either lock; the checks under the locks decide
        // whether removal still applies.
        MessageReceiver_Proxy receiverProxy = receiverMap.get(new Long(id));
        if (receiverProxy != null) {
            try {
                receiverMapMutex.lock();
                synchronized(receiverMap) {                     
                    // if we've already reconnected, leave it alone, just return
                    if (receiverMap.get(new Long(id)) != receiverProxy
                            || receiverProxy.connectionId != connectionId) {     
                        return;
                    }
                    
                    ControlConnection controlCon = receiverProxy.getControlConnection("removeReceiverProxy");
                    controlCon.setReceiverProxy(null);
                    
                    MessageConnection messageCon = receiverProxy.getMessageConnection("removeReceiverProxy");
                    messageCon.setReceiverProxy(null);
                    
                    reaper.removeReceiver(id);
                    // Releases the reference taken when the proxy was added to the map.
                    receiverProxy.decrRefCount("MessageSenderImpl::receiverMap");
                    receiverMap.remove(new Long(id));
                    
                    controlCon.decrRefCount("removeReceiverProxy");
                    messageCon.decrRefCount("removeReceiverProxy");
                }
            } finally {
                receiverMapMutex.unlock();
            }
        }
        logger.debug("MessageSenderImpl.removeReceiverProxy() - done");
    }
    
    public static void disconnectReceiver(long id, long connectionId, boolean clean, String message)
      throws MessagingException 
    {
        disconnectReceiver(id, connectionId, clean, message, true);
    }
    
    /**
     * Disconnect a receiver and clean up its corresponding local
     * receiver proxy.
     *
     * @param id the physical ID of the receiver
     * @param connectionId the connection id to match, or 0 to match any
     * @param clean signals whether this was a clean disconnect
     * @param message if clean is true then contents are a message string, 
     *                otherwise a exception class name and message.
     * @param remoteAsWell whether to call the remote disconnect()
     * @throws MessagingException if disconnection has been refused
     */
    public static void disconnectReceiver(long id, long connectionId, boolean clean, String message, boolean remoteAsWell)
            throws MessagingException 
    {
        MessageReceiver_Proxy localReceiver = null;
        Long keyId = new Long(id);
        
        if (logger.debugEnabled()) {
            logger.debug("MessageSenderImpl.disconnectReceiver() - remote Physical id: " 
                + id + ", clean: " + clean + ", message: \"" + message 
                + "\", remoteAsWell: " + remoteAsWell);
        }
        
        // put a pending disconnect in, remove lock and then wait.
        try {
            receiverMapMutex.lock();
            synchronized (receiverMap)
            {
                if (!receiverMap.containsKey(keyId))
                {
                    String msg = "The receiver was not already connected to this sender";
                    logger.warn("MessageSenderImpl.disconnectReceiver - " + msg);
                    throw new MessagingException(msg);
                }
                localReceiver = receiverMap.get(keyId);
                // The extra reference keeps the proxy usable after the locks are dropped for the
                // quiesce; every return and throw below releases it.
                localReceiver.incrRefCount("disconnectReceiver");
                if (connectionId != 0 && localReceiver.connectionId != connectionId)
                {
                    String msg = "The receiver has already re-connected to this sender";
                    logger.warn("MessageSenderImpl.disconnectReceiver - " + msg);
                    if (localReceiver != null)
                        localReceiver.decrRefCount("disconnectReceiver");
                    throw new MessagingException(msg);
                }
                
                // Another thread is already disconnecting this receiver, so this call drops its
                // reference and returns quietly.
                if (localReceiver.m_pendingDisconnect) {
                    localReceiver.decrRefCount("disconnectReceiver");
                    return;
                }
                
                localReceiver.m_pendingDisconnect = true;
            }
        } finally {
            receiverMapMutex.unlock();
        }
        
        // Wait for the receiver to quiesce
        localReceiver.quiesce();
            
        try {
            receiverMapMutex.lock();
            synchronized(receiverMap) {
                // check that we're still the receiver
                if (localReceiver != receiverMap.get(keyId)) {
                    localReceiver.decrRefCount("disconnectReceiver");
                    return;
                }
            
                removeReceiverProxy(id, localReceiver.connectionId);
            }
        } finally {
            receiverMapMutex.unlock();
        }
        
        try
        {
            // let the client know we're disconnecting.
            callbacks.receiverDisconnected(localReceiver, 
                    localReceiver.getComponentIDs(), clean, message);
        }
        catch (MessagingException me)
        {
            // Client refused disconnection.
            localReceiver.decrRefCount("disconnectReceiver");
            
            String msg = "Caught unknown exception in client disconnection callback "
                + me.getMessage();
            logger.warn("MessageSenderImpl.disconnectReceiver() - " + msg);
            if (logger.debugEnabled()) {
                StringWriter sw = new StringWriter();
                me.printStackTrace(new PrintWriter(sw));
                logger.debug(sw.toString());
            }
            throw me;
        }

        // False when the remote side started the disconnect, as in the instance method below.
        if (remoteAsWell) 
        {
            logger.debug("MessageSenderImpl.disconnectReceiver() - calling localReceiver.disconnect()...");
            localReceiver.disconnect(clean, message);
        }
        
        localReceiver.decrRefCount("disconnectReceiver");
    }
    
    public static MessageReceiver_Proxy getLockedReceiverProxy(long id) {
        synchronized (receiverMap) {
            // Callers block while a connection for this id is in progress, so they see either
            // the completed proxy or no entry at all.
            while (pendingConnectionSet.contains(id)) {
                try { 
                    receiverMap.wait(); 
                } catch (InterruptedException ie) {}
            }
        }
        try {
            receiverMapMutex.lock();
            synchronized (receiverMap) {
                if (receiverMap.containsKey(new Long(id))) {
                    MessageReceiver_Proxy receiver = receiverMap.get(new Long(id));
                    // The proxy is returned locked; the caller is responsible for unlocking it.
                    receiver.lock();
                    return receiver;
                }
            }
        } finally {
            receiverMapMutex.unlock();
        }
        // Null when no receiver with this id is connected.
        return null;
    }
    
    /**
     * Connect a client to receive our messages.
     *
     * If the connection succeeds, we know 
     *        * the other end's logical and physical ID
     *        * the channel subscription
     *
     * @param channels byte encoding of channels
     */
    public ComponentIDTuple connectReceiver(long receiverId, long logicalId,
            ControlConnection c_con, MessageConnection msg_con,
            byte[][] channels, boolean disconnectSlowReceiver, boolean faultTolerantReceiver,
            boolean[] faultTolerantSender, boolean needReplay, long newerThan) 
    throws MessagingException, AlreadyConnectedException 
    {
        MessageReceiver_Proxy localReceiver = null;

        try {
            receiverMapMutex.lock();
            synchronized (receiverMap)
            {
                if (receiverMap.containsKey(new Long(receiverId)))
                {
                    String msg = "The receiver is already connected to this sender";
                    logger.warn("MessageSenderImpl.connectReceiver() - " + msg);
                    throw new AlreadyConnectedException(receiverId, msg);
                }
                
                // A connection for this receiver is already pending; return our ids without starting another.
                if (pendingConnectionSet.contains(receiverId))
                    return getComponentIDs();

                pendingConnectionSet.add(receiverId);
                
                ComponentIDTuple localIds = new ComponentIDTuple(receiverId, logicalId);

                try {
                    localReceiver = new MessageReceiver_Proxy(c_con, msg_con, null, localIds);
                    // message senders will want strings, not byte[]s
                    String[] localChannels = new String[channels.length];
                    for (int i = 0; i < channels.length; i++)
                    {
                        // Uses the platform default charset, not UTF8CHARSET.
                        localChannels[i] = new String(channels[i]);
                    }
                    
                    // Tell application of connection.
                    MessageSenderInterface sender = callbacks.receiverConnected(
                            localReceiver, localIds, localChannels, 
                            disconnectSlowReceiver, faultTolerantReceiver, faultTolerantSender,
                            needReplay, newerThan);

                    // Attach sender and get sender details ready to send back to receiver
                    localReceiver.setSenderCallback(sender);

                    // Called while this thread already holds the receiverMap monitor, which is
                    // reentrant.
                    completePendingConnection(receiverId, localReceiver);

                    return getComponentIDs();
                 } catch (AlreadyConnectedException ace) {
                    String msg = "Client refused connected: " + ace.getMessage();
                    logger.warn("MessageSenderImpl.connectReceiver() - " + msg);
                    try
                    {
                        cancelPendingConnection(receiverId, null, null);
                    }
                    catch (MessagingException e2)
                    {
                        logger.warn("MessageSenderImpl.connectReceiver() - exception calling cancelPendingConnection", e2);
                    }
                    throw new AlreadyConnectedException(receiverId, msg);
                }
                catch (MessagingException me)
                {
                    localReceiver = null;
                    // Client refused connection
                    String msg = "Client refused connected: " + me.getMessage();
                    logger.warn("MessageSenderImpl.connectReceiver() - " + msg);
                    try
                    {
                        // Removes the pending entry so that waiters for this id are woken and a
                        // later connect can proceed.
                        cancelPendingConnection(receiverId, null, null);
                    }
                    catch (MessagingException e2)
                    {
                        logger.warn("MessageSenderImpl.connectReceiver() - exception calling cancelPendingConnection", e2);
                    }
                    throw new MessagingException(msg);
                } finally {
                    if (localReceiver != null) {
                        // Releases the reference held since construction; on success the map holds
                        // its own.
                        localReceiver.decrRefCount("this");                
                    }
                }
            }
        } finally {
            receiverMapMutex.unlock();
        }
    }    

    /**
     * Disconnect the given receiver, if the connection still exists. 
     *
     * This request can be denied by the client application, which will
     * throw back an exception detailing the reason why disconnection has
     * been denied.
     *
     * @param receiverId the physical ID of the receiver
     * @param clean signals whether this was a clean disconnect
     * @param reason if clean is true then contents are a message string, 
     *                otherwise a exception class name and message.
     * @throws MessagingException if disconnection has been refused
     */
    public void disconnectReceiver(long receiverId, boolean clean, byte[] reason)
            throws MessagingException 
    {
        try
        {
            // A connectionId of 0 matches any connection, and the remote disconnect is skipped
            // because the request came from the remote side.
            disconnectReceiver(receiverId, 0, clean, new String(reason), false);
        }
        catch (MessagingException me)
        {
            logger.warn("MessageSenderImpl.disconnectReceiver() - "+me.getMessage());
            throw me;
        }
    }

    private ComponentIDTuple getComponentIDs()
    {
        return Messaging.getComponentIDs();
    }
}
