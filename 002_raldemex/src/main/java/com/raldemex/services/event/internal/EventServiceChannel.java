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

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * <P>
 * This class contains all of the functionality for an EventServiceChannel class.
 * This class is package scope.
 * </P>
 * 
 */
class EventServiceChannel implements IEventServiceChannel
{
    /** Internal Logger. */
    private static final Logger LOGGER = Logger.getLogger(EventServiceChannel.class);

    /** Boolean flag set to true once this instance has been explicitly destroyed. */
    protected volatile boolean destroyed = true;

    /** EventService that owns this channel. */
    protected EventService eventService = null;
    
    /** The name of this channel. */
    protected String channelName = null;
    
    /** List of the channel names associated with this channel. */
    protected String[] channelNames = null;

    /** Configuration for this instance. */
    protected Map<String, Object> channelConfig = null;

    /** 
     * Map containing all EventTypes that have been registered for this channel. 
     * <UL>
     * <LI>Key: String: Fully qualified EventType name.</LI>
     * <LI>Value: EventType</LI>
     * </UL>
     */
    protected Map<String, EventType> eventTypes;

    /** 
     * Map containing all acknowledgement EventTypes that have been registered for this channel.
     * <UL>
     * <LI>Key: String: Fully qualified EventType name.</LI>
     * <LI>Value: EventType</LI>
     * </UL>
     */
    protected Map<String, EventType> responseEventTypes;
    
    /**
     * Collection of all EventListeners that have been registered for this channel.
     */
    protected EventListenerManager eventListeners;
    
    /** A special listener for handling responses that arrive late on this channel. */
    protected IEventListener lateResponseListener;

    /** This channel's configuration property - default: true. */
    protected boolean configEnforceResponseSequencing;

    /** Handler for request/response interactions. Instantiated in constructor. */
    protected RequestResponseHandler responseHandler;

    /** This channel's configuration property - default: 3000ms (3 seconds). */    
    protected long configDefaultRequestResponseTimeout;
    
    /** This lock object is used to block the doRequestResponse_send() method so that
     *  only one thread at a time can be executing within that method. */
    protected final Object requestResponseSendLock = new Object();

    /** Object that is used to synchronize all access to inboundEventQueue. */
    protected final Object inboundEventQueueLock = new Object();
    
    /**
     * List holding events that have been received from the message broker but not yet delivered to listeners.
     * <UL>
     * <LI>List item is EITHER: Event OR: SoftReference<Event></LI>
     * </UL>
     */
    protected List<Object> inboundEventQueue;
    
    /**
     * Thread class that will handle the distribution of received events to their respective registered EventListeners.
     * Instantiated in constructor.
     */
    protected ReceiverThread receiverThread;
    
    /** This channel's configuration property - default: "messageId" */    
    protected String configMessageIdFieldName;
    
    /** This channels event parser. */
    protected EventParser eventParser;
    
    /** Consumer name. */
    protected final String consumerName;

    /** The consumer. */
    protected ConsumerOperationsInterface consumer;

    /** Counter used to identify instances of this class. */
    protected static volatile long INSTANCE_COUNTER = 0;

    /** The identifier for this instance. */
    protected final long instanceId;

    /** Listener registered with the consumer that places inbound events on the inboundEventQueue. */
    protected ChannelEventListener channelEventListener;

    /** This channel's configuration property. */    
    protected Set<String> configInboundEventQueueSoftReferencePrefixes;

    /**
     * EventServiceChannel, constructor.
     * 
     * @param service The EventService object that is creating this instance.
     * @param channelNamesSet Set of all channel names to connect to.
     * @param channelConfig Configuration for this channel instance. Can be null.
     * @param disconnectSlow If true the consumer will be disconnected by the receiving node if it cannot process
     * messages quickly enough to avoid the input queue growing too large.
     * @throws RuntimeException If there is a problem creating the consumer.
     */
    EventServiceChannel(EventService service, Set<String> channelNamesSet, Map<String, Object> channelConfig, boolean disconnectSlow) {
        assert (null != service): "service parameter must be non-null";
        assert (null != channelNamesSet): "channelNamesSet parameter must be non-null";
        assert (0 != channelNamesSet.size()): "channelNamesSet parameter must contain at least one item";

        if (LOGGER.debugEnabled()) {
            LOGGER.debug("EventServiceChannel.<init> - creating new instance...");
        }

        eventService = service;
        channelName = service.setToString(channelNamesSet);
        channelNames = (String[])channelNamesSet.toArray(new String[channelNamesSet.size()]);
        // The map is copied here and wrapped as unmodifiable only after readConfig has run, so that
        // readConfig can remove an invalid entry.
        this.channelConfig = (null != channelConfig ? new LinkedHashMap<String, Object>(channelConfig) : new TreeMap<String, Object>());

        // The class-level lock makes the post-increment atomic across channels; volatile alone
        // would not. Each instance gets a distinct id and therefore a distinct consumer name.
        synchronized (EventServiceChannel.class) {
            instanceId = INSTANCE_COUNTER++;
        }

        // The field starts as true, so an object whose constructor has not yet reached this point
        // reports itself as destroyed.
        destroyed = false;

        eventTypes = Collections.synchronizedMap(new TreeMap<String, EventType>());
        responseEventTypes = Collections.synchronizedMap(new TreeMap<String, EventType>());
        eventListeners = new EventListenerManager();
        lateResponseListener = null;
        configEnforceResponseSequencing = true;
        configDefaultRequestResponseTimeout = Long.getLong(PROP_DEFAULT_REQUEST_RESPONSE_TIMEOUT, 3000);
        inboundEventQueue = new LinkedList<Object>();
        configInboundEventQueueSoftReferencePrefixes = DEFAULT_INBOUND_EVENT_QUEUE_SOFT_REFERENCE_PREFIXES;
        configMessageIdFieldName = "messageId";
        eventParser = new EventParser();

        this.consumerName = "EventServiceChannel_" + this.instanceId;
        try {
            if (LOGGER.debugEnabled()) {            
                LOGGER.debug("EventServiceChannel.<init> - adding consumer with name: \"" + this.consumerName 
                        + "\", and for channels: \"" + this.channelName + "\"...");
            }
            this.consumer = eventService.getEngineClient().addConsumer(consumerName, channelNames, disconnectSlow);
        } catch (EngineException ee) {
            if (LOGGER.errorEnabled()) {
                LOGGER.error("EventServiceChannel.<init> - FAILED to add consumer. Will rethrow exception after ensuring removal of consumer. Detail: " + ee.getMessage());
            }
            // If addConsumer fails, the consumer is removed by name anyway, so that a partial
            // registration does not keep the name in use. Errors from that removal are only
            // logged, and the original exception is the one rethrown.
            try {
                // just in case a ghost consumer has been registered, remove it.
                eventService.getEngineClient().removeConsumer(consumerName);
            } catch (EngineException e) {
                LOGGER.debug("EventServiceChannel.<init> - caught an exception while executing EngineClient.removeConsumer(" + consumerName + "):\n" + e.getMessage());
            }
            LOGGER.debug("EventServiceChannel.<init> - Rethrowing exception (as a RuntimeException)...");
            throw new RuntimeException(ee.getMessage(), ee);
        }

        // readConfig must run before the handler, thread and listener below are built, because
        // they capture the configured timeout and prefixes by value.
        this.readConfig();
        this.channelConfig = Collections.unmodifiableMap(this.channelConfig);

        // create the handler for request/response interactions        
        responseHandler = new RequestResponseHandler(configDefaultRequestResponseTimeout);

        // create a thread to deliver queued inbound events to the registered listeners
        receiverThread = new ReceiverThread(this, inboundEventQueue, inboundEventQueueLock);

        // register a listener with the consumer so that inbound events can be captured
        channelEventListener = new ChannelEventListener(inboundEventQueue,inboundEventQueueLock,configInboundEventQueueSoftReferencePrefixes,channelName,consumerName);
        // The listener is registered before the receiver thread starts. Events that arrive in
        // between only wait in the queue, since the thread drains whatever is already queued when
        // it starts.
        consumer.addEventListener(channelEventListener);

        // start this thread now so that ALL event processing is done from now on
        receiverThread.start();

        if(MAX_QUEUED_EVENTS > 0){
            LOGGER.debug("EventServiceChannel.<init> - new channel has maximum queued events set to: "+MAX_QUEUED_EVENTS);
        }
        if (LOGGER.debugEnabled()) {
            LOGGER.debug("EventServiceChannel.<init> - new instance created.");
        }
    }

