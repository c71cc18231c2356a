package com.raldemex.message;

/**
 * Implementations run their acknowledgement loop from run(); the other methods are called from
 * other threads.
 */
public interface MessageAcknowledgementThread extends Runnable
{	
	/** Signal that an immediate ACK should be carried out
	 * The actual sending of the ACK will be carried out on the MessageAcknowledgementThread's
	 * thread. This wakes that thread if necessary.
	 */
	public void immediateAck();
	
	/**
	 * Add a MessageSender object which is ready to be ACKed
	 *
	 * @param id a unique identifier for the MessageSender
	 * @param sender the MessageSender to be ACKed
	 * */
	public void addSender(long id, MessageSenderInterface sender);
	
	/**
	 * Remove a sender from the ACK manager
	 * @param id the ID of the sender to be removed
	 */
	public void removeSender(long id);
	
	/** asks the thread to abruptly stop, if it is not already stopped  */
	public void stop();
}
