package com.raldemex.message;

/** This interface is implemented by any component which makes connections.
  * These are notified when they make connections to ensure the correct
  * initialization of a <code>MessageReceiverImpl</code> and a <code>
  * MessageSenderImpl</code> object at each end of the connection.
*/
public interface ConnectionCallbackInterface
{
	/** This method is called when a <code>MessageSenderImpl</code>
	 *  wishes to connect. 
	 *
	 *  @param sender a <code>MessageSenderInterface</code> by which the 
	 *         <code>ConnectionCallbackInterface</code> can send messages.
	 *  @param componentIds A <code>ComponentIDTuple</code> created from
	 *         the <code>MessageSenderImpl</code>'s
	 *         <code>ComponentId</code>S.
	 *  @param channels A <code>String</code> array of channels.
	 *  @param wildcards A <code>boolean</code> array of flags, one for 
	 *         each channel, which are <code>true</code> when
	 *         the relevant channel should be permanently subscribed.
	 *  @param hidden A <code>boolean</code> array, one for each channel, which 
	 *         are <code>true</code> when the channel is hidden.
	 *  @param acknowledgeEvents A <code>boolean</code> which is <code>true</code>
	 *         for a <code>MessageReceiverImpl</code> which is response to
	 *         guaranteed events. 
         *  @param durable A <code>boolean</code> flag which is <code>true</code>
         *         to attempt to set the ComponentId to the durable ID contained
 	 *         in <code>componentId</code>.
	 *  @param sequenceNums A <code>long</code> array containing two
	 *         or three sequence numbers.
	 *
	 *  @return A <code>MessageReceiverInterface</code> which has been constructed.
	*/
	public MessageReceiverInterface senderConnected( 
		MessageSenderInterface sender, ComponentIDTuple componentIds,
		String [] channels, boolean [] wildcards, boolean [] hidden, 
		boolean acknowledgeEvents, boolean[] durable, long [] sequenceNums )
		throws MessagingException;

	/** This method is called when a <code>MessageReceiverImpl</code>
	 *  wishes to connect. 
	 *
	 *  @param receiver a <code>MessageReceiverInterface</code> by which the 
	 *         <code>ConnectionCallbackInterface</code> can receive messages.
	 *  @param componentIds A <code>ComponentIDTuple</code> created from
	 *         the <code>MessageReceiverImpl</code>'s
	 *         <code>ComponentId</code>S.
	 *  @param channels A <code>String</code> array of channels.
	 *  @param wildcard A <code>boolean</code> which is <code>true</code>
	 *         if the <code>MessageReceiverImpl</code> wants to subscribe to a
	 *         wildcard (i.e. unregistered channel).
	 *  @param transient_ A <code>boolean</code> which is <code>true</code>
	 *         if the <code>MessageReceiverImpl</code> does <i>not</i> want
	 *         to remain subscribed after it disconnects.
	 *  @param durable A <code>boolean</code> flag which is <code>true</code>
	 *         to attempt to set the ComponentId to the durable ID contained
	 *         in <code>componentId</code>.
	 *  @param acknowledgeEvents A <code>boolean</code> which is <code>true</code>
	 *         for a <code>MessageSenderImpl</code> which is response to
	 *         guaranteed events. 
	 *  @param requestedQueueNum The number of the request queue to use. This should
	 *         match up with the value on the sender. 
	*/
	public MessageSenderInterface receiverConnected( 
		MessageReceiverInterface receiver, ComponentIDTuple componentIds,
		String [] channels, boolean wildcard, boolean transient_, 
		boolean[] durable, boolean acknowledgeEvents, long requestedQueueNum ) 
		throws MessagingException;

	/** This method is called when a <code>MessageSenderImpl</code>
	 *  wishes to disconnect. 
	 *
	 *  @param sender a <code>MessageSenderInterface</code> by which the 
	 *         <code>ConnectionCallbackInterface</code> can send messages.
	 *  @param componentIds A <code>ComponentIDTuple</code> created from
	 *         the <code>MessageSenderImpl</code>'s
	 *         <code>ComponentId</code>S.
	 *  @param clean A <code>boolean</code> which is <code>true</code> when
	 *         the <code>MessageSenderImpl</code> has no pending messages 
	 *         or can afford to lose them.
	 *  @param reason A <code>String</code> describing why the 
	 *         <code>MessageSenderInterface</code> wants to disconnect.
	 */
	public void senderDisconnected( 
		MessageSenderInterface sender, ComponentIDTuple componentIds,
		boolean clean, String reason )
		throws MessagingException;

	/** This method is called when a <code>MessageReceiverImpl</code>
	 *  wishes to disconnect. 
	 *
	 *  @param receiver a <code>MessageReceiverInterface</code> by which the 
	 *         <code>ConnectionCallbackInterface</code> can send messages.
	 *  @param componentIds A <code>ComponentIDTuple</code> created from
	 *         the <code>MessageReceiverImpl</code>'s
	 *         <code>ComponentId</code>S.
	 *  @param clean A <code>boolean</code> which is <code>true</code> when
	 *         the <code>MessageReceiverImpl</code> has no pending messages 
	 *         or can afford to lose them.
	 *  @param reason A <code>String</code> describing why the 
	 *         <code>MessageReceiverInterface</code> wants to disconnect.
	*/
	public void receiverDisconnected( 
		MessageReceiverInterface receiver, ComponentIDTuple componentIds,
		boolean clean, String reason )
		throws MessagingException;

}