    /**
     * Validate and read configuration information for this instance. If an invalid value has been 
     * specified, the constructor initialized value is kept for that property.
     */
    protected void readConfig() {
        Object property = null;

        if (LOGGER.debugEnabled()) {
            LOGGER.debug("EventServiceChannel.readConfig() - entered. Configuration contains " + channelConfig.size() + " entries.");
            if (0 < channelConfig.size()) {
                Set<String> keySet = channelConfig.keySet();
                StringBuffer buf = new StringBuffer();
                buf.append("[");
                Iterator<String> keyIter = keySet.iterator();
                while (keyIter.hasNext()) {
                    String key = (String)keyIter.next();
                    buf.append("\"");
                        buf.append(key);
                    buf.append("\"");
                    if (keyIter.hasNext()) {
                        buf.append(", ");
                    }
                }
                buf.append("]");
                LOGGER.debug("EventServiceChannel.readConfig() - Configuration keys: " + buf.toString());
            }
        }

        property = channelConfig.get("enforceResponseSequencing");
        // Values of the wrong type are ignored and the constructor default is kept; no error is
        // raised.
        if ((null != property) && (property instanceof Boolean)) {
            configEnforceResponseSequencing = (Boolean)property;
        } 
        if (LOGGER.infoEnabled()) {
            LOGGER.info("EventServiceChannel.readConfig() - configEnforceResponseSequencing: " + configEnforceResponseSequencing);
        }            

        property = channelConfig.get("defaultRequestResponseTimeout");
        if ((null != property) && (property instanceof Long)) {
            long timeout = (Long)property;
            // Zero and negative timeouts are rejected and the earlier value is kept.
            if (0 < timeout) {
                configDefaultRequestResponseTimeout = timeout;
            } 
        }
        if (LOGGER.infoEnabled()) {
            LOGGER.info("EventServiceChannel.readConfig() - configDefaultRequestResponseTimeout: " + configDefaultRequestResponseTimeout);
        }            

        property = channelConfig.get("messageIdFieldName");
        if ((null != property) && (property instanceof String)) {
            String fieldname = (String)property;
            if (0 < fieldname.length()) {
                configMessageIdFieldName = fieldname;
            } 
        }
        if (LOGGER.infoEnabled()) {
            LOGGER.info("EventServiceChannel.readConfig() - configMessageIdFieldName: " + configMessageIdFieldName);
        }            

        property = channelConfig.get("inboundEventQueueSoftReferencePrefixes");
        if ((null != property) && (property instanceof Set)) {
            // The configured Set itself is adopted, not a copy. Blank prefixes are removed from
            // the caller's set, so that set must be mutable.
            configInboundEventQueueSoftReferencePrefixes = (Set)property;

            Iterator<String> iter = configInboundEventQueueSoftReferencePrefixes.iterator();
            String element;
            while (iter.hasNext()) {
                element = iter.next();
                if (0 == element.trim().length()) {
                    LOGGER.warn("EventServiceChannel.readConfig() - configInboundEventQueueSoftReferencePrefixes. Found an invalid String item. Removing this item.");
                    iter.remove();
                }
            }
            // A set that is empty after cleaning becomes null, which turns off soft-reference
            // queuing entirely.
            if (0 == configInboundEventQueueSoftReferencePrefixes.size()) {
                LOGGER.warn("EventServiceChannel.readConfig() - configInboundEventQueueSoftReferencePrefixes. Empty set. Removing this configuration property.");
                configInboundEventQueueSoftReferencePrefixes = null;
                channelConfig.remove("inboundEventQueueSoftReferencePrefixes");
            }
        }
        if (LOGGER.infoEnabled()) {
            LOGGER.info("EventServiceChannel.readConfig() - configInboundEventQueueSoftReferencePrefixes: " 
                    + configInboundEventQueueSoftReferencePrefixes);
        }
        
        // This system property takes precedence over both the default and the per-channel
        // configuration. If its value is not a valid number, Long.getLong keeps the current value.
        if (System.getProperty(PROP_OVERRIDE_REQUEST_RESPONSE_TIMEOUT) != null) {
            // the system property overrides the configured timeout
            configDefaultRequestResponseTimeout = Long.getLong(PROP_OVERRIDE_REQUEST_RESPONSE_TIMEOUT,configDefaultRequestResponseTimeout);
            if (LOGGER.warnEnabled()) {
                LOGGER.warn("EventServiceChannel.readConfig() - PROP_OVERRIDE_REQUEST_RESPONSE_TIMEOUT defined.  configDefaultRequestResponseTimeout is now set to  : " 
                    + configDefaultRequestResponseTimeout + "(ms)");            
        }
        }
        
    }
    
