package com.raldemex.services.event.internal;

import com.raldemex.EngineException;
import com.raldemex.engine.beans.interfaces.ConsumerOperationsInterface;
import com.raldemex.event.Event;
import com.raldemex.event.EventListenerAdapter;
import com.raldemex.event.IEventListener;
import com.raldemex.event.parser.EventParser;
import com.raldemex.event.parser.EventType;
import com.raldemex.event.parser.ParserRuntimeException;
import com.raldemex.services.event.EventServiceException;
import com.raldemex.services.event.IEventServiceChannel;
import com.raldemex.services.event.IResponseListener;
import com.raldemex.services.event.IResponseWrapper;
import com.raldemex.services.event.ResponseTimeoutException;
import com.raldemex.util.CompoundRuntimeException;
import com.raldemex.util.Logger;
import com.raldemex.util.concurrent.RaldemexThread;
import com.raldemex.util.concurrent.ThreadJoinManager;
import com.raldemex.util.concurrent.UncheckedUtils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An implementation of the IEventServiceChannel that allows the channel to manage a 
 * synchronized request-response capability. Since a request-response exchange is inherently
 * dependent on the sequence of events received, each request event sent is synchronized with its
 * corresponding response event.
 */
class EventServiceChannel implements IEventServiceChannel {
    private static final Logger LOGGER = Logger.getLogger(EventServiceChannel.class);
    
    protected volatile boolean destroyed = true;
    /** The identifier used for asynchronous threads. This value is incremented after each thread is created. */
    private final AtomicInteger asyncRRThreadId = new AtomicInteger(0);
    /** A thread pool used to handle the asynchronous request-response calls.  */
    protected final ExecutorService asyncResponseService; 

    protected EventService eventService;

    protected final String channelName;
    protected final String[] channelNames;
    protected Map<String, Object> channelConfig;
    
    protected Map<String, EventType> eventTypes;
    protected Map<String, EventType> responseEventTypes;

    protected EventListenerManager eventListeners;
    protected IEventListener lateResponseListener;

    protected boolean configEnforceResponseSequencing;
    protected RequestResponseHandler responseHandler;
    protected long configDefaultRequestResponseTimeout;
    /** A lock used to ensure that only one request-response exchange event is sent at a time. */
    protected final Object requestResponseSendLock = new Object();
    protected final Object inboundEventQueueLock = new Object();
    protected List<Object> inboundEventQueue;
    protected final ReceiverThread receiverThread; // starts inside the constructor
    protected String configMessageIdFieldName;

    protected EventParser eventParser;
    protected ConsumerOperationsInterface consumer;

    protected final String consumerName;

    private static final AtomicInteger channelInstanceLastId = new AtomicInteger(0);
    protected final long instanceId;

    protected ChannelEventListener channelEventListener;
    protected Set<String> configInboundEventQueueSoftReferencePrefixes;

