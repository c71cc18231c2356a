package com.raldemex.services.event.internal;

import com.raldemex.event.Event;
import com.raldemex.services.event.IResponseWrapper;

/**
 * Wraps a response event; also serves as a lock used 
 * to sequence the delivery of responses.
 */
public class ResponseWrapper implements IResponseWrapper {
	protected Event event = null;
	protected boolean ready = false;
	
	public ResponseWrapper(Event event) {
		this.event = event;
	}
	
	public Event getEvent() {
		return event;
	}
	
	/**
	 * Sets the ready flag to true, notifies all threads
	 * that are waiting on this lock.
	 */
	public synchronized void releaseLock() {
		// The flag keeps a release that happens before waitOnLock() from being lost.
		ready = true;
		notifyAll();
	}
	
	/**
	 * Short-circuits if the ready flag is true. Otherwise, waits 
	 * until another method sets the flag to true and releases the lock.
	 * The ready flag is reset to false afterwards.
	 */
	public synchronized void waitOnLock() {
		while(!ready) {
			try {
				// Interrupts are ignored; only releaseLock() ends the wait.
				wait();
			} catch (InterruptedException e) {}
		}
		// Reset so each release lets exactly one wait through.
		ready = false;
	}
}
