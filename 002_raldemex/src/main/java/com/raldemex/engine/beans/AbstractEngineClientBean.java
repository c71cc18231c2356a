package com.raldemex.engine.beans;

import com.raldemex.EngineException;
import com.raldemex.engine.EngineManagement;
import com.raldemex.engine.EngineManagementFactory;
import com.raldemex.engine.beans.interfaces.EngineClientInterface;
import com.raldemex.engine.beans.interfaces.ReconnectPolicyInterface;
import com.raldemex.net.beans.interfaces.PingClientInterface;
import com.raldemex.util.CompoundException;
import com.raldemex.util.JVMUtil;
import com.raldemex.util.Logger;

import java.applet.Applet;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This class will be used as the superclass for all Raldemex Engine Client Beans.
 * 
 */

public abstract class AbstractEngineClientBean implements PingClientInterface
{
    public static final String PROPERTY_MONITOR_ONLY = "monitorOnly";
    public static final String PROPERTY_RECEIVE_ONLY = "receiveOnly";

    // -------------------------------------------------------------------------
    // Default values
    // -------------------------------------------------------------------------
    public static final boolean DEFAULT_MONITOR_ONLY = false;
    public static final boolean DEFAULT_RECEIVE_ONLY = false;
    private static final boolean DEFAULT_VERBOSE = false;
    private static volatile long connectionPollingThreadId = 0;
    private static volatile long shutdownHookThreadId = 0;

    // -------------------------------------------------------------------------
    // static variables for Command line operation
    // -------------------------------------------------------------------------
    protected static String s_host = "localhost";
    protected static int s_port = DEFAULT_PORT;
    protected static boolean s_verbose = DEFAULT_VERBOSE;
    protected static final String STDIN = "-";
    
    private static final Logger logger = Logger
            .getLogger(AbstractEngineClientBean.class);

    
    // -------------------------------------------------------------------------
    // Bean properties
    // -------------------------------------------------------------------------
    private volatile EngineManagement engineManagement = null;
    protected volatile String host;
    protected volatile int port;
    protected volatile String processName;
    protected volatile boolean receiveOnly; //default value in constructor
    protected volatile boolean monitorOnly; //default value in constructor
    private volatile boolean beanConnected; //default value in constructor
    private volatile int connectionPollingInterval = DEFAULT_CONNECTION_POLLING_INTERVAL;
    protected volatile boolean verbose;
    private volatile Applet applet;

    // -------------------------------------------------------------------------
    // Common instance fields
    // -------------------------------------------------------------------------
    protected final transient PropertyChangeSupport propertyChangeListeners = new PropertyChangeSupport(this);
    protected transient ShutdownHookThread shutdownHookThread = null;
    private transient ConnectionPollingThread connectionPollingThread = null;
    private final transient Object connectionPollingThreadLock = new Object();
    //set to true once the shutdown hook has run
    protected volatile boolean shuttingDown = false;
    private ReconnectPolicyInterface reconnectPolicy = null;

    /**
    * Create an Raldemex Engine Client Bean
    * 
    */
    public AbstractEngineClientBean()
    {
        logger.debug("AbstractEngineClientBean.AbstractEngineClientBean() - Initialising properties to defaults.");
        this.host = "localhost";
        this.port = DEFAULT_PORT;
        this.processName = "Java Client";
        this.verbose = DEFAULT_VERBOSE;
        this.beanConnected = false;
        this.applet = null;
    }

    /**
     * Create an Raldemex Engine Client Bean, connecting it to the engine running
     * at parameters socket_hostname:port
     * 
     * @param socket_hostname -
     *            The host on which to connect to the Raldemex engine.
     * @param socket_port -
     *            The port on which to connect to the Raldemex engine on
     *            socket_hostname.
     * @param processName -
     *            The name of this client process.
     * @exception EngineException
     *                if it is not possible to connect to the engine.
     */
    public AbstractEngineClientBean(String socket_hostname, int socket_port,
            String processName) throws EngineException
    {
        // The no-argument constructor sets the defaults first; the given values then override
        // host, port and process name before connecting.
        this();
        logger.debug("AbstractEngineClientBean.AbstractEngineClientBean(String, int) - setting properties to those passed as params...");
        this.host = socket_hostname;
        this.port = socket_port;
        this.processName = processName;
        logger.debug("AbstractEngineClientBean.AbstractEngineClientBean(String, int) - calling connect()...");
        connect();
    }

    /**
     * Create an Raldemex Engine Client Bean, connecting it to the engine running
     * at parameters socket_hostname:port
     * 
     * @param socket_hostname -
     *            The host on which to connect to the Raldemex engine.
     * @param socket_port -
     *            The port on which to connect to the Raldemex engine on
     *            socket_hostname.
     * @param processName -
     *            The name of this client process.
     * @param monitorOnly -
     *            Set to true if the client should only be allowed to monitor
     *            the correlator (as opposed to being able to send and listen).
     *            If this parameter is set to true, receiveOnly will be ignored.
     * @param receiveOnly -
     *            Set to true if the client should only be allowed to receive
     *            (as opposed to being able to send and receive). If
     *            monitorOnly is true, this parameter is ignored.
     * @exception EngineException
     *                if it is not possible to connect to the engine.
     */
    public AbstractEngineClientBean(String socket_hostname, int socket_port,
            String processName, boolean monitorOnly, boolean receiveOnly)
            throws EngineException
    {
        this();
        logger.debug("AbstractEngineClientBean.AbstractEngineClientBean(String, int, boolean, boolean) - setting properties to those passed as params...");
        this.host = socket_hostname;
        this.port = socket_port;
        this.processName = processName;
        this.monitorOnly = monitorOnly;
        // monitorOnly takes precedence: receiveOnly is applied only when monitorOnly is false, so
        // the two are never both true.
        if (!this.monitorOnly)
        {
            this.receiveOnly = receiveOnly;
        }

        logger.debug("AbstractEngineClientBean.AbstractEngineClientBean(String, int, boolean, boolean) - calling connect()...");
        connect();
    }

