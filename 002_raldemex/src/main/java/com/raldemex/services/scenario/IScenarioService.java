package com.raldemex.services.scenario;

import com.raldemex.services.event.IEventService;

import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * The IScenarioService interface provides an abstract view of a group of scenarios within a Correlator,
 * and allows management of these scenarios.
 * </p>
 * <p>
 * An IScenarioService object is typically created using one of the
 * {@link ScenarioServiceFactory#createScenarioService(String, int, java.util.Map, java.beans.PropertyChangeListener)}
 * family of methods.
 * </p>
 * <p>
 * Listeners can be registered to be notified when scenarios are added to or removed from the
 * service, when the service is unloaded and when the discovery status changes.
 * </p>
 * 
 * @see ScenarioServiceFactory
 * @see IScenarioDefinition
 * @see IScenarioInstance
 */
public interface IScenarioService
{
    // Config options
    /** @see #CONFIG_STRONG_DATA_INBOUND_EVENT_QUEUE */
    public static final boolean DEFAULT_STRONG_DATA_INBOUND_EVENT_QUEUE = true;
    /**
     * <p>
     * Config key specifying whether the inbound event queue for a ScenarioService
     * is strongly consistent with inserted events.
     * </p>
     * <ul>
     *  <li>Default mode is {@link #DEFAULT_STRONG_DATA_INBOUND_EVENT_QUEUE}.</li>
     * </ul>
     */
    public static final String CONFIG_STRONG_DATA_INBOUND_EVENT_QUEUE = "strongDataInboundEventQueue";
    
    
    /** @see #CONFIG_USE_RAW_DATA_CHANNEL */
    public static final boolean DEFAULT_USE_RAW_DATA_CHANNEL = false;
    /**
     * <p>
     * Config key specifying whether the ScenarioService should use the raw data channel
     * of the EventService used to access the Correlator.
     * </p>
     * <ul>
     *  <li>Default mode is {@link #DEFAULT_USE_RAW_DATA_CHANNEL}.</li>
     * </ul>
     */
    public static final String CONFIG_USE_RAW_DATA_CHANNEL = "useRawDataChannel";
    
    
    /** @see #CONFIG_SCENARIO_INCLUSION_FILTER */
    public static final Set<String> DEFAULT_SCENARIO_INCLUSION_FILTER = null;
    /**
     * <p>
     * Config key for the set of scenarios to include.
     * </p>
     */
    public static final String CONFIG_SCENARIO_INCLUSION_FILTER = "scenarioInclusionFilter";
    
    
    /** @see #CONFIG_SCENARIO_EXCLUSION_FILTER */
    public static final Set<String> DEFAULT_SCENARIO_EXCLUSION_FILTER = null;
    /**
     * <p>
     * Config key for the set of scenarios to exclude.
     * </p>
     */
    public static final String CONFIG_SCENARIO_EXCLUSION_FILTER = "scenarioExclusionFilter";
    
    
    /** @see #CONFIG_ACKDATA_TIMEOUT */
    public static final long DEFAULT_ACKDATA_TIMEOUT = 60000;
    /** @see #CONFIG_ACKDATA_TIMEOUT */
    public static final String PROP_DEFAULT_ACKDATA_TIMEOUT = IScenarioService.class.getName() + ".DEFAULT_ACKDATA_TIMEOUT";
    /** @see #CONFIG_ACKDATA_TIMEOUT */
    public static final String PROP_OVERRIDE_ACKDATA_TIMEOUT = IScenarioService.class.getName() + ".OVERRIDE_ACKDATA_TIMEOUT";
    /**
     * <p>
     * Config key for the timeout, in milliseconds, to wait for an acknowledgment of data.
     * Defaults to {@link #DEFAULT_ACKDATA_TIMEOUT}.
     * </p>
     */
    public static final String CONFIG_ACKDATA_TIMEOUT = "ackDataTimeout";
    
    
    /** @see #CONFIG_DISCONNECT_IF_SLOW */
    public static final boolean DEFAULT_DISCONNECT_IF_SLOW = false;
    /**
     * <p>
     * Config key specifying whether the underlying connection is disconnected if it is slow.
     * </p>
     * <p>
     * Defaults to {@link #DEFAULT_DISCONNECT_IF_SLOW}.<br/>
     * </p>
     */
    public static final String CONFIG_DISCONNECT_IF_SLOW = "slowDisconnect";
    
    
    /** @see #CONFIG_RECONNECT_PERIOD */
    public static final long DEFAULT_RECONNECT_PERIOD = 0;
    /**
     * <p>
     * Config key for the reconnect period used when the ScenarioService is unable to connect
     * to the Correlator.
     * </p>
     * <p>
     * Defaults to {@link #DEFAULT_RECONNECT_PERIOD}, in milliseconds (ms).<br/>
     * </p>
     */
    public static final String CONFIG_RECONNECT_PERIOD = "reconnectPeriod";
    
    
    /**
     * <p>
     * Config key for the user by which scenarios and instances are filtered.
     * </p>
     * <p>
     * {@link #SYSPROP_FILTER_USER} is the matching system property.
     * </p>
     */
    public static final String CONFIG_FILTER_USER = "filterUser";
    /**
     * Both this system property and CONFIG_FILTER_USER name the filter user; this interface does
     * not say which one wins when both are set.
     */
    public static final String SYSPROP_FILTER_USER = "com.raldemex.scenario.filterUser";
    
    
    /** @see #CONFIG_AUTO_INSTANCE_DISCOVERY */
    public static final boolean DEFAULT_AUTO_INSTANCE_DISCOVERY = true;
    /**
     * <p>
     * Config key specifying whether the ScenarioService requests existing instances.
     * </p>
     * <p>
     * Defaults to {@link #DEFAULT_AUTO_INSTANCE_DISCOVERY}.<br/>
     * </p>
     */
    public static final String CONFIG_AUTO_INSTANCE_DISCOVERY = "autoRequestInstances";
    
    
    // Propery change event strings
    /**
     * <p>
     * Property change event indicating that a ScenarioDefinition has been added to
     * the ScenarioService.
     * </p>
     */
    public static final String PROPERTY_SCENARIO_ADDED = "com.raldemex.services.scenario.IScenarioService.ScenarioAdded";
    /**
     * <p>
     * Property change event indicating that a ScenarioDefinition has been removed from
     * the ScenarioService.
     * </p>
     */
    public static final String PROPERTY_SCENARIO_REMOVED = "com.raldemex.services.scenario.IScenarioService.ScenarioRemoved";
    /**
     * <p>
     * Property change event indicating that the ScenarioService has been unloaded.
     * </p>
     */
    public static final String PROPERTY_SCENARIO_SERVICE_UNLOADED = "com.raldemex.services.scenario.IScenarioService.ScenarioServiceUnloaded";
    /**
     * Property change event for changes to the discovery status, whose value is read through
     * getDiscoveryStatus().
     */
    public static final String PROPERTY_SCENARIO_DISCOVERY_STATUS = "com.raldemex.services.scenario.IScenarioService.ScenarioDiscoveryStatus";
    
    
    /**
     * <p>
     * Return the configuration for this ScenarioService.
     * </p>
     * 
     * @return ScenarioService config
     */
    public Map<String, Object> getConfig();
    /**
     * <p>
     * Finds out if the ScenarioService is still discovering scenarios or not.
     * </p>
     * 
     * @return ScenarioDiscoveryStatus
     */
    public DiscoveryStatusEnum getDiscoveryStatus();
    
    
    /**
     * <p>
     * Return the EventService that is being used by this object.
     * </p>
     * 
     * @return EventService
     */
    public IEventService getEventService();
    
    /**
     * <p>
     * Return the IDs of the scenarios currently known to the ScenarioService.
     * </p>
     * 
     * @return Set of scenario ids
     */
    public Set<String> getScenarioIds();
    
    /**
     * <p>
     * Return the names of the scenarios currently known to the ScenarioService.
     * </p>
     * 
     * @return Set of scenario names
     */
    public Set<String> getScenarioNames();
    
    
    /**
     * <p>
     * Return the ScenarioDefinition objects currently known to the ScenarioService.
     * </p>
     * 
     * @return List of IScenarioDefinition objects.
     */
    public List<IScenarioDefinition> getScenarios();
    
    
    /**
     * <p>
     * Return the ScenarioDefinition object in this model based on its name.
     * </p>
     * 
     * @param name String
     * @return ScenarioDefinition
     */
    public IScenarioDefinition getScenarioByName(String name);
    
    /**
     * <p>
     * Return the ScenarioDefinition object in this model based on its ID.
     * </p>
     * 
     * @param id String
     * @return ScenarioDefinition
     */
    public IScenarioDefinition getScenarioById(String id);
    
    
    /**
     * <p>
     * Add a PropertyChangeListener to this ScenarioService.
     * </p>
     * 
     * @param listener PropertyChangeListener
     */
    public void addListener(PropertyChangeListener listener);
    
    /**
     * <p>
     * Add a PropertyChangeListener to this ScenarioService for the given property.
     * </p>
     * 
     * @param propName String - one of {@link #PROPERTY_SCENARIO_ADDED}, {@link #PROPERTY_SCENARIO_REMOVED}, {@link #PROPERTY_SCENARIO_SERVICE_UNLOADED}, {@link #PROPERTY_SCENARIO_DISCOVERY_STATUS}.
     * @param listener PropertyChangeListener
     */
    public void addListener(String propName, PropertyChangeListener listener);
    
    
    /**
     * <p>
     * Remove a PropertyChangeListener that was added with {@link #addListener(PropertyChangeListener)}.
     * </p>
     * 
     * @param listener PropertyChangeListener
     */
    public void removeListener(PropertyChangeListener listener);
    
    /**
     * <p>
     * Remove a PropertyChangeListener that was added with {@link #addListener(String, PropertyChangeListener)}.
     * </p>
     * 
     * @param propName String - one of {@link #PROPERTY_SCENARIO_ADDED}, {@link #PROPERTY_SCENARIO_REMOVED}, {@link #PROPERTY_SCENARIO_SERVICE_UNLOADED}, {@link #PROPERTY_SCENARIO_DISCOVERY_STATUS}.
     * @param listener PropertyChangeListener
     */
    public void removeListener(String propName, PropertyChangeListener listener);
    
    
    
    /**
     * <p>
     * Destroy this IScenarioService instance.
     * </p>
     * 
     * @see #isDestroyed()
     */
    public void destroy();
    
    /**
     * <p>
     * Has this ScenarioService been destroyed or not.
     * </p>
     * 
     * @return Boolean
     */
    public boolean isDestroyed();
}
