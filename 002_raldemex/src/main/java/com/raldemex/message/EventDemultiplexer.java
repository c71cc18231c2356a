package com.raldemex.message;

import com.raldemex.util.Logger;
import com.raldemex.util.Mutex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A MessageReceiverInterface that takes input messages and forwards them to a number of receivers,
 *  each with their own subscriptions.  Manages sequence number mapping, ensuring that each receiver
 *  receives a unique incremental (per message) set of sequence numbers.
 */
public class EventDemultiplexer implements MessageReceiverInterface {
    static class PendingMessageEntry {
        public List<Message> messages;
        public long connId;
        
        public PendingMessageEntry(List<Message> _messages, long _connId) {
            messages = _messages;
            connId = _connId;            
        }
    }
    protected static Logger logger = Logger.getLogger(EventDemultiplexer.class); 
    private MessageSenderInterface sender;
    
    List <ReceiverRecord> receivers = new ArrayList<ReceiverRecord> ();
    long lastSourceSent;  // Highest source sequence number sent
    long lastSourceAck;   // Highest source sequence number ack'd downstream
    //Highest target sequence numbers are kept inside each ReceiverRecord
    
    // Total number of events sent, over all receivers
    long numEventsSent;

    // Channels that we're currently subscribed to
    Set <String> channelSubscriptions = new HashSet<String>();
    
    // Concurrency control
    Mutex m_mutex = new Mutex ();
    
    long connId = 0;
    
    // Public methods
    
    // ---- Constructor ----
    
    /** Make a new EventDemultiplexer.
     */
    public EventDemultiplexer(MessageSenderInterface sender) {
        this.sender = sender;
        lastSourceSent = 0;
        lastSourceAck = 0;
        numEventsSent = 0;
    }
    
    /** How many receivers are connected? */
    public int getNumReceivers() {
        return receivers.size();
    }
    
    /** How many events have we sent downstream in total?
     *  (counts each event once for each downstream receiver). */
    public long getNumEventsSent() {
        return numEventsSent;
    }
    
    // ---- Method from MessageReceiverInterface ----