    /**
     * Get the name of this channel.
     * 
     * @return Name of this channel.
     */
    public String getName() {
        return channelName;
    }

    /**
     * Get this channels configuration.
     * 
     * @return This channels configuration.
     */
    public Map<String, Object> getConfig() {
        return channelConfig;
    }

    /**
     * Clear the events which have not yet been processed by the EventServiceChannel and have thus not yet 
     * been delivered to the registered EventListener objects. The queue is flushed while holding the
     * queue lock.
     */
    public void clearProcessingQueue() {
        synchronized (inboundEventQueueLock) {
            if (LOGGER.infoEnabled()) {
                LOGGER.info("EventServiceChannel.clearProcessingQueue() - flushing " + inboundEventQueue.size() + " events");
            }
            inboundEventQueue.clear();
            
            // In bounded mode, producers may be blocked on a full queue, so emptying it must wake
            // them.
            if(MAX_QUEUED_EVENTS > 0){
                // release any threads waiting for space in the queue to appear
                inboundEventQueueLock.notifyAll();
            }
        }
    }

    /**
     * Synchronously make a request and wait on a specific channel for the response Event with
     * a default request/response timeout period. Note that it is possible for this method to return null
     * if there is an unexpected failure.
     * 
     * @param requestEvent The Event to send as a request.
     * @param responseEventType The EventType of the expected response Event.
     * @return The acknowledgement Event, and possibly an event lock.  null if there was an unexpected failure.
     * @throws ResponseTimeoutException Thrown if the response times out.
     * @throws EngineException if there is a problem sending the request Event.
     * @throws EventServiceException if there is a problem sending the request Event.
     */
    public IResponseWrapper requestResponse(Event requestEvent, EventType responseEventType)
    throws ResponseTimeoutException, EngineException, EventServiceException {
        if (LOGGER.debugEnabled()) {            
            LOGGER.debug("EventServiceChannel.requestResponse(Event, EventType) - called.");
        }

        return this.requestResponse(requestEvent, responseEventType, configDefaultRequestResponseTimeout);
    }
    
    /**
     * Synchronously make a request and wait on a specific channel for the response Event with
     * a specific request/response timeout period. Consider the following example:
     * <UL>
     * <LI>requestEvent is "ChangeMoneyMsg".</LI>
     * <LI>responseEventType is instance of "ChangeMoneyAck".</LI>
     * <LI>requestResponse(...) is called with the above two items, and a timeout of 100ms.</LI>
     * <LI>If a "ChangeMoneyAck" event is NOT received within 100ms then a ResponseTimeoutException
     * is thrown from this method.</LI>
     * <LI>If a "ChangeMoneyAck" event IS received within 100ms then the method returns as below.</LI>
     * </UL>
     * 
     * @param requestEvent The Event to send as a request.
     * @param responseEventType The EventType of the expected response Event.
     * @param timeout The time to wait for the response Event (in milliseconds).
     * @return The acknowledgement Event, and possibly an event lock.  null if there was an unexpected failure.
     * @throws ResponseTimeoutException Thrown if the response times out.
     * @throws EngineException if there is a problem sending the request Event.
     * @throws EventServiceException if there is a problem sending the request Event.
     */
    public IResponseWrapper requestResponse(Event requestEvent, EventType responseEventType, long timeout)
    throws ResponseTimeoutException, EngineException, EventServiceException {
        Long messageId = null;
        IResponseWrapper response = null;
        
        messageId = doRequestResponse_send(requestEvent, responseEventType);
        if (null != messageId) {
            response = doRequestResponse_get(messageId, timeout);
        }
        return response;
    }

    /**
     * Registers the request with the responseHandler instance and sends the request Event.
     * 
     * @param requestEvent The Event to send as a request.
     * @param responseEventType The EventType of the expected response Event.
     * @return The request identifier for sending on an event service channel and identifying a specific request,
     * or null if this channel has been destroyed.
     * @throws EngineException if there is a problem sending the request Event.
     * @throws EventServiceException if there is a problem sending the request Event.
     */
    public Long doRequestResponse_send(Event requestEvent, EventType responseEventType)
    throws EngineException, EventServiceException {
        if (LOGGER.debugEnabled()) {            
            LOGGER.debug("EventServiceChannel.doRequestResponse_send(Event, EventType, timeout) - called.");
        }

        // A destroyed channel returns null instead of throwing. requestResponse then returns null,
        // and the async path reports a missing messageId to the listener.
        if (destroyed) {
            LOGGER.warn("EventServiceChannel.doRequestResponse_send(Event, EventType, timeout) - the service is shutdown - returning null");
            return null;
        }

        assert (null != requestEvent): "requestEvent parameter must be non-null";
        assert (null != responseEventType): "responseEventType parameter must be non-null";

        // The response type must be known to the parser, or processEvent would discard the
        // response as an unknown type. Adding it to responseEventTypes makes processEvent route it
        // to the responseHandler.
        registerEventType(responseEventType);
        responseEventTypes.put(responseEventType.getName(), responseEventType);
        
        Long messageId;
        // Serialising this block keeps the steps of reading the id, registering it, writing it
        // back and sending it together for one request at a time. If the send fails, the request
        // is cancelled so that no registration is left behind for a response that will never come.
        synchronized(requestResponseSendLock) {
            /*
             * Must set the event parser before extracting or setting the messageId field.
             */
            requestEvent.setEventParser(eventParser);

            try {
                // The value may be null, and registerRequest receives it as is; the id it returns
                // is then written back into the event so that the response can be matched.
                messageId = (Long)requestEvent.getField(configMessageIdFieldName);
            } catch (ParserRuntimeException pre) {
                LOGGER.warn("EventServiceChannel.doRequestResponse_send(Event, EventType, timeout) - the Request event does not contain a messageId field (get). Detail: " 
                        + pre.getMessage());                            
                throw new EventServiceException(pre.getMessage(), pre);
            }

            messageId = responseHandler.registerRequest(messageId);

            try {
                requestEvent.setField(configMessageIdFieldName, messageId);
            } catch (ParserRuntimeException pre) {
                responseHandler.cancelRequest(messageId);
                LOGGER.warn("EventServiceChannel.doRequestResponse_send(Event, EventType, timeout) - the Request event does not contain a messageId field (set). Detail: " 
                        + pre.getMessage());                            
                throw new EventServiceException(pre.getMessage(), pre);
            }
            
            if (LOGGER.debugEnabled()) {            
                LOGGER.debug("EventServiceChannel.doRequestResponse_send(Event, EventType, timeout) - Making request with code "+messageId+", for request type "+requestEvent.getName());
            }
            
            try {
                if (LOGGER.debugEnabled()) {            
                    LOGGER.debug("EventServiceChannel.doRequestResponse_send(Event, EventType, timeout) - sending event: " + requestEvent);
                }
                eventService.sendEvent(requestEvent);
            } catch (EngineException ee) {
                responseHandler.cancelRequest(messageId);
                throw ee;
            }
        }
        
        return messageId;
    }
    
