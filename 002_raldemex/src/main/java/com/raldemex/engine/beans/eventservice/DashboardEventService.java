package com.raldemex.engine.beans.eventservice;

import com.raldemex.engine.beans.EngineClientBean;
import com.raldemex.engine.beans.interfaces.EngineClientInterface;
import com.raldemex.event.Event;
import com.raldemex.event.IEventListener;
import com.raldemex.event.parser.EventParser;
import com.raldemex.event.parser.EventType;
import com.raldemex.event.parser.IntegerFieldType;
import com.raldemex.event.parser.ParserRuntimeException;
import com.raldemex.services.event.CommunicationException;
import com.raldemex.services.event.IResponseWrapper;
import com.raldemex.services.event.ResponseTimeoutException;
import com.raldemex.services.event.internal.EngineClientConnectorThread;
import com.raldemex.services.event.internal.EventListenerManager;
import com.raldemex.services.event.internal.RequestResponseHandler;
import com.raldemex.util.CompoundException;
import com.raldemex.util.CompoundRuntimeException;
import com.raldemex.util.Logger;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.beans.PropertyChangeSupport;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * ----------------------------------------------------------------------------
 * Description: Event service for communicating with an Raldemex engine.
 * Events are received on separate control and data channels, queued and
 * dispatched to registered listeners by dedicated threads.
 * ----------------------------------------------------------------------------
 */
public class DashboardEventService
{
	public static final String PROPERTY_SHALLOW_CONNECTED = "shallowConnected";
	public static final String PROPERTY_DEEP_CONNECTED = "deepConnected";

	private static final int READ_BATCH_SIZE = 200;
	private static final String CONNECTOR_THREAD_NAME_CONTROL = "CONTROL";
	private static final String CONSUMER_NAME_DATA = "DATA";
	private static final String CONSUMER_NAME_CONTROL = "CONTROL";


	//keep references to the engine client, threads and listeners
	private EngineClientInterface engineClient;
	private ControlReceiverThread controlReceiverThread;
	private DataReceiverThread dataReceiverThread;
	private DeepPingThread deepPingThread;
	private EngineClientConnectorThread engineClientConnectorThread;
	private ControlReceivedEventListener controlEventListener;
	private DataReceivedEventListener dataEventListener;
	private EngineClientPropertyChangeListener engineClientPropertyChangeListener;
	/**
	 * These counters only number thread names. The ++ on a volatile is not atomic, so two services
	 * starting at the same moment could repeat a name.
	 */
	private static volatile long controlReceiverThreadId = 0;
	private static volatile long dataReceiverThreadId = 0;
	private static volatile long deepPingThreadId = 0;

	private PropertyChangeSupport propertyChangeListeners = null;

	private String				controlChannel = "";
	private String				dataChannel = "";
	private int					enginePort = 0;
	private String				engineHost = "";

	private EventListenerManager registrations;
	private RequestResponseHandler ackHandler;
	private Map acknowledgements;
	private Map eventTypes;
	private String ackParameter;
	private boolean enforceAcknowledgementSequencing = false;
	private boolean shallowConnected = false;
	private boolean deepConnected = false;
	private boolean useDeepPing = false;
	private long deepPingRequestResponseTimeout;
	private long droppedDataEvents = 0;
	private String dataQueueSoftRefPrefix = null;
	private EventType pingEventType;
	private long pingInterval;
	private IEventListener missedAcknowledgementsListener;

	private static final Logger log = Logger.getLogger(DashboardEventService.class);

	/**
	 * Index 0 is the newest event and the last index is the oldest. Items are Strings, and on the
	 * data queue they may also be a SoftReference to a String.
	 */
	private final List inboundControlEventQueue = new LinkedList();
	private final List inboundDataEventQueue = new LinkedList();
	private final Object controlQueueLock = new Object(); //for changes to inboundControlEventQueue
	private final Object dataQueueLock = new Object(); //for changes to inboundDataEventQueue
	/**
	 * Held while events are passed to processEvent(), so that a clear never discards events in the
	 * middle of dispatch.
	 */
	private final Object dataQueueProcessingLock = new Object(); //for clear()
	private volatile boolean eventServiceShutdown;

	private EventParser eventParser = EventParser.getDefaultParser();

	/**
	 * Constructor
	 *
	 * @param controlChannel  String        The Engine control channel to use to send and receive events
	 * @param dataChannel  String        The Engine data channel to use to send and receive events
	 * @param	enginePort			int		port of Engine server connection
	 * @param	engineHost			String	host of Engine server connection
	 * @param	requestResponseTimeout	long	default timeout value for {@link #requestResponse(Event event)}
	 * @param	enforceAckSequencing	boolean	whether acknowledgement sequencing is enforced.
	 *            If <code>true</code> then responses from events with higher sequence acknowledgements
	 *            will cause situations where events with lower sequences will not receive responses.
	 * @param	useDeepPing	boolean whether to send periodic deep ping messages or not
	 * @param	deepPingRequestResponseTimeout	long	timeout value for the response to the deep ping message
	 */
	public DashboardEventService(String controlChannel, String dataChannel, int enginePort, String engineHost, long requestResponseTimeout, boolean enforceAckSequencing, boolean useDeepPing, long deepPingRequestResponseTimeout)
	{
		super();
		// The two channels must be distinct and non-null, because events are sorted into the
		// control or data queue by consumer.
		if (null != controlChannel && null != dataChannel && !controlChannel.equals(dataChannel))
		{
			this.eventServiceShutdown = false; //default

			this.controlChannel = controlChannel;
			this.dataChannel = dataChannel;
			this.enginePort	= enginePort;
			this.engineHost	= engineHost;
			this.enforceAcknowledgementSequencing = enforceAckSequencing;
			this.useDeepPing = useDeepPing;
			this.propertyChangeListeners  = new PropertyChangeSupport(this);
			this.deepPingRequestResponseTimeout = deepPingRequestResponseTimeout;

			this.dataQueueSoftRefPrefix = null; //use SoftReferences for data events matching this prefix

			this.registrations  = new EventListenerManager();
			this.ackHandler = new RequestResponseHandler(requestResponseTimeout);
			this.acknowledgements = Collections.synchronizedMap(new HashMap());
			this.eventTypes = Collections.synchronizedMap(new HashMap());

			return;
		}

		String msg = "EventSerivce.<init> - controlChannel & dataChannel must be non-null and different";
		log.error( msg );
		throw new RuntimeException( msg );
	}

