/*
 * Holds the HTTP paths that the debugger client sends to the correlator: debug state, progress
 * control (run, stop, wait, the three step kinds), contexts, code map, breakpoints, and
 * per-context stack and locals. Debugger uses STATE with PUT, DELETE and GET to enable, disable
 * and query debugging, and polls WAIT_FOR_SUSPENSION. Paths holding "{n}" placeholders are
 * templates filled in through getURL.
 */
package com.raldemex.engine.debugger.internal;

import java.text.MessageFormat;

/**
 * Constants for the debugger interfaces.
 *
 */
public class DebuggerURIConstants
{
	public static final String STATE = "/correlator/debug/state";
	public static final String PROGRESS = "/correlator/debug/progress";
	/**
	 * All progress-control paths hang off PROGRESS, so changing PROGRESS moves each of them; for
	 * example, RUN is "/correlator/debug/progress/run".
	 */
	public static final String RUN = PROGRESS + "/run";
	public static final String STOP = PROGRESS + "/stop";
	public static final String WAIT_FOR_SUSPENSION = PROGRESS + "/wait";
	public static final String STEP = PROGRESS + "/step";
	public static final String STEP_OVER = PROGRESS + "/stepover";
	public static final String STEP_OUT = PROGRESS + "/stepout";

	
	
	public static final String CONTEXTS = "/correlator/contexts/";
	
	public static final String CODE = "/correlator/code/map";
	public static final String BREAK_ERRORS = "/correlator/debug/breakpoint/errors";
	public static final String BREAKPOINT = "/correlator/debug/breakpoint";
	public static final String BREAKPOINT_LOCATION = BREAKPOINT + "/location";
	public static final String BREAKPOINT_LOCATION_DELETE = BREAKPOINT_LOCATION + "/{0}";
	public static final String BREAKPOINT_LOCATION_GET = BREAKPOINT_LOCATION + "/{0}";

	/**
	 * CONTEXTS already ends with a slash, so "id:{0}" is appended directly; with "3" and "m",
	 * MONITOR gives "/correlator/contexts/id:3/m/".
	 */
	public static final String MONITOR  = CONTEXTS +"id:{0}/{1}/";
	public static final String MEMBER_VALUE = CONTEXTS + "id:{0}/{1}/{2}";
	public static final String CONTEXT_STACK = PROGRESS + "/stack/id:{0}";

	public static final String LOCALS = PROGRESS + "/locals/id:{0};{1}";

	/**
	 * MessageFormat treats single quotes specially and formats numbers with locale grouping, so an
	 * id of 1234 would be rendered as "1,234"; callers pass ids as strings.
	 */
	public static String getURL(String formatStr, Object...arguments)
	{ 
		return MessageFormat.format(formatStr, arguments);
	}
}
