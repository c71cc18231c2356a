/*
 * Fans event messages from one upstream sender out to many downstream receivers, each with its own
 * channel subscriptions and its own gap-free sequence numbering, and folds their acknowledgements
 * back into one upstream ack. addChannels registers a receiver; it, removeChannels,
 * removeAllChannels and disconnect recompute the union of subscriptions and push only the
 * difference to the sender. sendMessage filters and renumbers events under m_mutex, records
 * source-to-target extents per receiver, then delivers outside the lock. sendAck maps a receiver's
 * target ack back to a source number, and checkAck forwards the minimum across receivers. m_mutex
 * guards all shared state; it is released around downstream deliveries and upstream acks, but held
 * while subscription changes reach the sender.
 */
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

/** This is an implementation of the MessageReceiverInterface which
 *  passes events onwards to other MessageReceiverInterfaces - that is
 *  to MessageSenderImpls and DirectMessageSenders.
*/
public class EventDemultiplexer implements MessageReceiverInterface
{
	protected static Logger logger = Logger.getLogger(EventDemultiplexer.class); 
	
	/**
	 * The single upstream source; it receives subscription changes and the merged
	 * acknowledgements.
	 */
	private MessageSenderInterface sender;
	/**
	 * One record per registered receiver, found by logical ID through a linear scan.
	 */
	List<ReceiverRecord> receivers = new ArrayList<ReceiverRecord>();
	/**
	 * lastSourceSent is the last source sequence number handled by sendMessage; lastSourceAck is
	 * the highest ack already forwarded upstream, so checkAck only sends increases.
	 */
	long lastSourceSent, lastSourceAck;
	long numEventsSent;
	/**
	 * Channels currently subscribed on the upstream sender, where "" stands for the wildcard;
	 * ensureChannelSubscription replaces the whole set.
	 */
	Set<String> channelSubscriptions = new HashSet<String>();
	Mutex m_mutex = new Mutex();
	/**
	 * Counter stamped on each new ReceiverRecord, so a receiver that disconnects and registers
	 * again under the same logical ID gets a different connId.
	 */
	long connId = 0;
	
	/**
	 * Both getters read without taking m_mutex.
	 */
	public int getNumReceivers() { return receivers.size(); }
	public long getNumEventsSent() { return numEventsSent; }
	
	/** Constructor 
	 * @param sender ...
	 */
	public EventDemultiplexer( MessageSenderInterface sender ) 
	{
		this.sender = sender;
		lastSourceSent = 0;
		lastSourceAck = 0;
		numEventsSent = 0;
	}

    /**
     * Messages queued for one receiver during a send, with the connId of the record they were
     * numbered for; sendMessage checks that connId again before delivery.
     */
    static class PendingMessageEntry {
      public PendingMessageEntry(List<Message> _messages, long _connId) {
        messages = _messages;
        connId = _connId;
      }
      public List<Message> messages;
      public long connId;
    }