    public void sendMessage(Message msg,boolean requestAck) throws MessagingException {
        // Messages are collected per receiver under the lock and delivered after it is released,
        // so receiver calls never run inside the mutex.
        Map<Long,PendingMessageEntry> messages = new HashMap<Long,PendingMessageEntry>();
        m_mutex.lock();
        try {
            boolean debugEnabled = logger.debugEnabled();
            if (debugEnabled) logger.debug("EventDemultiplexer.sendMessage() - events=" + msg.events + " and receivers=" + receivers);
            
            // Type 0 is an event message
            if (msg.getType() != 0) {
                logger.debug("EventDemultiplexer.sendMessage() - Ignoring non-event message");
                return;
            }
            EventSeq events = msg.events;
            
            // Go through each receiver in turn and create an appropriate message
            for (int i=0; i<receivers.size(); i++) {
                ReceiverRecord record = receivers.get(i);
                boolean sendAll = false;
                
                // Can only just forward the entire message if they have a wildcard subscription
                if (record.wildcardCount > 0) {
                    // Hidden events only go to target if explicitly subscribed
                    sendAll = true;
                    if (record.hiddenCount == 0) {
                        for (int k=0; k<events.number; k++) {
                            if (events.events[k].hiddenChannel) {
                                sendAll = false;
                                break;
                            }
                        }
                    }
                }
                if (sendAll) {
                    // A fresh Message is made because ReceiverRecord.sendMessage rewrites its
                    // sequence numbers for this receiver.
                    record.sendMessage(new Message(msg.firstSequenceNum, msg.events), messages);
                    numEventsSent+=msg.events.number;
                } else {
                    // Have to make them from individual events
                    EventSeq eventSeq = null;            
                    long sourceFirstSequenceNumber = msg.firstSequenceNum;
                    int ri = 0;
                    
                    if (debugEnabled) logger.debug("EventDemultiplexer.sendMessage() - Got events " + events.number);
                    
                    for (int j=0; j<events.number; j++) {
                        // ri counts events in the current run; at the start of a run the run's
                        // source number is the original first number plus its offset.
                        if (ri == 0) {
                            if (eventSeq == null) eventSeq = new EventSeq(events.number);
                            sourceFirstSequenceNumber = msg.firstSequenceNum + j;
                        }
                        
                        // Process the event (hold off sending until break in subscription)
                        if (debugEnabled) logger.debug("EventDemultiplexer.sendMessage() - Comparing "+events.events[j].getChannel() + " to "+record.channelCounts);
                        // Runs of matching events become one message each; a non-matching event
                        // ends the run so every message covers a contiguous source range.
                        if ((record.wildcardCount > 0 && !events.events[j].hiddenChannel) || record.channelCounts.containsKey(events.events[j].getChannel())) {
                            eventSeq.appendEventMessage(events.events[j]);
                            ri++;
                        } else if (ri > 0) {
                            // We've had a break in receiver channel subscriptions, send this new message
                            Message message = new Message(sourceFirstSequenceNumber, eventSeq);
                            eventSeq = null;
                            record.sendMessage(message, messages);                        
                            numEventsSent+=message.events.number;
                            ri = 0;
                        }
                    }
                    
                    // Send the final message to this receiver
                    if (ri > 0) {
                        Message message = new Message(sourceFirstSequenceNumber, eventSeq);
                        record.sendMessage(message, messages);                        
                        numEventsSent+=message.events.number;
                    }
                }
            }
                    
            // Set even when no receiver took an event, so checkAck can ack past filtered events.
            lastSourceSent = msg.lastSequenceNum;
        } finally {
            m_mutex.unlock();
        }
        
        // Send the collected messages outside the lock
        for (Map.Entry<Long,PendingMessageEntry> entry : messages.entrySet()) {
            MessageReceiverInterface receiver = null;
            // Take the lock only while looking up the receiver
            try {
                m_mutex.lock();
                
                // Looked up again because the receiver list may have changed after the first lock
                // was released.
                int idx = findReceiver(entry.getKey().longValue());
                if (idx != -1) {
                    receiver = receivers.get(idx).receiver;
                    
                    // Ensure receiver has not reconnected while the receiver was being found
                    if (receivers.get(idx).connId != entry.getValue().connId) {
                        receiver = null;
                    }
                }
            } finally {
                m_mutex.unlock();
            }
                
            if (receiver != null) {
                for (Message m : entry.getValue().messages) {
                    receiver.sendMessage(m);
                }
            }
        }
        
        // Runs after delivery because lastSourceSent may have moved the minimum ack forward.
        checkAck();
    }
    
    public void sendMessage(Message message) throws MessagingException {
        sendMessage(message, false);
    }
    
    public ComponentIDTuple getComponentIDs() {
        return new ComponentIDTuple(0,0);
    }
    
    // ---- Internal methods ----
    
    private int findReceiver(MessageReceiverInterface receiver) {
        // Find the logical id of this receiver
        long id = receiver.getComponentIDs().getLogicalID();
        return findReceiver(id);
    }
    
    private int findReceiver(long id) {
        for (int i=0; i<receivers.size(); i++) {
            ReceiverRecord record = receivers.get(i);
            if (id == record.getLogicalId()) return i;
        }
        return -1;
    }
    
    /** Set the highest sequence number acknowledged for a given receiver.
     */
    public void sendAck(MessageReceiverInterface receiver, long lastSequenceNumber) throws MessagingException {
        boolean locked = true;
        
        m_mutex.lock();
        try {
            int idx = findReceiver(receiver);
            // Ack for receiver that has already disconnected.
            if (idx == -1) return;
            
            // The ack is registered on the record under the lock, so the index still names the
            // same record; locked=false stops a second unlock.
            receivers.get(idx).sendAck(lastSequenceNumber);
            
            m_mutex.unlock();
            locked = false;
        } 
        finally {
            if (locked) m_mutex.unlock();
        }
                
        checkAck();
    }
    
