package com.raldemex.engine.beans.interfaces;

import com.raldemex.EngineException;
import com.raldemex.engine.EngineStatus;

/**
 * Engine status, either polled in the background or fetched on demand.
 */
public interface WatchOperationsInterface
{
	/** @see #getStatus() */
	public static final String PROPERTY_STATUS = "status";
	/** @see #setStatusPollingInterval(int) */
	public static final int DEFAULT_STATUS_POLLING_INTERVAL = 1000;
	/** @see #getStatusPollingInterval() */
	public static final String PROPERTY_STATUS_POLLING_INTERVAL = "statusPollingInterval";

	/**
	 * Start status polling thread.
	 * <p>This method starts a polling thread, which starts a polling the engine for status
	 * at regular interval of time as specified by {@link #setStatusPollingInterval(int)}.</p>
	 * @throws EngineException In the event of an error while trying to send a request to the
	 * remote engine.
	 */
	public abstract void startStatusPollingThread() throws EngineException;

	/**
	 * Stop status polling thread.
	 */
	public abstract void stopStatusPollingThread();

	/**
	 * Get the current engine status from the remote engine.
	 * @return The engine status.
	 * @throws EngineException if an error occurred while trying to send the request.
	 */
	public abstract EngineStatus getRemoteStatus() throws EngineException;

	/**
	 * Set the polling interval of the status thread.
	 * @param statusPollingInterval The status polling interval in milliseconds.
	 */
	public abstract void setStatusPollingInterval(int statusPollingInterval);

	/**
	 * Get the polling interval of the status thread in milliseconds.
	 * @return The statusPollingInterval in milliseconds.
	 */
	public abstract int getStatusPollingInterval();

	/**
	 * Returns the latest status of the remote engine. This value is updated by the status
	 * polling thread.
	 * @return The engine status.
	 */
	public abstract EngineStatus getStatus();
}