    /**
     * Get an EngineManagement interface. If the bean is not yet connected to the
     * correlator, connect it.
     * @return an EngineManagement interface
     * @throws EngineException if the bean could not be connected to the correlator.
     */
    protected EngineManagement getEngineManagement() throws EngineException 
    {
        // The null check and connect() run under the same monitor as connect, disconnect and the
        // poller. Two callers therefore cannot both see no connection and both open one.
        synchronized(this) {
            EngineManagement result = engineManagement;
            if (null == result) {
                logger.debug("AbstractEngineClientBean.getEngineManagement() - No EngineManagement interface - calling connect()...");
                connect();
                result = engineManagement;
            } 
            return result;
        }
    }
    /**
     * Get an EngineManagement interface, or null if the bean is not currently connected.
     * @return an EngineManagement interface or null if not connected
     * @precondition to avoid race conditions, caller must provide synchronization
     */
    protected EngineManagement tryGetEngineManagement() throws EngineException 
    {
        // This method never connects; it returns null when disconnected. The value can be out of
        // date as soon as it is returned unless the caller holds the bean's monitor.
        EngineManagement result = engineManagement;
        return result;
    }

    
    /**
     * @param engineManagement the connection to be released
     */
    protected void releaseEngineManagement(EngineManagement engineManagement) 
    {
        // This releases a connection the caller obtained earlier. It is only disconnected when the
        // bean no longer holds it, meaning another thread disconnected or reconnected in between.
        // Passing the bean's current connection, or null, does nothing.
        if(this.engineManagement!=engineManagement && engineManagement!=null) {
            logger.debug("AbstractEngineClientBean.releaseManagement() - EngineManagement object was asked to reconnect by another thread after the bean disconnected it - disconnecting again");
            try { 
                engineManagement.disconnect();
            } catch (EngineException e) {
                logger.debug("AbstractEngineClientBean.releaseManagement() - failed to disconnect EngineManagement object: ",  e);
            }
        }
    }

    /**
     * Return whether this bean currently has an EngineManagement interface 
     * @return true if the bean is connected 
     */
    protected boolean isEngineManagementConnected() {
        return engineManagement !=null;
    }

    /**
     * If non-null, this object is consulted by the bean any time
     * it would like to attempt a connection to the correlator. The reconnect
     * policy object can forbid the connection. The default policy is null
     * which allows connections to be made freely.
     * @param p The connection policy (null means connections are allowed any
     *   time)
     */
    public synchronized void setReconnectPolicy(ReconnectPolicyInterface p) 
    {
        // The old policy is deregistered before it is replaced, so it stops tracking disconnect
        // times for this bean. The cast assumes the subclass implements EngineClientInterface.
        if (reconnectPolicy!=null) {
            // remove old policy
            reconnectPolicy.deregister((EngineClientInterface) this);
        }
        this.reconnectPolicy = p;
    }


    class TimeoutReconnectPolicy implements PropertyChangeListener, ReconnectPolicyInterface {
        /** reconnect period (milliseconds) - if unused don't create a policy */
        long reconnectPeriod;
        /** the time when we disconnected (or 0 if not disconnected) */
        long disconnectTime;
        
        public TimeoutReconnectPolicy(long t, AbstractEngineClientBean b) {
            logger.debug("Timeout policy created - t="+t);
            reconnectPeriod = t;
            // The policy listens only to beanConnected changes on the bean it was created for.
            b.addPropertyChangeListener("beanConnected", this);
        }

        public boolean canConnectNow(EngineClientInterface bean) {
            logger.debug("Deciding whether to allow connection: disconnectTime="+disconnectTime +" reconnect period="+reconnectPeriod);
            // A disconnectTime of 0 means no disconnect has been seen since the policy was
            // created, so connecting is allowed straight away.
            if (disconnectTime==0) {
                return true;
            } else {
                // Reconnection is allowed only once strictly more than the period has passed since
                // the last disconnect. For example, with a period of 3000 ms and a disconnect at
                // time T, an attempt at T+3000 is refused and one at T+3001 is allowed.
                return (System.currentTimeMillis() - disconnectTime) > reconnectPeriod;
            }
        }

        public void propertyChange(PropertyChangeEvent evt) {
            String evtName = evt.getPropertyName();
            
            if ("beanConnected" == evtName) {
                // The bean's current state is read rather than the event's new value. The time is
                // recorded on each event that leaves the bean disconnected.
                if(!isBeanConnected()) {
                    disconnectTime = System.currentTimeMillis();
                }
            }
        }

        public void deregister(EngineClientInterface bean) {
            bean.removePropertyChangeListener(this);
        }
        
    }
    
    /** 
     * Set a policy forbidding the bean from reconnecting within a 
     * certain time after a disconnection. Attempting to connect within
     * the specified time will fail with an exception. This is a 
     * convenience version of setReconnectPolicy, which lets you creates
     * a policy which denies reconnect calls that occur before a certain 
     * number of milliseconds have elapsed since the disconnection happened.
     * <p>
     * In combination with the connection polling interval this 
     * is a convenient way to control how often beans will attempt to 
     * connect if the correlator is not available.
     * <p>
     * Here is a simple example which causes a bean to wait at least
     * 3 seconds after a disconnection before it is allowed to attempt to
     * reconnect:
     * <pre>
     * bean.setReconnectPeriod(3000);
     * bean.setConnectionPollingInterval(1000); // required!
     * </pre>
     * This is implemented using a reconnect policy.
     * Directly setting the policy (using setReconnectPolicy) and
     * then calling this method (or vice versa) is likely to lead to unexpected
     * results.
     * <p>Selecting a value of 0 (the default) allows reconnection freely. 
     * 
     * @param t specifies the duration for which reconnection is forbidden
     *        following a disconnection (in milliseconds).
     * 
     */
    public void setReconnectPeriod(long t) 
    {
        // Any period of 0 or less removes the policy, which allows free reconnection. Each
        // positive call creates and installs a new policy object.
        setReconnectPolicy(t > 0.0 ? new TimeoutReconnectPolicy(t, this) : null);
    }

