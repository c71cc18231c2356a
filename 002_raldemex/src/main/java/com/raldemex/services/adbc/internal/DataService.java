package com.raldemex.services.adbc.internal;

import com.raldemex.EngineException;
import com.raldemex.engine.NamedEventTypeInfo;
import com.raldemex.engine.beans.interfaces.EngineClientInterface;
import com.raldemex.event.Event;
import com.raldemex.event.EventListenerAdapter;
import com.raldemex.event.IEventListener;
import com.raldemex.event.parser.EventType;
import com.raldemex.net.beans.GenericComponentManagementBean;
import com.raldemex.net.interfaces.GenericComponentManagement;
import com.raldemex.net.interfaces.GenericComponentManagementException;
import com.raldemex.services.adbc.ADBCServiceException;
import com.raldemex.services.adbc.IADBCNamedQuery;
import com.raldemex.services.adbc.IDataService;
import com.raldemex.services.adbc.IDataSource;
import com.raldemex.services.adbc.IDatabase;
import com.raldemex.services.adbc.IQuery;
import com.raldemex.services.adbc.internal.eventHelper.OpenDatabase;
import com.raldemex.services.adbc.internal.eventHelper.RequestDatabases;
import com.raldemex.services.adbc.internal.eventHelper.RequestNamedQueries;
import com.raldemex.services.adbc.query.QueryException;
import com.raldemex.services.event.EventServiceFactory;
import com.raldemex.services.event.IEventService;
import com.raldemex.services.event.IEventServiceChannel;
import com.raldemex.services.event.IResponseWrapper;
import com.raldemex.util.CompoundException;
import com.raldemex.util.Counter;
import com.raldemex.util.Logger;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.beans.PropertyChangeSupport;
import java.lang.reflect.Array;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Implementation of the IDataService service interface for talking to the 
 * ADBC service.
 */
public class DataService implements IDataService, PropertyChangeListener {	
	// logging
	private static final Logger logger = Logger.getLogger(DataService.class);
	
	// State
	protected boolean destroyed = true;
	protected Boolean connected = Boolean.valueOf(false);
	
	// Message IDs
	protected static final Counter messageIdGenerator = Counter.getInstance();
	
	// Correlator comms
	protected IEventService eventService;
	protected IEventServiceChannel controlChannel;
	protected IEventServiceChannel statusChannel;
	protected IEventServiceChannel unnamedChannel;
	protected IEventServiceChannel adbcServiceChannel;
	protected IEventListener databaseReadyListener;
	
	// Configuration
	/**
	 * Configuration applied to the channels this DataService adds.
	 */
	protected Map<String,Object> DataServiceConfig;
	
	// maps messageIds of outgoing messages with listeners for ack data or responses
	// we can have multiple ack data or responses outstanding at any time, this is used 
	// to handle those and check if they ever finish.
	private Map<Long, AckResponseSynchroniser> responseWaiters = Collections.synchronizedMap(new HashMap<Long, AckResponseSynchroniser>());
	
	// DataService listeners
	protected IEventListener DataServiceUnloadedListener;
	protected PropertyChangeSupport propertyChangeSupport;
	
	// Maintain per-EventChannel configuration to be applied on the next connection;
	protected boolean configSlowDisconnect;
	protected long configAckDataTimeout;
	protected long configRequestResponseTimeout;
		
	// the known data sources, keyed by serviceId
	private Map<String, IDataSource> dataSources = new TreeMap<String, IDataSource>();	
	
	// private field to keep track of the request retry thread
	private RetryRequestDataSources retryRequestDataSources;
	
	// a map holding configured named queries for each serviceId
	// cached so repeated requests don't go to the correlator
	private Map<String, IADBCNamedQuery[]> namedQueriesMap = null;
	
	// whether this class is ready to send / receive requests / events
	private Boolean databaseServiceReady = Boolean.FALSE;	
	
	/**
	 * Constructs a DataService service instance with a host name and port 
	 * parameters to use for connecting to a remote Raldemex correlator. 
	 *
	 * @param correlator_hostname correlator hostname
	 * @param correlator_port correlator port
	 * @param DataServiceConfig should be null for default configuration
	 * @param listener PropertyChangeListener to be notified of connection status changes
	 */
	public DataService(final String correlator_hostname, 
			final int correlator_port, 
			final Map<String, Object> DataServiceConfig,
			final PropertyChangeListener listener) {
		this(EventServiceFactory.createEventService(correlator_hostname, correlator_port, "ADBC DataService"), 
				DataServiceConfig, listener);
	}
	
	/**
	 * Constructs an DataService service instance for an existing EngineClient.
	 *
	 * @param engineClient Existing engine client to use as transport
	 * @param DataServiceConfig is the extra config such as slowDisconnect.
	 * @param listener is a PropertyChangeListener for notification of connection status change.
	 */
	public DataService(final EngineClientInterface engineClient, 
			final Map<String, Object> DataServiceConfig, 
			final PropertyChangeListener listener) {
		this(EventServiceFactory.createEventService(engineClient), DataServiceConfig, listener);
	}
	
