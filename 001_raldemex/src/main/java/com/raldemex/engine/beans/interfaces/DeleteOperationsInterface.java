package com.raldemex.engine.beans.interfaces;

import com.raldemex.EngineException;

import java.util.List;

/**
 * Removal operations against the engine; the name patterns are regular expressions, so a dot
 * matches any character.
 */
public interface DeleteOperationsInterface
{
	/**
	 * Removes everything from the engine, not just the named entries, so no pattern list is
	 * needed.
	 */
	public void deleteAll() throws EngineException;
	
	/**
	 * Delete <code>Monitor</code>s from a SF.
	 * <p>The list passed into this method is a list of regular expressions. For example,
	 * <code>TestMonitor.match_two</code> will delete the specific monitor instance
	 * <code>match_two</code> under <code>TestMonitor</code>, whereas <code>TestMonitor..*</code>
	 * will delete all monitor instances, and <code>.*.*</code> will delete everything.</p>
	 * @param names List of monitors to delete.
	 * @param receiveEnabled Whether to enable receiving of events.
	 */
	public void deleteNames(List<String> names, boolean receiveEnabled) throws EngineException;

	/**
	 * Delete <code>Monitor</code>s from a SF.
	 * <p>The list passed into this method is a list of regular expressions. For example,
	 * <code>TestMonitor.match_two</code> will delete the specific monitor instance
	 * <code>match_two</code> under <code>TestMonitor</code>, whereas <code>TestMonitor..*</code>
	 * will delete all monitor instances, and <code>.*.*</code> will delete everything.</p>
	 * @param fileNames The files to read the list of monitors from.
	 * @param receiveEnabled Whether to enable receiving of events.
	 */
	public void deleteNamesFromFile(List<String> fileNames, boolean receiveEnabled) throws EngineException;
	
	/**
	 * Delete <code>Monitor</code>s from a SF.
	 * <p>The list passed into this method is a list of regular expressions. For example,
	 * <code>TestMonitor.match_two</code> will delete the specific monitor instance
	 * <code>match_two</code> under <code>TestMonitor</code>, whereas <code>TestMonitor..*</code>
	 * will delete all monitor instances, and <code>.*.*</code> will delete everything.</p>
	 * @param fileNames The files to read the list of monitors from.
	 * @param receiveEnabled Whether to enable receiving of events.
	 * @param monitorOnly Whether to enable only receiving of monitor-related events.
	 */
	public void deleteNamesFromFile(List<String> fileNames, boolean receiveEnabled, boolean monitorOnly) throws EngineException;
	
	/**
	 * Single-name form of deleteNames; the name is still read as a regular expression.
	 */
	public void deleteName(String name, boolean receiveEnabled) throws EngineException;

	/**
	 * Kill <code>Monitor Instance</code>s from a SF.
	 * <p>The list passed into this method is a list of regular expressions. For example,
	 * <code>TestMonitor.match_two</code> will kill the specific monitor instance
	 * <code>match_two</code> under <code>TestMonitor</code>.</p>
	 */
	public void killNames(List<String> names) throws EngineException;
	
	/**
	 * Kill <code>Monitor Instance</code>s from a SF.
	 * <p>The list passed into this method is a list of regular expressions. For example,
	 * <code>TestMonitor.match_two</code> will kill the specific monitor instance
	 * <code>match_two</code> under <code>TestMonitor</code>.</p>
	 * @param fileNames The files to read the list of monitors from.
	 */
	public void killNamesFromFile(List<String> fileNames) throws EngineException;
	
	/**
	 * Kill <code>Monitor Instance</code>s from a SF.
	 * <p>The list passed into this method is a list of regular expressions. For example,
	 * <code>TestMonitor.match_two</code> will kill the specific monitor instance
	 * <code>match_two</code> under <code>TestMonitor</code>.</p>
	 * @param fileNames The files to read the list of monitors from.
	 * @param monitorOnly Whether to enable only receiving of monitor-related events.
	 */
	public void killNamesFromFile(List<String> fileNames, boolean monitorOnly) throws EngineException;
	
	/**
	 * Single-name form of killNames; the name is still a regular expression.
	 */
	public void killName(String name) throws EngineException;
	
	/**
	 * Setting true asks a file-driven delete or kill that is in progress to stop reading its
	 * files.
	 */
	public void setCancelDeleteFileRead(boolean cancel);
}