    /**
     * Attempts to create an EngineManagement object to connect to an engine.
     * 
     * @throws EngineException
     *             if it is not possible to create an EngineManagement object
     *             to connect to the engine.
     */
    protected synchronized void connect() throws EngineException
    {
        // connect() refuses to replace a live connection. Callers must call disconnect() first,
        // which is what every property setter does.
        if (engineManagement != null)
        {
            logger.warn("AbstractEngineClientBean.connect() - Already connected.  Throwing exception.");
            throw new EngineException("Must explicitly disconnect existing "
                    + "connection before attempting to reconnect.");
        }
        logger.debug("AbstractEngineClientBean.connect() - Adding shutdown hook.");
        // The shutdown hook is registered before the connection attempt. Every failure path below
        // removes it again so that no hook is left behind.
        initShutdownHook();        
        
        //create EngineManagement object connecting to engine
        try
        {
            if (reconnectPolicy!=null) {
                // A reconnect policy can veto the attempt. The resulting EngineException goes
                // through the same catch block as any other failure, so the shutdown hook is still
                // removed.
                if (!reconnectPolicy.canConnectNow((EngineClientInterface) this)) {
                    throw new EngineException(
                    "Reconnect policy forbids reconnection");
                }
            }
            
            // When an applet is set it takes precedence, and monitorOnly and receiveOnly are
            // ignored. The applet variant of connectToEngine is always used.
            if (applet == null)
            {
                logger.debug("AbstractEngineClientBean.connect() - connecting to engine...");
                // monitorOnly is checked before receiveOnly. The setters keep the two flags from
                // both being true, but if they somehow were, monitor-only would win.
                if (monitorOnly)
                {
                    engineManagement = EngineManagementFactory
                            .connectToEngineMonitorOnly(host, port,
                                    processName);
                }
                else if (receiveOnly)
                {
                    engineManagement = EngineManagementFactory
                            .connectToEngineReceiveOnly(host, port,
                                    processName);
                }
                else
                {
                    engineManagement = EngineManagementFactory
                            .connectToEngine(host, port, processName);
                }
            }
            else
            {
                logger.debug("AbstractEngineClientBean.connect() - connecting to engine (Applet version)...");
                engineManagement = EngineManagementFactory.connectToEngine(
                        host, port, processName, applet);
            }

            //start the connection polling thread
            synchronized (connectionPollingThreadLock)
            {
                connectionPollingThread = new ConnectionPollingThread(
                        engineManagement, connectionPollingInterval);
                connectionPollingThread.start();
            }
            // beanConnected is set only after both the connection and the poller exist. Listeners
            // may therefore rely on the connection being usable when they see true.
            setBeanConnected(true);
        }
        catch (EngineException ee)
        {
            logger.warn("AbstractEngineClientBean.connect() - Failed to create EngineManagement interface.");
            logger.warn(ee.toString());
            removeShutdownHook();
            throw ee;
        }
        catch (Exception e)
        {
            String msg = "AbstractEngineClientBean.connect() - Failed to create EngineManagement interface due to unexpected exception or error. Detail: "
                    + e.getMessage();
            logger.warn(msg);
            removeShutdownHook();
            throw new EngineException(msg, e);
        } 
        catch (java.lang.Error e)
        {
            logger.fatal("AbstractEngineClientBean.connect() - caught Error (not Exception), will re-throw "
                    + e.getMessage(), e);
            throw e;
        }
    }

    public void connectNow() throws CompoundException
    {
        logger.debug("AbstractEngineClientBean.connectNow() - forcing connection attempt by calling pingServer()...");
        try
        {
            pingServer();
        }
        catch (CompoundException ce)
        {
            logger.warn("AbstractEngineClientBean.connectNow() - Failed to connect. Re-throwing exception.");
            throw ce;
        }
        logger.debug("AbstractEngineClientBean.connectNow() - complete.  The bean should now be connected.");
    }

    /**
     * Attempts to disconnect from an engine. Will be called by child beans
     * during their disconnect.
     * @throws EngineException
     *             if disconnecting causes a problem
     */
    public synchronized void disconnect() throws EngineException
    {
        // The field is copied into a local and cleared before disconnecting. Any poller or pinger
        // that compares against the field from then on sees that its connection is no longer
        // current.
        EngineManagement engineManagement = this.engineManagement;  // avoid data race 
        
        // If not connected, don't bother to do anything
        //  (also avoids spurious property changes)
        if (engineManagement!=null) {

            logger.debug("AbstractEngineClientBean.disconnect() - removing reference to EngineManagement object.");
    
            this.engineManagement = null;
    
            logger.debug("AbstractEngineClientBean.disconnect() - calling disconnect on EngineManagement object...");
    
            try
            {
                // A failure to disconnect is only logged. Cleanup continues, and the bean still
                // ends up marked as disconnected.
                engineManagement.disconnect();
            }
            catch (EngineException ee)
            {
                logger.warn("AbstractEngineClientBean.disconnect() - EngineException while calling engineManagement.disconnect(). IGNORED. Detail: "
                        + ee.getMessage());
            }
    
            // stop the connectionPollingThread...
            stopConnectionPollingThread();
    
            logger.debug("AbstractEngineClientBean.disconnect() - Removing shutdown hook...");
            try
            {            
                removeShutdownHook();
                
                setBeanConnected(false);
            }
            finally
            {
                logger.debug("AbstractEngineClientBean.disconnect() - [finally] Done.");
            }
        }
    }

    /**
     * @precondition caller must provide synchronization
     */
    protected void stopConnectionPollingThread()
    {
        synchronized (connectionPollingThreadLock)
        {
            if (null != connectionPollingThread)
            {
                logger.debug("AbstractEngineClientBean.stopConnectionPollingThread() - stopping connectionPollingThread...");
                connectionPollingThread.finish();

                try
                {
                    // Join waits at most 1000 ms. After that, the reference is dropped even if the
                    // thread is still alive. Because done is already set, the thread will still
                    // stop on its own once it can proceed.
                    connectionPollingThread.join(1000);
                    if (connectionPollingThread.isAlive())
                    {
                        logger.info("AbstractEngineClientBean.stopConnectionPollingThread() - connectionPollingThread did not finish within the desired time"); 
                    }
                }
                catch (InterruptedException e)
                {
                    // ignore
                }
                connectionPollingThread = null;
            }
        }
    }