	/**
	 * Constructs an DataService service instance for an existing EventService.
	 *
	 * @param eventService
	 * @param DataServiceConfig is the extra config such as slowDisconnect.
	 * @param listener is a PropertyChangeListener for notification of connection status change.
	 */
	public DataService(final IEventService eventService, final Map<String, Object> DataServiceConfig, final PropertyChangeListener listener) {		
		if (logger.infoEnabled())
			logger.info("DataService.<init>(IEventService) - called.");
		if (null == eventService) {
			final String msg = "DataService.<init>(IEventService) - the eventService parameter must be non-null.";
			logger.error(msg);
			throw new NullPointerException(msg);
		}
		
		this.eventService = eventService;
		// A null config becomes an empty map. The wrapper stops writes through getConfig(), but
		// later changes to the caller's map still show through it.
		this.DataServiceConfig = Collections.unmodifiableMap(((null != DataServiceConfig) ? DataServiceConfig : new TreeMap<String, Object>()));
		
		// Cleared before the listener is registered and before any reconnection handling, so
		// destroy() works even if setup fails later.
		this.destroyed = false;

		// Install defaults
		this.configRequestResponseTimeout = Long.getLong(IDataService.PROP_REQUEST_RESPONSE_TIMEOUT_MS, 5000); // default is 5 seconds
		this.configAckDataTimeout = this.configRequestResponseTimeout;
		
		// Read the config.
		readConfig();
		
		// Init fields.
		this.propertyChangeSupport = new PropertyChangeSupport(this);
		
		if (null != listener) {
			logger.debug("DataService.<init>(IEventService) - adding listener");
			this.propertyChangeSupport.addPropertyChangeListener(listener);
		} else {
			logger.debug("DataService.<init>(IEventService) - no listener provided");
		}
		
		// Register ourselves for EventService connect/disconnect.
		eventService.getEngineClient().addPropertyChangeListener("beanConnected", this);
		
		// If we already have an existing EngineClient, need to do this here also.
		if (eventService.getEngineClient().isBeanConnected()) {
			if (logger.debugEnabled())
				logger.debug("DataService.<init>(IEventService) - EventService is already connected. Performing same actions as on reconnection...");
			// No beanConnected event will come for a connection that already exists, so the setup
			// it would trigger is done here directly.
			handleReconnection();
		}
		if (logger.debugEnabled())
			logger.debug("DataService.<init>(IEventService) - done.");		
	}
	
	/**
	 * Initialise the common channel (the one that does not have its own channelId).
	 */
	protected void initChannels() {		
		if (logger.debugEnabled())
			logger.debug("DataService.initChannels() - entered.");
		
		// Don't try to obtain an event IDs on channels to which we're listening.
		final Map<String, Object> commonChannelConfig = new TreeMap<String, Object>(DataServiceConfig);
		// A null value here turns off soft references for inbound queues on these high-traffic
		// channels.
		commonChannelConfig.put("inboundEventQueueSoftReferencePrefixes", null); // Don't attempt soft/weak refs to communication on our big busses.
		// With this set to null, the channels do not try to read an event id from the events they
		// listen to.
		commonChannelConfig.put("messageIdFieldName", null);
		
		// Set our configuration
		eventService.setDisconnectIfSlow(configSlowDisconnect);		
		
		// Add the "regular" event channel ..
		unnamedChannel = eventService.addChannel("", commonChannelConfig);
		
		// Add the ADBC specific channel
		adbcServiceChannel = eventService.addChannel("com.raldemex.adbc.service", commonChannelConfig);
		
		// request and handle dataSources channel
		requestDataSources();
			
		if (logger.debugEnabled())
			logger.debug("DataService.initCommonChannel() - done.");
	}

	
	/*
	 * Request the data source list and respond to it
	 */
	private void requestDataSources() {
		// listens for DataSources event off the same EventServiceChannel context that it arrives on
		// this is the "adbcServiceChannel"
		final IEventListener dataSourcesListener = new EventListenerAdapter() {
			public void handleEvent(Event event) {
				if (logger.debugEnabled())
					logger.debug("dataSourcesListener().handleEvent() - received a " + Constants.EVENTTYPE_DATA_SOURCES.getName() + ".");
				final String errorMessage = (String)getField("errorMessage", event, String.class);
				// Only an empty string counts as success. A missing (null) errorMessage is treated
				// as an error, so the data source cache stays unchanged and the service is not
				// marked ready.
				if (errorMessage == null || !"".equals(errorMessage)) {
					logger.error("dataSourcesListener().handleEvent() - Error from RequestDataSources() event: " + errorMessage);
				} else {
					synchronized (DataService.this.dataSources) {
						final java.util.List<Event> dataSourceEvents = (java.util.List<Event>)getField("dataSources", event, java.util.List.class);
						if (dataSourceEvents != null) {
							for (final Event e: dataSourceEvents) {
								final String name = (String) getField("name", e, String.class);
								final String serviceId = (String) getField("serviceId", e, String.class);
								final Map<String, String> extraParams = (Map<String, String>)getField("extraParams", e, Map.class);
								final DataSource dSource = new DataSource(name, serviceId, extraParams);									
								// Keyed by serviceId, so a repeated serviceId replaces the earlier
								// entry. Entries from earlier replies are kept until
								// handleReconnection clears the map.
								dataSources.put(serviceId, dSource);
							}
						}
					}
					// Marking ready is what stops the RetryRequestDataSources loop, because run()
					// checks isDataServiceReady() on every pass.
					setDatabaseServiceReady(true);
					// remove ourselves as listeners after processing the DataSources
					adbcServiceChannel.removeEventListener(this);	
				}
				
			}
		};
		
		// The listener is registered before the first request is sent, so an early reply is not
		// missed.
		adbcServiceChannel.addEventListener(dataSourcesListener, Constants.EVENTTYPE_DATA_SOURCES);

		// Any earlier retry loop is told to stop before a new one starts, so two threads do not
		// both keep resending.
		if (retryRequestDataSources != null)
			retryRequestDataSources.interrupt();
		retryRequestDataSources = new RetryRequestDataSources();
		retryRequestDataSources.startRequest();
	}
	
	
	/**An inner class providing a thread to continually 
	 * retry the sending of the initial RequestDataSources event till a response to it 
	 * is received
	 */
	 private class RetryRequestDataSources implements Runnable {
		/**
		 * This is a plain flag, separate from Thread.interrupt(), and the thread is never woken
		 * early. interrupt() applies to this Runnable, so each startRequest() shares one flag
		 * across old and new threads.
		 */
		private boolean interrupted = false;
			 
