package com.raldemex.message;

/** AlreadyConnectedException is thrown when a component tries
 *  to connect with another component with which it is already
 *  connected.
*/
public class AlreadyConnectedException extends MessagingException
{
	/**
	 * Identifies the remote context the connection attempt collided with; set once by every
	 * constructor and only read back through getPhysicalID.
	 */
	long physicalId;
	
	/** Constructor 
	 * 
	 * @param _physicalId The physicalID this exception referrers to
	*/
	public AlreadyConnectedException( long _physicalId )
	{
		// Every constructor records the physical ID alongside the message or cause, so a handler
		// can always tell which context was already connected.
		super("Already connected exception.");
		physicalId = _physicalId;
	}
	
	/** Constructor 
	 * 
	 * @param physicalId The physicalID this exception referrers to
	 * @param arg0 Text describing exception 
	*/
	public AlreadyConnectedException( long physicalId, String arg0 ) 
	{
		super( arg0 );
		this.physicalId = physicalId;
	}

	/** Constructor 
	 * 
	 * @param physicalId The physicalID this exception referrers to
	 * @param arg0 The throwable causing the exception
	*/
	public AlreadyConnectedException( long physicalId, Throwable arg0 ) 
	{
		super( arg0 );
		this.physicalId = physicalId;
	}

	/** Constructor 
	 * 
	 * @param physicalId The physicalID this exception referrers to
	 * @param arg0 Text describing exception 
	 * @param arg1 The throwable causing the exception
	*/
	public AlreadyConnectedException( long physicalId, String arg0, Throwable arg1)
	{
		super( arg0, arg1 );
		this.physicalId = physicalId;
	}

	/** 
	 * @return the physicalID the exception referrers to  
	*/
	public long getPhysicalID() 
	{
		return physicalId;
	}
	
}
