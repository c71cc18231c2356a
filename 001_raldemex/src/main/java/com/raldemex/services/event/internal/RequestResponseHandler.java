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
 * Used to manage and handle Request-Response messages that are sent and received as part 
 * of the routines of the MonitorScript API.
 */
public class RequestResponseHandler
{
  private final static Logger logger = Logger.getLogger(RequestResponseHandler.class);
  
  /**
   * Generated message ids come from the shared Counter instance rather than a per-handler
   * sequence.
   */
  private Counter messageCounter = Counter.getInstance();
	
	/**
	 * Holds one Synchronizer per outstanding request. After destroy this field is null, so later
	 * calls that use it will throw.
	 */
	private Map<Long,Synchronizer> responsesAwaited = Collections.synchronizedMap(new HashMap<Long, Synchronizer>());

	private long timeoutPeriod;
	
  private volatile boolean requestResponseIsHandlerDestroyed;
	
	/**
	 * Constructor for the RequestResponseHandler with a given timeout period.
	 *  
	 * @param timeoutPeriod The period in ms after which Request-Response operations will 'time-out'.
	 */
	public RequestResponseHandler(long timeoutPeriod)
	{
  	this.timeoutPeriod = timeoutPeriod;
  	requestResponseIsHandlerDestroyed = false;
  }

  /**
   * <p>Registers a request message with an automatically generated messageId.</p>
   * 
   * @return The generated messageId for this request. 
   */
  public Long registerRequest()
  {
  	return registerRequest(null);
  }
  
  /**
   * <p>Registers a request message with the given messageId.</p>
   * 
   * @param messageId The messageId to register; if null or 0, one is generated.
   * @return The messageId for this request. 
   */
  public Long registerRequest(Long messageId)
  {
  	if (null == messageId || 0 == messageId)
  	{
  		// A given id of 0 is treated as missing and replaced by a generated one.
  		messageId = new Long(messageCounter.getValue());
  	}
    
  	Synchronizer synch = new Synchronizer();
  	// Registering an id that is already pending replaces its Synchronizer, and the earlier waiter
  	// is never signalled.
  	this.responsesAwaited.put(messageId, synch);
  	
  	return messageId;
  }
    
  /**
   * Cancels a pending request.
   * @param messageId The messageId of the request to cancel.
   */
  public void cancelRequest(Long messageId)
  {
    Synchronizer synch = this.responsesAwaited.remove(messageId);
    if (synch != null)
    {
      synch.cancel();
    }
  }
  
  
  /**
   * Adds a received response to the pending responses.
   * 
   * @param messageId - The messageId of the response.
   * @param responseEvent - The response event to add.
   * @param enforceSequencing - True if the response must be applied after any previous responses made with this method.
   * @return Whether any thread was awaiting the response for this messageId.
   *         (False if this response was apparently a duplicate) 
   */
  public boolean putResponse(Long messageId, Event responseEvent,
      boolean enforceSequencing)
  {
    // An unknown id returns false. This covers a duplicate response, a late response after a
    // timeout, and a cancelled request.
    Synchronizer synch = this.responsesAwaited.get(messageId);
    if (synch == null)
    {
      return false;
    }
    
    ResponseWrapper responseWrapper = new ResponseWrapper(responseEvent);
    // put returns false if the requester already timed out; in that case nothing will release the
    // lock, so we must not wait.
    boolean withinTimeout = synch.put(responseWrapper);
    if (withinTimeout && enforceSequencing)
    {
      // Blocks the delivering thread until the consumer calls releaseLock, so responses are
      // applied strictly one after another.
      responseWrapper.waitOnLock();
    }
    return true;
  }
  
  /**
   * Gets a matching response for the messageId given. If a response can't be retrieved within
   * the configured timeOut period a ResponseTimeoutException is thrown.
   * 
   * @param messageId
   * @return responseWrapper - A ResponseWrapper object, which releases a lock and 
   * holds the response event, available via responseWrapper.getEvent().
   * @throws ResponseTimeoutException
   */
  public IResponseWrapper getResponse(Long messageId)
  throws ResponseTimeoutException
  {
  	return getResponse(messageId, timeoutPeriod);
  }
  
  
  /**
  * Gets a matching response for the messageId given. If a response can't be retrieved within
  * the given timeout period a ResponseTimeoutException is thrown.
  * 
  * @param messageId
  * @param timeout the maximum amount of time to wait in ms
  * @return responseWrapper - A ResponseWrapper object, which releases a lock and 
  *     holds the response event, available via responseWrapper.getEvent().
  *     Returns <code>null</code> if the RequestResponseHandler is destroyed.
  * @throws ResponseTimeoutException
  */
  public IResponseWrapper getResponse(Long messageId, long timeout)
  throws ResponseTimeoutException
  {
		if (requestResponseIsHandlerDestroyed)
  		return null;

  	Synchronizer synch = this.responsesAwaited.get(messageId);
  	if (synch == null)
  	{
  		// No request is registered for this messageId
  		return null;
    }
    Map<Long,Synchronizer> awaited = this.responsesAwaited;

    IResponseWrapper response; 
  	try
  	{
  		// The entry is removed after both success and timeout, so a later putResponse for this id
  		// returns false.
  		response = synch.get(timeout);
  	}
  	catch(ResponseTimeoutException rte)
  	{			
  		// remove the object from the awaiting responses as we are now dealing
  		// with it
  		awaited.remove(messageId);
  		// A timeout caused by destroy is reported as null rather than as a
  		// ResponseTimeoutException.
  		if (requestResponseIsHandlerDestroyed)
  			return null;
  		logger.warn("EventService timed out waiting for response with messageId " + messageId + ": " + rte.getMessage());
  		throw rte;
  	}
  	
  	// remove the object from the awaiting responses as we are now dealing
		// with it
		awaited.remove(messageId);
  	return response;
  }
	
  /**
   * Releases any threads waiting on responses, so they can either
   * continue or throw an Exception, and clears the responsesAwaited object.
   */
	public void destroy()
  {
  	logger.info("RequestResponseHandler.destroy() - called.");
  	// The flag is set before the lock is taken, so getResponse calls arriving now return null at
  	// once.
  	requestResponseIsHandlerDestroyed = true;
  	synchronized (this.responsesAwaited)
  	{
    	Iterator<Map.Entry<Long, Synchronizer>> iter = this.responsesAwaited.entrySet().iterator();
    	while (iter.hasNext())
    	{
    	  Map.Entry<Long,Synchronizer> e = iter.next();
    	  logger.debug("EventService is cancelling request " + e.getKey());
    	  e.getValue().cancel();
    	  iter.remove();
    	}
    	responsesAwaited = null;
    }
  }

	/**
	 * @return true if this API object has been destroyed and can no longer be used.
	 */
	public boolean isDestroyed() {
		return requestResponseIsHandlerDestroyed;
	}
	
}
