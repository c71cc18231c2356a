package com.raldemex.engine.beans.interfaces;

import com.raldemex.EngineException;

/**
 * Routing setup for the engine, either from a CSV file or from a string in the same format.
 */
public interface RouterOperationsInterface
{
	/**
	 * Configure the routing on the SF.
	 * @param csvFile The name of the CSV file with the routing information.
	 * @throws EngineException
	 */
	public void configureRoutingFromFile(String csvFile) throws EngineException;
	
	/**
	 * Configure the routing on the SF.
	 * @param config The routing configuration, in the same format as in the CSV file.
	 * @throws EngineException
	 */
	public void configureRouting(String config) throws EngineException;
	
	/**
	 * Configure the routing on the SF.
	 * @param csvFile The name of the CSV file with the routing information.
	 * @param processImmediately Whether to process this immediately.
	 * @throws EngineException
	 */
	public void configureRoutingFromFile(String csvFile, boolean processImmediately) throws EngineException;

}
