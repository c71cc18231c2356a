package com.raldemex.engine;

import com.raldemex.EngineException;
import com.raldemex.InterruptedEngineException;
import com.raldemex.event.Event;
import com.raldemex.event.EventConsumer;
import com.raldemex.event.EventSupplier;

/**
 * Interface for objects which support engine management operations.
 */
public interface EngineManagement extends EventConsumer
{
    //=========================================================================
    // Connection Management Methods
    //=========================================================================
    /**
     * Disconnects from the engine.
     *
     * @throws EngineException If there was a problem disconnecting from the
     * engine, perhaps because there was none.
     */
    public abstract void disconnect() throws EngineException;
    
    //=========================================================================
    // Monitor Script/Named Monitor Injection Methods
    //=========================================================================
    /**
     * Injects the definition of a monitor with type and module from the
     * specified MonitorScript into the engine. No active instance of the monitor
     * will be created.
     *
     * @param monitorScript The MonitorScript containing the module and definition of the
     *                      monitor.
     * @return Names of types injected.
     * @throws EngineException If the operation fails (e.g. parse error or no monitor definition)
     */
    public abstract String[] injectMonitorScript(MonitorScript monitorScript)
            throws EngineException;
    
    /**
     * Injects the given monitorScript into the engine, and follows it by 
     * creating an instance of the named monitor.
     *
     * @param monitorScript The MonitorScript containing the module and definition of the
     *                      monitor.
     * @param monitorName The name of the monitor instance to be started.
     * @return Strings from any println calls in the monitor initialization
     *              section. 
     * @throws EngineException If there was a problem injecting 
     *              the monitor into the engine.
     */
    public abstract String[] injectMonitorScript(MonitorScript monitorScript,
            String monitorName) throws EngineException;
    
    /**
     * Deletes a particular context and/or monitor from the correlator. When a context is
     * deleted, all objects within the context will also be deleted.  It will
     * fail if the context has children or if the monitor instance has associated
     * listeners. 
     *
     * @param manageableName The name of the context or monitor you want to delete.
     * @throws EngineException If there was a problem during the operation.
     */
    public abstract void deleteName(String manageableName)
            throws EngineException;
    
    /**
     * Removes a particular context and/or monitor from the correlator. When a context is
     * deleted, all objects within the context will also be deleted.  It will
     * fail if the context has children or if the monitor instance has associated
     * listeners.
     *
     * @param manageableName The name of the context or monitor you want to delete.
     * @throws EngineException If there was a problem during the operation.
     */
    public abstract void forceDeleteName(String manageableName)
            throws EngineException;
    
    /**
     * Kills a particular context and/or monitor from the correlator. When a context is
     * killed, all objects within the context will also be killed.  It will
     * fail if the context has children.
     *
     * @param manageableName The name of the context or monitor you want to kill.
     * @throws EngineException If there was a problem during the operation.
     */
    public abstract void killName(String manageableName)
            throws EngineException;

    /**
     * Delete all contexts and monitors from the correlator that exist at the 
     * time deleteAll() is called. Note that new contexts and monitors can be
     * created while this operation is in progress, or after this operation
     * returns, so it is impossible to guarantee that no contexts or monitors
     * will exist in the correlator after this operation returns.
     *
     * @throws EngineException If there was a problem during the operation.
     */
    public abstract void deleteAll()
            throws EngineException;

    //=========================================================================
    // Java Injection Methods
    //=========================================================================
    /**
     * <p>Inject the containing classes from the ZIP / JAR file into the engine.</p>
     *
     * <p>If a class file inside the passed ZIP / JAR implements {@link com.raldemex.event.parser.Initialize} and
     * the class being injected is loaded with the system class loader then it will be initialized
     * by the engine. Otherwise the Java application is responsible for initializing the injected
     * class.</p>
     *
     * @param bytes The bytes for a ZIP / JAR file containing the classes to inject.
     * @return The names of the classes that were injected
     * @throws EngineException If the operation fails (e.g. invalid zip / jar file ... etc)
     */
    public abstract String[] injectJava(byte[] bytes)
            throws EngineException;

