package com.raldemex.services.scenario;

import com.raldemex.util.CompoundException;

/**
 * Failure in the scenario service, e.g. a scenario definition with invalid data.
 */
public class ScenarioServiceException extends CompoundException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Message only; InvalidInputParameterException adds the per-parameter messages.
	 */
	public ScenarioServiceException(String message)
	{
		super(message);
	}
}