    /**
     * Used to the beans react if an event has determined that it has lost it 
     * connection to the engine. Will interrupt the connectionPollingThread
     * and set beanConnected to false.
     */
    protected void actionFailed()
    {
        // set bean connected to false, incase it knows its not connected yet
        try
        {
            logger.debug("AbstractEngineClientBean.actionFailed() - calling setBeanConnected(false)...");
            // The false second argument marks this as a failure-driven change, and it fires the
            // same beanConnected event as a normal disconnect. It runs before the interrupt in
            // finally, so listeners have already seen false by the time the poller wakes.
            setBeanConnected(false, false);
            logger.debug("AbstractEngineClientBean.actionFailed() - after calling setBeanConnected(false).");
        }
        finally
        {
            // interrupt the thread. If it was going to set the status back to
            // true
            // then this will hopefully prevent it happening.
            interruptConnectionPollingThread();
            logger.debug("AbstractEngineClientBean.actionFailed() - done.");
        }
    }

    /**
     * Interrupt the connectionPollingThread. This will cause it to stop waiting
     * for its connectionPollingInterval.
     * @precondition caller must provide synchronization
     */
    protected void interruptConnectionPollingThread()
    {
        synchronized (connectionPollingThreadLock)
        {
            if (null != connectionPollingThread)
            {
                logger.debug("AbstractEngineClientBean.interruptConnectionPollingThread() - interrupting connectionPollingThread...");
                connectionPollingThread.interrupt();
            }
        }
    }

    /**
     * Attempt to set up a shutdown hook.
     */
    protected synchronized void initShutdownHook()
    {
        // On a JVM without shutdown hook support nothing is registered, and removeShutdownHook
        // returns early in the same way.
        if (JVMUtil.isShutdownHookSupported() == false)
        {
            logger.debug("AbstractEngineClientBean.initShutdownHook() - Shutdown hooks are not supported in this VM.  Returning...");
            return;
        }
        
        try
        {
            logger.debug("AbstractEngineClientBean.initShutdownHook() - Adding shutdown hook...");
            // A new hook thread object is created on every connect. This field holds the hook
            // belonging to the current connection, and removeShutdownHook clears it.
            shutdownHookThread = new ShutdownHookThread();
            Method addShutdownHookMethod = JVMUtil
                    .getAddShutdownHookMethod();
            if (null != addShutdownHookMethod)
            {
                // Runtime.addShutdownHook is invoked through reflection obtained from JVMUtil. If
                // no method is returned, the hook thread is created but never registered.
                addShutdownHookMethod.invoke(Runtime.getRuntime(),
                        shutdownHookThread);
            }
        }
        catch (IllegalArgumentException iae)
        {
            //This shouldn't happen but can ignore safely.
            logger
                    .warn("AbstractEngineClientBean.initShutdownHook() - Failed to register ShutdownHook. (IllegalArgumentException)");
        }
        catch (IllegalStateException ise)
        {
            logger
                    .warn("AbstractEngineClientBean.initShutdownHook() - Failed to register ShutdownHook. (IllegalStateException)");
        }
        catch (SecurityException se)
        {
            logger
                    .warn("AbstractEngineClientBean.initShutdownHook() - Failed to register ShutdownHook. (SecurityException)");
        }
        catch (IllegalAccessException iae)
        {
            logger
                    .warn("AbstractEngineClientBean.initShutdownHook() - Failed to register ShutdownHook. (reflection - IllegalAccessException)");
        }
        catch (InvocationTargetException ite)
        {
            logger
                    .warn("AbstractEngineClientBean.initShutdownHook() - Failed to register ShutdownHook. (reflection - InvocationTargetException)");
            logger
                    .warn("AbstractEngineClientBean.initShutdownHook() - InvocationTargetException was caused by:"
                            + ite.getTargetException().getMessage());
        }
        catch (NullPointerException npe)
        {
            logger
                    .warn("AbstractEngineClientBean.initShutdownHook() - Failed to register ShutdownHook. (reflection - NullPointerException)");
        }
        catch (ExceptionInInitializerError eii)
        {
            logger
                    .warn("AbstractEngineClientBean.initShutdownHook() - Failed to register ShutdownHook. (reflection - ExceptionInInitializerError)");
        }
        catch (Throwable t)
        {
            // Catches any other error
            logger
                    .error("AbstractEngineClientBean.initShutdownHook() - Failed to register ShutdownHook. (Throwable)");
            logger.debug("", t);
        }
    }

