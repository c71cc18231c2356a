package com.raldemex.engine.beans.interfaces;

import com.raldemex.EngineException;
import com.raldemex.engine.MonitorScript;

import java.util.List;

/**
 * Injection of monitor scripts, Java applications and CDP files; each call either fully succeeds
 * or leaves the engine rolled back.
 */
public interface InjectOperationsInterface
{
	/**
	 * Injects a list of monitor scripts into the engine.
	 * <p>
	 * If an error occurs during injecting, the engine is rolled back to the state it was in before this
	 * injection, and this call throws an EngineException with the message containing compilation errors.</p>
	 * <p>
	 * On successful injection, this call returns the logical names for the monitor scripts injected.  The list is
	 * the same size and order as the list of file names passed in. For monitor scripts the logical name is the file
	 * name.  This makes sure that subsequent injections from the same file (which overwrite the previous one) don't
	 * leave older versions of the files around.</p>
	 * @param fileNames The files to inject.
	 * @return The list of logical names under which the scripts were injected.
	 */
	public abstract String[] injectMonitorScriptFromFile(List<String> fileNames) throws EngineException;

	/**
	 * Injects a list of monitor scripts into the engine.
	 * <p>
	 * If an error occurs during injecting, the engine is rolled back to the state it was in before this
	 * injection, and this call throws an EngineException with the message containing compilation errors.</p>
	 * <p>
	 * On successful injection, this call returns the logical names for the monitor scripts injected.  The list is
	 * the same size and order as the list of file names passed in. For monitor scripts the logical name is the file
	 * name.  This makes sure that subsequent injections from the same file (which overwrite the previous one) don't
	 * leave older versions of the files around.</p>
	 * @param fileNames The files to inject.
	 * @return The list of logical names under which the scripts were injected.
	 */
	public abstract String[] injectMonitorScriptFromFile(String... fileNames) throws EngineException;

	/**
	 * Injects a list of monitor scripts into the engine.
	 * <p>
	 * If an error occurs during injecting, the engine is rolled back to the state it was in before this
	 * injection, and this call throws an EngineException with the message containing compilation errors.</p>
	 * <p>
	 * On successful injection, this call returns the logical names for the monitor scripts injected.  The list is
	 * the same size and order as the list of file names passed in. For monitor scripts the logical name is the file
	 * name.  This makes sure that subsequent injections from the same file (which overwrite the previous one) don't
	 * leave older versions of the files around.</p>
	 * @param fileNames The files to inject.
	 * @param monitorOnly Only inject files that are monitors (.mon extension).
	 * @return The list of logical names under which the scripts were injected.
	 */
	public abstract String[] injectMonitorScriptFromFile(List<String> fileNames, boolean monitorOnly) throws EngineException;

	/**
	 * Injects a monitor script into the engine.
	 * <p>
	 * If an error occurs during injecting, the engine is rolled back to the state it was in before this
	 * injection, and this call throws an EngineException with the message containing compilation errors.</p>
	 * <p>
	 * On successful injection, this call returns the logical names for the monitor scripts injected.  The list is
	 * the same size and order as the list of file names passed in. For monitor scripts the logical name is the file
	 * name.  This makes sure that subsequent injections from the same file (which overwrite the previous one) don't
	 * leave older versions of the files around.</p>
	 * @param monitorScript A monitor script to inject.
	 * @return The logical name under which the script was injected.
	 */
	public abstract String[] injectMonitorScript(MonitorScript monitorScript) throws EngineException;

	/**
	 * Injects a monitor script into the engine.
	 * <p>
	 * If an error occurs during injecting, the engine is rolled back to the state it was in before this
	 * injection, and this call throws an EngineException with the message containing compilation errors.</p>
	 * <p>
	 * On successful injection, this call returns the logical names for the monitor scripts injected.  The list is
	 * the same size and order as the list of file names passed in. For monitor scripts the logical name is the file
	 * name.  This makes sure that subsequent injections from the same file (which overwrite the previous one) don't
	 * leave older versions of the files around.</p>
	 * @param monitorScript A monitor script to inject.
	 * @param name The name of the monitor script to use when injected.
	 * @return The logical name under which the script was injected.
	 */
	public abstract String[] injectMonitorScript(MonitorScript monitorScript, String name) throws EngineException;
	
	/**
	 * Injects a list of Java applications into the engine.
	 * <p>
	 * If an error occurs during injecting, the engine is rolled back to the state it was in before this
	 * injection, and this call throws an EngineException with the message containing compilation errors.</p>
	 * <p>
	 * On successful injection, this call returns the logical names for the Java applications injected. The list is
	 * the same size and order as the list of files, each entry the name contained within the .application archive
	 * that was injected.</p>
	 * @param fileNames The java application archive files to inject.
	 * @return The list of logical application names.
	 */
	public abstract String[] injectJavaApplicationsFromFile(List<String> fileNames) throws EngineException;

	/**
	 * Injects a Java application into the engine.
	 * <p>
	 * If an error occurs during injecting, the engine is rolled back to the state it was in before this
	 * injection, and this call throws an EngineException with the message containing compilation errors.</p>
	 * <p>
	 * On successful injection, this call returns the logical name for the Java application injected.
	 * @param data The java application file to inject.
	 * @return The logical name of the java application.
	 */
	public abstract String[] injectJavaApplication(byte[] data) throws EngineException;

	/**
	 * Injects a list of CDP applications into the engine.
	 * <p>
	 * If an error occurs during injecting, the engine is rolled back to the state it was in before this
	 * injection, and this call throws an EngineException with the message containing compilation errors.</p>
	 * <p>
	 * On successful injection, this call returns the logical names for the CDP applications injected. The list is
	 * the same size as the list of file names passed in. For CDP applications the logical name is the application
	 * name embedded in the CDP archive file (and not the file name). This makes sure that older versions of the
	 * CDP application are not left behind when applications with identical application names are injected.</p>
	 * @param fileNames The CDP files to inject.
	 * @return The list of logical CDP application names.
	 */
	public abstract String[] injectCDPsFromFile(List<String> fileNames) throws EngineException;

	/**
	 * Injects a CDP application into the engine.
	 * <p>
	 * If an error occurs during injecting, the engine is rolled back to the state it was in before this
	 * injection, and this call throws an EngineException with the message containing injection errors.</p>
	 * <p>
	 * On successful injection, this call returns the logical name for the CDP application injected.
	 * For CDP applications the logical name is the application. This makes sure that older versions of the
	 * CDP application are not left behind when applications with identical application names are injected.</p>
	 * @param name A unique identifier for the CDP application archive.
	 * @param data The contents of the CDP application archive.
	 * @return The logical name of the CDP application.
	 */
	public abstract String[] injectCDP(byte[] data, String name) throws EngineException;
	
	/**
	 * Setting true asks a file-driven injection that is in progress to stop reading its files;
	 * what has already been injected is not covered by this flag.
	 */
	public void setCancelInjectFileRead(boolean cancel);
}
