package com.raldemex.services.event.internal;

import com.raldemex.event.Event;
import com.raldemex.services.event.IResponseWrapper;
import com.raldemex.services.event.ResponseTimeoutException;
import com.raldemex.util.Counter;
import com.raldemex.util.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * RequestResponseHandler provides the following behaviour:-
 * 
 * 1. Can store message-ids waiting for a response.
 * 2. Can store responses by message-id.
 * 3. Stored responses will unblock a waiting thread
 *    if one is waiting and return the response.
 * 4. Synchronous waiters will wait only for a given
 *    period before timing out.
 * 
 * Each awaited message-id is associated with a Synchronizer.
 */
public class RequestResponseHandler {
	
	private static final Logger logger = Logger.getLogger(RequestResponseHandler.class);
	
	private Counter messageCounter;
	private Map<Long, Synchronizer> responsesAwaited;
	
	private long timeoutPeriod;
	
	private volatile boolean requestResponseIsHandlerDestroyed;
	
	/**
	 * Creates a handler whose blocking requests wait by default 
	 * for timeoutPeriod milliseconds.
	 * 
	 * @param timeoutPeriod  how long to wait for a message when 
	 * 		the user requests a blocking request 
	 */
	public RequestResponseHandler(long timeoutPeriod){
		// initialize message-id counter
		messageCounter = Counter.getInstance();
		
		// Single operations are synchronised by the wrapper; iterating over it requires holding
		// the map's own lock, as destroy() does.
		responsesAwaited = Collections.synchronizedMap(new HashMap<Long, Synchronizer>());
		
		this.timeoutPeriod = timeoutPeriod;
		this.requestResponseIsHandlerDestroyed = false;
	}

	/**
	 * Register a request for a response. This method
	 * generates a new message-id which it returns.
	 * 
	 * @return generated message-id.
	 */
	public Long registerRequest(){
		return registerRequest(null);		
	}
	
	/**
	 * Register a request for a response for a specific message id.
	 * Generates a new message-id if the given one is null or 0, 
	 * and returns the registered ID.
	 *
	 * @param messageId  a predefined message-id to register or null
	 * @return generated or predefined message-id.
	 */
	public Long registerRequest(Long messageId){
		// Zero counts as "no id", so a real id of 0 can never be registered.
		if( (null == messageId) || (0L == messageId.longValue()) ) {
			// generate a new one
			messageId = Long.valueOf(this.messageCounter.getValue());
		}
		Synchronizer synch = new Synchronizer();

		// Registering an id that is already awaited replaces its Synchronizer; the earlier one is
		// no longer reachable through the map.
		responsesAwaited.put(messageId, synch);
		return messageId;
	}
	
	/**
	 * Remove a registration for unblocking as a cause of an event
	 * matching a messageId.
	 * 
	 * @param messageId  the message-id to cancel
	 */
	public void cancelRequest(Long messageId){
		Synchronizer synch = responsesAwaited.remove(messageId);
		if (synch!=null)
			synch.cancel();

	}
	
	/**
	 * Store the supplied response against the supplied message-id.
	 * <p>
	 * If there is a blocking call for the message-id, this will unblock it.
	 * 
	 * @param messageId  the message-id to associate with this response
	 * @param responseEvent  the response event
	 * @param enforceSequencing if true and the response was put within the timeout,
	 * 			this method waits until {@link ResponseWrapper#releaseLock()} is called on the response wrapper.
	 * @return false if no responses for this message are awaited, true otherwise.
	 */
	public boolean putResponse(Long messageId, Event responseEvent, boolean enforceSequencing){

		// Returns false for ids never registered or already removed after a response or timeout,
		// so late responses are reported as unawaited.
		Synchronizer synch = responsesAwaited.get(messageId);
		
		if (synch == null)
			return false;
		
		ResponseWrapper responseWrapper = new ResponseWrapper(responseEvent);
		
		// put response in synchronizer (will notify/unlock waiting request/response thread)
		boolean withinTimeout = synch.put(responseWrapper);
		
		// wait on lock object (released by calling method) if enforcing sequencing and we are within the timeout
		if (withinTimeout && enforceSequencing) {
			// Blocks the delivering thread until the consumer calls releaseLock(), so the next
			// response cannot be delivered before this one has been handled.
			responseWrapper.waitOnLock();
		}

		return true;
	}
	
	/**
	 * Same as {@link #getResponse(Long, long)} except uses the default
	 * timeout period given at object instantiation.
	 * @param messageId  the message-id to get the response for
	 * @return the response or null
	 * @throws ResponseTimeoutException  if the timeout period passes with no response
	 */
	public IResponseWrapper getResponse(Long messageId) throws ResponseTimeoutException {
		return getResponse(messageId, timeoutPeriod);
	}
	
	/**
	 * Return the response for this messageID, blocking
	 * where the response has not yet been received.
	 * The registration for the given message-id is removed
	 * once the response is retrieved or the wait times out.
	 * @param messageId  the message-id to get the response for
	 * @param timeout  the maximum amount of time to wait for a reply
	 * @return the response, or null if destroyed or no request is registered for the message-id
	 * @throws ResponseTimeoutException  if the given timeout period passes with no response
	 */
	public IResponseWrapper getResponse(Long messageId, long timeout) throws ResponseTimeoutException{
		
		// After destroy() every request returns null immediately instead of waiting.
		if (requestResponseIsHandlerDestroyed)
			return null;
		
		Synchronizer synch = responsesAwaited.get(messageId);
		
		if (synch == null)
			return null;
		
		IResponseWrapper response;
		try {
			// The registration is removed on both timeout and success, so a later putResponse for
			// this id returns false.
			response = synch.get(timeout);
		} catch (ResponseTimeoutException rte) {
			responsesAwaited.remove(messageId);
			throw rte;
		}

		responsesAwaited.remove(messageId);
				
		return response;
	}
	
	/**
	 * Destroy this instance. Releases all waiting threads.
	 */
	public void destroy() {
		logger.info("RequestResponseHandler.destroy() - called.");
		
		// Set before releasing the waiters so that any getResponse starting from now on returns
		// null without waiting.
		requestResponseIsHandlerDestroyed = true;
			
		// release all synchronizers
		synchronized (this.responsesAwaited) {
			for (Iterator<Map.Entry<Long, Synchronizer>> iter = this.responsesAwaited.entrySet().iterator(); iter.hasNext();) {
				Synchronizer synch = iter.next().getValue();
				// release with null response/event to mark an aborted/interrupted wait
				synch.put(null);
				// Removed through the iterator; removing through the map during iteration would
				// throw ConcurrentModificationException.
				iter.remove();
			}
		}
	}
	
	public boolean isDestroyed() {
		return this.requestResponseIsHandlerDestroyed;
	}
}