    /**
     * Given a request identifier and a timeout period, gets the response from the responseHandler instance.
     * 
     * @param messageId The request identifier which uniquely identifies a previous request.
     * @param timeout The time to wait for the response Event (in milliseconds).
     * @return The acknowledgement Event, and possibly an event lock. 
     * @throws ResponseTimeoutException Thrown if the response times out.
     */
    protected IResponseWrapper doRequestResponse_get(Long messageId, long timeout)
    throws ResponseTimeoutException {
        
        IResponseWrapper response = responseHandler.getResponse(messageId, timeout);
        
        if (LOGGER.debugEnabled()) {            
            // This debug line dereferences the response, so it assumes getResponse never returns
            // null on success.
            LOGGER.debug("EventServiceChannel.doRequestResponse_get(Long messageId, long timeout) - Received response for code "+messageId+", for response type "+response.getEvent().getName());
        }
        return response;
    }
    
    /**
     * Asynchronously make a request and call the provided response listener with
     * the response Event with a default request/response timeout period. When this method returns the request 
     * has been sent but a response may not have been received yet. IMPORTANT: The provided response listener must
     * NEVER block for any reason.
     * 
     * @param responseListener IResponseListener to notify with the response Event.
     * @param requestEvent The Event to send as a request.
     * @param responseEventType The EventType of the expected response Event.
     * @throws EngineException if there is a problem sending the request Event.
     * @throws EventServiceException if there is a problem sending the request Event.
     */
    public void asyncRequestResponse(IResponseListener responseListener, Event requestEvent, EventType responseEventType)
    throws EngineException, EventServiceException {
        if (LOGGER.debugEnabled()) {            
            LOGGER.debug("EventServiceChannel.asyncRequestResponse(IResponseListener, Event, EventType) - called.");
        }

        this.asyncRequestResponse(responseListener, requestEvent, responseEventType, configDefaultRequestResponseTimeout);
    }
    
    /**
     * Asynchronously make a request and call the provided response listener with
     * the response Event with a specific request/response timeout period. When this method returns the request 
     * has been sent but a response may not have been received yet. IMPORTANT: The provided response listener must
     * NEVER block for any reason.
     * 
     * @param responseListener IResponseListener to notify with the response Event.
     * @param requestEvent The Event to send as a request.
     * @param responseEventType The EventType of the expected response Event.
     * @param timeout The time to wait for the response Event (in milliseconds).
     * @throws EngineException if there is a problem sending the request Event.
     * @throws EventServiceException if there is a problem sending the request Event.
     */
    public void asyncRequestResponse(IResponseListener responseListener, Event requestEvent, EventType responseEventType, long timeout)
    throws EngineException, EventServiceException {
        if (LOGGER.debugEnabled()) {            
            LOGGER.debug("EventServiceChannel.asyncRequestResponse(IResponseListener, Event, EventType, timeout) - called.");
        }

        Long requestId = null;

        // We'll allow this to throw exceptions
        requestId = this.doRequestResponse_send(requestEvent, responseEventType);
        // A null requestId, returned after destroy, is still handed to the runnable, which reports
        // it through handleException rather than throwing here.
        Runnable runnable = new AsyncRequestResponseRunnable(requestId, responseListener, requestEvent, timeout);
        AsyncRequestResponseThreadManager.execute(runnable);        
    }

    /**
     * Class responsible for creating the threads used by {@link EventServiceChannel.AsyncRequestResponseRunnable}.
     * No threads are re-used and thus no pool is maintained.
     */
    static class AsyncRequestResponseThreadManager
    {
        /** Thread counter used for naming the runnable thread. */
        private static volatile long asyncRRThreadId = 0;
        
        /**
         * Creates a new thread and executes the provided Runnable instance.
         * 
         * @param runnable Runnable instance to execute.
         */
        static void execute(Runnable runnable){
            // One new, non-daemon thread is started per asynchronous request. The counter
            // increment is not atomic, so two threads may be given the same name.
            new Thread(runnable,"AsyncRequestResponseThread_"+asyncRRThreadId++).start();            
        }
    }
    
    /**
     * 
     * Implementation of the Runnable interface responsible for waiting
     * for and notifying clients of responses.
     *
     */
    class AsyncRequestResponseRunnable implements Runnable
    {
        private IResponseListener responseListener;
        private Event requestEvent;
        private long timeout;
        private Long messageId;
        
        AsyncRequestResponseRunnable(Long requestId, IResponseListener responseListener, Event requestEvent, long timeout){
            
            this.messageId = requestId;
            this.responseListener = responseListener;
            this.requestEvent = requestEvent;
            this.timeout = timeout;
        }
        
