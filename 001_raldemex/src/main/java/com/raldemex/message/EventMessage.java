package com.raldemex.message;

import com.raldemex.transport.rpc.InputStream;
import com.raldemex.transport.rpc.OutputStream;
import com.raldemex.util.Logger;

import java.io.IOException;

 public class EventMessage{

	private static final Logger logger = Logger.getLogger(EventMessage.class);

    
    String event = "";
    String channel = "";
    boolean hiddenChannel;
    double timestamp = 0;
    int    priority = 0;
    String context = "";
    
    public final static String HIDDEN_CHANNEL = "com.raldemex.input";

    public EventMessage(String _event, String _channel){
        event = _event;
        if (null != _channel)
        	channel = _channel;
    }

    public EventMessage(String _event, String _channel, double _timestamp, int _priority, String _context){
        this(_event, _channel);
        timestamp = _timestamp;
        priority = _priority;
        setContext(_context);
        // hiddenChannel is set only by this constructor and the stream constructor; the
        // two-argument constructor leaves it false.
        hiddenChannel = HIDDEN_CHANNEL.equals(_channel);
    }

    /**
     * Reads one event from the stream; len is the body length in bytes, counted from the current
     * read position.
     */
    public EventMessage(InputStream in, int len) throws IOException{
        long offsetstart = in.getProcessCount(); //bytes we've consumed for this message

        // Null strings from the stream become "" so the getters and serialise never see null.
        event     = in.getNullTerminatedStringWithLenPrefix(4);
        if (event == null) event = "";
        
        channel   = in.getNullTerminatedStringWithLenPrefix(4);
        if (channel == null) channel = "";
        
        hiddenChannel = in.getBool();
        timestamp = in.getFloat64();
        priority  = in.getInt32();

        //Context is optional and only read when the message has room for it
        if (((in.getProcessCount() - offsetstart + 4) < len)){ //if we have unprocessed bytes, remain within message
            context = in.getNullTerminatedStringWithLenPrefix(4);
            if (context == null) context = "";
        }
        while ((in.getProcessCount() - offsetstart) < len) in.getInt8();
    }

    /**
     * Get the name of the underlying event.
     */
    public String getEvent() {
        return event;
    }

    /**
     * The channel this event was received on.
     */
    public String getChannel() {
        return channel;
    }
    /**
     * Sets the name of the channel for this event.
     * @param _channel the channel.
     */
    public void setChannel(String _channel) {
    	logger.debug("EventMessage:setChannel: " + _channel);
    	if (_channel == null) {
    		this.channel = "";
    	} else {
    		this.channel = _channel;
    	}    
    }

    /**
     * Timestamp for this event.
     */
    public double getTimestamp() {
        return this.timestamp;
    }

    /**
     * Set a new timestamp
     */
    public void setTimestamp(double _timestamp) {
    	logger.debug("EventMessage:setTimestamp: " + _timestamp);
    	this.timestamp = _timestamp;
    }
    /**
     * The priority of the event.
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Set the priority of the event.
     */
    public void setPriority(int _priority) {
    	logger.debug("EventMessage:setPriority: " + _priority);
    	this.priority = _priority;
    }

    /**
     * The context of the event
     */
    public String getContext() {
        return context;
    }
    public boolean getIsHiddenChannel() {
    	return hiddenChannel;
    }


    /**
     * Set the context of the event.
     * @param _context context
     */
    public void setContext(String _context) {
    	logger.debug("EventMessage:setContext: " + _context);
    	if (_context == null) {
    		context = "";
    	} else {
    		this.context = _context;
    	}    	
    }

    public String toString() {
        return "<"+event+ " from channel \""+ channel+ "\" at "+ timestamp+ ">";
    }

    /**
     * Writes the header and body and returns the total bytes written, including the 4-byte length
     * field. length is what goes into that field; EventSeq passes the measured total minus 4.
     */
    int serialise(OutputStream out, boolean requestAck, long seqNum, int length) throws IOException{

        long startNumBytesRead = out.getBytesWritten();

        out.putUInt32(length);
        out.putBool(requestAck); //requestAck flag
        // Header padding byte, always written as 0.
        out.putInt8((short)0); //always 0

        out.putUInt64(seqNum);

        // Strings are written with a 4-byte length prefix and a terminating null, matching the
        // reads in the stream constructor.
        if (event != null) out.putNullTerminatedStringWithLenPrefix(4, event);
        else out.putNullTerminatedStringWithLenPrefix(4, "");

        if (channel != null) out.putNullTerminatedStringWithLenPrefix(4, channel);
        else out.putNullTerminatedStringWithLenPrefix(4, "");

        out.putBool(hiddenChannel);

        out.putFloat64(timestamp);
        out.putInt32(priority);

        if (context != null) out.putNullTerminatedStringWithLenPrefix(4, context);
        else out.putNullTerminatedStringWithLenPrefix(4, "");

        return (int)(out.getBytesWritten() - startNumBytesRead);
    }
}