		private Thread thread;
				
		/** Start a new a RequestDataSources event exactly once for 
		 * one or more updates that are about to occur.
		 */
		public void startRequest() {
			 // Stops the previous loop before starting a new thread. The flag is shared with the
			 // new thread, so a new request can end immediately.
			 if (thread != null)
				 interrupt();
			 thread = new Thread(this, RetryRequestDataSources.class.getName());
			 thread.setDaemon(true);
			 thread.start();
		}
		
		/** Signals to the background thread that is currently enqueuing an RequestDataSources event
		 * that it should finish
		 */
		public void interrupt() {
			interrupted = true;
		}
			 
		public void run() {
			// The first iteration does the actual enqueue.
			// subsequent iterations will blindly try again every 2 seconds. 
			while (!interrupted && !isDataServiceReady()) {
				// starts sending an initial RequestDataSources until the RequestDataSources event type
				// is loaded, and we got a response to RequestDataSources (setting databaseServiceReady to true).
				logger.debug("RetryRequestDataSources.run() - inspecting engine to check that RequestDataSources event type is loaded before sending it...");
				boolean shouldSendRequestDataSources = false;
				try {
					// If the engine reports that the event type is not loaded yet, sending is
					// skipped for this pass and retried after the sleep.
					for (NamedEventTypeInfo eventType : DataService.this.eventService.getEngineClient().getRemoteEngineInfo().getEventTypes()) {
						if (Constants.EVENTTYPE_REQUEST_DATA_SOURCES.getName().equals(eventType.getFullyQualifiedName())) {
							shouldSendRequestDataSources = true;
							break;
						}
					}
				} catch (EngineException e) {
					logger.warn("RetryRequestDataSources.run() - Failed to inspect Correlator before sending RequestDataSources (will send the event anyway): " + e.getMessage());
					logger.debug("RetryRequestDataSources.run() - inspect error: ", e);
					// send anyway, don't want to fail entirely if this happens
					shouldSendRequestDataSources = true;
				}
                if (!shouldSendRequestDataSources) {
					logger.warn("RetryRequestDataSources.run() - Not sending initial DataService " + Constants.EVENTTYPE_REQUEST_DATA_SOURCES.getName() + " event, because the event type is not loaded yet");
                } else {
					if (logger.debugEnabled())
						logger.debug("RetryRequestDataSources.run() - sending RequestDataSources event...");
					
					boolean xClockSpecified = isXClockSpecified();
					final Event requestDataSourcesEvent = new Event(Constants.EVENTTYPE_REQUEST_DATA_SOURCES);
					// The messageId is the current time in milliseconds, not a value from
					// getNextMessageId(), so each retry carries a different id.
					requestDataSourcesEvent.setField("messageId", System.currentTimeMillis());
					if (xClockSpecified) {
						Map<String,String> extraParamMap = new HashMap<String, String>();
						extraParamMap.put("xclock", "true");
						requestDataSourcesEvent.setField("extraParams", extraParamMap);
					}
					// Send the request, if we got a response this thread will be signaled when to stop
					sendEvent(requestDataSourcesEvent);
                }

				// wait 2 seconds before trying again and injecting another request
				try {
				    Thread.sleep(2000);
                } catch (InterruptedException ie) {}
			}
		}
	 }
	
	
	
	/**
	 * Read the injected configuration.
	 */
	protected void readConfig() {
		// Read in extra configuration.
		Object property = null;
		
		if (logger.debugEnabled()) {
			logger.debug("DataService.readConfig() - entered. Configuration contains " + DataServiceConfig.size() + " entries.");
			if (0 < DataServiceConfig.size()) {
				final Set<String> keySet = DataServiceConfig.keySet();
				final StringBuffer buf = new StringBuffer();
				buf.append("[");
				final Iterator<String> keyIter = keySet.iterator();
				while (keyIter.hasNext()) {
					final String key = keyIter.next();
					buf.append("\"");
					buf.append(key);
					buf.append("\"");
					if (keyIter.hasNext()) {
						buf.append(", ");
					}
				}
				buf.append("]");
				logger.debug("DataService.readConfig() - Configuration keys: " + buf.toString());
			}
		}
		
		property = DataServiceConfig.get("slowDisconnect");
		// Only a Boolean value is used. Any other type is ignored and leaves the default of false.
		if (null != property && property instanceof Boolean) {
			configSlowDisconnect = ((Boolean)property).booleanValue();
		}
		
		if (logger.infoEnabled())
			logger.info("DataService.readConfig() - configSlowDisconnect: " + configSlowDisconnect);

		// This is only warned about. initChannels always overrides messageIdFieldName to null on
		// the channels it adds.
		property = DataServiceConfig.get("messageIdFieldName");
		if (null != property && property instanceof String) {
			// since the DataService sends events to the ADBCAdaptor, these assume there is a messageId field
			logger.warn("DataService.readConfig() - The configMessageIdFieldName has been changed - DON'T DO THAT. The DataService requires the default field name for the MessageId.");
		}
	}
	
	
	/**
	 * Return a map of all the configuration for this instance.
	 * @return the configuration Map.
	 */
	@SuppressWarnings("unchecked")
	public Map<String,Object> getConfig() {
		return DataServiceConfig;
	}
	
