package com.raldemex.event;

/**
 * An <code>IEventListener</code> that does nothing with an event; handleEvents passes each event
 * to handleEvent. Extend it and override the method wanted.
 */
public class EventListenerAdapter implements IEventListener
{
	public void handleEvent(Event evt)
	{
	}

	public void handleEvents(Event[] evsNew)
	{
		if (evsNew == null)
		{
			return;
		}
		for (Event evt : evsNew)
		{
			handleEvent(evt);
		}
	}
}