    /** Work out if a new upstream ACK needs to be generated, and do so if it is
     */
    private void checkAck() throws MessagingException {
        boolean locked = true;
        
        m_mutex.lock();
        try {
            // Get the minimum sequence number ACK for all receivers
            long minAck = lastSourceSent;
            for (int i=0; i<receivers.size(); i++) {
                ReceiverRecord receiver = receivers.get(i);
                if (receiver.lastSourceAck(lastSourceSent) < minAck) {
                    minAck = receiver.lastSourceAck(lastSourceSent);
                }
            }
            
            // Only ACK upstream when we get a higher value than the previous ack
            if (minAck > lastSourceAck) {
                // The lock is released around sender.sendAck so the sender call never runs while
                // holding it; the finally block unlocks only if it is held.
                m_mutex.unlock();
                locked = false;

                sender.sendAck(minAck);
                m_mutex.lock();
                locked = true;
                
                // Recorded only after the send succeeds; if sendAck throws, the value is retried
                // on the next check.
                lastSourceAck = minAck;
            }
        } finally {
            if (locked) m_mutex.unlock();
        }
            
    }
    
    /** Add some channels for a given receiver.
     */ 
    public void addChannels(MessageReceiverInterface receiver, String[] channels) throws MessagingException {
        m_mutex.lock();
        try {
            logger.debug("EventDemultiplexer.addChannels()");

            int idx = findReceiver(receiver);
            ReceiverRecord record = null;
            if (idx < 0) {
                // Create a new receiver record
                record = new ReceiverRecord(receiver, connId++);
                receivers.add(record);
            } else {
                record = receivers.get(idx);
            }
            
            // A null channel list still registers the receiver, with no subscriptions.
            if (channels == null) return;
            
            for (int i=0; i<channels.length; i++) {
                String channel = channels[i];
                logger.debug("EventDemultiplexer.addChannels() - Adding channel \""+channel+"\"");
                
                // See if this is a wildcard
                if (channel.equals("")) {
                    record.wildcardCount++;
                } else {
                    // See if this is an existing channel
                    if (record.channelCounts.containsKey(channel)) {
                        // Increment count
                        record.channelCounts.put(channel,new Integer(record.channelCounts.get(channel).intValue() + 1));
                    } else {
                        // New channel, initialize to 1
                        record.channelCounts.put(channel,new Integer(1));
                    }
                    
                    // The hidden channel is counted both as a normal channel and in hiddenCount,
                    // which gates wildcard delivery of hidden events.
                    if (channel.equals("com.raldemex.input")) record.hiddenCount++;
                }
            }
            
            // Add to subscriptions list
            sortOutSubscriptionsLocked();
        } finally {
            m_mutex.unlock();
        }
    }
    
    /** Remove some channels for a given receiver.
     *  (Must have been previously added with addChannels()).
     */
    public void removeChannels(MessageReceiverInterface receiver, String[] channels) throws MessagingException {
        m_mutex.lock();
        try {

            int idx = findReceiver(receiver);
            if (idx < 0) return; // Can't remove from non-existent Receiver
            ReceiverRecord record = receivers.get(idx);
            if (channels == null) return;
            
            for (int i=0; i<channels.length; i++) {
                String channel = channels[i];
                
                // Remove, unlike add, also treats a null channel as a wildcard; counts stop at
                // zero on unmatched removes.
                if (channel == null || channel.equals("")) {
                    // Wildcard subscription
                    if (record.wildcardCount != 0) {
                        record.wildcardCount--;
                    }
                } else {
                    // See if we can find the channel
                    if (record.channelCounts.containsKey(channel)) {
                        int value = record.channelCounts.get(channel).intValue();
                        if (value > 1) {
                            record.channelCounts.put(channel, new Integer(value-1));
                        } else {
                            record.channelCounts.remove(channel);
                        }
                        
                        if (channel.equals("com.raldemex.input") && record.hiddenCount != 0) record.hiddenCount--;
                    }
                }
            }
            
            sortOutSubscriptionsLocked();
        } finally {
            m_mutex.unlock();
        }
    }