        public void run(){
            run_getResponse();
        }

        
        public void run_getResponse(){
            // This case happens when doRequestResponse_send returned null because the channel was
            // destroyed.
            if (null == messageId) {
                try {
                    String msg = "Missing messageId when attempting to asynchronously get response.";
                    LOGGER.error("EventServiceChannel$AsyncRequestResponseRunnable.run() - " + msg);
                    this.responseListener.handleException(new EventServiceException(msg));
                } catch (Exception handlerException){
                    LOGGER.error("EventServiceChannel$AsyncRequestResponseRunnable.run() - " +
                        "Exception while calling the client handleException() method. Detail: " 
                        + handlerException.getMessage());
                    LOGGER.debug("EventServiceChannel$AsyncRequestResponseRunnable.run() - Stack Trace: ", 
                        handlerException);
                }
                return;
            }
            
            IResponseWrapper responseWrapper = null;
            
            try {
                responseWrapper = doRequestResponse_get(messageId, timeout);
                if (responseWrapper != null){
                    try {
                        this.responseListener.handleResponse(requestEvent,responseWrapper.getEvent());
                    } catch (Exception handlerException){
                        LOGGER.error("EventServiceChannel$AsyncRequestResponseRunnable.run() - " +
                            "Exception while calling the client handleResponse() method. Detail: " 
                            + handlerException.getMessage());
                        LOGGER.debug("EventServiceChannel$AsyncRequestResponseRunnable.run() - Stack Trace: ", 
                            handlerException);
                    }
                }
            } catch (ResponseTimeoutException rrException){
                try {
                    this.responseListener.handleException(rrException);
                } catch (Exception handlerException){
                    LOGGER.error("EventServiceChannel$AsyncRequestResponseRunnable.run() - " +
                        "Exception while calling the client handleException() method. Detail: " 
                        + handlerException.getMessage());
                    LOGGER.debug("EventServiceChannel$AsyncRequestResponseRunnable.run() - Stack Trace: ", 
                        handlerException);
                }
            } finally {
                // The lock in the response wrapper is released even if handleResponse throws. A
                // listener must not keep using the lock after handleResponse returns.
                if (null != responseWrapper) {
                    responseWrapper.releaseLock();
                }
            }
        }
    }
    
    /**
     * Set a special event listener for any responses that arrive late; those which would time
     * out if a synchronous requestResponse() was used.
     * 
     * @param eventListener the listener for dealing with late responses
     */
    public void setLateResponseListener(IEventListener eventListener)
    {
        if (LOGGER.debugEnabled()) {            
            LOGGER.debug("EventServiceChannel.setLateResponseListener() - called.");
        }
        lateResponseListener = eventListener;
    }
    
    /**
     * Add an EventListener for this channel.
     * 
     * @param eventListener Event listener that is being added.
     */
    public void addEventListener(IEventListener eventListener) {
        if (LOGGER.debugEnabled()) {            
            LOGGER.debug("EventServiceChannel.addEventListener() - called.");
        }
        
        assert (null != eventListener): "eventListener parameter must be non-null";
        
        eventListeners.addEventListener(eventListener);
    }

    /**
     * Add an EventListener for a specific EventType for this channel. The EventType is registered
     * with this channel.
     * 
     * @param eventListener Event listener that is being added.
     * @param eventType EventType to associate the EventListener with.
     */
    public void addEventListener(IEventListener eventListener, EventType eventType) {
        if (LOGGER.debugEnabled()) {            
            LOGGER.debug("EventServiceChannel.addEventListener() - called.");
        }
        
        assert (null != eventListener): "eventListener parameter must be non-null";
        assert (null != eventType): "eventType parameter must be non-null";

        registerEventType(eventType);

        eventListeners.addEventListener(eventType.getName(), eventListener);
    }

    /**
     * Remove a previously registered EventListener from this channel.
     * 
     * @param eventListener Event listener that is being removed.
     */
    public void removeEventListener(IEventListener eventListener) {
        if (LOGGER.debugEnabled()) {            
            LOGGER.debug("EventServiceChannel.removeEventListener() - called.");
        }
        
        assert (null != eventListener): "eventListener parameter must be non-null";

        eventListeners.removeEventListener(eventListener);
    }

    /**
     * Remove a previously registered EventListener for a specific EventType from this channel.
     * 
     * @param eventListener Event listener that is being removed.
     * @param eventType EventType to disassociate the EventListener with.
     */
    public void removeEventListener(IEventListener eventListener, EventType eventType) {
        if (LOGGER.debugEnabled()) {            
            LOGGER.debug("EventServiceChannel.removeEventListener() - called.");
        }

        assert (null != eventListener): "eventListener parameter must be non-null";
        assert (null != eventType): "eventType parameter must be non-null";

        eventListeners.removeEventListener(eventType.getName(), eventListener);
    }

    /**
     * Register the given EventType with this channel.
     * 
     * @param eventType EventType that is being registered.
     */
    public void registerEventType(EventType eventType) {
        if (LOGGER.debugEnabled()) {            
            LOGGER.debug("EventServiceChannel.registerEventType() [\"" + consumerName + "\": \"" + channelName 
                    + "\"] - called for type: \"" + eventType.getName() + "\".");
        }

        assert (null != eventType): "eventType parameter must be non-null";

        eventParser.registerEventType(eventType);		
        eventTypes.put(eventType.getName(), eventType);
    }

    /**
     * De-register the given EventType from this channel.
     * 
     * @param eventType EventType that is being de-registered.
     */
    public void unregisterEventType(EventType eventType) {
        if (LOGGER.debugEnabled()) {            
            LOGGER.debug("EventServiceChannel.unregisterEventType() - called.");
        }

        assert (null != eventType): "eventType parameter must be non-null";

        eventParser.deregisterEventType(eventType);
        eventTypes.remove(eventType.getName());
    }

