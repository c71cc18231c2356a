package com.raldemex.correlator.corba;

import com.raldemex.EngineException;
import com.raldemex.message.AlreadyConnectedException;
import com.raldemex.message.ComponentIDTuple;
import com.raldemex.message.EventDemultiplexer;
import com.raldemex.message.EventMessage;
import com.raldemex.message.EventSeq;
import com.raldemex.message.Message;
import com.raldemex.message.MessageReceiverInterface;
import com.raldemex.message.MessageSenderInterface;
import com.raldemex.message.Messaging;
import com.raldemex.message.MessagingException;
import com.raldemex.transport.rpc.ControlConnection;
import com.raldemex.util.DebugSleep;
import com.raldemex.util.Logger;
import com.raldemex.util.Mutex;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Server-side receiver shared by every supplier connected to the same sender; messages are fanned
 * out by channel through the demultiplexer.
 */
public class SharedReceiver implements MessageReceiverInterface {

    // need to demultiplex these messages to authorized users
    private EventDemultiplexer m_demultiplexer = null;

    // record the clients we have currently listening to this receiver
    private Set<MessagingEventSupplier> m_suppliers = new HashSet<MessagingEventSupplier>();

    private ComponentIDTuple localIds = null;

    /**
     * Held across a disconnect so that a connect racing with it can wait for it to finish before
     * retrying.
     */
    private static Mutex remoteDisconnectsMutex = new Mutex();

    protected MessageSenderInterface m_serverSender = null;

    protected boolean m_faultTolerantSender;

    public boolean getFaultTolerantSender() {
        return m_faultTolerantSender;
    }

    /**
     * Record the active connections from receiver ids to sender ids (both server side)
     * 
     * In the session case the sender and receiver ids are not generally the same, so it is
     * important to record that mapping for a later remote disconnect to be able to find the
     * receiver.
     * 
     * The map here records the sender physical id -> local receiver object
     */

    private static Map<Long, SharedReceiver> receiverMap = new HashMap<Long, SharedReceiver>();

    /** logging support */
    protected static Logger logger = Logger.getLogger(SharedReceiver.class);

    public static SharedReceiver connect(ControlConnection control,
            MessagingEventSupplier supplier, String[] channels, boolean disconnectSlow) throws MessagingException {

        // Holding the map lock for the whole attempt stops two connects from both creating a
        // receiver for the same sender.
        synchronized (receiverMap) {
            // Limits how many times a connect waits for a pending remote disconnect before giving
            // up.
            int token_attempts = 3;

            do {
                SharedReceiver receiver = new SharedReceiver();
                MessageSenderInterface serverSender;

                // Used when no channels are given, so the supplier is registered under the empty
                // channel name.
                String[] serverChannels = { "" };

                try {
                    // Locked so no message or disconnect can use the receiver until its sender and
                    // demultiplexer are set.
                    synchronized (receiver) {
                        Messaging.ConnectSenderStatus status = new Messaging.ConnectSenderStatus();
                        serverSender = Messaging.connectReceiverToSender_TCP(control,
                                receiver, null, disconnectSlow, false, false, 0L, status);
                        receiver.m_faultTolerantSender = status.faultTolerant;

                        // Clear out any existing channels being sent to this sender
                        serverSender.removeAllChannels();

                        // Must come before addChannels, because setSender creates the
                        // demultiplexer.
                        receiver.setSender(serverSender);

                        if (channels == null || channels.length == 0) {
                            receiver.m_demultiplexer.addChannels(supplier, serverChannels);
                        } else {
                            receiver.m_demultiplexer.addChannels(supplier, channels);
                        }

                        receiver.m_suppliers.add(supplier);
                        // Keyed by the sender's physical id, which later disconnects use to find
                        // this receiver.
                        receiverMap.put(
                                new Long(status.senderIDs.getPhysicalID()),
                                receiver);

                    }
                    return receiver;

                } catch (AlreadyConnectedException ace) {
                    SharedReceiver existingRcvr = null;
                    try {
                        // The sender is already connected, so the supplier joins the existing
                        // receiver for that id.
                        existingRcvr = getByPhysicalID( ace.getPhysicalID());
                    } catch (MessagingException me) {
                        // Token disconnects are on a background thread which may not have gotten
                        // to us yet
                        if (token_attempts > 0) {
                            token_attempts--;
                            // Wait for any pending remote disconnect to finish
                            remoteDisconnectsMutex.lock();
                            remoteDisconnectsMutex.unlock();
                            continue;
                        }
                        throw me;
                    }
                    logger.debug("SharedReceiver.connnect() - AlreadyConnected");
                    synchronized (existingRcvr) {
                        if (channels == null || channels.length == 0) {
                            existingRcvr.m_demultiplexer.addChannels(supplier, serverChannels);
                        } else {
                            existingRcvr.m_demultiplexer.addChannels(supplier, channels);
                        }
                        existingRcvr.m_suppliers.add(supplier);
                        return existingRcvr;
                    }
                }
            } while (true);
        }
    }

