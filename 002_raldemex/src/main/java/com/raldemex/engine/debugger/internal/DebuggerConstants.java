package com.raldemex.engine.debugger.internal;

/**
 * Constants for the debugger interfaces.
 *
 */
class DebuggerConstants
{
	public static final String DEBUG = "debug";
	public static final String CONTEXTS = "contexts";
	public static final String PAUSED = "paused";
	public static final String CONTEXT = "context";
	public static final String CONTEXT_ID = "contextid";
	public static final String CONTEXT_PROGRESS = "contextprogress";
	public static final String MTHREADS = "mthreads";
	public static final String MTHREAD = "mthread";
	public static final String MTHREAD_ID = "mthreadid";
	// Note that id is common for a wide range of things.
	public static final String ID = "id";
	
	/**
	 * Monitor and breakpoint ids share the generic "id" attribute name with other elements.
	 */
	public static final String MONITOR_ID = ID;
	public static final String MONITOR_TYPE = "type";
	public static final String MONITOR_PACKAGE = "package";
	public static final String BREAK_ON_ERROR = "breakonerrors";
	// the only interesting thing here is that it contains timeout.
	public static final String RALDEMEX_REQUEST = "raldemex-request";

	public static final String FILENAME = "filename";
	public static final String LINE_NUMBER = "line";



	public static final String MONITOR = "monitor";

	// When the monitor is owned by a parallel action.These attributes will exist.
	public static final String OWNER = "owner";
	/**
	 * Same attribute name as MONITOR_TYPE; which one applies depends on the enclosing element.
	 */
	public static final String OWNER_TYPE = "type";
	public static final String ACTION = "action";
	
	//breakpoint attributes
	public static final String BREAK_ONCE = "breakonce";
	public static final String FILE_BREAKPOINT = "filebreakpoint";
	public static final String EVENT_BREAKPOINT = "eventbreakpoint";
	public static final String BREAKPOINTS = "breakpoints";
	
	public static final String VARIABLE = "variable";
	public static final String VALUE = "value";
	
	public static final String STACK = "stack";
	public static final String STACK_FRAME = "stackframe";
	
	/**
	 * Stack frame attributes reuse the owner, action and filename names used elsewhere.
	 */
	public static final String STACK_FRAME_OWNER = OWNER;
	public static final String STACK_FRAME_ACTION = ACTION;
	
	public static final String STACK_FRAME_FILENAME = FILENAME;
	public static final String STACK_FRAME_FILEHASH = "filehash";

	/**
	 * Stack frames use "lineno", unlike LINE_NUMBER's "line" used elsewhere.
	 */
	public static final String STACK_FRAME_LINE_NUMBER = "lineno";

	public static final String LOCALS = "locals";
	
	/**
	 * Name of the list element in the progress response; each child is a CONTEXT_PROGRESS map with
	 * CONTEXT_ID and PAUSED.
	 */
	public static final String PROGRESS = "progress";

	public static final String BREAKPOINT_ID = ID;
	public static final String BREAKPOINT_IDS = "ids";
	
	public static final String REASON = "reason";
	
	/* The name of one valued only when that thing has a value - if it is not initialised,
	 * then the 'instance' will exist and be empty. */
	public static final String INSTANCE = "instance";
	
	/**
	 * Sent in an RALDEMEX_REQUEST document; 0 asks the server to answer without waiting.
	 */
	public static final String TIMEOUT = "timeout";

	public static final String QUALIFIED_NAME = "name";

}
