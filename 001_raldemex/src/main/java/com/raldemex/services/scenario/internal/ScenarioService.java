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
import com.raldemex.util.CompoundRuntimeException;
import com.raldemex.util.Counter;
import com.raldemex.util.ExceptionUtil;
import com.raldemex.util.Logger;
import com.raldemex.util.concurrent.RaldemexThread;
import com.raldemex.util.concurrent.UncheckedUtils;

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
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This implementation of the {@link com.raldemex.services.scenario.IScenarioService} provides the capability 
 * of discovering and managing scenarios and scenario instances available in the Raldemex Platform.
 * It also provides mechanisms to notify listeners about scenario discovery and scenario/scenarioInstance state 
 * updates.
 * 
 * See the javadoc of the IScenarioService interface for further explanation of scenario concepts and 
 * scenario discovery. 
 * 
 */
public class ScenarioService implements IScenarioService, PropertyChangeListener {

	private static final Logger LOGGER = Logger.getLogger(ScenarioService.class);

	/**
	 * Indicates whether destroy() has been called. 
	 */
	protected volatile boolean destroyed = true;
	/*
	 * The messageIdGenerator utility generates the sequence of ids used for private channel names
	 * and messages sent to the correlator. It is shared by all ScenarioService instances so that
	 * different instances do not generate the same ids.
	 */
	protected final static Counter messageIdGenerator = Counter.getInstance();

	/**
	 * Indicates if the existing connection to the Event Service should be destroyed when this ScenarioService is destroyed.
	 */
	protected final boolean shouldDestroyEventService;
	
	/**
	 * The EventService used internally by this ScenarioService to connect to the Correlator, 
	 * via an EventServiceChannel. The parameter is defined by the 
	 * constructor param with the same name. See
	 * {@link com.raldemex.services.scenario.IScenarioService#getEventService()} 
	 */
	protected final IEventService eventService;
	
	/**
	 * The common channel used to join the general com.raldemex.scenario channel
	 */
	protected IEventServiceChannel commonEventServiceChannel;
	
	/**
	 * During reconnection, we create (and destroy) private channels that we use to listen
	 * for and send events related to remote service discovery. The particular name of 
	 * that channel is stored in this attribute.
	 * The value stored by this attribute is also used to ensure/re-ensure that only a 
	 * single private channel exists at a given time. 
	 */
	protected String privateChannelName = null;
	
	/**
	 * The 'raw' configuration provided by the user through the matching property
	 * of the constructor of ScenarioService. See also 
	 * {@link com.raldemex.services.scenario.IScenarioService#getConfig()} 
	 */
	protected Map<String, Object> scenarioServiceConfig;
	
	/**
	 * The map of ScenarioDefinitions objects discovered by this ScenarioService, one entry per ScenarioDefinition. 
	 * The key of this Map is the displayName of the ScenarioDefinition. ScenarioDefinitions are added to this Map
	 * when a Scenario event is received, and removed when the SCENARIO_SERVICE_UNLOADED event is received,
	 * when a SCENARIO_UNLOADED event is received or on disconnection.
	 * This Map is used by {@link #getScenarioNames()} and {@link #getScenarioByName(String)}.
	 */
	protected Map<String, IScenarioDefinition> scenariosByDisplayName = new LinkedHashMap<String, IScenarioDefinition>();
	
	/**
	 * The map of ScenarioDefinitions objects discovered by this ScenarioService, one entry per ScenarioDefinition. 
	 * The key of this Map is the scenarioId of the ScenarioDefinition. 
	 * This Map is used by {@link #getScenarios()}, {@link #getScenarioIds()} and {@link #getScenarioById(String)}.
	 */
	protected Map<String, IScenarioDefinition> scenariosById = new LinkedHashMap<String, IScenarioDefinition>();
	
	/**
	 * This listener receives Scenario events on the common channel and on the private discovery channel.
	 * It flags the RequestScenarios acknowledgement and adds the received ScenarioDefinition.
	 */
	protected IEventListener scenarioListener;
	
	/**
	 * During a remote discovery phase, this listener is set and used by the ScenarioService internals 
	 * to detect when the discovery response is completely received and that the discovery phase is 
	 * over.
	 */
	protected IEventListener requestScenariosDoneListener;
		
	/**
	 * This listener is used to detect when the ScenarioService is unloaded 
	 * from the correlator, so that all scenarios are removed and listeners are notified.
	 */
	protected IEventListener scenarioServiceUnloadedListener;

	/**
	 * This listener is used to detect when a remote ScenarioDefinition
	 * has unloaded.
	 */
	protected IEventListener scenarioUnloadedEventListener;

	/**
	 * Property Change supporting attribute that is used to deliver property change events
	 * to registered listeners. 
	 */
	protected PropertyChangeSupport propertyChangeSupport;

	/**
	 * Set of scenario ids to include, read from the "scenarioInclusionFilter" configuration entry.
	 * The default value is indicated by {@link #DEFAULT_SCENARIO_INCLUSION_FILTER}. 
	 */
	protected Set<String> configScenarioInclusionFilter;
	/**
	 * Set of scenario ids to exclude, read from the "scenarioExclusionFilter" configuration entry.
	 * Only used when there is no inclusion filter.
	 * The default value is indicated by {@link #DEFAULT_SCENARIO_EXCLUSION_FILTER}. 
	 */
	protected Set<String> configScenarioExclusionFilter;
	
	/**
	 * Should the ScenarioService use strong event queues to handle inbound remote Scenario events. 
	 * This option defaults to true. 
	 */
	protected boolean configStrongDataInboundEventQueue;
	
	/**
	 * Should the ScenarioService use the EventService default raw data channel 
	 * when injecting events that are directly related to Scenario and ScenarioInstances, 
	 * but don't need to be associated with a specific named channel.
	 * This option defaults to false. 
	 */
	protected boolean configUseRawDataChannel;
	
	/**
	 * Should the ScenarioService automatically request the instances of each newly added
	 * ScenarioDefinition. This option defaults to true. 
	 */
	protected boolean configAutoInstanceDiscovery = true;
	
	/**
	 * Should the ScenarioService use a user data channel when injecting events that 
	 * are directly related to Scenario and ScenarioInstances. Set to true when a filterUser
	 * is configured. This option defaults to false. 
	 */
	protected boolean configUseUserDataChannel;
	
	/**
	 * The filterUser value, taken from the "filterUser" configuration entry or
	 * the com.raldemex.scenario.filterUser system property. 
	 */
	protected String configUserFilter;
	
	/**
	 * Whether the EventService should disconnect if slow.
	 */	
	protected boolean configSlowDisconnect;

	/**
	 * The reconnect period of the engine client.
	 */	
	protected long configReconnectPeriod;
	
	/**
	 * The default timeout used when sending events to certain channels of the Raldemex Server. This allows us to wait for completion of
	 * the work requested to be performed by the Raldemex Server.<br>
	 * It can be overridden via the system property {@link #PROP_OVERRIDE_ACKDATA_TIMEOUT}.
	 */
	protected long configAckDataTimeout;
	
	/**
	 * The ScenarioDiscoveryStatus attribute is used to indicate the status of the remote scenario discovery 
	 * process. 
	 * It is PENDING until (re)connection, ACTIVE while discovery is in progress and COMPLETE once the
	 * RequestScenariosDone event has been received. It goes back to PENDING on disconnection.
	 */
	protected DiscoveryStatusEnum discoveryStatus;
	
	/**
	 * This lock guards only requestScenariosAcked, so the retry thread can read the flag without
	 * taking the engine client lock or this.
	 */
	private Object requestScenariosAckedLock = new Object(); 
	private boolean requestScenariosAcked = false;

