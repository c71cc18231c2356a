package com.raldemex.engine.beans.interfaces;

import com.raldemex.net.beans.interfaces.PingClientInterface;

/**
 * The Engine Client API
 *
 */
public interface EngineClientInterface extends	PingClientInterface, 
												DeleteOperationsInterface,
												InjectOperationsInterface,
												InspectOperationsInterface,
												SendOperationsInterface,
												WatchOperationsInterface,
												ReceiveConsumerOperationsInterface,
                                                ConnectOperationsInterface
{
	
	/**
	 * Property names and defaults shared by the monitorOnly and receiveOnly consumer options; both
	 * default to off.
	 */
	public static final String PROPERTY_MONITOR_ONLY = "monitorOnly";
	public static final String PROPERTY_RECEIVE_ONLY = "receiveOnly";

	/**
	 * Defaults used when a caller does not choose monitorOnly or receiveOnly explicitly.
	 */
	public static final boolean DEFAULT_MONITOR_ONLY = false;
	public static final boolean DEFAULT_RECEIVE_ONLY = false;

	/**
	 * Set the period between polling attempts when reconnection is in progress.
	 * @param reconnectPeriod The time in milliseconds between connection attempts.
	 */
	public abstract void setReconnectPeriod(long reconnectPeriod);

	/**
	 * Set the policy used to decide when a (re)connection may be attempted.
	 * @param policy The reconnection policy to use.
	 */
	public abstract void setReconnectPolicy(ReconnectPolicyInterface policy);

	/**
	 * Connect to the remote engine.
	 * <p>
	 * This method will return immediately; the connection process runs in the background.</p>
	 */
	public abstract void connectInBackground();

}