	/**
	 * Attempt a connection immediately.
	 * @throws CompoundException
	 */
	protected void connectNow() throws CompoundException {
		if (logger.debugEnabled())
			logger.debug("DataService.connectNow() - called.");
		// Will kick off the normal route from here... will result in PROPERTY_BEAN_CONNECTED receiving a notification.
		eventService.getEngineClient().connectNow();
	}
	
	/**
	 * Return the event service used as as transport.
	 * @return the event service object.
	 */
	public IEventService getEventService() {
		return eventService;
	}
		
	/**
	 * Send the provided event.
	 * @param event
	 * @return true if the event was sent, false if sending failed
	 */
	public boolean sendEvent(Event event) {
		try {
			if (logger.debugEnabled())
				logger.debug("DataService.sendEvent() - called.");
			if (eventService.isDestroyed()) {
				// A destroyed event service is reported as a failed send, returning false, rather
				// than an exception to the caller.
				throw new EngineException("EventService is destroyed.  Event : " + event.getText() + " not sent");
			}
			eventService.sendEvent(event);
			return true;
		} catch (EngineException ee) {
			logger.error("DataService.sendEvent() - Failed to send event to Correlator: " + event);
			logger.debug("DataService.sendEvent() - ", ee);
			return false;
		}
	}
	
	/**
	 * Helper method to extract a field from an event, whilst 
	 * <p>
	 * 1. Performing casting to an appropriate type <br>
	 * 2. Dealing with errors and returning null values as appropriate <br>
	 * <p>
	 * null is returned if either a non-existant field name was provided or a value was 
	 * provided which could not be cast to the required type.
	 *
	 * @param field
	 * @param event
	 * @param type
	 * @return the field value, or null
	 */
	public Object getField(final String field, final Event event, final Class<?> type) {
		Object value;
		
		try {
			value = event.getField(field);
		} catch (Exception e) {
			logger.error("DataService.getField() - Could not get field \"" + field + "\" from event");
			logger.debug("DataService.getField() - ", e);
			return null;			
		}
		
		// Field can be cast into the requested class
		if (type.isAssignableFrom(value.getClass())) {
			return value;
		}
		
		// Field is a sequence, client wants an array
		if (type.isArray()) {
			if (value instanceof java.util.ArrayList<?>) {
				final java.util.ArrayList<?> seq = (java.util.ArrayList<?>)value;
				final Object array = Array.newInstance(type.getComponentType(), seq.size());
				try {
					for (int i = 0; i < seq.size(); i++) {
						Array.set(array, i, seq.get(i));
					}
					return array;
				} catch (Exception e) {
					// do nothing
				}
			}
		}
		
		// Unknown conversion, return null value
		logger.error("DataService.getField() - Cannot return field value as a " + type);
		logger.debug("DataService.getField() - Field \"" + field + "\" value \"" + value + "\" is a " + value.getClass() + " not a " + type);
		return null;
	}
	
	/**
	 * Monitors the status of the underlying EngineClient to handle both connection
	 * and disconnection.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		if ("beanConnected".equals(evt.getPropertyName())) {
			// Assumes that beanConnected events always carry a non-null Boolean as the new value.
			final boolean connected = ((Boolean)evt.getNewValue()).booleanValue(); 
			if (logger.debugEnabled())
				logger.debug("DataService.propertyChange() - PROPERTY_BEAN_CONNECTED new value: " + connected);
			if (connected) {
				handleReconnection();
			} else {
				handleDisconnection();
			}
		}
	}
	
	/**
	 * Local handler for when a disconnection takes place.
	 */
	protected void handleDisconnection() {
		// The lock order, engine client first and then this object, matches destroy() and
		// handleReconnection(). Keeping that order avoids deadlock between the three.
		synchronized(eventService.getEngineClient()) {
			synchronized(this) {
				if (logger.debugEnabled())
					logger.debug("DataService.handleDisconnection() - entered.");
				if (logger.debugEnabled())
					logger.debug("DataService.handleDisconnection() - removing the common channel...");
				eventService.removeChannel("");
				eventService.removeChannel("com.raldemex.adbc.service");
	
				// if a request data sources retry is in progress, stop it
				if (retryRequestDataSources != null)
					retryRequestDataSources.interrupt();
	
				// Cleared before connected is set to false, so listeners see ADBC-ready become
				// false first.
				setDatabaseServiceReady(false);
				// clean up
				setConnected(false);
			}
		}
	}
	
	/**
	 * Whether this DataService has been destroyed.
	 * @return true if destroyed
	 */
	public boolean isDestroyed() {
		return destroyed;
	}
	
