package com.raldemex.message;

import com.raldemex.transport.rpc.InputStream;
import com.raldemex.transport.rpc.OutputStream;
import com.raldemex.util.Logger;
import com.raldemex.util.StringUtil;

import java.io.IOException;

/**
 * Internal objects used by Raldemex Java components to communicate
 * without having to explicitly interface with Raldemex daemon 
 */
public class Message
{
	private static final Logger logger = Logger.getLogger(Message.class);

	long firstSequenceNum;
	long lastSequenceNum;
	int type;
	public static final int MESSAGETYPE_UNKNOWN = -1;
	public static final int MESSAGETYPE_SEND_EVENTS = 0;
	public static final int MESSAGETYPE_INJECT_MONITORSCRIPT = 1;
	public static final int MESSAGETYPE_INJECT_JMON = 2;
	public static final int MESSAGETYPE_DELETE_NAME = 3;
	public static final int MESSAGETYPE_FORCEDELETE_NAME = 4;
	public static final int MESSAGETYPE_DELETE_ALL = 5;
	public static final int MESSAGETYPE_INJECT_CDP = 6;

	EventSeq events;
	InjectFragment injectFragment;
	String msg;
	MessageUserData userData;

	public Message(int _type)
	{ 
		type = _type; 
	}

	public Message(long _firstSequenceNum, int _type)
	{
		this(_type);
		firstSequenceNum = _firstSequenceNum;
		lastSequenceNum = _firstSequenceNum;
	}
	
	public Message(long _sequenceNum, EventSeq _eventSeq)
	{
		this(_sequenceNum, MESSAGETYPE_SEND_EVENTS);
		// An EventSeq of N events spans N sequence numbers, so first=100 with 5 events gives
		// last=104.
		lastSequenceNum += (_eventSeq.getNumber() -1);
		events = _eventSeq;
	}

	/** 
	 * Create a Message of the given type, with an inject fragment
	 */
	public Message(long _firstSequenceNum, int _type, InjectFragment frag)
	{
		this(_firstSequenceNum, _type);
		injectFragment = frag;
	}

	public Message(long _firstSequenceNum, int _type, String _message)
	{
		this(_firstSequenceNum, _type);
		msg = _message;
	}

	public Message(Message that)
	{
		// Copy constructor
		this.firstSequenceNum = that.firstSequenceNum;
		this.lastSequenceNum = that.lastSequenceNum;
		this.type = that.type;

		switch(this.type){
			case MESSAGETYPE_SEND_EVENTS:
				EventSeq _eventSeq = that.getEventSeq();
				// Copies events 0 to number out of the source sequence rather than sharing the
				// source EventSeq object.
				this.events = new EventSeq(_eventSeq, 0, _eventSeq.number);
			break;
			
			case MESSAGETYPE_INJECT_MONITORSCRIPT:
			case MESSAGETYPE_INJECT_JMON:
			case MESSAGETYPE_INJECT_CDP:
				InjectFragment _fragment = that.getInjectFragment();
				this.injectFragment = new InjectFragment(
					_fragment.injectId, 
					_fragment.internalSeqNum,
					_fragment.isLastFragment,
					_fragment.data,
					0,//offset
					_fragment.size
				);
				this.injectFragment.setFilename(_fragment.getFilename());
			break;
			case MESSAGETYPE_DELETE_NAME:
			case MESSAGETYPE_FORCEDELETE_NAME:
				this.msg = that.getStringMessage();
			break;
			case MESSAGETYPE_DELETE_ALL:
				// No fields
			break;
			case MESSAGETYPE_UNKNOWN:
			default:
			break;
		}
	}


