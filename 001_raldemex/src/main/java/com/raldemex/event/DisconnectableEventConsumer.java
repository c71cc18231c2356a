package com.raldemex.event;

import com.raldemex.EngineException;

/** This interface extends <code>EventConsumer</code> to add a single
  * <code>disconnect()</code> method which causes an event supplier to
  * stop supplying.
*/
public interface DisconnectableEventConsumer extends EventConsumer
{
	/** This method is called when the event consumer calls for the
	 *  <code>EventSupplier</code> to disconnect.
	 *
	 *  @param reason <code>String</code> giving a reason for the disconnection
	*/
	void disconnect( String reason ) throws EngineException;
}