    /**
     * Creates the channel, adds its consumer on the given channels and starts its receiver thread.
     * <p>
     * @param s EventService is the "parent" service that spawned this channel.
     * @param channelNames The channels this consumer will subscribe to.
     * @param config The configuration parameters for this Channel.
     * @param disconnectSlow Passed to the engine client when adding the consumer.
     * @throws RuntimeException if the consumer could not be added.
     */
    EventServiceChannel (EventService s, Set<String> channelNames, Map<String, Object> config, boolean disconnectSlow) {
        assert null != s : "service parameter must be non-null";
        assert null != channelNames : "channelNamesSet parameter must be non-null";
        assert 0 != channelNames.size() : "channelNamesSet parameter must contain at least one item";
        if (LOGGER.debugEnabled()) {
            LOGGER.debug("EventServiceChannel.<init> - creating new instance...");
        }
        this.eventService = s;
        this.channelName = s.setToString(channelNames);
        this.channelNames = channelNames.toArray(new String[channelNames.size()]);
        this.channelConfig = Collections.unmodifiableMap(null != config ? config : new TreeMap<String, Object>());
        this.instanceId = channelInstanceLastId.addAndGet(1);
        this.destroyed = false;
        this.eventTypes = Collections.synchronizedMap(new TreeMap<String, EventType>());
        this.responseEventTypes = Collections.synchronizedMap(new TreeMap<String, EventType>());
        this.eventListeners = new EventListenerManager();
        this.lateResponseListener = null;
        this.configEnforceResponseSequencing = true;
        // The system property gives the default timeout in milliseconds, 3000 when unset.
        // readConfig may then replace it with a positive configured value, and an override
        // property, if set, wins over both.
        this.configDefaultRequestResponseTimeout = Long.getLong(PROP_DEFAULT_REQUEST_RESPONSE_TIMEOUT, 3000L);
        this.inboundEventQueue = new LinkedList<Object>();
        this.configInboundEventQueueSoftReferencePrefixes = DEFAULT_INBOUND_EVENT_QUEUE_SOFT_REFERENCE_PREFIXES;
        this.configMessageIdFieldName = "messageId";
        this.eventParser = new EventParser(new EventType[0]);
        // instanceId comes from a static counter, so every channel gets a distinct consumer name
        // within this JVM.
        this.consumerName = s + ".channel" + instanceId;
        this.asyncResponseService = Executors.newCachedThreadPool(RaldemexThread.createThreadFactory(consumerName + ".AsyncRequestResponseThread_", this.asyncRRThreadId));
        
        // Add the consumer...
        try {
            if (LOGGER.debugEnabled()) {
                LOGGER.debug("EventServiceChannel.<init> - adding consumer with name: \"" + this.consumerName + "\", and for channels: \"" + this.channelName + "\"...");
            }
            this.consumer = this.eventService.getEngineClient().addConsumer(this.consumerName, this.channelNames, disconnectSlow);
        }
        catch (EngineException ee) {
            if (LOGGER.errorEnabled()) {
                LOGGER.error("EventServiceChannel.<init> - FAILED to add consumer. Will rethrow exception after ensuring removal of consumer. Detail: " + ee.getMessage());
            }
            
            // Removes any partially registered consumer under the same name before rethrowing, so
            // a retry with a new instance does not collide with it.
            try {
                this.eventService.getEngineClient().removeConsumer(this.consumerName);
            }
            catch (EngineException e) {LOGGER.debug("EventServiceChannel.<init> - caught an exception while executing EngineClient.removeConsumer(" + this.consumerName + "):\n" + e.getMessage());}
            
            LOGGER.debug("EventServiceChannel.<init> - Rethrowing exception (as a RuntimeException)...");
            throw new RuntimeException(ee.getMessage(), ee);
        }
        
        // Reads the configuration only after the consumer exists and before the handler, receiver
        // and listener are built, so each of them uses the configured timeout and soft-reference
        // prefixes.
        this.readConfig(); // updates some fields based on configuration parameters provided
        this.responseHandler = new RequestResponseHandler(this.configDefaultRequestResponseTimeout);
        this.receiverThread = new ReceiverThread(this, this.inboundEventQueue, this.inboundEventQueueLock);
        this.channelEventListener = new ChannelEventListener(this.inboundEventQueue, this.inboundEventQueueLock, this.configInboundEventQueueSoftReferencePrefixes, channelName, this.consumerName);
        // Events can start arriving as soon as the listener is added. They queue up until the
        // ReceiverThread starts on the next line.
        this.consumer.addEventListener(this.channelEventListener);  // Open the pipe, matching starts.
        this.receiverThread.start();

        if (0 < MAX_QUEUED_EVENTS) {LOGGER.debug("EventServiceChannel.<init> - new channel has maximum queued events set to: " + MAX_QUEUED_EVENTS);}
        if (LOGGER.debugEnabled()) {LOGGER.debug("EventServiceChannel.<init> - new instance created.");}
    }
    
    // Configuration...

    @SuppressWarnings("unchecked")
    /** Reads the channel configuration; called from the constructor. */
    protected void readConfig() {
        Object property = null;
        
        if (LOGGER.debugEnabled()) {
            LOGGER.debug("EventServiceChannel.readConfig() - entered. Configuration contains " + this.channelConfig.size() + " entries.");
            if (0 < this.channelConfig.size()) {
                // dump the channelConfig keys
                final Set<String> keySet = this.channelConfig.keySet();
                final StringBuffer buf = new StringBuffer();
                buf.append("[");
                final Iterator<String> keyIter = keySet.iterator();
                while (keyIter.hasNext()) {
                    String key = keyIter.next();
                    buf.append("\"");
                    buf.append(key);
                    buf.append("\"");
                    if (keyIter.hasNext()) {buf.append(", ");}
                }
                buf.append("]");
                LOGGER.debug("EventServiceChannel.readConfig() - Configuration keys: " + buf.toString());
            }
        }

        property = this.channelConfig.get("enforceResponseSequencing");
        if (null != property && property instanceof Boolean) {this.configEnforceResponseSequencing = (Boolean)property;}
        if (LOGGER.infoEnabled()) {LOGGER.info("EventServiceChannel.readConfig() - configEnforceResponseSequencing: " + this.configEnforceResponseSequencing);}
        
        property = this.channelConfig.get("defaultRequestResponseTimeout");
        if (null != property && property instanceof Long) {
            long timeout = (Long)property;
            // Zero or negative timeouts are ignored and the previous default is kept.
            if (0 < timeout) {this.configDefaultRequestResponseTimeout = timeout;}
        }
        if (LOGGER.infoEnabled()) {LOGGER.info("EventServiceChannel.readConfig() - configDefaultRequestResponseTimeout: " + this.configDefaultRequestResponseTimeout);}

        property = this.channelConfig.get("messageIdFieldName");
        if (null != property && property instanceof String) {
            String fieldname = (String)property;
            if (0 < fieldname.length()) {this.configMessageIdFieldName = fieldname;}
        }
        if (LOGGER.infoEnabled()) {LOGGER.info("EventServiceChannel.readConfig() - configMessageIdFieldName: " + this.configMessageIdFieldName);}
        
        property = this.channelConfig.get("inboundEventQueueSoftReferencePrefixes");
        if (null != property && property instanceof Set) {
            // The configured set is used directly and changed in place. Blank prefixes are removed
            // from the caller's set.
            this.configInboundEventQueueSoftReferencePrefixes = (Set<String>)property;
            Iterator<String> iter = this.configInboundEventQueueSoftReferencePrefixes.iterator();
            while (iter.hasNext()) {
                String element = iter.next();
                if (0 == element.trim().length()) {
                    LOGGER.warn("EventServiceChannel.readConfig() - configInboundEventQueueSoftReferencePrefixes. Found an invalid String item. Removing this item.");
                    iter.remove();
                }                
            }
            
            if (0 == this.configInboundEventQueueSoftReferencePrefixes.size()) {
                LOGGER.warn("EventServiceChannel.readConfig() - configInboundEventQueueSoftReferencePrefixes. Empty set. Removing this configuration property.");
                // An empty set becomes null so ChannelEventListener skips prefix matching
                // entirely.
                this.configInboundEventQueueSoftReferencePrefixes = null;
                // channelConfig is an unmodifiable view, so the property is removed from a copy
                // that then replaces it.
                Map<String, Object> configCopy = new HashMap<String, Object>(this.channelConfig);
                configCopy.remove("inboundEventQueueSoftReferencePrefixes");
                this.channelConfig = Collections.unmodifiableMap(configCopy);
            }
        }
        if (LOGGER.infoEnabled()) {LOGGER.info("EventServiceChannel.readConfig() - configInboundEventQueueSoftReferencePrefixes: " + this.configInboundEventQueueSoftReferencePrefixes);}

        
        // The override applies only when the property is present. If it does not parse as a long,
        // the current timeout is kept.
        if (null!=System.getProperty(PROP_OVERRIDE_REQUEST_RESPONSE_TIMEOUT)) {
            this.configDefaultRequestResponseTimeout = Long.getLong(PROP_OVERRIDE_REQUEST_RESPONSE_TIMEOUT, this.configDefaultRequestResponseTimeout);
            if (LOGGER.warnEnabled()) {LOGGER.warn("EventServiceChannel.readConfig() - PROP_OVERRIDE_REQUEST_RESPONSE_TIMEOUT defined.  configDefaultRequestResponseTimeout is now set to  : " + this.configDefaultRequestResponseTimeout + "(ms)");}
        }
     }
    