    /**
     * Cleanup after a sender disconnects.
     * 
     * This method is called by the internal remote disconnect logic.
     * 
     * @param sender
     *            the sender that disconnected
     */
    public static void senderDisconnected(MessageSenderInterface sender, boolean cleanDisconnect, String reason) {
        logger.debug("SharedReceiver.senderDisconnected()");
        ComponentIDTuple ids = sender.getComponentIDs();

        SharedReceiver receiver = null;
        synchronized (receiverMap) {
            logger.debug("SharedReceiver.senderDisconnected() - GOT lock on receiverMap");
            try {
                
                // No entry means a disconnect for this id was already handled.
                if (null == (receiver = receiverMap.get(ids.getPhysicalID()))) {
                    logger.debug("SharedReceiver.senderDisconnected() - The sender was already disconnected");
                    return;
                }

                // A stale sender from an earlier connection with the same id must not tear down
                // the current receiver.
                if (sender != receiver.m_serverSender) {
                    logger.debug("SharedReceiver.senderDisconnect() - Ignoring disconnect for a previous connection ("
                            + sender + "!=" + receiver.m_serverSender + ")");
                    return;
                }

                // remove the link between the sender and receiver
                receiverMap.remove(new Long(ids.getPhysicalID()));
            } finally {
                logger.debug("SharedReceiver.senderDisconnected() - RELEASING lock on receiverMap");
            }
        }
        // Runs outside the map lock so supplier callbacks cannot block other connects and
        // disconnects.
        receiver.remoteDisconnect(sender, ids, cleanDisconnect, reason);
    }

    static boolean isConnected(long id) {
        try {
            // This will throw an exception if it cannot find the connection
            return getByPhysicalID(id) != null;
        } catch (MessagingException e) {
            return false;
        }
    }

    /**
     * Throws rather than returning null when the id is absent.
     */
    private static SharedReceiver getByPhysicalID(long id) throws MessagingException {
        Long lid = new Long(id);
        synchronized (receiverMap) {
            if (receiverMap.containsKey(lid)) {
                return receiverMap.get(lid);
            }
        }
        throw new MessagingException(
                "SharedReceiver.getByPhysicalID() - Internal error: Unable to find existing connection");
    }

    private SharedReceiver() {
        // on the server-side we don't need the IDs of the receivers
        // they are not used anywhere.

        // do need to create them though.
        long id = ComponentIDTuple.generatePhysicalID();
        localIds = new ComponentIDTuple(id, id);
    }

    @Override
    public void sendMessage(Message message) throws MessagingException {
        sendMessage(message, false);
    }
    
