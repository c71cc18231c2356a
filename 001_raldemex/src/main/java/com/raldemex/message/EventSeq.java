package com.raldemex.message;

import com.raldemex.transport.rpc.OutputStream;
import com.raldemex.util.Logger;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class EventSeq implements Iterable<EventMessage> {

	private static final Logger logger = Logger.getLogger(EventSeq.class);
	
	EventMessage [] events;
	int number;
	
	public EventSeq(){
		this(50);
	}

	public EventSeq(int capacity){
		logger.debug("EventSeq: Constructing, capactity = " + capacity);
		events = new EventMessage[capacity];
		number = 0;
	}

	/**
	 * Copies count references starting at start; the EventMessage objects themselves are shared,
	 * not copied.
	 */
	public EventSeq(EventSeq other, int start, int count) {
		logger.debug("EventSeq: Constructing from exisiting sequence");
		this.events = new EventMessage[count];
		System.arraycopy(other.events, start, events, 0, count);
		this.number = count;
	}


	public void appendEventMessage(EventMessage m){
		if (logger.debugEnabled()) logger.debug("EventSeq:appendEventMessage");
		if (this.events.length >= (this.number + 1)){
			this.events[this.number] = m;
			this.number++;
		}else {// grow the array and retry
			// Capacity grows to (length+1)*2, so a capacity of 0 still grows, to 2.
			EventMessage newArray[] = new EventMessage[(this.events.length +1) *2];
			System.arraycopy(this.events, 0, newArray, 0, this.number);
			this.events = newArray;
			this.appendEventMessage(m);
		}
	}
	
	/**
	 * Does not grow the array; returns false and adds nothing when the combined count exceeds
	 * capacity.
	 */
	public boolean appendByReference(EventSeq child) {
		logger.debug("EventSeq:appendByReference");
		if (child.number + this.number > this.events.length) {
			return false;
		}
		for (int i=0; i<child.number; i++) {
			this.events[this.number+i] = child.events[i];
		}
		this.number += child.number;
		return true;
	}


	/**
	 * Get the number of events held in this sequence, this is different
	 * from {@link #getCapacity()} which gets the current number of objects which can be held.
	 */
	public int getNumber() {
		return number;
	}

	int getCapacity() {
		return events.length;
	}	
	
	/**
	 * Returns the backing array itself; only the first getNumber() entries are in use.
	 */
	public EventMessage[] getEventMessages() {
		return events;
	}
	
	public String toString() {
		StringBuilder buf = new StringBuilder();
		for (int i=0; i<number; i++) {
			if (i != 0) {
				buf.append(", ");
			}
			buf.append(events[i]);
		}
		return buf.toString();
	}

	/**
	 * Returns an iterator over the EventMessages in the EventSeq.
	 * This makes it easy to use a for-each loop. 
	 * This iterator does not support removal.
	 */
	public Iterator<EventMessage> iterator()
	{
		return new Iterator<EventMessage>() {
			int i = 0;
			
			public void remove() {
				throw new UnsupportedOperationException();
			}
			
			public EventMessage next() {
				if (hasNext()) {
					return events[i++];
				} else {
					throw new NoSuchElementException();
				}
			}
			
			public boolean hasNext() {
				return i < number;
			}
		};
	}

	/**
	 * Writes each event with consecutive sequence numbers starting at firstSeqnum. Only the last
	 * event carries requestAck, so the whole batch gets a single ack.
	 */
	public void serialise(OutputStream out, boolean requestAck, long firstSeqnum)
	throws IOException {
		logger.debug("EventSeq:serialise " + this.number + " events");
		for (int i=0; i<this.number; ++i) {
			// Serialise once to a discarding stream to measure the length
			OutputStream nullstream = new OutputStream(new java.io.OutputStream() {
													   public void write(int i) {}});
			// The measured total includes the 4-byte length field, which is why length - 4 is
			// passed on.
			int length = events[i].serialise(nullstream, requestAck, firstSeqnum+i, 0);
			if (i == (this.number - 1)) { 
				events[i].serialise(out, requestAck, firstSeqnum+i, length - 4);
			} else {
				events[i].serialise(out, false, firstSeqnum+i, length - 4);
			}
		}
	}

}