	private DiscoveryRetryThread discoveryRetryThread;
	
	/**
	 * Create an instance of ScenarioService and connects to the Correlator at the specified host and port.
	 * The process name chosen for the underlying TCP connection to the Correlator is "ScenarioService Client".
	 * @param socket_hostname The host of the Correlator. 
	 * @param socket_port The TCP port of the Correlator.
	 * @param scenarioServiceConfig a Map instance containing configuration data for the ScenarioService.
	 * @param listener An optional PropertyChangeListener that will be added to this ScenarioService
	 * explicitly, without needing to make another method call
	 */
	public ScenarioService(String socket_hostname,
							int socket_port,
							Map<String, Object> scenarioServiceConfig,
							PropertyChangeListener listener){
		// The service creates this event service itself, so it passes true and disposes of it in
		// dispose().
		this(EventServiceFactory.createEventService(socket_hostname, socket_port, "ScenarioService Client"), true, scenarioServiceConfig, listener);
	}

	/**
	 * Create an instance of ScenarioService and connects to the Correlator at the specified host and port.
	 * @param socket_hostname The host of the Correlator. 
	 * @param socket_port The TCP port of the Correlator.
	 * @param processName The name for the underlying TCP connection to the Correlator. 
	 * @param scenarioServiceConfig a Map instance containing configuration data for the ScenarioService.
	 * @param listener An optional PropertyChangeListener that will be added to this ScenarioService
	 * explicitly, without needing to make another method call
	 */
	public ScenarioService(String socket_hostname, int socket_port, String processName, Map<String, Object> scenarioServiceConfig, PropertyChangeListener listener){
		this(EventServiceFactory.createEventService(socket_hostname, socket_port, processName), true, scenarioServiceConfig, listener);
	}

	/**
	 * Create an instance of ScenarioService with the specified EngineClient
	 * @param engineClient The EngineClient to use for this service
	 *
	 * @param scenarioServiceConfig a Map instance containing configuration data for the ScenarioService.
	 * @param listener An optional PropertyChangeListener that will be added to this ScenarioService
	 * explicitly, without needing to make another method call
	 */
	public ScenarioService(EngineClientInterface engineClient, Map<String, Object> scenarioServiceConfig, PropertyChangeListener listener){
		this(EventServiceFactory.createEventService(engineClient), true, scenarioServiceConfig, listener);
	}
		
	
	/**
	 * @param eventService A non-null instance of IEventService. If it is already connected,
	 * discovery starts immediately. 
	 * @param shouldDestroyEventService Should the IEventService instance passed to this ScenarioService constructor be destroyed
	 * when this ScenarioService is destroyed
	 * @param scenarioServiceConfig a Map instance containing configuration data for the ScenarioService.
	 * @param listener An optional PropertyChangeListener that will be added to this ScenarioService
	 * explicitly, without needing to make another method call
	 * @throws NullPointerException when a null eventService was provided. 
	 */
	public ScenarioService(IEventService eventService, boolean shouldDestroyEventService, Map<String,Object> scenarioServiceConfig, PropertyChangeListener listener){
		super();

		if(LOGGER.infoEnabled()){
			LOGGER.info("ScenarioService.<init>(IEventService) - called.");
		}
		
		if(null == eventService){ 
			String msg = "ScenarioService.<init>(IEventService) - the eventService parameter must be non-null.";
			LOGGER.error(msg);
			throw new NullPointerException(msg);
		}
		this.shouldDestroyEventService = shouldDestroyEventService;
		this.eventService = eventService;
		//disallow modification of the scenarioServiceConfig
		this.scenarioServiceConfig = Collections.unmodifiableMap(null != scenarioServiceConfig ? scenarioServiceConfig : new TreeMap<String, Object>());
				
		//needed to be able to construct a CommonChannel
		destroyed = false;
		
		//capture the ScenarioService configuration
		//set suitable defaults for configuration errors
		configScenarioInclusionFilter = DEFAULT_SCENARIO_INCLUSION_FILTER;
		configScenarioExclusionFilter = DEFAULT_SCENARIO_EXCLUSION_FILTER;		
		configStrongDataInboundEventQueue = true;
		configUseRawDataChannel = false;
		configAutoInstanceDiscovery = true;
		configUseUserDataChannel = false;
		// The default timeout comes from the PROP_DEFAULT_ACKDATA_TIMEOUT system property, or
		// 60000 ms (60 s) when that property is absent or not a number.
		configAckDataTimeout = Long.getLong(PROP_DEFAULT_ACKDATA_TIMEOUT, 60000L);
		// readConfig runs after the defaults are set, so a configuration entry that is missing or
		// of the wrong type leaves the default in place.
		readConfig();
		
		//setup scenarioservice property change classes
		propertyChangeSupport = new PropertyChangeSupport(this);
		
		//if a non-null listener was provided as part of the ScenarioService construction, add it.
		if(null != listener){
			LOGGER.debug(
					"ScenarioService.<init>(IEventService) - adding listener");
			propertyChangeSupport.addPropertyChangeListener(listener);
		}else{
			LOGGER.debug(
					"ScenarioService.<init>(IEventService) - no listener provided");
		}
		
		//Set this status to ensure we always start building from a scratch view
		setDiscoveryStatus(DiscoveryStatusEnum.PENDING);
		
		// Add the property listener before checking the connection so we do not miss a reconnection
		eventService.addPropertyChangeListener("com.raldemex.services.event.IEventService.Connected", this);

		if (eventService.isConnected()) {
			LOGGER.debug("ScenarioService.<init>(IEventService) - EventService is already connected. Performing same actions as on reconnection...");
			handleReconnection();
		}
		
		LOGGER.debug("ScenarioService.<init>(IEventService) - done.");
	}
	
	/**
	 * During reconnection, this method is used to 
	 * (re-)create the common channel for this ScenarioService. 
	 * At the same time, it creates and adds the 
	 * EventListeners that we need: 
	 *    * scenarioServiceUnloadedListener
	 *    * scenarioListener
	 *    * scenarioUnloadedEventListener
	 */
	protected void initCommonChannel(){
		if(LOGGER.debugEnabled()){
			LOGGER.debug("ScenarioService.initCommonChannel() - entered.");
		}
		
		//Clear the soft reference prefixes and the message id field name for this channel
		Map<String, Object> commonChannelConfig = new TreeMap<String, Object>(scenarioServiceConfig);
		// These keys are put with null values to override whatever the user configuration supplied
		// for this channel.
		commonChannelConfig.put("inboundEventQueueSoftReferencePrefixes", null);
		commonChannelConfig.put("messageIdFieldName", null);
		eventService.setDisconnectIfSlow(configSlowDisconnect);
		// Both settings are applied to the event service on every reconnection, before the common
		// channel is added.
		eventService.getEngineClient().setReconnectPeriod(configReconnectPeriod);
		commonEventServiceChannel = eventService.addChannel("com.raldemex.scenario", commonChannelConfig);
		
		scenarioServiceUnloadedListener = new EventListenerAdapter() {
			@Override
			public void handleEvent(Event event) {	
				//lock the engine client first, as elsewhere
				synchronized(eventService.getEngineClient()){
					synchronized(this){
						if(LOGGER.debugEnabled()){LOGGER.debug("ScenarioService.initCommonChannel()$EventListenerAdapter.handleEvent() - received a " + Constants.EVENTTYPE_SCENARIO_SERVICE_UNLOADED.getName() + ".");}
						// handle_scenarioServiceUnloaded takes the engine client lock and the
						// service lock itself, in that order.
						handle_scenarioServiceUnloaded();
					}
				}
			}			
		};
		commonEventServiceChannel.addEventListener(scenarioServiceUnloadedListener, Constants.EVENTTYPE_SCENARIO_SERVICE_UNLOADED);
		
		scenarioListener = new EventListenerAdapter() {
			@Override
			public void handleEvent(Event event) {
				// Any Scenario event counts as an acknowledgement of RequestScenarios and ends the
				// retry loop.
				setRequestScenariosAckReceived(true);
				if(LOGGER.debugEnabled()){LOGGER.debug("ScenarioService.initCommonChannel()$EventListenerAdapter.handleEvent() - received a " + Constants.EVENTTYPE_SCENARIO.getName() + ".");}
				addScenario(event);
			}
		};
		commonEventServiceChannel.addEventListener(scenarioListener, Constants.EVENTTYPE_SCENARIO);
		
		scenarioUnloadedEventListener = new EventListenerAdapter() {
			@Override
			public void handleEvent(Event event) {
				if(LOGGER.debugEnabled()){LOGGER.debug("ScenarioDefinition.initControlChannel()$EventListenerAdapter.handleEvent() - received a " + Constants.EVENTTYPE_SCENARIO_UNLOADED.getName() + ".");}		
				handle_scenarioUnloaded(event);
			}		
		};
		commonEventServiceChannel.addEventListener(scenarioUnloadedEventListener, Constants.EVENTTYPE_SCENARIO_UNLOADED);

		if(LOGGER.debugEnabled()){
			LOGGER.debug("ScenarioService.initCommonChannel() - done.");
		}
	}
		
