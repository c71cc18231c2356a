package com.raldemex.event;

import com.raldemex.EngineException;

/** This interface defines <code>disconnect()</code> methods which cause
  * an event supplier to stop supplying.
*/
public interface EventSupplier
{
	/** This method is called when the event supplier decides to stop
	 *  supplying (usually called by an <code>EventConsumer</code>.
	*/
	void disconnect() throws EngineException;
	
	/** This method shuts down incoming events
	 *
	 * 
	 *  @param waitForPlugins Whether to wait for all plugin shutdowns to finish or not
	 *
	*/
	void disconnect(boolean waitForPlugins) throws EngineException;
}
