/*
 * A monitor seen by the debugger, identified by id, type and package, with members that can be
 * inspected.
 */
package com.raldemex.engine.debugger;

public interface IMonitor extends IDebugElement {

	int getID() throws DebugException;

	String getType() throws DebugException;

	String getPackage() throws DebugException;

	IMember[] getMembers() throws DebugException;

	boolean hasMembers() throws DebugException;
}