	/**
	 * Destroy this DataService. The instance cannot be used after this method is called.
	 */
	public void destroy() {
		synchronized(eventService.getEngineClient()) {
			synchronized(this) {
				if (destroyed) {
					final String msg = "This DataService has already been destroyed and cannot be used.";
					logger.warn("DataService.destroy() - " + msg);
					throw new RuntimeException(msg);
				}
				
				if (logger.infoEnabled())
					logger.info("DataService.destroy() - destroying this instance...");
				
				// Set before disconnecting, so a second destroy() call fails fast with a
				// RuntimeException.
				destroyed = true;
				
				if (logger.debugEnabled())
					logger.debug("DataService.destroy() - removing PROPERTY_BEAN_CONNECTED listener...");
				// The connection listener is removed before disconnecting, so the
				// handleDisconnection call below is not also triggered through propertyChange.
				eventService.getEngineClient().removePropertyChangeListener("beanConnected", this);
				
				handleDisconnection();
	
				if (logger.debugEnabled())
					logger.debug("DataService.destroy() - removing all property change listeners...");
				if (null != propertyChangeSupport) {
					final PropertyChangeListener[] listeners = propertyChangeSupport.getPropertyChangeListeners();
					for (int l = 0; l < listeners.length; l++) {
						// Listeners added with a property name come back as proxies. They must be
						// removed with that same name, otherwise they stay registered.
						if (listeners[l] instanceof PropertyChangeListenerProxy) {
							final PropertyChangeListenerProxy proxy = (PropertyChangeListenerProxy)listeners[l];
							propertyChangeSupport.removePropertyChangeListener(proxy.getPropertyName(), proxy);
						}
						else {
							propertyChangeSupport.removePropertyChangeListener(listeners[l]);
						}
					}
				}
				if (logger.debugEnabled())
					logger.debug("DataService.destroy() - done.");	
			}		
		}
	}
	
	/**
	 * Add a property change listener.
	 * @param propertyName
	 * @param listener
	 */
	public void addListener(final String propertyName, final PropertyChangeListener listener) {
		if (null == listener || null == propertyName) {
			throw new NullPointerException("DataService.addListener() - All parameters must be non-null.");
		}
		propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
	}
	
	/**
	 * Add a property change listener.
	 * @param listener
	 */
	public void addListener(final PropertyChangeListener listener) {
		if (null != listener) {
			propertyChangeSupport.addPropertyChangeListener(listener);
		}
		else {
			throw new NullPointerException("DataService.addListener() - The listener parameter must be non-null.");
		}
	}
	
	/**
	 * Remove a specific property change listener.
	 * @param listener
	 */
	public void removeListener(final PropertyChangeListener listener) {
		if (null != listener) {
			propertyChangeSupport.removePropertyChangeListener(listener);
		}
	}
	
	/**
	 * Remove a specific property change listener.
	 * @param propertyName
	 * @param listener
	 */
	public void removeListener(final String propertyName, final PropertyChangeListener listener) {
		if (null != listener && null != propertyName) {
			propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
		}
	}
	
	/**
	 * Establish our communication channel(s) once we have an event service.
	 * Locks EngineClient and this object while performing the steps in this method.
	 */
	private void handleReconnection() {
		synchronized(eventService.getEngineClient()) {
			synchronized(this) {
				if (logger.debugEnabled())
					logger.debug("DataService.handleReconnection() - entered");
				
				// first, clear our caches
				synchronized (dataSources) {
					dataSources.clear();
				}
				if (namedQueriesMap != null) {
					synchronized (namedQueriesMap) {
						namedQueriesMap.clear();
						namedQueriesMap = null;
					}
				}

				try {
					initChannels();
				} catch (Exception e) {
					logger.error("DataService.handleReconnection() - Error creating common channel via the EventService. Reconnection attempt is terminated. Detail: " + e.getMessage());
					// On failure connected is left unchanged and no event is fired, so listeners
					// see no connect for this attempt.
					return;
				}
		
				// Fire the connected event to the property change listener.
				setConnected(true);
				
				if (logger.debugEnabled())
					logger.debug("DataService.handleReconnection() - done.");
			}
		}		
	}
	
	/**
	 * Thread-safe method to get the next messageId.
	 * @return next messageId
	 */
	public static final synchronized Long getNextMessageId() { 
		// Static and synchronized, so ids are handed out one at a time across all DataService
		// instances.
		return Long.valueOf(messageIdGenerator.getValue());
	}
	
	/**
	 *Has the dataService responded to its RequestDataSources event
	 *i.e. are we ready to send/receive requests/events?
	 *
	 *@return boolean
	 */
	public boolean isDataServiceReady() {
		// The lock is the current Boolean object, and setDatabaseServiceReady replaces that
		// object. So the reader and the writer may hold different monitors.
		synchronized (databaseServiceReady) {
			return databaseServiceReady.booleanValue();
		}
	}
	
