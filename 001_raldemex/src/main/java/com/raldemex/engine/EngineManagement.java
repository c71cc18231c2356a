package com.raldemex.engine;

import com.raldemex.EngineException;
import com.raldemex.InterruptedEngineException;
import com.raldemex.event.Event;
import com.raldemex.event.EventConsumer;
import com.raldemex.event.EventSupplier;

/**
 * Management capabilities offered by an Raldemex correlator. 
 *
 * <p>This interface provides a collection of methods for injecting
 *  scripts and Java plug-ins and deleting them, and sending events to the
 *  correlator, as well as for gathering information about the current state
 *  of the correlator.</p>
 *
 * <p>Instances are obtained from the factory methods of
 *  EngineManagementFactory. Events from the correlator are delivered to
 *  EventConsumers connected via connectEventConsumer, and the receive side can
 *  be attached to or detached from other correlators with the
 *  attachAsEventConsumerTo and detachAsEventConsumerFrom methods.</p>
 *
 * @see EngineManagementFactory
 * @see #attachAsEventConsumerTo(String, int, String[], boolean)
 * @see #attachAsEventConsumerTo(String, int, String[], boolean, boolean)
 * @see #attachAsEventConsumerTo(EngineManagement, String[])
 * @see #attachAsEventConsumerTo(EngineManagement, String[], boolean)
 * @see #attachAsEventConsumerTo(EngineManagement, String[], boolean, boolean)
 * @see #detachAsEventConsumerFrom(String, int, String[], boolean)
 * @see #detachAsEventConsumerFrom(EngineManagement, String[])
 * @see #detachAsEventConsumerFrom(EngineManagement, String[], boolean)
 * @see #setPersistentReceiveConnections(EngineConnection...)
 */
public interface EngineManagement extends EventConsumer {

	/** Disconnects this client from the correlator, but does not cause the
	 *  correlator or any of its contents to terminate.
	 *
	 * @throws EngineException if there are problems in disconnecting.
	 */
	public void disconnect() throws EngineException;

	/** Injects the specified monitor script, and returns an array of names
	 *  of the definitions created.
	 *  The specified script can contain many event and monitor definitions.
	 *
	 * @param monitor_script the monitor script to be injected 
	 * @return an array containing the names of the definitions injected
	 * @throws EngineException if the script fails to be injected
	 */
	public String[] injectMonitorScript(MonitorScript monitor_script)
			throws EngineException;

	/** Injects the specified monitor script, and returns an array of names
	 *  of the definitions created.
	 *  The specified script can contain many event and monitor definitions.
	 *
	 * @param monitor_script The monitor script to be injected.
	 * @param context_name an additional string passed with the script. 
	 * @return An array containing the names of the definitions injected.
	 * @throws EngineException if the script fails to be injected
	 */
	public String[] injectMonitorScript(MonitorScript monitor_script,
			String context_name) throws EngineException;

	/** Deletes the definition with the specified name.
	 * 
	 * @param name The name to delete
	 * @throws EngineException if the name cannot be deleted
	 */
	public void deleteName(String name) throws EngineException;

	/** Forcibly deletes the definition with the specified name.
	 * 
	 * @param name The name to delete
	 * @throws EngineException if the name cannot be deleted
	 */
	public void forceDeleteName(String name) throws EngineException;

	/** Kills the monitor with the specified name.
	 * 
	 * @param name The name to kill
	 * @throws EngineException if the name cannot be killed
	 */
	public void killName(String name) throws EngineException;


	/** Deletes all injected event and monitor definitions.
	 *
	 * @throws EngineException if one or more definitions
	 *  failed to be deleted
	 */
	public void deleteAll() throws EngineException;

	/** Injects a Java jar into the correlator.
	 *
	 * @param jar_file a byte array containing the content of a JAR file
	 * @return an array of names resulting from the inject
	 * @throws EngineException
	 *   if the jar fails to be injected.
	 */
	public String[] injectJava(byte[] jar_file) throws EngineException;

	/** Injects a CDP package into the correlator.
	 *
	 * @param cdp_packed_file a byte array containing the content of the
	 *   CDP package
	 * @param cdpPkgName the name of the CDP package being injected
	 * @return an array of names resulting from the inject
	 * @throws EngineException if the package fails to be injected.
	 */
	public String[] injectCDP(byte[] cdp_packed_file,
			String cdpPkgName) throws EngineException;

	/** Returns the status of the engine - performance information about the
	 *  correlator's operation.
	 *
	 * @return a snapshot of the status of the correlator
	 * @throws EngineException if the status can't be returned
	 */
	public EngineStatus getStatus() throws EngineException;

	/** Returns application runtime information about an Raldemex correlator.
	 *
	 * @return a snapshot of the current state of the correlator
	 * @throws EngineException if the state can't be returned
	 */
	public EngineInfo inspectEngine() throws EngineException;

	/** Determines whether the correlator can be 'pinged' - intended to check 
	 * whether the correlator is still running. Throws a 
	 * EngineException if the correlator cannot be reached.
	 * @throws EngineException if ping fails
	 */
	public void ping() throws EngineException;

	/** Indicates whether the current client is connected to the correlator.
	 *
	 * @see #disconnect()
	 * @return connection status
	 * @throws InterruptedEngineException if interrupted whilst waiting
	 */
	public boolean isConnected() throws InterruptedEngineException;

	/** Connects the given receiver as an event consumer of the correlator.
	 *
	 * @param receiver the EventConsumer whose receiveEvents and
	 *   processException callbacks will be called
	 * @param channels the list of channels that the correlator will send to
	 *   the specified receiver
	 * @return the EventSupplier created for the receiver
	 * @throws EngineException if the correlator rejects the request
	 */
	public EventSupplier connectEventConsumer(EventConsumer receiver,
			String[] channels) throws EngineException;