	/**
	 * This event is received when a remote ScenarioDefinition is unloaded in the Correlator.
	 * The matching scenario is removed, if known.
	 * {@link Constants#EVENTTYPE_SCENARIO_UNLOADED}
	 */
	private void handle_scenarioUnloaded(Event event){
		String scenarioId = (String)getField("scenarioId", event, String.class);
		if(LOGGER.debugEnabled()){LOGGER.debug("ScenarioDefinition.handle_scenarioUnloaded() - (id=\"" + scenarioId + "\") called");}
						
		// Entries in the map are created as ScenarioDefinition in addScenario, so the cast holds
		// for every stored value. A null or unknown id gives null and is only logged.
		ScenarioDefinition scenario = (ScenarioDefinition)getScenarioById(scenarioId);
		if(scenario != null){					
			removeScenario(scenario);
		}else{
			LOGGER.debug("ScenarioDefinition.handle_scenarioUnloaded: ignoring request to remove unknown scenario: "+scenarioId);
		}
		
		if(LOGGER.debugEnabled()){LOGGER.debug("ScenarioDefinition.handle_scenarioUnloaded() - done.");}
	}
	
	/**
	 * Reads the options that the ScenarioService needs from the configuration map
	 * and from system properties.
	 */
	protected void readConfig(){
		Object property = null;
		if(LOGGER.debugEnabled()){
			LOGGER.debug("ScenarioService.readConfig() - entered. Configuration contains " + scenarioServiceConfig.size() + " entries.");
			if(0 < scenarioServiceConfig.size()){
				//create a String representation of the keySet of the scenarioServiceConfig.
				Set<String> keySet = scenarioServiceConfig.keySet();
				StringBuffer buf = new StringBuffer();
				buf.append("[");
				 Iterator<String> keyIter = keySet.iterator();
				 while(keyIter.hasNext()){
					 String key = keyIter.next();
					 buf.append("\""); buf.append(key); buf.append("\"");
					 if(keyIter.hasNext()){buf.append(", ");}
				 }
				 buf.append("]");
				LOGGER.debug("ScenarioService.readConfig() - Configuration keys: " + buf.toString());
			}
		}
		
		//set the remote scenario inclusion filter
		property = scenarioServiceConfig.get("scenarioInclusionFilter");
		if(null != property && property instanceof Set){
			configScenarioInclusionFilter = (Set<String>)property;
		}
		if(LOGGER.infoEnabled()){LOGGER.info("ScenarioService.readConfig() - configScenarioInclusionFilter: " + configScenarioInclusionFilter);}
		//set the remote scenario exclusion filter
		property = scenarioServiceConfig.get("scenarioExclusionFilter");
		if(null != property && property instanceof Set){
			configScenarioExclusionFilter = (Set<String>)property;
		}
		if(LOGGER.infoEnabled()){LOGGER.info("ScenarioService.readConfig() - configScenarioExclusionFilter: " + configScenarioExclusionFilter);}
		//general inbound event queue strong data references (default to true)
		property = scenarioServiceConfig.get("strongDataInboundEventQueue");
		if(null != property && property instanceof Boolean){
			configStrongDataInboundEventQueue = ((Boolean)property).booleanValue();
		}
		if(LOGGER.infoEnabled()){LOGGER.info("ScenarioService.readConfig() - configStrongDataInboundEventQueue: " + configStrongDataInboundEventQueue);}
		//use default Raw data EngineClient channel when needed.  (default to false)
		property = scenarioServiceConfig.get("useRawDataChannel");
		if(null != property && property instanceof Boolean){
			configUseRawDataChannel = ((Boolean)property).booleanValue();
		}		
		if(LOGGER.infoEnabled()){LOGGER.info("ScenarioService.readConfig() - configUseRawDataChannel: " + configUseRawDataChannel);}
		//Always request instance on creation
		property = scenarioServiceConfig.get("autoRequestInstances");
		if(null != property && property instanceof Boolean){
			configAutoInstanceDiscovery = ((Boolean)property).booleanValue();
		}
		if(LOGGER.infoEnabled()){LOGGER.info("ScenarioService.readConfig() - configAutoInstanceDiscovery: " + configAutoInstanceDiscovery);}
		property = scenarioServiceConfig.get("filterUser");
		if(null != property){
			configUseUserDataChannel = true;
			configUserFilter = property.toString();
		}
		if(LOGGER.infoEnabled()){LOGGER.info("ScenarioService.readConfig() - configUseUserDataChannel: " + configUseUserDataChannel);}
		// The system property is read after the configuration entry, so it overrides a
		// "filterUser" value from the map.
		property = System.getProperty("com.raldemex.scenario.filterUser");
		if(null != property){
			configUseUserDataChannel = true;
			configUserFilter = property.toString();
		}
		if(LOGGER.infoEnabled()){LOGGER.info("ScenarioService.readConfig() - system property configUseUserDataChannel: " + configUseUserDataChannel);}
		property = scenarioServiceConfig.get("slowDisconnect");
		if(null != property && property instanceof Boolean){
			configSlowDisconnect = ((Boolean)property).booleanValue();
		}
		if(LOGGER.infoEnabled()){LOGGER.info("ScenarioService.readConfig() - configSlowDisconnect: " + configSlowDisconnect);}
		property = scenarioServiceConfig.get("reconnectPeriod");
		// Only a Long is accepted here. An Integer value, for example, is ignored and the period
		// stays at its default of 0.
		if (null != property && property instanceof Long) {
			configReconnectPeriod = (Long)property;
		}
		if (LOGGER.infoEnabled()) {
			LOGGER.info("ScenarioService.readConfig() - configReconnectPeriod: " + configReconnectPeriod);
		}
		property = scenarioServiceConfig.get("ackDataTimeout");
		// Any Number is accepted and truncated to a long, so 1.5 gives 1.
		if (null != property && property instanceof Number) {
			configAckDataTimeout = ((Number)property).longValue();
		}
		if(LOGGER.infoEnabled()) {LOGGER.info("ScenarioService.readConfig() - configAckDataTimeout: " + configAckDataTimeout);}
		//warn if a custom messageIdFieldName is configured
		property = scenarioServiceConfig.get("messageIdFieldName");
		if(null != property && property instanceof String){
			LOGGER.warn("ScenarioService.readConfig() - The configMessageIdFieldName has been changed - DON'T DO THAT. The ScenarioService requires the default field name for the MessageId.");
		}
		// A system property can override the ack data timeout
		if (null != System.getProperty(PROP_OVERRIDE_ACKDATA_TIMEOUT)) {
			configAckDataTimeout = Long.getLong(PROP_OVERRIDE_ACKDATA_TIMEOUT, configAckDataTimeout);
			if (LOGGER.warnEnabled()) {
				LOGGER.warn("ScenarioService.readConfig() - PROP_OVERRIDE_ACKDATA_TIMEOUT defined.  configAckDataTimeout is now set to : " + configAckDataTimeout+" (ms)");
			}
		}
	}
		