	/**
	 * Sets the databaseServiceReady flag used to indicate if anything can be done
	 *
	 * @param ready
	 */
	public void setDatabaseServiceReady(final boolean ready) {
		synchronized (databaseServiceReady) {
			databaseServiceReady = ready;
			// fire off the correct event
			propertyChangeSupport.firePropertyChange(IDataService.PROPERTY_ADBC_READY, !ready, ready);
		}
	}
	
			
	/* Provides a utility for checking if the appHost being communicated with has -Xclock set.
	 * Used to indicate if events injected directly to the adapter will have the xclock extra parameter or not.
	 * 
	 * @return boolean
	 */
	public boolean isXClockSpecified() {
		// Without a live engine connection this reports false without probing anything.
		if (eventService == null || eventService.getEngineClient() == null || !eventService.getEngineClient().isBeanConnected()) {
			return false;
		}
		boolean xClockSpecified = false;
		GenericComponentManagementBean bean = new GenericComponentManagementBean();
		try {
			bean.setHost(eventService.getEngineClient().getHost());
			bean.setPort(eventService.getEngineClient().getPort());
			// A very large polling interval keeps this short-lived bean from polling again in the
			// background before it is disconnected in finally.
			bean.setConnectionPollingInterval(99999999);
			bean.connectNow();
			final GenericComponentManagement.GenericComponentInfo compInfo = bean.getInfo("argv");
			final GenericComponentManagement.GenericComponentInfoTuple infoTuple[] = compInfo.getData();
			if (infoTuple != null) {
				for (GenericComponentManagement.GenericComponentInfoTuple tuple : infoTuple) {
				    // Matches only an argument exactly equal to "-Xclock". Other spellings or
				    // forms with a value are not detected.
				    if (tuple.getValue().equals("-Xclock")) { 
						xClockSpecified = true;
						break; // stop at the first one
				    }
				}
			}
		} catch (CompoundException e) { 
			logger.warn("DataService.isXClockSpecified() - Failed checking for -Xclock setting");
		} finally {
			try {
				bean.disconnect(); 
			} catch (GenericComponentManagementException ignoredException) {
			}
		}
		return xClockSpecified;
	}
	
	
	/**
	 * Returns the connection status to the correlator.
	 * Note that to use the IDataService service successfully, the {@link #isDataServiceReady()} must also return true.
	 * 
	 * @return true if connected to the correlator
	 */
	public synchronized boolean isConnected() {
		return connected.booleanValue();
	}
	
	/**
	 * Returns the summary array of data sources
	 * 
	 * @return IDataSource[] return array of IDataSource objects
	 */
	public IDataSource[] getDataSources() {
		synchronized (dataSources) {
			final IDataSource[] retList = new IDataSource[dataSources.size()];
			dataSources.values().toArray(retList);
			return retList;
		}
	}
		
	/**
	 * Send a time event of the given value to the DataService adapter
	 * 
	 * @param seconds the time value to send
	 * @return true if the event was sent successfully
	 */
	public boolean sendTimeEvent(double seconds) {
		Event sendTimeEvent = new Event(Constants.EVENTTYPE_TIME_EVENT);
		sendTimeEvent.setField("seconds", seconds);
		return sendEvent(sendTimeEvent);
	}
	
	/**
	 * Sets the "throttlePeriod" value in the database service
	 * module (the DeactivateQueries functionality)
	 * 
	 * @param period the throttle period to be set on the dataService
	 * @return true if the correlator had the relevant event type loaded, and the event was therefore sent
	 */
	public boolean setThrottlePeriod(double period) {
		boolean shouldSendSetThrottlingPeriod = false;
		try {
			for (NamedEventTypeInfo eventType : eventService.getEngineClient().getRemoteEngineInfo().getEventTypes()) {
				if (Constants.EVENTTYPE_SET_THROTTLING_PERIOD.getName().equals(eventType.getFullyQualifiedName())) {
					shouldSendSetThrottlingPeriod = true;
					break;
				}
			}
		} catch (EngineException e) {
			logger.warn("DataService.setThrottlePeriod() - Failed to inspect Correlator before sending setThrottlingPeriod" +
					" (will send the event anyway): " + e.getMessage());
			logger.debug("DataService.setThrottlePeriod() - inspect error: ", e);
			// send anyway, don't want to fail entirely if this happens
			shouldSendSetThrottlingPeriod = true;
		}
        if (!shouldSendSetThrottlingPeriod) {
			logger.warn("DataService.setThrottlePeriod() - Not sending initial DataService " + Constants.EVENTTYPE_SET_THROTTLING_PERIOD.getName() + 
					" event, because the event type is not loaded yet");
			return false;
        }else {
			Map<String,String> configuration = new HashMap<String, String>();
			configuration.put("throttlePeriod",String.valueOf(period));
			final Event setThrottlingEvent = new Event(Constants.EVENTTYPE_SET_THROTTLING_PERIOD);
			// The scenarioId is always sent as an empty string.
			setThrottlingEvent.setField("scenarioId","");
			setThrottlingEvent.setField("configuration",configuration);
			// Returns true once the event type check passes, even if sendEvent reports a failed
			// send.
			sendEvent(setThrottlingEvent);
			return true;
		}
	}
	
	/**
	 * Returns an array of serviceId strings from the cache
	 * 
	 * @return String[] list of serviceId strings
	 */
	public String[] getServiceIds() {
		String[] serviceIds = null;
		synchronized (dataSources) {
			Set<String> serviceIdSet = dataSources.keySet();
			serviceIds = new String[serviceIdSet.size()];
			serviceIdSet.toArray(serviceIds);
		}
		return serviceIds;
	}
	
	
	/**
	 * Sets the connected state and fires a change event
	 * @param connected
	 */
	private synchronized void setConnected(final boolean connected) {
		this.connected = Boolean.valueOf(connected);
		// The old value is given as !connected, so every call fires an event, even when the state
		// did not change.
		propertyChangeSupport.firePropertyChange(IDataService.PROPERTY_CORRELATOR_CONNECTION, !connected, connected);
	}
	
	public boolean startNamedQuery(final IQuery query, final IADBCNamedQuery adbcNamedQuery, final java.util.Map<java.lang.String,java.lang.String> parameters) throws QueryException {
		return false;
	}
	

