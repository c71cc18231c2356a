package com.raldemex.engine.beans.interfaces;

import com.raldemex.EngineException;
import com.raldemex.engine.EngineInfo;

/**
 * Engine statistics, either polled in the background into a cached value or fetched on demand.
 */
public interface InspectOperationsInterface
{
	/** @see #getEngineInfo() */
	public static final String PROPERTY_ENGINE_INFO = "engineInfo";
	/** @see #getInspectPollingInterval() */
	public static final String PROPERTY_INSPECT_POLLING_INTERVAL = "inspectPollingInterval";

	/**
	 * Ten seconds between inspect polls unless setInspectPollingInterval is called.
	 */
	public static final int DEFAULT_INSPECT_POLLING_INTERVAL = 10000;
	/**
	 * Start statistics polling thread.
	 * <p>This method starts a polling thread, which starts a polling the engine for statistics
	 * at regular interval of time as specified by {@link #setInspectPollingInterval(int)}.</p>
	 * <p>This method does not update the engine information at any stage and
	 * the engine information obtained through <code>inspect</code> statistics thread is
	 * stored in an internal buffer.</p>
	 * @throws EngineException In the event of an error while trying to send a request to the
	 * remote engine.
	 */
	public abstract void startInspectPollingThread() throws EngineException;

	/**
	 * Stop statistics polling thread.
	 */
	public abstract void stopInspectPollingThread();

	/**
	 * Set the polling interval of the <code>inspect</code> statistics thread.
	 * @param inspectPollingInterval The inspect statistics thread polling interval in milliseconds.
	 */
	public abstract void setInspectPollingInterval(int inspectPollingInterval);

	/**
	 * Return <code>inspect</code> statistics polling thread polling interval.
	 * @return The <code>inspect</code> statistics polling interval in milliseconds.
	 */
	public abstract int getInspectPollingInterval();

	/**
	 * Return the engine information.
	 * <p>The engine information is updated at intervals of time specified by 
	 * {@link #setInspectPollingInterval(int)} method.</p>
	 */
	public abstract EngineInfo getEngineInfo();

	/**
	 * Returns the current engine information from the remote engine.
	 * @return The engine information.
	 * @throws EngineException if an error occurred while trying to send the request.
	 */
	public abstract EngineInfo getRemoteEngineInfo() throws EngineException;
}