    /** Removes all channels for a given receiver */
     public void removeAllChannels(MessageReceiverInterface receiver) throws MessagingException {
         logger.debug("EventDemultiplexer.removeAllChannels()");
         m_mutex.lock();
        try {
             
            int idx = findReceiver(receiver);
            if (idx < 0) return;
            
            ReceiverRecord record = receivers.get(idx);
             
            // Extents stay, so acks for messages already sent can still be mapped.
            record.clear();        
            sortOutSubscriptionsLocked();
        } finally {
            m_mutex.unlock();
        }
       
       logger.debug("EventDemultiplexer.removeAllChannels() - Done");
    }
    
    /** Remove a receiver entry from the list */
    public void disconnect(MessageReceiverInterface receiver) throws MessagingException {
        m_mutex.lock();
        try {
            int idx = findReceiver(receiver);
            if (idx < 0) return;
            
            // Remove the receiver from the list
            receivers.remove(idx);
                        
            sortOutSubscriptionsLocked();
        } finally {
            m_mutex.unlock();
        }
    }
    
    /** The complex routine - determines whether the existing channel subscriptions
     * are still valid and if not sets up new subscriptions.
     */
    private void sortOutSubscriptionsLocked() throws MessagingException {
        logger.debug("EventDemultiplexer.sortOutSubscriptionsLocked()"); 
        
        boolean useWildcard = false; // Does anything use a wildcard subscription
        boolean needHidden = false;    // Does anything need to receive hidden channels
        
        // Work out the sum of the subscriptions
        Set<String> neededChannels = new HashSet<String>();
        for (int j=0; j<receivers.size(); j++) {
            if (receivers.get(j).wildcardCount > 0) useWildcard = true;
            for (Iterator<String> it=receivers.get(j).channelCounts.keySet().iterator(); it.hasNext(); ) {
                String key = it.next();
                if (!neededChannels.contains(key)) neededChannels.add(key);                         
                if (key.equals("com.raldemex.input")) needHidden = true;
            }
        }

        // A wildcard replaces all named channel subscriptions, keeping only the hidden channel if
        // anyone named it.
        if (useWildcard) {
            // Process wildcard subscription state
            ensureWildcardSubscription(needHidden);
        } else {
            // Process single channel subscription state
            ensureChannelSubscription(neededChannels);
        }
    }
    
    /** Make sure wildcard is subscribed.
     */
    private void ensureWildcardSubscription(boolean needHidden) throws MessagingException {
        // Work out the list of subscriptions needed
        Set<String> newChannelSubscriptions = new HashSet<String>();
        newChannelSubscriptions.add("");
        if (needHidden) newChannelSubscriptions.add("com.raldemex.input");
        
        // Subscribe with the sender
        ensureChannelSubscription(newChannelSubscriptions);
    }
    