    @Override public String getName() {return this.channelName;}
    @Override public Map<String, Object> getConfig() {return this.channelConfig;}
    
    /**
     * Clears the internal processing queue of unhandled events. This function may be useful to
     * clear the old events already received in the queue and reset the system for new events.
     */
    @Override 
    public void clearProcessingQueue() {
        synchronized (this.inboundEventQueueLock) {
            if (LOGGER.infoEnabled()) {LOGGER.info("EventServiceChannel.clearProcessingQueue() - flushing "+this.inboundEventQueue.size()+" events");}
            this.inboundEventQueue.clear();
            // Emptying the queue frees space, so producers blocked on a full bounded queue are
            // woken.
            if (0 < MAX_QUEUED_EVENTS) {this.inboundEventQueueLock.notifyAll();}
        }
    }

    /**
     * Synchronously sends a request event and then waits for a single response event. Ensures request
     * and response serialization via a request code set into a particular field in both events.
     * NOTE: this method uses the channel's default request-response timeout (millis)
     */
    @Override 
    public IResponseWrapper requestResponse(Event requestEvent, EventType responseEventType) throws ResponseTimeoutException, EngineException, EventServiceException {
        if (LOGGER.debugEnabled()) {LOGGER.debug("EventServiceChannel.requestResponse(Event, EventType) - called.");}
        return this.requestResponse(requestEvent, responseEventType, this.configDefaultRequestResponseTimeout);
    }
    
    @Override
    public IResponseWrapper requestResponse(Event requestEvent, EventType responseEventType, long timeout) throws ResponseTimeoutException, EngineException, EventServiceException {
        Long messageId = null;
        IResponseWrapper response = null;
        
        messageId = this.doRequestResponse_send(requestEvent, responseEventType);
        if (null != messageId) {
            response = this.doRequestResponse_get(messageId, timeout);
        }
        
        return response;
    }
    