    //=========================================================================
    // Engine Status Methods
    //=========================================================================
    /**
     * Gets quite a bit of information about the status of the correlator,
     * including things such as number of monitors, listeners, contexts, 
     * processes, events received, etc.
     *
     * @return The EngineStatus object for this engine.
     * @throws EngineException If there was problem getting the status.
     */
    public abstract EngineStatus getStatus()
            throws EngineException;
    
    /**
     * Inspect the engine and get detailed information on the current state.
     * Depending on the circumstances, it may be expensive to calculate this
     * info, so you are encouraged to consider the ramifications before calling
     * this.
     *
     * @return The EngineInfo object for this engine.
     * @throws EngineException If there was problem getting the information.
     */
    public abstract EngineInfo inspectEngine()
            throws EngineException;
   
    //=========================================================================
    // Engine Manipulation Methods
    //=========================================================================
    /**
     * Sends a ping message (a sort of "Are you alive?").  An Exception is
     * thrown if the engine is not alive.
     *
     * @throws EngineException If you lose connection to the engine.
     */
    public abstract void ping()
            throws EngineException;

    /**
     * Returns a boolean identifying whether we are connected.  Because the
     * connection may have gone down since we were initially connected, then
     * this is expensive.  It does a ping() to check the status, but it does not
     * throw an exception if the ping() fails.  Instead asks the ping to check
     * whether we are connected. Note that even if we are connected at the time
     * of the check, a connection can fail immediately after the check completes.
     *
     * @return True if we are connected, or false if we are not.
     * @throws InterruptedEngineException If the connection fails for some reason
     * while this method is executing.
     */
    public abstract boolean isConnected() throws InterruptedEngineException;
    
    /**
     * Causes the correlator to load and continue executing based on the state
     * information contained in the specified file.
     *
     * @param fileName The path of a file in the correlator's file system
     *                 containing correlator state information.
     * @throws EngineException If there was a problem doing the deserialization.
     */
    public abstract void deserialize(String fileName)
            throws EngineException;

    /**
     * Causes the correlator to write a snapshot of its state to a file in its file system.
     *
     * <p>The correlator freezes until it has completed persisting the state to disk.</p>
     *
     * @param fileName The path of the file in the correlator's file system to which
     *                 correlator state should be written.
     * @throws EngineException If there was a problem during the operation.
     */
    public abstract void serialize(String fileName)
            throws EngineException;

    //=========================================================================
    // Event Consumer Management Methods
    //=========================================================================
    /**
     * <p>Creates an event supplier which connects to the engine and receives all events
     * on the given channel(s). This will also auto-attach the given EventConsumer 
     * so that it receives events matching the channel mask.</p>
     *
     * <p>If you only want to receive events and do not want to send events then
     * use the connectEventConsumer() variant which takes a receiveOnly flag.</p>
     *
     * @param ec The consumer of events sent by the supplier.  Can be null, if
     * you will use the EventSupplier getEvents() method to process the events.
     * @param channel_mask The channels whose event traffic should be received.
     *
     * @return An EventSupplier for accessing and handling events.  This may be
     * used with or without an EventConsumer.
     *
     * @throws EngineException If there is any problem connecting, attaching,
     * or getting events.
     * @see #connectEventConsumer(EventConsumer, String[], boolean)
     */
    public abstract EventSupplier connectEventConsumer(EventConsumer ec, String[] channel_mask)
            throws EngineException;

    /**
     * <p>Creates an event supplier which connects to the engine and receives all events
     * on the given channel(s) and optionally allows sending events. This will also auto-attach the given EventConsumer 
     * so that it receives events matching the channel mask.</p>
     *
     * @param ec The consumer of events sent by the supplier.  Can be null, if
     * you will use the EventSupplier getEvents() method to process the events.
     * @param channel_mask The channels whose event traffic should be attached.
     * @param receiveOnly Indicates that this connection is only received on. It is not allowed to publish on this connection.
     *
     * @return An EventSupplier for accessing and handling events.  This may be
     * used with or without an EventConsumer.
     *
     * @throws EngineException If there is any problem connecting, attaching,
     * or getting events.
     */
    public abstract EventSupplier connectEventConsumer(EventConsumer ec, String[] channel_mask, boolean receiveOnly)
            throws EngineException;

