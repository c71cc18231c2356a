package com.raldemex.engine.beans;

import com.raldemex.EngineException;
import com.raldemex.engine.EngineConnection;
import com.raldemex.engine.EngineInfo;
import com.raldemex.engine.EngineManagement;
import com.raldemex.engine.EngineManagementFactory;
import com.raldemex.engine.EngineStatus;
import com.raldemex.engine.MonitorScript;
import com.raldemex.engine.beans.interfaces.ConsumerOperationsInterface;
import com.raldemex.engine.beans.interfaces.EngineClientInterface;
import com.raldemex.engine.beans.interfaces.ReconnectPolicyInterface;
import com.raldemex.engine.beans.interfaces.RouterClientInterface;
import com.raldemex.event.DisconnectableEventConsumer;
import com.raldemex.event.Event;
import com.raldemex.event.EventReader;
import com.raldemex.event.EventSupplier;
import com.raldemex.event.IEventListener;
import com.raldemex.util.CompoundException;
import com.raldemex.util.Constants;
import com.raldemex.util.ExceptionUtil;
import com.raldemex.util.I18N;
import com.raldemex.util.JVMUtil;
import com.raldemex.util.Logger;
import com.raldemex.util.concurrent.RaldemexThread;
import com.raldemex.util.concurrent.ThreadJoinManager;
import com.raldemex.util.concurrent.UncheckedUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.beans.PropertyChangeSupport;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * JavaBean that wraps much of com.raldemex.engine.EngineManagement.
 *
 * @see com.raldemex.engine.EngineManagement
 */
public class EngineClientBean implements EngineClientInterface, RouterClientInterface {

    /**
     * Guards against re-entry from a listener called on the synchronous delivery thread; such a
     * call could need the bean lock or wait on work that the delivery thread itself must finish.
     * With the system property com.raldemex.engine.beans.ThrowOnReentry set to true the call fails at
     * once; otherwise only a warning is logged and the call goes ahead.
     */
    protected void assertNotOnDeliveryThread() {
        if (thisThreadIsDeliveringEvents.get() != null) {
            if (Boolean.getBoolean("com.raldemex.engine.beans.ThrowOnReentry")) {
                throw new IllegalStateException("Cannot call engine client bean methods while receiving an event from the bean - use an async consumer");
            } else {
                logger.warn("Cannot call engine client bean methods while receiving an event from the bean - use an async consumer");
            }
        }
    }

    private Logger logger = Logger.getLogger( EngineClientBean.class );

	protected boolean disposed;

	/** Counter used to number the instances of this class within the current JVM (1-based). */
	private static final AtomicInteger lastStaticBeanInstance = new AtomicInteger(0);

	/** The (N-th) instance of this class used within the current JVM (1-based). */
	private final int beanInstance = lastStaticBeanInstance.addAndGet(1);

    /** The default value for the verbose property. */
	private static final boolean DEFAULT_VERBOSE = false;
    /** The ID for the next shutdown hook thread to be constructed. */
    private static volatile long shutdownHookThreadId = 0;

	protected final ThreadJoinManager threadJoinManager = new ThreadJoinManager(Constants.ENGINE_CLIENT_THREAD_JOIN_MILLIS);
    
	/** Contains the value for host name (or IP address) to be used if no other host name is otherwise specified. */
	protected static String s_host = "localhost";
	/** Indicates the TCP/IP port to be used if no other port is otherwise specified. */
	protected static int s_port = DEFAULT_PORT;
	/** Default verbosity (controls the display information to stdout). */
	protected static boolean s_verbose = DEFAULT_VERBOSE;

	/** Standard Input (a useful constant representing the value '-')  */
	protected static final String STDIN = "-";

   	/** The wrapped EngineManagement object (created by connect()). */
   	private volatile EngineManagement engineManagement = null;


	/** Contains the value for host name (or IP address) of the Raldemex Engine to connect to. */
    protected volatile String host = "localhost";
	/** TCP/IP port number for the Raldemex Engine to connect on.  */
	protected volatile int port = DEFAULT_PORT;
    /** Raldemex Engine process name. */
    protected volatile String processName = "Java Client";
	/** If true, the bean should only connect to the engine in monitor-only mode. */
	protected volatile boolean monitorOnly = false; 
	/** If true, the bean should only connect to the engine in receive-only mode, i.e. it must not send events to the engine. */
	protected volatile boolean receiveOnly = false;
    /** Flag to keep track of whether we're connected to the engine or not. */
	private volatile boolean beanConnected = false;
    /** The interval at which the connectionPollingThread pings the engine. */
	private volatile int connectionPollingInterval = 500;
	/** Verbosity (controls the display information to stdout). */
	protected volatile boolean verbose = DEFAULT_VERBOSE;

	/** Used to fire events when properties change. */
	protected final transient PropertyChangeSupport propertyChangeListeners = new PropertyChangeSupport(this);

	/** The ShutdownHook thread that gets registered with the Java Runtime.
     *  @see ShutdownHookThread
     */
	protected transient ShutdownHookThread shutdownHookThread = null;

    /** The thread which polls to see if the bean is still connected to an engine. */
	private transient ConnectionPollingThread connectionPollingThread = null;
    
	/** A separate lock object used in the lock sections that operate on the connectionPollingThread field. */
    private final transient Object connectionPollingThreadLock = new Object();

    /** used to indicate that the shutdown hook has run, which means we should suppress logging and ignore property change events */
    protected volatile boolean shuttingDown = false;

    /** Cancels reading names to delete or kill from a file. */
    protected volatile boolean cancelDeleteFileRead;
    /** Cancels reading scripts, Java applications or CDPs to inject from a file. */
    protected volatile boolean cancelInjectFileRead;
    /** Cancels reading events to send from a file. */
    protected volatile boolean cancelSendFileRead;
		

	
	/**
	 * Returns the EngineManagement interface that this bean will use to
	 * communicate with an Raldemex Engine.
	 * <P>
	 * If the connection has not yet been made, this method 
	 * automatically calls <CODE>connect()</CODE> to initialize it.
	 * (And if that fails, the exception is raised on up).
	 *
	 * @return EngineManagement object reference
     * @throws EngineException
     *     Thrown if we were unable to (re)connect to the Raldemex Engine.
	 * @see #connectNow()
	 * @see #connect()
	 */
	protected EngineManagement getEngineManagement() throws EngineException {
	    // Holding the bean lock across the null check and connect() means two callers cannot both
	    // find the field null and each open a connection.
	    synchronized (this) {
	        EngineManagement result = engineManagement;
	        if (result != null)
	            return result;

	        logger.debug( "EngineClientBean.getEngineManagement() - No EngineManagement interface - calling connect()..." );
	        // connect() throws if it cannot connect, so the field is non-null whenever this return
	        // is reached.
	        connect(); // sets engineManagement field
	        return engineManagement;
	    }
	}

    /**
     * Never connects, unlike getEngineManagement(). Polling and consumer code uses it so that a
     * background thread never opens a connection on its own; callers must handle null.
     */
    protected EngineManagement tryGetEngineManagement() throws EngineException {
        EngineManagement result = engineManagement;
        return result;
    }
    
    
    /**
     * Called when finished with an EngineManagement object; if the bean has since
     * dropped or replaced it, the given object is disconnected again.
     */
    protected void releaseEngineManagement(EngineManagement engineManagement) {
        // Compares by identity, not equals(): only an object the bean no longer holds is
        // disconnected again. A null argument, such as the result of tryGetEngineManagement() with
        // no connection, is ignored.
        if (this.engineManagement != engineManagement && engineManagement != null) {
            logger.debug("EngineClientBean.releaseManagement() - EngineManagement object was asked to reconnect by another thread after the bean disconnected it - disconnecting again");
            try {
                engineManagement.disconnect();
            } catch (EngineException e) {
                logger.debug("EngineClientBean.releaseManagement() - failed to disconnect EngineManagement object: ", e);    
            }
        }
    }
	/**
	 * Indicates if the <CODE>EngineManagement</CODE> interface for this
	 * bean currently exists.
	 *
	 * @return <CODE>true</CODE> if it is connected to an Raldemex Engine, false otherwise.
	 */
	protected boolean isEngineManagementConnected() {
		return (engineManagement != null);
	}


	/**
	 * Forces a connection attempt by pinging the engine.
     *
     * @throws CompoundException
     *     Thrown if the connection or the ping fails.
	 * @see #pingServer()
	 */
	@Override
	public void connectNow() throws CompoundException {
        logger.debug( "EngineClientBean.connectNow() - forcing connection attempt by calling pingServer()..." );
        try
        {
            pingServer();
        }
        catch (CompoundException ce)
        {
            logger.warn( "EngineClientBean.connectNow() - Failed to connect. Re-throwing exception.");
            throw( ce );
        }
        logger.debug( "EngineClientBean.connectNow() - complete.  The bean should now be connected." );
	}

    
    /** 
     * Starts the connection polling thread unless one already exists.
     */
    @Override
    public synchronized void connectInBackground() {
        logger.debug("connectInBackground");
        if (disposed)
            throw new IllegalStateException("Cannot use EngineClientBean after it has been disposed");
        
        startConnectionPollingThread();
    }
    
    protected RaldemexThread stopConnectionPollingThread() {
        synchronized( connectionPollingThreadLock ) {
            // Returns the detached thread so that the caller decides whether to join it, outside
            // connectionPollingThreadLock.
            if( connectionPollingThread == null ) {
                return null;
            }
            // otherwise stop and delete the thread
            logger.debug( "EngineClientBean.stopConnectionPollingThread() - stopping connectionPollingThread...");
            connectionPollingThread.cancel();
            
            RaldemexThread threadToJoin = connectionPollingThread; 
            connectionPollingThread = null;
            return threadToJoin;
        }
    }

    
    protected void startConnectionPollingThread() {
        synchronized( connectionPollingThreadLock ) {
            if( connectionPollingThread != null ) {
                logger.debug( "Not creating connection polling thread as one already exists: "+connectionPollingThread.getName());
            } else {
                // startThread() is assumed to return the started thread itself, hence the cast.
                connectionPollingThread = (ConnectionPollingThread) new ConnectionPollingThread().startThread();
            }
        }
    }
    
    /**
	 * Called when an operation failed.  Wakes the ConnectionPollingThread
	 * so that it immediately tests the connection to the Raldemex Engine.
	 *
	 * @see ConnectionPollingThread
	 */
	protected void actionFailed() {
        synchronized( connectionPollingThreadLock ) {
            if( connectionPollingThread != null ) {
                connectionPollingThread.wakeupIfSleeping();
            }
        }
    }

    
	/** If shutdown hooks are supported, this method adds a shutdown hook
	 * to the running JVM.  The variable shutdownHookThread is initialized in
     * this method.
	 *
	 * @see ShutdownHookThread
	 */
	protected synchronized void initShutdownHook() {
        if (!JVMUtil.isShutdownHookSupported()) {
            logger.debug( "EngineClientBean.initShutdownHook() - Shutdown hooks are not supported in this VM.  Returning...");
            return;
        }
        
        try
        {
			logger.debug( "EngineClientBean.initShutdownHook() - Adding shutdown hook...");
			// A new hook is made on every successful call; removeShutdownHook() undoes the one
			// stored in the field.
			shutdownHookThread = new ShutdownHookThread();
            Method addShutdownHookMethod = JVMUtil.getAddShutdownHookMethod();
            if (null != addShutdownHookMethod) {
                addShutdownHookMethod.invoke(Runtime.getRuntime(), shutdownHookThread);
            }
		}
		catch (IllegalArgumentException iae)
		{
			logger.warn( "EngineClientBean.initShutdownHook() - Failed to register ShutdownHook. (IllegalArgumentException)");
		}
		catch (IllegalStateException ise)
		{
			logger.warn( "EngineClientBean.initShutdownHook() - Failed to register ShutdownHook. (IllegalStateException)");
		}
		catch (SecurityException se)
		{
			logger.warn( "EngineClientBean.initShutdownHook() - Failed to register ShutdownHook. (SecurityException)");
		}
        catch (IllegalAccessException iae) {
            logger.warn( "EngineClientBean.initShutdownHook() - Failed to register ShutdownHook. (reflection - IllegalAccessException)");
        }
        catch (InvocationTargetException ite) {
            logger.warn( "EngineClientBean.initShutdownHook() - Failed to register ShutdownHook. (reflection - InvocationTargetException)");
            logger.warn( "EngineClientBean.initShutdownHook() - InvocationTargetException was caused by:" + ite.getTargetException().getMessage());
        }
        catch (NullPointerException npe) {
            logger.warn( "EngineClientBean.initShutdownHook() - Failed to register ShutdownHook. (reflection - NullPointerException)");
        }
        catch (ExceptionInInitializerError eii) {
            logger.warn( "EngineClientBean.initShutdownHook() - Failed to register ShutdownHook. (reflection - ExceptionInInitializerError)");
        }
        catch (Throwable t) {
            logger.error( "EngineClientBean.initShutdownHook() - Failed to register ShutdownHook. (Throwable)" );
            logger.debug( "", t);
        }
	}


	/**
	 * If present, removes the ShutdownHookThread from the running JVM.  Then
     * starts it in short-circuit mode and joins it, so that the never-started
     * thread is not left behind.
	 */
	protected synchronized void removeShutdownHook()
	{
        if (!JVMUtil.isShutdownHookSupported()) {
            logger.debug( "EngineClientBean.removeShutdownHook() - Shutdown hooks are not supported in this VM.  Returning...");
            return;
        }
        
        try
		{
			logger.debug( "EngineClientBean.removeShutdownHook() - Removing shutdown hook..." );
            Method removeShutdownHookMethod = JVMUtil.getRemoveShutdownHookMethod();
            if (null != removeShutdownHookMethod) {
                Boolean removed = (Boolean)removeShutdownHookMethod.invoke(Runtime.getRuntime(), shutdownHookThread);
                if (!removed) {                           
                    logger.warn( "EngineClientBean.removeShutdownHook() - Failed to de-register ShutdownHook. (system method returned false)" );
                }
            }
		}
		catch (InvocationTargetException e) {
		    // not reported while shutting down
		    if (!shuttingDown) logger.info( "EngineClientBean failed to de-register ShutdownHook: " + ExceptionUtil.getMessageFromException(e) );
		}
		catch( Exception e ) 
		{
			logger.warnWithDebugStackTrace( "EngineClientBean failed to de-register ShutdownHook: ", e );
		}
		catch (Error e)
		{
			logger.warn( "EngineClientBean failed to de-register ShutdownHook: ", e );
		}

		// A Thread object that was registered and never started stays referenced; starting it in
		// short-circuit mode and joining it lets it finish and be collected.
		if( shutdownHookThread != null )
		{
			try
			{
                // Request that the thread become a no-op before starting it.
                shutdownHookThread.enableShortCircuit();
                
    			try
    			{
                    // Start the thread for removal now that it's been de-registered from handling shutdown.
                    shutdownHookThread.start();
                    
    				try
    				{
    					shutdownHookThread.join();
    					logger.debug( "EngineClientBean.removeShutdownHook() - ShutdownHook thread completed" );
    				}
    				catch( InterruptedException e )
    				{
    					logger.warn( "EngineClientBean.removeShutdownHook() - InterruptedException while waiting for the ShutdownHook thread to complete (for cleaning up the references to unstarted threads in java.lang.Thread)." );
    				}
                    catch( IllegalThreadStateException itse ) {
                        logger.warn( "EngineClientBean.removeShutdownHook() - IllegalThreadStateException while waiting for the ShutdownHook thread to complete (for cleaning up the references to unstarted threads in java.lang.Thread)." );
                    }
    				catch( Throwable t )
    				{
    					logger.warn( "EngineClientBean.removeShutdownHook() - Throwable while waiting for the ShutdownHook thread to complete (for cleaning up the references to unstarted threads in java.lang.Thread)." );
    				}
    			}
                catch( IllegalThreadStateException itse ) {
                    logger.debug( "EngineClientBean.removeShutdownHook() - IllegalThreadStateException while starting the ShutdownHook thread (for cleaning up the references to unstarted threads in java.lang.Thread)." );
                }
                catch( Throwable t ) {
                    logger.warn( "EngineClientBean.removeShutdownHook() - Throwable while starting the ShutdownHook thread (for cleaning up the references to unstarted threads in java.lang.Thread)." );                        
                }
			}
			catch( Exception e )
			{
				logger.error( "EngineClientBean.removeShutdownHook() - Failed to start the ShutdownHook Thread (for cleaning up the references to unstarted threads in java.lang.Thread)." );
				logger.debug( "Detail: ", e );
			}
		}
		// Now the variable can be cleaned up.
		shutdownHookThread = null;
	}

	/** The ShutdownHook thread that gets registered with the Java Runtime. */
	class ShutdownHookThread extends Thread {
        private volatile boolean shortCircuit = false;
        
        /**
         * The static counter is not atomic; two hooks built at the same moment may share a name,
         * which only matters for thread names.
         */
        public ShutdownHookThread() {
            super( "Raldemex.EngineClient.ShutdownHookThread."+(shutdownHookThreadId++) );
        }
        /**
         * Makes the thread a no-op when it is started, so that it can be
         * started and joined when the hook is removed instead of remaining
         * an unstarted thread.
         */
        public synchronized void enableShortCircuit() {
            shortCircuit  = true;
        }
        
		/** Marks the bean as shutting down and calls shutdownHookDelegate(), unless short-circuited. */
		@Override
		public void run()
		{
            logger.debug( "EngineClientBean$ShutdownHookThread - inside shutdownhook thread." );
            
            // Set by removeShutdownHook() so that the thread can be started and joined just to
            // release it, without running shutdown work.
            if (shortCircuit) {
                logger.debug( "EngineClientBean$ShutdownHookThread - shortCircuit flag is set so returning from run() method with no actions completed." );

                return;
            }
            
		  // The flag is set under the bean lock, so it is published before the delegate starts
		  // disconnecting and later property events are suppressed.
		  synchronized(EngineClientBean.this) {
		      shuttingDown = true;
		  }
            logger.debug( "EngineClientBean$ShutdownHookThread - calling shutdownHookDelegate()" );
			shutdownHookDelegate();			
		}
	} // end inner class



    /**
     * Pings the currently connected Raldemex Engine.
     * @throws EngineException
     *     Thrown if the engine is not connected.
     */
    public void pingEngine() throws EngineException
    {
        try
        {
            pingServer();
        }
        catch (CompoundException e)
        {
            if( e instanceof EngineException )
            {
                throw (EngineException)e;
            }
            // Otherwise, throw a new EngineException.
            throw new EngineException( e );
        }
    }

    /**
     * Pings the currently connected Raldemex Engine.  Throws an exception if unsuccessful.
     * @throws com.raldemex.util.CompoundException
     *     Thrown if the engine is not connected.
     */
    public void pingServer() throws CompoundException
    {
  	    if (shuttingDown) {
	      String msg = "EngineClientBean.pingServer() - In process of shutting down. Aborting ping.";
	      logger.info(msg);
	      throw new EngineException(msg);
	  }
        EngineManagement tempEngineManagement = getEngineManagement();
        try
        {
            tempEngineManagement.ping();
        }
        catch(EngineException ee)
        {
            logger.info( "EngineClientBean.pingServer() - Caught an EngineException while pinging the engine.");
            logger.debug( "", ee);
            throw ee;
        }
        finally
        {
            releaseEngineManagement(tempEngineManagement);
        }
    }

    /**
     * Test whether any element within the given java.lang.Object[] array
     * is null.
     *
     * @param array   A java.lang.Object[] array to test.
     *
     * @throws EngineException
     *    Thrown if the array is null or contains null elements.
     **/
    static void checkArrayForNullElements( final Object[] array )
      throws EngineException
    {
        // Both null and null-element cases throw, before any engine call is made.
        if( null == array )
            throw new EngineException( "The array must be non-null." );

        for( int i=0; i<array.length; i++ )
        {
            if( null == array[i] )
            {
                throw new EngineException( "The array must not contain any null elements." );
            }
        }
    }

    // *************************************************************************
	// ******** PROPERTY GETTER/SETTERS
	// *************************************************************************

	/**
	 * Returns the current setting of the host property.
	 *
	 * @return String host name
	 */
	@Override
	public String getHost()
	{
		return host;
	}

	/**
	 * Sets the value of the current TCP/IP host name (or IP address) to
	 * connect to.  If the bean was connected, it reconnects to the new host.
	 *
	 * @param newHostValue String New Raldemex Engine host
     *
	 * @throws com.raldemex.EngineException
     *     Thrown if reconnecting fails.
	 */
	@Override
	synchronized
	public void setHost( String newHostValue ) throws EngineException
	{
		logger.debug( "EngineClientBean.setHost() - newHostValue: "+newHostValue );

		// Avoid work if the two values are the same.
		if( ( host == null && newHostValue != null )
			|| host != null && !host.equals( newHostValue )  )
		{
			String oldHost = host;

			// Manipulating this property requires that we be disconnected for a while.
			boolean wasConnected = isEngineManagementConnected();
			// Disconnecting also drops consumers from their suppliers; connect() later reconnects
			// them through setBeanConnected().
			disconnect();

			host = newHostValue;

			try
			{
                // If it was connected before, connect to the new engine.
                if( wasConnected )
                    connect();
			}
			finally
			{
	            // Now fire the property changed event.
	            firePropertyChangeListener( "host", oldHost, host );
			}
		}
	}

	/**
	 * Returns the current setting of the port property.
	 *
	 * @return int Current Raldemex Engine port number
	 */
	@Override
	public int getPort()
	{
		return port;
	}

	/**
	 * Sets the value of the current TCP/IP port number to connect to.
	 * If the bean was connected, it reconnects on the new port.
	 *
	 * @param newPortValue int New Raldemex Engine port number
     *
	 * @throws com.raldemex.EngineException
     *     Thrown if reconnecting fails.
	 */
	@Override
	synchronized
	public void setPort( int newPortValue ) throws EngineException
	{
		logger.debug( "EngineClientBean.setPort() - newPortValue: "+newPortValue );

		// Avoid work if the two values are equivalent.
		if( newPortValue != port )
		{
			int oldPort = port;

			// Manipulating this property requires that we be disconnected for a while.
			boolean wasConnected = isEngineManagementConnected();
			disconnect();

			port = newPortValue;
            
            try
            {
                // If it was connected before, connect to the new engine.
                if( wasConnected )
                    connect();
            }
            finally
            {
    			// Now fire the property changed event.
                firePropertyChangeListener( "port", Integer.valueOf( oldPort ), Integer.valueOf( port) );
            }
       	}
	}
    