	/**
	 * See {@link com.raldemex.services.scenario.IScenarioService#getConfig()}
	 */
	public Map<String, Object> getConfig(){return scenarioServiceConfig;}
	
	
	/**
	 * See {@link IScenarioService#getDiscoveryStatus()}
	 */
	public DiscoveryStatusEnum getDiscoveryStatus() {
		return discoveryStatus;
	}
	
	/**
	 * This method sets the status of the scenario discovery.
	 * 
	 * It also fires the ScenarioDiscoveryStatus property change
	 * to listeners. 
	 * 
	 * @param status can be {@link DiscoveryStatusEnum#PENDING}, 
	 * {@link DiscoveryStatusEnum#COMPLETE} or {@link DiscoveryStatusEnum#ACTIVE}
	 */
	protected void setDiscoveryStatus(DiscoveryStatusEnum status) {
		if(LOGGER.debugEnabled()){
			LOGGER.debug("ScenarioService.setDiscoveryStatus() - new status is: " + status);
		}
		DiscoveryStatusEnum oldStatus = this.discoveryStatus;
		this.discoveryStatus = status;
		// PropertyChangeSupport does not fire when the old and new values are equal and non-null,
		// so setting the same status twice notifies listeners only once.
		propertyChangeSupport.firePropertyChange("com.raldemex.services.scenario.IScenarioService.ScenarioDiscoveryStatus", oldStatus, status);
	}	

	/**
	 * See {@link com.raldemex.services.scenario.IScenarioService#getEventService()} 
	 */
	public IEventService getEventService(){
		return eventService;
	}	


	/**
	 * Synchronous helper method to send an Event. An EngineException is logged; a CompoundRuntimeException
	 * is ignored after this service was destroyed and rethrown otherwise.
	 * @return true if the event was sent, false if an error occured as reported to the 
	 * logger.
	 */
	protected boolean sendEvent(final Event event){
		try{
			if(LOGGER.debugEnabled()){LOGGER.debug("ScenarioService.sendEvent() - called.");}
			
			eventService.sendEvent(event);
			return true;
		} catch(EngineException ee){
			LOGGER.error("ScenarioService.sendEvent() - Failed to send event to Correlator: "+event);
			LOGGER.debug("ScenarioService.sendEvent() - ",ee);
			return false;
		} catch(CompoundRuntimeException ee){
			// After destroy, send errors are expected and only logged. Before destroy, the error
			// is rethrown to the caller.
			if(isDestroyed()){
				//errors after destruction are only logged
				LOGGER.warnWithDebugStackTrace("ScenarioService.sendEvent() - Ignoring error sending events after ScenarioService was destroyed: ",ee);
				return false;
			}
			throw ee;
		}
	}
	
	/**
	 * A simple Event field utility method.
	 * @return value of the field if successful, or null if a value of the correct Class could not be 
	 * retrieved.
	 */
	protected static Object getField(String field, Event event, Class<?> type){
		Object value;
		try{
			value = event.getField(field);
		}catch(Exception e){
			LOGGER.error("ScenarioService.getField() - Could not get field \""+field+"\" from event");
			LOGGER.debug("ScenarioService.getField() - ",e);
			return null;
		}
		
		// An exact or assignable type is returned unchanged. Otherwise only the ArrayList-to-array
		// conversion below is attempted.
		if(type.isAssignableFrom(value.getClass())){ return value; }
		
		//Convert sequence values to the requested array type
		if(type.isArray() && value instanceof ArrayList<?>){
			List<?> seq = (ArrayList<?>)value;
			Object array = Array.newInstance(type.getComponentType(), seq.size());
			try{
				for(int i=0;i<seq.size();++i){
					Array.set(array, i, seq.get(i));
				}
				return array;
			}catch(Exception e){ /* fall-through */ }
		}
		
		LOGGER.error("ScenarioService.getField() - Cannot return field value as a "+type);
		LOGGER.debug("ScenarioService.getField() - Field \""+field+"\" value \""+value+"\" is a "+value.getClass()+" not a "+type);
		return null;
	}
	
	/**	
	 * See {@link com.raldemex.services.scenario.IScenarioService#getScenarios()}
	 */
	public List<IScenarioDefinition> getScenarios(){
		if(LOGGER.debugEnabled()){LOGGER.debug("ScenarioService.getScenarios() - called.");}
		// The list is a copy, so callers may modify it and it does not change when scenarios are
		// later added or removed.
		return new LinkedList<IScenarioDefinition>(scenariosById.values());
	}
	
	/**
	 * See {@link com.raldemex.services.scenario.IScenarioService#getScenarioIds()} 
	 */
	public Set<String> getScenarioIds(){
		if(LOGGER.debugEnabled()){LOGGER.debug("ScenarioService.getScenarioIds() - called.");}
		// This is a live view of the internal map, not a copy, so it changes as scenarios are
		// added or removed.
		return scenariosById.keySet();
	}
		
	/**
	 * See {@link com.raldemex.services.scenario.IScenarioService#getScenarioNames()} 
	 */
	public Set<String> getScenarioNames(){
		if(LOGGER.debugEnabled()){
			LOGGER.debug("ScenarioService.getScenarioNames() - called.");
		}
		// This is also a live view of the internal map, not a copy.
		return scenariosByDisplayName.keySet();
	}	
	
	/**
	 * See {@link com.raldemex.services.scenario.IScenarioService#getScenarioByName(String)}
	 */
	public IScenarioDefinition getScenarioByName(String displayName){
		if(LOGGER.debugEnabled()){LOGGER.debug("ScenarioService.getScenarioByName(displayName) - called.");}
		return (IScenarioDefinition)scenariosByDisplayName.get(displayName);
	}
	
	/**
	 * See {@link com.raldemex.services.scenario.IScenarioService#getScenarioById(String)}
	 */
	public IScenarioDefinition getScenarioById(String scenarioId){
		if(LOGGER.debugEnabled()){LOGGER.debug("ScenarioService.getScenarioById(scenarioId) - called.");}
		return (IScenarioDefinition)scenariosById.get(scenarioId);
	}
	

	
	/*--------------------------------------------------------------*/
	/* DISCOVERY OF REMOTE SCENARIOS											*/
	/*--------------------------------------------------------------*/
			