	/**
	 * Deserialises the data from the stream into this Message. 
	 * 
	 * In this class, we then look at the type and decide what kind of message we're trying to deserialise. 
	 * If we're trying to deserialise an Inject fragment, then we create a new one from the stream.
	 *  
	 * If we're looking at a regular event message, then we append it to the event sequence 
	 * so long as it carries the next consecutive sequence number and the sequence has room for it.
	 * 
	 * If the message cannot be appended, the stream is reset to where it was.
	 * @return true if the message was read into this Message, false if it couldn't be
	 */
	public boolean appendStream(InputStream in, int len) throws IOException
	{
		logger.debug("Message: Constructed from stream");
		assert in.markSupported();
		// Marks 9 bytes, the int8 type plus the uint64 sequence number, so reset() can rewind to
		// the start of a message the caller has to hand elsewhere.
		in.mark(9);
		int messageType = (int) in.getInt8(); 
		len -= 1;
		// Reads into this Message only when it is a fresh UNKNOWN message or both sides are event
		// messages; otherwise the stream is rewound and false is returned.
		if ((MESSAGETYPE_SEND_EVENTS == type && MESSAGETYPE_SEND_EVENTS == messageType) || MESSAGETYPE_UNKNOWN == type) {
			long seqNum = in.getUInt64();
			len -=8;
			if (MESSAGETYPE_UNKNOWN == type) {
				this.firstSequenceNum = seqNum;
				this.lastSequenceNum = seqNum;
			}

			this.type = messageType;
			switch (this.type) {
				case MESSAGETYPE_INJECT_MONITORSCRIPT:
				case MESSAGETYPE_INJECT_JMON:
				case MESSAGETYPE_INJECT_CDP:
					injectFragment = new InjectFragment(in, len);
				break;
				case MESSAGETYPE_SEND_EVENTS:
					if (null == events) {
						events = new EventSeq(1000);
					}
					int n = events.getNumber();
					// Only the next consecutive sequence number is appended; with first=100 and 3
					// events held, just seqNum 103 is accepted, and once the capacity of 1000 is
					// reached it is rejected.
					if (seqNum != this.firstSequenceNum + n || n >= events.getCapacity()) {
						in.reset();
						return false;
					}
					events.appendEventMessage(new EventMessage(in, len));
					// With first=100 and n=3 before the append, last becomes 103, the sequence
					// number of the event just added.
					this.lastSequenceNum = this.firstSequenceNum + n;
				break;
				case MESSAGETYPE_DELETE_NAME:
				case MESSAGETYPE_FORCEDELETE_NAME:
					this.msg = in.getNullTerminatedStringWithLenPrefix(4);
				break;
				case MESSAGETYPE_DELETE_ALL:
				case MESSAGETYPE_UNKNOWN:
					// These two message types have no payload
				break;
				default: 
					throw new IOException("Unknown message type");
			}
			return true;
		} else {
			in.reset();
			return false;
		}
	}


	public int getType() 
	{ 
		return (int) type;
	}

	public EventSeq getEventSeq() { 
			return events; 
	}

	public InjectFragment getInjectFragment() {
		return injectFragment;
	}

	public String getStringMessage() {
		return this.msg;
	}

	public long getFirstSequenceNumber() 
	{
			return this.firstSequenceNum;
	}

	public long getLastSequenceNumber()
	{
			return this.lastSequenceNum;
	}

	public void setFirstSequenceNumber(long n) 
	{
			this.firstSequenceNum = n;
	}

	public void setLastSequenceNumber(long n)
	{
			this.lastSequenceNum = n;
	}


	public boolean appendByReference(Message child)
	{

		// Assumes events is non-null, so this is only valid on a SEND_EVENTS message.
		int n = this.events.number;
		if (0 == n) {
			this.firstSequenceNum = child.getFirstSequenceNumber();
		} else { 
			// A child must carry on directly after the last sequence number held; a gap or overlap
			// is refused.
			if (child.getFirstSequenceNumber() != this.lastSequenceNum+1) {
				return false;
			}
		}
		if (this.events.appendByReference(child.getEventSeq())) {
			// The last sequence number changes only when the EventSeq accepted the child.
			this.lastSequenceNum = child.getLastSequenceNumber();
			return true;
		}
		return false;
	}


	public static int merge(Message[] messages, int count)
	{
		return merge(messages, count, 1000);
	}

	/**
	 * Squeeze sections of eventSeqs, so that they are one after another in the list.
	 * 
	 * The reader pointer loops through the list of messages and does things to each
	 * Where we see individual event messages, 
	 * these events will be absorbed into an event sequence, if we get an inject fragment or other non-event
	 * Message then at this point we append the current event sequence into the array being returned
	 */