    public Long doRequestResponse_send(Event requestEvent, EventType responseEventType) throws EngineException, EventServiceException {
        if (LOGGER.debugEnabled()) {LOGGER.debug("EventServiceChannel.doRequestResponse_send(Event, EventType, timeout) - called.");}
        // Returns null instead of throwing once the channel is destroyed. Callers then get a null
        // response, and the async path reports a missing messageId.
        if (this.destroyed) {
            LOGGER.warn("EventServiceChannel.doRequestResponse_send(Event, EventType, timeout) - the service is shutdown - returning null");
            return null;
        }
        
        assert null != requestEvent : "requestEvent parameter must be non-null";
        assert null != responseEventType : "responseEventType parameter must be non-null";
        
        // The response type is registered with the parser so incoming responses can be recognised,
        // and it is recorded as a response type so processEvent routes it to the responseHandler.
        this.registerEventType(responseEventType);
        this.responseEventTypes.put(responseEventType.getName(), responseEventType);

        Long messageId = null;
     
        // we send requests synchronized on a lock defined at the channel level (not the global EventService level)
        synchronized (this.requestResponseSendLock) {
            // Get the request code...
            requestEvent.setEventParser(this.eventParser);
            try {
                messageId = (Long)requestEvent.getField(this.configMessageIdFieldName);
            }
            catch (ParserRuntimeException pre) {
                LOGGER.warn("EventServiceChannel.doRequestResponse_send(Event, EventType, timeout) - the Request event does not contain a messageId field (get). Detail: " + pre.getMessage());
                throw new EventServiceException(pre.getMessage(), pre);
            }

            // Remember the request code
            messageId = this.responseHandler.registerRequest(messageId);  // overrides callers value

            /** now insert new requestCode into request event **/
            try {
                requestEvent.setField(this.configMessageIdFieldName, messageId);
            }
            catch (ParserRuntimeException pre) {
                // Cancels the registration so a failed set or send leaves no pending entry to wait
                // out its timeout.
                this.responseHandler.cancelRequest(messageId); // removes requestCode
                LOGGER.warn("EventServiceChannel.doRequestResponse_send(Event, EventType, timeout) - the Request event does not contain a messageId field (set). Detail: " + pre.getMessage());
                throw new EventServiceException(pre.getMessage(), pre);
            }
    
            // Send the request event
            if (LOGGER.debugEnabled()) {LOGGER.debug("EventServiceChannel.doRequestResponse_send(Event, EventType, timeout) - Making request with code "+messageId+", for request type "+requestEvent.getName());}
            try {
                if (LOGGER.debugEnabled()) {LOGGER.debug("EventServiceChannel.doRequestResponse_send(Event, EventType, timeout) - sending event: " + requestEvent);}
                this.eventService.sendEvent(requestEvent);
            }
            catch (EngineException ee) {
                this.responseHandler.cancelRequest(messageId);  // removes requestCode
                throw ee;
            }
        } // synchronized 

        return messageId;
    }
    
    protected IResponseWrapper doRequestResponse_get(Long messageId, long timeout) throws ResponseTimeoutException {
        // Wait for event response based on request code
        IResponseWrapper response = this.responseHandler.getResponse(messageId, timeout);
        // Assumes getResponse returns a non-null wrapper or throws, because response.getEvent() is
        // called here without a null check.
        if (LOGGER.debugEnabled()) {LOGGER.debug("EventServiceChannel.doRequestResponse_get(Long messageId, long timeout) - Received response for code "+messageId+", for response type "+response.getEvent().getName());}

        return response;
    }

    /**
     * Sends a request event and then waits asynchronously for a single response event.<br>
     * Ensures request and response serialization via a request code set into a particular field 
     * in both events.<br>
     * NOTE: this method uses the channel's default request-response timeout for the asynchronous call (millis)
     */
    @Override
    public void asyncRequestResponse(IResponseListener responseListener, Event requestEvent, 
        EventType responseEventType) throws EngineException, EventServiceException {
        if (LOGGER.debugEnabled()) {LOGGER.debug("EventServiceChannel.asyncRequestResponse(IResponseListener, Event, EventType) - called.");}
        this.asyncRequestResponse(responseListener, requestEvent, responseEventType, this.configDefaultRequestResponseTimeout);
    }

    @Override
    public void asyncRequestResponse(IResponseListener responseListener, 
            Event requestEvent, EventType responseEventType, long timeout) throws EngineException, EventServiceException {
        if (LOGGER.debugEnabled()) {LOGGER.debug("EventServiceChannel.asyncRequestResponse(IResponseListener, Event, EventType, timeout) - called.");}
        Long requestId = null;

        // A null requestId is still submitted. The runnable reports it through handleException
        // instead of throwing here.
        requestId = this.doRequestResponse_send(requestEvent, responseEventType);
        
        Runnable runnable = new AsyncRequestResponseRunnable(requestId, responseListener, requestEvent, timeout);
        this.asyncResponseService.submit(runnable);
    }

    /** Utility runnable for managing an asynchronous request and response on the AsyncRequestResponseService */
    class AsyncRequestResponseRunnable implements Runnable {
        private IResponseListener responseListener;
        private Event requestEvent;
        private long timeout;
        private Long messageId;
        
        AsyncRequestResponseRunnable(Long requestId, IResponseListener responseListener, Event requestEvent, long timeout) {
            this.messageId = requestId;
            this.responseListener = responseListener;
            this.requestEvent = requestEvent;
            this.timeout = timeout;
        }
        
        @Override public void run() {
            this.run_getResponse();
        }

        public void run_getResponse() {
            // A null id means the send returned nothing, because the channel was destroyed.
            if (null == this.messageId) {
                // pass an appropriate message to the handleException function
                try {
                    String msg = "Missing messageId when attempting to asynchronously get response.";
                    LOGGER.error("EventServiceChannel$AsyncRequestResponseRunnable.run() - " + msg);
                    this.responseListener.handleException(new EventServiceException(msg));
                }
                catch (Exception handlerException) {
                    LOGGER.errorWithDebugStackTrace("EventServiceChannel$AsyncRequestResponseRunnable - Exception while calling the client handleException() method: ", handlerException);
                }
                return;
            }

            IResponseWrapper responseWrapper = null;
            try {
                // Wait for event response based on request code
                responseWrapper = doRequestResponse_get(this.messageId, this.timeout);

                if (responseWrapper != null) {
                    // call the responseListener's handleResponse function with the request event and the response event
                    try {this.responseListener.handleResponse(this.requestEvent, responseWrapper.getEvent());}
                    catch (Exception handlerException) {
                        LOGGER.errorWithDebugStackTrace("EventServiceChannel$AsyncRequestResponseRunnable - Exception while calling the client handleResponse() method: ", handlerException);
                    }
                }
            }
            catch (ResponseTimeoutException rrException) {
                // pass an appropriate message to the handleException function
                try {this.responseListener.handleException(rrException);}
                catch (Exception handlerException) {
                    LOGGER.errorWithDebugStackTrace("EventServiceChannel$AsyncRequestResponseRunnable - Exception while calling the client handleException() method: ", handlerException);
                }
            }
            finally {
                // must release the lock on the request-response wrapper or it will cause a memory leak
                if (null != responseWrapper) {responseWrapper.releaseLock();}
                else {LOGGER.debug("EventServiceChannel$AsyncRequestResponseRunnable: no response wrapper for "+this.messageId);}
            }            
        }
    }
   