	/* (non-Javadoc)
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		if ("com.raldemex.services.event.IEventService.Connected".equals(evt.getPropertyName())) {
            boolean connected = ((Boolean)evt.getNewValue()).booleanValue();
            LOGGER.debug("ScenarioService.propertyChange() - PROPERTY_CONNECTED new value: "+connected);
            if(connected) {
            	handleReconnection();
            } else {
            	handleDisconnection();
            }
		}
	}
	
	
	/**
	 * Handles the disconnection from the Correlator: stops discovery, removes the channels
	 * and removes all known scenarios.
	 */
	protected void handleDisconnection() {
		LOGGER.info("ScenarioService was disconnected from the Correlator");
		//Centralize the handling of disconnection
		//Note that it starts with an engine client lock because that's how it is invoked from within the engine client.
		synchronized (eventService.getEngineClient()) {
			synchronized (this){
				LOGGER.debug("ScenarioService.handleDisconnection() - entered.");
				
				//stop the discovery retry thread
				if (discoveryRetryThread != null){
					discoveryRetryThread.cancel();
				}
					
				// disconnection means the discovery process must start again from scratch...
				setDiscoveryStatus(DiscoveryStatusEnum.PENDING);
			
				//Remove channels from eventService
				LOGGER.debug("ScenarioService.handleDisconnection() - removing the common channel...");
				eventService.removeChannel("com.raldemex.scenario");
				// The private channel may already have been removed by
				// RequestScenariosDoneEventListener. It is removed here only if it is still
				// registered.
				if (null != privateChannelName && null != eventService.getChannel(privateChannelName)){
					LOGGER.debug("ScenarioService.handleDisconnection() - removing the orphan private channel...");
					eventService.removeChannel(privateChannelName);
				}
				
				//Notify the client that we are disconnected and all scenarios were unloaded
				LOGGER.debug("ScenarioService.handleDisconnection() - simulating scenarioServiceUnloaded...");						
				// Disconnection reuses the unload path. Listeners get ScenarioRemoved for every
				// scenario followed by ScenarioServiceUnloaded, just as if the correlator had
				// unloaded the service.
				handle_scenarioServiceUnloaded();
				LOGGER.debug("ScenarioService.handleDisconnection() - done.");
			}
		}
		
	}


	/**
	 * See {@link com.raldemex.services.scenario.IScenarioService#isDestroyed()}
	 */
	public boolean isDestroyed() {
		return destroyed;
	}


	/**
	 * See {@link com.raldemex.services.scenario.IScenarioService#destroy()}
	 */
	public void destroy() {
		dispose();
	}
	
	/**
	 * See {@link com.raldemex.services.scenario.IScenarioService#dispose()}	
	 */
	public void dispose(){
		Object engineClientLock;
		synchronized(this) {
			// The engine client is captured under this lock and then used as the outer lock below.
			// A fresh Object stands in when there is no engine client, so the nested locking still
			// works in that case.
			engineClientLock = eventService.getEngineClient()!=null ? eventService.getEngineClient() : new Object();
		}
		
		RaldemexThread threadToJoin;
		// The lock order is the engine client first, then this, the same as in handleReconnection,
		// handleDisconnection, addScenario, removeScenario and handle_scenarioServiceUnloaded. Any
		// new code that takes both locks must keep this order.
		synchronized(engineClientLock) {
			synchronized(this) {	
				// A second call to dispose() or destroy() returns here, so teardown runs at most
				// once.
				if (destroyed){
					return;
				}
				LOGGER.info("ScenarioService.destroy() - destroying this instance...");
							
				// destroyed is set before handleDisconnection. From then on handleReconnection
				// returns at once, the retry loop exits, and sendEvent only logs a
				// CompoundRuntimeException instead of rethrowing it.
				destroyed = true;
				
				LOGGER.debug("ScenarioService.destroy() - removing PROPERTY_BEAN_CONNECTED listener...");
				// The Connected listener is removed first so that no reconnection can restart
				// discovery while the service is being torn down.
				eventService.removePropertyChangeListener(
						"com.raldemex.services.event.IEventService.Connected", this);
				
				handleDisconnection();
	
				LOGGER.debug("ScenarioService.destroy() - removing all property change listeners...");
					if(null != propertyChangeSupport){
						PropertyChangeListener[] listeners = propertyChangeSupport.getPropertyChangeListeners();
						for(int l = 0; l < listeners.length; l++){
							// Listeners registered for a single property are returned wrapped in a
							// PropertyChangeListenerProxy and must be removed by property name. A
							// plain removePropertyChangeListener would not match them.
							if(listeners[l] instanceof PropertyChangeListenerProxy){
								PropertyChangeListenerProxy proxy = (PropertyChangeListenerProxy)listeners[l];
								propertyChangeSupport.removePropertyChangeListener(proxy.getPropertyName(), proxy);
							}else{
								propertyChangeSupport.removePropertyChangeListener(listeners[l]);
							}
						}
					}
					// The retry thread reference is taken inside the locks, but the join happens
					// after both locks are released, so this thread does not hold them for up to
					// ENGINE_CLIENT_THREAD_JOIN_MILLIS.
					threadToJoin = discoveryRetryThread;
			}			
		}
		
		if(threadToJoin != null && threadToJoin.isAlive()) {
			
			// Wait for the discovery retry thread to finish
			LOGGER.debug("Waiting for DiscoveryRetryThread to terminate");
			UncheckedUtils.join(threadToJoin, com.raldemex.util.Constants.ENGINE_CLIENT_THREAD_JOIN_MILLIS);
			if(threadToJoin.isAlive()){
				LOGGER.warn(threadToJoin.getName()+" did not terminate "+	"within the expected time: ", ExceptionUtil.getThreadStackTraceAsException(threadToJoin));
			}
		}		
				
		// The event service is disposed only when this instance was told to own it. All the
		// host/port and engine-client constructors pass true. The disposal comes after the retry
		// thread has been joined, since that thread uses the event service.
		if(shouldDestroyEventService){
			eventService.dispose();
		}
	
		LOGGER.debug("ScenarioService.destroy() - done.");
	}
	
	
	/*--------------------------------------------------------------*/
	/* SCENARIO SERVICE SUBSCRIPTION METHODS						*/
	/*--------------------------------------------------------------*/

	/**
	 * See {@link com.raldemex.services.scenario.IScenarioService#addListener(String, PropertyChangeListener)}
	 * 
	 *	<p>Property change events from this service are fired in a synchronized block within the 
	 *  listened IScenarioService instance.
	 */
	public void addListener(String propertyName, PropertyChangeListener listener){
		if( null != listener && null != propertyName ){	
			propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
		}else {
			throw new NullPointerException("ScenarioService.addListener() - All parameters must be non-null.");
		}
	}
	
	/**
	 * See {@link com.raldemex.services.scenario.IScenarioService#addListener(PropertyChangeListener)}
	 * 
	 * <p>Property change events from this service are fired in a synchronized block within the 
	 *  listened IScenarioService instance.
	 */
	public void addListener(PropertyChangeListener listener){
		if( null != listener ){
			propertyChangeSupport.addPropertyChangeListener(listener);
		}else{
			throw new NullPointerException("ScenarioService.addListener() - The listener parameter must be non-null.");
		}
	}
	
	/**
	 * See {@link com.raldemex.services.scenario.IScenarioService#removeListener(PropertyChangeListener)}
	 */
	public void removeListener(PropertyChangeListener listener){
		if(null != listener){
			propertyChangeSupport.removePropertyChangeListener(listener);
		}
	}
	
	/**
	 * See {@link com.raldemex.services.scenario.IScenarioService#removeListener(String, PropertyChangeListener)}
	 */
	public void removeListener(String propertyName, PropertyChangeListener listener){
		if(null != listener && null != propertyName){
			propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
		}
	}
	
	/**
	 * Set to true to stop the discovery retry loop.
	 */
	private void setRequestScenariosAckReceived(boolean ackReceived) {
		synchronized (requestScenariosAckedLock) {
			this.requestScenariosAcked = ackReceived;
		}
	}
	private boolean isRequestScenariosAckReceived() {
		synchronized (requestScenariosAckedLock) {
			return this.requestScenariosAcked;
		}
	}

