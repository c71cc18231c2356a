package com.raldemex.services.scenario.internal;

import com.raldemex.EngineException;
import com.raldemex.engine.NamedEventTypeInfo;
import com.raldemex.engine.beans.interfaces.EngineClientInterface;
import com.raldemex.event.Event;
import com.raldemex.event.EventListenerAdapter;
import com.raldemex.event.IEventListener;
import com.raldemex.services.event.EventServiceFactory;
import com.raldemex.services.event.IEventService;
import com.raldemex.services.event.IEventServiceChannel;
import com.raldemex.services.scenario.DiscoveryStatusEnum;
import com.raldemex.services.scenario.IScenarioDefinition;
import com.raldemex.services.scenario.IScenarioService;
import com.raldemex.services.scenario.ScenarioServiceException;
import com.raldemex.util.CompoundException;
import com.raldemex.util.CompoundRuntimeException;
import com.raldemex.util.Counter;
import com.raldemex.util.Logger;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.beans.PropertyChangeSupport;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ScenarioService
	implements IScenarioService, PropertyChangeListener
{
	private static final Logger LOGGER = Logger.getLogger(ScenarioService.class);

	/**
	 * The field starts true and the main constructor sets it to false once the eventService has
	 * been accepted.
	 */
	protected boolean 			destroyed = true;

	/*
	 *	Shared accross all instances of ScenarioService in a
	 *  JVM to ensure unique message ids in user data.
	 *
	 */
	protected static final Counter	messageIdGenerator = Counter.getInstance();

	/*
	 * 	A single EventService can be used to communicate with the backend
	 *  ScenarioService Correlator plug-in from multiple ScenarioService
	 *  clients.
	 */
	protected IEventService		eventService;

	/*
	 * 	The common channel is where discoveries and re-discoveries of Scenarios are
	 *  received before RequestScenarios is called.
	 */
	protected IEventServiceChannel	commonEventServiceChannel;

	/*
	 * 	This is set to a private channel name, by RequestScenarios.  This may be
	 * 	null.
	 */
	protected String 			privateChannelName = null;

	/*
	 * 	The clients configuration map indexed by option, with the value being the
	 * 	option value.
	 */
	protected Map<String,Object>		scenarioServiceConfig;

	/*
	 * 	The Scenarios which this instance of the ScenarioService client is connected to,
	 * 	indexed by displayName.
	 */
	protected Map<String,IScenarioDefinition>	scenariosByDisplayName = new LinkedHashMap<String,IScenarioDefinition>();

	/*
	 * 	The Scenarios which this instance of the ScenarioService client is connected to,
	 * 	indexed by scenarioId.
	 */
	protected Map<String,IScenarioDefinition>	scenariosById = new LinkedHashMap<String,IScenarioDefinition>();

	/*
	 * 	The event listener for being notified of each discovered Scenario.
	 */
	protected IEventListener		scenarioListener;

	/*
	 * 	The event listener for being notified of RequestScenariosDone.
	 */
	protected IEventListener		requestScenariosDoneListener;

	/*
	 * 	Listener for the scenarioServiceUnloaded signal.
	 */
	protected IEventListener	scenarioServiceUnloadedListener;

	/*
	 * 	Listener for the scenarioUnloaded signal.
	 */
	protected IEventListener	scenarioUnloadedEventListener;

	/*
	 * 	The support lib for property change management, i.e. this will
	 * 	implement Bound Property Support.
	 */
	protected PropertyChangeSupport	propertyChangeSupport;

	/*
	 *	Option Support - options extracted from the
	 * 	scenarioServiceConfig.
	 */
	protected Set<String>			configScenarioInclusionFilter;
	protected Set<String>			configScenarioExclusionFilter;
	protected boolean				configStrongDataInboundEventQueue;
	protected boolean				configUseRawDataChannel;
	protected boolean				configUseUserDataChannel;
	protected String				configUserFilter;
	protected boolean			configAutoInstanceDiscovery = true;
	protected boolean       	configSlowDisconnect;
	protected long				configReconnectPeriod;

	/*
	 * 	The maximum amount of time (ms) that the ScenarioService will wait on a
	 *  Scenario State Machine to acknowledge a data event.
	 */
	protected long				configAckDataTimeout;

	protected DiscoveryStatusEnum	discoveryStatus;

	private Object requestScenariosAckedLock = new Object();

	private boolean requestScenariosAcked = false;

	/**
	 * Background sender of RequestScenarios that retries until discovery is acknowledged or
	 * completed. There is one instance per reconnection, held in discoveryRetryTask.
	 */
	private class DiscoveryRetryTask implements Runnable {

		private Event requestScenariosEvent;
		private Thread retryThread;

		private boolean interrupted;

		/**
		 * Replaces any running retry thread with a new one for this event. The ack flag is reset
		 * first, because a stale true from an earlier discovery would make the new loop exit
		 * before sending anything.
		 */
		public void sendScenarioRequests(Event requestScenarioEvent) {
			requestScenariosEvent = requestScenarioEvent;
			if ((retryThread != null) && (retryThread.isAlive())) {
				retryThread.interrupt();
			}
			setRequestScenariosAckReceived(false);
			// Kick off the request/retry thread
			retryThread = new Thread(this, "DiscoveryThread");
			// Daemon, so a pending discovery never keeps the JVM alive.
			retryThread.setDaemon(true);
			retryThread.start();
		}

		/**
		 * The flag stops the loop even if the interrupt lands outside sleep and is lost. Calling
		 * this before sendScenarioRequests has started a thread would throw a
		 * NullPointerException, because retryThread is still null.
		 */
		public void interrupt() {
			interrupted = true;
			retryThread.interrupt();
		}

		public void run() {
			// Polls every 2000 ms until discovery is COMPLETE, this task is interrupted, or a
			// Scenario event has arrived. Each pass resends RequestScenarios, so the correlator
			// can receive it more than once before the first reply comes back.
			while((!getDiscoveryStatus().equals(DiscoveryStatusEnum.COMPLETE)) && (!interrupted) && (!isRequestScenariosAckReceived())) {

				LOGGER.debug(
					"DiscoveryRetryTask.run() - inspecting the engine to check that RequestScenarios event type is loaded before sending it...");
				boolean shouldSendRequestScenarios = false;

				try
				{
					// RequestScenarios is sent only once the remote engine reports its event type
					// as loaded. Sending it before the type is loaded would not start discovery,
					// so the loop waits and tries again on the next pass.
					for (NamedEventTypeInfo eventType : eventService.getEngineClient().getRemoteEngineInfo().getEventTypes())
					{
						if (Constants.EVENTTYPE_REQUEST_SCENARIOS.getName().equals(eventType.getFullyQualifiedName()))
						{
							shouldSendRequestScenarios = true;
							break;
						}
					}
				}
				catch (EngineException e)
				{
					LOGGER.warn(
						"ScenarioService.handleReconnection() - Failed to inspect Correlator before sending RequestScenarios (will send the event anyway): "
							+ e.getMessage());
					LOGGER.debug("ScenarioService.handleReconnection() - inspect error: ", e);
					// If the engine cannot be inspected, the request is sent anyway rather than
					// blocking discovery on a failed query.
					shouldSendRequestScenarios = true;
				}
				if (!shouldSendRequestScenarios)
				{
					LOGGER.warn(
						"ScenarioService.handleReconnection() - Not sending initial Scenario Service " + Constants.EVENTTYPE_REQUEST_SCENARIOS.getName()
							+ " event, because the event type is not loaded yet");
				}
				else
				{
					if (LOGGER.debugEnabled())
					{
						LOGGER.debug("ScenarioService.DiscoveryTimerTask.run() - sending RequestScenarios event...");
					}
					sendEvent(requestScenariosEvent);
				}

				try
				{
					// The sleep is the retry period. An interrupt ends the loop at once, which is
					// how a newer task or a disconnection stops this one.
					Thread.sleep(2000);
				}
				catch (InterruptedException ie)
				{
					break;
				}
			}
            
			if (LOGGER.debugEnabled())
			{
				LOGGER.debug("ScenarioService.DiscoveryTimerTask.run() - RequestScenarios completed...");
			}
		}
	}
	
	/*
	 *  Constructor for ScenarioService created off a com.raldemex.engine.beans
	 *  instance.
	 */
	public ScenarioService(
		EngineClientInterface engineClient,
		Map<String,Object> scenarioServiceConfig,
		PropertyChangeListener listener)
	{
		this(EventServiceFactory.createEventService(engineClient),
			scenarioServiceConfig, listener);
	}

	/*
	 *  Constructor connecting to the given host and port with the default process name.
	 */
	public ScenarioService(
			String socket_hostname,
			int socket_port,
			Map<String,Object> scenarioServiceConfig,
			PropertyChangeListener listener)
	{
		this(EventServiceFactory.createEventService(socket_hostname, socket_port, "ScenarioService Client"),
			scenarioServiceConfig, listener);
	}

	/*
	 *	Constructor connecting to the given host and port with the given process name.
	 */
	public ScenarioService(
			String socket_hostname,
			int socket_port,
			String processName,
			Map<String,Object> scenarioServiceConfig,
			PropertyChangeListener listener)
	{
		this(EventServiceFactory.createEventService(socket_hostname, socket_port, processName),
			scenarioServiceConfig, listener);
	}

	/*
	 * 	Main constructor; the listener may be null.
	 */
	public ScenarioService(
		IEventService eventService,
		Map<String,Object> scenarioServiceConfig,
		PropertyChangeListener listener)
	{
		/*
		 * 	Obtain config.
		 */
		if (LOGGER.infoEnabled())
		{
			LOGGER.info("ScenarioService.<init>(IEventService) - called.");
		}

		//TODO remove check and update ScenarioServiceFactory to do the check.
        if (null == eventService) {
			String msg = "ScenarioService.<init>(IEventService) - the eventService parameter must be non-null.";
			LOGGER.error(msg);
			throw new NullPointerException(msg);
		}
		this.eventService = eventService;

		// A null config is treated as empty. The stored map cannot be changed through getConfig.
		this.scenarioServiceConfig =
			Collections.unmodifiableMap(
				(null != scenarioServiceConfig ? scenarioServiceConfig : new TreeMap<String,Object>()));
		this.destroyed = false;

		/*
		 *  Set the public configuration option to its default.
		 */
		this.configScenarioInclusionFilter = DEFAULT_SCENARIO_INCLUSION_FILTER;
		this.configScenarioExclusionFilter = DEFAULT_SCENARIO_EXCLUSION_FILTER;
		this.configStrongDataInboundEventQueue = true;
		this.configUseRawDataChannel = false;
		this.configAutoInstanceDiscovery = true;
		this.configUseUserDataChannel = false;
		// The system property only sets the default, which the ackDataTimeout config entry can
		// override.
		this.configAckDataTimeout = Long.getLong(PROP_DEFAULT_ACKDATA_TIMEOUT, 60000);

		/*
		 *  Read the scenarioServiceConfig.
		 */
		this.readConfig();

		/*
		 * 	Create the property change delegate, then add the supplied listener
		 * 	(i.e. the main ScenarioService listener).
		 */
		this.propertyChangeSupport = new PropertyChangeSupport(this);
		if (null != listener)
		{
			LOGGER.debug("ScenarioService.<init>(IEventService) - adding listener");
			this.propertyChangeSupport.addPropertyChangeListener(listener);
		}
		else
		{
			LOGGER.debug("ScenarioService.<init>(IEventService) - no listener provided");
		}

		this.setDiscoveryStatus(DiscoveryStatusEnum.PENDING);

		/*
		 * 	Add listener for changes of PROPERTY_BEAN_CONNECTED on the EventService.
		 */
		this.eventService.getEngineClient().addPropertyChangeListener("beanConnected", this);

		/*
		 * 	If connect has already occured, then perform an explicit reconnection,
		 * 	i.e. simulate a reconnection so that that channel is configured and
		 * 	Scenarios are then discover.
		 */
		if (this.eventService.getEngineClient().isBeanConnected())
		{
			if (LOGGER.debugEnabled())
			{
				LOGGER.debug(
					"ScenarioService.<init>(IEventService) - EventService is already connected. Performing same actions as on reconnection...");
			}
			this.handleReconnection();
		}
		if (LOGGER.debugEnabled())
		{
			LOGGER.debug("ScenarioService.<init>(IEventService) - done.");
		}
	}

	/*
	 * 	Common Channel Setup.
	 */
	protected void initCommonChannel()
	{
		if (LOGGER.debugEnabled())
		{
			LOGGER.debug("ScenarioService.initCommonChannel() - entered.");
		}

		/*
		 * 	Clear the soft reference prefixes and message id field name options
		 * 	for this channel.
		 */
		Map<String,Object> commonChannelConfig = new TreeMap<String,Object>(this.scenarioServiceConfig);
		// The common channel copies the client config with these two options nulled out.
		commonChannelConfig.put("inboundEventQueueSoftReferencePrefixes", null);
		commonChannelConfig.put("messageIdFieldName", null);

		/*
		 * 	We pick up a Config value from this instance and set the EventService before each new
		 * 	Channel is added.
		 */
		this.eventService.setDisconnectIfSlow(this.configSlowDisconnect);
		this.eventService.getEngineClient().setReconnectPeriod(this.configReconnectPeriod);

		this.commonEventServiceChannel =
			this.eventService.addChannel(
				"com.raldemex.scenario",
				commonChannelConfig);

		/*
		 * 	Configure property change events and Scenario housekeeping events.
		 */
		this.scenarioServiceUnloadedListener = new EventListenerAdapter()
		{

			public void handleEvent(Event event)
			{
				// The locks follow the same order as elsewhere: engine client first, then the
				// listener itself.
				synchronized (ScenarioService.this.eventService.getEngineClient())
				{
					synchronized (this)
					{
						if (LOGGER.debugEnabled())
						{
							LOGGER.debug(
								"ScenarioService.initCommonChannel()$EventListenerAdapter.handleEvent() - received a " + Constants.EVENTTYPE_SCENARIO_SERVICE_UNLOADED.getName() + ".");
						}
						ScenarioService.this.handle_scenarioServiceUnloaded();
					}
				}

			}

		};
		this.commonEventServiceChannel.addEventListener(
			this.scenarioServiceUnloadedListener,
			Constants.EVENTTYPE_SCENARIO_SERVICE_UNLOADED);

		this.scenarioListener = new EventListenerAdapter()
		{

			public void handleEvent(Event event)
			{

				// Any Scenario event counts as the acknowledgement that stops RequestScenarios
				// retries.
				setRequestScenariosAckReceived(true);

				if (LOGGER.debugEnabled())
				{
					LOGGER.debug(
						"ScenarioService.initCommonChannel()$EventListenerAdapter.handleEvent() - received a " + Constants.EVENTTYPE_SCENARIO.getName() + ".");
				}

				ScenarioService.this.addScenario(event);
			}

		};
		this.commonEventServiceChannel.addEventListener(
			this.scenarioListener,
			Constants.EVENTTYPE_SCENARIO);

		this.scenarioUnloadedEventListener = new EventListenerAdapter()
		{

			public void handleEvent(Event event)
			{
				if (LOGGER.debugEnabled())
				{
					LOGGER.debug(
						"ScenarioDefinition.initControlChannel()$EventListenerAdapter.handleEvent() - received a " + Constants.EVENTTYPE_SCENARIO_UNLOADED.getName() + ".");
				}
				ScenarioService.this.handle_scenarioUnloaded(event);
			}

		};
		this.commonEventServiceChannel.addEventListener(
			this.scenarioUnloadedEventListener,
			Constants.EVENTTYPE_SCENARIO_UNLOADED);
		if (LOGGER.debugEnabled())
		{
			LOGGER.debug("ScenarioService.initCommonChannel() - done.");
		}
	}

	/*
	 * Parse scenarioUnloaded events.
	 */
	private void handle_scenarioUnloaded(Event event)
	{
		String scenarioId = (String) getField("scenarioId",event,String.class);
		if (LOGGER.debugEnabled())
		{
			LOGGER.debug(
				"ScenarioDefinition.handle_scenarioUnloaded() - (id=\"" + scenarioId + "\") called");
		}
		ScenarioDefinition scenario = (ScenarioDefinition) getScenarioById(scenarioId);
		if (scenario != null)
		{
			removeScenario(scenario);
		}
		else
		{
			LOGGER.debug(
				"ScenarioDefinition.handle_scenarioUnloaded: ignoring request to remove unknown scenario: " + scenarioId);
		}
		if (LOGGER.debugEnabled())
		{
			LOGGER.debug("ScenarioDefinition.handle_scenarioUnloaded() - done.");
		}
	}

	/*
	 * 	Parse the ScenarioService.config and apply any known options.
	 * 	TODO validate values, for ensuring that the ScenarioService
	 * 	filters are valid arrays of strings, or can be converted
	 * 	safely into such an array.
	 */
	protected void readConfig()
	{
		Object property = null;

		if (LOGGER.debugEnabled())
		{
			LOGGER.debug(
				"ScenarioService.readConfig() - entered. Configuration contains " + this.scenarioServiceConfig.size() + " entries.");
			if (0 < this.scenarioServiceConfig.size())
			{
				Set<String> keySet = this.scenarioServiceConfig.keySet();
				Iterator<String> keyIter;
				StringBuffer buf = new StringBuffer();
				buf.append("[");
				for (keyIter = keySet.iterator(); keyIter.hasNext();)
				{
					String key = (String) keyIter.next();
					buf.append("\"");
					buf.append(key);
					buf.append("\"");
					if (keyIter.hasNext())
					{
						buf.append(", ");
					}
				}
				buf.append("]");
				LOGGER.debug("ScenarioService.readConfig() - Configuration keys: " + buf.toString());
			}
		}

		property = this.scenarioServiceConfig.get("scenarioInclusionFilter");
		if (null != property && property instanceof Set<?>)
		{
			this.configScenarioInclusionFilter = (Set<String>) property;
		}
		if (LOGGER.infoEnabled())
		{
			LOGGER.info(
				"ScenarioService.readConfig() - configScenarioInclusionFilter: " + this.configScenarioInclusionFilter);
		}

		property = this.scenarioServiceConfig.get("scenarioExclusionFilter");
		if (null != property && property instanceof Set<?>)
		{
			this.configScenarioExclusionFilter = (Set<String>) property;
		}
		if (LOGGER.infoEnabled())
		{
			LOGGER.info(
				"ScenarioService.readConfig() - configScenarioExclusionFilter: " + this.configScenarioExclusionFilter);
		}

		property = this.scenarioServiceConfig.get("strongDataInboundEventQueue");
		if (null != property && property instanceof Boolean)
		{
			this.configStrongDataInboundEventQueue = ((Boolean) property).booleanValue();
		}
		if (LOGGER.infoEnabled())
		{
			LOGGER.info(
				"ScenarioService.readConfig() - configStrongDataInboundEventQueue: " + this.configStrongDataInboundEventQueue);
		}

		property = this.scenarioServiceConfig.get("useRawDataChannel");
		if (null != property && property instanceof Boolean)
		{
			this.configUseRawDataChannel = ((Boolean) property).booleanValue();
		}
		if (LOGGER.infoEnabled())
		{
			LOGGER.info("ScenarioService.readConfig() - configUseRawDataChannel: " + this.configUseRawDataChannel);
		}

		property = this.scenarioServiceConfig.get("autoRequestInstances");
		if (null != property && property instanceof Boolean)
		{
			this.configAutoInstanceDiscovery = ((Boolean) property).booleanValue();
		}
		if (LOGGER.infoEnabled())
		{
			LOGGER.info("ScenarioService.readConfig() - configAutoInstanceDiscovery: " + this.configAutoInstanceDiscovery);
		}

		property = this.scenarioServiceConfig.get("filterUser");
		if (null != property)
		{
			this.configUseUserDataChannel = true;
			this.configUserFilter = property.toString();
		}
		if (LOGGER.infoEnabled())
		{
			LOGGER.info("ScenarioService.readConfig() - configUseUserDataChannel: " + this.configUseUserDataChannel);
		}

		// The system property overrides any filterUser config entry, and either one turns on the
		// user data channel.
		property = System.getProperty("com.raldemex.scenario.filterUser");
		if (null != property)
		{
			this.configUseUserDataChannel = true;
			this.configUserFilter = property.toString();
		}
		if (LOGGER.infoEnabled())
		{
			LOGGER.info("ScenarioService.readConfig() - system property configUseUserDataChannel: " + this.configUseUserDataChannel);
		} 
	
		property = this.scenarioServiceConfig.get("slowDisconnect");
		if (null != property && property instanceof Boolean) 
		{
		    this.configSlowDisconnect = ((Boolean) property).booleanValue();
		} 
		if (LOGGER.infoEnabled()) 
		{
		    LOGGER.info("ScenarioService.readConfig() - configSlowDisconnect: " + this.configSlowDisconnect);
		}
 
		property = this.scenarioServiceConfig.get("reconnectPeriod");
		// Only a Long is accepted here, so an Integer value is silently ignored. ackDataTimeout,
		// by contrast, accepts any Number.
		if (null != property && property instanceof Long) 
		{
		    this.configReconnectPeriod = ((Long) property).longValue();
		} 
		if (LOGGER.infoEnabled()) 
		{
		    LOGGER.info("ScenarioService.readConfig() - configReconnectPeriod: " + this.configReconnectPeriod);
		}
		
		property = this.scenarioServiceConfig.get("ackDataTimeout");
		if (null != property && property instanceof Number)
		{
			this.configAckDataTimeout = ((Number)property).longValue();
		}
		if (LOGGER.infoEnabled()) 
		{
			LOGGER.info("ScenarioService.readConfig() - configAckDataTimeout: " + this.configAckDataTimeout);
		}

		property = this.scenarioServiceConfig.get("messageIdFieldName");
		if (null != property && property instanceof String)
		{
			// issue warning that configMessageIdFieldName has been changed.
			LOGGER.warn("ScenarioService.readConfig() - The configMessageIdFieldName has been changed - DON'T DO THAT. The ScenarioService requires the default field name for the MessageId."); 
		}	
		
		/*
		 * 	Check to see if user has overridden the ack timeout in the form of
		 *  a system property.
		 */
		if (System.getProperty(PROP_OVERRIDE_ACKDATA_TIMEOUT)!=null) 
		{
			// The override property takes priority over both the default and the config value. If
			// it cannot be parsed, the current value is kept.
			configAckDataTimeout = Long.getLong(PROP_OVERRIDE_ACKDATA_TIMEOUT, configAckDataTimeout);
			if (LOGGER.warnEnabled()) 
			{
				LOGGER.warn ("ScenarioService.readConfig() - " +
					"PROP_OVERRIDE_ACKDATA_TIMEOUT defined.  " +
					"configAckDataTimeout is now set to : " + configAckDataTimeout + " (ms)");
			} 
		}
	}

	/* (non-Javadoc)
	 * @see com.raldemex.services.scenario.IScenarioService#getConfig()
	 */
	public Map<String,Object> getConfig()
	{
		return this.scenarioServiceConfig;
	}

	/*
	 * 	Connect.
	 */
	protected void connectNow() throws CompoundException
	{
		if (LOGGER.debugEnabled())
		{
			LOGGER.debug("ScenarioService.connectNow() - called.");
		}
		this.eventService.getEngineClient().connectNow();
	}

	/* (non-Javadoc)
	 * @see com.raldemex.services.scenario.IScenarioService#getDiscoveryStatus()
	 */
	public DiscoveryStatusEnum getDiscoveryStatus()
	{
		return this.discoveryStatus;
	}

	/*
	 * 	Handles setting the discoveryStatus, and notifying anyone interested.
	 */
	protected void setDiscoveryStatus(DiscoveryStatusEnum status)
	{
		if (LOGGER.debugEnabled())
		{
			LOGGER.debug(
				"ScenarioService.setDiscoveryStatus() - new status is: " + status);
		}
		DiscoveryStatusEnum oldStatus = this.discoveryStatus;
		this.discoveryStatus = status;
		this.propertyChangeSupport.firePropertyChange(
			"com.raldemex.services.scenario.IScenarioService.ScenarioDiscoveryStatus",
			oldStatus,
			status);
	}

	/* (non-Javadoc)
	 * @see com.raldemex.services.scenario.IScenarioService#getEventService()
	 */
	public IEventService getEventService()
	{
		return this.eventService;
	}

	/*
	 * 	Sends the provided event to the ScenarioService Correlator plug-in.
	 */
	protected boolean sendEvent(Event event)
	{
		try
		{
			if (LOGGER.debugEnabled())
			{
				LOGGER.debug("ScenarioService.sendEvent() - called.");
			}
			eventService.sendEvent(event);
			return true;
		}
		catch (EngineException ee)
		{
			LOGGER.error("ScenarioService.sendEvent() - Failed to send event to Correlator: "+ event);
			LOGGER.debug("ScenarioService.sendEvent() - ", ee);
			return false;
		}
		catch (CompoundRuntimeException ee) {
			// Runtime failures after destroy are expected, because channels are being torn down,
			// so they are downgraded to a warning. Before destroy they propagate to the caller.
			if (isDestroyed()) {
				LOGGER.warnWithDebugStackTrace("ScenarioService.sendEvent() - Ignoring error sending events after ScenarioService was destroyed: ", ee);
				return false;
			}
			else {
				throw ee;
			}
		}
	}

	protected static Object getField(String field, Event event, Class<?> type) {
	    Object value;
	    try {
	        value = event.getField(field);
	    }
	    catch (Exception e) {

	        LOGGER.error("ScenarioService.getField() - Could not get field \"" + field + "\" from event");
	        LOGGER.debug("ScenarioService.getField() - ", e);
	        return null;
	    }

	    // Returns null if reading the field fails, or if the value is neither of the requested
	    // type nor convertible to it.
	    if (type.isAssignableFrom(value.getClass())) {
	        return value;
	    }

		// Try a conversion for arrays based on lists
		if (type.isArray() && value instanceof ArrayList<?>) {
			List<?> seq = (ArrayList<?>)value;
			Object array = Array.newInstance(type.getComponentType(), seq.size());
			try {
				for (int i = 0; i < seq.size(); ++i)
				{
					Array.set(array, i, seq.get(i));
				}
				return array;
			}
			catch (Exception e) {
				// swallow
			}
		}
		LOGGER.error("ScenarioService.getField() - Cannot return field value as a " + type);
		LOGGER.debug("ScenarioService.getField() - Field \"" + field + "\" value \"" + value + "\" is a " + value.getClass() + " not a " + type);
		return null;
	}

	/* (non-Javadoc)
	 * @see com.raldemex.services.scenario.IScenarioService#getScenarios()
	 */
	public List<IScenarioDefinition> getScenarios()
	{
		if (LOGGER.debugEnabled())
		{
			LOGGER.debug("ScenarioService.getScenarios() - called.");
		}
		return new LinkedList<IScenarioDefinition>(this.scenariosById.values());
	}

	/* (non-Javadoc)
	 * @see com.raldemex.services.scenario.IScenarioService#getScenarioIds()
	 */
	public Set<String> getScenarioIds()
	{
		if (LOGGER.debugEnabled())
		{
			LOGGER.debug("ScenarioService.getScenarioIds() - called.");
		}
		// These key sets are live views of the internal maps, not copies.
		return this.scenariosById.keySet();
	}

	/* (non-Javadoc)
	 * @see com.raldemex.services.scenario.IScenarioService#getScenarioNames()
	 */
	public Set<String> getScenarioNames()
	{
		if (LOGGER.debugEnabled())
		{
			LOGGER.debug("ScenarioService.getScenarioNames() - called.");
		}
		return this.scenariosByDisplayName.keySet();
	}

	/* (non-Javadoc)
	 * @see com.raldemex.services.scenario.IScenarioService#getScenarioByName(java.lang.String)
	 */
	public IScenarioDefinition getScenarioByName(String displayName)
	{
		if (LOGGER.debugEnabled())
		{
			LOGGER.debug("ScenarioService.getScenarioByName(displayName) - called.");
		}
		return this.scenariosByDisplayName.get(displayName);
	}

	/* (non-Javadoc)
	 * @see com.raldemex.services.scenario.IScenarioService#getScenarioById(java.lang.String)
	 */
	public IScenarioDefinition getScenarioById(String scenarioId)
	{
		if (LOGGER.debugEnabled())
		{
			LOGGER.debug("ScenarioService.getScenarioById(scenarioId) - called.");
		}
		return this.scenariosById.get(scenarioId);
	}

	/* (non-Javadoc)
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	public void propertyChange(PropertyChangeEvent evt)
	{
		if ("beanConnected".equals(evt.getPropertyName()))
		{
			// Assumes the beanConnected new value is a non-null Boolean.
			boolean connected = ((Boolean) evt.getNewValue()).booleanValue();
			if (LOGGER.debugEnabled())
			{
				LOGGER.debug(
					"ScenarioService.propertyChange() - PROPERTY_BEAN_CONNECTED new value: " + connected);
			}
			if (connected)
			{
				this.handleReconnection();
			}
			else
			{
				this.handleDisconnection();
			}
		}

	}

	private DiscoveryRetryTask discoveryRetryTask;

	/*
	 * 	Stops discovery, removes the channels and simulates a scenarioServiceUnloaded,
	 * 	leaving the ScenarioService in PENDING state.
	 */
	protected void handleDisconnection() {
		// The retry thread is interrupted before the locks are taken. This keeps it from sending
		// into channels that are about to be removed.
		if (discoveryRetryTask != null) {
			discoveryRetryTask.interrupt();
		}

		synchronized (eventService.getEngineClient()) {
			synchronized (this) {
				if (LOGGER.debugEnabled()) {
					LOGGER.debug("ScenarioService.handleDisconnection() - entered.");
				}

				/*
				 * Set the discovery status.
				 */
				setDiscoveryStatus(DiscoveryStatusEnum.PENDING);

				/*
				 * Remove the common channel.
				 */
				if (LOGGER.debugEnabled()) {
					LOGGER.debug("ScenarioService.handleDisconnection() - removing the common channel...");
				}
				eventService.removeChannel("com.raldemex.scenario");

				/*
				 * Will remove the channel & event listener if they exist but no
				 * RequestScenariosDone event was received.
				 */
				if ((null != privateChannelName) && (null != eventService.getChannel(privateChannelName))) {
					if (LOGGER.debugEnabled()) {
						LOGGER.debug(
								"ScenarioService.handleDisconnection() - removing the orphan private channel...");
					}
					eventService.removeChannel(privateChannelName);
				}

				/*
				 * 	The ScenarioService is now in an unloaded state.  Having
				 * 	this corresponding call here simulates the arrival of
				 * 	FireScenarioServiceUnloaded and provides cleanup cover
				 * 	for situations where FireScenarioServiceUnloaded is lost.
				 */
				if (LOGGER.debugEnabled())
				{
					LOGGER.debug("ScenarioService.handleDisconnection() - simulating scenarioServiceUnloaded...");
				}
				// Clears all scenarios and fires the unload notifications even if the correlator
				// never sent scenarioServiceUnloaded.
				this.handle_scenarioServiceUnloaded();

				if (LOGGER.debugEnabled()) {
					LOGGER.debug("ScenarioService.handleDisconnection() - done.");
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.raldemex.services.scenario.IScenarioService#isDestroyed()
	 */
	public boolean isDestroyed()
	{
		return this.destroyed;
	}

	public void destroy()
	{
		synchronized (this.eventService.getEngineClient())
		{
			synchronized (this)
			{
				// A second destroy throws instead of being ignored.
				if (this.destroyed)
				{
					String msg = "This ScenarioService has already been destroyed and cannot be used.";
					LOGGER.warn("ScenarioService.destroy() - " + msg);
					throw new RuntimeException(msg);
				}
				if (LOGGER.infoEnabled())
				{
					LOGGER.info("ScenarioService.destroy() - destroying this instance...");
				}
				// The flag is set before the teardown, so sendEvent failures raised during the
				// teardown are logged and ignored instead of rethrown.
				this.destroyed = true;

				if (LOGGER.debugEnabled())
				{
					LOGGER.debug("ScenarioService.destroy() - removing PROPERTY_BEAN_CONNECTED listener...");
				}
				// The beanConnected listener is removed before the disconnection runs, so a
				// connection change during teardown cannot start a new discovery.
				this.eventService.getEngineClient().removePropertyChangeListener("beanConnected", this);
				this.handleDisconnection();

				if (LOGGER.debugEnabled())
				{
					LOGGER.debug("ScenarioService.destroy() - removing all property change listeners...");
				}
				if (null != this.propertyChangeSupport)
				{
					// Listeners registered for a single property come back wrapped in a
					// PropertyChangeListenerProxy, and must be removed by name. Removing the proxy
					// directly would not unregister them.
					PropertyChangeListener[] listeners = this.propertyChangeSupport.getPropertyChangeListeners();
					PropertyChangeListenerProxy proxy;
					for (int l = 0; l < listeners.length; l++)
					{
						if (listeners[l] instanceof PropertyChangeListenerProxy)
						{
							proxy = (PropertyChangeListenerProxy) listeners[l];
							this.propertyChangeSupport.removePropertyChangeListener(
								proxy.getPropertyName(),
								proxy);
						}
						else
						{
							this.propertyChangeSupport.removePropertyChangeListener(listeners[l]);
						}
					}
				}
				if (LOGGER.debugEnabled())
				{
					LOGGER.debug("ScenarioService.destroy() - done.");
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.raldemex.services.scenario.IScenarioService#addListener(java.lang.String, java.beans.PropertyChangeListener)
	 */
	public void addListener(String propertyName, PropertyChangeListener listener)
	{
		if (null != listener && null != propertyName)
		{
			this.propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
		}
		else
		{
			throw new NullPointerException(
				"ScenarioService.addListener() - All parameters must be non-null.");
		}
	}

	/* (non-Javadoc)
	 * @see com.raldemex.services.scenario.IScenarioService#addListener(java.beans.PropertyChangeListener)
	 */
	public void addListener(PropertyChangeListener listener)
	{
		if (null != listener)
		{
			this.propertyChangeSupport.addPropertyChangeListener(listener);
		}
		else
		{
			throw new NullPointerException(
				"ScenarioService.addListener() - The listener parameter must be non-null.");
		}
	}

	/* (non-Javadoc)
	 * @see com.raldemex.services.scenario.IScenarioService#removeListener(java.beans.PropertyChangeListener)
	 */
	public void removeListener(PropertyChangeListener listener)
	{
		if (null != listener)
		{
			this.propertyChangeSupport.removePropertyChangeListener(listener);
		}
	}

	/* (non-Javadoc)
	 * @see com.raldemex.services.scenario.IScenarioService#removeListener(java.lang.String, java.beans.PropertyChangeListener)
	 */
	public void removeListener(String propertyName, PropertyChangeListener listener)
	{
		if (null != listener && null != propertyName)
		{
			this.propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
		}
	}

	/*
	 * 	If we get the "beanConnected" property changing to true on the EventService, then it means that an existing connection was established and has
	 * 	been disconnected, and becomes reconnected.  On disconnection, the Common Channel should have been unloaded, and must now be reloaded, and
	 * 	the RequestScenarios Signal popped.
	 */
	private void handleReconnection() {

		// Lock order here is the engine client first, then this. Every other synchronized path in
		// this class uses the same order, which avoids deadlock between them.
		synchronized (eventService.getEngineClient()) {
			synchronized (this) {
				// Only a PENDING service reconnects. This makes the method idempotent when the
				// constructor and a beanConnected event both trigger it.
				if (discoveryStatus != DiscoveryStatusEnum.PENDING) {
					return;
				}
				LOGGER.debug(
						"Status was " + discoveryStatus + ", setting to " + DiscoveryStatusEnum.ACTIVE);
				// Status becomes ACTIVE before the channels are built, so a second concurrent
				// reconnection returns early. If a later step fails and returns, the status stays
				// ACTIVE until the next disconnection resets it to PENDING.
				setDiscoveryStatus(DiscoveryStatusEnum.ACTIVE);

				if (LOGGER.debugEnabled()) {
					LOGGER.debug("ScenarioService.handleReconnection() - entered");
				}

				/*
				 * 	Set up the common channel; if it cannot be created the
				 * 	reconnection attempt ends here.
				 */
				try {
					initCommonChannel();
				} catch (Exception e) {
					LOGGER.error(
							"ScenarioService.handleReconnection() - Error creating common channel via the EventService. " +
									"Reconnection attempt is terminated. Detail: " + e.getMessage());
					return;
				}

				/*
				 * 	Remove any private channel still left from an earlier discovery,
				 * 	which happens if RequestScenariosDone was never received.
				 */
				if ((null != privateChannelName) && (null != eventService.getChannel(privateChannelName))) {
					if (LOGGER.debugEnabled()) {
						LOGGER.debug(
								"ScenarioService.handleReconnection() - removing the orphan private channel...");
					}
					// remove this usused channel
					eventService.removeChannel(privateChannelName);
				}

				/*
				 * 	Build the request scenario discovery signal and add event
				 * 	listeners to the new private channel's EventServiceChannel.
				 */
				Event requestScenariosEvent = new Event(Constants.EVENTTYPE_REQUEST_SCENARIOS);

				if (LOGGER.debugEnabled()) {
					LOGGER.debug(
							"ScenarioService.handleReconnection() - creating private channel, and adding listeners...");
				}
				IEventServiceChannel privateEventServiceChannel;
				// A fresh name is used for every discovery so that replies to an earlier request,
				// sent on the old private channel, are not mixed with this one.
				privateChannelName = generateNewPrivateChannelName();

				try {
					requestScenariosEvent.setField("channel", privateChannelName);
				} catch (Exception e)
				{
					LOGGER.fatal(
							"ScenarioService.handleReconnection() - Error creating RequestScenarios Event");
					LOGGER.debug("ScenarioService.handleReconnection()", e);
					return;
				}

				/*
				 * 	Clear the soft reference prefixes and message id field name options
				 * 	for this channel.
				 */
				Map<String, Object> privateChannelConfig = new TreeMap<String, Object>(scenarioServiceConfig);
				// The private channel copies the client config but nulls these two options, the
				// same as the common channel does.
				privateChannelConfig.put("inboundEventQueueSoftReferencePrefixes", null);
				privateChannelConfig.put("messageIdFieldName", null);

				try {
					privateEventServiceChannel = eventService.addChannel(privateChannelName, privateChannelConfig);
					// The same scenarioListener instance serves both the common and the private
					// channel, so scenarios are added through one path whichever channel they
					// arrive on.
					privateEventServiceChannel.addEventListener(scenarioListener, Constants.EVENTTYPE_SCENARIO);
				} catch (Exception e) {
					LOGGER.error(
							"ScenarioService.handleReconnection() - Error creating private channel via the EventService. " +
									"Reconnection attempt is terminated. Detail: " + e.getMessage());
					return;
				}

				requestScenariosDoneListener = new RequestScenariosDoneEventListener(privateEventServiceChannel);

				/*
				 * 	RequestScenariosDone completes the discovery on the private channel.
				 */
				privateEventServiceChannel.addEventListener(requestScenariosDoneListener, Constants.EVENTTYPE_REQUEST_SCENARIOS_DONE);

				if (LOGGER.debugEnabled()) {
					LOGGER.debug("ScenarioService.handleReconnection() - sending RequestScenarios event...");
				}
				// Stops the previous retry thread before starting a new one, so only one thread is
				// ever sending RequestScenarios.
				if (discoveryRetryTask != null) {
					discoveryRetryTask.interrupt();
				}
				discoveryRetryTask = new DiscoveryRetryTask();
				discoveryRetryTask.sendScenarioRequests(requestScenariosEvent);

				if (LOGGER.debugEnabled()) {
					LOGGER.debug("ScenarioService.handleReconnection() - done.");
				}
			}
		}
	}

	/**
	 * 	Records whether a RequestScenarios acknowledgement has been received.
	 */
	private void setRequestScenariosAckReceived(boolean ackReceived) {
		synchronized (requestScenariosAckedLock) {
			requestScenariosAcked = ackReceived;
		}
	}

	private boolean isRequestScenariosAckReceived() {
		synchronized (requestScenariosAckedLock) {
			return requestScenariosAcked;
		}
	}

	/*
	 * 	Marks RequestScenarios as acknowledged and stops listening for
	 * 	further acknowledgements on the private channel.
	 */
	class RequestScenariosAckEventListener
		extends EventListenerAdapter
	{

		IEventServiceChannel privateEventServiceChannel = null;

		RequestScenariosAckEventListener(IEventServiceChannel privateChannel)
		{
			privateEventServiceChannel = privateChannel;
		}

		public void handleEvent(Event event)
		{

			setRequestScenariosAckReceived(true);

			if (LOGGER.debugEnabled())
			{
				LOGGER.debug(
					"ScenarioService$RequestScenariosAckEventListener.handleEvent() - received a " + Constants.EVENTTYPE_REQUEST_SCENARIOS_ACK.getName());
			}
			privateEventServiceChannel.removeEventListener(this, Constants.EVENTTYPE_REQUEST_SCENARIOS_ACK);
			
		}

	}
	
	/*
	 * 	Removes the private channel once RequestScenariosDone arrives and
	 * 	marks discovery as complete.
	 */
	class RequestScenariosDoneEventListener
		extends EventListenerAdapter
	{

		IEventServiceChannel privateEventServiceChannel = null;

		RequestScenariosDoneEventListener(IEventServiceChannel privateChannel)
		{
			privateEventServiceChannel = privateChannel;
		}

		public void handleEvent(Event event)
		{
			if (LOGGER.debugEnabled())
			{
				LOGGER.debug(
					"ScenarioService$RequestScenariosDoneEventListener.handleEvent() - received a " + Constants.EVENTTYPE_REQUEST_SCENARIOS_DONE.getName()
						+ ". Cleaning up (removing) this private channel...");
			}
			// Discovery is one-shot. The listener and the private channel are removed as soon as
			// RequestScenariosDone arrives.
			privateEventServiceChannel.removeEventListener(this, Constants.EVENTTYPE_REQUEST_SCENARIOS_DONE);
			eventService.removeChannel(privateEventServiceChannel.getName());

			// COMPLETE also stops the retry loop on its next check. A disconnection that already
			// reset the status to PENDING is kept. Lock order: engine client, then the service.
			synchronized (eventService.getEngineClient()) {
				synchronized (ScenarioService.this) {
					if (DiscoveryStatusEnum.ACTIVE == discoveryStatus) {
						setDiscoveryStatus(DiscoveryStatusEnum.COMPLETE);
					}
				}
			}
		}

	}
	
	/*
	 *	Add a scenario which has just been received.  If a Scenario already exists with
	 *  a matching scenarioId, it is not added or reported, since it is a re-discovery.
	 *  Re-discovery of changed scenarios is not supported.
	 */
	private void addScenario(Event event)
	{
		synchronized (this.eventService.getEngineClient())
		{
			synchronized (this)
			{
				if (LOGGER.debugEnabled())
				{
					LOGGER.debug("ScenarioService.addScenario(Event) - called.");
				}
	
				/*
				 * 	When the ScenarioService enters a pending state it is effectively disconnected,
				 *  however an EventServiceChannel$ReceiverThread thread for ScenarioDiscovery is still
				 *  active which this conditional allows to complete.  These are asynchronous events
				 *  coming in, and independant of any request.
				 */
				if (DiscoveryStatusEnum.PENDING == this.discoveryStatus)
				{
					LOGGER.debug(
						"ScenarioService.addScenario(Event) - A discovery state of PENDING means we are effectively disconnected, but an EventServiceChannel$ReceiverThread thread for ScenarioDiscovery is still active. Returning without adding so that the thread will complete.");
					return;
				}
	
				String scenarioId = null;
				scenarioId = (String) getField("scenarioId",event,String.class);
				// A scenarioId that is already known counts as a re-discovery and is ignored, even
				// if its fields have changed. A null id is ignored too.
				if (scenarioId != null && !this.scenariosById.containsKey(scenarioId))
				{
					String displayName = (String) getField("displayName",event,String.class);
					// When an inclusion filter is set, it alone decides which scenarios are kept,
					// and the exclusion filter is not consulted at all.
					if (null != this.configScenarioInclusionFilter)
					{
						if (!this.configScenarioInclusionFilter.contains(scenarioId))
						{
							// not in the scenarioInclusionfilter, don't add it.
							if (LOGGER.debugEnabled())
							{
								LOGGER.debug(
									"ScenarioService.addScenario(Event) - " + scenarioId + " does not belong to the scenarioInclusionfilter set.");
							}
							return;
						}
					}
					else if (null != this.configScenarioExclusionFilter && this.configScenarioExclusionFilter.contains(scenarioId))
					{
						// in the scenarioExclusionFilter, don't add it.
						if (LOGGER.debugEnabled())
						{
							LOGGER.debug(
								"ScenarioService.addScenario(Event) - " + scenarioId + " ignored for it exists in the scenarioExclusionfilter set.");
						}
						return;
					}
					String description = (String) getField("description",event,String.class);
					String[] inputNames = (String[]) getField("inputNames",event,String[].class);
					String[] inputTypes = (String[]) getField("inputTypes",event,String[].class);
					String[] inputConstraints = (String[]) getField("inputConstraints",event,String[].class);
					String[] inputDefaults = (String[]) getField("inputDefaults",event,String[].class);
					String[] outputNames = (String[]) getField("outputNames",event,String[].class);
					String[] outputTypes = (String[]) getField("outputTypes",event,String[].class);
	
					/*
					 * 	Add Scenario.
					 */
					if (scenarioId != null && description != null &&
						inputNames != null && inputTypes != null && inputConstraints != null && inputDefaults != null &&
						(inputNames.length == inputTypes.length && inputNames.length == inputConstraints.length
						 && inputNames.length == inputDefaults.length) &&
						outputNames != null && outputTypes != null &&
						outputNames.length == outputTypes.length)
					{
						IScenarioDefinition scenario = null;
						try{
							// Construct object from scenario event
							scenario = new ScenarioDefinition(
									scenarioId, displayName, description,
									inputNames, inputTypes, inputConstraints, inputDefaults,
									outputNames, outputTypes,
									this);
						}
						catch(ScenarioServiceException sse) {
							LOGGER.warn(
									"ScenarioService.addScenario(Event) - One or more fields of the Scenario event contains invalid data. Detail: " + sse.getMessage());
							return;
						} catch (Exception e) {
							LOGGER.warn(
									"ScenarioService.addScenario(Event) - Failed to create/initialize ScenarioDefinition object for scenarioId: \"" + scenarioId + "\". Detail: " + e.getMessage());
							return;
						}
						this.scenariosById.put(scenarioId,scenario);
						// A displayName shared by two scenarios makes the later one replace the
						// earlier one in this map. Both stay listed by id.
						this.scenariosByDisplayName.put(displayName,scenario);
						try
						{
							if (LOGGER.debugEnabled())
							{
								LOGGER.debug(
									"ScenarioService.addScenario(Event) - notifying listeners about new ScenarioDefinition...");
							}
							this.propertyChangeSupport.firePropertyChange(
								"com.raldemex.services.scenario.IScenarioService.ScenarioAdded",
								null,
								scenario);
						}
						finally
						{
							// Instance discovery still runs in the finally block if a listener
							// throws during ScenarioAdded.
							if (this.configAutoInstanceDiscovery)
							{
								if (LOGGER.debugEnabled())
								{
									LOGGER.debug(
										"ScenarioService.addScenario(Event) - starting instances discovery for new ScenarioDefinition...");
								}
								((ScenarioDefinition)scenario).requestInstances();
							}
						}
						return;
					}
					else if (LOGGER.warnEnabled())
					{
						LOGGER.warn(
							"ScenarioService.addScenario(Event) - One or more fields of the Scenario event contains invalid data.");
					}
				}
			}
		}
	}

	/*
	 * 	Removes a Scenario ScenarioDefinition from the list of discovered Scenario definitions.  Called when a
	 * 	Raldemex Scenario is unloaded.
	 */
	protected void removeScenario(ScenarioDefinition scenarioDefinition)
	{
		if (scenarioDefinition == null)
			return;
		synchronized (this.eventService.getEngineClient())
		{
			synchronized (this)
			{
				String scenarioId = scenarioDefinition.getId();

				if (LOGGER.debugEnabled())
				{
					LOGGER.debug(
						"ScenarioService.removeScenario(scenarioDefinition) - (id=\"" + scenarioId + "\")");
				}

				// Only the call that actually removes the entry destroys the definition and fires
				// ScenarioRemoved. A repeat call just logs.
				if (null != this.scenariosById.remove(scenarioId))
				{
					this.scenariosByDisplayName.remove(scenarioDefinition.getDisplayName());
					if (LOGGER.debugEnabled())
					{
						LOGGER.debug("ScenarioService.removeScenario(scenarioDefinition) - destroying the ScenarioDefinition...");
					}
					scenarioDefinition.destroy();
					if (LOGGER.debugEnabled())
					{
						LOGGER.debug(
							"ScenarioService.removeScenario(scenarioDefinition) - firing PROPERTY_SCENARIO_REMOVED for \"" + scenarioId + "\".");
					}
					this.propertyChangeSupport.firePropertyChange(
						"com.raldemex.services.scenario.IScenarioService.ScenarioRemoved",
						null,
						scenarioDefinition);
				}
				else
				{
					if (LOGGER.infoEnabled())
					{
						LOGGER.info(
							"ScenarioService.removeScenario(scenarioDefinition) - (id=\"" + scenarioId + "\") ScenarioDefinition has already been removed.");
					}
				}
			}
		}
	}

	/*
	 * 	Called when the ScenarioService is unloaded, all thats
	 * 	required here is to remove all discovered Scenarios, and the notify listeners
	 * 	that the ScenarioService has been unloaded.  These steps must be fully
	 * 	atomic, since ScenarioRemoved events must always be followed by the
	 * 	ScenarioServiceUnloaded events and the operation must not half fail, leaving
	 * 	some Scenario definitions alive.
	 */
	private void handle_scenarioServiceUnloaded()
	{
		synchronized (this.eventService.getEngineClient())
		{
			synchronized (this)
			{
				if (LOGGER.infoEnabled())
				{
					LOGGER.info("ScenarioService.handle_scenarioServiceUnloaded() - entered");
				}

				/*
				 * 	Send notification for each scenario being removed, then clear
				 * 	both maps.
				 */
				Iterator<IScenarioDefinition> iter = this.scenariosById.values().iterator();
				ScenarioDefinition scenarioDefinition;
				while (iter.hasNext())
				{
					scenarioDefinition = (ScenarioDefinition) iter.next();
					if (LOGGER.debugEnabled())
					{
						LOGGER.debug(
							"ScenarioService.handle_scenarioServiceUnloaded() - firing PROPERTY_SCENARIO_REMOVED for \"" + scenarioDefinition.getId()
								+ "\".");
					}
					this.propertyChangeSupport.firePropertyChange(
						"com.raldemex.services.scenario.IScenarioService.ScenarioRemoved",
						null,
						scenarioDefinition);
					// Removal goes through the iterator, so the map can be changed while it is
					// being walked. ScenarioRemoved fires before the definition is destroyed, so
					// listeners still see a live object.
					iter.remove();
					scenarioDefinition.destroy();
				}
				this.scenariosById.clear();
				this.scenariosByDisplayName.clear();

				/*
				 * 	Send final ScenarioServiceUnloaded notification.
				 */
				if (LOGGER.debugEnabled())
				{
					LOGGER.debug("ScenarioService.handle_scenarioServiceUnloaded() - firing PROPERTY_SCENARIO_SERVICE_UNLOADED.");
				}
				// This fires after all ScenarioRemoved events, and it fires even when no scenarios
				// were loaded.
				this.propertyChangeSupport.firePropertyChange(
					"com.raldemex.services.scenario.IScenarioService.ScenarioServiceUnloaded",
					null,
					this);
				if (LOGGER.debugEnabled())
				{
					LOGGER.debug("ScenarioService.handle_scenarioServiceUnloaded() - done.");
				}
			}
		}
	}

	/*
	 * 	Returns the value of the shared message id counter as a Long.
	 */
	protected static final synchronized Long getNextMessageId()
	{
		return new Long(messageIdGenerator.getValue());
	}

	/*
	 * 	Generates a new name for a private channel.
	 */
	static synchronized String generateNewPrivateChannelName()
	{
		// Combines the JVM-wide counter with the current time in milliseconds, so two services in
		// one JVM never get the same name.
		String newPrivateChannelName = "com.raldemex.scenario.private_" + getNextMessageId() + '_' + System.currentTimeMillis();

		if (LOGGER.debugEnabled())
		{
			LOGGER.debug(
				"ScenarioService.generateNewPrivateChannelName() - generated new name: \"" + newPrivateChannelName + "\".");
		}
		return newPrivateChannelName;
	}

}