    /** Ensure that only the desired channels are subscribed.
     */ 
    private void ensureChannelSubscription(Set<String> newChannelSubscriptions) throws MessagingException {
        // Work out which channels to add
        Set<String> channelsToAdd = new HashSet<String>();
        for (String channel : newChannelSubscriptions) {
            if (!channelSubscriptions.contains(channel))  channelsToAdd.add(channel);
        }
        // Work out which channels to remove
        Set<String> channelsToRemove = new HashSet<String>();
        for (String channel : channelSubscriptions) {
            if (!newChannelSubscriptions.contains(channel)) channelsToRemove.add(channel);
        }
        
        // Add new subscriptions first
        if (!channelsToAdd.isEmpty()) {
            String channels[] = new String[channelsToAdd.size()];
            channelsToAdd.toArray(channels);
            sender.addChannels(channels);
        }
        
        // Then get rid of ones we need to remove
        if (!channelsToRemove.isEmpty()) {
            String channels[] = new String[channelsToRemove.size()];
            channelsToRemove.toArray(channels);
            sender.removeChannels(channels);
        }
        
        // Update channel subscriptions
        channelSubscriptions = newChannelSubscriptions;
    }
    
    
    // What we know about an individual receiver's subscriptions
    private static class ReceiverRecord {
        ReceiverRecord(MessageReceiverInterface receiver, long _connId) {
            this.receiver = receiver;
            wildcardCount = 0;
            hiddenCount = 0;
            nextTarget = 1;
            // Acks are unknown yet; target numbering starts at 1 for each connection.
            lastRealSourceAck = 0;
            logicalId = receiver.getComponentIDs().getLogicalID();
            connId = _connId;
        }
        
        MessageReceiverInterface receiver;
        int wildcardCount;      // Number of times subscribed to wildcard
        int hiddenCount;        // Number of times subscribed to hidden channel
        Map<String,Integer> channelCounts = new HashMap<String,Integer>();
        List <SequenceNumExtent> extents = new ArrayList<SequenceNumExtent>();
        long nextTarget;
        long lastRealSourceAck; 
        long logicalId; // cache of logicalid, so we don't need to create an object 
        
        // Unique id of this connection, used to detect reconnects
        long connId; 
    
        /** Is this subscription empty?
         */
        boolean empty() {
            return wildcardCount == 0 && channelCounts.isEmpty();
        }
        
        /** Send a message and update sequence number extents.
         *  @param message: source sequence numbers are updated to target sequence numbers
         */
        void sendMessage(Message message, Map<Long,PendingMessageEntry> messages) throws MessagingException {
            // Captured before renumbering so the extent below records the source range, e.g.
            // source 10..12 with nextTarget 5 becomes target 5..7.
            long sourceFirst = message.firstSequenceNum;
            long sourceLast = message.lastSequenceNum;
            if (logger.debugEnabled()) logger.debug("EventDemultiplexer$ReceiverRecord.sendMessage() - sourceFirst="+sourceFirst+", sourceLast="+sourceLast);
            
            // Update sequence numbers
            message.lastSequenceNum = message.lastSequenceNum - message.firstSequenceNum + nextTarget;
            message.firstSequenceNum = nextTarget;

            // Add a new target sequence number extent (merge if possible)
            if (!extents.isEmpty() && extents.get(extents.size()-1).getSourceAfter()==sourceFirst) {
                extents.get(extents.size()-1).length += sourceLast - sourceFirst + 1;
            } else {
                extents.add(new SequenceNumExtent(sourceFirst, nextTarget, sourceLast-sourceFirst+1));
            }
            
            // Update next target
            nextTarget += (sourceLast-sourceFirst+1);
            
            // Check to see if there is currently a pending message
            PendingMessageEntry msglist = null;
            
            // Messages for one receiver collect under its logical id in send order, tagged with
            // the connection id in force when they were queued.
            if (messages.get(logicalId) != null) {
                msglist = messages.get(logicalId);
            } else {
                msglist = new PendingMessageEntry(new ArrayList<Message>(), connId);
                messages.put(logicalId, msglist);
            }
            msglist.messages.add(message);
        }
        