    @Override public void setLateResponseListener(IEventListener l) {
        if (LOGGER.debugEnabled()) {LOGGER.debug("EventServiceChannel.setLateResponseListener() - called.");}
        lateResponseListener = l;
    }

    @Override public void addEventListener(IEventListener l) { 
        if (LOGGER.debugEnabled()) {LOGGER.debug("EventServiceChannel.addEventListener() - called.");}
        assert null != l : "eventListener parameter must be non-null";
        eventListeners.addEventListener(l); 
    }

    @Override public void addEventListener(IEventListener l, EventType type) {
        if (LOGGER.debugEnabled()) {LOGGER.debug("EventServiceChannel.addEventListener() - called.");}
        assert null != l : "eventListener parameter must be non-null";
        assert null != type : "eventType parameter must be non-null";
        this.registerEventType(type);
        eventListeners.addEventListener(type.getName(), l); 
    }

    @Override public void removeEventListener(IEventListener l) {
        if (LOGGER.debugEnabled()) {LOGGER.debug("EventServiceChannel.removeEventListener() - called.");}
        assert null != l : "eventListener parameter must be non-null";
        eventListeners.removeEventListener(l);
    }

    @Override public void removeEventListener(IEventListener l, EventType type) {
        if (LOGGER.debugEnabled()) {LOGGER.debug("EventServiceChannel.removeEventListener() - called.");}
        assert null != l : "eventListener parameter must be non-null";
        assert null != type : "eventType parameter must be non-null";
        eventListeners.removeEventListener(type.getName(), l);
    }

    @Override public void registerEventType(EventType type) {
        if (LOGGER.debugEnabled()) {LOGGER.debug("EventServiceChannel.registerEventType() [\"" + consumerName + "\": \"" + channelName + "\"] - called for type: \"" + type.getName() + "\".");}
        assert null != type : "eventType parameter must be non-null";
        eventParser.registerEventType(type);
        eventTypes.put(type.getName(), type);
    }

    @Override 
    public void unregisterEventType(EventType type) {
        if (LOGGER.debugEnabled()) {LOGGER.debug("EventServiceChannel.unregisterEventType() - called.");}
        assert null != type : "eventType parameter must be non-null";
        eventParser.deregisterEventType(type);
        eventTypes.remove(type.getName());
    }
    
    /** Cancels and closes listeners and puts pending requests in destroyed state. */
    void destroy(ThreadJoinManager threadJoinManager) {
        // Holding the lock on this makes a second destroy throw instead of tearing the channel
        // down twice.
        synchronized (this) {
            if (this.destroyed) {
                String msg = "This EventServiceChannel has already been destroyed and cannot be used.";
                LOGGER.warn("EventServiceChannel.destroy() - " + msg);
                throw new CompoundRuntimeException(msg);
            }
            
            LOGGER.info("Removing EventService channel: " + this.toString());
            
            // First set destroyed, so that no new request-response exchanges are started.
            this.destroyed = true;
            
            // Now actually remove the "pipe" so that no more events come in.
            // Unfortunately there may still be queued events.
            this.consumer.removeAllEventListeners();
            this.channelEventListener = null;
 
            // Stop the receiver thread (if it's blocked on an empty queue, it'll wake up)
            this.receiverThread.cancel();
        
            try {this.eventService.getEngineClient().removeConsumer(this.consumerName);}
            catch (EngineException e) {LOGGER.debug("EventServiceChannel.destroy() - caught an exception while executing EngineClient.removeConsumer(" + this.consumerName + "): " + e.getMessage());}
            this.consumer = null;
            this.asyncResponseService.shutdown();
            threadJoinManager.registerExecutorService(this.asyncResponseService,this.toString()+".AsyncRequestResponseThreadPool");
            
            this.clearProcessingQueue();
            this.eventListeners.clear();
            this.lateResponseListener = null;
            this.responseHandler.destroy();
            this.eventTypes.clear();
            this.responseEventTypes.clear();
            this.inboundEventQueue = null;
            LOGGER.debug("EventServiceChannel.destroy() - done.");
        }
        
        // wait for the ReceiverThread to finish processing
        if (Thread.currentThread() != this.receiverThread) {
            // Waits at most 1000 ms. A listener that is still running is left to the
            // ThreadJoinManager.
            UncheckedUtils.join(this.receiverThread, 1000L);

            if (this.receiverThread.isAlive()) {
                LOGGER.info("EventService timed out waiting for event listeners to complete after 1000ms for removed channel: " + this.toString()); 
            }
        }
        
        threadJoinManager.registerCancelledThread(this.receiverThread);
    }
    