    /**
     * Attempt to remove the shutdown hook.
     */
    protected synchronized void removeShutdownHook()
    {
        if (JVMUtil.isShutdownHookSupported() == false)
        {
            logger.debug("AbstractEngineClientBean.removeShutdownHook() - Shutdown hooks are not supported in this VM.  Returning...");
            return;
        }
        
        try
        {
            logger.debug("AbstractEngineClientBean.removeShutdownHook() - Removing shutdown hook...");
            Method removeShutdownHookMethod = JVMUtil
                    .getRemoveShutdownHookMethod();
            if (null != removeShutdownHookMethod)
            {
                // Runtime.removeShutdownHook returns false when the thread was not registered, for
                // example when registration above failed. That case is logged but otherwise
                // harmless.
                Boolean removed = (Boolean) removeShutdownHookMethod.invoke(
                        Runtime.getRuntime(), shutdownHookThread);
                if (removed.booleanValue() == false)
                {
                    logger
                            .warn("AbstractEngineClientBean.removeShutdownHook() - Failed to de-register ShutdownHook. (system method returned false)");
                }
            }
        }
        catch (IllegalArgumentException iae)
        {
            logger
                    .warn("AbstractEngineClientBean.removeShutdownHook() - Failed to de-register ShutdownHook. (IllegalArgumentException)");
        }
        catch (IllegalStateException ise)
        {
            //possibility that the jvm is already in a shutdown state.
            logger
                    .warn("AbstractEngineClientBean.removeShutdownHook() - Failed to de-register ShutdownHook. (IllegalStateException - probably already performing shutdown.)");
        }
        catch (SecurityException se)
        {
            logger
                    .warn("AbstractEngineClientBean.removeShutdownHook() - Failed to de-register ShutdownHook. (SecurityException)");
        }
        catch (IllegalAccessException iae)
        {
            logger
                    .warn("AbstractEngineClientBean.removeShutdownHook() - Failed to de-register ShutdownHook. (reflection - IllegalAccessException)");
        }
        catch (InvocationTargetException ite)
        {
            logger
                    .info("AbstractEngineClientBean.removeShutdownHook() - Failed to de-register ShutdownHook. (reflection - InvocationTargetException)");
            logger
                    .info("AbstractEngineClientBean.removeShutdownHook() - InvocationTargetException was caused by: "
                            + ite.getTargetException().getMessage());
        }
        catch (NullPointerException npe)
        {
            logger
                    .warn("AbstractEngineClientBean.removeShutdownHook() - Failed to de-register ShutdownHook. (reflection - NullPointerException)");
        }
        catch (ExceptionInInitializerError eii)
        {
            logger
                    .warn("AbstractEngineClientBean.removeShutdownHook() - Failed to de-register ShutdownHook. (reflection - ExceptionInInitializerError)");
        }
        catch (Throwable t)
        {
            //catch anything else
            logger
                    .error("AbstractEngineClientBean.removeShutdownHook() - Failed to de-register ShutdownHook. (Throwable)");
            logger.debug("Detail: ", t);
        }

        // ALWAYS need to start the thread, in order to clean up ref's in
        // java.lang.Thread
        if (shutdownHookThread != null)
        {
            // wrap in 2 layers as java.lang.Thread will throw Error if you
            // start the same thread twice, and Error extends Throwable. Not
            // caught in Exception catch blocks. Unchecked.
            try
            {
                // The flag is set before start(), so the thread's own run() sees it and skips
                // shutdownHookDelegate.
                shutdownHookThread.enableShortCircuit();
                try
                {
                    shutdownHookThread.start();

                    try
                    {
                        // join has no timeout. A short-circuited run() only logs and returns, so
                        // this wait is brief.
                        shutdownHookThread.join();
                        logger.debug("AbstractEngineClientBean.removeShutdownHook() - ShutdownHook thread completed");
                    }
                    catch (InterruptedException e)
                    {
                        logger.warn("AbstractEngineClientBean.removeShutdownHook() - InterruptedException while waiting for the ShutdownHook thread"
                                + " to complete (for cleaning up the references to unstarted threads in java.lang.Thread).");
                    }
                    catch (IllegalThreadStateException itse)
                    {
                        logger.warn("AbstractEngineClientBean.removeShutdownHook() - IllegalThreadStateException while waiting"
                                + " for the ShutdownHook thread to complete (for cleaning up the references to"
                                + " unstarted threads in java.lang.Thread).");
                    }
                    catch (Throwable t)
                    { // will now catch Errors
                        logger.warn("AbstractEngineClientBean.removeShutdownHook() - Throwable while waiting for the ShutdownHook"
                                        + " thread to complete (for cleaning up the references to unstarted threads in java.lang.Thread).");
                    }
                }
                catch (IllegalThreadStateException itse)
                {
                    // has already been started
                    logger
                            .debug("AbstractEngineClientBean.removeShutdownHook() - IllegalThreadStateException while starting the ShutdownHook thread (for cleaning up the references to unstarted threads in java.lang.Thread).");
                }
                catch (Throwable t)
                { // will now catch Errors
                    logger
                            .warn("AbstractEngineClientBean.removeShutdownHook() - Throwable while starting the ShutdownHook thread (for cleaning up the references to unstarted threads in java.lang.Thread).");
                }
            }
            catch (Exception e)
            {
                logger
                        .error("AbstractEngineClientBean.removeShutdownHook() - Failed to start the ShutdownHook Thread (for cleaning up the references to unstarted threads in java.lang.Thread).");
                logger.debug("Detail: ", e);
            }
        }
        //set to null incase shutdownhook thread actually gets run.
        shutdownHookThread = null;
    }

    /**
     * Override this method to run any shutdown processing. It will be called
     * during the ShutdownHookThread.
     * 
     */
    protected abstract void shutdownHookDelegate();

    /**
     * A Thread that can be used as a shutdown hook, by calling the
     * shutdownHookDelegate method.
     * 
     */
    class ShutdownHookThread extends Thread
    {
        private volatile boolean shortCircuit = false;

        /**
         * Create a ShutdownHookThread.
         *  
         */
        public ShutdownHookThread()
        {
            // This name counter is static volatile and incremented with ++, which is not an atomic
            // operation.
            super("AbstractEngineClientBean$ShutdownHookThread_"
                    + (shutdownHookThreadId++));
        }

        /**
         * Prevent the actual actions from taking place in the run() method.
         * This is for use when we've asked the shutdown hook to remove itself,
         * but want it to run anyway for housekeeping work - ie removing
         * unstarted classes from java.lang.Thread, after we've finished
         * tidying.
         *  
         */
        public synchronized void enableShortCircuit()
        {
            shortCircuit = true;
        }

        public void run()
        {
            logger.debug("AbstractEngineClientBean$ShutdownHookThread - inside shutdownhook thread.");

            // When the flag is set, run() does nothing, neither setting shuttingDown nor calling
            // the delegate.
            if (shortCircuit == true)
            {
                logger.debug("AbstractEngineClientBean$ShutdownHookThread - shortCircuit "
                        + "flag is set so returning from run() method with no actions completed.");
                return;
            }

            // shuttingDown is set under the bean's monitor before the delegate runs. From then on
            // pingServer refuses to run, setBeanConnected stops firing events, and the poller
            // exits its loop.
            synchronized (AbstractEngineClientBean.this)
            {
                shuttingDown = true;
            }
            logger.debug("AbstractEngineClientBean$ShutdownHookThread - calling shutdownHookDelegate()");
            shutdownHookDelegate();
        }
    }

    /**
     * Attempts to ping the engine. The getEngineManagement method will be
     * called, connecting the bean first if necessary.
     * @throws EngineException
     *             if the Engine could not be reached
     */
    public void pingEngine() throws EngineException
    {
        try
        {
            pingServer();
        }
        catch (CompoundException e)
        {
            // An EngineException is passed through unchanged. Any other CompoundException is
            // wrapped, so callers of pingEngine only ever see EngineException.
            if (e instanceof EngineException)
            {
                throw (EngineException) e;
            }
            else
            {
                throw new EngineException(e);
            }
        }
    }