	public static int merge(Message[] messages, int count, int maxBatch)
	{
		EventSeq eventSeq = null;
		int ri = 0; // messages absorbed into the current batch
		int wp = 0; // write position
		if (count <= 0) return 0;
		long next = messages[0].getFirstSequenceNumber();

		for (int j = 0; j < count; j++) {
			Message thismsg = messages[j];
			switch (thismsg.type) {
				case Message.MESSAGETYPE_SEND_EVENTS:
					if (ri == 0) {
						eventSeq = new EventSeq(maxBatch);

					}
					// When the batch is full, it is flushed and the message starts a new batch.
					if (!eventSeq.appendByReference(thismsg.events)) {
						if (eventSeq.getNumber() > 0) {
							messages[wp] = new Message(next, eventSeq);
							next += eventSeq.getNumber();
							eventSeq = null;
							wp ++;
						}
						ri = 0;
						eventSeq = new EventSeq(maxBatch);
						boolean ableToAppend = eventSeq.appendByReference(thismsg.events);
						if(!ableToAppend) { 
							// This will happen when injecting events that contain an EventMessage that is larger than the max payload size. 
							messages[wp] = new Message(thismsg);
							next += thismsg.events.getNumber();
							wp++;
							eventSeq = null;
						} else { 
							ri++;
						}
					} else {
						ri++;
					}

				break;
				
				default:
					if (ri > 0) {
						messages[wp] = new Message(next, eventSeq);
						next += eventSeq.getNumber();
						wp++;
						eventSeq = null;
						ri = 0;
					}
					// Non-event messages are copied whole and use a single sequence number.
					messages[wp] = new Message(thismsg);
					next++;
					wp++;
			}
		}
		// Flushes the final partial batch.
		if (ri > 0) {
			messages[wp] = new Message(next, eventSeq);
			wp++;
			eventSeq = null;
		}
		return wp;
	}


	@Override
	public String toString()
	{
		return "Message(" + this.firstSequenceNum +  " - " + this.lastSequenceNum + ", type=" + type + ")";
	}

	public void writeToOutputStream(OutputStream wrappedOut, boolean requestAck) throws IOException {
		logger.debug("Message: writeToOutputStream");
		switch (getType()) {
			case Message.MESSAGETYPE_DELETE_ALL:
			case Message.MESSAGETYPE_UNKNOWN:
				// Messages with no payload send only the header; its length 10 is the bool, int8
				// type and uint64 sequence number.
				writeHeader(wrappedOut, requestAck, 10);
			break;

			case Message.MESSAGETYPE_SEND_EVENTS:
				events.serialise(wrappedOut, requestAck, this.firstSequenceNum);
			break;

			case Message.MESSAGETYPE_INJECT_MONITORSCRIPT:
			case Message.MESSAGETYPE_INJECT_JMON:
			case Message.MESSAGETYPE_INJECT_CDP:
				writeHeader(wrappedOut, requestAck, 10 + injectFragment.getSerialisedLength());
				injectFragment.serialise(wrappedOut);
			break;

			case Message.MESSAGETYPE_DELETE_NAME:
			case Message.MESSAGETYPE_FORCEDELETE_NAME:
				byte[] bytes = StringUtil.getUTF8(msg);
				// 15 is the 10-byte header plus the 4-byte length prefix plus the null terminator.
				int len = 15 + bytes.length;
				writeHeader(wrappedOut, requestAck, len);
				wrappedOut.putInt32(bytes.length);
				wrappedOut.putBytes(bytes);
				wrappedOut.putInt8((short)0); // null terminator
			break;
								
			default:
			break;
		}
	}
	
	void writeHeader(OutputStream wrappedOut, boolean requestAck, int length) throws IOException
	{
		// All (except events) start with uint32 length then bool requestAck then int8 messageType then uint64 sequenceNum
		wrappedOut.putUInt32(length);
		wrappedOut.putBool(requestAck);
		wrappedOut.putInt8((short)getType());
		wrappedOut.putUInt64(firstSequenceNum);
	}
}
