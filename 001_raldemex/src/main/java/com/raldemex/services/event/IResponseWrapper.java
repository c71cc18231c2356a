package com.raldemex.services.event;

import com.raldemex.event.Event;

/**
 * The response to a request/response call. While response sequencing is enforced, the
 * next response on the channel is held back until {@link #releaseLock()} is called.
 */
public interface IResponseWrapper
{
	/**
	 * @return the response event, or null if the wait was aborted
	 */
	public Event getEvent();

	/**
	 * Releases the channel so that the next response can be delivered.
	 */
	public void releaseLock();
}
