package com.raldemex.services.scenario;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Thrown when input parameter values for a scenario instance are rejected. Holds one
 * failure message per rejected parameter, in the order they were added.
 */
public class InvalidInputParameterException extends ScenarioServiceException
{
	private static final long serialVersionUID = 1L;

	/** Failure messages keyed by parameter name. */
	private final Map<String, String> validationFailureMessages = new LinkedHashMap<String, String>();

	public InvalidInputParameterException(String message)
	{
		super(message);
	}

	/**
	 * Record why the value of a parameter was rejected.
	 * 
	 * @param paramName the parameter name
	 * @param message the failure message
	 */
	public void addValidationFailureMessage(String paramName, String message)
	{
		// A second message for the same name replaces the first but keeps that name's original
		// position.
		validationFailureMessages.put(paramName, message);
	}

	/**
	 * @return the failure messages keyed by parameter name; empty if none were added
	 */
	public Map<String, String> getValidationFailureMessages()
	{
		// The live map, not a copy; changes by the caller affect this exception.
		return validationFailureMessages;
	}
}