    @Override
    public boolean isDestroyed() {
        return this.destroyed;
    }

    /** 
     * Method invoked by the ReceiverThread. Passes response events to the
     * responseHandler (or to the late response listener) and dispatches
     * the event to the listeners registered for its type.
     */
    protected void processEvent(Event event) {
        if(event==null) return;
        
        // Set event parser for the event to work with.  
        // This way comparisons like event.equals(event2) work.
        event.setEventParser(eventParser);

        String eventName = event.getName();
        String eventText = event.getText();
        EventType et = eventParser.getEventType(eventName);
        // Events of a type never registered on this channel are ignored.
        if(null==et) {
            if (LOGGER.debugEnabled()) {LOGGER.debug("EventServiceChannel.processEvent() - Received event of unknown type: " + eventText);}
            return;
        }
        if (LOGGER.debugEnabled()) {LOGGER.debug("EventServiceChannel.processEvent() - processing event: " + eventText);}

        boolean isResponseType = this.responseEventTypes.containsKey(eventName);
        IEventListener[] listeners = this.eventListeners.getListeners(eventName);
        // Drops events that are neither a response type nor have listeners, to avoid parsing
        // fields needlessly.
        if(!isResponseType && null==listeners) return;

        try {
            // Only registered response types are routed to the responseHandler. A false result
            // from putResponse means no pending request took the event, and only then does the
            // late response listener get it. A messageId field that is missing or of the wrong
            // type is logged, and normal listeners still receive the event.
            if (isResponseType && !this.responseHandler.putResponse((Long)(event.getField(this.configMessageIdFieldName)), event, this.configEnforceResponseSequencing)) {
                if (null != lateResponseListener) {
                    lateResponseListener.handleEvent(event);
                }
            }
        }
        catch (ParserRuntimeException pre) {LOGGER.warn("EventServiceChannel.processEvent() - Registered acknowledgement event: " + eventName + " does not have parameter: " + this.configMessageIdFieldName);}
        catch (RuntimeException ex) {LOGGER.error("EventServiceChannel.processEvent() - unexpected error handling late response: ", ex);} // exception from "handleEvent"

        // Listeners registered for a response type also receive the event, whether or not the
        // responseHandler took it.
        if (listeners != null) {
            for (int i = 0; i < listeners.length; i++) {
                try { listeners[i].handleEvent(event); }
                catch (RuntimeException ex) {
                    LOGGER.error("EventServiceChannel.processEvent() - unexpected error in event handler: ", ex);
                }
            }
        }
    }
    
    @Override public String toString() {return this.consumerName+"<"+this.channelName+">";}
    
    /**
     * Zero or less means the inbound queue is unbounded and producers never block.
     */
    private final static int MAX_QUEUED_EVENTS = Integer.getInteger(EventServiceChannel.class.getName() + ".MAX_QUEUED_EVENTS", 0);

    static class ReceiverThread extends RaldemexThread {
        private final static Logger LOGGER = Logger.getLogger(ReceiverThread.class);
        
        private Object inboundEventQueueLock;
        private List<Object> inboundEventQueue;
        /**
         * Caps how many events are moved out under the lock at once, which bounds how long
         * producers are blocked.
         */
        private final static int READ_BATCH_SIZE = 200; // TODO: expose via configuration?
        
        private EventServiceChannel eventServiceChannel = null; 
        
        private boolean isWaitingForEvents = false;

        public ReceiverThread(EventServiceChannel eventServiceChannel, List<Object> inboundEventQueue, Object inboundEventQueueLock) {
            super(eventServiceChannel.consumerName+".ReceiverThread", false, true);
            assert null != eventServiceChannel : "EventServiceChannel$ReceiverThread.<init> - eventServiceChannel parameter must be non-null";
            assert null != inboundEventQueue : "EventServiceChannel$ReceiverThread.<init> - inboundEventQueue parameter must be non-null";
            assert null != inboundEventQueueLock : "EventServiceChannel$ReceiverThread.<init> - inboundEventQueueLock parameter must be non-null";
            if (LOGGER.debugEnabled()) {LOGGER.debug("EventServiceChannel$ReceiverThread.<init>");}
            this.eventServiceChannel = eventServiceChannel;
            this.inboundEventQueue = inboundEventQueue;
            this.inboundEventQueueLock = inboundEventQueueLock;
        }