	/**
	 * Called when the Correlator (re-)connects to the EventService. Creates the common and
	 * private channels and starts the remote scenario discovery.
	 * 
	 * @see com.raldemex.services.event.IEventService#addPropertyChangeListener(String, java.beans.PropertyChangeListener)
	 */
	private void handleReconnection(){
		LOGGER.info("ScenarioService has reconnected to the Correlator");
		//Lock order: engine client, then this
		synchronized (eventService.getEngineClient()) {
			synchronized (this){
				if(destroyed) return;
				// Only a PENDING status starts discovery. The constructor and the Connected
				// property change can both call this method, and the second call returns here
				// without creating duplicate channels or threads.
				if(discoveryStatus != DiscoveryStatusEnum.PENDING) {
					// Not pending - must be currently connected, so return
					return;
				}
				
				LOGGER.debug("Status was "+discoveryStatus+", setting to "+DiscoveryStatusEnum.ACTIVE);
				// The status becomes ACTIVE before the channels are built. A later reconnection is
				// then ignored until a disconnection sets it back to PENDING.
				setDiscoveryStatus(DiscoveryStatusEnum.ACTIVE);
				
				if(LOGGER.debugEnabled()){
					LOGGER.debug("ScenarioService.handleReconnection() - entered");
				}
				
				try{
					initCommonChannel();
				} catch (Exception e) {
					LOGGER.error("ScenarioService.handleReconnection() - Error creating common channel via the EventService. Reconnection attempt is terminated."
							+ " Detail: " + e.getMessage());
					return;
				}
				
				//Remove any leftover private channel
				if (null != privateChannelName && null != eventService.getChannel(privateChannelName)){
					if(LOGGER.debugEnabled()){
						LOGGER.debug("ScenarioService.handleReconnection() - removing the orphan private channel...");
					}
					eventService.removeChannel(privateChannelName);
				}
			

				//This event is sent repeatedly by the DiscoveryRetryThread
				final Event requestScenariosEvent = new Event(Constants.EVENTTYPE_REQUEST_SCENARIOS);
				
				if(LOGGER.debugEnabled()){
					LOGGER.debug("ScenarioService.handleReconnection() - creating private channel, and adding listeners...");
				}
				
				// Each handshake gets a fresh channel name, so replies to an older
				// RequestScenarios go to a channel that no longer exists.
				privateChannelName = generateNewPrivateChannelName();
				
				//set the channel field of the event
				try{
					requestScenariosEvent.setField("channel", privateChannelName);	
				} catch(Exception e){	//setField can throw Exception
					LOGGER.fatal("ScenarioService.handleReconnection() - Error creating RequestScenarios Event");
					LOGGER.debug("ScenarioService.handleReconnection()", e);
					return;
				}
							
				//Create the private Channel, add the listeners
				IEventServiceChannel privateEventServiceChannel;
				//Clear the soft reference prefixes and the message id field name for this channel
				Map<String, Object> privateChannelConfig = new TreeMap<String, Object>(scenarioServiceConfig);
				privateChannelConfig.put("inboundEventQueueSoftReferencePrefixes", null);
				privateChannelConfig.put("messageIdFieldName", null);
				try {
					privateEventServiceChannel = eventService.addChannel(privateChannelName, privateChannelConfig);
					//add an open listener for what is to follow on this new channel - This needs to be done before we add the requestScenariosDoneListener
					privateEventServiceChannel.addEventListener(scenarioListener,Constants.EVENTTYPE_SCENARIO);
				} catch (Exception e) {
					LOGGER.error("ScenarioService.handleReconnection() - Error creating private channel via the EventService. Reconnection attempt is terminated."
							+ " Detail: " + e.getMessage());
					return;
				}
				
				//add a listener for the REQUEST_SCENARIOS_DONE event. 
				requestScenariosDoneListener = new RequestScenariosDoneEventListener(privateEventServiceChannel);
				privateEventServiceChannel.addEventListener(requestScenariosDoneListener,Constants.EVENTTYPE_REQUEST_SCENARIOS_DONE);
				
				if(LOGGER.debugEnabled()){
					LOGGER.debug("ScenarioService.handleReconnection() - sending RequestScenarios event...");
				}
					
				/* Resend the RequestScenarios event until it is acknowledged, discovery completes,
				 * or the service is destroyed. Any previous retry thread is cancelled and joined
				 * by the new one.
				 */			
				if (discoveryRetryThread != null){
					// The old retry thread is only cancelled here, not joined. The new thread
					// joins it at startup, so this method does not block while holding the engine
					// client lock and this.
					discoveryRetryThread.cancel();
				}
				discoveryRetryThread = new DiscoveryRetryThread(requestScenariosEvent, discoveryRetryThread);
				//By default, let's consider that we have not received a RequestScenarios ack
				setRequestScenariosAckReceived(false);
				// The event will actually be sent when the DiscoveryRetryThread starts
				discoveryRetryThread.start();
		
				if(LOGGER.debugEnabled()){
					LOGGER.debug("ScenarioService.handleReconnection() - done.");
				}
			}
		}
	}
	/**
	 * The counter is static, so thread numbering continues across all instances.
	 */
	final private static AtomicInteger discoveryRetryTaskId = new AtomicInteger(0);

	
	/**
	 * This thread sends the REQUEST_SCENARIOS event repeatedly, every 2 seconds,
	 * until it is acknowledged, discovery completes, or it is cancelled.
	 */
	private class DiscoveryRetryThread extends RaldemexThread {
		private final Event requestScenariosEvent;
		private final RaldemexThread threadToJoin;
		DiscoveryRetryThread(Event requestScenarioEvent, RaldemexThread threadToJoin) {
			// Task ids are shared by all instances, so thread names are numbered uniquely within
			// the JVM: DiscoveryThread_1, DiscoveryThread_2 and so on.
			super("ScenarioService.DiscoveryThread_"+discoveryRetryTaskId.addAndGet(1), false/*not a daemon thread*/, true);
			this.requestScenariosEvent = requestScenarioEvent;
			this.threadToJoin = threadToJoin;
		}
		
		private final Object sleepLock = new Object();
		public void cancel() {
			super.cancel();
			// The notify has to happen under sleepLock so that it reaches a thread currently
			// waiting in call(). The cancelled flag is set first, so the woken thread sees
			// isCancelled() as true.
			synchronized(sleepLock) { sleepLock.notify(); }
		}
		
