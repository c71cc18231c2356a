package com.raldemex.engine.beans.interfaces;

import com.raldemex.EngineException;

/**
 * Named consumers keyed by consumerName; the overloads differ only in ordering and whether an
 * existing consumer of the same name is replaced.
 */
public interface ReceiveConsumerOperationsInterface extends ReceiveOperationsInterface {
	
	//Receive Operations
	/** Sets up a consumer for the engine */
	public ConsumerOperationsInterface addConsumer(String consumerName, String[] chans) throws EngineException;
	/** Sets up an ordered / unordered consumer for the engine */
	public ConsumerOperationsInterface addConsumer(String consumerName, String[] chans, boolean ordered) throws EngineException;
	/** Sets up a consumer which will replace the existing consumer. Throws for duplicate if <code>replace</code> is <code>false</code> */
	public ConsumerOperationsInterface addConsumer(String consumerName, String[] chans, boolean ordered, boolean replace) throws EngineException;
	/** Gets a consumer operations interface for the specified consumer identified by <code>consumerName</code> 
	 * @return The consumer operations if this interface represents a real consumer which is connected. <code>null</code> otherwise
	 */
	public ConsumerOperationsInterface getConsumer(String consumerName);
	
	/** Gets a list of all active consumer operation interfaces */
	public ConsumerOperationsInterface[] getAllConsumers();
	
	/** Convenience property to check if all consumers are connected */
	public boolean isAllConsumersConnected();
	/** Removes a consumer */
	public void removeConsumer(String consumerName) throws EngineException;
	/** Removes all consumers */
	public void removeAllConsumers() throws EngineException;
	
	/** Identifier string for all consumers connected property */
	public static final String PROPERTY_ALL_CONSUMERS_CONNECTED = "allConsumersConnected";
}
