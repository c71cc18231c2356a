package com.raldemex.event;

import com.raldemex.EngineException;

/** <code>EventConsumer</code> interface defines a standard method for 
  * sending an array of  events.
*/
public interface EventConsumer
{
	/** This method is called to send <code>Event</code>s (usually from
	 *  an <code>EventSupplier</code>.
	 *
	 *  @param events an array of <code>Event</code>s to send.
	*/
	void sendEvents( Event [] events ) throws EngineException;
}