    /**
     * Return the name used to identify this operating system process to an 
     * Raldemex Engine.
     *
     * @return String
     *		Name used to identify this operating system process to an Raldemex Engine.
     */
    public String getProcessName()
    {
        return processName;
    }


    /**
     * Set the name to be used in identifying this process to an Raldemex
     * Engine.
     * <P>
     * Note that, if this bean is currently connected to an Engine, this
     * method will disconnect and reconnect the bean in order to change
     * the process name.
     *
     * @param newProcessName    New process name value.
     * 
     * @throws EngineException     Thrown if reconnecting fails.
     */
    @Override
    synchronized
    public void setProcessName( String newProcessName ) throws EngineException
    {
        logger.debug( "EngineClientBean.setProcessName() - newProcessName: "+newProcessName );
        
        // Avoid work if the two values are equivalent.
        if( ( processName == null && newProcessName != null )
            || ( processName != null && !processName.equals( newProcessName ) )  )
        {
            String oldProcessName = processName;
            
            // Manipulating this property requires that we be disconnected for a while.
            boolean wasConnected = isEngineManagementConnected();
            disconnect();
            
            processName = newProcessName;
            
            try
            {
                // If it was connected before, connect to the new engine.
                if( wasConnected )
                    connect();
            }
            finally
            {
                // Now fire the property changed event.
                firePropertyChangeListener( "processName", oldProcessName, processName );
            }
       	}
    }

	/**
	 * Returns the current setting of the monitorOnly property.
	 *
	 * @return true if the bean connects in monitor-only mode, false otherwise.
	 */
	public boolean getMonitorOnly()
	{
		return monitorOnly;
	}

	/**
	 * Indicates whether or not this bean establishes a monitor-only
	 * connection with an Raldemex Engine.
	 *
	 * @return true if the bean connects in monitor-only mode, false otherwise.
	 */
	public boolean isMonitorOnly()
	{
		return getMonitorOnly();
	}

	/**
	 * Sets the value of the monitor-only indicator.  Turning it on also turns
	 * receive-only off.  If the bean is connected, it is disconnected and
	 * reconnected.
	 * <UL>
	 * <LI><B>Default = </B><CODE>false</CODE>.
	 * </UL>
     * @param newMonitorOnlyValue new value of the monitor-only indicator
     * @throws com.raldemex.EngineException
     *     Thrown if reconnecting fails.
	 */
	synchronized
	public void setMonitorOnly( boolean newMonitorOnlyValue ) throws EngineException
	{
		logger.debug( "EngineClientBean.setMonitorOnly() - newMonitorOnlyValue: "+newMonitorOnlyValue );

        // Avoid work if the two values are equivalent.
		if( newMonitorOnlyValue != monitorOnly ) 
		{			
            boolean oldMonitorOnlyValue = monitorOnly;

			// Manipulating this property requires that we be disconnected for a while.
			boolean wasConnected = isEngineManagementConnected();
			disconnect();
            boolean receiveOnlyChanged = false;
            
			monitorOnly = newMonitorOnlyValue;
            
            // monitorOnly and receiveOnly are exclusive: turning one on turns the other off and
            // fires a second change event.
            if (monitorOnly && receiveOnly ) { // if we've just turned monitorOnly on, turn receiveOnly off
                receiveOnly = false;
                receiveOnlyChanged = true;
            }

            try
            {   
                // If it was connected before, reconnect.
                if( wasConnected )
                {
                    connect();
                }
            }
            finally
            {
    			// Fire the property changed event.
    			firePropertyChangeListener( "monitorOnly", Boolean.valueOf( oldMonitorOnlyValue ), Boolean.valueOf( monitorOnly ) );
                // and the one for receiveOnly if necessary
                if (receiveOnlyChanged)  firePropertyChangeListener( "receiveOnly", Boolean.valueOf( true ), Boolean.valueOf( false ) );                    
            }
		}
	}   
    
    /** 
     * @return receiveOnly 
     *     true if only events are to be received from the Raldemex Engine, 
     *     false otherwise.
     */
    public boolean getReceiveOnly() 
    {
        return receiveOnly;
    }
        
    /** 
     * @return receiveOnly 
     *     true if only events are to be received from the Raldemex Engine, 
     *     false otherwise.
     */
    public boolean isReceiveOnly()
    {
        return getReceiveOnly();
    }
    
    /** 
     * Sets the value of the receive-only indicator.  Turning it on also turns
     * monitor-only off.  If the bean is connected, it is disconnected and
     * reconnected.
     * <UL>
     * <LI><B>Default = </B><CODE>false</CODE>.
     * </UL>
     * @param newReceiveOnlyValue new value of the receive-only indicator
     * @throws com.raldemex.EngineException
     *     Thrown if reconnecting fails.
     */
    synchronized
    public void setReceiveOnly( boolean newReceiveOnlyValue ) throws EngineException
    {
        logger.debug( "EngineClientBean.setReceiveOnly() - newMonitorOnlyValue: "+newReceiveOnlyValue );

        // Avoid work if the two values are equivalent.
        if( newReceiveOnlyValue != receiveOnly ) 
		{			
            boolean oldReceiveOnlyValue = receiveOnly;

			// Manipulating this property requires that we be disconnected for a while.
			boolean wasConnected = isEngineManagementConnected();
			disconnect();
            boolean monitorOnlyChanged = false;
            receiveOnly = newReceiveOnlyValue;
            
            // Keeps receive-only and monitor-only exclusive; the extra event reports monitorOnly
            // going from true to false.
            if (receiveOnly && monitorOnly) { // if we've just turned receiveOnly on, turn monitorOnly off
                monitorOnly = false;
                monitorOnlyChanged = true;
            }
            try
            {
                // If it was connected before, reconnect.
                if( wasConnected )
                {
                    connect();
                }
            }
            finally
            {
    			// Now fire the property changed event.
    			firePropertyChangeListener( "receiveOnly", Boolean.valueOf( oldReceiveOnlyValue ), Boolean.valueOf( receiveOnly ) );
                if (monitorOnlyChanged) firePropertyChangeListener( "monitorOnly", Boolean.valueOf( true ), Boolean.valueOf( false ) );
                
            }
        }
    }
    
	/**
	 * Indicates if this bean is currently connected to its
	 * Raldemex Engine (or not).
	 *
	 * @return true if it is connected to an Raldemex Engine, false otherwise.
	 *
	 * @see #getBeanConnected()
	 */
    @Override
    public boolean isBeanConnected()
    {
		return getBeanConnected();
    }

	/**
	 * Indicates if this bean is currently connected to its
	 * Raldemex Engine (or not).
	 *
	 * @return true if it is connected to an Raldemex Engine, false otherwise.
	 */
	public boolean getBeanConnected()
	{
		return beanConnected;
	}


	/**
	 * Returns the maximum time between calls to the EngineManagement
	 * interface's <CODE>ping()</CODE> method by the connection polling thread.
	 * <P>
	 * Note that the default value is <CODE>500</CODE> (millis).
	 *
	 * @return the polling interval in milliseconds
	 */
	public int getConnectionPollingInterval()
	{
		return connectionPollingInterval;
	}


	/**
	 * Sets the maximum time (in milliseconds) between calls to the
	 * EngineManagement interface's <CODE>ping()</CODE> method.  A negative
	 * value resets the interval to the default.
	 *
	 * @param milliseconds the polling interval in milliseconds
	 */
	public void setConnectionPollingInterval( int milliseconds )
	{
        int oldInterval = connectionPollingInterval;

        // Zero is accepted; a negative value falls back to 500 ms.
        if( milliseconds >= 0 )
		{
			connectionPollingInterval = milliseconds;
		}
		else
		{
			connectionPollingInterval = 500;
		}

        // Fire the property changed event.
        if( oldInterval != connectionPollingInterval )
            firePropertyChangeListener( "connectionPollingInterval", Integer.valueOf( oldInterval ), Integer.valueOf( connectionPollingInterval ) );
	}


	/**
	 * @return verbose The current value of the verbose setting
	 */
	public boolean getVerbose()
    {
		return verbose;
	}

	/**
	 * Turns verbose output on or off.  When on, the bean uses
	 * System.out.println() to report status information.
	 *
	 * @param newVerboseValue The new value for the verbose property.
	 */
	public void setVerbose( boolean newVerboseValue )
	{
		if( newVerboseValue != verbose )
		{
            Boolean oldVerbose = verbose ? Boolean.TRUE : Boolean.FALSE;
            verbose = newVerboseValue;

	        logger.debug( "EngineClientBean.setVerbose() - new value for verbose property is "+verbose );

            // Now fire the property changed event.
	        firePropertyChangeListener( "verbose", oldVerbose, ( verbose ? Boolean.TRUE : Boolean.FALSE ) );
        }
	}


	/**
	 * Removes a PropertyChangeListener object from the list of listeners
	 * that will be notified whenever a property is changed.
	 *
	 * @param listener  The object to be removed from the list.
	 *
	 * @see #addPropertyChangeListener
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		if(null != listener)
			propertyChangeListeners.removePropertyChangeListener(listener);
	}
	

	/**
	 * Inserts a PropertyChangeListener object into a list of PropertyChangeListener
	 * objects that will be notified whenever a property is changed.
	 *
	 * @param listener  The object to be inserted into the list.
	 *
	 * @see #removePropertyChangeListener
	 */
	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		if(null != listener)
			propertyChangeListeners.addPropertyChangeListener(listener);
	}



	/**
	 * Removes a PropertyChangeListener object for the given property.
	 *
	 * @param listener  The object to be removed from the list
	 * @param propertyName   Name of the property for the event binding in question.
	 *
	 * @see #addPropertyChangeListener
	 */
	@Override
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener)
	{
		if( ( null != listener ) && ( null != propertyName ) )
			propertyChangeListeners.removePropertyChangeListener(propertyName, listener);
	}
	

	/**
	 * Inserts a PropertyChangeListener object for the given property.
	 *
	 * @param listener  The object to be inserted into the list.
	 * @param propertyName   Name of the property for the event binding in question.
	 *
	 * @see #removePropertyChangeListener
	 */
	@Override
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener)
	{
		if( ( null != listener ) && ( null != propertyName ) )
			propertyChangeListeners.addPropertyChangeListener(propertyName, listener);
	}

	/**
     * Fire property change event of the specified type to all listeners for
	 * that property registered with the bean.  Nothing is fired while the
	 * bean is shutting down; exceptions thrown by listeners are logged.
     *
	 * @param propertyName
     *      Name of property changed
	 * @param oldValue
     *      Value previously held by the property
	 * @param newValue
     *      New value assigned to the property
	 *
	 * @see java.beans.PropertyChangeEvent
	 * @see java.beans.PropertyChangeListener
	 */
    protected void firePropertyChangeListener( String propertyName, Object oldValue, Object newValue )
	{
        // Nothing is fired after the shutdown hook starts, so listeners are not called while the
        // JVM exits.
        if (shuttingDown) return;
        
        try
		{
                propertyChangeListeners.firePropertyChange(propertyName, oldValue, newValue);
		}
		catch( Exception e )
		{
            logger.error( "EngineClient failed while notifying "+propertyName+" property change listeners: ", e );
		}
	}
    
	/** Counter used to number the connection polling threads of this bean. */
	private final AtomicInteger connectionPollingThreadInstance = new AtomicInteger(0);

    /** Periodically pings the engine and updates the beanConnected property. */
    class ConnectionPollingThread extends RaldemexThread
    {

		public ConnectionPollingThread()
	    {
            super( EngineClientBean.this.toString()+".ConnectionPollingThread_"+connectionPollingThreadInstance.addAndGet(1) , false, true);
		}

			
        public void call()
        {
            logger.debug( "EngineClientBean$ConnectionPollingThread.run starting polling loop: "+getName() );
            
            // Each pass pings under the bean lock, then waits on sleepLock for at most the polling
            // interval. actionFailed() or cancel() cuts the wait short with a notify.
            while( !this.isCancelled() )
            {
                try
                {
                    // Synchronize on the owning bean so that it won't disconnect (eg. if the port
                    // is changed) while we're doing this.
                    synchronized( EngineClientBean.this ) {
                        // Here getEngineManagement() may reconnect implicitly, so this thread also
                        // re-establishes a lost connection on every pass.
                        EngineManagement theEngineManagement = getEngineManagement();
                        try
                        {
                            theEngineManagement.ping();
                            // Set connected to true if not canceled.
                            if( !isCancelled() )
                                setBeanConnected( true, true );
                        }
                        catch( Exception e )
                        {
                            // Logs and disconnects consumers only on the connected-to-lost
                            // transition, so an engine that stays down produces one warning, not
                            // one per poll.
                            if( !isCancelled() && isBeanConnected() )
                            {
                                logger.warnWithDebugStackTrace( "EngineClient lost connection to engine: ",  e  );
                                setBeanConnected( false, false );
                            }
                        }
                        finally
                        {
                            // This is a no-op if we're still connected.
                            releaseEngineManagement( theEngineManagement );
                        }
                    }
                }
                
                catch (Exception e)
                {
                    // For example, if we were unable to implicitly connect to the engine.
                    logger.warnWithDebugStackTrace( "EngineClient encountered an error while pinging: ", e );
                }
                
                // Possible fast exit.
                if( shuttingDown )
                    return;
                
                if( isCancelled() )
                    return;
                
                // Now sleep until its time to test again.
                assert getConnectionPollingInterval() > 0;
                synchronized( sleepLock ) 
                {
                    // An interval of 0 passed to Object.wait means waiting until notified, so a
                    // zero interval stops polling until some wakeup arrives.
                    UncheckedUtils.wait( sleepLock, getConnectionPollingInterval() );
                }
            }
            
            // Cancelled thread will just exit
            logger.debug( "EngineClientBean$ConnectionPollingThread.run polling loop complete: "+getName() );
        }

        @Override
        public void cancel() {
            logger.debug( "EngineClientBean$ConnectionPollingThread.cancel" );
            super.cancel();
             // Wakes the loop so that a cancelled thread notices at once instead of finishing its
             // full sleep.
             wakeupIfSleeping();
             // Only when this system property is set, cancel() waits 100 ms so the thread can
             // finish its current use of the engine connection.
             if ( System.getProperty("com.raldemex.AP_DEFECT8668") != null) {
                 // give the thread a little time to finish using the EngineManagement interface
                 UncheckedUtils.sleep(100L);
             }
        }
        private final Object sleepLock = new Object();
        public void wakeupIfSleeping() {
            logger.debug( "EngineClientBean$ConnectionPollingThread.wakeupIfSleeping" );
            
            synchronized( sleepLock ) 
            {
                sleepLock.notify(); 
            }
        }
    } // END INNER CLASS ConnectionPollingThread

    @Override public String toString() {
        // Used in thread names, so every thread of a bean shows its host, port and instance
        // number.
        return "EngineClient<"+host+":"+port+">_"+beanInstance;
    }

    private final Object inspectPollingThreadLock = new Object()
    {
    };
 		