		public void call() {
			// A reconnection cancels the previous retry thread and passes it in here. Waiting for
			// it first means two threads never send RequestScenarios at once. The wait is bounded
			// by ENGINE_CLIENT_THREAD_JOIN_MILLIS, and a thread that overruns is only logged, not
			// stopped.
			if (threadToJoin!=null && threadToJoin.isAlive()) {
				LOGGER.debug("Waiting for previous DiscoveryRetryThread to terminate");
				UncheckedUtils.join(threadToJoin, com.raldemex.util.Constants.ENGINE_CLIENT_THREAD_JOIN_MILLIS);
				if(threadToJoin.isAlive()){
					LOGGER.warn(threadToJoin.getName()+" did not terminate within the expected time: ", ExceptionUtil.getThreadStackTraceAsException(threadToJoin));
				}
			}				

			// The retry loop ends on the first of four conditions: this thread is cancelled, the
			// service is destroyed, discovery reaches COMPLETE, or a RequestScenarios
			// acknowledgement has been flagged. Any Scenario event received by scenarioListener
			// sets that flag, so the first scenario to arrive stops the resending even though
			// discovery is still ACTIVE.
			while (
						!isCancelled()
					&& !isDestroyed()
					&& !getDiscoveryStatus().equals(DiscoveryStatusEnum.COMPLETE)
					&& !isRequestScenariosAckReceived()
				) {

				if(LOGGER.debugEnabled()){ LOGGER.debug("DiscoveryRetryTask.run() - inspecting the engine to check that RequestScenarios event type is loaded before sending it..."); }
				
				boolean shouldSendRequestScenarios = false;
				
				try {
					// The correlator's loaded event types are checked before sending. A
					// RequestScenarios event sent before its type is loaded would not be handled,
					// and the loop simply tries again 2 seconds later.
					for (NamedEventTypeInfo eventType : eventService.getEngineClient().getRemoteEngineInfo().getEventTypes()) {
						if (Constants.EVENTTYPE_REQUEST_SCENARIOS.getName().equals(eventType.getFullyQualifiedName())) {
							shouldSendRequestScenarios = true;
							break;
						}
					}
				} catch (EngineException e) {
					// If the correlator cannot be inspected, the event is still sent, so a failed
					// inspection never blocks discovery.
					LOGGER.warnWithDebugStackTrace("ScenarioService.handleReconnection - Failed to inspect Correlator before sending RequestScenarios (will send the event anyway): ", e);
					// send the event anyway
					shouldSendRequestScenarios = true; 
				}
				
				// When the type is not loaded, nothing is sent in this pass. The loop waits and
				// checks again.
				if(!shouldSendRequestScenarios) {
					LOGGER.warn("ScenarioService.handleReconnection() - Not sending initial Scenario Service "+
							Constants.EVENTTYPE_REQUEST_SCENARIOS.getName()+" event, because "+"" +
							"the event type is not loaded yet");
				} else {
					if (LOGGER.debugEnabled()) { LOGGER.debug("ScenarioService.DiscoveryTimerTask.run() - sending RequestScenarios event..."); }
					sendEvent(requestScenariosEvent);
				}
				
				// The request is repeated every 2000 ms. cancel() notifies sleepLock, so a
				// cancelled thread wakes at once and re-checks the loop condition instead of
				// sleeping out the full 2 seconds.
				synchronized(sleepLock) { UncheckedUtils.wait(sleepLock, 2000L); }
			} // end of while loop
			
			LOGGER.debug("ScenarioService.DiscoveryTimerTask.run() - RequestScenarios completed.");
		}
	}
	
	/**
	 * After instantiating this EventListener, its sole purpose is to flag the 
	 * variable "ackReceived" so that the "waiting for RequestScenariosAck" 
	 * loop can stop. The EventListener is removed when this occurs, so
	 * that we're sure it is only called once.
	 */
	class RequestScenariosAckEventListener extends EventListenerAdapter {
		IEventServiceChannel privateEventServiceChannel = null;
		
		RequestScenariosAckEventListener (IEventServiceChannel privateChannel) {
			this.privateEventServiceChannel = privateChannel;
		}
		
		@Override
		public void handleEvent(Event event) {
			setRequestScenariosAckReceived(true);
			if(LOGGER.debugEnabled()){LOGGER.debug("ScenarioService$RequestScenariosAckEventListener.handleEvent() - received a "+Constants.EVENTTYPE_REQUEST_SCENARIOS_ACK.getName());}
			// The acknowledgement listener removes itself after the first acknowledgement, so it
			// handles at most one.
			privateEventServiceChannel.removeEventListener(this, Constants.EVENTTYPE_REQUEST_SCENARIOS_ACK);
		}
		
	};

	/**
	 * When a {@link Constants#EVENTTYPE_REQUEST_SCENARIOS_DONE} is received, this EventListener
	 * removes itself and the private channel, and marks the discovery as COMPLETE.
	 */
	class RequestScenariosDoneEventListener extends EventListenerAdapter {
		IEventServiceChannel privateEventServiceChannel = null;
		
		RequestScenariosDoneEventListener(IEventServiceChannel privateChannel) {
			this.privateEventServiceChannel = privateChannel;
		}
		
		@Override
		public void handleEvent(Event event) {
			if(LOGGER.debugEnabled()){LOGGER.debug("ScenarioService$RequestScenariosDoneEventListener.handleEvent() - received a " + Constants.EVENTTYPE_REQUEST_SCENARIOS_DONE.getName() + ". Cleaning up (removing) this private channel...");}		
			//we no longer need these listeners
			privateEventServiceChannel.removeEventListener(this, Constants.EVENTTYPE_REQUEST_SCENARIOS_DONE);
			//Remove this channel
			eventService.removeChannel(privateEventServiceChannel.getName());
			//Lock order: engine client, then the service
			synchronized(eventService.getEngineClient()) { synchronized(ScenarioService.this) {
				if(DiscoveryStatusEnum.ACTIVE == discoveryStatus){
					setDiscoveryStatus(DiscoveryStatusEnum.COMPLETE);
				}
			}}
		}
		
	};//end of inner class RequestScenariosDoneEventListener

	
	/**
	 * Create a new remote ScenarioDefinition based on a received Scenario event. 
	 * 
	 * Scenarios that are already known, filtered out, or have invalid fields are ignored.
	 * This method fires the ScenarioAdded property change event and then, if autoRequestInstances
	 * is set, requests the instances of the new ScenarioDefinition.
	 * 
	 * @param event The received {@link Constants#EVENTTYPE_SCENARIO} event.
	 */
	private void addScenario(Event event) { // the Scenario event fired by the correlator
		// Lock order must be: engineClient, then this
		synchronized(eventService.getEngineClient()) { synchronized(this) {
			if(LOGGER.debugEnabled()){LOGGER.debug("ScenarioService.addScenario(Event) - called.");}
			/*
			 * It is possible that an "old" discovery handshake notifies the
			 *  listener.
			 */ 
			if(DiscoveryStatusEnum.PENDING == discoveryStatus){
				LOGGER.debug("ScenarioService.addScenario(Event) - A discovery state of PENDING means we are effectively disconnected, but an EventServiceChannel$ReceiverThread thread for " +
				    	"ScenarioDiscovery is still active. Returning without adding so that the thread will complete.");
				return;
			}
			
			String scenarioId = (String)getField("scenarioId", event, String.class);
			
			//Ignore scenarios that are already known
			if(scenarioId == null || scenariosById.containsKey(scenarioId)){
				return;
			}
			
			String displayName = (String)getField("displayName", event, String.class);
			
			//Apply the inclusion and exclusion filters
			if(null != configScenarioInclusionFilter && !configScenarioInclusionFilter.contains(scenarioId)){
				if(LOGGER.debugEnabled()){LOGGER.debug("ScenarioService.addScenario(Event) - " + scenarioId +" does not belong to the scenarioInclusionfilter set.");}
				return;
			} else if(null == configScenarioInclusionFilter){
				if(null != configScenarioExclusionFilter && configScenarioExclusionFilter.contains(scenarioId)){
					if(LOGGER.debugEnabled()){LOGGER.debug("ScenarioService.addScenario(Event) - " + scenarioId +" ignored for it exists in the scenarioExclusionfilter set.");}
					return;
				}
			}
						
			
			String description = (String)getField("description", event, String.class);
					
			String[] inputNames = (String[])getField("inputNames", event, String[].class);
			String[] inputTypes = (String[])getField("inputTypes", event, String[].class);
			String[] inputConstraints = (String[])getField("inputConstraints", event, String[].class);
			String[] inputDefaults = (String[])getField("inputDefaults", event, String[].class);
			String[] outputNames = (String[])getField("outputNames", event, String[].class);
			String[] outputTypes = (String[])getField("outputTypes", event, String[].class);
			
			// The four input arrays must all have the same length, one entry per input, and the
			// two output arrays must match each other. Any null field or length mismatch drops the
			// event with a warning.
			if(scenarioId != null && description != null &&
				inputNames != null && inputTypes != null && inputConstraints != null && inputDefaults != null && 
				inputNames.length == inputTypes.length && inputNames.length == inputConstraints.length && inputNames.length == inputDefaults.length &&
				outputNames != null && outputTypes != null && outputNames.length == outputTypes.length){
				IScenarioDefinition scenario = null;
				//initialize the ScenarioDefinition
				try{
					scenario = new ScenarioDefinition(scenarioId, displayName, description, 
								inputNames, inputTypes, inputConstraints, inputDefaults, 
								outputNames, outputTypes, this);
				} catch (ScenarioServiceException sse){
					LOGGER.warn("ScenarioService.addScenario(Event) - One or more fields of the Scenario event contains invalid data. Detail: " + sse.getMessage());
					return;
				} catch (Exception e) {
					LOGGER.warn("ScenarioService.addScenario(Event) - Failed to create/initialize ScenarioDefinition object for scenarioId: \""
							+ scenarioId + "\". Detail: " + e.getMessage());
					return;
				}
				
				//add to the Maps before notifying listeners and requesting instances
				scenariosById.put(scenarioId, scenario);
				// The entry is keyed by displayName. A second scenario with the same display name
				// replaces the first in this map only, while both stay in scenariosById.
				scenariosByDisplayName.put(displayName, scenario);

				// The finally block means instances are still requested for the new scenario even
				// if a ScenarioAdded listener throws. The exception then still propagates after
				// the request.
				try{
					if(LOGGER.debugEnabled()){LOGGER.debug("ScenarioService.addScenario(Event) - notifying listeners about new ScenarioDefinition...");}
					propertyChangeSupport.firePropertyChange("com.raldemex.services.scenario.IScenarioService.ScenarioAdded", null, scenario);
				}finally{
					//Should we send the REQUEST_INSTANCES event for this scenarioId?
					if(configAutoInstanceDiscovery){
						if(LOGGER.debugEnabled()){LOGGER.debug("ScenarioService.addScenario(Event) - starting instances discovery for new ScenarioDefinition...");}
						((ScenarioDefinition)scenario).requestInstances();
					}
				}
			}else{
				if(LOGGER.warnEnabled()){LOGGER.warn("ScenarioService.addScenario(Event) - One or more fields of the Scenario event contains invalid data.");}
			}
		}} //end of synchronized( <engineClient> ) { synchronized( this ) {
	}//end of addScenario(Event)