	/**
	 * Set up the engine client and start the receiver, ping and connector threads
	 */
	public void start() throws CompoundException
	{
		log.info("DashboardEventService.start() - Creating control EngineClientBean");
		engineClient = new EngineClientBean();

		//set up the engine client for the control and data channels
		try {
			engineClient.setHost(engineHost);
			engineClient.setPort(enginePort);
			engineClient.setProcessName("DashBoardEventService engine Client");
			engineClient.addConsumer(CONSUMER_NAME_CONTROL, new String[]{controlChannel});
 		    engineClient.addConsumer(CONSUMER_NAME_DATA, new String[]{dataChannel});
 		    // Receiving is turned off while the listeners below are attached. Events flow only
 		    // once the connector thread connects the client.
 		    engineClient.setReceiveEnabled(false);
		} catch (CompoundException e) {
			log.error("DashboardEventService.start() - Unable to initialise control EngineClientBean: " + e.getRootCause().getMessage());                                        
			throw e;
		}

		//hook up the listeners to the engine client
		engineClientPropertyChangeListener = new EngineClientPropertyChangeListener();
		engineClient.addPropertyChangeListener(engineClientPropertyChangeListener);
		controlEventListener = new ControlReceivedEventListener();
		engineClient.getConsumer(CONSUMER_NAME_CONTROL).addEventListener(controlEventListener);
		dataEventListener = new DataReceivedEventListener();
		engineClient.getConsumer(CONSUMER_NAME_DATA).addEventListener(dataEventListener);

		// set up the various threads
		log.info("DashboardEventService.start() - Starting DashboardEventService threads");
		// A ping thread is created only if registerPingEvent() succeeded before start().
		// Registering the ping later has no effect on this start.
		if( useDeepPing && pingEventType != null )
		{
			deepPingThread = new DeepPingThread(pingEventType, pingInterval, deepPingRequestResponseTimeout);
			deepPingThread.start();
		}

		controlReceiverThread = new ControlReceiverThread();
		controlReceiverThread.start();
		dataReceiverThread = new DataReceiverThread();
		dataReceiverThread.start();

		engineClientConnectorThread = new EngineClientConnectorThread(engineClient,
			CONNECTOR_THREAD_NAME_CONTROL);
		engineClientConnectorThread.start();
	}

	/**
	 * Remove this PropertyChangeListener from the PropertyChangeSupport object
	 */
	synchronized public void removePropertyChangeListener(PropertyChangeListener l)
	{
		propertyChangeListeners.removePropertyChangeListener(l);
	}

