package com.raldemex.services.event;

import com.raldemex.engine.beans.interfaces.EngineClientInterface;
import com.raldemex.services.event.internal.EventService;

/**
 * Use the class methods in this factory class to create an {@link IEventService}.
 * The service keeps its engine client connected (and reconnects it) in the background.
 */
public class EventServiceFactory
{
	/**
	 * There are no instances; use the class methods.
	 */
	private EventServiceFactory()
	{
	}

	/**
	 * Create an event service with its own engine client for the correlator at the given host and port.
	 * 
	 * @param socket_hostname the correlator host
	 * @param socket_port the correlator port
	 * @param processName the process name the engine client reports to the correlator
	 * @return IEventService
	 */
	public static IEventService createEventService(String socket_hostname, int socket_port, String processName)
	{
		// Every call builds a new EventService; nothing is cached or shared between calls.
		return new EventService(socket_hostname, socket_port, processName);
	}

	/**
	 * Create an event service over an existing engine client.
	 * 
	 * @param engineClient the engine client to use for the connection
	 * @return IEventService
	 */
	public static IEventService createEventService(EngineClientInterface engineClient)
	{
		// The given client is handed to the service; this factory creates no client of its own.
		return new EventService(engineClient);
	}
}
