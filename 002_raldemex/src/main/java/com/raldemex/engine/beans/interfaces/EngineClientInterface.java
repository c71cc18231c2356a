package com.raldemex.engine.beans.interfaces;

import com.raldemex.net.beans.interfaces.PingClientInterface;

/**
 * Aggregate client interface combining ping, connection, inject, delete, send, receive, watch,
 * inspect, dump and load operations with a reconnection policy.
 */
public interface EngineClientInterface extends PingClientInterface,
		DeleteOperationsInterface, InjectOperationsInterface,
		InspectOperationsInterface, SendOperationsInterface,
		WatchOperationsInterface, ReceiveConsumerOperationsInterface,
		DumpOperationsInterface, LoadOperationsInterface, ConnectOperationsInterface {
	/**
	 * Sets the reconnection policy for the engine client bean. Note that if the
	 * managed properties of the engine client are changed (ie host / port)
	 * while a reconnection is in progress then the reconnection policy will be
	 * aborted although next retry attempts can still be completed
	 */
	void setReconnectPolicy(ReconnectPolicyInterface value);

	/**
	 * Sets the period of time between automatic reconnection attempts
	 * 
	 * @param value The new reconnection period
	 */
	void setReconnectPeriod(long value);
}