/**
 	* The EngineInfo object, as reported by the most recent call
 	* to inspectEngine() by the inspectPollingThread.
 	*/
	protected volatile EngineInfo engineInfo;

	/**
	 * Specifies, in milliseconds, how often InspectPollingThread calls the
	 * Raldemex Engine's inspectEngine() method.
	 *
	 * @see #setInspectPollingInterval
	 */
	protected int inspectPollingInterval;

 	/** A reference to the thread that polls the Raldemex Engine's inspectEngine()
 	 *  method to keep the engineInfo object up to date.
 	 *  @see #inspectPollingInterval
 	 *  @see #engineInfo
	 *  @see InspectPollingThread
	 */
	protected InspectPollingThread inspectPollingThread;

	private final AtomicInteger inspectPollingThreadInstance = new AtomicInteger(0);

	/**
	 * Thread that periodically calls the Raldemex Engine's inspectEngine()
	 * method through the managed EngineManagement interface and updates
	 * the engineInfo property.  It is not started by default.
	 *
	 * @see #setInspectPollingInterval
	 */
	class InspectPollingThread extends RaldemexThread
	{
		/**
		 * The sleep interval in milliseconds between calls to the Raldemex Engine's
		 * inspectEngine() method.
		 *
		 * @see #setInterval
		 */
		private volatile int interval = 0;


		/**
		 * Constructor for the thread. Parameter is the polling interval, in
		 * milliseconds.
		 *
	     * @see #call
		 */
		public InspectPollingThread(int polling_interval)
        {
			// daemon thread
			super(EngineClientBean.this.toString()+".InspectPollingThread_"+inspectPollingThreadInstance.addAndGet(1), true, false);
			if (logger.debugEnabled())
			{
                logger.debug( "EngineClientBean$InspectPollingThread.<init> - this: "+hashCode()+", EngineClientBean@"+EngineClientBean.this.hashCode() );
            }

			interval = polling_interval;
		}


		/**
		 * Thread execution method.
		 * <P>
		 * At polling intervals, while the bean is connected, it calls the Raldemex
		 * Engine inspectEngine() method and updates the <CODE>engineInfo</CODE>
		 * property of the bean.
		 */
		public void call()
		{
			if (logger.debugEnabled())
			{
                logger.debug( "EngineClientBean$InspectPollingThread.run() - this: "+hashCode()+",polling loop now starting..." );
            }
            
			while( !this.isCancelled() )
			{
				try
				{
					// Synchronize on the owning bean so that it won't disconnect (eg. if the port
					// is changed) while we're doing this. 
					synchronized( EngineClientBean.this) {
					    // Don't getEngineManagement() because we're in a polling thread so shouldn't
                        // create an implicit connection.
					    EngineManagement theEngineManagement = tryGetEngineManagement();
                        try
                        {
	                        if( isBeanConnected() ) {
	                            if(theEngineManagement != null ) {
	                                setEngineInfo(theEngineManagement.inspectEngine());
	                            }
	                        }
	                        else {
	                            if (logger.debugEnabled()) {
	                                logger.debug( "EngineClientBean$InspectPollingThread.run() - no EngineManagement interface available." );
	                            }                                
	                        }
	                    }
                        finally
                        {
                            releaseEngineManagement( theEngineManagement );
                        }
                    }
				}
				catch( Throwable t )
				{
				    // Errors while cancelled or disconnected are expected and logged only at debug
				    // level.
				    if( isCancelled() || !isBeanConnected() ) {
				        logger.debug("EngineClientBean$InspectPollingThread.run() - Error while getting inspection info: ",  t);
				    } else {				    
				        logger.warnWithDebugStackTrace( "EngineClientBean$InspectPollingThread.run() - Error while getting inspection info: ",  t );
				    }
				}

                // Thread.interrupted() clears the interrupt flag, so an interrupt skips one sleep
                // without ending the loop.
                if( !Thread.interrupted() && !isCancelled() )
				{
					UncheckedUtils.sleep( interval );
				}
			}
 		}

		/**
		 * Sets the interval in milliseconds.
		 *
		 * @param milliseconds duration of poll/sleep interval.
		 */
		public void setInterval(int milliseconds)
        {
			interval = milliseconds;
        }

	} // END INNER CLASS InspectPollingThread
    
	private final AtomicInteger statusPollingThreadInstance = new AtomicInteger(0);

    /**
     * Thread that periodically gets the engine's status.
     *
     * @see com.raldemex.engine.EngineStatus
     */
	class StatusPollingThread extends RaldemexThread
	{
		/**
		 * The sleep interval in milliseconds between calls to the Raldemex Engine's
		 * getStatus() method.
		 *
		 * @see #setInterval
		 */
		private volatile int interval = 0;

		/**
		 * Constructor for the thread. Parameter is the polling interval, in
		 * milliseconds.
		 *
		 * @see #call
		 */
		public StatusPollingThread(int polling_interval)
        {
			// daemon thread
			super(EngineClientBean.this.toString()+".StatusPollingThread_"+statusPollingThreadInstance.addAndGet(1), true, false);
			if (logger.debugEnabled())
			{
                logger.debug( "EngineClientBean$StatusPollingThread.<init> - this: "+hashCode()+", EngineClientBean@"+EngineClientBean.this.hashCode() );
            }

			interval = polling_interval;
		}


		/**
		 * Thread execution method.
		 * <P>
		 * At polling intervals, while the bean is connected, it calls the Raldemex
		 * Engine getStatus() method and stores the result.
		 *
		 * @see com.raldemex.engine.EngineStatus
		 */
		public void call()
		{
			if (logger.debugEnabled()) {
                logger.debug( "EngineClientBean$StatusPollingThread.run() - this: "+hashCode()+",polling loop now starting..." );
			}
            
			while( !this.isCancelled() )
			{
				try
				{
					// Synchronize on the owning bean so that it won't disconnect (eg. if the port
					// is changed) while we're doing this. 
					synchronized( EngineClientBean.this ) {
					    // Don't getEngineManagement() because we're in a polling thread so shouldn't
                        // create an implicit connection.
					    EngineManagement theEngineManagement = tryGetEngineManagement();
                        try
                        {
	                        if( isBeanConnected() ) {
	                            if(theEngineManagement != null ) {
	                                setStatus(theEngineManagement.getStatus());
	                            }
	                        }
	                        else {
	                            if (logger.debugEnabled()) {
	                                logger.debug( "EngineClientBean$StatusPollingThread.run() - no EngineManagement interface available." );
	                            }                                
	                        }
	                    }
                        finally
                        {
                            releaseEngineManagement( theEngineManagement );
                        }
                    }
				}
				catch( Throwable t )
				{
				    if( isCancelled() || !isBeanConnected() ) {
				        logger.debug("EngineClientBean$StatusPollingThread.run() - Error while getting status: ",  t);
				    } else {				    
				        logger.warnWithDebugStackTrace( "EngineClientBean$StatusPollingThread.run() - Error while getting status: ", t);
				    }
				}

                // An interrupt skips one sleep and is then cleared; only cancel() ends the loop.
                if( !Thread.interrupted() && !isCancelled() )
				{
					UncheckedUtils.sleep( interval );
				}
			}
 		}


		/**
		 * Sets the interval in milliseconds.
		 *
		 * @param milliseconds
		 *            - duration of poll/sleep interval.
		 */
		public void setInterval(int milliseconds)
        {
			interval = milliseconds;
        }

	} // END INNER CLASS StatusPollingThread

	//
    //
    // INITIALIZATION METHODS
    //
    //
    

	/**
	 * Default constructor.  The bean connects to <CODE>localhost</CODE>
	 * on the default port unless configured otherwise.
	 */
	public EngineClientBean()
	{
		 if (logger.debugEnabled()) logger.debug( "EngineClientBean.<init> - in constructor." );

		host = "localhost";
		port = DEFAULT_PORT;
        processName = "Java Client";
		verbose = DEFAULT_VERBOSE;
		beanConnected = false;

        cancelDeleteFileRead = false;
        cancelInjectFileRead = false;
        cancelSendFileRead = false;
        
        // inspect
		inspectPollingInterval = 10000;
		inspectPollingThread = null;
		engineInfo = null;

		// status
		statusPollingInterval = 1000;
		statusPollingThread = null;
		status = null;

		// Events (send/receive)
        channels = DEFAULT_CHANNELS; 
        receiveEnabled = false;
		eventSupplier = null;
		events = null;

		// Named consumers (of events)
		namedConsumerMap = new HashMap<String,ConsumerOperationsInterface>();
		activeNamedConsumerMap = new HashMap<String,ConsumerOperationsInterface>();
		namedConsumerConnectionListenerMap = new HashMap<String,EngineClientBean.ConsumerConnectedListener>();
        allConsumersConnected = false;

        if (logger.debugEnabled()) logger.debug( "EngineClientBean.init() - complete.\n" );
	}


	/**
	 * Called by the shutdown hook: stops the polling threads, removes all
	 * consumers and disconnects.
	 */
	protected void shutdownHookDelegate()
	{
		if (logger.debugEnabled()) logger.debug( "EngineClientBean.shutdownHookDelegate() - Entered..." );

        if (logger.debugEnabled()) logger.debug( "EngineClientBean.shutdownHookDelegate() - Stopping inspection poller..." );
        try
        {
			stopInspectPollingThread();
			// The stop method already clears the field; this assignment changes nothing further.
			inspectPollingThread = null;
        }
        catch (Throwable t)
        {
			logger.warn( "EngineClientBean.shutdownHookDelegate() - trapped an exception while stopping inspection poller.", t);
        }

        if (logger.debugEnabled()) logger.debug( "EngineClientBean.shutdownHookDelegate() - Stopping watch status poller..." );
        try
        {
			stopStatusPollingThread();
        }
        catch (Throwable t)
        {
			logger.warn( "EngineClientBean.shutdownHookDelegate() - trapped an exception while stopping watch status poller.", t);
        }

    	if (logger.debugEnabled()) logger.debug( "EngineClientBean.shutdownHookDelegate() - Disconnecting and removing all named consumers..." );
    	try
    	{
    		removeAllConsumers();
    	}
        catch (Throwable t)
        {
			logger.warn( "EngineClientBean.shutdownHookDelegate() - trapped an exception while disconnecting and removing all named consumers.", t);
        }

		// This also terminates the connection polling thread
    	if (logger.debugEnabled()) logger.debug( "EngineClientBean.shutdownHookDelegate() - Calling disconnect()..." );
    	try
    	{
            disconnect();
    	}
        catch (Throwable t)
        {
			logger.warn( "EngineClientBean.shutdownHookDelegate() - trapped an exception while disconnecting.", t);
        }

		if (logger.debugEnabled()) logger.debug( "EngineClientBean.shutdownHookDelegate() - Cleaning up..." );

    	if (logger.debugEnabled()) logger.debug( "EngineClientBean.shutdownHookDelegate() - Done." );
	}


    /**
     * Connects to the engine through the EngineManagementFactory and sets
     * the engineManagement field.  Also adds the shutdown hook and starts
     * the connection polling thread.
     * <P>
     * Will raise an exception if it is already connected or if the
     * reconnect policy forbids connecting now.
     *
     * @throws com.raldemex.EngineException
     *     Thrown if already connected or if the connection fails.
     *
     * @see #connectNow
     * @see #getEngineManagement()
     */
    protected void connect() throws EngineException
	{
		synchronized( this )
		{
			logger.debug( "EngineClientBean.connect() - called." );
            assertNotOnDeliveryThread();
			
	        if (disposed)
	            throw new IllegalStateException("Cannot use EngineClientBean after it has been disposed");
		
			// Already connected?
			if( engineManagement != null )
			{
				logger.warn( "EngineClientBean.connect() - Already connected.  Throwing exception." );
				throw new EngineException( "Must explicitly disconnect existing connection before attempting to reconnect." );
			} // END already connected, so throw an error
	
			logger.debug( "EngineClientBean.connect() - Adding shutdown hook." );
			
			// The hook is registered before connecting so that a connection made here is always
			// covered at JVM exit; every failure path below removes it again.
			initShutdownHook();
	
			try
			{
	            // A reconnect policy can refuse a connection; that surfaces as an EngineException,
	            // and the hook is removed in the catch below.
	            if (!canReconnectNow()) {
	                 throw new EngineException("Reconnect policy forbids reconnection");
	            }
	                
				logger.debug( "EngineClientBean.connect() - connecting to engine..." );
				
                // Monitor-only takes precedence; the setters keep monitorOnly and receiveOnly from
                // both being true.
                if (monitorOnly) {  	       
                    engineManagement = EngineManagementFactory.connectToEngineMonitorOnly(host, port, processName);
                } else if (receiveOnly) {
                    engineManagement = EngineManagementFactory.connectToEngineReceiveOnly(host, port, processName);
                } else {
                    engineManagement = EngineManagementFactory.connectToEngine(host, port, processName);
                }
                // The poller is started only after a connection exists;
                // startConnectionPollingThread() does nothing if one is already running.
                startConnectionPollingThread();
                // Marking the bean connected also reconnects the receive consumer and any named
                // consumers that exist already.
                setBeanConnected( true, true );
			}
			catch( EngineException ee )
			{
				logger.warnWithDebugStackTrace( "EngineClientBean failed to create EngineManagement interface: ", ee );
				removeShutdownHook();
				throw ee;
			}
            catch( Exception e )
            {
                String msg = "EngineClientBean failed to create EngineManagement interface due to unexpected exception or error: ";
                logger.warn( msg, e );
                removeShutdownHook();
                throw new EngineException( msg + ExceptionUtil.getMessageFromException(e), e);
            }
            catch( Error e )
            {
                logger.fatal( "EngineClientBean.connect() - caught Error (not Exception), will re-throw "+e.getMessage(), e );
                // An Error is rethrown without removing the shutdown hook.
                throw e;
            }
	
			logger.debug( "EngineClientBean.connect() - completed normally." );
			
		} // end synchronize
    }
    




	/* PUBLIC INTERFACE METHODS ==========================================
	 */

    /**
     * Cancels this EngineClientBean's connection to the Raldemex Engine
     * <P>
     * This method is primarily useful if one wants to disconnect without
     * destroying this EngineClientBean instance.
     *
     * @throws com.raldemex.EngineException
     *    Thrown if disconnecting the receiver or consumers fails.
     */
    @Override
    public void disconnect() throws EngineException
    {
        EngineException exceptionToThrow = null;
        assertNotOnDeliveryThread();
        
        logger.debug("EngineClientBean.disconnect() - entered");
        try {

            // The polling thread is detached and cancelled before the bean lock is taken, because
            // it takes the bean lock itself on each ping. The first argument tells the join
            // manager whether this thread may wait for it: joining while holding the bean lock
            // could deadlock with that thread.
            threadJoinManager.registerCancelledThread(
                    !Thread.holdsLock(this),
                    new Thread[]{stopConnectionPollingThread()});

            synchronized (this) {            
                try {
                    disconnectReceiverAndAllConsumers(true);
                } catch (EngineException e) {
                    // rethrow at the end
                    exceptionToThrow = e;
                }
    
                // Copies the field to a local so that the field can be cleared before the slow
                // disconnect call. Other threads then see the bean as disconnected, and
                // releaseEngineManagement() disconnects any object they still hold once they
                // finish with it.
                EngineManagement engineManagement = this.engineManagement;
                if( engineManagement != null )
                {
                    // Clear the field before disconnecting, so the next connect attempt starts afresh.
                    logger.debug( "EngineClientBean.disconnect() - removing reference to EngineManagement object." );
                    this.engineManagement = null;

                    logger.debug( "EngineClientBean.disconnect() - calling disconnect on EngineManagement object..." );
                    try
                    {
                        engineManagement.disconnect();
                    }
                    catch( EngineException ee )
                    {
                        logger.warn( "EngineClientBean.disconnect() - EngineException while calling engineManagement.disconnect(). IGNORED. Detail: "+ee.getMessage() );
                    }
                    
                    // Stops the polling thread a second time, in case connect() started a new one
                    // between the first stop and taking the lock. Here the bean lock is held, so
                    // the thread is registered but not joined.
                    threadJoinManager.registerCancelledThread(
                            false,
                            new Thread[]{stopConnectionPollingThread()});

                    // Remove the shutdownhook from the VM's runtime.
                    logger.debug( "EngineClientBean.disconnect() - Removing shutdown hook..." );
                    try
                    {
                        removeShutdownHook();
                        
                        setBeanConnected( false, true );
                    }
                    finally
                    {
                        logger.debug( "EngineClientBean.disconnect() - [finally] Done." );
                    }
    
                }
                // The async delivery executor is shut down on every disconnect;
                // submitToAsyncQueue() creates a new one on demand. Its single thread is handed to
                // the join manager so that dispose() can wait for queued deliveries.
                synchronized(asyncMonitor) {
                    if (asyncDeliveryService != null) {
                        asyncDeliveryService.shutdown();
                        threadJoinManager.registerCancelledThread(
                                false,
                                new Thread[]{asyncDeliveryThread});
                        
                        asyncDeliveryService = null;
                        asyncDeliveryThread = null;
                    }
                }
            }
            // rethrow any exception from when we disconnected consumers
            if (exceptionToThrow != null)
                throw exceptionToThrow;
        } finally {
            logger.debug("EngineClientBean.disconnect() - [finally] done");
        }
    }
    
    /**
     * Stop background threads related to this client
     */
    @Override
    public void dispose() {
        assertNotOnDeliveryThread();
        // dispose() joins background threads that take the bean lock; holding that lock here would
        // deadlock the join.
        if(Thread.holdsLock(this)) throw new RuntimeException("Cannot call EngineClientBean.dispose while bean lock is held");

        // The pollers are stopped before the disposed flag is set, and this thread does not hold
        // the bean lock, so their threads can be registered for joining.
        stopStatusPollingThread();
        stopInspectPollingThread();
        
        synchronized (this) {
            // Only the first call disposes; once the flag is set, connect() and
            // connectInBackground() throw IllegalStateException.
            if (disposed) return;            
            disposed = true;
        }

        try {
            disconnect();
            assert !Thread.holdsLock(this);
            threadJoinManager.joinAll();
            // A non-null field here means connect() ran while this thread was disconnecting.
            // Throwing lands in the catch below, so the failure is logged rather than passed to
            // the caller.
            if(engineManagement != null) throw new RuntimeException("EngineClient was reconnected during dispose, after final disconnection");
        } catch (Exception e) {
            logger.error("Failed to disconnect the EngineClientBean: ", e);
        }
    }
    
    private ReconnectPolicyInterface reconnectPolicy = null;
    /**
     * Sets the policy that decides whether the client may connect now.
     * With no policy, the bean always connects whenever an operation needs
     * a connection.
     * 
     * @param p the new policy, or null for none
     */
    @Override
    public synchronized void setReconnectPolicy(ReconnectPolicyInterface p) {
        // Only the old policy is told to deregister; the new one is not notified.
        if (reconnectPolicy != null) reconnectPolicy.deregister(this);
        this.reconnectPolicy = p;
    }
    
    private final TimeoutReconnectPolicy defaultTimeoutReconnectPolicy = new TimeoutReconnectPolicy();
    
    /** Forbids reconnecting until the reconnect period has passed since the consumers last disconnected. */
    class TimeoutReconnectPolicy implements ReconnectPolicyInterface, PropertyChangeListener {
        private TimeoutReconnectPolicy() {
            addPropertyChangeListener("allConsumersConnected", this);
        }
        
        @Override
        public void deregister(EngineClientInterface bean) {
        }

        void setPeriod(long value) {
            this.reconnectPeriod = value;
        }
        
        
        private volatile long reconnectPeriod = 0;
        
        private volatile long disconnectTime;
        @Override
        public boolean canConnectNow(EngineClientInterface bean) {        
            long reconnectPeriod = this.reconnectPeriod;
            long disconnectTime = this.disconnectTime;
            if (logger.debugEnabled()) {
                logger.debug("TimeoutReconnectPolicy: Deciding whether to allow connection: disconnectTime="+disconnectTime+" reconnect period="+reconnectPeriod+" difference="+(System.currentTimeMillis() - disconnectTime));
            }
            // No recorded disconnect (time 0) or a non-positive period always allows connecting.
            // Example: period 5000 with a disconnect at t=1000 allows connecting only once the
            // clock passes 6000.
            if (disconnectTime == 0 || reconnectPeriod <= 0) {
                return true;
            } else {
                return System.currentTimeMillis() - disconnectTime > reconnectPeriod;
            }
        }
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (reconnectPeriod > 0 && "allConsumersConnected".equals(evt.getPropertyName())) {
                boolean newValue = (Boolean)evt.getNewValue();
                // Records the time whenever consumers drop, and also on the first connect when no
                // time was set yet, so the wait applies after the first connection too.
                if (!newValue || (newValue && disconnectTime == 0)) {
                    if (logger.debugEnabled()) {
                        logger.debug("TimeoutReconnectPolicy: propertyChange: disconnectTime="+disconnectTime+" reconnect period="+reconnectPeriod+" difference="+(System.currentTimeMillis() - disconnectTime));
                    }
                    disconnectTime = System.currentTimeMillis();
                }
            }
        }
    };
    /**
     * Sets the minimum time (in milliseconds) before reconnecting after the
     * consumers were disconnected.  A value greater than zero installs the
     * default timeout reconnect policy; otherwise the policy is removed.
     *  
     * @param t reconnect period in milliseconds
     */
    @Override
    public synchronized void setReconnectPeriod(long t) {
        defaultTimeoutReconnectPolicy.setPeriod(t);
        
        // With t <= 0 the policy is removed entirely, so canReconnectNow() always returns true.
        setReconnectPolicy( t > 0 ? defaultTimeoutReconnectPolicy : null);
    }
    /**
     * called before connecting or reconnecting to see if we are allowed to do so.  
     * @return true if connecting is allowed now
     */
    synchronized protected boolean canReconnectNow() {
        return reconnectPolicy == null || reconnectPolicy.canConnectNow(this);
    }
    
	
	/**
	 * Sends the events read from the given files (or standard input, "-").
     *
     * @param filenames names of files or standard input ("-")
     * @param loop times to repeat, or a negative value to repeat forever
     * @throws com.raldemex.EngineException 
     *          Thrown if reading or sending fails.
	 */
    @Override
    public void sendEventsFromFile(List<String> filenames, int loop) throws EngineException
    {
        sendEventsFromFile(filenames, loop, false);
    }

    /**
     * Sends the events read from the given files (or standard input, "-").
     *
     * @param utf8 Set this to true if the input stream is encoded in UTF-8. Otherwise platform-default encoding will be used (non-ASCII characters may not be preserved)
     * @throws com.raldemex.EngineException
     *          Thrown if reading or sending fails.
     */
    @Override
    public void sendEventsFromFile(List<String> filenames, int loop, boolean utf8) throws EngineException
    {
    	sendEventsFromFile(filenames, loop, utf8, false);
    }
    
    /**
     * Sends the events read from the given files (or standard input, "-").
     *
     * @param utf8 Set this to true if the input stream is encoded in UTF-8. Otherwise platform-default encoding will be used (non-ASCII characters may not be preserved)
     * @param autoBatch Set this to true to let the engine connection batch events together. 
     * 
     * @throws com.raldemex.EngineException
     *          Thrown if reading or sending fails.
     */
    @Override
    public void sendEventsFromFile(List<String> filenames, int loop, boolean utf8, boolean autoBatch) throws EngineException
    {
        if (verbose) System.out.println("EngineClientBean starting to send from file (or stdin)...");
        

        sendAllEvents(filenames, loop, utf8, autoBatch);
        
        if (verbose) System.out.println("Finished sending events from file (or stdin).");
    }
 
    
    /**
     * Goes through all the specified filenames/stdin sending all events, and throws
     * an exception if sending fails or a file does not exist or is a directory.
     * @throws com.raldemex.EngineException 
     *         Thrown if sending the events fails, or the file did not exist
     *         or was a directory, or could not be opened.
     */
    @SuppressWarnings( {"null"} )
    protected void sendAllEvents(List<String> filenames, int loop, boolean utf8, boolean autoBatch) throws EngineException
    {
    	assertNotOnDeliveryThread();
        // open source, send events, close source
		for( int remaining = (loop>0)?loop:1; remaining>0; )
		{
    	  for( String it : filenames ) {
			// standard in?
			if( it.equals( STDIN ) )
			{
				if( verbose )
                    System.out.println( "Injecting events from <stdin>..." );
				
	            sendEventsFromBufferedReader( new BufferedReader( new InputStreamReader( System.in )), autoBatch );
			} // END if STDIN
			else
			{
				// Otherwise, treat it as a real file.
				java.io.File file = new java.io.File( it );
				if( file.exists() && file.isFile() )
				{
                    BufferedReader reader=null;
				    
                    try {
                        reader = new BufferedReader(I18N.createReader(file, utf8));

					if( verbose )
                            System.out.println( "Injecting events from file '"+it+"'..." );
					
					sendEventsFromBufferedReader( reader, autoBatch );
                    } catch( FileNotFoundException fnfe ) {
                        throw new EngineException( "EngineClientBean.sendAllEvents() - Couldn't open input file '"+it+"'." );
                    }
                    finally {
                        if(reader!=null) {
                            try {
                                reader.close();
                            } catch (Throwable t) {
                                if( verbose )
                                    System.out.println("Error closing filename: '"+it+"'");                                
                            }
                        }
                    }
				} // END if valid to read
				else
                {
					throw new EngineException( "EngineClientBean.sendAllEvents() - Filename does not exist or is a directory: '"+it+"'." );
                }
			} // END else (it's a real file)
    	  }

			if (loop<0) {
				if (verbose) System.out.println("Looping forever...");
			} else {
				remaining--;
				if (verbose && remaining>0) System.out.println("Looping ("+remaining+" loop(s) remaining)");
			}
		} // end loop
        
    }
    
	
    /**
     * Goes through the bufferedReader, sending all events at their timestamps
     * (this method blocks until the events are sent).
     * @param bufferedReader
     * @throws com.raldemex.EngineException 
     *         Thrown if reading or sending the events fails.
     */
    @SuppressWarnings( {"null"} )
    protected void sendEventsFromBufferedReader( BufferedReader bufferedReader, boolean autoBatch ) throws EngineException
    {
        EventReader reader = new EventReader(bufferedReader);
        List<Event> events=null;
        Long[] timestamp = new Long[1];
        Boolean[] finished = new Boolean[1];
        // Timestamps from the reader are treated as milliseconds after this start time. Example:
        // timestamp 3000 with 1200 ms already gone means sleeping 1800 ms.
        long startTime = System.currentTimeMillis();
        
        if(logger.debugEnabled())
            logger.debug("EngineClientBean.sendEventsFromBufferedReader() - set startTime to (ms since epoch): "+startTime);

        final Event[] EMPTY_EVENT_ARRAY_FOR_TYPING = new Event[0];
        
        try {
            while( !cancelSendFileRead)
            {
                events = reader.getNextEvents(timestamp, finished);
                
                // The reader reports end of input through finished[0]; timestamp[0] is null for
                // batches that carry no time.
                if(finished[0]) return;
                
                // sleep until time for send
                
                if( timestamp[0]!=null) 
                {
                    long now = System.currentTimeMillis()-startTime;
                    if (now < timestamp[0]) {
                        long sleepTime = timestamp[0] - now;
                        if(logger.debugEnabled())
                            logger.debug("EngineClientBean.sendEventsFromBufferedReader() - sleeping (ms since started sending="+now+", sleeping for "+sleepTime+"ms).");
                        
                        try {
                            Thread.sleep(sleepTime);
                        } catch (InterruptedException ie) {
                            logger.info("EngineClientBean.sendEventsFromBufferedReader() - Interrupted from sleep.");
                        }                           
                    }
                }

                if( !cancelSendFileRead )
                {
                    if( timestamp[0] == null )
                    {
                            if( logger.infoEnabled() )
                                logger.info( "EngineClientBean.sendEventsFromBufferedReader() - Sending "+events.size()+" event(s)" );
                        
                        if( verbose )
                            System.out.println( "Injecting "+events.size()+" event(s)" );
                    }
                    else
                    {
                            if( logger.infoEnabled() )
                                logger.info( "EngineClientBean.sendEventsFromBufferedReader() - Sending "+events.size()+" event(s) [timestamp = "+(timestamp[0].longValue())+ "]" );
                        
                        if( verbose )
                            System.out.println( "EngineClientBean.sendEventsFromBufferedReader() - Sending "+events.size()+" event(s) [timestamp = "+(timestamp[0].longValue())+ "]" );
                    }
                    
                    sendEvents( autoBatch, (Event[]) events.toArray(EMPTY_EVENT_ARRAY_FOR_TYPING) );
                
                }
                else
                {
                    // Cancelled!
                    if( logger.infoEnabled() )
                        logger.info( "EngineClientBean.sendEventsFromBufferedReader() - Send action cancelled." );
                }
                events = null;
            }
        } catch (CompoundException ce) {
            throw new EngineException( ce );
        }
    }


	/**
	 * Sends the specified array of <CODE>com.raldemex.event.Event</CODE>
	 * objects to the Raldemex Engine.
	 * <P>
	 * Note that, should an <CODE>EngineException</CODE>
	 * be thrown by the underlying send call,
	 * this method will call <CODE>actionFailed()</CODE> and rethrow
	 * the exception.
	 *
	 * @param autoBatch         whether the events may be batched
	 * @param events 			com.raldemex.event.Event array to send
	 * @throws com.raldemex.EngineException
	 *			Thrown if the array is null or the <CODE>EngineManagement</CODE>
	 *			interface throws an <CODE>EngineException</CODE>.
     *
	 * @see com.raldemex.engine.EngineManagement#sendEvents
     * @see #actionFailed()
	 */
	@Override
	public void sendEvents( boolean autoBatch, Event... events ) throws EngineException 
	{
		assertNotOnDeliveryThread();
		if( events == null )
		{
			throw new EngineException( "EngineClientBean.sendEvents() - the array passed to the method was null." );
		}

		EngineManagement tempEngineManagement = getEngineManagement();
        try
        {
    		boolean debugEnabled = logger.debugEnabled();
    
    		if (debugEnabled) logger.debug( "EngineClientBean.sendEvents() - Sending an array " + events.length + " of event objects..." );
            
	           	try
    		   	{
                    // The system property DEBUG_ALWAYS_BATCH_SEND_EVENTS forces batched sending
                    // even when the caller asked for no batching.
                    if( autoBatch || DEBUG_ALWAYS_BATCH_SEND_EVENTS ) {
                        tempEngineManagement.sendEvents(events);    
                    } else {
                        tempEngineManagement.sendEventsNoBatching(events);
                    }
    		   	}
            catch( EngineException ee )
            {
                logger.warn( "EngineClientBean.sendEvents() - Failed to send events. Exception will be rethrown after actionFailed(). Detail: " + ee.getMessage() );
                // Wakes the connection poller so that a lost connection is detected at once rather
                // than after the next interval.
                actionFailed();
                if (debugEnabled) logger.debug( "EngineClientBean.sendEvents() - Rethrowing the EngineException." );
                throw ee;
            }
        }
        finally
        {
            releaseEngineManagement( tempEngineManagement );
        }
	}
    private static final boolean DEBUG_ALWAYS_BATCH_SEND_EVENTS = Boolean.getBoolean(EngineClientBean.class.getName()+".DEBUG_ALWAYS_BATCH_SEND_EVENTS");
    

	/**
	 * Sends the specified array of <CODE>com.raldemex.event.Event</CODE>
	 * objects to the Raldemex Engine, with batching allowed.
	 *
	 * @param events 			com.raldemex.event.Event array to send
	 * @throws com.raldemex.EngineException
	 *			Thrown if sending fails.
     *
	 * @see #sendEvents(boolean, Event...)
	 */
	@Override
	public void sendEvents( Event... events ) throws EngineException 
	{
        sendEvents(true, events);
	}
    

	/**
	 * Flushes any events previously sent to the Raldemex Engine using this bean's
     * connection.
	 *
	 * @throws com.raldemex.EngineException
	 *			Thrown if the <CODE>EngineManagement</CODE> interface
	 *			throws an <CODE>EngineException</CODE>.
     *
     * @see com.raldemex.engine.EngineManagement#flushEvents
     * @see #actionFailed()
     * @see #sendEvents
	 */
	@Override
	public void flushEvents() throws EngineException, InterruptedException 
	{
        assertNotOnDeliveryThread();
        EngineManagement tempEngineManagement = getEngineManagement();
        try
        {
            boolean debugEnabled = logger.debugEnabled();
    
            if (debugEnabled) logger.debug( "EngineClientBean.flushEvents() - Sending any outstanding events now..." );
            try
            {
                tempEngineManagement.flushEvents();
            }
            catch( EngineException ee )
            {
                logger.warn( "EngineClientBean.flushEvents() - Failed to send flush. Exception will be rethrown after actionFailed(). Detail: " + ee.getMessage() );
                actionFailed();
                if (debugEnabled) logger.debug( "EngineClientBean.flushEvents() - Rethrowing the EngineException." );
                throw ee;
            }
        }
        finally
        {
            releaseEngineManagement( tempEngineManagement );
        }
	}
    
	/**
	 * Sets the flag that cancels sending events from a file.
	 */
	@Override
	public void setCancelSendFileRead( boolean newCancelFileReadValue )
	{
		cancelSendFileRead = newCancelFileReadValue;
	}
    
    
	
	@Override
	public void deleteNames(List<String> names, boolean force) throws EngineException {
		assertNotOnDeliveryThread();
        synchronized(this) {
			if( (names == null) || (names.size() == 0) )
			{
				return;
			}
	
			if( verbose )
            {
				System.out.println( "EngineClientBean starting to delete specified names..." );
            }
			
			for (String name : names) {
		 		deleteName(name, force);
		 	}
					
	        if( verbose )
            {
				System.out.println( "Finished deleting names." );
            }
        }
	}
    
    @Override
    public void deleteNamesFromFile(List<String> filenames, boolean force) throws EngineException {
        deleteNamesFromFile(filenames, force, false);
    }
	/**
	 * Deletes from the engine all the names read from the specified files
	 * (or standard input, "-").
     *
	 * @param filenames A list of files to read.  Each name in each file will be deleted.
	 * @param force whether to force the deletion
	 * @param utf8 whether the files are encoded in UTF-8
     * 
     * @throws com.raldemex.EngineException
     *         Thrown if a delete operation fails.
	 */
	@Override
	public void deleteNamesFromFile(List<String> filenames, boolean force, boolean utf8) throws EngineException {
        assertNotOnDeliveryThread();
        synchronized(this) {
			if( (filenames == null) || (filenames.size() == 0) )
			{
				return;
			}
	
	        if( verbose )
            {
	        	System.out.println( "EngineClientBean starting to delete names from file (or stdin)..." );
            }
	
	        deleteAllNames( filenames, force, utf8 );
	        
	        if( verbose )
            {
	        	System.out.println( "Finished deleting names from file (or stdin)." );
            }
        }
	}
	
	/**
	 * Deletes everything known to the engine.
     *
     * @throws com.raldemex.EngineException
     *         Thrown if the delete operation fails.
	 */
	@Override
	public void deleteAll() throws EngineException {
		assertNotOnDeliveryThread();
        EngineManagement tempEngineManagement = getEngineManagement();
        try
        {
	
            if( verbose )
            {
				System.out.println( "Deleting everything from the engine..." );
            }
			
			if (logger.debugEnabled())
            {
				logger.debug( "Deleting everything from the engine..." );
            }
			try
			{
				tempEngineManagement.deleteAll();
			}
			catch( EngineException ee )
			{
				logger.error( "EngineClientBean.deleteAll() - Caught an EngineException while doing a delete all." );
				throw ee;
			}
		}
        finally
        {
            releaseEngineManagement( tempEngineManagement );
        }
	}
	
    
    
    /**
     * Goes through all of the names read from the specified file(s), 
     * deleting them from the engine.  Missing files and directories are skipped.
     * @param filenames
     * @param force 
     *         If true, use the engine's "forcedelete" functionality on each name,
     *         otherwise just use "delete".
     * @param utf8
     * 		   If true, I/O is performed with UTF-8 charset, otherwise platform default charset.
     * @throws com.raldemex.EngineException 
     *         Thrown if a delete fails or a file could not be opened.
     */
    @SuppressWarnings( {"null"} )
    protected void deleteAllNames(List<String> filenames, boolean force, boolean utf8) throws EngineException 
    {
        assertNotOnDeliveryThread();
    	  for( String it : filenames ) {
    		if (logger.debugEnabled()) logger.debug( "EngineClientBean.deleteAllNames() - process filename: \""+it+"\"" );
    		
			// receive any names from STDIN
			if( it.equals( STDIN ) )
			{
				if( verbose )
                    System.out.println( "Deleting names from <stdin> (Hit CTRL+Z, ENTER to quit)..." );

    			deleteNamesFromBufferedReader( new BufferedReader( new InputStreamReader( System.in )), force );
			} // END if STDIN
			else
			{
				// Otherwise, treat it as a real file.
				java.io.File file = new java.io.File( it );
				if( file.exists() && file.isFile() )
				{
				    BufferedReader reader = null;
				    try {
                        reader = new BufferedReader(I18N.createReader(file, utf8));
                        
                        if( verbose )
                            System.out.println( "Deleting names from file '"+it+"'..." );

                        deleteNamesFromBufferedReader( reader, force );
                    } catch (FileNotFoundException fnfe) {
                        throw new EngineException("Couldn't open input file '"+it+"'...");
                    }
                    finally {
                        if(reader!=null) {
                            try {
                                reader.close();
                            } catch (Throwable t) {
                                if( verbose )
                                    System.out.println("Error closing filename: '"+it+"'");
                            }
                        }
                    }
				} // END if valid to read
				else
                {
                    // Unlike sending and injecting, a missing file here is skipped, not treated as
                    // an error.
                    if( verbose )
                        System.out.println( "Filename does not exist or is a directory: '"+it+"' - skipping..." );

                }
			} // END else (it's a real file)
    	  }
    }
    
    
    /** Goes through the bufferedReader, reading line-by-line and deleting the
     *  Raldemex Name represented by each line (lines that are empty or start with
     *  a space or '#' are ignored).
     * @param bufferedReader
     * @throws com.raldemex.EngineException 
     *         Thrown if deleting a name fails.  
     */
    protected void deleteNamesFromBufferedReader( BufferedReader bufferedReader, boolean force ) throws EngineException
    { 
        assertNotOnDeliveryThread();
        if (logger.debugEnabled()) {
			logger.debug( "EngineClientBean.deleteNamesFromBufferedReader() - entered." );
        }
		
		String line = new String();
		int lines = 0;
		
		// Starts with a non-null placeholder so the loop runs at least once. Reading stops at end
		// of stream, on an IOException, or when cancelDeleteFileRead is set.
		while( !cancelDeleteFileRead && line != null )
		{
			try 
			{ 
				line = bufferedReader.readLine(); 
				lines++;
			}
			catch(java.io.IOException ioe) 
			{ 
				// Treated as end-of-stream.
				line = null; 
			}
			
			// Only the first character is tested: a line with leading spaces is skipped, but
			// trailing spaces stay part of the name.
			if( line!=null && line.length()!= 0 && line.charAt(0) != ' ' && line.charAt(0) != '#' ) // (ignore white-space and comments)
			{
				if( verbose ) {
                    System.out.println( "Deleting name '"+line+"'" );
                }
                
				if( !cancelDeleteFileRead )
                {
	                deleteName(line, force);
                }
			} // END if we have a valid name to delete
		} // END while there are lines left to be read

   		if (logger.debugEnabled()) {
            logger.debug( "EngineClientBean.deleteNamesFromBufferedReader() - read "+lines+" lines from source." );
        }
    }


	/**
	 * Deletes the specified Raldemex Name from the engine.
	 *
	 * @param name Name to delete from the engine.
	 * @param force whether to use the engine's "forcedelete"
     * 
     *  @throws com.raldemex.EngineException
     *         Thrown if the name is null or the delete fails.
	 */
	@Override
	public void deleteName( String name, boolean force ) throws EngineException
	{
		assertNotOnDeliveryThread();
		if( name == null )
		{
			throw new EngineException( "EngineClientBean.deleteName() - the Name passed to the method was null." );
		}

        EngineManagement tempEngineManagement = getEngineManagement();
        try
        {
	        if( force )
	        {
            	if( verbose )
                {
                    System.out.println( "Forcably deleting a name from the engine..." );
                }

				if (logger.debugEnabled())
                {
					logger.debug( "EngineClientBean.deleteName() - Forcably deleting a name from the engine..." );
				}

				try
				{
					tempEngineManagement.forceDeleteName( name );
				}
				catch( EngineException ee )
				{
					logger.error( "EngineClientBean.deleteName() - Caught an EngineException while forcably deleting a Name from the engine." );
					throw ee;
				}
            }
            else
            {
            	if( verbose )
                {
                    System.out.println( "Deleting a name from the engine..." );
                }

				if (logger.debugEnabled())
                {
					logger.debug( "Deleting a name from the engine..." );
				}

				try
				{
					tempEngineManagement.deleteName( name );
				}
				catch( EngineException ee )
				{
					logger.error( "EngineClientBean.deleteName() - Caught an EngineException while deleting a Name from the engine." );
					throw ee;
				}
	        }
        }
        finally
        {
            releaseEngineManagement( tempEngineManagement );
        }
	}

	
    /** Kills each of the given names in the engine. */
    @Override
    public void killNames(List<String> names) throws EngineException
    {
    	assertNotOnDeliveryThread();
		synchronized(this) {
			if( (names == null) || (names.size() == 0) )
			{
				return;
			}
	
			if( verbose )
            {
				System.out.println( "EngineClientBean starting to kill specified names..." );
            }
			
			for (int i = 0; i < names.size(); i++) {
		 		killName(names.get(i));
		 	}
					
	        if( verbose )
            {
				System.out.println( "Finished killing names." );
            }
		}
    }
    
	
    /**
     * Kills the names read from the specified files (or standard input, "-").
     *
     * @param filenames
     * 
     *  @throws com.raldemex.EngineException
     *          Thrown if a kill operation fails.
	 */
    @Override
    public void killNamesFromFile(List<String> filenames) throws EngineException 
    {
        killNamesFromFile(filenames, false);
    }
    
    @Override
    public void killNamesFromFile(List<String> filenames, boolean utf8) throws EngineException 
    {
        assertNotOnDeliveryThread();
        
		synchronized(this) {
			if( (filenames == null) || (filenames.size() == 0) )
			{
				return;
			}
	
	        if( verbose )
            {
            	System.out.println( "EngineClientBean starting to kill names from file (or stdin)..." );
            }
	
	        killAllNames( filenames, utf8 );
	        
	        if( verbose )
            {
            	System.out.println( "Finished kill names from file (or stdin)." );
            }
		}
    }

    @Override
    public void killName(String name) throws EngineException {
    	assertNotOnDeliveryThread();
    	if( name == null )
        {
            throw new EngineException( "EngineClientBean.killName() - the Name passed to the method was null." );
        }

        EngineManagement tempEngineManagement = getEngineManagement();
        try
        {
        	if( verbose )
            {
            	System.out.println( "Killing a name from the engine..." );
            }

			if (logger.debugEnabled())
            {
				logger.debug( "EngineClientBean.killName() - Killing a name from the engine..." );
			}

			try
			{
				tempEngineManagement.killName( name );
			}
			catch( EngineException ee )
			{
				logger.error( "EngineClientBean.killName() - Caught an EngineException while killing a Name from the engine." );
				throw ee;
			}
        }
        finally
        {
            releaseEngineManagement( tempEngineManagement );
        }
    }
    
    
    /**
     * Goes through all of the names read from the specified files, killing
     * them in the engine.  Missing files and directories are skipped.
     * @param filenames
     * @throws com.raldemex.EngineException 
     *         Thrown if a kill fails or a file could not be opened.
     */
    @SuppressWarnings( {"null"} )
    protected void killAllNames(List<String> filenames, boolean utf8) throws EngineException 
    {
    	assertNotOnDeliveryThread();
    	  for( String it : filenames ) {
    		if (logger.debugEnabled()) logger.debug( "EngineClientBean.killAllNames() - process filename: \""+it+"\"" );
    		
			// receive any names from STDIN
			if( it.equals( STDIN ) )
			{
				if( verbose )
                    System.out.println( "Killing names from <stdin> (Hit CTRL+Z, ENTER to quit)..." );

    			killNamesFromBufferedReader( new BufferedReader( new InputStreamReader( System.in )) );
			} // END if STDIN
			else
			{
				// Otherwise, treat it as a real file.
				java.io.File file = new java.io.File( it );
				if( file.exists() && file.isFile() )
				{
                    BufferedReader reader = null;
                    try {
                        reader = new BufferedReader(I18N.createReader(file, utf8));
                        
                        if( verbose )
                            System.out.println( "Killing names from file '"+it+"'..." );

                        killNamesFromBufferedReader( reader );
                    } catch (FileNotFoundException fnfe) {
                        throw new EngineException("Couldn't open input file '"+it+"'...");
                    }
                    finally {
                        if(reader!=null) {
                            try {
                                reader.close();
                            } catch (Throwable t) {
                                if( verbose )
                                    System.out.println("Error closing filename: '"+it+"'");
                            }
                        }
                    }
				} // END if valid to read
				else
                {
                    if( verbose )
                        System.out.println( "Filename does not exist or is a directory: '"+it+"' - skipping..." );

                }
			} // END else (it's a real file)
    	  }
    }
    
	
    /** Goes through the bufferedReader, reading line-by-line and killing the
     *  Raldemex Name represented by each line (lines that are empty or start with
     *  a space or '#' are ignored).
     * @param bufferedReader
     * @throws com.raldemex.EngineException 
     *         Thrown if killing a name fails.  
     */
    protected void killNamesFromBufferedReader( BufferedReader bufferedReader ) throws EngineException
    { 
    	assertNotOnDeliveryThread();
        if (logger.debugEnabled()) {
			logger.debug( "EngineClientBean.killNamesFromBufferedReader() - entered." );
        }
		
		String line = new String();
		int lines = 0;
		
		// The kill reader shares the delete cancel flag, so setCancelDeleteFileRead() stops both.
		while( !cancelDeleteFileRead && line != null )
		{
			try 
			{ 
				line = bufferedReader.readLine(); 
				lines++;
			}
			catch(java.io.IOException ioe) 
			{ 
				// Treated as end-of-stream.
				line = null; 
			}
			
			if( line != null && line.length() != 0 && line.charAt(0) != ' ' && line.charAt(0) != '#' ) // (ignore white-space and comments)
			{
				if( verbose ) {
                    System.out.println( "Killing name '"+line+"'" );
                }
				if( !cancelDeleteFileRead )
                {
	                killName(line);
                }
			} // END if we have a valid name to kill
		} // END while there are lines left to be read

   		if (logger.debugEnabled()) {
   		    logger.debug( "EngineClientBean.killNamesFromBufferedReader() - read "+lines+" lines from source." );
        }
    }


    /** Sets the flag that cancels a delete or kill from a file.
     */
    @Override
    public void setCancelDeleteFileRead( boolean newCancelFileReadValue )
    {
        cancelDeleteFileRead = newCancelFileReadValue;
    }

    
    
    // **************** INJECT MONITORSCRIPT from file
    
    
	/**
	 * Injects the Monitor Scripts read from the given files (or standard input, "-").
     *
     * @param filenames filenames containing monitorscripts, or stdin ("-").
     * 
     * @return a list of warnings encountered when injecting the Monitor Script(s)
     *  
     * @throws com.raldemex.EngineException
     *     Thrown if an input file does not exist or is unreadable, or the injection fails.
	 */
	@Override
	public String[] injectMonitorScriptFromFile(String ...filenames) throws EngineException {
		return injectMonitorScriptFromFile(Arrays.asList(filenames), false);
	}
	@Override
	public String[] injectMonitorScriptFromFile(List<String> filenames) throws EngineException {
		return injectMonitorScriptFromFile(filenames, false);
	}
    /**
     * Injects the Monitor Scripts read from the given files (or standard input, "-").
     *
     * @param filenames filenames containing monitorscripts, or stdin ("-").
     * @param utf8 whether the files are encoded in UTF-8
     * @return a list of warnings encountered when injecting the Monitor Script(s)
     *  
     * @throws com.raldemex.EngineException
     *     Thrown if an input file does not exist or is unreadable, or the injection fails.
     */
    @Override
    public String [] injectMonitorScriptFromFile(List<String> filenames, boolean utf8) throws EngineException
    {
    	assertNotOnDeliveryThread();
        if( verbose )
        {
        	System.out.println( "EngineClientBean starting to inject from file (or stdin)..." );
        }

        String[] warnings = injectAllMonitorScript( filenames, utf8 );
        
        if( verbose )
        {
        	System.out.println( "Finished injecting MonitorScript from file (or stdin)." );
        }
		
		return warnings;
    }

   
    
    
    /**
     * Reads each of the given files (or stdin) and injects its MonitorScript
     * into the destination Raldemex Engine.
     * @throws com.raldemex.EngineException
     *     Thrown if the input file does not exist or is unreadable, or the injection fails.
     */
    @SuppressWarnings( {"null"} )
    protected String[] injectAllMonitorScript( List<String> filenames, boolean utf8 ) throws EngineException
    {
    	assertNotOnDeliveryThread();
    	ArrayList<String> warnings = new ArrayList<String>();
    	  for( String it : filenames ) {
            // Standard input?
            if( it.equals( STDIN ) )
            {
                if( verbose )
                {
                    System.out.println( "Injecting MonitorScript from <stdin>..." );
                }

                try {
                    String[] myWarnings = injectMonitorScriptFromReader( new BufferedReader(new InputStreamReader( System.in )) );
                    for(String warning: myWarnings) {
                        warnings.add(warning);
                    }
                } catch(EngineException ee) {
                    for(String warning: ee.getWarnings()) {
                        warnings.add(warning);
                    }
                    // Warnings gathered from earlier files are kept in the new exception, and its
                    // message gets the source as a prefix.
                    throw new EngineException("<stdin>: "+ee.getMessage(), warnings.toArray(new String[0]));
                }
            } // END if STDIN
            else
            {
                // Otherwise, treat it as a real file.
                java.io.File file = new java.io.File( it );
                if( !file.exists() )
                {
                    throw new EngineException( "Input file '" + it + "' does not exist" );
                }
                if( !file.isFile() )
                {
                    throw new EngineException( "Input file '" + it + "' is not a plain file (maybe a directory)" );
                }
                if( !file.canRead() )
                {
                    throw new EngineException( "Cannot read input file '" + it + "' (check permissions)" );
                }
                
                // Try to read the file.
                Reader reader = null;
                try
                {
                    reader = I18N.createReader(file, utf8);

                    if( verbose )
                    {
                        System.out.println( "Injecting MonitorScript from file '" + it + "'..." );
                    }

                    try {
                        String[] myWarnings = injectMonitorScriptFromReader( reader, it);
                        for(String warning: myWarnings) {
                            warnings.add(warning);
                        }
                    } catch(EngineException ee) {
                        for(String warning: ee.getWarnings()) {
                            warnings.add(warning);
                        }
                        throw new EngineException(file+": "+ee.getMessage(), warnings.toArray(new String[0]));
                    }

                }
                catch( FileNotFoundException fnfe )
                {
                    throw new EngineException( "Couldn't open input file '" + it + "'" );
                }
                finally {  // close reader at all times
                    if(reader != null) {
                        try { 
                            reader.close(); 
                        }catch (Throwable t) {
                            if( verbose )
                                System.out.println("Error closing filename: '"+it+"'");                                
                        }
                    }
                }
            } // END else (it's a real file)
            
            // Checked only after each whole file, so a cancel ends the list once the current file
            // is done.
            if( cancelInjectFileRead )
            {
                if( logger.infoEnabled() ) {
                    logger.info( "EngineClientBean.injectAllMonitorScript() - cancelFileRead flag is set - breaking out of loop." );
                }
                break;
            }
    	  }
    	
    	return warnings.toArray(new String[0]);
    }
    
    
    /** Reads an entire Monitor Script from a Reader object
     *  and then injects that script into the managed Raldemex Engine.
     * @param reader
     * @throws com.raldemex.EngineException
     *     Thrown if the injection fails.
     */
    protected String[] injectMonitorScriptFromReader( Reader reader ) throws EngineException
    {
        return injectMonitorScriptFromReader(reader, null);
    }
    
    /** Reads an entire Monitor Script from a Reader object
     *  and then injects that script into the managed Raldemex Engine.
     * @param reader
     * @param filename Optional name of file being read (used to give better error messages)
     * @throws com.raldemex.EngineException
     *     Thrown if the injection fails.
     */
    protected String[] injectMonitorScriptFromReader( Reader reader, String filename ) throws EngineException
    {
    	assertNotOnDeliveryThread();
        logger.debug( "EngineClientBean.injectMonitorScriptFromReader() - entered." );
        
        StringBuilder strBuilder = new StringBuilder();
        
        int charRead = 0;
        char[] buffer = new char[1000];
        while( !cancelInjectFileRead && charRead!=-1 )
        {
        	try { charRead = reader.read( buffer, 0, 1000 ); }
        	catch( IOException ioe ) 
            { 
                logger.warn( "EngineClientBean.injectMonitorScriptFromInputStream() - IOException while reading from buffer." );
        		charRead = -1; 
        	}

        	if( charRead != -1 )
        	{
	        	strBuilder.append( buffer, 0, charRead);
	        } // END if it read something valid
         } // END while there is text to get
        
        // A cancel part way through discards the partial text, so a truncated script is never
        // injected; an empty warning array is returned.
        if( !cancelInjectFileRead )
            return injectMonitorScript(new MonitorScript(strBuilder.toString()), filename);
        else  
            return new String[0];
    }
    

	/**
	 * Injects the given Monitor Script into the engine.
     *
     * @param script MonitorScript to be injected
     *  
     * @throws com.raldemex.EngineException
     *     Thrown if the script parameter is null or the injection fails.
     * @return a list of warnings encountered when injecting the Monitor Script
	 */
	@Override
	public String[] injectMonitorScript( MonitorScript script ) throws EngineException 
	{
        return injectMonitorScript(script, null);
    }

    /**
     * Injects the given Monitor Script into the engine.
     *
     * @param script MonitorScript to be injected
     * @param filename Optional filename of the file being injected (used to give better error messages)
     *  
     * @throws com.raldemex.EngineException
     *     Thrown if the script parameter is null or the injection fails.
     * @return a list of warnings encountered when injecting the Monitor Script
     */
    @Override
    public String[] injectMonitorScript( MonitorScript script, String filename ) throws EngineException {
		assertNotOnDeliveryThread();
        if( script == null )
		{
			throw new EngineException( "EngineClientBean.injectMonitorScript() - the MonitorScript object passed to the method was null." );
		}

        EngineManagement tempEngineManagement = getEngineManagement();
        try
        {
    		if( verbose )
            {
    		    System.out.println( "Injecting a MonitorScript object into engine..." );
            }
    
    		if (logger.debugEnabled())
            {
    			logger.debug( "EngineClientBean.injectMonitorScript() - Injecting a MonitorScript object into engine..." );
    		}
    
    		try
    		{
                return tempEngineManagement.injectMonitorScript(script, filename);
    	    }
    		catch( EngineException ee )
    		{
    			logger.warn( "EngineClientBean.injectMonitorScript() - Caught an EngineException while injecting MonitorScript into engine." );
    			logger.debug( "", ee );
    			throw ee;
    		}
		}
        finally
        {
            releaseEngineManagement( tempEngineManagement );
        }
    }
	
    
    // **************** INJECTION Java from file
    
    
    /**
     * Injects the Java (JMon) Application jar files read from the given files
     * (or standard input, "-").
     *
     * @param filenames A list of filenames to read.
     * 
     * @return a list of warnings encountered when injecting the Java-application(s)
     * 
     * @throws com.raldemex.EngineException
     *     Thrown if an input file does not exist or is unreadable, or the injection fails.
     */
    @Override
    public String [] injectJavaApplicationsFromFile(List<String> filenames) throws EngineException
    {
        if( verbose )
        {
        	System.out.println( "EngineClientBean starting to inject from file (or stdin)..." );
        }
        
        String[] warnings = injectAllJavaApplications( filenames );
        
        if( verbose )
        {
        	System.out.println( "Finished injecting Java (JMon) Applications(s) from file (or stdin)." );
        }
        return warnings;
    }

    
    
    
    /**
     * Reads each of the given jar files (or stdin) and injects it into the
     * destination Raldemex Engine.
     * @throws com.raldemex.EngineException 
     *         Thrown if a file does not exist, is not a plain file, cannot be
     *         read or opened, or the injection fails.
     */
    @SuppressWarnings( {"null"} )
    protected String[] injectAllJavaApplications( List<String> filenames ) throws EngineException
    {
    	assertNotOnDeliveryThread();
    	ArrayList<String> warnings = new ArrayList<String>();
    	  for( String it : filenames ) {
            // Standard input?
            if( it.equals( STDIN ) )
            {
                if( verbose )
                {
                    System.out.println( "Injecting Java (JMon) Application from <stdin>..." );
                }
                
                try {
                    String[] myWarnings = injectJavaApplicationFromBufferedInputStream( new BufferedInputStream( System.in ) );
                    for(String warning: myWarnings) {
                        warnings.add(warning);
                    }
                } catch (EngineException ee) {
                    for(String warning: ee.getWarnings()) {
                        warnings.add(warning);
                    }
                    throw new EngineException("<stdin>: "+ee.getMessage(), warnings.toArray(new String[0]));
                }
            } // END if STDIN
            else
            {
                // Otherwise, treat it as a real file.
                java.io.File file = new java.io.File( it );
                if( !file.exists() )
                {
                    throw new EngineException( "Input file '" + it + "' does not exist" );
                }
                if( !file.isFile() )
                {
                    throw new EngineException( "Input file '" + it + "' is not a plain file (maybe a directory)" );
                }
                if( !file.canRead() )
                {
                    throw new EngineException( "Cannot read input file '" + it + "' (check permissions)" );
                }
                
                
                // Try to read the file.
                BufferedInputStream bis = null;
                try
                {
                    bis = new BufferedInputStream(new FileInputStream(file));

                    if( verbose )
                    {
                        System.out.println( "Injecting Java (JMon) Application from file '" + it + "'..." );
                    }

                    try {
                        String[] myWarnings =injectJavaApplicationFromBufferedInputStream( bis );
                        for(String warning: myWarnings) {
                            warnings.add(warning);
                        }
                    } catch (EngineException ee) {
                        for(String warning: ee.getWarnings()) {
                            warnings.add(warning);
                        }
                        throw new EngineException(it+": "+ee.getMessage(), warnings.toArray(new String[0]));
                    }
                }
                catch( FileNotFoundException fnfe )
                {
                    throw new EngineException( "Couldn't open input file '" + it + "'" );
                }
                finally {
                    if(bis!=null) {
                        try {
                            bis.close();
                        } catch (Throwable t) {
                            if( verbose )
                                System.out.println("Error closing filename: '"+it+"'");                                
                        }
                    }
                }
            }            
        }
		
		return warnings.toArray(new String[0]);
    }
    
    
    protected String[] injectJavaApplicationFromBufferedInputStream( BufferedInputStream bufferedInputStream ) throws EngineException
    {
        assertNotOnDeliveryThread();
        if( logger.debugEnabled() )
        {
            logger.debug( "EngineClientBean.injectJavaApplicationFromBufferedInputStream() - entered." );
        }
        
        ByteArrayOutputStream jarBuffer = new ByteArrayOutputStream();
        
        byte[] buffer = new byte[256];
        int bytesRead = 0;
        int totalBytesRead = 0;
        while( !cancelInjectFileRead && bytesRead!=-1 )
        {
            try { bytesRead = bufferedInputStream.read( buffer ); }
            catch( IOException ioe ) 
            { 
                logger.warn( "EngineClientBean.injectJavaApplicationFromBufferedInputStream() - IOException while reading from buffer." );
                if (logger.debugEnabled()) {
                    logger.debug( "", ioe );
                }

                bytesRead = -1; 
            }

            if( bytesRead != -1 )
            {
                jarBuffer.write( buffer, 0, bytesRead );
                totalBytesRead += bytesRead;
            }
         } // END while there is Jar
        
        // A cancel part way through discards the partial jar, so a truncated jar is never
        // injected.
        if( !cancelInjectFileRead )
        {
            if( logger.debugEnabled() )
            {
                logger.debug( "EngineClientBean.injectJavaApplicationFromBufferedInputStream() - read "+totalBytesRead+" bytes of Jar file." );
            }
            // Now, attempt the injection.
			return injectJavaApplication( jarBuffer.toByteArray() );
        }
        else
            return new String[0];
    }
    
    
    
    /**
     * Injects a Java Application given as the bytes of a jar file.
     *
     * @param jarBytes byte array of a Jar file to be injected.
     *  
     * @throws com.raldemex.EngineException
     *     Thrown if the jarBytes parameter is null or the injection fails.
     * @return a list of warnings encountered when injecting the Java-application
     */
    @Override
    public String[] injectJavaApplication(byte[] jarBytes) throws EngineException 
    {
		assertNotOnDeliveryThread();
        if( jarBytes == null )
		{
			throw new EngineException( "EngineClientBean.injectJavaApplication() - the Java Application jar byte array passed to the method was null." );
		}

        EngineManagement tempEngineManagement = getEngineManagement();
        try
        {
    		if( verbose )
            {
    		    System.out.println( "Injecting a Java Application into engine..." );
            }
    
    		if (logger.debugEnabled())
            {
    			logger.debug( "EngineClientBean.injectJavaApplication() - Injecting a Java Application object into engine..." );
    		}

    		try
    		{
	        	return tempEngineManagement.injectJava(jarBytes);
    	    }
    		catch( EngineException ee )
    		{
    			logger.warn( "EngineClientBean.injectJavaApplication() - Caught an EngineException while injecting Java Application into engine." );
    			logger.debug( "", ee );
    			throw ee;
    		}
		}
        finally
        {
            releaseEngineManagement( tempEngineManagement );
        }
    
    }
    
 
    /**
     * Injects the CDP (Correlator Deployment Package) files read from the
     * given files (or standard input, "-").
     *
     * @param filenames A list of filenames to read.
     * 
     * @return a list of warnings encountered when injecting the CDP
     * 
     * @throws com.raldemex.EngineException
     *     Thrown if an input file does not exist or is unreadable, or the injection fails.
     */
    @Override
    public String[] injectCDPsFromFile(List<String> filenames) throws EngineException
    {
        if( verbose )
        {
        	System.out.println( "EngineClientBean starting to inject from file (or stdin)..." );
        }
        
        String[] warnings = injectAllCDPs( filenames );
        
        if( verbose )
        {
        	System.out.println( "Finished injecting CDP (Correlator Deployment Package)(s) from file (or stdin)." );
        }
        return warnings;
    }

    
    
    
    /**
     * Reads each of the given CDP files (or stdin) and injects it into the
     * destination Raldemex Engine.
     * @throws com.raldemex.EngineException 
     *         Thrown if a file does not exist, is not a plain file, cannot be
     *         read or opened, or the injection fails.
     */
    @SuppressWarnings( {"null"} )
    protected String[] injectAllCDPs( List<String> filenames ) throws EngineException
    {
    	assertNotOnDeliveryThread();
    	ArrayList<String> warnings = new ArrayList<String>();
    	  for( String it : filenames ) {
            // Standard input?
            if( it.equals( STDIN ) )
            {
                if( verbose )
                {
                    System.out.println( "Injecting CDP (Correlator Deployment Package) from <stdin>..." );
                }
                
                try {
                    String[] myWarnings = injectCDPFromBufferedInputStream( new BufferedInputStream( System.in ), null );
                    for(String warning: myWarnings) {
                        warnings.add(warning);
                    }
                } catch (EngineException ee) {
                    for(String warning: ee.getWarnings()) {
                        warnings.add(warning);
                    }
                    throw new EngineException("<stdin>: "+ee.getMessage(), warnings.toArray(new String[0]));
                }
            } // END if STDIN
            else
            {
                // Otherwise, treat it as a real file.
                java.io.File file = new java.io.File( it );
                if( !file.exists() )
                {
                    throw new EngineException( "Input file '" + it + "' does not exist" );
                }
                if( !file.isFile() )
                {
                    throw new EngineException( "Input file '" + it + "' is not a plain file (maybe a directory)" );
                }
                if( !file.canRead() )
                {
                    throw new EngineException( "Cannot read input file '" + it + "' (check permissions)" );
                }
                
                
                // Try to read the file.
                BufferedInputStream bis = null;
                try
                {
                    bis = new BufferedInputStream(new FileInputStream(file));

                    if( verbose )
                    {
                        System.out.println( "Injecting CDP (Correlator Deployment Package) from file '" + it + "'..." );
                    }

                    try {
                        String[] myWarnings = injectCDPFromBufferedInputStream( bis, it );
                        for(String warning: myWarnings) {
                            warnings.add(warning);
                        }
                    } catch (EngineException ee) {
                        for(String warning: ee.getWarnings()) {
                            warnings.add(warning);
                        }
                        throw new EngineException(it+": "+ee.getMessage(), warnings.toArray(new String[0]));
                    }
                }
                catch( FileNotFoundException fnfe )
                {
                    throw new EngineException( "Couldn't open input file '" + it + "'" );
                }
                finally {
                    if(bis!=null) {
                        try {
                            bis.close();
                        } catch (Throwable t) {
                            if( verbose )
                                System.out.println("Error closing filename: '"+it+"'");                                
                        }
                    }
                }
            }           
        }
		
		return warnings.toArray(new String[0]);
    }
    
    
    protected String[] injectCDPFromBufferedInputStream( BufferedInputStream bufferedInputStream, String filename ) throws EngineException
    {
        assertNotOnDeliveryThread();
        if( logger.debugEnabled() )
        {
            logger.debug( "EngineClientBean.injectCDPFromBufferedInputStream() - entered." );
        }
        
        ByteArrayOutputStream cdpBuffer = new ByteArrayOutputStream();
        
        byte[] buffer = new byte[256];
        int bytesRead = 0;
        int totalBytesRead = 0;
        while( !cancelInjectFileRead && bytesRead!=-1 )
        {
            try { bytesRead = bufferedInputStream.read( buffer ); }
            catch( IOException ioe ) 
            { 
                logger.warn( "EngineClientBean.injectCDPFromBufferedInputStream() - IOException while reading from buffer." );
                if (logger.debugEnabled()) {
                    logger.debug( "", ioe );
                }

                bytesRead = -1; 
            }

            if( bytesRead != -1 )
            {
                cdpBuffer.write( buffer, 0, bytesRead );
                totalBytesRead += bytesRead;
            }
         } // END while there is CDP
        
        // A cancel part way through discards the partial package, so a truncated one is never
        // injected.
        if( !cancelInjectFileRead )
        {
            if( logger.debugEnabled() )
            {
                logger.debug( "EngineClientBean.injectCDPFromBufferedInputStream() - read "+totalBytesRead+" bytes of CDP file." );
            }
        
            // Now, attempt the injection.
			return injectCDP( cdpBuffer.toByteArray(), filename);
        }
        else
            return new String[0];
    }
    
    
    
    /**
     * Injects a CDP file given as a byte array.
     *
     * @param cdpBytes byte array of a CDP file to be injected.
     * 
     * @throws com.raldemex.EngineException
     *     Thrown if the cdpBytes parameter is null or the injection fails.
     * @return a list of warnings encountered when injecting the CDP
     */
    public String[] injectCDP(byte[] cdpBytes) throws EngineException
    {
        return injectCDP(cdpBytes, null);
    }
    
    /**
     * Injects a CDP file given as a byte array.
     *
     * @param cdpBytes byte array of a CDP file to be injected.
     * @param filename optional name of the original file that the CDP was read from (for giving more useful errors)
     * 
     * @throws com.raldemex.EngineException
     *     Thrown if the cdpBytes parameter is null or the injection fails.
     * @return a list of warnings encountered when injecting the CDP
     */
    @Override
    public String[] injectCDP(byte[] cdpBytes, String filename) throws EngineException 
    {
		assertNotOnDeliveryThread();
        if( cdpBytes == null )
		{
			throw new EngineException( "EngineClientBean.injectCDP() - the CDP (Correlator Deployment Package) byte array passed to the method was null." );
		}

        EngineManagement tempEngineManagement = getEngineManagement();
        try
        {
    		if( verbose )
            {
    		    System.out.println( "Injecting a CDP file into engine..." );
            }
    
    		if (logger.debugEnabled())
            {
    			logger.debug( "EngineClientBean.injectCDP() - Injecting a CDP (Correlator Deployment Package) object into engine..." );
    		}

    		try
    		{
	        	return tempEngineManagement.injectCDP(cdpBytes, filename);
    	    }
    		catch( EngineException ee )
    		{
    			logger.warn( "EngineClientBean.injectCDP() - Caught an EngineException while injecting CDP file into engine." );
    			logger.debug( "", ee );
    			throw ee;
    		}
		}
        finally
        {
            releaseEngineManagement( tempEngineManagement );
        }
    
    }
    
    
    /** Sets the flag that cancels an injection from a file.
     */
    @Override
    public void setCancelInjectFileRead( boolean newCancelFileReadValue )
    {
        cancelInjectFileRead = newCancelFileReadValue;
    }

    

    // ************ router support **********************************
    
	/**
     * Configure/update routing definitions used to publish/route events and 
     * responses from the engine.
     * @see #configureRoutingFromFile(String)
     * @param routerConfig The router configuration as a string
	 * @throws EngineException
	 */
	@Override
	public void configureRouting(String routerConfig) throws EngineException {
		injectMonitorScript(new MonitorScript(routerConfig));
	}
	/**
     * Configure/update routing definitions, as described in {@link #configureRouting(String)}
	 * @param routerConfigFile The filename containing the router configuration
	 * @throws EngineException
	 */
	@Override
	public void configureRoutingFromFile(String routerConfigFile, boolean utf8) throws EngineException {
		injectMonitorScriptFromFile(Collections.singletonList(routerConfigFile), utf8);	
	}
	@Override
	public void configureRoutingFromFile(String routerConfigFile) throws EngineException {
		configureRoutingFromFile(routerConfigFile, false);
	}
	
    // ************ end router support ******************************

    // ************ poll statistics support *************************
    
	/**
	 * Starts a thread that polls the Raldemex Engine for inspection information
     * at the inspect polling interval, updating the engineInfo property.
     * If the thread exists but is not running, it starts it.
     *
     * @throws com.raldemex.EngineException
     *     Thrown if the <CODE>EngineClientBean</CODE> cannot connect to 
     *    an Raldemex Engine instance when calling this method.
	 */
    @Override
    public void startInspectPollingThread() throws EngineException
	{
    	assertNotOnDeliveryThread();
		// Use getEngineManagement() to force a connection here; we know we'll need one later
        getEngineManagement();
        if (logger.debugEnabled()) logger.debug( "EngineClientBean.startInspectPollingThread() - this: "+hashCode()+", waiting for synchronized lock on inspectPollingThreadLock ..." );
        synchronized( inspectPollingThreadLock )
        {
            if (logger.debugEnabled()) logger.debug( "EngineClientBean.startInspectPollingThread() - this: "+hashCode()+", in synchronized block ..." );
            if( inspectPollingThread == null )
            {
                if (logger.debugEnabled()) logger.debug( "EngineClientBean.startInspectPollingThread() - creating new inspect poller thread..." );
                inspectPollingThread = new InspectPollingThread( inspectPollingInterval );
            }
    
            // A thread that was already started and has finished cannot be started again; start()
            // would throw IllegalThreadStateException. Normally stop clears the field, so a fresh
            // thread is created.
            if( inspectPollingThread != null  && !inspectPollingThread.isAlive())
            {
                if (logger.debugEnabled()) logger.debug( "EngineClientBean.startInspectPollingThread() - starting poller..." );
                inspectPollingThread.start();
            }
            if (logger.debugEnabled()) logger.debug( "EngineClientBean.startInspectPollingThread() - this: "+hashCode()+", leaving synchronized block ..." );
        }
    }

    
    /**
     * Cancels the inspect polling thread, if there is one.  The next call to
     * startInspectPollingThread() creates a new one.  This does not
     * disconnect from the Raldemex Engine.
     * 
     * @see #startInspectPollingThread
     */
    @Override
    public void stopInspectPollingThread()
    {
        if (logger.debugEnabled()) logger.debug( "EngineClientBean.stopInspectPollingThread() - this: "+hashCode()+", waiting for synchronized lock on inspectPollingThreadLock ..." );
        RaldemexThread threadToJoin = null;
        synchronized( inspectPollingThreadLock )
        {
            if( inspectPollingThread == null )
            {
                return;
            }

            if (logger.debugEnabled()) logger.debug( "EngineClientBean.stopInspectPollingThread() - this: "+hashCode()+", in synchronized block ..." );
            if (logger.debugEnabled()) logger.debug( "EngineClientBean.stopInspectPollingThread() - stopping poller..." );
            
            // stop the thread
            inspectPollingThread.cancel();
    
            threadToJoin = inspectPollingThread;
            inspectPollingThread = null;
            if (logger.debugEnabled()) logger.debug( "EngineClientBean.stopInspectPollingThread() - this: "+hashCode()+", leaving synchronized block ..." );
        }
        // The thread is joined only if this thread does not hold the bean lock, since the poller
        // takes that lock on each pass.
        threadJoinManager.registerCancelledThread(
                !Thread.holdsLock(this),
                new Thread[]{threadToJoin});
    }
    
    
	/**
	 * Inspects the engine now.
	 *
	 * @return EngineInfo object filled with current Raldemex Engine data
     * @throws com.raldemex.EngineException
     *  Thrown if the bean cannot connect or the inspection fails.
	 * @see com.raldemex.engine.EngineManagement#inspectEngine
	 * @see com.raldemex.engine.EngineInfo
	 */
	@Override
	public EngineInfo getRemoteEngineInfo() throws EngineException 
	{
		assertNotOnDeliveryThread();
        EngineManagement tempEngineManagement = getEngineManagement();
        try
        {
            
            if( verbose )
            {
                System.out.println( "Performing an inspection of the engine..." );
            }
            
    		if (logger.debugEnabled() )
            {
    			logger.debug( "EngineClientBean.getRemoteEngineInfo() - Inspecting the engine..." );
    		}
            try
            {
            	return tempEngineManagement.inspectEngine();
            }
    		catch( EngineException ee )
    		{
    			logger.error( "EngineClientBean.getRemoteEngineInfo() - Caught an EngineException while inspecting the engine." );
    			throw ee;
    		}
        }
        finally
        {
            releaseEngineManagement( tempEngineManagement );
        }
	}

	
	/** Sets the refresh period of the {@link #engineInfo} property of this class. 
	 * 
	 * @param newInspectPollingInterval milliseconds between refresh operations
	 */
	@Override
	public void setInspectPollingInterval( int newInspectPollingInterval )
	{
        int oldInspectPollingInterval = inspectPollingInterval;
		inspectPollingInterval = newInspectPollingInterval;
		// The field is read here without inspectPollingThreadLock, unlike
		// setStatusPollingInterval(); a poller started concurrently may keep the old interval.
		if( inspectPollingThread != null )
        {
			inspectPollingThread.setInterval( inspectPollingInterval );
        }

        // Fire the property changed event.
        firePropertyChangeListener( "inspectPollingInterval", Integer.valueOf( oldInspectPollingInterval ), Integer.valueOf( inspectPollingInterval ) );
	}
	
	/** 
	 * @return The polling interval for inspect calls
     * @see #setInspectPollingInterval
	 */
	@Override
	public int getInspectPollingInterval()
	{
		return inspectPollingInterval;
	}
    
    protected int statusPollingInterval;


	/** 
	 * Makes this bean's engine an event consumer of the engine of the given bean.
     * 
	 * @param sourceEngineBean Must be non-null
     * @param channels Must be non-null and must contain no null elements.
     * @throws com.raldemex.EngineException
     *     Thrown if a parameter is invalid, either engine cannot be connected,
     *     or attaching fails.
     */	
    @Override
    public void attachAsConsumerOfEngine(EngineClientBean sourceEngineBean, String[] channels) throws EngineException
    {
		assertNotOnDeliveryThread();
        logger.debug( "EngineClientBean.attachAsConsumerOfEngine()" );

        // Perform sanity checking on the parameters of this method.
        if( null == sourceEngineBean )
        {
            String msg = "eventSource cannot be null.";
            logger.warn( "EngineClientBean.attachAsConsumerOfEngine() - "+msg );
            throw new EngineException( msg );
        }
        if( null == channels )
        {
            String msg = "channels parameter must be non-null.";
            logger.warn( "EngineClientBean.attachAsConsumerOfEngine() - "+msg );
            throw new EngineException( msg );
        }
        checkArrayForNullElements( channels );
        
        // Now get the Engine Management interface of this engine.
        logger.debug( "EngineClientBean.attachAsConsumerOfEngine(): connecting to this engine..." );
        EngineManagement thisEngineManagement = getEngineManagement();
        try
        {
            logger.debug( "EngineClientBean.attachAsConsumerOfEngine(): connecting to source engine..." );
              
            
            EngineManagement sourceEngineManagement;
            try {
                // The source bean may connect implicitly here, and its object is released by this
                // method.
                sourceEngineManagement = sourceEngineBean.getEngineManagement();
            } catch (EngineException e) {
                throw new EngineException( "EngineClientBean.attachAsConsumerOfEngine() - failed to connect to source engine: "+e.getMessage(), e);
            }
            try {
                logger.debug( "EngineClientBean.attachAsConsumerOfEngine(): attaching to source engine..." );
                thisEngineManagement.attachAsEventConsumerTo(sourceEngineManagement, channels);
                logger.debug( "EngineClientBean.attachAsConsumerOfEngine(): done attaching to source engine." );
            } finally {
                releaseEngineManagement( sourceEngineManagement );
            }
        } finally {            
            releaseEngineManagement( thisEngineManagement );
        }
    }

    
    /** 
     * Makes this bean's engine an event consumer of a remote engine;
     * not persistent.
     * @param sourceHost The host of the source engine
     * @param sourcePort The port of the source engine 
     * @param channels The channels to receive events from.  Must be non-null
     *            and must contain no null elements.
     *              
     * @throws com.raldemex.EngineException
     *     Thrown if the channels are invalid, this engine cannot be connected,
     *     or attaching fails.
     */
    @Override
    public void attachAsConsumerOfEngine(String sourceHost, int sourcePort, String[] channels) throws EngineException  {
        attachAsConsumerOfEngine(sourceHost, sourcePort, channels, false, false);
    }
    @Override
    public void attachAsConsumerOfEngine(String sourceHost, int sourcePort, String[] channels, boolean persistent) throws EngineException  {
        attachAsConsumerOfEngine(sourceHost, sourcePort, channels, persistent, false);
    }
    @Override
    public void attachAsConsumerOfEngine(String sourceHost, int sourcePort, String[] channels, boolean persistent, boolean disconnectSlow) throws EngineException
	{
		assertNotOnDeliveryThread();
        logger.debug( "EngineClientBean.attachAsConsumerOfEngine()" );

        // Perform sanity checking on the parameters of this method.
        if( null == channels )
        {
            String msg = "channels parameter must be non-null.";
            logger.warn( "EngineClientBean.attachAsConsumerOfEngine() - "+msg );
            throw new EngineException( msg );
        }
        checkArrayForNullElements( channels );
        
        // Now get the Engine Management interface of this engine.
        logger.debug( "EngineClientBean.attachAsConsumerOfEngine(): connecting to this engine..." );
        EngineManagement thisEngineManagement = getEngineManagement();
        
        try
        {
           
           logger.debug( "EngineClientBean.attachAsConsumerOfEngine(): attaching from source engine..." );
           thisEngineManagement.attachAsEventConsumerTo( sourceHost, sourcePort, channels, persistent, disconnectSlow);
           logger.debug( "EngineClientBean.attachOrDetachAsEventConsumer(): done attaching to source engine." );
        } finally {
            releaseEngineManagement( thisEngineManagement );
        }
    }



    /** 
     * Makes this bean's engine stop being an event consumer of the engine
     * of the given bean.
     * @param sourceEngineBean EngineClientBean, cannot be null
     * @param channels The channels to stop receiving events from.  Must be
     *            non-null and must contain no null elements.
     *              
     * @throws com.raldemex.EngineException
     *     Thrown if a parameter is invalid, either engine cannot be connected,
     *     or detaching fails.
     */
    @Override
    public void detachAsConsumerOfEngine(EngineClientBean sourceEngineBean,
            String[] channels) throws EngineException
    {
		assertNotOnDeliveryThread();
        logger.debug("EngineClientBean.detachAsConsumerOfEngine()");
        
        // Perform sanity checking on the parameters of this method.
        if (null == sourceEngineBean)
        {
            String msg = "eventSource cannot be null.";
            logger.warn("EngineClientBean.detachAsConsumerOfEngine() - " + msg);
            throw new EngineException(msg);
        }
        if (null == channels)
        {
            String msg = "channels parameter must be non-null.";
            logger.warn("EngineClientBean.detachAsConsumerOfEngine() - " + msg);
            throw new EngineException(msg);
        }
        checkArrayForNullElements(channels);
        
        // Now get the Engine Management interface of this engine.
        logger
                .debug("EngineClientBean.detachAsConsumerOfEngine(): connecting to this engine...");
        EngineManagement thisEngineManagement = getEngineManagement();
        try
        {
            logger
                    .debug("EngineClientBean.detachAsConsumerOfEngine(): connecting to source engine...");
            EngineManagement sourceEngineManagement;
            
            try {
                sourceEngineManagement = sourceEngineBean.getEngineManagement();
            } catch (EngineException e) {
                throw new EngineException("EngineClientBean.detachAsConsumerOfEngine() - failed to connect to source engine: " + e.getMessage(), e);
            } 
    
            try {
                logger
                        .debug("EngineClientBean.detachAsConsumerOfEngine(): detaching from source engine...");
                thisEngineManagement.detachAsEventConsumerFrom(
                        sourceEngineManagement, channels);
                logger
                        .debug("EngineClientBean.detachAsConsumerOfEngine(): detaching from source engine.");
            } finally {
                releaseEngineManagement( sourceEngineManagement );
            }
        } finally {
            releaseEngineManagement( thisEngineManagement );
        }
    }


    /** 
     * Makes this bean's engine stop being an event consumer of a remote engine.
     * @param sourceHost The host of the source engine
     * @param sourcePort The port of the source engine 
     * @param channels The channels to stop receiving events from.  Must be
     *            non-null and must contain no null elements.
     *              
     * @throws com.raldemex.EngineException
     *     Thrown if the channels are invalid, this engine cannot be connected,
     *     or detaching fails.
     */
    @Override
    public void detachAsConsumerOfEngine(String sourceHost, int sourcePort, String[] channels) throws EngineException {
        detachAsConsumerOfEngine(sourceHost, sourcePort, channels, false);
    }
    @Override
    public void detachAsConsumerOfEngine( String sourceHost, int sourcePort,
            String[] channels, boolean persistent) throws EngineException
    {
        assertNotOnDeliveryThread();
        logger.debug("EngineClientBean.detachAsConsumerOfEngine()");
        
        // Perform sanity checking on the parameters of this method.
        if (null == channels)
        {
            String msg = "channels parameter must be non-null.";
            logger.warn("EngineClientBean.detachAsConsumerOfEngine() - " + msg);
            throw new EngineException(msg);
        }
        checkArrayForNullElements(channels);

        logger
                .debug("EngineClientBean.detachAsConsumerOfEngine(): connecting to source engine...");
        EngineManagement thisEngineManagement = getEngineManagement();
            try {
                logger
                    .debug("EngineClientBean.detachAsConsumerOfEngine(): detaching from source engine...");
                thisEngineManagement.detachAsEventConsumerFrom( sourceHost, sourcePort, channels, persistent);
                logger
                    .debug("EngineClientBean.detachAsConsumerOfEngine(): detaching from source engine.");
            } finally {
                releaseEngineManagement( thisEngineManagement );
            }
    }
    

    /** 
	 * Sets the persistent receive connections of this bean's engine.
     * 
     * @param connections the persistent receive connections
     * @throws com.raldemex.EngineException 
     *
     * @see #getEngineManagement
	 */
    @Override
    public void setPersistentReceiveConnections(EngineConnection... connections)
            throws EngineException
    {
        assertNotOnDeliveryThread();
        EngineManagement thisEngineManagement = getEngineManagement();
        try {
            thisEngineManagement.setPersistentReceiveConnections(connections);
        } finally {
            releaseEngineManagement( thisEngineManagement );
        }
    }
    
    protected synchronized void setEngineInfo( EngineInfo newEngineInfo )
	{
		EngineInfo oldEngineInfo = this.engineInfo;
        this.engineInfo = newEngineInfo;

        // Fire the property changed event.
        firePropertyChangeListener( "engineInfo", oldEngineInfo, newEngineInfo );
	}
    
    /** 
     * Returns the local copy of EngineInfo that InspectPollingThread keeps
     * up to date.  It is null until the thread has inspected the engine, and
     * keeps its last value when polling fails.
     *
     * @return EngineInfo object filled with Raldemex Engine data 
     *                    as of the last inspection
     * @see #setEngineInfo
     * @see #startInspectPollingThread
     */
    @Override
    public EngineInfo getEngineInfo()
    {
        return engineInfo;
    }

    

    /** 
     * Starts a thread that polls the Raldemex Engine's status at the status
     * polling interval, updating the status property.
     * If the thread exists but is not running, it starts it.
     * 
     * @throws com.raldemex.EngineException
     *     Thrown if the <CODE>EngineClientBean</CODE> cannot connect to 
     *    an Raldemex Engine instance when calling this method.
     */
    @Override
    public void startStatusPollingThread() throws EngineException
    {
        // Use getEngineManagement() to force a connection here; we know we'll need one later
        getEngineManagement();
        if (logger.debugEnabled()) logger.debug( "EngineClientBean.startStatusPollingThread() - this: "+hashCode()+", waiting for synchronized lock on statusPollingThreadLock ..." );
        synchronized( statusPollingThreadLock )
        {
            if (logger.debugEnabled()) logger.debug( "EngineClientBean.startStatusPollingThread() - this: "+hashCode()+", in synchronized block ..." );
            if( statusPollingThread == null )
            {
                if (logger.debugEnabled()) logger.debug( "EngineClientBean.startStatusPollingThread() - creating new status poller thread..." );
                statusPollingThread = new StatusPollingThread( statusPollingInterval );
            }
    
            if( statusPollingThread != null && !statusPollingThread.isAlive())
            {
                if (logger.debugEnabled()) logger.debug( "EngineClientBean.startStatusPollingThread() - starting poller..." );
                statusPollingThread.start();
            }
            if (logger.debugEnabled()) logger.debug( "EngineClientBean.startStatusPollingThread() - this: "+hashCode()+", leaving synchronized block ..." );
        }
    }

    
    /**
     * Cancels the status polling thread, if there is one.  The next call to
     * startStatusPollingThread() creates a new one.  This does not
     * disconnect from the engine.
     * 
     * @see #startStatusPollingThread
     */
    @Override
    public void stopStatusPollingThread()
    {
        RaldemexThread threadToJoin = null;
        if (logger.debugEnabled()) logger.debug( "EngineClientBean.stopStatusPollingThread() - this: "+hashCode()+", waiting for synchronized lock on statusPollingThreadLock ..." );
        synchronized( statusPollingThreadLock )
        {
            if( statusPollingThread == null )
            {
                return;
            }

            if (logger.debugEnabled()) logger.debug( "EngineClientBean.stopStatusPollingThread() - this: "+hashCode()+", in synchronized block ..." );
            if (logger.debugEnabled()) logger.debug( "EngineClientBean.stopStatusPollingThread() - stopping poller..." );
            
            
            statusPollingThread.cancel();
    
            threadToJoin = statusPollingThread;
            statusPollingThread = null;
            if (logger.debugEnabled()) logger.debug( "EngineClientBean.stopStatusPollingThread() - this: "+hashCode()+", leaving synchronized block ..." );
        }
        threadJoinManager.registerCancelledThread(
                !Thread.holdsLock(this),
                new Thread[]{threadToJoin});
    }

    
    /**
     * Gets the engine's status now.
     *
     * @return  the remote engine status
     * 
     * @throws com.raldemex.EngineException
     *             Thrown if the bean cannot connect or getting the status fails.
     * @see com.raldemex.engine.EngineManagement#getStatus()
     * @see com.raldemex.engine.EngineStatus
     */
    @Override
    public EngineStatus getRemoteStatus() throws EngineException
    {
        EngineManagement tempEngineManagement = getEngineManagement();
        try
        {
            if( logger.debugEnabled() )
            {
                logger.debug( "EngineClientBean.getRemoteStatus() - calling getStatus()..." );
            }
            
            return tempEngineManagement.getStatus();
        }
        finally
        {
            releaseEngineManagement( tempEngineManagement );
        }
        
    }

    
    /** 
     * Sets the refresh period of the {@link #status} property of this class. 
     * 
     * @param newStatusPollingInterval milliseconds between status requests
	 */
    @Override
    public void setStatusPollingInterval( int newStatusPollingInterval )
    {
        int oldStatusPollingInterval = statusPollingInterval;
        
        statusPollingInterval = newStatusPollingInterval;
        synchronized( statusPollingThreadLock )
        {
            if( statusPollingThread != null )
            {
                statusPollingThread.setInterval( statusPollingInterval );
            }
        }

        // Fire the property changed event.
        firePropertyChangeListener( "statusPollingInterval", Integer.valueOf( oldStatusPollingInterval ), Integer.valueOf( statusPollingInterval ) );
    }
    

    /** 
     * @return The polling interval for Raldemex Engine status reports.
     */
    @Override
    public int getStatusPollingInterval()
    {
        return statusPollingInterval;
    }

    
    /** The EngineStatus object, as reported by the most recent call
    * to getStatus() by the statusPollingThread.
    */
    protected volatile EngineStatus status;

    
    protected final Object statusPollingThreadLock = new Object()
    {
    };

    /** A reference to the thread that polls the Raldemex Engine's getStatus()
     * method to keep the status object up to date.
     * @see #statusPollingInterval
     * @see #status
     * @see StatusPollingThread
     */
    protected StatusPollingThread statusPollingThread;

    
    protected synchronized void setStatus( EngineStatus newStatus )
    {
        EngineStatus oldStatus = this.status;
        
        this.status = newStatus;
        
        firePropertyChangeListener( "status", oldStatus, newStatus );
    }


    /** 
     * Returns the local copy of EngineStatus that StatusPollingThread keeps
     * up to date.  It is null until the thread has got the status, and
     * keeps its last value when polling fails.
     *
     * @return The EngineStatus object, as reported by the most recent call
     *                    to {@link com.raldemex.engine.EngineManagement#getStatus() getStatus},
     *                    or null if no polling has happened.
     * @see #setStatus
     */
    @Override
    public EngineStatus getStatus()
    {
        return status;
    }
    


    /* ********* EVENT COMMUNICATION ********* */

    /** Channels that the 'receive' consumer subscribes to. */
    @Deprecated
    protected String[] channels;
    /** Supplier the 'receive' consumer is connected to, or null. */
    @Deprecated
    protected EventSupplier eventSupplier;
    /** The most recently received events. */
    @Deprecated
    protected Event[] events;
    /**
     * disconnectSlow is stored by setReceiveEnabled() and reused when the bean reconnects the
     * receive consumer.
     */
    protected volatile boolean disconnectSlow;
    protected volatile boolean receiveEnabled;
    protected volatile boolean receiverConnected;
	
	
    protected void connectConsumerToSupplier( boolean disconnectSlow ) throws EngineException {
        if( logger.debugEnabled() )
        {
            logger.debug("EngineClientBean.connectConsumerToSupplier() - Entered");
        }
        EngineManagement engineManagement = tryGetEngineManagement();
        if (engineManagement == null) {
            String msg = "EngineClientBean.connectConsumerToSupplier() - Cannot register the 'receive' event consumer as bean is not connected.";
            logger.error(msg);
            throw new EngineException(msg);
        }
        try {
        
            try {
                disconnectConsumerFromSupplier(true);
            }
            catch (EngineException ee) {
                logger
                .warn("EngineClientBean.connectConsumerToSupplier() - Failed to diconnect an old 'receive' event consumer.");
            }
            
            try {
    
                if( logger.debugEnabled() )
                {
                    logger.debug( "EngineClientBean.connectConsumerToSupplier() - registering 'receive' consumer..." );
                }
                
                // A new ReceiveEventConsumer is registered on each connect; any earlier supplier
                // was disconnected just above.
                eventSupplier = engineManagement.connectEventConsumer(new ReceiveEventConsumer(), channels, disconnectSlow);
                
                if( logger.debugEnabled() ) {
                    logger.debug( "EngineClientBean.connectConsumerToSupplier() - supplier = " + eventSupplier);
                }
                
                setReceiverConnected(true);
            }
            catch( EngineException ee )
            {
                logger.error( "EngineClientBean.connectConsumerToSupplier() - Failed to register the 'receive' event consumer." );
                logger.warn( ee.toString() );
                throw ee;
            }
        } finally {
            releaseEngineManagement( engineManagement );
        }
        
    }
    
    protected void disconnectConsumerFromSupplier( boolean validConnection ) throws EngineException {
        
        if( eventSupplier != null ) {
            
            if (logger.debugEnabled()) logger.debug("EngineClientBean.disconnectConsumerFromSupplier() - disconnecting 'receive' consumer from supplier... (supplier = "+eventSupplier+"), validConnection: "+validConnection);
            
            try {
                eventSupplier.disconnect(validConnection);
                if (logger.debugEnabled()) {
                    logger.debug( "EngineClientBean.disconnectConsumerFromSupplier() - Done." );
                }

            } catch( EngineException ee ) {
                logger.warnWithDebugStackTrace( "EngineClientBean.disconnectConsumerFromSupplier() - FAILED to disconnect 'receive' consumer: ", ee );
                throw ee;
            } finally {
                // Either way, we lost the consumer's eventSupplier object.
                eventSupplier = null;
                setReceiverConnected( false );
            }
        }
    }
    
     