    /**
     * Implementation of  {@link MessageReceiverInterface#sendMessage(Message , boolean requestAck)}
     * which ignores requestAck.
     */
    @Override
    public synchronized void sendMessage(Message message, boolean requestAck) throws MessagingException {

        // demultiplex the messages as necessary and send to our registered
        // receivers
        if (m_demultiplexer == null) {
            // This shouldn't happen since a receiver is connected in first
            logger.error("SharedReceiver.sendMessage() - Internal error: SharedReceive.sendMessage with uninitialized demultiplexer");
        }

        // message can be explicit event sequence
        // or single events can also come in

        // sending of event sequences to multiple channels
        // - treat as multiple events with the associated SN modifications

        if (message.getType() == Message.MESSAGETYPE_SEND_EVENTS) {
            // Sequences of one event, and non-zero message types, go straight to the
            // demultiplexer.
            if (message.getEventSeq().getNumber() > 1) {
                EventSeq evSeq = message.getEventSeq();
                
                EventMessage[] evmsgs = evSeq.getEventMessages();

                boolean needSplit = false;

                // Compare the first channel with the other channels
                String firstChannel = evmsgs[0].getChannel();
                for (int i = 1; i < evSeq.getNumber(); i++)
                {

                    //Events on different channel
                    if (!firstChannel.equals(evmsgs[i].getChannel())) {
                        needSplit = true;
                        break;
                    }
                }

                // If every event is on the same channel, just send it
                if (!needSplit) {
                    m_demultiplexer.sendMessage(message);
                    return;
                }
                
                // Splits the sequence into runs of consecutive events on one channel, each with
                // its own first sequence number. E.g. channels A,A,B,A with first SN 10 give runs
                // (10,2), (12,1), (13,1).
                long firstSN = message.getFirstSequenceNumber();
                int firstIdx = 0;
                int count = 1;
                // The loop ends once firstIdx passes the last event, since count is reset to 1
                // after each run.
                do {
                    // Create sub-sequences for each set of events on the
                    // same channel.
                    
                    int nextEvent = firstIdx + count;
                    
                    //If the next event in the sequence is either beyond the length of the sequence
                    //or is not on the same channel as the current sequence
                    if (nextEvent >= evSeq.getNumber() || !evmsgs[nextEvent].getChannel().equals(firstChannel)){
                        Message submsg = new Message(firstSN, new EventSeq(evSeq,
                                firstIdx, count));
                        m_demultiplexer.sendMessage(submsg);
                        
                        //Start again from there
                        firstIdx += count;
                        firstSN = firstSN + count;
                        count = 1;
                        
                        //And get the channel of the next event to use
                        if (nextEvent < evSeq.getNumber()){
                            firstChannel = evmsgs[nextEvent].getChannel();
                        }
                        
                    }else{
                    	// The next event in the sequence was on the
                        // same channel as the one previously seen
                        ++count;
                    }
                } while (firstIdx + count <= evSeq.getNumber());
                return;

            }
        }

        m_demultiplexer.sendMessage(message);

    }

    @Override
    public ComponentIDTuple getComponentIDs() {
        return localIds;
    }

    protected void sendAck(MessagingEventSupplier supplier, long lastSequenceNumber) throws MessagingException {

        if (logger.debugEnabled()) {
            logger.debug("SharedReceiver.sendAck( " + supplier + ", " + lastSequenceNumber + " )");
        }
        
        m_demultiplexer.sendAck(supplier, lastSequenceNumber);
    }

    private void setSender(MessageSenderInterface serverSender) {
        m_serverSender = serverSender;
        m_demultiplexer = new EventDemultiplexer(serverSender);
    }

