/*
 * An ILocation where execution is suspended, adding the cause, monitor and context.
 */
package com.raldemex.engine.debugger;

public interface IRuntimeLocation extends ILocation {
	enum SuspensionCause {
		REQUEST, BREAKPOINT, STEP, ERROR
	};

	SuspensionCause getCause();

	IMonitor getMonitor();

	IContext getContext();
}
