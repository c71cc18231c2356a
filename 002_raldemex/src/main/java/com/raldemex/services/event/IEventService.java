package com.raldemex.services.event;

import com.raldemex.EngineException;
import com.raldemex.engine.beans.interfaces.EngineClientInterface;
import com.raldemex.event.Event;

import java.util.Map;

/**
 * This service facilitates interaction with an Raldemex engine. 
 * <p>
 * Once an instance of IEventService is created, a number of channels can be added to 
 * determine which receivers will be used to receive incoming Raldemex events. 
 * 
 * @see IEventServiceChannel
 * @see EngineClientInterface
 */
public interface IEventService {

	/**
	 * Get the EngineClientInterface associated with this service.
	 * 
	 * @return The EngineClientInterface associated with this service.
	 */
	EngineClientInterface getEngineClient();
	
	/**
	 * Adds a channel to this IEventService. In aggregate, all channels determine which
	 * events will be received by registered IEventListener instance(s).
	 * 
	 * @param channelName The channel(s) that this channel will receive events for. 
	 * 		May be a single channel or a list of comma-separated channels. Null is not permitted.
	 * @param channelConfig The configuration for this channel. May be null for defaults.
	 * @return IEventServiceChannel The channel that was added.
	 */
	public IEventServiceChannel addChannel(String channelName, Map<String, Object> channelConfig);

	/**
	 * Get the currently open channel with the given channel name.
	 * 
	 * @param channelName The channel name.
	 * @return the matching channel, or null if none is found.
	 */
	public IEventServiceChannel getChannel(String channelName);
	
	/**
	 * Removes a channel from this IEventService. This method removes the channel with the given channelName.
	 * Has no effect if no such channel exists.
	 * 
	 * @param channelName The channel(s) that the channel to be removed receives events for. 
	 * 		May be a single channel or a list of comma-separated channels.
	 */
	public void removeChannel(String channelName);

	/**
	 * Send an {@link com.raldemex.event.Event} to all connected Raldemex engines.
	 * 
	 * @param event The event to send.
	 * @throws EngineException if is is not possible to send the event to the connected Raldemex engines.
	 */
	public void sendEvent(Event event) throws EngineException;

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
	
	/**
	 * <p>Sets the disconnectIfSlow property to be applied to channels.</p> 
	 * 
	 * @param disconnectIfSlow the value for the disconnectIfSlow property.
	 */
	public void setDisconnectIfSlow(boolean disconnectIfSlow);
	
}