	/**
	 * Remove a remote ScenarioDefinition from the data structures of this ScenarioService.
	 * Destroys the ScenarioDefinition object passed as a parameter.
	 * 
	 * Firing the ScenarioRemoved property change event is a central part of this operation.
	 */
	protected void removeScenario(ScenarioDefinition scenarioDefinition){
		// A null definition is ignored before any lock is taken.
		if (scenarioDefinition ==null) {
			return;
		}							
		// Lock order must be: engineClient, then this
		synchronized(eventService.getEngineClient()) { synchronized(this) {
			
			String scenarioId = scenarioDefinition.getId();
			
			if(LOGGER.debugEnabled()){LOGGER.debug("ScenarioService.removeScenario(scenarioDefinition) - (id=\"" + scenarioId + "\")");}
			
			//remove/destroy the scenarioDefinition if it was not removed yet
			if(null != scenariosById.remove(scenarioId)){
				scenariosByDisplayName.remove(scenarioDefinition.getDisplayName());
			
				if(LOGGER.debugEnabled()){LOGGER.debug("ScenarioService.removeScenario(scenarioDefinition) - destroying the ScenarioDefinition...");}
				scenarioDefinition.destroy();//Destroy the ScenarioDefinition java object
				
				if(LOGGER.debugEnabled()){LOGGER.debug("ScenarioService.removeScenario(scenarioDefinition) - firing PROPERTY_SCENARIO_REMOVED for \"" + scenarioId + "\".");}
				propertyChangeSupport.firePropertyChange("com.raldemex.services.scenario.IScenarioService.ScenarioRemoved", null, scenarioDefinition);	
			}else{
				if(LOGGER.infoEnabled()){LOGGER.info("ScenarioService.removeScenario(scenarioDefinition) - (id=\"" + scenarioId + "\") ScenarioDefinition has already been removed.");}
			}
			
		}}//end of synchronized( <engineClient> ) { synchronized( this ) {
	}//end of removeScenario(ScenarioDefinition)
	
	
	/**
	 * Handling method for the SCENARIO_SERVICE_UNLOADED event.	 
	 */
	private void handle_scenarioServiceUnloaded(){
		synchronized(eventService.getEngineClient()){ synchronized(this){	
			if(LOGGER.infoEnabled()){LOGGER.info("ScenarioService.handle_scenarioServiceUnloaded() - entered");}
			
			// For each scenario, ScenarioRemoved is fired first, then the entry is removed, then
			// the scenario is destroyed. Listeners therefore still see it as present, and it has
			// already left getScenarios() when it is destroyed.
			Iterator<IScenarioDefinition> iter = scenariosById.values().iterator();
			while(iter.hasNext()){
				ScenarioDefinition scenarioDefinition = (ScenarioDefinition)iter.next();
				
				if(LOGGER.debugEnabled()){LOGGER.debug("ScenarioService.handle_scenarioServiceUnloaded() - firing PROPERTY_SCENARIO_REMOVED for \"" + scenarioDefinition.getId() + "\".");}
				propertyChangeSupport.firePropertyChange("com.raldemex.services.scenario.IScenarioService.ScenarioRemoved", null, scenarioDefinition);	

				//before calling destroy() on the scenarioDefinition, make sure it does not get returned by 
				//getScenarios().
				iter.remove();
				scenarioDefinition.destroy();
			}
			//kill the collection data
			scenariosById.clear();
			scenariosByDisplayName.clear();
			
			if(LOGGER.debugEnabled()){LOGGER.debug("ScenarioService.handle_scenarioServiceUnloaded() - firing PROPERTY_SCENARIO_SERVICE_UNLOADED.");}
			// ScenarioServiceUnloaded is fired after all the per-scenario ScenarioRemoved events,
			// so listeners receive it once the service is empty.
			propertyChangeSupport.firePropertyChange("com.raldemex.services.scenario.IScenarioService.ScenarioServiceUnloaded", null, this);

			if(LOGGER.debugEnabled()){LOGGER.debug("ScenarioService.handle_scenarioServiceUnloaded() - done.");}								
		}}//end of synchronized( <engineClient> ) { synchronized( this ) {
	}
	
	/**
	 * Returns the next message id from the shared messageIdGenerator.
	 */
	protected static final synchronized Long getNextMessageId(){
		// The counter is static and shared by all ScenarioService instances, so two services never
		// hand out the same id.
		return new Long(messageIdGenerator.getValue());
	}
	

	/**	 
	 * Generates a new private channel name string.
	 * @return the generated string.
	 */
	static synchronized String generateNewPrivateChannelName(){
		// The name joins the shared id with the current time, for example
		// "com.raldemex.scenario.private_7_" followed by the milliseconds.
		String newPrivateChannelName = "com.raldemex.scenario.private_" + getNextMessageId() + "_" + System.currentTimeMillis();	
		if(LOGGER.debugEnabled()){LOGGER.debug("ScenarioService.generateNewPrivateChannelName() - generated new name: \"" + newPrivateChannelName + "\".");}
		return newPrivateChannelName;
	}	


}
