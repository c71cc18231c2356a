package com.raldemex.services.scenario;

import com.raldemex.engine.beans.interfaces.EngineClientInterface;
import com.raldemex.services.event.IEventService;
import com.raldemex.services.scenario.internal.ScenarioService;
import com.raldemex.util.Logger;

import java.beans.PropertyChangeListener;
import java.util.Map;

/**
 * <p>
 * Use the class methods in this factory class to create the scenario service interface.
 * </p>
 */
public class ScenarioServiceFactory
{
	private static final Logger LOGGER = Logger.getLogger(ScenarioServiceFactory.class);
	
    /**
     * <p>
     * There are no public constructors. Use the class methods to obtain a service instance.
     * </p>
     */
    private ScenarioServiceFactory()
    {
    }
    
    /**
     * Create the scenario service interface to a correlator at the given host and port.
     * 
     * @param socket_hostname String
     * @param socket_port int
     * @param scenarioServiceConfig Map Optional config properties for the ScenarioService
     * @param listener PropertyChangeListener
     * @return IScenarioService
     */
    public static IScenarioService createScenarioService(String socket_hostname, 
                                                         int socket_port,
                                                         Map<String, Object> scenarioServiceConfig,
                                                         PropertyChangeListener listener)
    {
    	// The check skips building the concatenated message when debug logging is off; the same
    	// pattern is used in each factory method.
    	if (LOGGER.debugEnabled())
    	{
    		LOGGER.debug("ScenarioServiceFactory.createScenarioService(host,port,scenarioServiceConfig) - " +
    				"creating a ScenarioService instance for the given host, port and configuration properties...");
    	}
        // Builds a ScenarioService that connects to the correlator at socket_hostname:socket_port
        // itself; the config map may be null, so that defaults apply.
        return new ScenarioService(socket_hostname, socket_port, scenarioServiceConfig, listener);
    }
    
    /**
     * Create the scenario service interface to a correlator at the given host and port,
     * using the given process name.
     * 
     * @param socket_hostname String
     * @param socket_port int
     * @param processName String
     * @param scenarioServiceConfig Map Optional config properties for the ScenarioService
     * @param listener PropertyChangeListener
     * @return IScenarioService
     */
    public static IScenarioService createScenarioService(final String socket_hostname,
                                                         final int socket_port,
                                                         final String processName,
                                                         final Map<String, Object> scenarioServiceConfig,
                                                         final PropertyChangeListener listener)
    {
    	if (LOGGER.debugEnabled())
    	{
    		// This message names the same signature as the first overload even though processName
    		// is also passed, so both overloads log identical text.
    		LOGGER.debug("ScenarioServiceFactory.createScenarioService(host,port,scenarioServiceConfig) - " +
    				"creating a ScenarioService instance for the given host, port and configuration properties...");
    	}
        // Same as the host/port overload, but processName is also passed to the new service.
        return new ScenarioService(socket_hostname, socket_port, processName, scenarioServiceConfig, listener);
    }
    
    /**
     * Create the scenario service using an existing {@link EngineClientInterface}.
     * 
     * @param engineClient EngineClientInterface
     * @param scenarioServiceConfig Map Optional config properties for the ScenarioService
     * @param listener PropertyChangeListener
     * @return IScenarioService
     */
    public static IScenarioService createScenarioService(EngineClientInterface engineClient,
                                                         Map<String, Object> scenarioServiceConfig,
                                                         PropertyChangeListener listener)
    {
    	if (LOGGER.debugEnabled())
    	{
    		LOGGER.debug("ScenarioServiceFactory.createScenarioService(engineClient, scenarioServiceConfig) - " +
    			"creating a ScenarioService instance for the given EngineClient and configuration properties...");
    	}
        // Uses a caller-supplied engine client instead of opening its own connection.
        return new ScenarioService(engineClient, scenarioServiceConfig, listener);
    }
    
    /**
     * Create the scenario service using an existing {@link IEventService}.
     * 
     * @param eventService IEventService
     * @param scenarioServiceConfig Map Optional config properties for the ScenarioService
     * @param listener PropertyChangeListener
     * @return IScenarioService
     */
    public static IScenarioService createScenarioService(IEventService eventService, 
                                                         Map<String, Object> scenarioServiceConfig,
                                                         PropertyChangeListener listener)
    {
    	if (LOGGER.debugEnabled())
    	{
	    	LOGGER.debug("ScenarioServiceFactory.createScenarioService(eventService, scenarioServiceConfig) - " +
				"creating a ScenarioService instance for the given EventService and configuration properties...");
    	}
        // Uses an existing event service, so several scenario services can share one connection;
        // whether destroy() shuts it down is decided inside ScenarioService.
        return new ScenarioService(eventService, scenarioServiceConfig, listener);
    }
    
}
