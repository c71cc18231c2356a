/*
 * Callback registered through IDebugger.addDebuggerEventListener, told of state changes as a
 * DebuggerEvent plus the debugger concerned.
 */
package com.raldemex.engine.debugger;

public interface IDebuggerEventListener {
	enum DebuggerEvent {
		ENABLED, DISABLED, SUSPENED, SUSPENDED_USER_BREAKPOINT, SUSPENDED_STEP_BREAKPOINT, SUSPENDED_ERROR_BREAKPOINT, RESUMED, RESUMED_STEP
	};

	void handleEvent(DebuggerEvent event, IDebugger debugger);
}