	public void sendMessage(Message msg, boolean requestAck) throws MessagingException {
	  // Keyed by receiver logical ID; filled under the lock and drained after it is released.
	  Map<Long, PendingMessageEntry> messages = new HashMap<Long, PendingMessageEntry>();
	  try {
		m_mutex.lock();
		boolean debugEnabled = logger.debugEnabled();
	    if (debugEnabled) logger.debug("EventDemultiplexer.sendMessage() - events="+msg.events+" and receivers="+receivers);
	    
		// Only event messages (type 0) are passed on.
		if (msg.getType()!=Message.MESSAGETYPE_SEND_EVENTS)
		{
		  // A non-event message returns here without updating lastSourceSent or calling checkAck;
		  // the finally still unlocks.
		  logger.debug("EventDemultiplexer.sendMessage() - Ignoring non-event message");
		  return;
		}
		EventSeq events = msg.events;
		// Do the receivers one at a time, to preserve ordering per receiver.
		
		for( int i = 0; i < receivers.size(); i++)
		{
		  ReceiverRecord receiver = (ReceiverRecord)receivers.get(i);
		  boolean sendAll = false;
		
		  // The whole message can pass on unchanged only if the receiver has a wildcard and will
		  // not lose any event. A wildcard excludes hidden-channel events unless the receiver also
		  // subscribed to "com.raldemex.input".
		  if (receiver.wildcardCount > 0)
		  {
			// Sending one at a time, need to take account for 
			// hidden channels...
			sendAll = true;
			// Only a wildcard receiver with no hidden-channel subscription needs this scan: one
			// hidden event in the message forces per-event filtering.
			if (receiver.hiddenCount == 0)
			{
			  for( int k = 0; k < events.number; k++)
			  {
				if( events.events[k].hiddenChannel)
				{
				  sendAll = false;
				  break;
				}
			  }
			}
		  }
		  
		  
		  if (sendAll)
		  {
			// A new Message wraps the same events because ReceiverRecord.sendMessage rewrites the
			// sequence numbers of the message it is given, and each receiver needs its own
			// numbering.
			receiver.sendMessage( new Message(msg.firstSequenceNum, msg.events), messages);
			numEventsSent += msg.events.number;
		  }
		  else
		  {
			EventSeq seq = null;
			// Splits the source into runs of consecutive matching events; each run becomes one
			// message whose first source number is msg.firstSequenceNum plus the run's starting
			// index. With source numbers 10 to 14 and matches at 10, 11 and 13, the receiver gets
			// one message starting at 10 with two events and one starting at 13 with one; 12 and
			// 14 are skipped.
			long sourceFirstSequenceNumber = msg.firstSequenceNum;
			int ri = 0;
		
			if (debugEnabled) logger.debug("EventDemultiplexer.sendMessage() - Got events "+events.number);
			for( int j = 0; j < events.number; j++)
			{
			  if (ri == 0)
			  {
				// A fresh EventSeq is needed after each flushed run, since seq is set to null once
				// its message is handed over.
				if (seq==null)
				  seq = new EventSeq( events.number );
				sourceFirstSequenceNumber = msg.firstSequenceNum+j;
			  }
		
			  if (debugEnabled) logger.debug("EventDemultiplexer.sendMessage() - Comparing "+events.events[j].getChannel()	+" to "+receiver.channelCounts);
			  // A wildcard takes every non-hidden event; an explicitly subscribed channel takes
			  // the event whether hidden or not.
			  if ((receiver.wildcardCount > 0 && ! events.events[j].hiddenChannel ) || 
				  receiver.channelCounts.containsKey(events.events[j].getChannel()))
			  {
				seq.appendEventMessage( events.events[j] );
				ri++;
			  }
			  else
			  {
				// Need to send what's been received.
				if (ri > 0)
				{
				  Message m = new Message(sourceFirstSequenceNumber, seq);
				  seq = null;
				  receiver.sendMessage(m, messages);
				  numEventsSent += m.events.number;
				  ri = 0;
				}
			  }
			} // end j
			// Flushes the run still open when the events end.
			if (ri > 0)
			{
			  Message m = new Message(sourceFirstSequenceNumber, seq);
			  receiver.sendMessage(m, messages);
			  numEventsSent += m.events.number;
			}
		  }
		} // end receiver
		
		// Recorded even when no receiver matched, so checkAck can acknowledge skipped events.
		lastSourceSent = msg.lastSequenceNum;
		
	  } finally {
		m_mutex.unlock();
	  }

	  // Delivery happens after the lock is released. Order within one receiver's list is kept;
	  // order between receivers follows HashMap iteration.
	  for (Map.Entry<Long, PendingMessageEntry> e : messages.entrySet()) {
	    MessageReceiverInterface recv = null;
	    try {
	      m_mutex.lock();
	      // Looked up again because the receiver list may have changed once the lock was dropped;
	      // a removed receiver, or one re-registered with a new connId, is skipped and its queued
	      // messages are dropped.
	      int idx = findReceiver(e.getKey());
	      if (idx != -1) {
            recv = receivers.get(idx).receiver;
            // make sure that this is the same connection as the one we're sendings to
            if (receivers.get(idx).connId != e.getValue().connId)
              recv = null;
          }
	    } finally {
	      m_mutex.unlock();
        }
	    if (recv != null) {
	      for (Message msg2 : e.getValue().messages)
            recv.sendMessage(msg2);
	    }
	  }
	  
	  // Each send may let the upstream ack advance, for example when no receiver had anything
	  // outstanding.
	  checkAck();
	}

