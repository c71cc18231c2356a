package com.raldemex.message;

/**
* A callback interface allowing the client to send messages back to a
* server (i.e. a remote receiver).
*/
public interface MessageReceiverInterface
{
	public void sendMessage(Message msg, boolean synchronous)
	throws MessagingException;
	
	public void sendMessage(Message msg)
	throws MessagingException;
	
	/**
	 * IDs identifying this receiver to the sender.
	 */
	public ComponentIDTuple getComponentIDs();
	
	
}
