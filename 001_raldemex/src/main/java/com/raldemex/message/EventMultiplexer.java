/*
 * Merges messages from several senders into one numbered stream for a single receiver, and maps
 * acks and errors back to each sender's own numbering. sendMessage gives each new range the next
 * target numbers and records the mapping as a SequenceNumExtent; a range a sender resends is found
 * by isReplay and goes out again under its old target numbers. sendAck and sendError take target
 * numbers, translate them through the extents and forward them to the matching senders, and fully
 * acked extents are then dropped. Shared state is guarded by this object's lock, while calls out
 * to the receiver and senders happen outside it.
 */
package com.raldemex.message;

import com.raldemex.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EventMultiplexer implements MessageSenderInterface {
	private MessageReceiverInterface receiver;
	
	/**
	 * Inclusive mapping of one sender's source numbers onto consecutive target numbers; both
	 * ranges have diff+1 members, so source 100-109 mapped from target 1 covers target 1-10.
	 */
	private class SequenceNumExtent {
		MessageSenderInterface source;
		long sourceFirst;
		long targetFirst;
		long diff;

		SequenceNumExtent() {};

		SequenceNumExtent(MessageSenderInterface source,
				long sourceFirst,
				long sourceLast,
				long targetFirst)  {
			this.source = source;
			this.sourceFirst = sourceFirst;
			this.targetFirst = targetFirst;
			this.diff = sourceLast - sourceFirst;
		}

		long getSourceFirst() {
			return sourceFirst;
		}

		long getTargetFirst() {
			return targetFirst;
		}

		long getSourceLast() {
			return this.sourceFirst + this.diff;
		}

		long getTargetLast() {
			return this.targetFirst + this.diff;
		}

		/**
		 * Drops the acked front of the extent and keeps its end: source 100-109 at target 1-10
		 * bumped to 104 leaves source 104-109 at target 5-10. Bumping one past the end leaves diff
		 * at -1, an empty extent.
		 */
		void bumpSourceFirst(long newSourceFirst) {
			long bumped = newSourceFirst - this.sourceFirst;
			assert(bumped <= (diff+1));
			this.diff -= bumped;
			this.sourceFirst += bumped;
			this.targetFirst += bumped;
		}

		/**
		 * Only the source end moves; targetFirst stays, so the target range grows by the same
		 * amount.
		 */
		void updateSourceLast(long newSourceLast) {
			this.diff = newSourceLast - this.sourceFirst;
		}
		
		boolean containsTarget(long target){
			return target >= getTargetFirst() && target <= getTargetLast();
		}

		boolean needsAck(long toAck) {
			return toAck >= targetFirst;
		}
		
		boolean consumedByAck(long toAck) {
			return toAck >= getTargetLast();
		}

		public String toString() {
			return "SequenceNumExtent, " +
			"src=" + sourceFirst + " - " + (sourceFirst + diff) + 
			", target=" + targetFirst + " - " + (targetFirst + diff);
		}
	}
	
	/**
	 * Output of isReplay: the matching extent and its list index, or index -1 and null when the
	 * message lies at or below the sender's last ack.
	 */
	private class ExtentRef {
		int index;
		SequenceNumExtent extent;
	}

	private static Logger logger = Logger.getLogger(EventMultiplexer.class);
	
	private long nextSequenceNumber;
	//Extents waiting to be acked
	private List<SequenceNumExtent> extents = new ArrayList<SequenceNumExtent>();
	//Map from sender to last acked sequence number
	private Map<MessageSenderInterface, Long> lastAckedBySender = new HashMap<MessageSenderInterface, Long>();

	public EventMultiplexer(MessageReceiverInterface _receiver){
		this.receiver = _receiver;
		nextSequenceNumber = 1;
	}


	public void sendMessage(MessageSenderInterface sender, Message msg, boolean requestAck)
	throws MessagingException {
		
		boolean debugEnabled = logger.debugEnabled();
		if (debugEnabled) {
			logger.debug("EventMultiplexer.sendMessage(" + msg.firstSequenceNum + "," + msg.lastSequenceNum + ", " + requestAck + ")" + this);
		}
		
		long savedFirstSeqnum = msg.firstSequenceNum;
		long savedLastSeqnum = msg.lastSequenceNum;
		long diff = savedLastSeqnum - savedFirstSeqnum;

		ExtentRef extentRef = new ExtentRef();
		Message msgToSend = null;
		Message msgRemainder = null;
		
		//No need to lock the messaging calls
		synchronized(this) {
			// Runs before the seeding below, so a sender's first message is never taken for a
			// replay.
			long replayed = isReplay(sender, msg, extentRef);
			boolean wasReplayOrError = false;

			// A sender's first message seeds its last-acked value with the number just before the message's first number.
			if (!lastAckedBySender.containsKey(sender)) {
				lastAckedBySender.put(sender, Long.valueOf(savedFirstSeqnum - 1));
			}

			if (replayed > 0) {
				wasReplayOrError = true;
				
                if (debugEnabled) {
                    logger.debug("EventMultiplexer.sendMessage() replayed = " + replayed + ", index = " + extentRef.index + ", extent = " + extentRef.extent);
                }

				if (msg.type == Message.MESSAGETYPE_SEND_EVENTS) {
					// With index -1 the replayed part was already acked, so none of it is sent
					// again.
					if (extentRef.index >= 0) {
						// Example: extent source 100-109 at target 1-10 and a resent 105-112 give
						// replayed 5, so events 105-109 go out again as targets 6-10.
						long idxIntoExtent = savedFirstSeqnum - extentRef.extent.getSourceFirst();
						msgToSend = new Message(extentRef.extent.getTargetFirst() + idxIntoExtent,
								new EventSeq(msg.getEventSeq(), 0, (int)replayed));
						if (debugEnabled) {
							logger.debug("EventMultiplexer.sendMessage() replaying (targets) " + msgToSend.firstSequenceNum + "-" + msgToSend.lastSequenceNum);
						}
					}

					//Message msg overlaps adjacent extent, so split
					if (replayed - 1 < diff) {
						// The events after the replayed part, 110-112 in that example, pass
						// through this method again and get their own numbers or extent.
						msgRemainder = new Message(msg.firstSequenceNum + replayed,
								new EventSeq(msg.getEventSeq(), (int)replayed, (int)(1 + diff - replayed)));
					}
					
				} else {
					// Other message types are resent whole under their old target numbers, without
					// a split.
					if (extentRef.index >= 0) {
						long idxIntoExtent = savedFirstSeqnum - extentRef.extent.getSourceFirst();
						msgToSend = new Message(msg);
						msgToSend.firstSequenceNum = extentRef.extent.getTargetFirst() + idxIntoExtent;
						msgToSend.lastSequenceNum = msgToSend.firstSequenceNum + diff;
					}
					
				}
			}

			if (!wasReplayOrError) {
				// A message 1-3 arriving when nextSequenceNumber is 11 goes out as 11-13 and moves
				// the counter to 14.
				storeExtent(sender, savedFirstSeqnum, savedLastSeqnum, nextSequenceNumber);
				msgToSend = new Message(msg);
				msgToSend.firstSequenceNum = nextSequenceNumber;
				msgToSend.lastSequenceNum = nextSequenceNumber + diff;
				nextSequenceNumber += diff + 1;
			}
		}

		if (msgToSend != null) {
			receiver.sendMessage(msgToSend, requestAck);
		}
		if (msgRemainder != null) {
			sendMessage(sender, msgRemainder, requestAck);
		}
	}

	
	public synchronized void connect(MessageSenderInterface sender) {
	}


	/**
	 * Only the sender's extents are removed; its lastAckedBySender entry stays, so numbers at or
	 * below it still count as replays if the sender sends again.
	 */
	public synchronized void disconnect(MessageSenderInterface sender) {
		for (int i = 0; i < extents.size(); ) {
			if (extents.get(i).source == sender) {
				extents.remove(i);
			} else {
				++i;
			}
		}
	}
	
	
	public void sendAck(long lastSequenceNumber) throws MessagingException {
		sendAck(lastSequenceNumber, false, 0);
	}


	public void sendAck(long lastSequenceNumber, boolean isNak,
			long lowestToReplay) throws MessagingException {
		
		boolean debugEnabled = logger.debugEnabled();
		if (debugEnabled) {
			logger.debug("EventMultiplexer.sendAck() - Got ack " + lastSequenceNumber + ", " + isNak + ", got extents " + extents);
		}
		
		// Keyed by sender, so when several of one sender's extents qualify, the last one in list
		// order is used.
		Map<MessageSenderInterface, SequenceNumExtent> ackReceivers = new HashMap<MessageSenderInterface, SequenceNumExtent>();
		
		synchronized(this) {
			for (int i = 0; i < this.extents.size(); ++i) {
				SequenceNumExtent extent = extents.get(i);
				if (extent.needsAck(lastSequenceNumber)) {
					ackReceivers.put(extent.source, extent);
				}
			}
		}
			
		for (MessageSenderInterface source: ackReceivers.keySet()) {
			SequenceNumExtent extent = ackReceivers.get(source);
			long sourceLast;
			
			synchronized(this) {
				if (debugEnabled) {
					logger.debug("EventMultiplexer.sendAck() - " + this + " Sending ACK to " + extent.source);
				}
				
				// Translates the ack into the sender's numbering: source 100-109 at target 1-10
				// with ack 4 gives 103, and an ack beyond the extent gives its source end, 109.
				if (extent.getTargetLast() >= lastSequenceNumber) {
					sourceLast = extent.getSourceFirst() + (lastSequenceNumber - extent.getTargetFirst());
				} else {
					sourceLast = extent.getSourceLast();
				}

				// Naks don't advance the last acked number
				if (!isNak) {
					if (!lastAckedBySender.containsKey(source) ||
							(lastAckedBySender.get(source).longValue() < sourceLast)) {
						lastAckedBySender.put(source, sourceLast);
					}
				}
			}

			// A nak is forwarded with the mapped number too, but leaves the extent and the
			// last-acked value untouched.
			source.sendAck(sourceLast, isNak, lowestToReplay);

			if (!isNak) {
				synchronized(this) {
					//Trim the acked part of the extent
					extent.bumpSourceFirst(sourceLast + 1);
				}
			}
		}

		//Finally remove extents completely acked (could remove original extent, so handle separately)
		int gc = -1;
		
		synchronized(this) {
			// Finds the last extent the ack fully covers, then removes it and every extent before
			// it from the head of the list; a nak removes nothing.
			for (int i = 0; i < this.extents.size(); ++i) {
				SequenceNumExtent extent = extents.get(i);
				if (!isNak && extent.consumedByAck(lastSequenceNumber)) {
					gc = i;
				}
			}
			
			if (gc >= 0) {
				for (int i=0; i < gc+1; ++i) {
					extents.remove(0);
				}
			}
		}
		
	}


	public void sendError(long sequenceNumber, int errorLevel, String message) throws MessagingException {
		SequenceNumExtent theExtent = null;
		
		synchronized(this) {
			for (Iterator<SequenceNumExtent> i = extents.iterator(); i.hasNext(); ) {
				SequenceNumExtent extent = i.next();
				if (extent.containsTarget(sequenceNumber)) {
					theExtent = extent;
					break;
				}
			}
		}

		if (theExtent != null) {
			// Maps the target number back through the first extent that contains it; an error for
			// a number in no extent goes nowhere.
			theExtent.source.sendError((theExtent.getSourceFirst()+(sequenceNumber-theExtent.getTargetFirst())), errorLevel, message);	
		}
	}
	public void addChannels(String[] channels) throws MessagingException {
		// Not passed through
	}
	public void removeChannels(String[] channels) throws MessagingException {
		// Not passed through
	}
	public void removeAllChannels() throws MessagingException {
		// Not passed through
	}


	public ComponentIDTuple getComponentIDs() {
		return new ComponentIDTuple(0, 0);
	}

	
	/**
	 * Returns how many leading numbers of msg were seen before, or 0 for a new range. The acked
	 * check can return more than the message length, e.g. last ack 10 and message 5-7 give 6,
	 * which leaves no remainder in sendMessage.
	 */
	private long isReplay(MessageSenderInterface source, Message msg, ExtentRef extentRef) {
		if (lastAckedBySender.containsKey(source)) {
			long lastAck = lastAckedBySender.get(source);
			if (lastAck >= msg.firstSequenceNum) {
				extentRef.index = -1;
				extentRef.extent = null;
				return (1 + lastAck - msg.firstSequenceNum);
			}
		}
		
		if (!extents.isEmpty()) {
			for (int i = 0; i < extents.size(); ++i) {
				SequenceNumExtent extent = extents.get(i);
		        if (logger.debugEnabled()) {
		            logger.debug("EventMultiplexer.isReplay() - considering if message is in extent["+i+"] ("+extent.getSourceFirst()+"-"+extent.getSourceLast()+")");
				}
                if (extent.source == source &&
						extent.getSourceFirst() <= msg. firstSequenceNum &&
						msg.firstSequenceNum <= extent.getSourceLast()) {
					long last = Math.min(msg.lastSequenceNum, extent.getSourceLast());
					extentRef.index = i;
					extentRef.extent = extent;
					return (1 + last - msg.firstSequenceNum);
				}
			}
		}
		return 0;
	}


	/**
	 * Extends the last extent instead of adding one when it has the same sender and the new source
	 * range follows straight on, so source 1-5 then 6-8 becomes 1-8.
	 */
	private void storeExtent(MessageSenderInterface source, long sourceFirst, long sourceLast, long targetFirst) {
		if (logger.debugEnabled()) {
			logger.debug("EventMultiplexer.storeExtent(" + source + ", " + sourceFirst + ", " + sourceLast + ", " + targetFirst + ") " + this);
		}
		int last = extents.size() - 1;
		SequenceNumExtent lastExtent = null;
	
		if (last >= 0) {
			lastExtent = extents.get(last);
		}

		if (!extents.isEmpty() &&
				lastExtent.source == source &&
				(lastExtent.getSourceLast() + 1) == sourceFirst) {
			lastExtent.updateSourceLast(sourceLast);
		} else {
			extents.add(new SequenceNumExtent(source, sourceFirst, sourceLast, targetFirst));
		}
	}
    
}