        public void sendMessage(Message msg) throws MessagingException {
          sendMessage(msg, false);
        }
	
	//  ----	
	// MessageReceiverInterface
	public ComponentIDTuple getComponentIDs()
	{
		// A fresh all-zero tuple on every call.
		return new ComponentIDTuple( (long)0,(long)0);
	}
	
	
	//----
	
	private int findReceiver( MessageReceiverInterface receiver )
	{
		// Matches by logical ID only, so two receivers sharing a logical ID resolve to the same
		// record.
		long id = receiver.getComponentIDs().getLogicalID();
		return findReceiver(id);
	}
		
	private int findReceiver( long id )
	{
	  for( int i = 0; i < receivers.size(); i++ )
		{
	          ReceiverRecord r = (ReceiverRecord)receivers.get(i);
		  if( id == r.getLogicalId()) 
		  {
			return i;
		  }
		}

	  return -1;
	}

	public void sendAck( MessageReceiverInterface receiver, long lastSequenceNumber)
		throws MessagingException
	{
	  // holdLock tracks whether the finally still owes an unlock: the early return leaves it true,
	  // while the normal path unlocks itself before calling checkAck, which takes the lock on its
	  // own. An ack from an unknown receiver returns without reaching checkAck.
	  boolean holdLock = true;
	  try {
		m_mutex.lock();
		int idx = findReceiver( receiver );
		if( idx == -1 ) 
		{
		  return;
		}
		// The ack is registered under the lock, so the index still names the same record and no
		// send changes its extents meanwhile.
		receivers.get(idx).sendAck(lastSequenceNumber);
		m_mutex.unlock();
		holdLock = false;
	  }
	  finally {
		if (holdLock) m_mutex.unlock();
	  }
	  checkAck();	  
	}

	private void checkAck() throws MessagingException
	{
	  boolean holdLock = true;
	  try {
		m_mutex.lock();
		
		// Starts from lastSourceSent so that with no receivers, or none outstanding, everything
		// sent is acknowledged.
		long minAck = lastSourceSent;
		for( int i = 0; i < receivers.size(); i++)
		{
		  ReceiverRecord receiver = (ReceiverRecord)receivers.get(i);
			if( receiver.lastSourceAck(lastSourceSent) < minAck)
		  {
			minAck = receiver.lastSourceAck(lastSourceSent);
		  }

		}
		// Only strictly increasing values are forwarded. The lock is dropped around sender.sendAck
		// and lastSourceAck is stored only after that call returns; if it throws, holdLock is
		// false and the finally does not unlock a second time.
		if( minAck > lastSourceAck)
		{
		  m_mutex.unlock();
		  holdLock = false;
		  sender.sendAck(minAck);
		  m_mutex.lock();
		  holdLock = true;
		  lastSourceAck = minAck;
		}
	  }
	  finally {
		if (holdLock) m_mutex.unlock();
	  }
	}
	
		
	
	public void addChannels( MessageReceiverInterface receiver, String [] channels )
		throws MessagingException
	{
	  
	  try {
		m_mutex.lock();
		logger.debug("EventDemultiplexer.addChannels()");
		int idx = findReceiver(receiver);
		ReceiverRecord r = null;
		if( idx < 0 ) 
		{
		  // An unknown receiver is registered here, even when channels is null, and takes the next
		  // connId.
		  r = new ReceiverRecord( receiver, connId++ );
		  receivers.add(r);
		}
		else
		  r = (ReceiverRecord)receivers.get(idx);
	
		if (channels == null) return;
	
		for( int i = 0; i < channels.length; i++)
		{
		  String channel = channels[i];
		  logger.debug("EventDemultiplexer.addChannels() - Adding channel \""+channel+"\"");
		  // An empty channel name means the wildcard. Counts let the same channel be added several
		  // times and then removed as often before it disappears.
		  if (channel.equals(""))
		  {
			r.wildcardCount++;
		  }
		  else
		  {
		  if( r.channelCounts.containsKey(channel))
		  {
			r.channelCounts.put( channel,
					new Integer(( (Integer) r.channelCounts.get(channel)).intValue() + 1));
		  }
		  else
			r.channelCounts.put( channel, new Integer(1));
		// "com.raldemex.input" is the hidden channel; hiddenCount lets wildcard receivers also take
		// hidden events.
		if ( channel.equals("com.raldemex.input" )) r.hiddenCount++;
	}
		}

		sortOutSubscriptionsLocked();
	  }
	  finally {
		m_mutex.unlock();
	  }
	}
			
