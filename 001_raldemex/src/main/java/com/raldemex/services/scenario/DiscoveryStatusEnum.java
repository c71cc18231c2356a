package com.raldemex.services.scenario;

/**
 * Progress of the discovery of scenarios (by a scenario service) or of instances (by a
 * scenario definition).
 */
public enum DiscoveryStatusEnum
{
	/** Discovery has not started yet. */
	PENDING,

	/** Discovery has been requested and results are arriving. */
	ACTIVE,

	/** Everything known at the time of the request has been reported. */
	COMPLETE
}