    /**
     * Attaches the consumer to this (the target) engine, examines the list of channels,
     * looks for the named engine amongst them, and connects to that engine
     * as a remote engine, routing events to it.
     *
     * <p>This is a persistent attach that is used to relay events between
     * two engines.  Whenever an event is routed to the channel of the target engine it
     * will be forwarded to the engine with the specified engine name on the channel list</p>
     *
     * <p>If you only want to receive events and do not want to send events then
     * use the attachAsEventConsumerTo() variant which takes a receiveOnly and a monitorOnly boolean.</p>
     *
     * @param  ec The consumer of events sent by the target engine.
     * @param  channels A list of channels that includes the 'engine=' channel 
     * whose name will be used for connecting to a remote engine.
     * @throws EngineException If there is any problem connecting, 
     * attaching, or getting events.
     * @see #attachAsEventConsumerTo(EngineManagement, String[], boolean)
     */
    public abstract void attachAsEventConsumerTo(EngineManagement ec,
            String[] channels) throws EngineException;

    /**
     * Detaches this object as an event consumer from the provided engine.
     */
    public abstract void detachAsEventConsumerFrom(EngineManagement ec,
            String[] channels) throws EngineException;

    /**
     * Attaches the consumer to this (the target) engine, examines the list of channels,
     * looks for the named engine amongst them, and connects to that engine
     * as a remote engine, routing events to it.
     *
     * <p>This is a persistent attach that is used to relay events between
     * two engines.  Whenever an event is routed to the channel of the target engine it
     * will be forwarded to the engine with the specified engine name on the channel list</p>
     *
     * <p>If you only want to receive events and do not want to send events then
     * use the attachAsEventConsumerTo() variant which takes a receiveOnly boolean.</p>
     *
     * @param  ec The consumer of events sent by the target engine.
     * @param  channels A list of channels that includes the 'engine=' channel 
     * whose name will be used for connecting to a remote engine.
     * @param  receiveOnly Indicates that this connection is only received on. It is not allowed to publish on this connection.
     * @throws EngineException If there is any problem connecting, 
     * attaching, or getting events.
     */
    public abstract void attachAsEventConsumerTo(EngineManagement ec,
            String[] channels, boolean receiveOnly) throws EngineException;

    /**
     * <p>Attaches the consumer to this (the target) engine, examines the list of channels,
     * looks for the named engine amongst them, and connects to that engine
     * as a remote engine, routing events to it.</p>
     *
     * <p>This is a persistent attach that is used to relay events between
     * two engines.  Whenever an event is routed to the channel of the target engine it
     * will be forwarded to the engine with the specified engine name on the channel list</p>
     *
     * <p>If you only want to receive events and do not want to send events then
     * use the attachAsEventConsumerTo() variant which takes a receiveOnly boolean.</p>
     *
     * @param  ec The consumer of events sent by the target engine.
     * @param  channels A list of channels that includes the 'engine=' channel whose name will be used for connecting to a remote engine.
     * @param  receiveOnly Indicates that this connection is only received on. It is not allowed to publish on this connection.
     * @param  monitorOnly Does not create a remote instance of a processes declared on the current engine. Events going to the process name on the remote engine cannot be received by the current engine.
     * @throws EngineException If there is any problem connecting, attaching, or getting events.
     */
    public abstract void attachAsEventConsumerTo(EngineManagement ec,
            String[] channels, boolean receiveOnly, boolean monitorOnly) throws EngineException;

    /**
     * Detaches this object as an event consumer from the provided consumer.
     *
     * @param eng The consumer to detach from.
     * @param channels The channels to stop listening on.
     * @param receiveOnly Whether the detachment applies only to the receive-only 
     *                    connection (true) or to the default connection (false).
     * @throws EngineException If there is a problem during the operation.
     */
    public abstract void detachAsEventConsumerFrom(EngineManagement eng,
            String[] channels, boolean receiveOnly) throws EngineException;