	public IDatabase[] getDatabases(final String serviceId, final String databaseLocation, final String userName, final String password, Map<String,String> extraParams) throws ADBCServiceException {
		if (serviceId == null || "".equals(serviceId)) {
			throw new ADBCServiceException("DataService.getDatabaseSummaries() - parameter serviceId must not be empty or null");
		}
		boolean serviceIdFound = false;
		synchronized (dataSources) {
			// Only serviceIds received in a DataSources reply are accepted. Before the first reply
			// every call returns an empty result.
			serviceIdFound = dataSources.containsKey(serviceId);
		}
		if (!serviceIdFound) {
			logger.warn("DataService.getDatabaseSummaries() - unknown serviceId : " + serviceId);
			// An unknown serviceId or no connection gives an empty array, not an exception. Only
			// an empty or null serviceId throws.
			return new IDatabase[0];
		}
		if (!isConnected()) {
			logger.warn("DataService.getDatabaseSummaries() - correlator not currently connected");
			return new IDatabase[0];
		}
		// connected and know about this serviceId, so has to be able to service this request, so send the event
		RequestDatabases requestDatabases = new RequestDatabases(DataService.this, serviceId, databaseLocation, userName, password, extraParams);
		return requestDatabases.getDatabases();
	}

	public IDatabase[] getDatabases(final String serviceId, Map<String,String> extraParams) throws ADBCServiceException {
		return getDatabases(serviceId, "", "", "", extraParams);
	}
	
	public IADBCNamedQuery[] getNamedQueries(final String serviceId, Map<String,String> extraParams) throws ADBCServiceException {
		if (serviceId == null || "".equals(serviceId)) {
			throw new ADBCServiceException("DataService.getNamedQueries() - parameter serviceId must not be empty or null");
		}
		boolean serviceIdFound = false;
		synchronized (dataSources) {
			serviceIdFound = dataSources.containsKey(serviceId);
		}
		if (!serviceIdFound) {
			logger.warn("DataService.getNamedQueries() - unknown serviceId : " + serviceId);
			return new IADBCNamedQuery[0];
		}
		if (!isConnected()) {
			logger.warn("DataService.getNamedQueries() - correlator not currently connected");
			return new IADBCNamedQuery[0];
		}
		// check if we have done this request before and if so RETURN it
		final Map<String, IADBCNamedQuery[]> queriesMap;
		synchronized (this) {
			if (namedQueriesMap == null) {
				namedQueriesMap = new LinkedHashMap<String, IADBCNamedQuery[]>();
			}
			queriesMap = namedQueriesMap;
		}
		
		synchronized (queriesMap) {
			// Results are cached per serviceId. That includes an empty or null result, which is
			// returned on later calls until a reconnection, and different extraParams are not
			// taken into account.
			if (queriesMap.containsKey(serviceId))
				return queriesMap.get(serviceId);
		}
		
		// connected and know about this serviceId, so has to be able to service this request, so send the event
		RequestNamedQueries requestNamedQueries = new RequestNamedQueries(DataService.this, serviceId, extraParams);
		IADBCNamedQuery[] retArray = requestNamedQueries.getConfiguredNamedQueries();
		
		synchronized (queriesMap) {
			queriesMap.put(serviceId, retArray);
		}
		
		return retArray;
	}
	
	public long openDatabase(final String serviceId, final String databaseName, final String userName, final String password, final Map<String,String> extraParams) throws ADBCServiceException {
		if (serviceId == null || "".equals(serviceId)) {
			throw new ADBCServiceException("DataService.openDatabase() - parameter serviceId must not be empty or null");
		}
		if (databaseName == null || "".equals(databaseName)) {
			throw new ADBCServiceException("DataService.openDatabase() - parameter databaseName must not be empty or null");
		}
		// Empty strings are allowed for userName and password. Only null is rejected.
		if (userName == null || password == null) {
			throw new ADBCServiceException("DataService.openDatabase() - parameter userName and password must not be null");
		}
		boolean serviceIdFound = false;
		synchronized (dataSources) {
			serviceIdFound = dataSources.containsKey(serviceId);
		}
		if (!serviceIdFound) {
			logger.warn("DataService.openDatabase() - unknown serviceId : " + serviceId);
			// -1 means the request was not sent because the serviceId is unknown or the correlator
			// is not connected.
			return -1;
		}
		if (!isConnected()) {
			logger.warn("DataService.openDatabase() - correlator not currently connected");
			return -1;
		}
		// connected and know about this serviceId, so has to be able to service this request, so send the event
		OpenDatabase openDb = new OpenDatabase(DataService.this, serviceId, databaseName, userName, password, extraParams);
		return openDb.getId();
	}
	