    /**
     * Attempts to ping the server. The getEngineManagement method will be
     * called, connecting the bean first if necessary.
     * @throws CompoundException
     *             if the Engine could not be reached
     * @see PingClientInterface#pingServer()
     */
    public void pingServer() throws CompoundException
    {
        // Once shutdown has begun, pings fail fast with an EngineException instead of
        // reconnecting.
        if (shuttingDown)
        {
            String msg = "AbstractEngineClientBean.pingServer() - In process of shutting down. Aborting ping.";
            logger.info(msg);
            throw new EngineException(msg);
        }

        // This call may connect the bean as a side effect. connectNow and pingEngine depend on
        // that to force a connection.
        EngineManagement tempEngineManagement = getEngineManagement();
        try
        {
            tempEngineManagement.ping();
        }
        catch (EngineException ee)
        {
            logger.info("AbstractEngineClientBean.pingServer() - Caught an "
                    + "EngineException while pinging the engine.");
            logger.debug("", ee);
            throw ee;
        }
        finally
        {
            // The connection is released whether or not the ping succeeded. It is only
            // disconnected if the bean dropped or replaced it during the ping.
            releaseEngineManagement(tempEngineManagement);
        }
    }

    /**
     * Check that all elements of an array are not null.
     * 
     * @param array
     *            the array to be checked
     * @throws EngineException
     *             if the array itself or one of its elements is null
     */
    protected void checkArrayForNullElements(Object[] array)
            throws EngineException
    {
        if (null == array)
        {
            // Null input is rejected before any element is looked at. An empty array passes the
            // check.
            throw new EngineException("The array must be non-null.");
        }
        for (int i = 0; i < array.length; i++)
        {
            if (null == array[i])
            {
                throw new EngineException(
                        "The array must not contain any null elements.");
            }
        }
    }

    // --------- setter / getter methods
    public String getHost()
    {
        return host;
    }

    /**
     * @precondition caller must provide synchronization
     */
    public void setHost(String newHostValue) throws EngineException
    {
      synchronized (this) {
        logger.debug("AbstractEngineClientBean.setHost() - newHostValue: " + newHostValue);
        // The comparison works with null on either side, and setting the same value again does
        // nothing and fires no event.
        if ((host==null && newHostValue!=null) || (host!=null && !host.equals(newHostValue))) {
            String oldHost = this.host;
            boolean wasConnected = isEngineManagementConnected();
            // The connection is dropped before the host changes, then reopened only if the bean
            // was connected. If reconnecting throws, the new host is kept and the change event
            // still fires from finally.
            disconnect();
            this.host = newHostValue;
            try {
                if (wasConnected)
                    connect();
            } finally {
                propertyChangeListeners.firePropertyChange("host", oldHost, this.host);
            }
        }
      }
    }

    public int getPort()
    {
        return port;
    }

    /**
     * @precondition caller must provide synchronization
     */
    public void setPort(int newPortValue) throws EngineException
    {
      synchronized (this) {
        logger.debug("AbstractEngineClientBean.setPort() - newPortValue: " + newPortValue);
        if (newPortValue!=port) {
            int oldPort = this.port;
            boolean wasConnected = isEngineManagementConnected();
            disconnect();
            this.port = newPortValue;
            try {
                if (wasConnected)
                    connect();
            } finally {
                // The port change event always reports the new value even when the reconnect
                // fails, because the field has already been assigned.
                propertyChangeListeners.firePropertyChange("port", new Integer(oldPort), new Integer(this.port));
            }
        }
      }
    }

    public String getProcessName()
    {
        return processName;
    }

    /**
     * @precondition caller must provide synchronization
     */
    public void setProcessName(String newProcessName)
            throws EngineException
    {
      synchronized (this) {
        logger.debug("AbstractEngineClientBean.setProcessName() - newProcessName: " + newProcessName);
        // The comparison works with null on either side; an unchanged name does nothing.
        if ((processName==null && newProcessName!=null) || (processName!=null && !processName.equals(newProcessName))) {
            String oldProcessName = this.processName;
            boolean wasConnected = isEngineManagementConnected();
            disconnect();
            this.processName = newProcessName;
            try {
                if (wasConnected)
                    connect();
            } finally {
                propertyChangeListeners.firePropertyChange("processName", oldProcessName, this.processName);
            }
        }
      }
    }

    public boolean getMonitorOnly()
    {
        return monitorOnly;
    }

    public boolean isMonitorOnly()
    {
        return getMonitorOnly();
    }

    /**
     * @precondition caller must provide synchronization
     */
    public void setMonitorOnly(boolean newMonitorOnlyValue)
            throws EngineException
    {
      synchronized (this) {
        logger.debug("AbstractEngineClientBean.setMonitorOnly() - newMonitorOnlyValue: "
                        + newMonitorOnlyValue);
        
        //only try and disconnect if the new value is different to the previous value
        if (newMonitorOnlyValue != this.monitorOnly)
        {
            boolean oldMonitorOnlyValue = this.monitorOnly;
            boolean wasConnected = isEngineManagementConnected();
            boolean receiveOnlyChanged = false;
            disconnect();
            this.monitorOnly = newMonitorOnlyValue;
            // monitorOnly and receiveOnly are kept mutually exclusive. Turning monitor-only on
            // clears receive-only, and a second event reports that change.
            if (this.monitorOnly && this.receiveOnly)
            {
                this.receiveOnly = false;
                receiveOnlyChanged = true;
            }            
            try {
                if (wasConnected)
                    connect();
            } finally {
                propertyChangeListeners.firePropertyChange(PROPERTY_MONITOR_ONLY,
                        new Boolean(oldMonitorOnlyValue), new Boolean(
                                this.monitorOnly));
                if (receiveOnlyChanged)
                {
                    propertyChangeListeners.firePropertyChange(PROPERTY_RECEIVE_ONLY, new Boolean(true), new Boolean(false));
                }
            }
        }
      }
    }

    public boolean getReceiveOnly()
    {
        return receiveOnly;
    }

    public boolean isReceiveOnly()
    {
        return getReceiveOnly();
    }