	//-----
	public void removeChannels( MessageReceiverInterface receiver, String [] channels )
		throws MessagingException
	{
	  try {
		m_mutex.lock();
	
		int idx = findReceiver(receiver);
		if( idx < 0 ) 
		{
		  return;
		}
		ReceiverRecord r = (ReceiverRecord)receivers.get(idx);
	
		if (channels == null) return;
	
		for( int i = 0; i < channels.length; i++)
		{
		  String channel = channels[i];
	
		  // null or "" removes one wildcard subscription; neither wildcardCount nor hiddenCount
		  // goes below zero.
		  if (channel==null || channel.equals(""))
		  {
			if (r.wildcardCount!=0)
			  r.wildcardCount--;
		  }
		  else
		  {
			if( r.channelCounts.containsKey(channel))	
			{
			  int value = ((Integer) r.channelCounts.get(channel)).intValue();
			  if( value > 1)
			  {
				r.channelCounts.put( channel, new Integer(value - 1));
			  }
			  else
			  {
				r.channelCounts.remove(channel);
			  }
			  if ( channel.equals("com.raldemex.input" ) && r.hiddenCount != 0) r.hiddenCount--;
			}
		  }
		}
	
		sortOutSubscriptionsLocked();
	  }
	  finally {
		m_mutex.unlock();
	  }
	}

	//-----
	public void removeAllChannels( MessageReceiverInterface receiver )
		throws MessagingException
	{
	  logger.debug("EventDemultiplexer.removeAllChannels()");
	  try {
		m_mutex.lock();
		int idx = findReceiver(receiver);
		if( idx < 0 ) 
		{
		  return;
		}
		ReceiverRecord r = (ReceiverRecord)receivers.get(idx);
		// Clears subscriptions but keeps the record with its extents and ack state, unlike
		// disconnect, which drops the record.
		r.clear();
		sortOutSubscriptionsLocked();
	  }
	  finally {
		m_mutex.unlock();
	  }
	  logger.debug("EventDemultiplexer.removeAllChannels() - Done");
	}
			
	//----
	public void disconnect( MessageReceiverInterface receiver )
		throws MessagingException
	{
	  try {
		m_mutex.lock();
		int idx = findReceiver(receiver);
		if( idx < 0 ) 
		{
		  return;
		}
		// Messages already queued for this receiver by a running send are dropped by the recheck
		// in sendMessage.
		receivers.remove(idx);
		sortOutSubscriptionsLocked();
	  }
	  finally {
		m_mutex.unlock();
	  }
	}

	//----
	private void sortOutSubscriptionsLocked() throws MessagingException
	{
	  logger.debug("EventDemultiplexer.sortOutSubscriptionsLocked()");
	  // Must be called with m_mutex held. If any receiver has a wildcard, upstream gets only ""
	  // plus "com.raldemex.input" when some receiver names it; otherwise it gets the union of all
	  // named channels.
	  boolean useWildcard = false;
	  boolean needHidden = false;
	  Set<String> neededChannels = new HashSet<String>();
	  for( int j = 0; j < receivers.size(); j++ )
	  {
		if (((ReceiverRecord)receivers.get(j)).wildcardCount > 0)
		{
		  useWildcard = true;
		}
		for (Iterator<String> it = ((ReceiverRecord)receivers.get(j)).channelCounts.keySet().iterator() ; it.hasNext() ;) {
		  String key = (String)it.next();
		  if (!neededChannels.contains(key)) {
			neededChannels.add(key);
		  }
		  if (key.equals("com.raldemex.input")) {
			needHidden = true;
		  }
		}
	  }
	  if (useWildcard)
		ensureWildcardSubscription(needHidden);
	  else
		ensureChannelSubscription(neededChannels);
	}
			
