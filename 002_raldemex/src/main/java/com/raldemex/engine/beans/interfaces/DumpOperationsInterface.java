package com.raldemex.engine.beans.interfaces;

import com.raldemex.EngineException;

/**
 * Operations for writing correlator error and action information to a file, either once or from a
 * single periodic thread whose interval is held separately.
 */
public interface DumpOperationsInterface {
	// Dump Operations
	/**
	 * Starts a thread which dumps errors and actions info to a file
	 * periodically. This thread will not start if the filename is either
	 * <code>null</code> or of length zero. Only one dump thread can be
	 * running at a time, so attempting to start a new thread while one is
	 * active will cause it to cancel the previous dump thread. To specify the
	 * interval between subsequent dumps see
	 * {@link DumpOperationsInterface#setPeriodicDumpInterval(int)}
	 * 
	 * @param filename The file to dump to
	 * @throws com.raldemex.EngineException
	 */
	public void startPeriodicDumpThread(String filename) throws EngineException;

	/** Cancels any previous periodic dump thread */
	public void stopPeriodicDumpThread();

	/** Gets whether a dump thread is currently running */
	public boolean isPeriodicDumpThreadRunning();

	/**
	 * Gets the name of the file any active dump thread is writing to.
	 * <code>null</code> if no thread is active
	 */
	public String getPeriodicDumpFilename();

	/**
	 * Instructs the connected correlator to append error / action information
	 * to the specified file
	 * 
	 * @param filename The file to dump to
	 * @throws com.raldemex.EngineException
	 */
	public void dumpToFile(String filename) throws EngineException;

	/**
	 * If the interval between a periodic dump occurs is changed then the dump
	 * thread needs restarted in order for this change to take effect.
	 */
	public void setPeriodicDumpInterval(int interval);

	/**
	 * Gets the desired interval in milliseconds between periodic dumps. Note
	 * that overly-short periods will not prevent a thread from dumping, so
	 * care should be taken over dump intervals
	 */
	public int getPeriodicDumpInterval();

	/**
	 * identifier string for the 'Periodic Dump Interval' periodicDumpInterval
	 * property fired if the periodic dump interval changes
	 */
	public static final String PROPERTY_PERIODIC_DUMP_INTERVAL = "periodicDumpInterval";

	/**
	 * Identifier string for the 'Periodic Dump Performed' event periodic dump
	 * thread performs the dump
	 */
	public static final String PROPERTY_PERIODIC_DUMP_PERFORMED = "periodicDumpPerformed";

	/** Identifier string for the periodic dump failed event */
	public static final String PROPERTY_PERIODIC_DUMP_FAILED = "periodicDumpFailed";

	/** Default periodic dump interval in milliseconds */
	public static final int DEFAULT_PERIODIC_DUMP_INTERVAL = 10 * 60 * 1000; // 10
																				// minutes
}