    /**
     * Disconnects an event supplier, removing it from this receiver.
     * 
     * If the last one gets removed the receiver itself is disconnected.
     * 
     * @param supplier
     *            the supplier
     * @throws MessagingException 
     */
    protected void disconnectEventSupplier( MessagingEventSupplier supplier ) throws MessagingException {
        logger.debug("SharedReceiver.disconnectEventSupplier()");
        synchronized (this) {
            try {
                m_demultiplexer.disconnect(supplier);
            } catch (MessagingException me) {
                logger
                        .debug("SharedReceiver.disconnectEventSupplier() - Caught MessagingException while disconnecting from demultiplexer: "
                                + me.getMessage());
                if (System.getProperty("com.raldemex.AP_DEFECT14754_TEST") != null) {
                    // We are testing that the back-end can disconnect already disconnected clients
                    throw me;
                }
            }
            m_suppliers.remove(supplier);
        }
        boolean cleanup = false;
        // Lock order is map then receiver, the same as in connect.
        synchronized (receiverMap) {
            synchronized (this) {
                if (m_suppliers.isEmpty()) {
                    // the sender connection rundown has no means to remove us from the list
                    // of sender connections to disconnect so we need to do this manually
                    cleanup = true;
                    // The map is keyed by Long, so removing by this receiver matches no entry; the
                    // removal by physical id below is what unlinks it.
                    receiverMap.remove(this);

                    // remove the sender entry if there are no active receivers
                    ComponentIDTuple ids = m_serverSender.getComponentIDs();
                    Long lid = new Long(ids.getPhysicalID());
                    if (null == receiverMap.remove(lid)) {
                        logger.info( "SharedReceiver.disconnectEventSupplier() - failed to remove a sender with PhysicalID " + lid + " from the receiverMap - not found.");
                    }
                }
            }

            // Taken before releasing the map lock so a concurrent connect that finds the entry
            // gone waits until the disconnect finishes.
            remoteDisconnectsMutex.lock();
        }
        try {
            if (cleanup) {
                try {
                    DebugSleep.DEBUG_SLEEP("AP_D16107", 1000L);
                    
                    Messaging.disconnectReceiverFromSender(this,
                            m_serverSender);
                } catch (MessagingException me) {
                    logger
                    .warn("SharedReceiver.disconnectEventSupplier() - Caught MessagingException while calling Messaging.disconnectReceiverFromSender()."
                            + " Detail: " + me.getMessage());
                }
            }    
        } finally {
            remoteDisconnectsMutex.unlock();
        }
        
        logger.debug("SharedReceiver.disconnectEventSupplier() - Done");
    }

    /**
     * Remove the receiver and sender specified and disconnect all the receiver's suppliers.
     * 
     * @param sender
     *            the server sender being disconnected
     */
    private void remoteDisconnect(final MessageSenderInterface sender,
            final ComponentIDTuple ids, final boolean cleanDisconnect, final String reason) {
        logger.debug("SharedReceiver.remoteDisconnect()");
        MessagingEventSupplier supplier = null;
    
        // Removes one supplier per pass under the lock, then notifies it with the lock released,
        // until none remain.
        do {
            synchronized (this) {
                if (m_suppliers.size() > 0) {
                    Iterator<MessagingEventSupplier> itr = m_suppliers.iterator();
                    supplier = itr.next();
                    logger.debug("SharedReceiver.remoteDisconnect() - disconnecting receiver id "
                            + supplier.getComponentIDs().getPhysicalID());
                    try {
                        m_demultiplexer.removeAllChannels(supplier);
                    } catch (MessagingException me) {
                        logger
                                .debug("SharedReceiver.remoteDisconnect() - Caught MessagingException while disconnecting from demultiplexer: "
                                        + me.getMessage());
                    }
                    itr.remove();
                } else {
                    supplier = null;
                }
            }
            if (supplier != null) {
                try {
                    supplier.remoteDisconnect(reason);
                } catch (EngineException ee) {
                    logger
                            .warn("SharedReceiver.remoteDisconnect() - CaughtEngineException while disconnecting receiver: "
                                    + ee.getMessage());
                }
            }
    
        } while (supplier != null);
        logger.debug("SharedReceiver.remoteDisconnect() - Done");
    }

}