    /**
     * Explicitly release all resources associated with this instance. Once this method has been
     * called this instance can no longer be used.
     */
    public synchronized void destroy() {
        // A second destroy() throws rather than being ignored, so callers must check isDestroyed()
        // first.
        if (this.destroyed) {
            String msg = "This EventServiceChannel has already been destroyed and cannot be used.";
            LOGGER.warn("EventServiceChannel.destroy() - " + msg);
            throw new CompoundRuntimeException(msg);
        }

        if (LOGGER.infoEnabled()) {            
            LOGGER.info("EventServiceChannel.destroy() - destroying this instance...");
        }

        // The flag is set first so that new requests are refused while the rest of the teardown
        // runs.
        destroyed = true;
        
        consumer.removeAllEventListeners();
        channelEventListener = null;
        
        try {
            eventService.getEngineClient().removeConsumer(this.consumerName);
        } catch (EngineException e) {
            LOGGER.debug("EventServiceChannel.destroy() - caught an exception while executing EngineClient.removeConsumer(" + consumerName + "):\n" + e.getMessage());
        }

        consumer = null;
        
        if (null != receiverThread) {
            // shouldExit is set and the thread interrupted while the lock is held, so the receiver
            // cannot be between its own shouldExit check and its wait() at that moment, and the
            // wakeup cannot be missed.
            synchronized (inboundEventQueueLock) {
                LOGGER.info("EventServiceChannel.destroy() - shutting down receiver thread");
                receiverThread.shouldExit = true;
                receiverThread.interrupt();
            }

            try {
                // The wait is bounded at one second. A receiver still stuck in a listener call is
                // abandoned; because it is a daemon thread, it will not keep the JVM alive.
                receiverThread.join(1000);
                if (receiverThread.isAlive()) {
                    LOGGER.info("EventServiceChannel.destroy() - receiverThread did not finish within the desired time");
                }
            } catch (InterruptedException e) {
                // ignore if this happens, it should not
            }
            receiverThread = null;
        }
            
        // The queue must be cleared before inboundEventQueue is set to null below, since
        // clearProcessingQueue uses it.
        clearProcessingQueue();
        eventListeners.clear();
        eventListeners = null;
        lateResponseListener = null;
        
        responseHandler.destroy();
        responseHandler = null;

        eventParser = null;
        eventService = null;
        eventTypes.clear();
        eventTypes = null;
        responseEventTypes.clear();
        responseEventTypes = null;
        inboundEventQueue = null;
        channelConfig = null;
        configInboundEventQueueSoftReferencePrefixes = null;
        configMessageIdFieldName = null;
        channelName = null;
        channelNames = null;
        
        if (LOGGER.debugEnabled()) {            
            LOGGER.debug("EventServiceChannel.destroy() - done.");
        }
    }

    /**
     * Method that returns whether this EventServiceChannel has been destroyed.
     * 
     * @return True if this channel has been destroyed, else false.
     */
    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * This method will process the given Event.
     * 
     * @param event to process
     */
    protected void processEvent(Event event) {
        if (null == event) {
            return;
        }

        // Extract and set the event parser on the event
        event.setEventParser(eventParser);
        String eventName = event.getName();
        String eventText = event.getText();

        // Events whose type has not been registered through registerEventType are silently
        // discarded, so a listener added without an EventType still receives only registered
        // types.
        EventType eventType = eventParser.getEventType(eventName);

        if (null == eventType) {
            if (LOGGER.debugEnabled()) {            
                LOGGER.debug("EventServiceChannel.processEvent() - Received event of unknown type: " + eventText);
            }

            return;
        } else {
            if (LOGGER.debugEnabled()) {            
                LOGGER.debug("EventServiceChannel.processEvent() - processing event: " + eventText);
            }
        }

        boolean isResponseType = responseEventTypes.containsKey(eventName);  
        IEventListener[] listeners = eventListeners.getListeners(eventName);
        
        // An event of a registered type with no listeners, and which is not a response type, is
        // ignored.
        if (!isResponseType && (null == listeners)){
            return;
        }
        
        try {
            // putResponse is evaluated only for registered response types. A false result is sent
            // to lateResponseListener when one is set; otherwise that response is dropped here. A
            // response type with regular listeners is still passed to those listeners below.
            if ((isResponseType) && (!responseHandler.putResponse((Long)event.getField(configMessageIdFieldName), event, configEnforceResponseSequencing))
                    && (null != lateResponseListener) ) {
                lateResponseListener.handleEvent(event);
        }

        } catch (ParserRuntimeException pre) {
            LOGGER.warn("EventServiceChannel.processEvent() - Registered acknowledgement event: " + eventName + " does not have parameter: " 
                    + this.configMessageIdFieldName);
        } catch (RuntimeException ex) {
            LOGGER.error("EventServiceChannel.processEvent() - unexpected error handling late response: ",ex);
        }

        if ( listeners != null ) {
            // run the event through all listeners
            for ( int i=0; i<listeners.length; i++ ) {
                try {
                    listeners[i].handleEvent(event);
                } catch (RuntimeException ex) {
                    LOGGER.error("EventServiceChannel.processEvent() - unexpected error in event handler: ",ex);
                }
        }
    }
    }

    /**
     * If set to a positive number (before the first channel is created), restricts the maximum number of 
     * queued Events in each channel.
     * <p>
     * If a channels queue is full, the addition of new events to the queue blocks until more events
     * have been processed and only then is the new event added to the queue.
     *
     * If set to 0 or left unset (the default), there is no limit on the number of queued Events 
     * for each channel.
     */
    private static final int MAX_QUEUED_EVENTS =
        Integer.getInteger(EventServiceChannel.class.getName() + ".MAX_QUEUED_EVENTS", 0);
    
    /**
     * <P>
     * Thread class that is responsible to taking received events and sending them along for delivery to their listeners.
     * </P> 
     */
    static class ReceiverThread extends Thread
    {
        /** Internal Logger. */
        private static final Logger LOGGER;
        static {
            LOGGER = Logger.getLogger(ReceiverThread.class);
        }
        public volatile boolean shouldExit = false;
        
        /** Object that is used to synchronize all access to inboundEventQueue. */
        private Object inboundEventQueueLock;

        /**
         * List holding events that have been received from the message broker but not yet delivered to.
         * <UL>
         * <LI>List item is EITHER: Event OR: SoftReference<Event></LI>
         * </UL>
         */
        private List<Object> inboundEventQueue;
        
        /** 
         * Maximum number of events to deliver in a batch. 
         */
        private static final int READ_BATCH_SIZE = 200;
        