	/**
	 * Adds this PropertyChangeListener to the PropertyChangeSupport object
	 */
	synchronized public void addPropertyChangeListener(PropertyChangeListener l)
	{
		propertyChangeListeners.addPropertyChangeListener(l);
	}
	/**
	 * Remove a PropertyChangeListener registered for a specific property
	 *
	 * @param		propertyName	name of the property the listener was registered for
	 * @param		l	the listener to remove
	 */
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener l)
	{
		propertyChangeListeners.removePropertyChangeListener(propertyName, l);
	}
	/**
	 * Add a PropertyChangeListener for a specific property
	 *
	 * @param		propertyName	name of the property to listen for
	 * @param		l	the listener to add
	 */
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener l) {
		propertyChangeListeners.addPropertyChangeListener(propertyName, l);
	}

	/**
	 * Send an event to raldemex
	 *
	 * @param		event the event to send
	 *
	 * @exception   CommunicationException  Thrown if unable to send event to Raldemex
	 **/
	public void sendEvent(com.raldemex.event.Event event) throws CommunicationException
	{
		String eventStr = event.getText();
		try
		{
			engineClient.sendEvents(new Event[] { new Event(eventStr) });
			log.debug("DashboardEventService.sendEvent() - Sent event to Raldemex : " + eventStr);
		}
		catch (Exception ee)
		{
			log.info( "DashboardEventService.sendEvent() - Cannot communicate with Raldemex" );
			throw new CommunicationException( "DashboardEventService.sendEvent() - Cannot communicate with Raldemex", ee);
		}
		return;
	}

	/**
	 * Send an event tagged with a new acknowledgement id and wait up to the given timeout for its response.
	 * Returns null if the service is shut down.
	 */
	public IResponseWrapper requestResponse(com.raldemex.event.Event event, long timeout) throws
			ResponseTimeoutException, AcknowledgementParameterNotFoundException,
			InvalidAcknowledgementParameterException, CommunicationException
	{

		if( eventServiceShutdown )
		{
			log.warn( "DashboardEventService.requestResponse(Event, timeout) - the service is shutdown - returning null" );
			return null;
		}
		IResponseWrapper response;

		Long messageId = ackHandler.registerRequest();
		try
		{
			// The event must have an ackParameter field. A ParserRuntimeException here means it
			// has none, but the already registered messageId is not cancelled.
			event.setField(ackParameter, messageId);
		}
		catch(ParserRuntimeException pre)
		{
			throw new AcknowledgementParameterNotFoundException();
		}

		log.debug( "DashboardEventService.requestResponse() - Making request with code " + messageId + " " + event.getName() );

		try
		{
			sendEvent( event );
		}
		catch (CommunicationException e)
		{
			ackHandler.cancelRequest( messageId );
			throw e;
		}
		// Blocks until the response arrives or the timeout passes, in which case
		// ResponseTimeoutException is thrown. The log line below assumes a non-null response.
		response = ackHandler.getResponse(messageId, timeout);
		log.debug( "DashboardEventService.requestResponse() - Received response for code " + messageId + " " + response.getEvent().getName() );

		return response;
	}

	/**
	 * Send an event tagged with a new acknowledgement id and wait for its response using the default timeout.
	 * Returns null if the service is shut down.
	 */
	public IResponseWrapper requestResponse(com.raldemex.event.Event event) throws
			ResponseTimeoutException, AcknowledgementParameterNotFoundException,
			InvalidAcknowledgementParameterException, CommunicationException
	{
		if( eventServiceShutdown )
		{
			log.warn( "DashboardEventService.requestResponse(WebEvent) - the service is shutdown - returning null" );
			return null;
		}
		IResponseWrapper response;

		Long messageId = ackHandler.registerRequest();
		try
		{
			event.setField(ackParameter, messageId);
		}
		catch(ParserRuntimeException pre)
		{
			throw new AcknowledgementParameterNotFoundException();
		}

		log.info( "DashboardEventService.requestResponse() - Making request with code " + messageId + " " + event.getName() );

		sendEvent( event );

		response = ackHandler.getResponse(messageId);
		log.info( "DashboardEventService.requestResponse() - Received response for code " + messageId + " " + response.getEvent().getName() );
		return response;
	}

	/**
	 * Set the name of the field carrying the acknowledgement id
	 */
	public void setAcknowledgementParameter(String parameterName)
	{
		ackParameter = parameterName;
	}

	/**
	 * Register an event type as an acknowledgement event
	 */
	public boolean registerAcknowledgementEvent(EventType eventType)
	{
		// An event type counts as an acknowledgement only if its ackParameter field is an integer,
		// because processEvent() casts that field to Long. Registering the same name twice returns
		// false and keeps the first type.
		if( !acknowledgements.containsKey( eventType.getName() ) &&  // if we dont already have the event type registered
				eventType.fieldExists(ackParameter, IntegerFieldType.TYPE) ) // and if we have the ack field of the correct type
		{					// register the event as an ack.
			acknowledgements.put(eventType.getName(),eventType);
			return true;
		}
		return false;
	}

	/**
	 * Register a listener for events of the given type
	 */
	public void registerWebEventListener(EventType eventType, IEventListener wl)
	{
		registrations.addEventListener(eventType.getName(),wl);
	}

	/**
	 * Register a listener for all events
	 */
	public void registerAllListener(IEventListener wl)
	{
		registrations.addEventListener(wl);
	}

	/**
	 * Define an event type so that events of this type can be parsed
	 */
	public boolean defineEventType(EventType eventType)
	{
		// The first definition of a name is kept, and a later one is not passed to the parser.
		if( eventTypes.containsKey( eventType.getName() ) )
		{
			return false;
		}

		eventParser.registerEventType(eventType);
		eventTypes.put(eventType.getName(),eventType);
		return true;
	}

	/**
	 * Define the ping event for use by the deep connected ping mechanism
	 */
	public boolean registerPingEvent( EventType pingEventType, long pingInterval )
	{
		// Requires setAcknowledgementParameter() to have been called first, because the ping is
		// sent through requestResponse(), which sets this field.
		if (!pingEventType.fieldExists(ackParameter, IntegerFieldType.TYPE))
		{
			return false;
		}

		this.pingEventType = pingEventType;
		this.pingInterval = pingInterval;

		return true;
	}

	/**
	 * Register a listener for acknowledgements that match no pending request
	 */
	public void registerMissedAcknowledgementsListener(IEventListener ml)
	{
		missedAcknowledgementsListener = ml;
	}

	/**
	 * Stop all threads and disconnect from the engine
	 */
	public void shutdown()
	{
		log.info("DashboardEventService.shutdown() - shutting down...");

		// The flag is set first so that a reconnection triggered while tearing down does not start
		// a new connector thread, and new requestResponse() calls return null.
		this.eventServiceShutdown = true;

		try
		{
			// unhook from the engine client
			if( null != engineClient )
			{
				engineClient.removePropertyChangeListener(engineClientPropertyChangeListener);
			    engineClient.getConsumer(CONSUMER_NAME_CONTROL).removeAllEventListeners();
			    log.info("DashboardEventService.shutdown() - unhooked listener from control EngineClientBean");
			}

			// remove all property change listeners (removes the proxy things)
			PropertyChangeListener []listeners = propertyChangeListeners.getPropertyChangeListeners();
			// Listeners registered for a named property are returned wrapped in a
			// PropertyChangeListenerProxy, and they can only be removed under that name.
			for(int l=0; l<listeners.length; ++l)
			{
				if( listeners[l] instanceof PropertyChangeListenerProxy )
				{
					PropertyChangeListenerProxy proxy = (PropertyChangeListenerProxy)listeners[l];
					propertyChangeListeners.removePropertyChangeListener( proxy.getPropertyName(), proxy );
				}
				else
				{
					propertyChangeListeners.removePropertyChangeListener( listeners[l] );
				}
			}

			// stop the connector thread
			EngineClientConnectorThread tempThread;
			if( null != (tempThread = engineClientConnectorThread ))
			{
				log.info("DashboardEventService.shutdown() - shutting down control bean connector thread");
				tempThread.finish();
				
				try
				{
					tempThread.join(1000);
					if( tempThread.isAlive() )
					{
						log.info("DashboardEventService.disconnect() - engineClientConnectorThread did not finish within the desired time");
					}				
				}
				catch( InterruptedException ie )
				{
				}
				engineClientConnectorThread = null;
			}

			if (null != dataReceiverThread)
			{
				// hold dataQueueLock so nothing else touches the data queue while the thread is told to exit
			   synchronized (dataQueueLock)
			   {
				log.info("DashboardEventService.shutdown() - shutting down data receiver thread");
				dataReceiverThread.shouldExit = true;
				// wake it up from wait() if need be
				dataReceiverThread.interrupt();
			   }

				try
				{
					dataReceiverThread.join(1000);
					if( dataReceiverThread.isAlive() )
					{
						log.info("DashboardEventService.disconnect() - dataReceiverThread did not finish within the desired time");
					}
				}
				catch( InterruptedException ie )
				{
				}
			}

			if (null != controlReceiverThread)
			{
				// as above
			   synchronized (controlQueueLock)
			   {
				log.info("DashboardEventService.shutdown() - shutting down control receiver thread");
				controlReceiverThread.shouldExit = true;
				controlReceiverThread.interrupt(); // wake it up from wait() if need be
		       }
				try
				{
					controlReceiverThread.join(1000);
					if( controlReceiverThread.isAlive() )
					{
						log.info("DashboardEventService.disconnect() - controlReceiverThread did not finish within the desired time");
					}
				}
				catch( InterruptedException ie )
				{
				}
			}

			if( null != deepPingThread )
			{
				log.info("DashboardEventService.shutdown() - shutting down DeepPingThread");
				deepPingThread.shutdown();
				// Destroying the ack handler releases a ping that is blocked in requestResponse().
				// Without it, join() could wait for up to the whole ping timeout.
				ackHandler.destroy(); //wakes up any pending requestResponse so the ping thread can exit
				deepPingThread.interrupt(); // wake it up from wait() if need be
				try
				{
					deepPingThread.join(1000);
					if( deepPingThread.isAlive() )
					{
						log.info("DashboardEventService.disconnect() - deepPingThread did not finish within the desired time");
					}
				}
				catch( InterruptedException ie )
				{
				}
			}

			// disconnect and remove Consumers
			if( null != engineClient )
			{
				try
				{
					log.info("DashboardEventService.shutdown() - disconnecting control EngineClientBean");
					engineClient.disconnect();
					engineClient.removeAllConsumers();
				}
				catch(CompoundException ce)
				{
					log.warn("DashboardEventService.shutdown() - failed to disconnect from control EngineClientBean: " + ce.getRootCause().getMessage());
				}
			}
		}
		finally
		{
			// always clear
			engineClient = null;
			controlReceiverThread = null;
			deepPingThread = null;
			engineClientConnectorThread = null;
			controlEventListener = null;
			engineClientPropertyChangeListener = null;
			dataEventListener = null;
		}
		log.info("DashboardEventService.shutdown() - shut down complete.");
	}

	public boolean isShutdown()
	{
		return this.eventServiceShutdown;
	}

   /**
	* A status reflecting the simple connectedness of this bean to Engine.
	*
	* @return true if the engine client and all its consumers are connected.
	*/
	synchronized public boolean isShallowConnected()
	{
		return this.shallowConnected;
	}

   /**
	* A status reflecting the deep connectedness of this bean to Engine.
	*
	* @return true if the last deep ping received a response.
	*/
	synchronized public boolean isDeepConnected()
	{
		return this.deepConnected;
	}

   /**
	* A status reflecting the simple connectedness of this bean to Engine.
	* @param newShallowConnected whether this has successfully connected
	*/
	synchronized protected void setShallowConnected(boolean newShallowConnected)
	{
		if( this.shallowConnected != newShallowConnected )
		{
			log.warn("DashboardEventService.setShallowConnected() - shallow connect state changed to: " + newShallowConnected );
			boolean oldShallowConnected = this.shallowConnected;
			this.shallowConnected = newShallowConnected;
			if(!this.shallowConnected)
			{
				// Losing the shallow connection discards everything still queued on both channels
				// and forces deepConnected to false. setDeepConnected() then clears the data queue
				// a second time, which does no harm.
				this.clearBothQueues();
				this.setDeepConnected(false);
			}
			else
			{
				// connected, so the connector thread has done its job; drop the reference
				engineClientConnectorThread = null;
			}

			propertyChangeListeners.firePropertyChange(PROPERTY_SHALLOW_CONNECTED, oldShallowConnected, newShallowConnected );
			// Wakes the ping thread, which waits in run() until shallowConnected becomes true.
			// This is the only notify it gets apart from shutdown().
			if( this.shallowConnected && useDeepPing && null != deepPingThread )
			{
				synchronized(deepPingThread)
				{
					deepPingThread.notify();
				}
			}
		}
	}

   /**
	* A status reflecting the deep connectedness of this bean to Engine.
	* @param newDeepConnected whether this has recently been deep connected (could change back to false)
	*/
	synchronized protected void setDeepConnected(boolean newDeepConnected)
	{
		if( this.deepConnected != newDeepConnected )
		{
			log.warn("DashboardEventService.setDeepConnected() - deep connect state changed to: " + newDeepConnected );
			boolean oldDeepConnected = this.deepConnected;
			this.deepConnected = newDeepConnected;
			if(!this.deepConnected)
			{
				this.clearDataQueue();
			}
			// The deep-connected event is fired only when deep ping is enabled, although the field
			// still changes either way.
			if( useDeepPing )
			{
				propertyChangeListeners.firePropertyChange(PROPERTY_DEEP_CONNECTED, oldDeepConnected, newDeepConnected );
			}
		}
	}

	/**
	 * Parses a received event and passes it to the acknowledgement handler
	 * and the registered listeners.
	 */
	protected void processEvent( final String eventString )
	{
		String				eventName	= EventParser.getTypeName(eventString);
		EventType			eventType	= (EventType)eventTypes.get(eventName);

		if( eventType == null )
		{
			if(log.debugEnabled())
				log.debug("DashboardEventService.processEvent() - Received event of unknown type: " + eventString );
			return;	// don't know how to parse this event
		}
		if(log.debugEnabled())
			log.debug("DashboardEventService.processEvent() - processing event: " + eventString );
		boolean isAck = acknowledgements.containsKey(eventType.getName());

		// An event is parsed only if it is an acknowledgement or has listeners. Unknown types,
		// meaning those not passed to defineEventType(), are dropped without parsing.
		IEventListener[] listeners = registrations.getListeners(eventName);
		if(isAck || listeners!=null)
		{
			Event event;
			try {
				event = eventParser.parse(eventString);
				if(log.debugEnabled())
					log.debug("DashboardEventService.processEvent() - Received valid event of type " + eventName );
			} catch (ParserRuntimeException pre) {
				log.warn("DashboardEventService.processEvent() - Could not parse event: " + eventString, pre);
				return;
			}

			try
			{
				// A failed putResponse(), meaning no matching pending request or one out of
				// sequence under enforced sequencing, is passed to the missed-acknowledgements
				// listener if there is one. Listeners registered for the type still receive the
				// event either way.
				if( isAck &&
						!ackHandler.putResponse((Long)event.getField(ackParameter), event,
									this.enforceAcknowledgementSequencing) &&
						missedAcknowledgementsListener != null)
				{ 	// wasn't a valid ack
					missedAcknowledgementsListener.handleEvent(event);
				}
			}
			catch(ParserRuntimeException pre)
			{
				log.warn("Registered acknowledgement event: " + eventName + " does not have parameter: " + ackParameter);
			}

			if( listeners!= null )
			{
				for(int i=0;i<listeners.length;i++)
				{
					listeners[i].handleEvent(event);
				}
			}
		}
	}

	/**
	 * Remove all unprocessed data events from the queue
	 */
	public void clearDataQueue()
	{
		// lock the queue so the listener doesn't add to it while we flush
		synchronized (dataQueueLock)
		{
			log.info("DashboardEventService.clearDataQueue() - flushing " + inboundDataEventQueue.size()
									+ " data events");
			inboundDataEventQueue.clear();
			// This requires start() to have run. Before that, dataReceiverThread is null and this
			// call throws.
			dataReceiverThread.clearBuffer();
		}
	}

	/**
	 * Remove all unprocessed control and data from their queues
	 */
	protected void clearBothQueues()
	{
		// lock both queues and the processing lock, since the receiver
		// threads might be using their buffers too.
		synchronized (dataQueueLock)
		{
			synchronized (dataQueueProcessingLock)
			{
				synchronized (controlQueueLock)
				{
					log.info("DashboardEventService.clearBothQueues() - flushing " + inboundControlEventQueue.size()
											+ " control events");
					inboundControlEventQueue.clear();

					// and data too, via the method that also takes dataQueueLock
					clearDataQueue();
				}
			}
		}
	}

	/**
	 * Set a prefix used to decide whether to hold data events in SoftReferences
	 */
	public void setDataQueueSoftRefPrefix(String eventPrefix)
	{
		this.dataQueueSoftRefPrefix = eventPrefix;
		log.info("DashboardEventService.setDataQueueSoftRefPrefix() - prefix is now: \"" + this.dataQueueSoftRefPrefix + "\"");
	}

	/**
	 * Listens for connection state changes of the EngineClientBean, updates the
	 * shallow connected state and restarts the connector thread on disconnection.
	 */
	protected class EngineClientPropertyChangeListener
	implements java.beans.PropertyChangeListener
	{
		private final Logger log = Logger.getLogger(EngineClientPropertyChangeListener.class);
		public EngineClientPropertyChangeListener()
		{
			super();
			log.info("DashboardEventService$EngineClientPropertyChangeListener.<init>");
		}

		public void propertyChange(PropertyChangeEvent evt)
		{
			try
			{
				String propName = evt.getPropertyName();
				// Uses a reference comparison (==) on the property name. This matches only when
				// the bean fires with the same interned string instance.
				if("beanConnected"==propName)
				{
					synchronized(DashboardEventService.this)
					{
						boolean beanConnected = (Boolean)evt.getNewValue();
						log.debug("DashboardEventService$EngineClientPropertyChangeListener.propertyChange() - beanConnected = "+beanConnected);
						doConnectivityChanged();
					}
				}
				else if("allConsumersConnected"==propName)
				{
					synchronized(DashboardEventService.this)
					{
						boolean allConsumersConnected = (Boolean)evt.getNewValue();
						log.debug("DashboardEventService$EngineClientPropertyChangeListener.propertyChange() - allConsumersConnected = "+allConsumersConnected);
						doConnectivityChanged();
					}
				}
			}
			catch (Throwable t)
			{
				log.error("DashboardEventService$EngineClientPropertyChangeListener.propertyChange() - Caught Throwable", t);
				throw new CompoundRuntimeException(t);
			}
		}

		private void doConnectivityChanged()
		{
			// engineClient can be changed in shutdown() by another
			// thread so synchronize on this
			synchronized (DashboardEventService.this)
			{
				// grab a reference to the current engine client
				EngineClientInterface tempControl = engineClient;
				boolean oldConnected = isShallowConnected();
				setShallowConnected( ( tempControl != null &&
										tempControl.isBeanConnected() &&
										tempControl.isAllConsumersConnected() ) );

				boolean newConnected = isShallowConnected();

				// A new connector thread is started only on a change from connected to
				// disconnected. A bean that was never connected keeps the thread started in
				// start().
				if( oldConnected && !newConnected )
				{
					// we're no longer fully connected, either because
					// the bean's disconnected or because the consumers havent connected
					// get rid of existing connector threads
					if( engineClientConnectorThread != null )
					{
						log.info("DashboardEventService$EngineClientPropertyChangeListener.doConnectivityChanged() - killing existing connector thread");					
						// make sure it does nothing
						engineClientConnectorThread.finish();
						// allow the thread objects to be GC'ed
						engineClientConnectorThread = null;
					}
					
					// get a new thread running ready to try to reconnect - if the service is still running
					if( !eventServiceShutdown )
					{
						log.warn("DashboardEventService$EngineClientPropertyChangeListener.doConnectivityChanged() - starting new connector thread");					
						// Reuses the current engineClient, which is null once shutdown() has
						// cleared it. The eventServiceShutdown check above is what keeps this from
						// running after shutdown.
						engineClientConnectorThread = new EngineClientConnectorThread(engineClient,CONNECTOR_THREAD_NAME_CONTROL);
						engineClientConnectorThread.start();
					}
				}
			}
		}
	}

	/**
	 * Receives events from the control consumer of the EngineClientBean
	 * and adds them to the top of the inbound control queue.
	 */
	protected class ControlReceivedEventListener
	implements IEventListener
	{
		private final Logger log = Logger.getLogger(ControlReceivedEventListener.class);
		public ControlReceivedEventListener()
		{
			super();
			log.info("DashboardEventService$ControlReceivedEventListener.<init>");
		}

		public void handleEvent(Event event)
		{ /* not called - see handleEvents */ }

		public void handleEvents(Event [] events)
		{
			try
			{
				if( null != events )
				{
					synchronized(controlQueueLock)
					{
						for(int i=0; i<events.length; ++i)
						{
							if( null != events[i] )
							{
								// add to the top of the queue
								inboundControlEventQueue.add(0, events[i].getText());
							}
						}
						// notify the receiving thread that events are waiting
						controlQueueLock.notifyAll();
					}
				}
			}
			catch (Throwable t)
			{
				log.error("DashboardEventService$ControlReceivedEventListener.handleEvents() - Caught Throwable", t);
				throw new CompoundRuntimeException(t);
			}
		}
	}

	/**
	 * Receives events from the data consumer of the EngineClientBean
	 * and adds them to the top of the inbound data queue.
	 */
	protected class DataReceivedEventListener
	implements IEventListener
	{
		private final Logger log = Logger.getLogger(DataReceivedEventListener.class);
		public DataReceivedEventListener()
		{
			super();
			log.info("DashboardEventService$DataReceivedEventListener.<init>");
		}

		public void handleEvent(Event event)
		{ /* not called - see handleEvents */ }

		public void handleEvents(Event [] events)
		{
			try
			{
				if( null != events )
				{
					synchronized(dataQueueLock)
					{
						String eventText = null;
						for(int i=0; i<events.length; ++i)
						{
							if( null != events[i] )
							{
								eventText = events[i].getText();
								// add to the top of the queue
								// possibly as SoftReferences depending on prefix
								if( null != dataQueueSoftRefPrefix
								    && eventText.startsWith( dataQueueSoftRefPrefix) )
								{
									inboundDataEventQueue.add(0, new SoftReference(eventText));
								}
								else
								{
									inboundDataEventQueue.add(0, eventText);
								}
							}
						}
						// notify the receiving thread that events are waiting
						dataQueueLock.notifyAll();
					}
				}
			}
			catch (Throwable t)
			{
				log.error("DashboardEventService$DataReceivedEventListener.handleEvents() - Caught Throwable", t);
				throw new CompoundRuntimeException(t);
			}
		}
	}

	/**
	 * Thread that takes events off the control queue and passes them to
	 * processEvent().
	 *
	 * An interruption during wait() is swallowed; the loop then rechecks shouldExit.
	 */
	protected class ControlReceiverThread
	extends Thread
	{
		private final Logger log = Logger.getLogger(ControlReceiverThread.class);
		public volatile boolean shouldExit = false;

		public ControlReceiverThread()
		{
			super("DashboardEventService$ControlReceiverThread[daemon]_" + (controlReceiverThreadId++) );
			super.setDaemon(true);
			log.info("DashboardEventService$ControlReceiverThread.<init>");
		}

		public void run()
		{
			log.info("DashboardEventService$ControlReceiverThread.run() - started");
			try
			{
				while(!shouldExit)
				{
					// hold the processing lock while draining the queue so a clear can't run mid-batch
					synchronized(dataQueueProcessingLock)
					{
						// Drains the control queue in batches of up to READ_BATCH_SIZE while
						// dataQueueProcessingLock is held, so clearBothQueues() cannot run partway
						// through a batch. Control events can still be added meanwhile, because
						// controlQueueLock is only taken per batch.
						w2: while(!shouldExit)
						{
							int numberRead;
							List buffer;
							synchronized(controlQueueLock)
							{
								final int queueSize;
								if( (queueSize = inboundControlEventQueue.size()) != 0 )
								{
									// read as many messages as possible (but no more than the batch size)
									// from the end backwards, so the remaining queue indices stay valid
									final int numberToRead = Math.min(READ_BATCH_SIZE, queueSize);
									buffer = new ArrayList(numberToRead);
									int finalIndexToRead = (queueSize-numberToRead);
									numberRead = 0;
									// Listeners insert at index 0, so the oldest event is at the
									// end. Reading from size-1 downwards returns events in arrival
									// order, and removing from the tail leaves the lower indices
									// unchanged. With 250 queued, one pass removes indices 249 to
									// 50 (200 events), and the next pass removes the remaining 50.
									for( int i=queueSize-1; i>=finalIndexToRead && !shouldExit; --i)
									{
										buffer.add(inboundControlEventQueue.remove(i));
										numberRead++;
									}
									// controlQueueLock is released while the events are processed below
								}
								else
								{
									// nothing to read yet, go back to the outside loop where we wait
									break w2;
								}
							}
							// send the received messages to the callbacks
							for( int i=0; i<numberRead && !shouldExit; ++i)
							{
								processEvent((String)buffer.get(i));

							}
						}
					}	// release dataQueueProcessingLock so clear() can sneak in if it wants to
					// now it's time to sleep for a bit, re-enter the lock as it's an implicitly unlocking wait()
					synchronized(controlQueueLock)
					{
						if( !shouldExit )
						{
							try
							{
								controlQueueLock.wait();
							}
							catch( InterruptedException ie )
							{
								// ignored; the loop rechecks shouldExit
							}
						}
					}
				}
			}
			catch (Throwable t)
			{
				log.error("DashboardEventService$ControlReceiverThread.run() - Caught Throwable", t);
				throw new CompoundRuntimeException(t);
			}
			finally
			{
				log.info("DashboardEventService$ControlReceiverThread.run() - completed");
			}
		}

		public void finalize() throws Throwable
		{
			super.finalize();
		}
	}

	/**
	 * Thread that takes events off the data queue and passes them to
	 * processEvent(). Events held in SoftReferences that have been
	 * collected are counted as dropped.
	 * An interruption during wait() is swallowed; the loop then rechecks shouldExit.
	 */
	protected class DataReceiverThread extends Thread
	{
		private final Logger log = Logger.getLogger(DataReceiverThread.class);
		public volatile boolean shouldExit = false;
		private List buffer = null;

		public DataReceiverThread()
		{
			super("DashboardEventService$DataReceiverThread[daemon]_" + (dataReceiverThreadId++) );
			super.setDaemon(true);
			log.info("DashboardEventService$DataReceiverThread.<init>");
		}

		public void run()
		{
			log.info("DashboardEventService$DataReceiverThread.run() - started");
			try
			{
				while(!shouldExit)
				{
					w2: while(!shouldExit)
					{
						int numberRead;
						synchronized(dataQueueLock)
						{
							final int queueSize;
							if( (queueSize = inboundDataEventQueue.size()) != 0 )
							{
								// read as many messages as possible (but no more than the batch size)
								// from the end backwards, so the remaining queue indices stay valid
								final int numberToRead = Math.min(READ_BATCH_SIZE, queueSize);
								buffer = new ArrayList(numberToRead);
								int finalIndexToRead = (queueSize-numberToRead);
								numberRead = 0;
								long oldDroppedDataEvents = droppedDataEvents;
								// The same oldest-first tail read as the control thread. Collected
								// SoftReferences are counted in droppedDataEvents and do not take
								// up a buffer slot, so numberRead can be smaller than
								// numberToRead. For example, with 200 read and 3 collected,
								// numberRead is 197.
								for( int i=queueSize-1; i>=finalIndexToRead && !shouldExit; --i)
								{
									Object item = inboundDataEventQueue.remove(i);
									Object event;
									if( item instanceof SoftReference )
									{
										SoftReference ref = (SoftReference)item;
										event = ref.get();
									}
									else
									{
										event = item;
									}
									
									// check that this event hasn't been GCed
									if( null != event )
									{
										buffer.add(event);
										numberRead++;
									}
									else
									{
										droppedDataEvents++;
									}
								}
								if( droppedDataEvents != oldDroppedDataEvents )
								{
									log.info("DashboardEventService$DataReceiverThread.run() - Dropped "+(droppedDataEvents-oldDroppedDataEvents)+" updates due to low memory (total "+droppedDataEvents+" updates dropped so far)");
								}
								// dataQueueLock is released while the events are processed below
							}
							else
							{
								// nothing to read yet, go back to the outside loop where we wait
								break w2;
							}
						}
						// send the received messages to the callbacks, taking the processing
						// lock per event so a clear can get in between events
						w3: for( int i=0; i<numberRead && !shouldExit; ++i)
						{
							synchronized(dataQueueProcessingLock)
							{
								// a null buffer means it was cleared by another thread
								if(buffer != null)
								{
									processEvent((String)buffer.get(i));
								}
								else
								{
									break w3;
								}
							}	// release dataQueueProcessingLock so clear() can sneak in if it wants to
						}
						// Resetting buffer here means that a clear between batches has nothing
						// left to discard, and the next batch always allocates a fresh list.
						buffer = null;
					}
					// now it's time to sleep for a bit, re-enter the lock as it's an implicitly unlocking wait()
					synchronized(dataQueueLock)
					{
						if( !shouldExit )
						{
							try
							{
								dataQueueLock.wait();
							}
							catch( InterruptedException ie )
							{
								// ignored; the loop rechecks shouldExit
							}
						}
					}	
				}
			}
			catch (Throwable t)
			{
				log.error("DashboardEventService$DataReceiverThread.run() - Caught Throwable, thread terminating", t);
				throw new CompoundRuntimeException(t);
			}
			finally
			{
				log.info("DashboardEventService$DataReceiverThread.run() - completed");
			}
		}

		/**
		 * Flush the buffer of events being processed. Called by other threads.
		 */
		public void clearBuffer()
		{
			synchronized(dataQueueLock)
			{
				synchronized(dataQueueProcessingLock)
				{
					// Both locks are held so that the receiver is neither filling buffer under
					// dataQueueLock nor part-way through processEvent() under
					// dataQueueProcessingLock while buffer is nulled.
					buffer = null;
				}
			}
		}

		public void finalize() throws Throwable
		{
			super.finalize();
		}
	}

	/**
	 * Periodically sends ping messages to the engine to determine if the connection is deep connected
	 * If we can not deep ping but shallow connect, there is a problem with Engine
	 */
	protected class DeepPingThread extends Thread
	{
		protected EventType pingEventType;
		protected long pingInterval;
		private final Logger log = Logger.getLogger(DeepPingThread.class);
		protected volatile boolean shutdown = false;
		protected long deepPingRequestResponseTimeout;

		public DeepPingThread(EventType pingEventType, long pingInterval, long deepPingRequestResponseTimeout)
		{
			super("DashboardEventService$DeepPingThread[daemon]_" + (deepPingThreadId++) );
			super.setDaemon(true);
			log.info("DashboardEventService$DeepPingThread.<init>");

			this.pingEventType = pingEventType;
			this.pingInterval  = pingInterval;
			this.deepPingRequestResponseTimeout = deepPingRequestResponseTimeout;
		}

		/**
		 * Send a ping event to Engine and wait for its acknowledgement.
		 * On an error other than a timeout the engine client is disconnected.
		 * @return boolean	indicates whether dashboard is deep connected
		 */
		protected boolean deepPing()
		{
			if( pingEventType == null )
			{
				log.error( "DeepPingThread.deepPing() - Ping event parameter type not set" );
				return false;
			}

			Event pingEvent = new Event(pingEventType);
			IResponseWrapper response = null;

			try
			{
				if(this.shutdown)
				{
					return false;
				}
				response = requestResponse(pingEvent, this.deepPingRequestResponseTimeout);
			}
			catch ( Exception e )
			{
				// A timeout only marks the connection as not deep connected. Any other failure
				// also disconnects the engine client, which triggers the connectivity listener and
				// a reconnect.
				if( !(e instanceof ResponseTimeoutException) )
				{
					log.error("DashboardEventService$DeepPingThread.deepPing() - Caught exception from requestResponse(): " + e.getMessage());
					log.debug("Detail: ", e);
					try
					{
						engineClient.disconnect();
					}
					catch (Exception de)
					{
					}
				}
				return false;
			}


			if (null != response)
			{
				// The response lock is released so that the ack handler can go on. The ping's
				// content is not used.
				response.releaseLock();
			}
			return (null != response);
		}

		public synchronized void shutdown()
		{
			log.info("DashboardEventService$DeepPingThread.shutdown() - setting shutdown flag");
			this.shutdown = true;
			notify();
		}

		public void run()
		{
			log.info("DashboardEventService$DeepPingThread.run() - run method has started.");
			boolean connected = false;
			try
			{
				while(!shutdown)
				{
					// wait until we're shallow connected or shut down
					while(!shutdown && !shallowConnected )
					{
						connected = false;
						synchronized(this)
						{
							try
							{
								if( !shutdown && !shallowConnected ) wait();
							}
							catch( InterruptedException ie )
							{
								/* no big deal, will go around again until shallow connected or shutdown */
							}
						}
					}

					if(!shutdown)
					{
						try
						{
							if(log.debugEnabled()) log.debug("DashboardEventService$DeepPingThread.run() - Before deepPing() - shallowConnected="+shallowConnected+", shutdown="+shutdown+", connected="+connected);
							connected = deepPing();
						}
						catch ( Exception e )
						{	// if ping fails then presume connection
							    // to be lost and disconnect bean
							log.warn( "DashboardEventService$DeepPingThread.run() - Caught exception from deepPing() - assuming deep ping failure");
							engineClient.disconnect();
						}
						finally
						{
							if(log.debugEnabled()) log.debug("DashboardEventService$DeepPingThread.run() - After deepPing() - shallowConnected="+shallowConnected+", shutdown="+shutdown+", connected="+connected);
							// discard results from this deep ping if the service has shut down since
							if(!shutdown) setDeepConnected(connected);
						}
					}
					if(!shutdown)
					{
						try
						{
							// The interval is counted from the end of the ping, so the time
							// between pings is pingInterval plus the response time. interrupt()
							// from shutdown() ends this early.
							Thread.sleep(pingInterval);
						}
						catch( InterruptedException ie )
						{ }
					}
				}
			}
			catch (Throwable t)
			{
				log.error("DashboardEventService$DeepPingThread.run() - Caught Throwable", t);
				throw new CompoundRuntimeException(t);
			}
			finally
			{
				log.info("DashboardEventService$DeepPingThread.run() - run method has completed");
			}
		}
		
		public void finalize() throws Throwable
		{
			super.finalize();
		}
	}
}
