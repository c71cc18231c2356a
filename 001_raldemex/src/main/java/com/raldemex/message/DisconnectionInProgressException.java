package com.raldemex.message;

/** DisconnectionInProgressException is thrown when a component tries
 *  to send a message to another component which is in the process of 
 *  disconnecting.
 */
public class DisconnectionInProgressException extends MessagingException
{
	/** Constructor 
	 * @param arg0 Text describing exception 
	*/
	public DisconnectionInProgressException( String arg0 ) 
	{
		// Carries a message only, with no cause and no ID.
		super( arg0 );
	}
	
}