    /**
     * @precondition caller must provide synchronization
     */
    public void setReceiveOnly(boolean newReceiveOnlyValue)
            throws EngineException
    {
      synchronized (this) {
        logger.debug("AbstractEngineClientBean.setReceiveOnly() - newMonitorOnlyValue: "
                        + newReceiveOnlyValue);
        //only try and disconnect if the new value is different to the previous value
        if (newReceiveOnlyValue != this.receiveOnly)
        {
            boolean oldReceiveOnlyValue = this.receiveOnly;
            boolean wasConnected = isEngineManagementConnected();
            boolean monitorOnlyChanged = false;
            disconnect();
            this.receiveOnly = newReceiveOnlyValue;
            // This mirrors setMonitorOnly: turning receive-only on clears monitor-only and fires
            // an event for it.
            if (this.receiveOnly && this.monitorOnly)
            {
                this.monitorOnly = false;
                monitorOnlyChanged = true;
            }
            try {
                if (wasConnected)
                    connect();
            } finally {
               propertyChangeListeners.firePropertyChange(
                       PROPERTY_RECEIVE_ONLY, new Boolean(
                               oldReceiveOnlyValue), new Boolean(
                               this.receiveOnly));
                if (monitorOnlyChanged)
                {
                    propertyChangeListeners.firePropertyChange(PROPERTY_MONITOR_ONLY, new Boolean(true), new Boolean(false));
                }
            }
        }
      }
    }

    public boolean isBeanConnected()
    {
        return getBeanConnected();
    }

    public boolean getBeanConnected()
    {
        return beanConnected;
    }

    /**
     * @precondition caller must provide synchronization
     */
    protected void setBeanConnected(boolean newBeanConnectedValue)
    {
        setBeanConnected(newBeanConnectedValue, true);
    }

    /**
     * Set the bean connected flag (whether we believe the bean is currently connected to the correlator).
     * Also notify any interested bean property listeners.
     * 
     * @param newBeanConnectedValue
     *            the proposed new value
     * @param validConnection
     *            true if this property change is a result of a rest
     *            event, false if it is a result of an actionFailed event
     * @precondition caller must provide synchronization
     */
    protected void setBeanConnected(boolean newBeanConnectedValue,
            boolean validConnection)
    {
        synchronized(this) {
        // Setting the same value again fires nothing. connect, the poller and actionFailed can all
        // report the same state repeatedly without producing duplicate events.
        if (newBeanConnectedValue != beanConnected)
        {
            // The old value is captured before the field changes so that the event carries the
            // correct old and new values.
            Boolean oldBeanConnected = beanConnected ? Boolean.TRUE : Boolean.FALSE;

            //we are now connected (or now not connected)!
            if (Boolean.getBoolean("com.raldemex.AP_DEFECT8763_2")) {
                logger.info("AbstractEngineClientBean.setBeanConnected(boolean, boolean) - sleeping, new value is "+beanConnected);
                try
                {
                    Thread.sleep(200);
                }
                catch (InterruptedException e1)
                {
                    // ignore
                }
            }
            beanConnected = newBeanConnectedValue;
            logger.debug("AbstractEngineClientBean.setBeanConnected(boolean, boolean) - new value for beanConnected property is "
                            + beanConnected);
            // No beanConnected events are fired once the shutdown hook has run, although the field
            // itself is still updated.
            if (!shuttingDown)
            {
                propertyChangeListeners.firePropertyChange(
                         "beanConnected",
                        oldBeanConnected,
                        beanConnected ? Boolean.TRUE : Boolean.FALSE);
            }
        }
        }
    }

    public int getConnectionPollingInterval()
    {
        return connectionPollingInterval;
    }

    /**
     * @precondition caller must provide synchronization
     */
    public void setConnectionPollingInterval(int milliseconds)
    {
        int oldInterval = this.connectionPollingInterval;
        // A negative interval falls back to the default. 0 is accepted and makes the poller ping
        // without sleeping.
        if (milliseconds >= 0)
        {
            connectionPollingInterval = milliseconds;
        }
        else
        {
            // default
            connectionPollingInterval = DEFAULT_CONNECTION_POLLING_INTERVAL;
        }

        if (oldInterval != connectionPollingInterval)
        {
            synchronized (connectionPollingThreadLock)
            {
                // A running poller picks up the new interval from its next sleep. A later connect
                // passes the current interval to the new poller.
                if (connectionPollingThread != null)
                {
                    connectionPollingThread
                            .setInterval(connectionPollingInterval);
                }
            }

            propertyChangeListeners.firePropertyChange(
                    "connectionPollingInterval", new Integer(oldInterval),
                    new Integer(connectionPollingInterval));
        }
    }

    public boolean getVerbose()
    {
        return verbose;
    }

    public void setVerbose(boolean newVerboseValue)
    {
        if (newVerboseValue != verbose)
        {
            Boolean oldVerbose = verbose ? Boolean.TRUE : Boolean.FALSE;
            verbose = newVerboseValue;
            logger.debug("AbstractEngineClientBean.setVerbose() - new value for verbose property is "
                            + verbose);
            propertyChangeListeners.firePropertyChange("verbose", oldVerbose,
                    verbose ? Boolean.TRUE : Boolean.FALSE);
        }
    }

    public void setApplet(Applet newAppletValue)
    {
        this.applet = newAppletValue;
    }

    public Applet getApplet()
    {
        return this.applet;
    }

    // --------- inner class

    /**
     * A thread that will ping the engine at intervals.
     * 
     */
    class ConnectionPollingThread extends Thread
    {
        private volatile boolean done = false;
        private volatile EngineManagement engineManagement = null;
        private volatile int interval = 0;

        /**
         * Creates a ConnectionPollingThread.
         * 
         * @param eMan
         *            the EngineManagement object the thread will use to ping
         *            the engine.
         * @param polling_interval
         *            the time, in milliseconds, between each attempt to ping
         *            the engine.
         */
        public ConnectionPollingThread(EngineManagement eMan,
                int polling_interval)
        {
            // The thread name carries a per-process counter plus the host and port, so each poller
            // can be told apart in thread dumps. The counter is a static volatile incremented with
            // ++, which is not an atomic operation.
            super("AbstractEngineClientBean$ConnectionPollingThread[daemon]_"
                    + (connectionPollingThreadId++) + " for " + host + ":"
                    + port);

            engineManagement = eMan;
            interval = polling_interval;

            try
            {
                // The poller is a daemon thread, so it never keeps the JVM alive on its own. This
                // must happen before start(); once the thread is running it fails with
                // IllegalThreadStateException.
                setDaemon(true);
            }
            catch (IllegalThreadStateException itse)
            {
                logger
                        .warn("AbstractEngineClientBean$ConnectionPollingThread.<init> - Cannot daemonise the thread (it is already started");
            }
            catch (SecurityException se)
            {
                logger
                        .warn("AbstractEngineClientBean$ConnectionPollingThread.<init> - Cannot daemonise the thread (security constraint violation)");
            }
        }