	/**
	 * Used internally by various helper classes to perform helper-event queries.
	 * Sends the provided event, waits for its corresponding ack/data, returns that.
	 * This uses the request/response capability of our {@link IEventServiceChannel},
	 * but registers all messages coming out of here so that it can synchronise messageId with data/ack.
	 * 
	 * @param requestEvent
	 * @param messageId a message id, already added to the request event stored in the field "messageId"
	 * @param channel the event channel to use and wait for a response on
	 * @param responseEventType EventType of response
	 * @return the response event, or null if sending failed
	 */
	public Event sendSynchronousEvent(Event requestEvent, Long messageId, IEventServiceChannel channel, EventType responseEventType) {
		IResponseWrapper response = null;
		// A channel listener is added in the constructor for each call, tied to this channel and
		// the response event type.
		AckResponseSynchroniser responseWaiter = new AckResponseSynchroniser(channel, messageId, responseEventType);

		// need to map message ids of outgoing messages with listeners for ACK/Response data
		responseWaiters.put(messageId, responseWaiter);

		try {
			try {
				// send the request on the channel, and wait for response event(s)
				response = channel.requestResponse(requestEvent, responseEventType, configRequestResponseTimeout);
			} catch (Exception e) {
				logger.error("DataService.sendSynchronousEvent() - Error sending event. Detail: " + e.getMessage());
				logger.debug("DataService.sendSynchronousEvent", e);
				return null;
			}
			if (response == null) {
				// sendEvent had a problem
				logger.error("DataService.sendSynchronousEvent() - Event Service may have been shutdown already.");
				return null;
			} else {
				Event retEvent = response.getEvent();
				if (retEvent != null) {
					// Marking the response before waiting lets finished() become true as soon as
					// the ack arrives. If the response event was null, only a failed ack or the
					// timeout ends the wait.
					responseWaiter.gotResponse();
					// we have the response, so release the hold on it
					response.releaseLock();
					// Cleared so the finally block does not release the same lock a second time.
					response = null;
				}
				// wait for the ack, or until the timeout
				responseWaiter.waitForCompletion();
				
				return retEvent;
			}
		} finally {
			if (null != response) {
				response.releaseLock(); // just in case we finish the method, of try{} early somehow
			}

			// if we time out, ack data times out, and the class interleaving gets it to not have tidied itself up
			if (!responseWaiter.finished()) {
				responseWaiter.failed();
			}
			if (null != responseWaiter.ackListener) {
				channel.removeEventListener(responseWaiter.ackListener);
			}
		}
	}
	
	
	/**
	 * A class for synchronising on waiting to see if an ack/data comes back
	 * Implements ack data synchronisation both for ACK waiting and full request/response
	 * Can fail gracefully on timeout, and either or both events arriving out of order
	 * These are kept in responseWaiters and removed once they are no longer used for anything
	 */
	private class AckResponseSynchroniser {
		boolean gotAck = false;
		boolean success = false;
		boolean gotResponse = false;
		Long messageId;
		public final long TIMEOUT;
		private PropertyChangeListener listener;
		private IEventServiceChannel channel;
		private EventType eventType;
		private IEventListener ackListener;

		AckResponseSynchroniser(IEventServiceChannel channel, Long messageId, EventType eventType) {
			// The timeout is captured at construction, so later changes to configAckDataTimeout do
			// not affect waiters already created.
			TIMEOUT = configAckDataTimeout;
			this.messageId = messageId;
			this.channel = channel;
			this.eventType = eventType;
			if (channel != null && eventType != null) {
				ackListener = new EventListenerAdapter() {
					@Override
					public void handleEvent(Event event) {
						Long messageId = (Long) getField("messageId", event, Long.class);
						if (messageId != null) {
							// Looks up by the messageId carried on the incoming event, not the one
							// this synchroniser was built with, so one listener can mark whichever
							// waiter is still registered. A waiter already removed from
							// responseWaiters is silently skipped.
							AckResponseSynchroniser responseWaiter = responseWaiters.get(messageId);
							if (responseWaiter != null) {
									responseWaiter.gotAck(true);
							}
						}
					}
				};
				channel.addEventListener(ackListener);
			}
		}
		synchronized void gotAck(boolean success) {
			logger.debug("AckResponseSynchroniser[" + messageId + "].gotAck(" + success + ")");
			this.success = success;
			gotAck = true;
			checkForNotify();
		}
		synchronized void gotResponse() {
			logger.debug("AckResponseSynchroniser[" + messageId + "].gotResponse()");
			gotResponse = true;
			checkForNotify();
		}
		synchronized void failed() {
			logger.debug("AckResponseSynchroniser[" + messageId + "].failed()");
			gotAck(false);
			responseWaiters.remove(messageId);
		}
		private void checkForNotify() {
			logger.debug("AckResponseSynchroniser[" + messageId + "].checkForNotify()");
			if (finished())
				notify();
		}
		boolean finished() {
			logger.debug("AckResponseSynchroniser[" + messageId + "].finished() = " + ((gotAck && !success) || (gotAck && gotResponse)));
			// Done when the ack reported failure (no response will be waited for), or when both
			// the ack and the response have arrived. A response alone never counts as finished.
			return (gotAck && !success) || (gotAck && gotResponse);
		}
		synchronized boolean waitForCompletion() {
			logger.debug("AckResponseSynchroniser[" + messageId + "].waitForCompletion()");
			try {
				// Checking finished() under the monitor before waiting means an ack or response
				// that arrived before this call is not lost. Otherwise the thread would sleep the
				// full TIMEOUT.
				if (!finished())
					wait(TIMEOUT);
			} catch (InterruptedException ie) {
				logger.info("Interrupted in AckResponseSynchroniser[" + messageId + "]"); 
			}
			logger.debug("AckResponseSynchroniser[" + messageId + "].waitForCompletion() - wait finished");
			// Always unregistered here, whether the wait ended by notify, timeout or interrupt, so
			// later acks for this messageId find no waiter.
			responseWaiters.remove(messageId);
			return finished();
		}
	}
	/**
	 * Returns the version of the DataService module.
	 * 
	 * @return the version of this IDataService client
	 */
	public String getVersion() {
		return "4.3.3.1";
	}
	

	
}