        /** Pointer to the instance of EventServiceChannel that owns this thread instance. */
        private EventServiceChannel eventServiceChannel = null;
        
        /** Receiver thread counter used to name the receiver threads. */
        private static volatile long receiverThreadId = 0;

        /**
         * ReceiverThread, constructor. The thread is started by the caller.
         * 
         * @param eventServiceChannel Pointer to the instance of EventServiceChannel that owns this thread instance.
         * @param inboundEventQueue List holding events that have been received from the message broker.
         * @param inboundEventQueueLock Object that is used to synchronize all access to inboundEventQueue.
         */
        public ReceiverThread(EventServiceChannel eventServiceChannel, List<Object> inboundEventQueue, Object inboundEventQueueLock) {
            super("EventServiceChannel$ReceiverThread[daemon]_" + receiverThreadId++);
            // As a daemon thread, the receiver does not keep the JVM alive if destroy() is never
            // called.
            super.setDaemon(true);
            
            assert (null != eventServiceChannel): "EventServiceChannel$ReceiverThread.<init> - eventServiceChannel parameter must be non-null";
            assert (null != inboundEventQueue): "EventServiceChannel$ReceiverThread.<init> - inboundEventQueue parameter must be non-null";
            assert (null != inboundEventQueueLock): "EventServiceChannel$ReceiverThread.<init> - inboundEventQueueLock parameter must be non-null";

            if (LOGGER.debugEnabled()) {
                LOGGER.debug("EventServiceChannel$ReceiverThread.<init>");
            }

            this.eventServiceChannel = eventServiceChannel;
            this.inboundEventQueue = inboundEventQueue;
            this.inboundEventQueueLock = inboundEventQueueLock;
        }

        public void run() {
            List<Event> buffer;
            
            int numberRead = 0;
            int queueSize;
            int numberToRead;
            int finalIndexToRead;
            int droppedDataEvents = 0;
            
            if (LOGGER.infoEnabled()) {
                LOGGER.info("EventServiceChannel$ReceiverThread.run() - started");
            }
            
            try {
                while (!shouldExit) {
                    
                    while(true) {
                        
                        if (!shouldExit) {
                        
                            synchronized(inboundEventQueueLock){
                                queueSize = inboundEventQueue.size();
                                if (queueSize == 0){
                                    break;
                                }
                                    
                                // If more than READ_BATCH_SIZE events are in the inboundEventQueue then we will only
                                // read READ_BATCH_SIZE from it, so that the current thread does not
                                // monopolize access to the inboundEventQueueLock.
                                numberToRead = Math.min(READ_BATCH_SIZE, queueSize);
                                
                                buffer = new ArrayList<Event>(numberToRead);
                                // lowest queue index that is read in this batch
                                finalIndexToRead = queueSize - numberToRead;
                                    
                                long oldDroppedDataEvents = droppedDataEvents;
                                // ======> Start Locked

                                // Read up to READ_BATCH_SIZE from the end of the queue; new events are added at
                                // the front, so the oldest events are read first
                                for (int i = queueSize-1; (i >= finalIndexToRead)&&(!shouldExit);--i) {
                                    // Items are taken from the highest index down, and each
                                    // remove(i) shifts nothing below i, so the lower indices stay
                                    // valid. Because producers insert at index 0, the highest
                                    // index holds the oldest event, which keeps delivery in
                                    // arrival order. With queueSize 350 and a batch of 200,
                                    // indices 349 down to 150 are read and 150 events are left for
                                    // the next pass.
                                    Object queueItem = inboundEventQueue.remove(i);
                                    Event e;
                                    // An item queued as a SoftReference may have been cleared by
                                    // the garbage collector under memory pressure, in which case
                                    // get() returns null and the event is counted as dropped
                                    // rather than delivered.
                                    if (queueItem instanceof SoftReference) {

                                        // Extract a Strong Reference to the Event from the SoftReference
                                        SoftReference<Event> ref = (SoftReference<Event>)queueItem;
                                        e = (Event)ref.get();

                                    } else {
                                        e = (Event)queueItem;
                                    }

                                    if(e!=null) {
                                        buffer.add(e);
                                        numberRead++;
                                    } else {
                                        droppedDataEvents++;
                                    }
                                }
                            
                                if (droppedDataEvents != oldDroppedDataEvents) {
                                    // JVM is low on memory; we dropped a data event so warn
                                    if (LOGGER.warnEnabled()) {
                                        LOGGER.warn("EventServiceChannel$ReceiverThread.run() - Dropped " + (droppedDataEvents - oldDroppedDataEvents) + " updates due to low memory (total " + (droppedDataEvents) + " updates dropped so far)");
                                    }
                                }
                                
                                if(MAX_QUEUED_EVENTS > 0){
                                    // We may have unblocked some events, so release any threads waiting for space in the queue to appear
                                    inboundEventQueueLock.notifyAll();
                                }
                                
                                // <====== End Locked
                                
                            }
                            // The events are processed outside of the queue lock.
                            
                            numberToRead = buffer.size(); // may be smaller than the batch if events were dropped or the thread is exiting
                            // The events are delivered outside the queue lock, so producers can
                            // keep enqueuing while listeners run. The loop reuses queueSize as its
                            // index; it no longer holds the queue size here. Checking shouldExit
                            // stops delivery part way through a batch when destroy() is called,
                            // and the rest of that batch is discarded.
                            for (queueSize = 0; queueSize<numberToRead&&(!shouldExit); queueSize++) {
                                eventServiceChannel.processEvent(buffer.get(queueSize));
                            }
                        } else {
                            break;
                        }
                    }
                    
                    // Re-checking the queue size under the lock before wait() closes the window in
                    // which a producer adds events and calls notifyAll() between the unlocked
                    // delivery loop and this wait. Without the check such a wakeup would be lost
                    // and the thread could sleep with events still queued.
                    synchronized(inboundEventQueueLock) {
                            if (!shouldExit) {
                                try {
                                    if (0 == inboundEventQueue.size()) {
                                        // no packet retrieved; wait until we get one
                                        inboundEventQueueLock.wait();
                                    } else { 
                                        if (LOGGER.debugEnabled()) {
                                            LOGGER.debug("EventServiceChannel$ReceiverThread.run() - SKIPPING the wait() because more events have arrived.  inboundEventQueue.size(): " 
                                                    + inboundEventQueue.size());
                                        }
                                    }
                                } catch (InterruptedException ie) {
                                    // ignore and continue
                                }
                            }
                        }
                }
            } catch (Throwable t) {
                LOGGER.error("EventServiceChannel$ReceiverThread.run() - Caught Throwable", t);
                // Any failure ends delivery for this channel for good. Events that arrive
                // afterwards stay queued and are never delivered.
                throw new CompoundRuntimeException(t);
            } finally {
                eventServiceChannel = null;
                inboundEventQueue = null;
                inboundEventQueueLock = null;
                
                if (LOGGER.infoEnabled()) {
                    LOGGER.info("EventServiceChannel$ReceiverThread.run() - completed");
                }                
            }
        }
    } // end: static class ReceiverThread extends Thread
    