        /**
         * This method keeps running while the thread is active.
         * It pops events from the inboundEventQueue, puts them in a local queue, and dispatches 
         * those events. It waits when there is no work, and stops when the thread is cancelled.
         */
        @SuppressWarnings("unchecked")
        public void call() {
            int numberRead = 0;
            int droppedDataEvents = 0;
            if (LOGGER.infoEnabled()) {
                LOGGER.info("EventServiceChannel$ReceiverThread.run() - started");
            }
            try {
                while (!isCancelled()) {
                    while (!isCancelled()) {
                        int queueSize, numberToRead;
                        final List<Event> buffer;
                        synchronized (inboundEventQueueLock) {
                            // Read up to READ_BATCH_SIZE (maybe fewer) from the inbound queue
                            queueSize = inboundEventQueue.size();
                            // An empty queue breaks to the outer loop, which waits under the lock.
                            if (queueSize == 0) break; // stop reading and wait for more events until we're cancelled.
                            
                            /** 
                             * The strategy implemented here for how many events to get from the queue to enqueue in a batch to be passed to
                             * the event listeners. It implements the following sequence of rules:
                             * (1) choose the smaller of READ_BATCH_SIZE and queueSize;
                             * (2) if MAX_QUEUED_EVENTS is set and queueSize plus the number chosen exceeds MAX_QUEUED_EVENTS,
                             * limit the number chosen to MAX_QUEUED_EVENTS.
                             */
                            numberToRead = Math.min(READ_BATCH_SIZE, queueSize);
                            // Caps a batch only when the queue is nearly full. Example with
                            // MAX_QUEUED_EVENTS 250 and 300 queued: min(200, 300) is 200, and 300
                            // + 200 exceeds 250, so the result is min(200, 250), still 200. The
                            // cap bites only when MAX_QUEUED_EVENTS is below READ_BATCH_SIZE.
                            if (0 < MAX_QUEUED_EVENTS && (queueSize + numberToRead) > MAX_QUEUED_EVENTS) {
                                numberToRead = Math.min(numberToRead, MAX_QUEUED_EVENTS);
                            }
                            
                            buffer = new ArrayList<Event>(numberToRead);
                            
                            // New events are added at the beginning, so the oldest are removed from the end
                            int finalIndexToRead = queueSize - numberToRead; // the lowest index to read
                            
                            final long oldDroppedDataEvents = droppedDataEvents;
                            // Walks from the tail toward finalIndexToRead because producers insert
                            // at index 0, so the tail holds the oldest event. This keeps delivery
                            // order FIFO. Example with 5 queued and 3 to read: indexes 4, 3 and 2
                            // are removed in that order. Cancellation can stop the loop early and
                            // leave some of them queued.
                            for (queueSize--; queueSize >= finalIndexToRead && !isCancelled(); queueSize--) {
                                final Object queueItem = this.inboundEventQueue.remove(queueSize); 
                                Event event = null;
                                if (queueItem instanceof SoftReference) {
                                    final SoftReference<Event> ref = (SoftReference<Event>)queueItem;
                                    // Soft-referenced events can be cleared by the garbage
                                    // collector under memory pressure. Such entries are counted as
                                    // dropped and never dispatched.
                                    event = ref.get(); // null if the soft reference was invalidated by low memory.
                                } else {
                                    event = (Event)queueItem; // otherwise its a normal event
                                }
                                if (event != null) {
                                    buffer.add(event); // add normally
                                    ++numberRead;
                                } else {
                                    ++droppedDataEvents;
                                    // reported below
                                }
                            }
                            if (droppedDataEvents != oldDroppedDataEvents) {
                                if (LOGGER.warnEnabled()) {
                                    LOGGER.warn("EventServiceChannel$ReceiverThread.run() - Dropped " + (droppedDataEvents - oldDroppedDataEvents) + " updates due to low memory (total " + droppedDataEvents + " updates dropped so far)");
                                }
                            }
                            // Wakes producers in handleEvents that are blocked on a full bounded
                            // queue. Without a bound no producer ever waits, so no notify is
                            // needed.
                            if (MAX_QUEUED_EVENTS > 0) { // notify anyone who was waiting for us empty the queue (if anyone was waiting of course)
                                inboundEventQueueLock.notifyAll();
                            }
                        } // synchronized inboundEventQueueLock
                        
                        // Pass all events to the listeners
                        queueSize=buffer.size();
                        // processEvent runs outside the queue lock so producers are not blocked
                        // while listeners run. buffer.size() can be smaller than numberToRead when
                        // soft references were cleared.
                        for (numberToRead = 0; numberToRead < queueSize && !isCancelled(); ++numberToRead) { // buffer may hold fewer events than read if some were dropped
                            eventServiceChannel.processEvent(buffer.get(numberToRead));
                        }
                    } // end while not cancelled

                    synchronized (inboundEventQueueLock) {
                        if (!isCancelled()) {
                            // Wait until handleEvents() notifies us of new events, or 
                            // for cancel() to do an interrupt
                            try {
                                // Checks the queue again under the lock before waiting. Events
                                // added after the inner loop broke out would otherwise leave the
                                // thread waiting with work pending, because their notify would
                                // already have happened.
                                if (0 == this.inboundEventQueue.size()) { 
                                    this.isWaitingForEvents = true;
                                    try {
                                        // Producers wake this wait with notifyAll. cancel() wakes
                                        // it with an interrupt, and the interrupt is sent only
                                        // while isWaitingForEvents is true.
                                        this.inboundEventQueueLock.wait(); // releases the lock only during the wait and after the wake-up
                                    } finally {
                                        this.isWaitingForEvents = false;
                                    }
                                } else {
                                    if (LOGGER.debugEnabled()) {
                                        LOGGER.debug("EventServiceChannel$ReceiverThread.run() - SKIPPING the wait() because more events have arrived.  inboundEventQueue.size(): " + inboundEventQueue.size());
                                    }
                                }
                            } catch(InterruptedException ie) {/*cancel()*/}
                        }
                    }
                } // end while thread not cancelled
            
            } finally {
                // Drops references when the thread ends so a finished thread does not keep the
                // channel or its queue alive.
                this.eventServiceChannel = null;
                this.inboundEventQueue = null;
                LOGGER.info("EventServiceChannel$ReceiverThread.run() - completed");
            }
        }

        
        @Override
        public void cancel() {
            // Sets the cancelled flag first, so a thread woken by the interrupt sees isCancelled()
            // and leaves its loops instead of waiting again.
            super.cancel(); // must be before interrupt
            synchronized(this.inboundEventQueueLock) {
                // Reads isWaitingForEvents under the same lock that guards its writes. An
                // interrupt therefore lands only in the wait() call and never in a listener
                // running in processEvent.
                if (isWaitingForEvents) { // interrupt only while holding the lock and while waiting for events
                    interrupt();
                }
            }
        }
    }
    
    
    /** A listener that puts any new events into the inboundEventQueue. */
    static class ChannelEventListener extends EventListenerAdapter {
        private final static Logger LOGGER = Logger.getLogger(ChannelEventListener.class);
        
