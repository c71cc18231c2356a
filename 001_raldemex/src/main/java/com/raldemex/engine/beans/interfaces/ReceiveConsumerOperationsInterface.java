/*
 * Adds several named consumers on top of the receive operations: each is created with a name and
 * channels, then looked up or removed by that name. Their combined connection state is reported
 * under the allConsumersConnected property.
 */
package com.raldemex.engine.beans.interfaces;

import com.raldemex.EngineException;

public interface ReceiveConsumerOperationsInterface	extends ReceiveOperationsInterface
{
	public static final String PROPERTY_ALL_CONSUMERS_CONNECTED = "allConsumersConnected";
	
	public ConsumerOperationsInterface[] getAllConsumers();
	
	public ConsumerOperationsInterface getConsumer(String consumerName);
	
	public boolean isAllConsumersConnected();
	
	public ConsumerOperationsInterface addConsumer(String name, String... channels) throws EngineException;
	
	public ConsumerOperationsInterface addConsumer(String name, String[] channels, boolean monitorOnly) throws EngineException;
	
	public ConsumerOperationsInterface addConsumer(String name, String[] channels, boolean monitorOnly, boolean receiveOnly) throws EngineException;
	
	public void removeConsumer(String consumerName) throws EngineException;

	public void removeAllConsumers() throws EngineException;
}