        /** Register an ack from the downstream receiver.
         *  @param lastSequenceNumber Last sequence number known to have been received in target numbering
         */
        void sendAck(long lastSequenceNumber) {
            if (logger.debugEnabled()) logger.debug("EventDemultiplexer$ReceiverRecord.sendAck() - lastSequenceNumber="+lastSequenceNumber+", extents.size()="+extents.size());
            
            for (int i=0; i<extents.size(); i++) {
                SequenceNumExtent extent = extents.get(i);
                if (extent.containsTarget(lastSequenceNumber)) {
                    // Maps a target ack back to source numbering, e.g. extent source 10, target 5:
                    // ack 7 gives source 12.
                    long sourceSeq = extent.sourceFirst + (lastSequenceNumber - extent.targetFirst);
                    
                    if (logger.debugEnabled()) logger.debug("EventDemultiplexer$ReceiverRecord.sendAck() - extents["+i+"] contains target, extent.sourceFirst="+extent.sourceFirst+", extent.targetFirst="+extent.targetFirst+", extent.length="+extent.length+", calculated sourceSeq="+sourceSeq);
                    
                    // Only accept acks that advance the last real source ack;
                    // earlier extents are discarded only then
                    if (lastRealSourceAck < sourceSeq) {
                        if (logger.debugEnabled()) logger.debug("EventDemultiplexer$ReceiverRecord.sendAck() - setting lastRealSourceAck="+sourceSeq);
                        lastRealSourceAck = sourceSeq;
                        
                        // Discard anything that's earlier than this
                        if (i > 0) {
                            // Extents before the one holding the ack are fully acknowledged;
                            // removing index 0 i times drops exactly those.
                            for (int del=0; del<i; del++) {
                                extents.remove(0);
                            }
                        }
                    } else {
                        logger.debug("EventDemultiplexer$ReceiverRecord.sendAck() - ignoring ack");
                    }
                    // An ack matching no extent is ignored, with no change.
                    return;
                }
            }
        }
        
        /** Clear all current subscriptions
         */
        void clear() {
            wildcardCount = 0;
            hiddenCount = 0;
            channelCounts.clear();
            // Doesn't clear SequenceNumExtents
        }
        
        /** What is the last source sequence number acked on the receiver side for this receiver?
        *   If the last extent's final source sequence number equals the last real ack,
        *   everything has been received and lastSourceSent is returned.  Otherwise send back
        *   the last real ack we received.
         * @param lastSourceSent used to guarantee last sequence number will be acknowledged
         * downstream.
         */
        long lastSourceAck(long lastSourceSent) {
            if (extents.isEmpty()) return lastSourceSent;
            
            // Get the final extent to see if we are there
            SequenceNumExtent extent = extents.get(extents.size()-1);
            // getSourceAfter is exclusive, so subtracting one gives the last source number mapped
            // to this receiver.
            long lastSourceReceived = extent.getSourceAfter()-1;
            // When the receiver has acked all it was sent, it reports lastSourceSent so events it
            // filtered out never hold back the upstream ack.
            if (lastSourceReceived == lastRealSourceAck) {
                return lastSourceSent;
            } else {
                return lastRealSourceAck;
            }
        }
        
        public String toString() {
            return  "ReceiverRecord " + receiver +
                        " extents=" + extents + " and channelCount=" + channelCounts +
                        (wildcardCount>0 ? " and wildcard" : "");
        }
        
        // Keeps track of a range of sequence numbers in source and target numbering
        private static class SequenceNumExtent {
            SequenceNumExtent () {}            
            SequenceNumExtent(long sourceFirst, long targetFirst, long length) {
                this.sourceFirst = sourceFirst;
                this.targetFirst = targetFirst;
                this.length = length;
            }
            long getSourceFirst() { return sourceFirst; }
            long getTargetFirst() { return targetFirst; }
            long getSourceAfter() { return sourceFirst+length; }
            long getTargetAfter() { return targetFirst+length; }
            
            /** Is this target sequence number within this extent? */
            boolean containsTarget(long target) {
                // The range is half-open: targetFirst is inside, targetFirst+length is not.
                return targetFirst <= target && targetFirst+length > target;
            }
                
            long sourceFirst;
            long targetFirst;
            long length;
        }    
    
        long getLogicalId() { return logicalId; }
    }
}
