package com.raldemex.engine.beans.interfaces;

import com.raldemex.EngineException;
import com.raldemex.engine.EngineConnection;
import com.raldemex.engine.beans.EngineClientBean;

/**
 * Connection operations of the EngineClient.
 * 
 */
public interface ConnectOperationsInterface
{
	/**
	 * Attach an engine in the role of consumer.
	 * 
	 * @param host A host identifier.
	 * @param port The port to connect on.
	 * @param channels The channels to listen to.
	 * @throws EngineException In the event of an error attaching.
	 */
	public void attachAsConsumerOfEngine(String host, int port, String[] channels) throws EngineException;

	/**
	 * Attach an engine in the role of consumer.
	 * 
	 * @param host A host identifier.
	 * @param port The port to connect on.
	 * @param channels The channels to listen to.
	 * @param receiveEnabled Whether or not to receive events.
	 * @throws EngineException In the event of an error attaching.
	 */
	public void attachAsConsumerOfEngine(String host, int port, String[] channels, boolean receiveEnabled) throws EngineException;

	/**
	 * Attach an engine in the role of consumer.
	 * 
	 * @param host A host identifier.
	 * @param port The port to connect on.
	 * @param channels The channels to listen to.
	 * @param receiveEnabled Whether or not to receive events.
	 * @param monitorOnly If true only events relevant to monitors will be received.
	 * @throws EngineException In the event of an error attaching.
	 */
	public void attachAsConsumerOfEngine(String host, int port, String[] channels, boolean receiveEnabled, boolean monitorOnly) throws EngineException;

	/**
	 * Attach an engine in the role of consumer.
	 * 
	 * @param client The other engine client object to connect to.
	 * @param channels The channels to listen to.
	 * @throws EngineException In the event of an error attaching.
	 */
	public void attachAsConsumerOfEngine(EngineClientBean client, String[] channels) throws EngineException;

	/**
	 * Detach an engine in the role of consumer.
	 * 
	 * @param host A host identifier.
	 * @param port The port to connect on.
	 * @param channels The channels to stop listening to.
	 * @throws EngineException In the event of an error detaching.
	 */
	public void detachAsConsumerOfEngine(String host, int port, String[] channels) throws EngineException;
	
	/**
	 * Detach an engine in the role of consumer.
	 * 
	 * @param host A host identifier.
	 * @param port The port to connect on.
	 * @param channels The channels to stop listening to.
	 * @param receiveEnabled Whether or not to receive events.
	 * @throws EngineException In the event of an error detaching.
	 */
	public void detachAsConsumerOfEngine(String host, int port, String[] channels, boolean receiveEnabled) throws EngineException;

	/**
	 * Detach an engine in the role of consumer.
	 * 
	 * @param client The other engine client object to disconnect from.
	 * @param channels The channels to stop listening to.
	 * @throws EngineException In the event of an error detaching.
	 */
	public void detachAsConsumerOfEngine(EngineClientBean client, String[] channels) throws EngineException;

	/**
	 * Replaces the connections used for persistent receiving; the varargs form also accepts a call
	 * with no arguments, which passes an empty array.
	 */
	public void setPersistentReceiveConnections(EngineConnection... connections) throws EngineException;
}