        private Object inboundEventQueueLock;
        private List<Object> inboundEventQueue;
        private Set<String> softRefPrefixes;
        private String channelName;
        private String consumerName;

        public ChannelEventListener(List<Object> inboundEventQueue, Object inboundEventQueueLock, Set<String> softRefPrefixes, String channelName, String consumerName) {
            assert null != inboundEventQueue : "ChannelEventListener.<init> - inboundEventQueue parameter must be non-null";
            assert null != inboundEventQueueLock : "ChannelEventListener.<init> - inboundEventQueueLock parameter must be non-null";
            if (LOGGER.debugEnabled()) {LOGGER.debug("ChannelEventListener.<init>"); } 
            this.inboundEventQueue = inboundEventQueue;
            this.inboundEventQueueLock = inboundEventQueueLock;
            this.softRefPrefixes = softRefPrefixes;
            this.channelName = channelName;
            this.consumerName = consumerName;
        }
        
        @Override
        public void handleEvent(Event e) { }
        
        @Override
        public void handleEvents(Event[] events) {
            try {
                if (events != null) {            
                    boolean useSoftRef = false;
                    synchronized (inboundEventQueueLock) {
                        for (int i = 0; i < events.length; i++) { if (events[i] != null) {   
                            if (0 < MAX_QUEUED_EVENTS) {
                                // Blocks the delivering thread while the queue holds
                                // MAX_QUEUED_EVENTS entries, which gives back-pressure. wait()
                                // releases the lock so the ReceiverThread can drain the queue.
                                while ((this.inboundEventQueue.size() + 1) > MAX_QUEUED_EVENTS) {
                                    LOGGER.debug("EventServiceChannel$ChannelEventListener.handleEvents() - blocking until more of the queued events are processed...");
                                    // Wakes the ReceiverThread before blocking, in case it is
                                    // waiting even though the queue is full. Without this both
                                    // sides could wait forever.
                                    this.inboundEventQueueLock.notifyAll(); // just in case a full queue prevented a notification from the ReceiverThread
                                    this.inboundEventQueueLock.wait();
                                }
                            }
                            
                            useSoftRef=false; 
                            Iterator<String> iter = null;
                            String prefix = null;
                            if (null!=softRefPrefixes) {
                                iter = softRefPrefixes.iterator();
                                while(!useSoftRef && iter.hasNext()) {
                                    prefix = iter.next();
                                    // Marks an event as droppable under memory pressure when its
                                    // text starts with any configured prefix. A null prefix set
                                    // means every event is held strongly.
                                    if (events[i].getText().startsWith(prefix)) {
                                        useSoftRef=true;
                                    }
                                }
                            }
                            
                            if(useSoftRef) {
                                // Inserts at index 0 so the queue stays newest-first, which is the
                                // order the ReceiverThread depends on when it reads from the tail.
                                this.inboundEventQueue.add(0, new SoftReference<Event>(events[i])); // new events at the beginning
                            } else {
                                this.inboundEventQueue.add(0, events[i]); // new events at the beginning
                            }
                        } } // end if non-null event and for every event
                        if (LOGGER.debugEnabled()) {
                            LOGGER.debug("EventServiceChannel$ChannelEventListener.handleEvents() - Consumer: \""+this.consumerName+"\", Channel: \""+this.channelName+"\" - Added "+events.length+" new events to the inboundEventQueue. New queue size is: "+this.inboundEventQueue.size());
                        }
                        // One notify covers the whole batch and wakes the ReceiverThread if it is
                        // idle.
                        inboundEventQueueLock.notifyAll();
                    }
                }
            }
            catch (final Throwable t) {
                LOGGER.error("EventServiceChannel$ChannelEventListener.handleEvents() - Caught Throwable: ", t);
                // Rethrows after logging, so an interrupted wait or other failure reaches the
                // engine client's delivery code. Events already added stay queued.
                throw new CompoundRuntimeException(t);
            }
        }
    }
}