	private void ensureWildcardSubscription(boolean needHidden) throws MessagingException
	{
	  Set<String> newChannelSubscriptions = new HashSet<String>();
	  newChannelSubscriptions.add("");
	  if (needHidden) {
	    newChannelSubscriptions.add("com.raldemex.input");
	  }
	  ensureChannelSubscription(newChannelSubscriptions);
	}
	
	private void ensureChannelSubscription(Set<String> newChannelSubscriptions) throws MessagingException
	{
	  // Pushes only the difference against channelSubscriptions: current {"a","b"} and new
	  // {"b","c"} add {"c"} and remove {"a"}. Adds go before removals, and if a sender call
	  // throws, the recorded set is left unchanged.
	  Set<String> channelsToAdd = new HashSet<String>();
	  for (String s : newChannelSubscriptions) {
	    if (!channelSubscriptions.contains(s))
	      channelsToAdd.add(s);
	  }
	  Set<String> channelsToRemove = new HashSet<String>();
	  for (String s : channelSubscriptions) {
	    if (!newChannelSubscriptions.contains(s))
		  channelsToRemove.add(s);
	  }

	  if (!channelsToAdd.isEmpty()) {
	    String[] channels = new String[channelsToAdd.size()];
	    channelsToAdd.toArray(channels);
	    sender.addChannels(channels);
	  }
		
	  if (!channelsToRemove.isEmpty()) {
	    String[] channels = new String[channelsToRemove.size()];
	    channelsToRemove.toArray(channels);
	    sender.removeChannels(channels);
	  }
	  channelSubscriptions = newChannelSubscriptions;
	}
	
	
	/**
	 * Per-receiver subscription counts plus the mapping between source sequence numbers and the
	 * receiver's own target numbers.
	 */
	private static class ReceiverRecord
	{
	  MessageReceiverInterface receiver;
	  int wildcardCount, hiddenCount;
	  Map<String, Integer> channelCounts = new HashMap<String, Integer>();
	  List<SequenceNumExtent> extents = new ArrayList<SequenceNumExtent>();
	  /**
	   * Next target number to assign; targets start at 1 and run without gaps.
	   */
	  long nextTarget;
	  /**
	   * Highest source number this receiver has acknowledged so far.
	   */
	  long lastRealSourceAck;
      long logicalId;
      long connId;
	
	  ReceiverRecord( MessageReceiverInterface receiver, long _connId )
	  {
		this.receiver = receiver;
		wildcardCount = 0;
		hiddenCount = 0;
		nextTarget = 1;
		lastRealSourceAck = 0;
		logicalId = receiver.getComponentIDs().getLogicalID ();
		this.connId = _connId;
	  }
	
	  boolean empty()
	  {
		return wildcardCount == 0 && channelCounts.isEmpty();		
	  }
			
	  void sendMessage( Message message, Map<Long, PendingMessageEntry> messages) throws MessagingException
	  {
	  // Renumbers the message into this receiver's target space and records an extent. With
	  // nextTarget 1, source 10..11 becomes target 1..2 with extent (10,1,2) and nextTarget 3;
	  // source 13 then becomes target 3 in a new extent (13,3,1), since 13 does not follow 11.
	  long sourceFirst = message.firstSequenceNum;
	  long sourceLast = message.lastSequenceNum;
	  
	  if (logger.debugEnabled())
	  {
		logger.debug("EventDemultiplexer$ReceiverRecord.sendMessage() - sourceFirst="+sourceFirst+", sourceLast="+sourceLast);
	  }
	  message.lastSequenceNum = message.lastSequenceNum - message.firstSequenceNum + nextTarget;
	  message.firstSequenceNum = nextTarget;
	
	  // Extends the last extent only when the source numbers continue it without a gap, so each
	  // extent stays a fixed offset between source and target.
	  if( !extents.isEmpty() && extents.get(extents.size()-1).getSourceAfter() == sourceFirst)
	  {
		// Just prolong last extent.
		extents.get(extents.size()-1).length += sourceLast - sourceFirst + 1;
	  }
	  else
	  {
		extents.add( new SequenceNumExtent(sourceFirst, nextTarget, sourceLast - sourceFirst + 1));
	  }
	  nextTarget += sourceLast - sourceFirst + 1;
	  
	// ...and queue the message for sending once the lock is released.
	PendingMessageEntry msglist = null;
	if (messages.get(logicalId) != null) {
	  msglist = messages.get(logicalId);
	} else {
	  msglist = new PendingMessageEntry(new ArrayList<Message>(), connId);
	  messages.put(logicalId, msglist);
	}
	msglist.messages.add(message);
	  }		
	  
