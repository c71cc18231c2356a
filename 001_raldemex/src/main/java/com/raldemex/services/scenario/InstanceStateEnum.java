package com.raldemex.services.scenario;

/**
 * The state of a scenario instance, as reported in the "state" field of the
 * instance events.
 */
public enum InstanceStateEnum
{
	/** The instance is running. */
	RUNNING_STATE("RUNNING"),

	/** The instance has ended normally. */
	ENDED_STATE("ENDED"),

	/** The instance has failed. */
	FAILED_STATE("FAILED");

	/** The state text used in the events. */
	private final String state;

	InstanceStateEnum(String state)
	{
		this.state = state;
	}

	/**
	 * Return the state matching the given state text (case is ignored).
	 * 
	 * @param state the state text of an event
	 * @return the matching InstanceStateEnum
	 * @throws IllegalArgumentException if the text names no known state
	 */
	public static InstanceStateEnum fromString(String state)
	{
		// Reverses toString regardless of case, e.g. "running" gives RUNNING_STATE. A null
		// argument never matches, so it throws as well.
		for (InstanceStateEnum value : values())
		{
			if (value.state.equalsIgnoreCase(state))
			{
				return value;
			}
		}
		throw new IllegalArgumentException("Unknown scenario instance state: " + state);
	}

	/**
	 * @return the state text, e.g. "RUNNING"
	 */
	public String toString()
	{
		// Gives the event text, not name(): RUNNING_STATE prints as "RUNNING".
		return this.state;
	}
}
