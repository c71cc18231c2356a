/*
 * Implements the receiver interface with empty sendMessage overloads, so messages are discarded
 * without error; only getComponentIDs does work.
 */
package com.raldemex.message;

public class MessageReceiverAdapter implements MessageReceiverInterface
{
	@Override
	public void sendMessage(Message message, boolean requestAck) throws MessagingException
	{
	}
	
	@Override
	public void sendMessage(Message message) throws MessagingException
	{
	}

	@Override
	public ComponentIDTuple getComponentIDs()
	{
		// Generated on every call with nothing cached, then used for both tuple fields.
		long id = ComponentIDTuple.generatePhysicalID();
		return new ComponentIDTuple(id, id);
	}
}
