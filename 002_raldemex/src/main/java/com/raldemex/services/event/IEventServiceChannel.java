package com.raldemex.services.event;

import com.raldemex.EngineException;
import com.raldemex.event.Event;
import com.raldemex.event.IEventListener;
import com.raldemex.event.parser.EventType;

import java.util.Map;
import java.util.Set;

/**
 * An IEventServiceChannel represents a channel of an IEventService connection to an Raldemex engine. 
 * These objects can be retrieved/created via IEventService.addChannel()/getChannel().
 * 
 * To configure the channel, an initial configuration Map can be passed to the
 * IEventService.addChannel() method. Alternatively, after the 
 * IEventServiceChannel has been created, its getConfig() method can be used to 
 * obtain the configuration Map for the channel.
 * 
 * To receive a response when an event has been sent, use requestResponse() or asyncRequestResponse().
 * 
 * To receive event types back, register an IEventListener.
 * 
 * @see IEventService
 * @see Event
 * @see IResponseListener
 * @see IEventListener
 */
public interface IEventServiceChannel {

	/** Default value (<code>Set</code>) for soft reference prefixes config property (see {@link #CONFIG_INBOUND_EVENT_QUEUE_SOFT_REFERENCE_PREFIXES}).*/
	public static final Set<String> DEFAULT_INBOUND_EVENT_QUEUE_SOFT_REFERENCE_PREFIXES = null;
	
	/** Default value (<code>boolean</code>) for enforce response sequencing config property (see {@link #CONFIG_ENFORCE_RESPONSE_SEQUENCING}).*/
	public static final boolean DEFAULT_ENFORCE_RESPONSE_SEQUENCING = true;

	/** Default value (<code>long</code>) for default request/response timeout config property (see {@link #CONFIG_DEFAULT_REQUEST_RESPONSE_TIMEOUT}).*/
	public static final long DEFAULT_REQUEST_RESPONSE_TIMEOUT_MS = 3000L;

	/** Default value (<code>String</code>) for the message ID field name config property (see {@link #CONFIG_MESSAGEID_FIELD_NAME}).*/
	public static final String DEFAULT_MESSAGEID_FIELD_NAME = "messageId";

	/** Configuration Property for inbound event queue soft reference prefixes, values should be <code>Set</code> containing <code>String</code> instances.
	 * The default for this property is {@link #DEFAULT_INBOUND_EVENT_QUEUE_SOFT_REFERENCE_PREFIXES}.*/
	public static final String CONFIG_INBOUND_EVENT_QUEUE_SOFT_REFERENCE_PREFIXES = "inboundEventQueueSoftReferencePrefixes";

	/** Configuration Property for enforcing response sequencing, values should be <code>Boolean</code> instances 
	 * indicating whether response sequencing should be enforced. 
	 * The default for this property is {@link #DEFAULT_ENFORCE_RESPONSE_SEQUENCING}.*/
	public static final String CONFIG_ENFORCE_RESPONSE_SEQUENCING = "enforceResponseSequencing";

	/** Configuration Property for default timeout in milliseconds to use when waiting for request/response.
	 * The default for this property is {@link #DEFAULT_REQUEST_RESPONSE_TIMEOUT_MS}.*/
	public static final String CONFIG_DEFAULT_REQUEST_RESPONSE_TIMEOUT = "defaultRequestResponseTimeout";
	
	/**
     * Name of the system property for the default length of time to wait for a response to an event.
     */
    static final String PROP_DEFAULT_REQUEST_RESPONSE_TIMEOUT = IEventServiceChannel.class
            .getName() + ".DEFAULT_REQUEST_RESPONSE_TIMEOUT";

	/**
     * Name of the system property for an overriding length of time to wait for a response to an event.
     */
    static final String PROP_OVERRIDE_REQUEST_RESPONSE_TIMEOUT = IEventServiceChannel.class
            .getName() + ".OVERRIDE_REQUEST_RESPONSE_TIMEOUT";
    
	/** Configuration Property for the message ID field name, values should be <code>String</code> instances 
	 * denoting the name of the payload field used for setting or getting the message ID in an <code>Event</code>.
	 * The default for this property is {@value #DEFAULT_MESSAGEID_FIELD_NAME} ({@link #DEFAULT_MESSAGEID_FIELD_NAME}).*/
	public static final String CONFIG_MESSAGEID_FIELD_NAME = "messageIdFieldName";

	
	/**
	 * Get the name or list of names of the channels that this IEventServiceChannel receives events for.
	 * When more that one channel is configured, the channel names are listed in a comma-separated string.
	 * 
	 * @return The name/list of names of the channel(s) this IEventServiceChannel receives from.
	 */
	public String getName();

	/**
	 * Get the configuration Map for this IEventServiceChannel.
	 * 
	 * @return The configuration Map for this IEventServiceChannel.
	 */
	public Map<String, Object> getConfig();

	/**
	 * Clears any internally queued events waiting to be processed.
	 */
	public void clearProcessingQueue();

	
	// ------------------ REQUEST RESPONSE ------------------------
	
