package com.raldemex.event;

/**
 *  This interface defines a call-back which can be
 *  given to an event method.
 */
public interface IEventListener 
{

	/**
	 * This method is invoked when an event occurs
	 * 
	 * @param evt The event which occurred
	 */
	public void handleEvent(Event evt);

	/**
	 * This method is invoked when a set of events occur
	 * @param evsNew events that were added
	 */
	public void handleEvents(Event [] evsNew);

}