	  void sendAck( long lastSequenceNumber)
	  {
		if( logger.debugEnabled())
		{
		  logger.debug("EventDemultiplexer$ReceiverRecord.sendAck() - lastSequenceNumber="+lastSequenceNumber+", extents.size()="+extents.size());
		}
		// Converts the target ack through the extent holding it. Continuing the example, an ack of
		// target 3 lies in (13,3,1) and gives source 13; extent (10,1,2) before it is then
		// discarded. An ack for a target in no extent, or one not above lastRealSourceAck, changes
		// nothing.
		for( int i = 0; i < extents.size(); i++)
		{
		  SequenceNumExtent extent = (SequenceNumExtent)extents.get(i);
	
		  if( extent.containsTarget(lastSequenceNumber))
		  {
			long sourceSeq = extent.sourceFirst + (lastSequenceNumber - extent.targetFirst);
		if( logger.debugEnabled())
		{
		  logger.debug("EventDemultiplexer$ReceiverRecord.sendAck() - extents["+i+"] contains target"+", extent.sourceFirst="+extent.sourceFirst+", extent.targetFirst="+extent.targetFirst+", extent.length="+extent.length+", calculated sourceSeq="+sourceSeq);
		}
			// Deal with dupe acks.
			if( lastRealSourceAck < sourceSeq)
			{
			  if( logger.debugEnabled())
			  {
				logger.debug("EventDemultiplexer$ReceiverRecord.sendAck() - setting lastRealSourceAck="+sourceSeq);
			  }
			  lastRealSourceAck = sourceSeq;
			  if( i > 0)
			  {
				// Remove prior extents.
				for( int del = 0; del < i; del++)
				{
				  extents.remove(0);
				}
			  }
			}
			else
			{
			  logger.debug("EventDemultiplexer$ReceiverRecord.sendAck() - ignoring ack");
			}
			return;
		  }
		}			
	  }			
		  
	  void clear()
	  {
		wildcardCount = 0;
		hiddenCount = 0;
		channelCounts.clear();
	  }

	  long lastSourceAck(long lastSourceSent)
	  {
		// With no extents, or once the last source number sent has been acknowledged, events this
		// receiver skipped must not hold back the upstream ack, so lastSourceSent is returned:
		// after acking 13 with lastSourceSent 14, it returns 14. Otherwise lastRealSourceAck.
		if( extents.isEmpty() ) return lastSourceSent;

		SequenceNumExtent extent = extents.get(extents.size()-1);
		if( extent.getSourceAfter()-1 == lastRealSourceAck)
		  return lastSourceSent;
		else
		  return lastRealSourceAck;
	  }

	  public String toString()
	  {
		return "ReceiverRecord "+receiver+" extents="+extents+" and channelCount="+channelCounts+(wildcardCount>0?" and wildcard":"");
	  }

	  private static class SequenceNumExtent
	  {
		long sourceFirst, targetFirst;
		long length;
		
		SequenceNumExtent() 
		{
		}
	
	
		SequenceNumExtent( long sourceFirst, long targetFirst, long length)
		{
		  this.sourceFirst = sourceFirst;
		  this.targetFirst = targetFirst;
		  this.length = length;
		}
	
		long getSourceFirst() { return sourceFirst; }
		long getTargetFirst() { return targetFirst; }
		
		long getSourceAfter() { return sourceFirst + length; }
		long getTargetAfter() { return targetFirst + length; }
		
		
		boolean containsTarget( long target)
		{
		  // True when target lies in the half-open range [targetFirst, targetFirst + length).
		  return targetFirst <= target && targetFirst + length > target;
		}
		
	  } // class SequenceNumExtent


	  
	  long getLogicalId()
	  {
	    return logicalId;
	  }
	  
	} // class ReceiverRecord


} // class EventDemultiplexer