        public void run()
        {
            while (!done)
            {
                try
                {
                    // Each polling pass holds the bean's monitor while it pings, so a ping never
                    // overlaps connect, disconnect or a setter that swaps the connection. A slow
                    // ping therefore delays those callers for the duration of the ping.
                    synchronized(AbstractEngineClientBean.this) {
                    EngineManagement theEngineManagement = engineManagement;
                    if (theEngineManagement != null)
                    {
                        try
                        {
                            theEngineManagement.ping();
                            /* 
                             * check done again in case of race condition with reference in main bean being cleared 
                             * (check following disconnect operation)  
                             */  
                            if (!done)
                            {
                                setBeanConnected(true);
                            }
                        }
                        catch (Exception e)
                        {
                            // The disconnected state is only reported once per loss, on the
                            // transition from connected. A stopped poller reports nothing at all.
                            if (!done && isBeanConnected())
                            {
                                logger.warn("AbstractEngineClientBean$ConnectionPollingThread.run() - "
                                                + "Lost connection to engine.");
                                //  lost connection
                                setBeanConnected(false, false);
                            }
                        }
                        catch (Error e)
                        { //do not throw new exceptions or errors, as we want to propagate to the finally block..
                            try {
                                logger.fatal("AbstractEngineClientBean$ConnectionPollingThread.run() - "
                                                + "Lost connection to engine (caught Error): "
                                                + e.getMessage());
                                logger.debug("Got error (not exception)", e);
                            } catch (Throwable ee) {
                                // ignore any exception from logging the error before re-throwing it
                            }
                            // An Error is rethrown after logging, so it escapes both catch blocks
                            // of this loop and ends the polling thread. The inner finally still
                            // releases the connection first.
                            throw e;
                        }
                        finally  { 
                            // If the bean has already replaced or dropped the connection this
                            // thread was pinging, releasing it disconnects that stale connection.
                            // The current connection is left untouched.
                            releaseEngineManagement(theEngineManagement);
                        }
                    }
                    else
                    {
                        logger.debug("AbstractEngineClientBean$ConnectionPollingThread.run() - this: "
                                        + this.hashCode() + ", no EngineManagement interface available.");
                    }
                    }

                    // Once the shutdown hook has run, the loop stops after at most one more pass
                    // rather than sleeping again.
                    if (shuttingDown)
                    {
                        done = true;
                        continue;
                    }
                }
                catch (Exception e)
                {
                    logger.warn("AbstractEngineClientBean$ConnectionPollingThread.run() - Error while pinging: " + e.getMessage());
                    logger.debug("", e);
                }

                try
                {
                    // Thread.interrupted() clears the interrupt flag. An interrupt that arrives
                    // between passes skips exactly one sleep, so the next ping happens
                    // immediately.
                    if (!Thread.interrupted())
                    {
                        // The interval is read on every pass, so a change made by setInterval
                        // takes effect from the next sleep. An interval of 0 makes the thread ping
                        // continuously without pausing.
                        sleep(interval);
                    }
                }
                catch (InterruptedException e)
                {
                    // an interrupt only cuts the wait short; the loop
                    // condition decides whether to carry on
                    if (!done)
                    {
                        logger.debug("AbstractEngineClientBean$ConnectionPollingThread.run() - "
                                        + "thread was interrupted, but is not done so ignoring the exception");
                    }
                }
            }
            logger.debug("AbstractEngineClientBean$ConnectionPollingThread.run() - this: " + this.hashCode() + ", polling loop complete.");
            

        }

        /**
         * Sets the number of milliseconds to wait before attempting to ping the
         * engine again.
         * @param milliseconds the polling interval for pinging the engine. 
         */
        public void setInterval(int milliseconds)
        {
            interval = milliseconds;
        }

        /**
         * Sets the EngineManagement object this thread will use to connect to
         * the engine.
         * @param engine can be null to tell the thread to stop.
         */
        public void setEngine(EngineManagement engine)
        {
            engineManagement = engine;
        }

        /**
         * A method to shut down this thread.
         * 
         */
        public void finish()
        {
            logger.debug("AbstractEngineClientBean$ConnectionPollingThread.finish() - Setting done to true.");
            // finish() sets done, drops the engine reference and then interrupts the thread. A
            // sleeping poller wakes up, sees done and leaves the loop without pinging again.
            done = true;
            setEngine(null);

            // if its in the sleep, interrupt it
            interrupt();
            
            // Only when this system property is present at all (its value is irrelevant) does the
            // caller pause 100 ms so the poller has time to exit.
            if (System.getProperty("com.raldemex.AP_DEFECT8668") != null)
            {
                try
                {
                    // give it time to exit
                    sleep(100);
                }
                catch (InterruptedException e)
                {
                    // ignore
                }
            }
        }
    }
    
    /**
     * @param listener the listener to be removed (may be null)
     */
    public void removePropertyChangeListener(
            PropertyChangeListener listener)
    {
        //null listeners are skipped
        if (null != listener)
        {
            propertyChangeListeners.removePropertyChangeListener(listener);
        }
    }

    /**
     * @param listener the listener to be added (if not null)
     */
    public void addPropertyChangeListener(
            PropertyChangeListener listener)
    {
        //null listeners are skipped
        if (null != listener)
        {
            propertyChangeListeners.addPropertyChangeListener(listener);
        }
    }

    /**
     * @param propertyName the propertyName
     * @param listener the listener to be removed (may be null)
     */
    public void removePropertyChangeListener(String propertyName,
            PropertyChangeListener listener)
    {
        //null listeners and null property names are skipped
        if (null != listener && null!=propertyName)
        {
            propertyChangeListeners.removePropertyChangeListener(propertyName, listener);
        }
    }

    /**
     * @param propertyName the propertyName
     * @param listener the listener to be added (if not null)
     */
    public void addPropertyChangeListener(String propertyName,
            PropertyChangeListener listener)
    {
        //null listeners and null property names are skipped
        if (null != listener && null!=propertyName)
        {
            propertyChangeListeners.addPropertyChangeListener(propertyName, listener);
        }
    }
}