    /**
     * <P>
     * The ChannelEventListener, extends EventListenerAdapter. It is registered with the consumer as a listener
     * for Events which appear on the channel and places them on the inboundEventQueue of this 
     * EventServiceChannel instance.
     * </P>
     */
    static class ChannelEventListener extends EventListenerAdapter
    {
        /** Internal Logger. */
        private static final Logger LOGGER; 
        static {
            LOGGER = Logger.getLogger(ChannelEventListener.class);
        }

        /** Object that is used to synchronize all access to inboundEventQueue. */
        private Object inboundEventQueueLock;
        
        /**
         * List holding events that have been received from the message broker but not yet delivered to listeners.
         * <UL>
         * <LI>List item is EITHER: Event OR: SoftReference<Event></LI>
         * </UL>
         */
        private List<Object> inboundEventQueue;
        
        /**
         * Event text prefixes for events that are placed onto the inboundEventQueue as SoftReferences.
         * <UL>
         * <LI>(String)</LI>
         * </UL>
         */
        private Set<String> softRefPrefixes;
        
        private String channelName;
        
        private String consumerName;
        
        /**
         * ChannelEventListener, constructor.
         * 
         * @param inboundEventQueue List holding events that have been received from the message broker.
         * @param inboundEventQueueLock Object that is used to synchronize all access to inboundEventQueue.
         * @param softRefPrefixes Event text prefixes for events that are placed onto the inboundEventQueue
         * as SoftReferences. Can be null.
         */
        public ChannelEventListener(List<Object> inboundEventQueue, Object inboundEventQueueLock, Set<String> softRefPrefixes, String channelName, String consumerName) {
            super();

            assert (null != inboundEventQueue): "ChannelEventListener.<init> - inboundEventQueue parameter must be non-null";
            assert (null != inboundEventQueueLock): "ChannelEventListener.<init> - inboundEventQueueLock parameter must be non-null";

            if (LOGGER.debugEnabled()) {
                LOGGER.debug("ChannelEventListener.<init>");
            }
            
            this.inboundEventQueue = inboundEventQueue;
            this.inboundEventQueueLock = inboundEventQueueLock;
            this.softRefPrefixes = softRefPrefixes;
            this.channelName = channelName;
            this.consumerName = consumerName;
        }

        @Override
        public void handleEvent(Event event) {
            // Not used. See: handleEvents(Event[] events)
        }

        @Override
        public void handleEvents(Event[] events) {
            Iterator iter;
            String prefix;

            try
            {
                if(events!=null) {
                    synchronized(inboundEventQueueLock) {
                        // ======> Start Locked
                        for (int i = 0; i<events.length; i++) {
                            if(events[i]!=null){

                                if(MAX_QUEUED_EVENTS > 0){
                                    // delay adding to the inboundEventQueue until it has space for another event
                                    while(inboundEventQueue.size()+1 > MAX_QUEUED_EVENTS){
                                        LOGGER.debug("EventServiceChannel$ChannelEventListener.handleEvents() - blocking until more of the queued events are processed...");
                                        // release any threads waiting for more events to appear in the queue
                                        inboundEventQueueLock.notifyAll();
                                        // wait for more of the queued events to be processed
                                        inboundEventQueueLock.wait();
                                    }
                                }
                                
                                boolean useSoftRef = false; // whether to queue this event as a SoftReference
                                
                                // check whether this event should be a SoftReference 
                                iter = null;
                                prefix = null;
                            
                            if (null != softRefPrefixes) {
                                iter = softRefPrefixes.iterator();
                                while ((!useSoftRef) && (iter.hasNext())) {
                                    prefix = (String)iter.next();
                                    // The first matching prefix decides; the order of the set does
                                    // not change the outcome. Only events whose text starts with a
                                    // configured prefix may be discarded under low memory. All
                                    // other events are held strongly until they are delivered.
                                    if (events[i].getText().startsWith(prefix)) {
                                        useSoftRef = true;
                                    }
                                }
                            }
                            
                            if (useSoftRef) {
                                // create a Soft Reference to the Event and place the Soft Reference on the inboundEventQueue
                                inboundEventQueue.add(0, new java.lang.ref.SoftReference<Event>(events[i]));
                            } else {
                                // add the event reference itself onto the inboundEventQueue
                                inboundEventQueue.add(0, events[i]);
                            } // end: else - add the event reference itself onto the inboundEventQueue
                        }
                    }
                        
                        if (LOGGER.debugEnabled()) {
                            LOGGER.debug("EventServiceChannel$ChannelEventListener.handleEvents() - Consumer: \""+consumerName
                                            +"\", Channel: \""+channelName+"\" - Added " 
                                        + events.length + " new events to the inboundEventQueue. New queue size is: " 
                                        + inboundEventQueue.size());
                        }

                        // notify threads waiting on the input queues
                        inboundEventQueueLock.notifyAll();
                    // <====== End Locked
                }
                } // end: if (events != null)

        } catch (Throwable t) {
            LOGGER.error("EventServiceChannel$ChannelEventListener.handleEvents() - Caught Throwable", t);
            throw new CompoundRuntimeException(t);
        }

        }
        
    } // end: static class ChannelEventListener extends EventListenerAdapter
    
} // end: class EventServiceChannel implements IEventServiceChannel
