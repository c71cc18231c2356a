package com.raldemex.engine.beans.interfaces;

/**
 * Interface for controlling the reconnection policy of an engine client.
 * 
 */
public interface ReconnectPolicyInterface
{
	/**
	 * Deregister the engine client from this reconnect policy.
	 * 
	 * @param client The engine client source of the call.
	 */
	void deregister(EngineClientInterface client);

	/**
	 * Query whether the engine is allowed to (re)connect at this time.
	 * 
	 * @param client The engine client source of the call.
	 * @return true if the engine should connect, false if not. 
	 */
	boolean canConnectNow(EngineClientInterface client);

}