// SETTER/GETTERS 
////////////////////////////////////////////////

	/**
	 * Sets the current state for whether or not the client is connected
	 * to its Raldemex Engine, reconnecting or disconnecting the receiver and
	 * consumers and firing property change events on a transition.
	 *
	 * @param newBeanConnectedValue  The new value for the connected flag.
     * @param validConnection indicates whether disconnect is happening cleanly or due to a problem
	 */
	protected void setBeanConnected( boolean newBeanConnectedValue, boolean validConnection )
	{
		synchronized( this )
		{
	        if (logger.debugEnabled()) logger.debug( "EngineClientBean.setBeanConnected() - currentValue: "+isBeanConnected()+", newValue: "+newBeanConnectedValue+", validConnection: "+validConnection );
	        
	        // Compares with the current property value before it is updated below. Only a real
	        // transition reconnects or disconnects the receiver and the consumers, so repeated
	        // successful pings cost nothing.
	        boolean connectednessChanged = (newBeanConnectedValue != isBeanConnected());
	        
	        if( connectednessChanged ) {
	            // Once the shutdown hook has started it disconnects everything itself, so
	            // consumers are not touched here.
	            if( shuttingDown ) {
	                // disconnect already performed by shutdownHook
	            } else {
	                if( newBeanConnectedValue ) {
	                    reconnectReceiverAndAllConsumers();
	                } else {
	                    try {
	                        disconnectReceiverAndAllConsumers( validConnection );
	                    }
	                    catch( EngineException e ) {
	                        logger.warnWithDebugStackTrace( "EngineClientBean.setBeanConnected - failed to cleanly disconnect one or more consumers: ", e );
	                    }
	                }
	            }
	        }
	        
	        // If there's a change, fire a beanConnected change event.
	        if( newBeanConnectedValue != beanConnected )
	        {
	            Boolean oldBeanConnected = beanConnected ? Boolean.TRUE : Boolean.FALSE;
	            // Test-only delay, enabled by a system property, that widens the gap before the
	            // flag changes.
	            if (Boolean.getBoolean("com.raldemex.AP_DEFECT8763_2")) {
                    logger.info( "EngineClientBean.setBeanConnected(boolean, boolean) - sleeping, new value is "+this.beanConnected );
                    try{ Thread.sleep(200);}catch(InterruptedException e){}
                }   
	        
	            beanConnected = newBeanConnectedValue;

                logger.debug( "EngineClientBean.setBeanConnected(boolean, boolean) - new value for beanConnected property is "+beanConnected );

                firePropertyChangeListener( "beanConnected", oldBeanConnected, ( beanConnected ? Boolean.TRUE : Boolean.FALSE ) );
	        }
	        
	        // If there's a change, fire an allConsumersConnected change event.
	        if( connectednessChanged ) {
	            // Runs only after beanConnected has its new value, because the check starts from
	            // isBeanConnected().
	            checkAllConsumersConnected();
	        }
        
        }
	}

    protected void reconnectReceiverAndAllConsumers()
    {
        logger.debug("EngineClientBean.reconnectReceiverAndAllConsumers()");
        
        synchronized(this) {
            // The receive consumer is reconnected first, then each named consumer; a named
            // consumer that fails to connect does not stop the others. Failures are only logged.
            try {
                
                if( receiveEnabled ) {                    
                    // it doesn't make sense to attempt reconnect if the receiveEnabled flag isn't set
                    
                    logger.debug("EngineClientBean.reconnectReceiverAndAllConsumers() - requesting (re)connection of 'receive' event consumer");
                    connectConsumerToSupplier(disconnectSlow);
                }

                logger.debug("EngineClientBean.reconnectReceiverAndAllConsumers() - requesting (re)connection of any individual event consumers");
                ConsumerOperationsInterface[] consumers = getAllConsumers();
                for (ConsumerOperationsInterface consumer : consumers) {
                    try {
                        ((Consumer)consumer).connectConsumer();
                    }
                    catch( EngineException e ) {
                        logger.warnWithDebugStackTrace( "Error connecting/reconnecting consumer \""+consumer.getName()+"\": ", e );
                    }
                }
            }
            catch( EngineException e ) {
                logger.warnWithDebugStackTrace( "Error connecting/reconnecting a consumer/receiver: ", e );
            }
        }
    }
    

	/**
     * Enables or disables reception of events from the managed engine
     * through the "receive" consumer.  If the old and new values are
     * identical, the operation is ignored.
     *
	 * @param newReceiveEnabled  
     *    true to enable the (default) "receive" consumer, 
	 *	  false to disable it
     *
	 * @throws com.raldemex.EngineException
     *    Thrown if connecting or disconnecting the consumer fails.
	 */
	@Override
	public void setReceiveEnabled( boolean newReceiveEnabled ) throws EngineException
	{
       setReceiveEnabled( newReceiveEnabled, false ); 
	}

	/**
     * Enables or disables reception of events from the managed engine
     * through the "receive" consumer.  If the old and new values are
     * identical, only the disconnectSlow setting is stored.
     *
	 * @param newReceiveEnabled  
     *    true to enable the (default) "receive" consumer, 
	 *	  false to disable it
     * @param disconnectSlow 
	 *    whether to disconnect slow consumers
     *
	 * @throws com.raldemex.EngineException
     *    Thrown if connecting or disconnecting the consumer fails.
	 */
	@Override
	public void setReceiveEnabled( boolean newReceiveEnabled, boolean disconnectSlow ) throws EngineException
	{
		assertNotOnDeliveryThread();
		
	    synchronized( this )
		{
	        this.disconnectSlow = disconnectSlow;
	        
			if( receiveEnabled != newReceiveEnabled )
			{
				// Flipped before connecting and flipped back on failure, so a failed change leaves
				// the old value and fires no wrong state.
				receiveEnabled = !receiveEnabled;

	            try
	            {
	                // If we're currently connected, then (dis)connect the 'receive' consumer.
	                if( isBeanConnected() )
	                {
                        try
                        {
                            if( receiveEnabled )
                                connectConsumerToSupplier( disconnectSlow );
                            else
                                disconnectConsumerFromSupplier( true );
                        }
                        catch( EngineException ee )
                        {
                            logger.warn( "EngineClientBean.setReceiveEnabled() - EngineException while (dis)connecting consumer." );
                            if (logger.debugEnabled()) {
                                logger.debug( "EngineClientBean.setReceiveEnabled() - Root cause: "+ee.getRootCause().getMessage() );
                            }

                            // Revert the change.
                            receiveEnabled = !receiveEnabled;
                            throw ee;
                        }
	                }
	            }
	            finally
	            {
	                // Runs in finally and so fires even after a revert; old and new are then
	                // equal, which PropertyChangeSupport does not deliver.
	                firePropertyChangeListener( "receiveEnabled", ( receiveEnabled ? Boolean.FALSE : Boolean.TRUE ), ( receiveEnabled ? Boolean.TRUE : Boolean.FALSE ) );
	            }
			}
	    }
    }
    
	/**
     * @return
     *     true if the "receive" event consumer is enabled, false if not
	 */
	@Override
	public boolean isReceiveEnabled()
	{
		return receiveEnabled;
	}
	

	/**
	 * Sets the current state for whether or not the client's consumer
	 * is connected to an Raldemex Engine supplier.  
	 * A property change event is fired on a transition.
	 *
	 * @param newReceiverConnected  (boolean) The new value for the receiverConnected flag.
	 */
	protected void setReceiverConnected( boolean newReceiverConnected )
	{
		synchronized( this )
		{
			if( receiverConnected != newReceiverConnected )
	        {
				receiverConnected = !receiverConnected;
	
	            if (logger.debugEnabled()) {
	                logger.debug( "EngineClientBean.setReceiverConnected() - new value is: "+receiverConnected );
	            }
	
	            // Now fire the property changed event.
				firePropertyChangeListener( "receiverConnected", ( receiverConnected ? Boolean.FALSE : Boolean.TRUE ), ( receiverConnected ? Boolean.TRUE : Boolean.FALSE ) );
	        }
	    }
	}
	
	
	
	/**
     * @return
     *        true if this client's consumer is connected to an Raldemex Engine supplier,
     *						false if not
	 */
	@Override
	public boolean isReceiverConnected()
	{
	    return receiverConnected;
	}

    
	/** 
	 * Returns the list of channels that the "receive" consumer subscribes to.
	 * @return A String[] of channels that this object is subscribed to for receiving events from the Raldemex Engine 
	 */
    @Override
    public String[] getChannels()
    {
    	return channels;
    }
    
    
	/**
     * Sets the channels that the "receive" consumer subscribes to.  If the
     * bean is connected, the consumer is reconnected with the new channels.
	 *
	 * @param newChannelsValue 
     *     channels to be listened to for events from the Raldemex Engine
     *
     * @throws com.raldemex.EngineException
     *     Thrown if the channels are invalid or (re)connecting the consumer fails.
	 *
     * @see #getChannels
	 */
	@Override
	public void setChannels( String[] newChannelsValue ) throws EngineException
	{
		assertNotOnDeliveryThread();
		if( null == newChannelsValue )
		{
			throw new EngineException( "newChannelsValue parameter must be non-null." );
		}
        checkArrayForNullElements(newChannelsValue);
        
		synchronized( this ) 
		{
            // Avoid work if the two values are equivalent.
            if( !Arrays.equals(channels, newChannelsValue))
    		{
    			String[] oldChannels = channels;
    
    			// Manipulating this property requires that we be disconnected from send/receive for a while.
    			boolean wasConnected = receiveEnabled && isEngineManagementConnected();
    			// The receive consumer is always disconnected; it is reconnected only if the bean
    			// has an engine connection and receiving is enabled.
    			disconnectConsumerFromSupplier(true);
    
    			channels = newChannelsValue;
    			
    			if( wasConnected )
                {
    				connectConsumerToSupplier( disconnectSlow );
                }
    			
                // Fire the property changed event.
                firePropertyChangeListener( "channels", oldChannels, channels );
    		}
        }
	}

    
	/** 
     * Sets the reference to the most recently received events to
	 * the given argument and fires the "events" property change event.
	 *
	 * @param newEvents 
     *     The array of com.raldemex.event.Event Objects that are the list of received events
	 */
	protected void setEvents( Event[] newEvents )
	{
		// The old value is always passed as null, so PropertyChangeSupport fires every batch even
		// when the same array arrives twice.
		Event[] oldEvents = null;

		// Set the field.
		events = newEvents;

		// Now fire the property changed event.
		firePropertyChangeListener( "events", oldEvents, newEvents );
	}

    // ********* CONSUMER/SUPPLIER LISTENER **********************

    protected Map<String, ConsumerOperationsInterface> namedConsumerMap; 
    protected Map<String, ConsumerConnectedListener> namedConsumerConnectionListenerMap;
    protected Map<String,ConsumerOperationsInterface> activeNamedConsumerMap;
    
    /**
     * Updates the allConsumersConnected property when a named consumer's
     * connected state changes.
     */
    class ConsumerConnectedListener implements PropertyChangeListener {
        String consumerName;
        public ConsumerConnectedListener( String consumerName ) {
            this.consumerName = consumerName;
        }
        @Override
        public void propertyChange( PropertyChangeEvent evt ) {
            if( null != evt ) {
                // Assumes the consumerConnected events carry Boolean values, which
                // setConsumerConnected() always fires. A disconnect clears the flag at once; a
                // connect must recheck every consumer.
                boolean consumerConnected = ((Boolean)evt.getNewValue()).booleanValue();
                if (logger.debugEnabled()) {
                    logger.debug( "EngineClientBean$ConsumerConnectedListener.propertyChange() - consumer: "+consumerName+", new connected state: "+consumerConnected );
                }
                
                
                boolean oldValue = allConsumersConnected;
                
                if( !consumerConnected ) {
                    allConsumersConnected = false;
                    firePropertyChangeListener( "allConsumersConnected", oldValue, allConsumersConnected );
                } else {
                    allConsumersConnected = checkAllConsumersConnected();
                }
            }
        }
    }

    protected volatile boolean allConsumersConnected;
	
	class ReceiveEventConsumer implements DisconnectableEventConsumer
	{

		@Override
		public void sendEvents( Event[] events ) throws EngineException
		{
		    if( logger.infoEnabled() )
            {
				logger.info( "EngineClientBean$ReceiveEventConsumer.sendEvents() - [thread="+Thread.currentThread().getName()+"] Received event batch [timestamp = "+System.currentTimeMillis()+"]" );
            }
	
	
			setEvents( events );
        }
	
        @Override
        public void disconnect( String reason ) {
            logger.error( "EngineClientBean$ReceiveEventConsumer.disconnect() - Disconnected by the engine: "+reason );

            try
            {
                // Takes the bean lock to match other changes to eventSupplier.
                synchronized( EngineClientBean.this ) {
                    // Disconnect any event supplier we may have.
                    disconnectConsumerFromSupplier( true );
                }
            }
            catch( EngineException ee ) 
            { 
                logger.warn( "EngineClientBean$ReceiveEventConsumer.disconnect() - Failed to cleanly disconnect 'receive' consumer. Detail: "+ee.getMessage() ); 
            }

        }



	}

	
    /** 
     * Returns a boolean indicating whether or not <I><B>ALL</B></I> consumers 
     * are registered with the Raldemex Engine. If any fail, the value is 
     * <CODE>false</CODE>.
     *
     * @return
     *      true if <B><I>ALL</I></B> consumers are connected, false if any fail
     */
    @Override
    public boolean isAllConsumersConnected()
    {
        return allConsumersConnected;
    }

    
	/** 
	 * Determines whether the bean and all active named consumers are
	 * connected, and fires a property change event if the value changed.
     * 
	 * @return
     *      true if all defined consumers are connected to their suppliers,
	 *		<br>false if any are not.
	 */
	protected boolean checkAllConsumersConnected()
	{
	    logger.debug( "EngineClientBean.checkAllConsumersConnected()" );
        
	    // Set base case.
	    boolean allConnected = isBeanConnected();

        // Iterate through all of the active named consumers, checking each one's "connected" state.
	    if( allConnected )
	    {
    	    synchronized( namedConsumerMap )
            {
				for( ConsumerOperationsInterface c : activeNamedConsumerMap.values() ) {
                    if( !c.isConsumerConnected() ) {
    					allConnected = false;
    					break;
    			    }
				} 
	        }
	    }
	    
	    // Fire a property change event only if
        // the value actually changed between this 
        // call and the last call.
        boolean oldValue = allConsumersConnected;
        // The field is written on every call, even when nothing changed, so later callers see the
        // latest result.
        allConsumersConnected = allConnected;

	    // No event is fired while shutting down; firePropertyChangeListener() would suppress it
	    // anyway.
	    if( oldValue != allConnected && !shuttingDown) {
	        if( logger.debugEnabled() ) {
                logger.debug( "EngineClientBean.checkAllConsumersConnected() - value has changed. Firing PropertyChangeEvent and then returning new value: "+allConnected );
            }
            
	        firePropertyChangeListener( "allConsumersConnected", oldValue, allConsumersConnected );
		}

		return allConnected;
	}
    
    
    /**
     * Adds a named Consumer meant to listen to events sent on the 
     * given set of Raldemex channels.
     * <P>
     * An exception is thrown if a consumer with the same name already exists.
     * 
     * @param uniqueName
     *     A unique (String identifier for this Consumer.
	 * @param channels A (String) array subscribed to by this Named Consumer. Must be non-null
     *              and must contain no null elements.
     * @return The newly created Consumer.
     * @throws com.raldemex.EngineException
     *      Thrown if a parameter is invalid, the name is already used, or connecting fails.
     */
    @Override
    public ConsumerOperationsInterface addConsumer(String uniqueName, String... channels) throws EngineException
    {
    	return addConsumer(uniqueName, channels, false);
    }
    
    /**
     * Adds a named Consumer meant to listen to events sent on the 
     * given set of Raldemex channels.
     * <P>
     * An exception is thrown if a consumer with the same name already exists.
     *   
     * @param uniqueName
     *     A unique (String identifier for this Consumer.
	 * @param channels A (String) array subscribed to by this Named Consumer. Must be non-null
     *              and must contain no null elements.
     * @param disconnectSlow true if slow consumers are to be disconnected by the engine
     * @return The newly created Consumer.
     * @throws com.raldemex.EngineException
     *      Thrown if a parameter is invalid, the name is already used, or connecting fails.
     */
    @Override
    public ConsumerOperationsInterface addConsumer(String uniqueName, String[] channels, boolean disconnectSlow) throws EngineException
    {
    	// An environment variable AP_USEASYNC_CONSUMER, when present at all, makes consumers async
    	// by default.
    	return addConsumer(uniqueName, channels, disconnectSlow, System.getenv("AP_USEASYNC_CONSUMER")!=null);
    }
    
    
    /**
     * Adds a named Consumer meant to listen to events sent on the 
     * given set of Raldemex channels.  If the bean is connected, the consumer
     * is connected at once.
     * <P>
     * An exception is thrown if a consumer with the same name already exists.
     *   
     * @param uniqueName
     *     A unique (String identifier for this Consumer.
	 * @param channels A (String) array subscribed to by this Named Consumer. Must be non-null
     *              and must contain no null elements.
     * @param disconnectSlow true if slow consumers are to be disconnected by the engine
     * @param async true if events are to be delivered to the event listeners asynchronously
     * @return The newly created Consumer.
     * @throws com.raldemex.EngineException
     *      Thrown if a parameter is invalid, the name is already used, or connecting fails.
     */
    @Override
    public ConsumerOperationsInterface addConsumer(String uniqueName, String[] channels, boolean disconnectSlow, boolean async) throws EngineException
    {
    	assertNotOnDeliveryThread();
        
    	if (logger.debugEnabled())
        {
            logger.debug( "EngineClientBean.addConsumer() - uniqueName: \""+uniqueName+"\"" );
        }

        // Perform sanity check on the uniqueName parameter.
        if( null == uniqueName )
        {
            String msg = "uniqueName parameter must be non-null.";
            logger.warn( "EngineClientBean.addConsumer() - "+msg );
            throw new EngineException( msg );
        }

        // Checked before the channels, so a monitor-only bean rejects every consumer.
        if (monitorOnly) {
            String err = "Cannot connect receiver over a monitor-only Engine connection";
            logger.error("EngineClientBean.addConsumer() - Failed to connect consumer with uniqueName: \""+uniqueName+"\". Detail: "+err);
            throw new EngineException(err);            
        }
        
        // Perform sanity check on the channels parameter.
        if( null == channels )
        {
            String msg = "channels parameter must be non-null.";
            logger.warn( "EngineClientBean.addConsumer() - "+msg );
            throw new EngineException( msg );
        }
        checkArrayForNullElements(channels);
        
        ConsumerOperationsInterface namedConsumer = null;
        // namedConsumerMap's monitor also guards activeNamedConsumerMap and
        // namedConsumerConnectionListenerMap; all three must be changed together under it.
        synchronized( namedConsumerMap )
        {
            if( namedConsumerMap.containsKey( uniqueName ) )
            {
                String msg = "A consumer already exists with the requested uniqueName: \""+uniqueName+"\".";
                logger.warn( "EngineClientBean.addConsumer() - "+msg );
                throw new EngineException( msg );
            }

        
            namedConsumer = new Consumer( uniqueName, channels, disconnectSlow, async);

            ConsumerConnectedListener consumerConnectedListener = new ConsumerConnectedListener( uniqueName );
            namedConsumer.addPropertyChangeListener( "consumerConnected", consumerConnectedListener );

            
            namedConsumerMap.put( uniqueName, namedConsumer );
            namedConsumerConnectionListenerMap.put( uniqueName, consumerConnectedListener );
            
            if (logger.debugEnabled()) {            
                logger.debug( "EngineClientBean.addConsumer() - new Consumer added. uniqueName: \""+uniqueName+"\"." );
            }
        }
		
        if( null != namedConsumer )
        {
            try {
                // Connect the consumer now if the bean is connected.
                if( isEngineManagementConnected() )         // don't replace with isReceiverConnected() - less correct!
                {
                    try {
                        if (logger.debugEnabled())
                        {
                            logger.debug( "EngineClientBean.addConsumer() - connecting consumer with uniqueName: \""+uniqueName+"\"." );
                        }
                        ((Consumer)namedConsumer).connectConsumer();
                    }
                    catch( EngineException ee ) {
                        logger.warn( "EngineClientBean.addConsumer() - Failed to connect consumer with uniqueName: \""+uniqueName+"\". Exception will be rethrown after actionFailed(). Detail: "+ee.getMessage() );
                        
                        // Call actionFailed() to cause ConnectionPollingThread to re-verify connection to server.
                        actionFailed();
                        
                        // re-throw the exception
                        logger.debug( "EngineClientBean.addConsumer() - Rethrowing the EngineException." );
                        throw ee;
                    }
                }
            } finally {
                // Note that the consumer has been created but may remain in a disconnected state.
                synchronized( namedConsumerMap )
                {
                    // Registers the consumer as active only if it was not removed or replaced
                    // while connecting outside the lock. A consumer that failed to connect is
                    // still active, so allConsumersConnected stays false until it connects.
                    if (namedConsumerMap.get(uniqueName) == namedConsumer) // only if it has not been removed or replaced meanwhile
                    	 activeNamedConsumerMap.put( uniqueName, namedConsumer );
                }
                checkAllConsumersConnected();

            }

        }
		

        return namedConsumer;
    }
	
	/**
     * Gets a named consumer if it exists.
     * 
     * @param uniqueName
     *     A unique (String identifier for this Consumer.
     * @return
     *      The Consumer with the given uniqueName, or null if none exists.
     */
    @Override
    public ConsumerOperationsInterface getConsumer( String uniqueName )
    {
        if (logger.debugEnabled())
        {
            logger.debug( "EngineClientBean.getConsumer() - uniqueName: \""+uniqueName+"\"" );
        }

        // Perform sanity check on the uniqueName parameter.
        if( null == uniqueName )
        {
            logger.warn( "EngineClientBean.getConsumer() - uniqueName parameter must be non-null. Returning null." );
            return null;
        }

        
        ConsumerOperationsInterface coi;
        synchronized( namedConsumerMap )
        {
            coi = namedConsumerMap.get( uniqueName );
        }        
        return coi;
    }
    
	
	/**
     * Returns all named consumers.
     * 
     * @return
     *  An array including references to all consumers created.
	 */
    @Override
    public ConsumerOperationsInterface[] getAllConsumers()
    {
    	if (logger.debugEnabled())
        {
            logger.debug( "EngineClientBean.getAllConsumers()" );
        }

        ConsumerOperationsInterface[] namedConsumerArray=null;
        synchronized( namedConsumerMap )
        {
        	namedConsumerArray = namedConsumerMap.values().toArray(new ConsumerOperationsInterface[namedConsumerMap.size()]);
        }
        return namedConsumerArray;
    }
    
	
	
    /**
     * Removes a named consumer.  The consumer is disconnected and then
     * destroyed, which also removes all of its
     * com.raldemex.event.IEventListener instances.
     * 
     * @param uniqueName
     *     Name of the named consumer to be removed.
     * @throws com.raldemex.EngineException
     *     Thrown if disconnecting the consumer fails (it is destroyed anyway).
     */
    @Override
    public void removeConsumer( String uniqueName ) throws EngineException
    {
    	assertNotOnDeliveryThread();
    	if (logger.debugEnabled())
        {
            logger.debug( "EngineClientBean.removeConsumer() - uniqueName: \""+uniqueName+"\"" );
        }

        // Perform sanity check on the uniqueName parameter.
        if( null == uniqueName )
        {
            logger.warn( "EngineClientBean.removeConsumer() - uniqueName parameter must be non-null. No action." );
            return;
        }

        ConsumerOperationsInterface consumer;
        synchronized (namedConsumerMap)
        {
        	// A second remove of the same name finds null and does nothing.
        	consumer = namedConsumerMap.remove(uniqueName);
            activeNamedConsumerMap.remove(uniqueName);
            
            if (consumer != null) {
                ConsumerConnectedListener consumerConnectedListener= namedConsumerConnectionListenerMap.remove(uniqueName);
                consumer.removePropertyChangeListener( "consumerConnected", consumerConnectedListener );
            }
        }

        if( null != consumer )
        {
            try
            {
            	if( logger.debugEnabled() )
                {
            		logger.debug( "EngineClientBean.removeConsumer() - disconnecting consumer with uniqueName: \""+uniqueName+"\"" );
                }
                
                ((Consumer)consumer).disconnectConsumer(true);
            }
            catch( EngineException ee )
            {
                String msg = "Failed to disconnect consumer with uniqueName: \""+uniqueName+"\". Detail: "+ee.getMessage();
                logger.warn( "EngineClientBean.removeConsumer() - "+msg );
                throw ee;
            } finally {
            	// Either way it must not receive events any more.
            	((Consumer)consumer).destroy();
            }

        }
    }	 
	
	 
	/**
	 * Disconnects, destroys and removes all existing named Consumers.
	 */
	@Override
	public void removeAllConsumers() throws EngineException
	{
	    assertNotOnDeliveryThread();
	    if (logger.debugEnabled()) {
		    logger.debug( "EngineClientBean.removeAllConsumers()" );
        }
        
	    disconnectDestroyRemoveAllConsumers( true, true );
	}
	
	
    protected void disconnectReceiverAndAllConsumers( boolean validConnection ) throws EngineException {
        logger.debug("EngineClientBean.disconnectReceiverAndAllConsumers()");
        
        assertNotOnDeliveryThread();
        
        
        try {        
            logger.debug("EngineClientBean.disconnectReceiverAndAllConsumers() - requesting disconnection of 'receive' event consumer");
            
            disconnectConsumerFromSupplier(validConnection);        
        }
        catch( EngineException e ) {
            logger.debug( "Error disconnecting engine client receiver: ", e );
        }
        // Disconnects named consumers but keeps them registered, so
        // reconnectReceiverAndAllConsumers() can connect them again when the connection comes
        // back.
        disconnectDestroyRemoveAllConsumers(false, validConnection);
        logger.debug("EngineClientBean.disconnectReceiverAndAllConsumers() done");
    }
    /**
     * Disconnects all existing named Consumers.  If destroyAndRemoveConsumers
     * is true, each consumer is also destroyed and removed from the bean.
     * 
     * @param destroyAndRemoveConsumers whether to destroy and remove the consumers as well
     * @param validConnection indicates whether disconnect is happening cleanly or due to a problem
     * @throws com.raldemex.EngineException
     *     Thrown if one or more consumers failed to disconnect.
     */
    protected void disconnectDestroyRemoveAllConsumers( boolean destroyAndRemoveConsumers, boolean validConnection ) throws EngineException
    {
    	assertNotOnDeliveryThread();
    	if (logger.debugEnabled()) {
		    logger.debug( "EngineClientBean.disconnectDestroyRemoveAllConsumers(destroyAndRemoveConsumers="+destroyAndRemoveConsumers+", validConnection="+validConnection+")" );
        }
		
		// Assume success and record possible failures below.
        boolean failedToRemove = false;
        String ee_msgs = "";
        
        // Works on a snapshot array, so consumers can be removed from the maps during the loop.
        ConsumerOperationsInterface[] consumers = getAllConsumers();
        for (ConsumerOperationsInterface consumer : consumers) {
            String cname = consumer.getName();
            try {
                if (logger.debugEnabled())
                    logger.debug( "EngineClientBean.disconnectDestroyRemoveAllConsumers() - DISCONNECTING consumer with uniqueName: \""+cname+"\"" );

                ((Consumer)consumer).disconnectConsumer( validConnection );
            }
            catch( EngineException ee )
            {
                logger.warnWithDebugStackTrace( "EngineClientBean.disconnectDestroyRemoveAllConsumers() - Failed to disconnect individual consumer with uniqueName: \""+cname+"\"): ", ee );
                    
                // Keep a running tally of the failures and their messages.
                failedToRemove = true;
                // Collects one line per failing consumer, for example "a: msg\nb: msg\n", and
                // throws once after all of them have been tried.
                ee_msgs += cname+": "+ee.getMessage()+"\n"; 
            }
            finally {
                if (destroyAndRemoveConsumers) {
                    if (logger.debugEnabled()) 
                        logger.debug( "EngineClientBean.disconnectDestroyRemoveAllConsumers() - DESTROYING consumer with uniqueName: \""+cname+"\"" );
                    // Removed from the maps even if its disconnect failed, as it is destroyed.
                    synchronized( namedConsumerMap )
                    {
                        namedConsumerMap.remove(cname);
                        activeNamedConsumerMap.remove( cname);
                        namedConsumerConnectionListenerMap.remove(cname);
                    }
                    ((Consumer)consumer).destroy();
                }
            }
        }

        // Now, do we need to throw an exception? 
        if( failedToRemove )
        {
            throw new EngineException( "Problem with disconnecting consumers: "+ee_msgs );
        }

        if( destroyAndRemoveConsumers )
        {
            logger.debug( "EngineClientBean.disconnectDestroyRemoveAllConsumers() - REMOVING all consumers." );
        }
    }

    private final AtomicInteger asyncEventDeliveryThreadInstance = new AtomicInteger(0);
    
    private Object asyncMonitor = new Object();
    private ExecutorService asyncDeliveryService;
    private RaldemexThread asyncDeliveryThread;
    
    protected void submitToAsyncQueue(Runnable r) {
        synchronized(asyncMonitor) {
            if (asyncDeliveryService == null) {
                // One thread delivers every async batch, so batches reach listeners in the order
                // they were received.
                asyncDeliveryService = Executors.newFixedThreadPool(1, 
                        RaldemexThread.createThreadFactory(toString()+".AsyncEventDeliveryThread_", asyncEventDeliveryThreadInstance));               
                try {
                     // find out which thread the executor uses, so that it can be joined on disconnect
                     asyncDeliveryThread = (RaldemexThread) asyncDeliveryService.submit(new Callable<RaldemexThread>() { @Override public RaldemexThread call() throws Exception { return (RaldemexThread)Thread.currentThread(); } }).get();
                } catch (Exception e) {
                    // On failure the half-made executor is dropped so that the next submit tries
                    // again from scratch.
                    asyncDeliveryService.shutdown();
                    asyncDeliveryService = null;

                    ExceptionUtil.propagateException(e);
                }
                assert asyncDeliveryThread != null;
            }
            asyncDeliveryService.submit(r);
        }
    };
    private ThreadLocal<Boolean> thisThreadIsDeliveringEvents = new ThreadLocal<Boolean>();
    
	/** 
     * A named consumer that receives events on a set of channels and passes
     * them to its event listeners.
     */
    class Consumer implements ConsumerOperationsInterface
    {
		// Set on initialize - remains constant throughout lifetime of consumer
        protected final String name;
        protected final boolean disconnectSlow;
        protected final boolean async;
        
        // These fields may be changed.
        protected String[] consumerChannels;
	
	    // State
	    protected EventSupplier consumerEventSupplier;
	    protected boolean consumerConnected;
	
        protected final Set<IEventListener> eventListeners; 
        protected final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

	
        /**
         * Constructor for new Consumer objects. 
         *
         * @param uniqueName
         *  unique name of this consumer
         * @param channels
         *  channels to receive events from
         * @param disconnectSlow
         *  true if the engine is to disconnect this consumer when slow
         * @param async
         *  true if events are to be delivered to the listeners asynchronously
         */
        public Consumer(String uniqueName, String[] channels, boolean disconnectSlow, boolean async ) {
            if (logger.debugEnabled()) {
                logger.debug( "EngineClientBean$Consumer.<init> - Constructing new instance. (uniqueName: \""+uniqueName+"\")" );
            }
            
            this.name = uniqueName;
            consumerChannels = channels;
        
            eventListeners = Collections.synchronizedSet(new HashSet<IEventListener>());
                
            consumerEventSupplier = null;

            consumerConnected = false;
            this.disconnectSlow = disconnectSlow;
			this.async = async;
           
        }
        

        /** 
         * @return The unique name of this Consumer.
         */
        @Override
        public String getName() {
            return name;
        }
        
        /**
         * Sets a consumer's subscription to the specified String array
         * of event channels.  If the new and old values are identical,
         * the operation is ignored.  If the bean is connected, the consumer
         * is disconnected and reconnected with the new channels.
         *
         * @param newChannelsValue the array of channel(s) that 
         *  this object receives from.
         *
         * @throws com.raldemex.EngineException
     	 *		   Thrown if the channels are invalid or (re)connecting fails.
         */
        @Override
        public void setChannels( String[] newChannelsValue ) throws EngineException
        {
            if( null == newChannelsValue )
            {
                throw new EngineException( "newChannelsValue parameter must be non-null." );
            }
            checkArrayForNullElements( newChannelsValue );

            synchronized( this ) {
            // Avoid work if the two values are equivalent.
            if( !Arrays.equals(consumerChannels, newChannelsValue))
            {
        	       if( logger.debugEnabled() )
                {
                    logger.debug( "EngineClientBean$Consumer.setChannels() - Changing the set of subscribed channels. (uniqueName: \""+name+"\")" );
                }
                
                String[] oldChannels = consumerChannels;
                
                // Manipulating this property requires that we be disconnected for a while.
                boolean wasConnected = isEngineManagementConnected();
                disconnectConsumer(true);

                consumerChannels = newChannelsValue;

                if( wasConnected )
                {
                    connectConsumer();
                }
                
                // Fire the property changed event.
                propertyChangeSupport.firePropertyChange( "consumerChannels", oldChannels, consumerChannels );
            }
        }
        }
        
        
        /** 
         * @return The array of channels (String[]) received
         */
        @Override
        public String[] getChannels() {
            return consumerChannels;
        }

        

        /** 
         * Returns a boolean that indicates whether this Consumer
         * is registered with an Raldemex Engine supplier.
         *
         * @return
         *      true if this Consumer is connected to an Raldemex Engine supplier,
         *                    false otherwise.
         */
        @Override
        public boolean isConsumerConnected() {
            return consumerConnected;
        }
        
        protected void setConsumerConnected( boolean newConsumerConnected )
        {
            synchronized( this )
            {
                // Only work to do if the value is changing.
                if( consumerConnected != newConsumerConnected )
                {
                    consumerConnected = !consumerConnected;
    
                    if( logger.debugEnabled() ) {
                        logger.debug( "EngineClientBean$Consumer.setConsumerConnected() - (uniqueName: \""+name+"\") new value is: "+consumerConnected );
                    }
    
                    // Fire the property changed event.
                    propertyChangeSupport.firePropertyChange( "consumerConnected", ( consumerConnected ? Boolean.FALSE : Boolean.TRUE ), ( consumerConnected ? Boolean.TRUE : Boolean.FALSE ) );
                }
            }
        }


        /** 
         * Adds a new IEventListener object to this Consumer's list of
         * subscribed listeners.
         *
         * @param listener
         *     A com.raldemex.event.IEventListener to add to this Consumer's listener list.
         */
        @Override
        public void addEventListener( IEventListener listener ) {
	        if( null != listener ) {
	            eventListeners.add(listener);
	        }
	        else {
	            throw new NullPointerException( "EngineClientBean$Consumer.addEventListener() - The listener parameter must be non-null." );
	        }
        }
    
        /** 
         * Removes an IEventListener object from this Consumer's list of
         * subscribed listeners.
         *
         * @param listener
         *     A com.raldemex.event.IEventListener to remove from this Consumer's listener list.
         */
        @Override
        public void removeEventListener( IEventListener listener )
        {
            if( null != listener )
            {
                eventListeners.remove( listener );
            }
        }
	
        /** 
         * Returns an array of the com.raldemex.event.IEventListener instances currently
         * subscribed by this Consumer.
         *
         * @return
         *      A com.raldemex.event.IEventListener[] that contains the current set of listeners from this consumer.
         */
        @Override
        public IEventListener[] getEventListeners() {
            IEventListener[] listeners = null;

            synchronized(eventListeners) {
	            listeners = (IEventListener[]) eventListeners.toArray(new IEventListener[eventListeners.size()]);
	        }

            return listeners;
        }
	
        /** 
         * Removes all of this Named Consumer's com.raldemex.event.IEventListener instances.
         */
        @Override
        public void removeAllEventListeners() {
            eventListeners.clear();
        }
        
        @Override
        public void addPropertyChangeListener(PropertyChangeListener listener) {
            if( null != listener ) {
                propertyChangeSupport.addPropertyChangeListener(listener);
            } else {
                throw new NullPointerException( "EngineClientBean$Consumer.addPropertyChangeListener() - The listener parameter must be non-null." );
            }
        }
    
        @Override
        public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
            if( ( null == listener ) || ( null == propertyName ) ) {
                throw new NullPointerException( "EngineClientBean$Consumer.addPropertyChangeListener() - All parameters must be non-null." );
            }

            propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
        }
        
        @Override
        public void removePropertyChangeListener(PropertyChangeListener listener) {
            if( null != listener ) {
                propertyChangeSupport.removePropertyChangeListener(listener);
            }
        }
    
        @Override
        public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
            if( ( null != listener ) && ( null != propertyName ) ) {
                propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
            }
        }
    
    
	    /** 
	     * Registers this Consumer object with the underlying EngineManagement
	     * interface for its channels, first disconnecting any old registration.
         * 
	     * @throws com.raldemex.EngineException
	     *         Thrown if the bean is not connected or the
	     *         <CODE>connectEventConsumer()</CODE> call fails.
	     */
	    void connectConsumer() throws EngineException
	    {
	        if (logger.debugEnabled())
            {
	            logger.debug( "EngineClientBean$Consumer.connectConsumer() - Entered" );
	        }
		    // Does not create a connection. A consumer added while the bean is disconnected stays
		    // disconnected until setBeanConnected(true) reconnects all consumers.
		    EngineManagement engineManagement = tryGetEngineManagement();
		    if (engineManagement == null) {
		        String msg = "EngineClientBean$Consumer.connectConsumer() - Cannot register an event consumer as bean is not connected. (uniqueName: \""+name+"\")";
		        logger.error(msg);
		        setConsumerConnected(false);
		        throw new EngineException(msg);
		    }
		    try {
		    
	            // Disconnecting the old supplier and registering the new one happen under the
	            // consumer's own lock, so a concurrent setChannels() or disconnect cannot
	            // interleave with them.
	            synchronized (this) {
	                try {
	                    disconnectConsumer(true);
	                } catch (EngineException ee) {
	                    logger
	                        .warn("EngineClientBean$Consumer.connectConsumer() - Failed to disconnect an old event consumer. (uniqueName: \""+name+"\")");
	                }
	                try {
	                    if (logger.debugEnabled()) {
	                        logger.debug( "EngineClientBean$Consumer.connectConsumer() - registering consumer (uniqueName: \""+name+"\") ..." );
	                    }
	    
	                    consumerEventSupplier = engineManagement
	                        .connectEventConsumer(new ConsumerEventConsumer(),
	                                consumerChannels, disconnectSlow);
	                    if (logger.debugEnabled()) {
	                        logger.debug( "EngineClientBean$Consumer.connectConsumer() - supplier = " + consumerEventSupplier );
	                    }                   
	                    setConsumerConnected(true);
	                } catch (EngineException ee) {
	                    logger
	                        .error("EngineClientBean$Consumer.connectConsumer() - Failed to register an event consumer. (uniqueName: \""+name+"\")");
	                        logger.warn(ee.toString());
	                        setConsumerConnected(false);
	                        throw ee;
	                }
	            }
		    } finally {                
		        releaseEngineManagement( engineManagement );
		    }
		   
	    }
	    
	    /** 
	     * Disconnects this Consumer from its event supplier, if it has one.
         * 
         * @param validConnection indicates whether disconnect is happening cleanly or due to a problem
	     * @throws com.raldemex.EngineException
	     *         Thrown if disconnecting from the supplier fails.
	     */
        void disconnectConsumer(boolean validConnection) throws EngineException
	    {
            synchronized (this) {
		        if( null != consumerEventSupplier )
		        {
		            if( logger.debugEnabled() )
		            {
	                    logger.debug( "EngineClientBean$Consumer.disconnectConsumer() - disconnecting consumer (uniqueName: \""+name+"\") from supplier... (supplier = "+consumerEventSupplier+")" );
		            }
	                
			        try
			        {
                        consumerEventSupplier.disconnect(validConnection);
	                
                        if( logger.debugEnabled() )
			            {
                            logger.debug( "EngineClientBean$Consumer.disconnectConsumer() - Done." );
			            }
                    }
			        catch( EngineException ee )
			        {
                        logger.warn( "EngineClientBean$Consumer.disconnectConsumer() - FAILED to disconnect consumer. (uniqueName: \""+name+"\")" );
				        throw ee;
			        } finally {
			            // Either way, we lost the consumer's eventSupplier object.
			            consumerEventSupplier = null;
		                setConsumerConnected( false );
		            }
		        } // END if consumer is registered with an event supplier
		    } // END synchronized
	    } // END disconnectConsumer()
	    

	    /**
	     * Called when removing the Consumer: removes all event and property
	     * change listeners, disconnects, and clears the channels.
	     */
	    void destroy() {
            if (logger.debugEnabled()) {
		        logger.debug( "EngineClientBean$Consumer.destroy() - destroying this instance. (uniqueName: \""+name+"\")" );
	        }
		        
    	    this.removeAllEventListeners();
    	    
    	    PropertyChangeListener[] listeners = propertyChangeSupport.getPropertyChangeListeners();
            for (int l=0; l<listeners.length; l++) {
                // Listeners added for one property come back wrapped in a proxy and must be
                // removed under that property name; a plain remove would not find them.
                if (listeners[l] instanceof PropertyChangeListenerProxy) {
                    PropertyChangeListenerProxy proxy = (PropertyChangeListenerProxy)listeners[l];
                    propertyChangeSupport.removePropertyChangeListener(proxy.getPropertyName(), proxy);
                } else {
                    propertyChangeSupport.removePropertyChangeListener(listeners[l]);
	            }
	        }
	
            // One (last) disconnect.
            try {                
                disconnectConsumer(true);
            } catch (EngineException e) {
    	        logger.warn("EngineClientBean$Consumer.destroy() - Failed to disconnect consumer - ignoring. (uniqueName: \""+name+"\")");                    
            }

            // After destroy() the channels are null; the consumer must not be connected again.
            this.consumerChannels = null;
    	
        }
	    
	
        
        /**
         * Passes the given events to each of this Consumer's event listeners.
         * 
         * @param events
         *     The events received from the engine.
         */    
        void deliverEvents(Event[] events) {
            if (logger.debugEnabled())
            {
                logger.debug( "EngineClientBean$Consumer.deliverEvents() -  consumerName = \""+getName()+"\", number of events = "+events.length );
            }    
    
            // Iterates over a copy, so listeners may add or remove listeners while handling
            // events.
            IEventListener[] listeners = getEventListeners();
            for (int l=0; l<listeners.length; l++) {
                listeners[l].handleEvents(events);
            }
        }

        
        /**
         * The event consumer registered with the engine on behalf of this
         * named Consumer; it delivers the events directly or through the
         * async queue.
         **/
        class ConsumerEventConsumer implements DisconnectableEventConsumer
        {
            private final String channelsString;
            
            public ConsumerEventConsumer()
            {
                // Build a string of the channels this consumer listens to, for logging.
                String[] channelsArray = getChannels();
                StringBuffer buf = new StringBuffer();
                for( int i=0; i<channelsArray.length; i++ )
                {
                    buf.append(channelsArray[i]);
                    if( i < channelsArray.length-1 )
                        buf.append(", ");
                }
                channelsString = buf.toString();
            }
            
            @Override
            public void sendEvents(final Event[] events) throws EngineException
            {
                if( logger.debugEnabled() )
                {
                    logger.debug( "EngineClientBean$Consumer$ConsumerEventConsumer.sendEvents() - Received event batch [timestamp = "+System.currentTimeMillis()+"], consumerName = \""+Consumer.this.getName()+"\", channel(s)=\""+channelsString+"\", number of events = "+events.length );
                }    

                if( async ) {
                    submitToAsyncQueue(new Runnable() {
                        @Override
                        public void run() {
                            deliverEvents(events);
                        }                    
                    });
                } else {
                    // Marks this thread as delivering so that assertNotOnDeliveryThread() can spot
                    // a listener calling back into the bean.
                    thisThreadIsDeliveringEvents.set(Boolean.TRUE);
                    deliverEvents(events);
                    // Cleared only after a normal return; if a listener throws, the marker stays
                    // set on this thread.
                    thisThreadIsDeliveringEvents.set(null);
                }
                
           } 

            
            @Override
            public void disconnect( String reason ) 
            { 
                logger.error( "EngineClientBean$Consumer$ConsumerEventConsumer.disconnect() - (uniqueName: \""+Consumer.this.getName()+"\") Disconnected by the engine: "+reason );
        
                // Disconnect this consumer from the supplier.
                try
                {
                    disconnectConsumer( true );
                }
                catch( EngineException ee ) 
                { 
                    logger.warn( "EngineClientBean$Consumer$ConsumerEventConsumer.disconnect() - Failed to cleanly disconnect named consumer. (uniqueName: \""+Consumer.this.getName()+"\"). Detail: "+ee.getMessage() ); 
                }

            }

        } // END INNER CLASS ConsumerEventConsumer

    } // END INNER CLASS Consumer

}// end class