	/** Connects the given receiver as an event consumer of the correlator.
	 *
	 * @param receiver the EventConsumer whose receiveEvents and
	 *   processException callbacks will be called
	 * @param channels the list of channels that the correlator will send to
	 *   the specified receiver
	 * @param drop_prefix channel prefix matching option
	 * @return the EventSupplier created for the receiver
	 * @throws EngineException if the correlator rejects the request
	 */
	public EventSupplier connectEventConsumer(EventConsumer receiver,
			String[] channels, boolean drop_prefix)
					throws EngineException;


	/** Attaches this instance's receiver consumer(s) to the given supplier
	 *  of events.
	 *
	 * @param componentSupplier the correlator whose events should be received
	 * @param channels the channels to receive events on
	 * @throws EngineException if one or other of the correlators rejects the request
	 */
	public void attachAsEventConsumerTo(EngineManagement componentSupplier,
			String[] channels) throws EngineException;

	/** Detaches this instance's receiver consumer(s) from the given supplier
	 *  of events.
	 *
	 * @param componentSupplier the correlator to detach from
	 * @param channels the channels being detached from
	 * @throws EngineException if one or other of the correlators rejects the request
	 * @see #attachAsEventConsumerTo(EngineManagement, String[])
	 */
	public void detachAsEventConsumerFrom(EngineManagement componentSupplier, String[] channels)
			throws EngineException;

	/** Attaches this instance's receiver consumer(s) to the given supplier
	 *  of events.
	 *
	 * @param componentSupplier the correlator whose events should be received
	 * @param channels the channels to receive events on
	 * @param well_timed attach option flag
	 * @throws EngineException if one or other of the correlators rejects the request
	 */
	public void attachAsEventConsumerTo(EngineManagement componentSupplier,
			String[] channels, boolean well_timed) throws EngineException;

	/** Attaches this instance's receiver consumer(s) to the given supplier
	 *  of events.
	 *
	 * @param componentSupplier the correlator whose events should be received
	 * @param channels the channels to receive events on
	 * @param drop_prefix channel prefix matching option
	 * @param well_timed attach option flag
	 * @throws EngineException if one or other of the correlators rejects the request
	 */
	public void attachAsEventConsumerTo(EngineManagement componentSupplier,
			String[] channels, boolean drop_prefix, boolean well_timed) throws EngineException;

	/** Detaches this instance's receiver consumer(s) from the given supplier
	 *  of events.
	 *
	 * @param componentSupplier the correlator to detach from
	 * @param channels the channels being detached from
	 * @param well_timed detach option flag
	 * @throws EngineException if one or other of the correlators rejects the request
	 * @see #attachAsEventConsumerTo(EngineManagement, String[], boolean)
	 */
	public void detachAsEventConsumerFrom(EngineManagement componentSupplier, String[] channels, boolean well_timed)
			throws EngineException;

	/** Attaches this instance's receiver consumer(s) to the correlator at
	 *  the given host and port.
	 *
	 * @param host the host of the correlator supplier
	 * @param port the remote correlator port
	 * @param channels the channels to receive events on
	 * @param drop_prefix channel prefix matching option
	 * @throws EngineException if one or other of the correlators rejects the request
	 */
	public void attachAsEventConsumerTo(String host,
			int port, String[]  channels, boolean drop_prefix) throws EngineException;

	/** Attaches this instance's receiver consumer(s) to the correlator at
	 *  the given host and port.
	 *
	 * @param host the host of the correlator supplier
	 * @param port the remote correlator port
	 * @param channels the channels to receive events on
	 * @param drop_prefix channel prefix matching option
	 * @param well_timed attach option flag
	 * @throws EngineException if one or other of the correlators rejects the request
	 */
	public void attachAsEventConsumerTo(String host,
			int port, String[]  channels, boolean drop_prefix, 
			boolean well_timed) throws EngineException;

	/** Detaches this instance's receiver consumer(s) from the correlator at
	 *  the given host and port.
	 *
	 * @param host the host of the correlator 
	 * @param port the remote correlator port
	 * @param channels the channels being detached from
	 * @param well_timed detach option flag
	 * @throws EngineException if the request to detach is not accepted
	 */
	public void detachAsEventConsumerFrom(String host,
			int port, String[]  channels, boolean well_timed) throws EngineException;

	/** Sets the persistent receive connections of this client.
	 *
	 * @param resendConnections the new persistent receive connections
	 * @throws EngineException if the connections cannot be set
	 */
	public void setPersistentReceiveConnections(EngineConnection ... resendConnections) throws EngineException;

	/** Returns the version of the connected Engine 
	 * @return string describing the connected engine version
	 */
	public String getEngineVersion() throws EngineException;

	/** Sends the given array of events to the correlator.
	 * 
	 * @param events the events to send
	 * @throws EngineException if the correlator rejects the events
	 */
	@Override
	public void sendEvents(Event[] events)
			throws EngineException;

	
	/** Sends the given array of events to the correlator without batching.
	 * 
	 * @param events the events to send
	 * @throws EngineException if the correlator rejects the events
	 */
	public void sendEventsNoBatching(Event[] events) throws EngineException;
	
	/** Flushes events sent to the correlator.
	 * @throws EngineException if the flush fails
	 * @throws InterruptedException if interrupted whilst flushing
	 */
	public void flushEvents() throws EngineException, InterruptedException;
	
	/** Returns the physical component ID of the remote process.
	 */
	public long getRemotePhysicalComponentID();

}
