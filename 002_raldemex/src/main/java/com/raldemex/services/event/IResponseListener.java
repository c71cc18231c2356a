package com.raldemex.services.event;

import com.raldemex.event.Event;

/**
 * Receives the outcome of an asynchronous request/response made with
 * {@link IEventServiceChannel#asyncRequestResponse(IResponseListener, Event, com.raldemex.event.parser.EventType)}.
 * Implementations must not block.
 */
public interface IResponseListener
{
	/**
	 * Called with the response to a request.
	 * 
	 * @param request the event that was sent
	 * @param response the response event
	 */
	public void handleResponse(Event request, Event response);

	/**
	 * Called when no response can be delivered, for example a {@link ResponseTimeoutException}.
	 * 
	 * @param exception the reason
	 */
	public void handleException(EventServiceException exception);
}