    /**
     * <p>Attaches the engine to another engine specified by host and port for the 
     * channel specified in the &quot;engine=&quot; mask of the 
     * channels parameter list.</p>
     *
     * <p>If you only want to receive events and do not want to send events then
     * use the attachAsEventConsumerTo() variant which takes a receiveOnly boolean.</p>
     *
     * @param  targetHost Host for the remote/target engine.
     * @param  targetPort Port for the remote/target engine.
     * @param  channels A list of channels that includes the 'engine=' channel whose name will be used for connecting to a remote/target engine.
     * @param  receiveOnly Indicates that this connection is only received on. It is not allowed to publish on this connection.
     * @throws EngineException If there is any problem connecting, attaching, or getting events.
     */
    public abstract void attachAsEventConsumerTo(String targetHost,
            int targetPort, String[] channels, boolean receiveOnly) throws EngineException;

    /**
     * <p>Attaches the engine to another engine specified by host and port for the 
     * channel specified in the &quot;engine=&quot; mask of the 
     * channels parameter list. If monitorOnly mode is set then process names defined on the remote parent engine are not instantiated on this current engine.</p>
     *
     * <p>If you only want to receive events and do not want to send events then
     * use the attachAsEventConsumerTo() variant which takes a receiveOnly boolean.</p>
     * 
     * <p><strong>Important:</strong> Loops in attaching multiple engines together leads to infinite loop, <i>engineName</i>=$processName makes the parent engine monitor only with respect to processes on the child engine.</p>
     *
     * @param  targetHost Host for the remote/target engine.
     * @param  targetPort Port for the remote/target engine.
     * @param  channels A list of channels that includes the 'engine=' channel whose name will be used for connecting to a remote/target engine.
     * @param  receiveOnly Indicates that this connection is only received on. It is not allowed to publish on this connection.
     * @param  monitorOnly Does not create a remote instance of a processes declared on the current engine. Events going to the process name on the remote engine cannot be received by the current engine.
     * @throws EngineException If there is any problem connecting, attaching, or getting events.
     */
    public abstract void attachAsEventConsumerTo(String targetHost,
            int targetPort, String[] channels, boolean receiveOnly, boolean monitorOnly) throws EngineException;

    /**
     * Detaches this object as an event consumer from the correlator.
     *
     * @param  targetHost Host for the remote/target engine.
     * @param  targetPort Port for the remote/target engine.
     * @param channels The channels to stop listening on.
     * @param receiveOnly Whether the detachment applies only to the receive-only 
     *                    connection (true) or to the default connection (false).
     * @throws EngineException If there is a problem during the operation.
     */
    public abstract void detachAsEventConsumerFrom(String targetHost,
            int targetPort, String[] channels, boolean receiveOnly) throws EngineException;

    /**
     * Used to set the remote connections from which this engine will receive events using the specified
     * EngineConnection objects.
     */
    public void setPersistentReceiveConnections(EngineConnection... persistentReceiveConnections) throws EngineException;

    //=========================================================================
    // Target Engine Methods
    //=========================================================================
    /**
     * Returns the version of the engine represented by this object.
     *
     * @return The full version information stored in the engine.
     * @throws EngineException If there is a problem getting the information.
     */
    public abstract String getEngineVersion() throws EngineException;
    
    //=========================================================================
    // Event Sending Methods
    //=========================================================================
    /**
     * Sends the specified events to the engine for processing.
     *
     * @param events The events to be sent to the engine.
     * @throws EngineException If the events were not sent for some reason.
     */
    public abstract void sendEvents(Event[] events)
            throws EngineException;

    /**
     * <p>Send events to the engine for processing using batching where possible.</p>
     * 
     * <p>Batching of events is achieved by only sending the batch when the <code>flush</code> method is called.</p>
     * 
     * <p><em>NB.</em> There is no guarantee that the batched events will be send until flush is called.</p>
     * 
     * <p>Batching may be auto-flushed if the batch size reaches a certain limit. This limit is defined on a per protocol basis.</p>
     * 
     * @param events the events to send
     * @throws EngineException
     */
    public abstract void sendEventsBatching(Event[] events) throws EngineException;
    
    /**
     * <p>Flush the bulk sending of events to force events to be sent. This should only be necessary
     * if <code>sendEventsBatching</code> has been called.</p>
     * 
     * @throws EngineException
     * @throws InterruptedException
     */
    public abstract void flushEvents() throws EngineException, InterruptedException;
    
    /**
     * Returns the remote physical component ID.
     *
     * @return remote physical component ID
     */
    public abstract long getRemotePhysicalComponentID();
}
