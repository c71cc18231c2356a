package com.raldemex.services.event.internal;

import com.raldemex.event.Event;
import com.raldemex.services.event.IResponseWrapper;

public class ResponseWrapper implements IResponseWrapper
{
	protected Event event=null;
	protected boolean ready = false;
	
	public ResponseWrapper(Event event)
	{
		this.event=event;
	}
	
	/**
	 * Gets the Event held by this wrapper
	 * @return The Event
	 */
	public Event getEvent()
	{
			return event;
	}
	
	/**
	  * Releases the lock waiting on this objects notification, so 
	  * that the thread monitoring responses can continue to get 
	  * subsequent responses.
	  */
	 public synchronized void releaseLock()
	 { 
		 ready = true;
		 notifyAll();
	 }
	 
	 /**
	  * Waits on the lock from this object, i.e. locks until the 
	  * lock is released by 'releaseLock'.
	  */
	 public synchronized void waitOnLock()
	 {
	 	while (ready == false) 
     {
       try
       {
         wait();
       }
       catch (InterruptedException ie)
       {
         // Do nothing
       }
     }
	 	// The flag is reset so the same wrapper could be waited on again; interrupts are
	 	// swallowed, so only releaseLock ends the wait.
	 	ready = false;
	 }
}