	/**
	 * Send the given event to connected Raldemex correlator(s) and wait for a response, 
	 * with the wait time determined by configuration/default timeout 
	 * (see {@link #CONFIG_DEFAULT_REQUEST_RESPONSE_TIMEOUT}).
	 * 
	 * @param eventOut The event to be sent.
	 * @param mustReceiveEvent The event type that this operation is waiting for.
	 * @return The response data.
	 * @throws ResponseTimeoutException Thrown if a response does not occur within the timeout period.
	 * @throws EngineException if is is not possible to send the event to the connected Raldemex engine(s).
	 * @throws EventServiceException on miscellaneous errors. 
	 */
	public IResponseWrapper requestResponse(Event eventOut, EventType mustReceiveEvent) 
	throws ResponseTimeoutException, EngineException, EventServiceException;
		
	/**
	 * Send the given event to connected Raldemex correlator(s) and wait for a response, 
	 * with the supplied timeout.
	 * 
	 * @param eventOut The event to be sent.
	 * @param mustReceiveEvent The event type that this operation is waiting for.
	 * @param timeout How long, max, to wait for responses (in milliseconds).
	 * @return The response data.
	 * @throws ResponseTimeoutException Thrown if a response does not occur within the timeout period.
	 * @throws EngineException if is is not possible to send the event to the connected Raldemex engine(s).
	 * @throws EventServiceException on miscellaneous errors.
	 */
	public IResponseWrapper requestResponse(Event eventOut, EventType mustReceiveEvent, long timeout) 
	throws ResponseTimeoutException, EngineException, EventServiceException;
	
	// ------------------ ASYNC REQUEST RESPONSE ------------------------
	
	/**
	 * Send an event to the connected Raldemex engine(s), specifying the 
	 * IResponseListener that will be notified of responses for the given event, 
	 * the timeout being determined by configuration/default timeout (see {@link #CONFIG_DEFAULT_REQUEST_RESPONSE_TIMEOUT}).
	 * 
	 * @param responseListener The IResponseListener that is to be notified of responses.
	 * @param eventOut The event that should be sent to the connected Raldemex engine(s).
	 * @param mustReceiveEvent The event type that this operation is waiting for.
	 * @throws EngineException if is is not possible to send the event to the connected Raldemex engine(s).
	 * @throws EventServiceException on miscellaneous errors.
	 */
	public void asyncRequestResponse(IResponseListener responseListener, Event eventOut, EventType mustReceiveEvent) 
	throws EngineException, EventServiceException;
		
	/**
	 * Send an event to the connected Raldemex engine(s), specifying the 
	 * IResponseListener that will be notified of responses for the given event, 
	 * the timeout being determined by the supplied timeout period.
	 * 
	 * @param responseListener The IResponseListener that is to be notified of responses.
	 * @param eventOut The event that should be sent to the connected Raldemex engine(s).
	 * @param mustReceiveEvent The event type that this operation is waiting for.
	 * @param timeout How long, max, to wait for responses (in milliseconds).
	 * @throws EngineException if is is not possible to send the event to the connected Raldemex engine(s).
	 * @throws EventServiceException on miscellaneous errors.
	 */
	public void asyncRequestResponse(IResponseListener responseListener, Event eventOut, EventType mustReceiveEvent, long timeout) 
	throws EngineException, EventServiceException;

	
	// ------------------ END ------------------------

	/**
	 * Set the listener to be notified of events that arrive after a request-response 
	 * has timed out.
	 * 
	 * @param listener  the listener to be notified of late response messages
	 */
	public void setLateResponseListener(IEventListener listener);
	
	// ------------------ LISTENER RELATED METHODS ------------------------

	/**
	 * Adds an event listener to be notified of incoming events for any 
	 * EventTypes listened on for this channel.
	 * 
	 * @param listener The listener to add.
	 */
	public void addEventListener(IEventListener listener);
	
	/**
	 * Add an event listener to be notified of incoming events 
	 * for the given <code>EventType</code>.
	 * 
	 * @param listener The listener to add.
	 * @param eventType The EventType to add the listener for.
	 *
	 * @see EventType
	 */
	public void addEventListener(IEventListener listener, EventType eventType);
	
	/**
	 * Removes the listener (associated with all EventTypes added/set for this channel) as a listener of incoming events.
	 * 
	 * @param listener The listener to remove.
	 */
	public void removeEventListener(IEventListener listener);
	
	
	/**
	 * Removes the listener associated with the EventType as a listener of incoming events.
	 * 
	 * @param listener The listener to remove.
	 * @param eventType The EventType to remove the listener from.
	 */
	public void removeEventListener(IEventListener listener, EventType eventType);
		
	
	/**
	 * Register an event type to be listened for by this channel.
	 *
	 * @param eventType The event type to register.
	 */
	public void registerEventType(EventType eventType);

	/**
	 * Un-register an event type for this channel.
	 *
	 * @param eventType The event type to unregister.
	 */
	public void unregisterEventType(EventType eventType);

	
	/**
	 * Shut down this instance.
	 */
	public void destroy();
	
	/**
	 * Queries whether this instance has been shut down.
	 * 
	 * @return true if this instance has been shut down, false otherwise.
	 */
	public boolean isDestroyed();
	
}
