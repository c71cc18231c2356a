package com.raldemex.message;

/**
 * An optional base class which implements MessageSenderInterface
 * for use by application messaged sender component developers.
 * This is intended so that the default behaviour in this class can be
 * overridden by the developer of the component.
 *
 * This class isn't imposed upon senders anywhere within the
 * messagng API, but adherence to the interface is.
 *
 */
public class MessageSenderAdapter implements MessageSenderInterface
{
/**
 * Acknowledge a list of messages up to the given sequence number.
 *
 * @param lastSequenceNumber The sequence number of the last message being ok'd.
 * @param isNak If true, a complete set of Naks for any messages after this should be sent.
 *              lowestToReplay then indicates the lowest numbered message to replay.
 *              Sending an ack with (new) isNak set to false (i.e. positively) is
 *			    equivalent to the non-nak version
 * @param lowestToReplay The lowest sequence number of any message to be replayed.
 */    
	public void sendAck(long lastSequenceNumber, boolean isNak, long lowestToReplay)
	throws MessagingException
	{
	}


	/**
	 * Acknowledge a list of messages up to the given sequence number.
	 *
	 * @param lastSequenceNumber The sequence number of the last message being ok'd.
	 */
	public void sendAck(long lastSequenceNumber)
	throws MessagingException
	{
	}
	
	
	/**
	 * Send an error message back to the sender.
	 *
	 * @param sequenceNumber The sequence number of the message causing the error.
	 * @param errorLevel An application defined level indicating error severity.
	 * @param errorMessage An error message.
	 */
	public void sendError(long sequenceNumber, int errorLevel, String errorMessage)
	throws MessagingException
	{	
	};
	
	
	/**
	 * Add several channels in a single atomic operation.
	 *
	 * @param addChannels The channels to add.
	 *
	 * @throws MessagingException If any of the channels already exist.
	 */
    	public void addChannels( String[] addChannels)
	throws MessagingException
	{
	}
    	
	/**
	 * Remove several channels in a single atomic operation.
	 *
	 * @param removeChannels The channels to remove.
	 *
	 * @throws MessagingException If any of the channels are not currently published.
	 */
    	public void removeChannels( String[] removeChannels)
	throws MessagingException
	{
	}
    	
    /**
	 * Remove all channels.
	 *
	 * @throws MessagingException .
	 */
    	public void removeAllChannels()
	throws MessagingException
	{
	}
    
    /**
	 * Return the IDs for the current sender.
	 *
	 * @return A newly generated onething ID for the sender.
	 */
	public ComponentIDTuple getComponentIDs()
	{	
		// Each call yields a new ID, so two calls never return the same tuple; physical and
		// logical IDs are equal.
		long id = ComponentIDTuple.generatePhysicalID();
		return new ComponentIDTuple(id, id);
	}
	
}
