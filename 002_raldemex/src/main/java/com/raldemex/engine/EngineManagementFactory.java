package com.raldemex.engine;

import com.raldemex.EngineException;
import com.raldemex.net.ConnectionConstants;
import com.raldemex.util.ExceptionUtil;
import com.raldemex.util.Logger;

import java.applet.Applet;
import java.lang.reflect.Constructor;

/**
 * Factory class for creating a connection to an Raldemex engine.
 */
public class EngineManagementFactory implements ConnectionConstants
{
    //logger
    protected static final Logger s_logger =
        Logger.getLogger(EngineManagementFactory.class);

    //Cached implementation class constructors
    protected static Constructor<? extends EngineManagement> s_corba_constructor = null;
    /**
     * Cached separately from s_corba_constructor because the applet path looks up a different
     * constructor signature (host, Integer port, process name, Applet) on the same implementation
     * class.
     */
    protected static Constructor<? extends EngineManagement> s_corba_applet_constructor = null;

    /**
     * Private constructor: the factory is used only through its static methods and is never
     * instantiated.
     */
    private EngineManagementFactory() {}

    /**
     * Create an engine management object for the host and port specified
     *   The method uses the TCP protocol.
     *
     * @param host Name of the host to connect to.
     * @param port Port on which to connect to the engine on the host.
     * @return The instance of {@link com.raldemex.engine.EngineManagement} that
     *   represents the engine.
     * @throws EngineException If there is any initialization exception
     */
    public static EngineManagement connectToEngine(String host, int port) throws EngineException
    {
        // A fixed process name is used when the caller supplies none; all the TCP overloads end in
        // the seven-argument connectToEngineViaTCP.
        return connectToEngineViaTCP(host, port, "Default Process Name");
    }

    /**
     * Create an engine management object for the host and port specified
     *   The method uses the TCP protocol.
     *
     * @param host Name of the host to connect to.
     * @param port Port on which to connect to the engine on the host.
     * @param processName Name of the process that will act as the TCP
     *    "connectee".
     * @return The instance of {@link com.raldemex.engine.EngineManagement} that
     *   represents the engine.
     * @throws EngineException If there is any initialization exception
     */
    public static EngineManagement connectToEngine(String host, int port,
            String processName) throws EngineException
    {
        return connectToEngineViaTCP(host, port, processName);
    }

    /**
     * Create an engine management receive-only engine management object for
     * the host and port specified.
     * In receive-only mode it is not allowed to publish events on the engine
     * management object.
     *
     * @param host Name of the host to connect to.
     * @param port Port on which to connect to the engine on the host.
     * @param processName Name of the process that will act as the TCP
     *    "connectee".
     * @return The instance of {@link com.raldemex.engine.EngineManagement} that
     *   represents the engine.
     * @throws EngineException If there is any initialization exception
     */
    public static EngineManagement connectToEngineReceiveOnly(String host, int port,
            String processName) throws EngineException
    {
        // receiveOnly is true and monitorOnly false; args and applet are null, so the non-applet
        // constructor is used.
        return connectToEngineViaTCP(host, port, processName, null, null, true, false);
    }

    /**
     * Create an monitor-only engine management object for the host and port specified.
     * In monitor-only mode processes defined in the connected engine are declared as non-instantiable.
     *
     * @param host Name of the host to connect to.
     * @param port Port on which to connect to the engine on the host.
     * @param processName Name of the process that will act as the TCP
     *    "connectee".
     * @return The instance of {@link com.raldemex.engine.EngineManagement} that
     *   represents the engine.
     * @throws EngineException If there is any initialization exception
     */
    public static EngineManagement connectToEngineMonitorOnly(String host, int port,
            String processName) throws EngineException
    {
        // monitorOnly is true and receiveOnly false; args and applet are null, so the non-applet
        // constructor is used.
        return connectToEngineViaTCP(host, port, processName, null, null, false, true);
    }

    /**
     * Create an engine management object for the host and port specified.
     *   The method uses the TCP protocol.
     *
     * @param host Name of the host to connect to.
     * @param port Port on which to connect to the engine on the host.
     * @param applicationName Name of the application to pass to the server.
     * @param args Command line arguments to pass to the server.
     * @return The instance of {@link com.raldemex.engine.EngineManagement} that
     *   represents the engine.
     * @throws EngineException If there is any initialization exception
     */
    public static EngineManagement connectToEngine(
            String host, int port, String applicationName, String[] args)
        throws EngineException
    {
        return connectToEngineViaTCP(host, port, applicationName, args);
    }

    /**
     * Create an engine management object for the host and port specified.
     *   The method uses the TCP protocol.
     *
     * @param host Name of the host to connect to.
     * @param port Port on which to connect to the engine on the host.
     * @param applicationName Name of the application to pass to the server.
     * @param applet The applet to use for applet security.
     * @return The instance of {@link com.raldemex.engine.EngineManagement}
     *    that represents the engine.
     * @throws EngineException If there is any initialization exception
     */
    public static EngineManagement connectToEngine(
            String host, int port, String applicationName, Applet applet)
        throws EngineException
    {
        return connectToEngineViaTCP(host, port, applicationName, applet);
    }

    private static EngineManagement connectToEngineViaTCP(
            String host, int port, String processName) throws EngineException
    {
        return connectToEngineViaTCP(host, port, processName, null, null, false, false);
    }

    private static EngineManagement connectToEngineViaTCP(
            String host, int port, String processName, String[] args)
        throws EngineException
    {
        return connectToEngineViaTCP(host, port, processName, args, null, false, false);
    }

    private static EngineManagement connectToEngineViaTCP(
            String host, int port, String processName, Applet applet)
        throws EngineException
    {
        // A null applet is rejected here because the shared method would treat null as "no applet"
        // and silently fall back to the plain TCP constructor.
        if (applet == null) {
            s_logger.error("EngineManagementFactory.connectToEngineViaTCP(host, port, applet) - the applet param was null - this is not allowed.");
            throw new EngineException(
                    "EngineManagementFactory.connectToEngineViaTCP(host, port, applet) - " +
                    "the applet param was null - this is not allowed.");
        }

        return connectToEngineViaTCP(host, port, processName, null, applet, false, false);
    }

    /*
     * The implementation class is loaded and constructed by reflection.
     */
    @SuppressWarnings("unchecked")
	protected static EngineManagement connectToEngineViaTCP(
            String host, int port, String processName, String[] args, Applet applet, boolean receiveOnly, boolean monitorOnly)
        throws EngineException
    {
        // Construct a correlator manager using TCP.
        EngineManagement manager = null;
        // A null applet selects the constructor taking args and the receiveOnly and monitorOnly
        // flags; the applet path takes neither, so those values are not passed there.
        if (applet == null) {
            try {
                // Look up the constructor once and cache it.
                synchronized (EngineManagementFactory.class) {
                    // constructor not found, obtain it
                    if (s_corba_constructor == null) {
                        // The class is loaded by name at run time, so this package has no
                        // compile-time dependency on it; a missing class shows up here as
                        // ClassNotFoundException.
                        Class<? extends EngineManagement> managerClass = (Class<? extends EngineManagement>)Class
                                .forName("com.raldemex.correlator.corba.CorrelatorManagement_TCP");
                        // The signature has to match exactly: port is passed as Integer, not int,
                        // while the two flags are primitive booleans (Boolean.TYPE).
                        s_corba_constructor = managerClass.getConstructor(new Class[] { String.class,
                                Integer.class, String.class, String[].class, Boolean.TYPE, Boolean.TYPE });
                    }
                }
                // Construction runs outside the lock; only the one-time lookup and caching of the
                // constructor is synchronized.
                manager = (EngineManagement) s_corba_constructor.newInstance(new Object[] {host, new Integer(port),
                        processName, args, new Boolean(receiveOnly), new Boolean(monitorOnly) });
            }
           catch (Exception e) {
                // Any failure inside the constructor reaches here wrapped by reflection; the root
                // Raldemex cause, when one is found, is added to both the log line and the thrown
                // message.
                String extraMsg = "";
                Throwable rootRaldemexThrowable = ExceptionUtil.getRootRaldemexCause(e);
                if (null != rootRaldemexThrowable) {
                    extraMsg = " Root raldemex exception: " + rootRaldemexThrowable;
                }
                s_logger.warn("EngineManagementFactory.connectToEngineViaTCP() - Failed to create an instance of CorrelatorManagement_TCP - see previous errors." + extraMsg);
                throw new EngineException("EngineManagementFactory.connectToEngineViaTCP() - Failed to create an instance of CorrelatorManagement_TCP - see wrapped Exception." + extraMsg, e);
            } catch (Error e) {
                // Errors are logged at fatal level and then rethrown unchanged rather than wrapped
                // in EngineException.
                s_logger.fatal("EngineManagementFactory.connectToEngineViaTCP() - caught Error (not Exception), will re-throw " + e.getMessage());
                throw e;
            }
        }
        else {
            // Applet variant
            try {
                // Same lazy, class-locked caching as the non-applet branch, but with its own
                // field, so the two signatures never overwrite each other.
                synchronized (EngineManagementFactory.class) {
                    if (s_corba_applet_constructor == null) {
                        Class<? extends EngineManagement> managerClass = (Class<? extends EngineManagement>)Class
                                .forName("com.raldemex.correlator.corba.CorrelatorManagement_TCP");
                        s_corba_applet_constructor = managerClass.getConstructor(new Class[] { String.class,
                                Integer.class, String.class, Applet.class });
                    }
                }
                manager = (EngineManagement) s_corba_applet_constructor.newInstance(new Object[] {host, new Integer(
                        port), processName, applet });
            }
            catch (Exception e) {
                String extraMsg = "";
                Throwable rootRaldemexThrowable = ExceptionUtil.getRootRaldemexCause(e);
                if (null != rootRaldemexThrowable) {
                    extraMsg = " Root raldemex exception: " + rootRaldemexThrowable;
                }
                s_logger.warn("EngineManagementFactory.connectToEngineViaTCP() - Failed to create an instance of CorrelatorManagement_TCP." + extraMsg);
                throw new EngineException("EngineManagementFactory.connectToEngineViaTCP() - Failed to create an instance of CorrelatorManagement_TCP - see previous errors." + extraMsg, e);
            } catch (Error e) {
                s_logger.fatal("EngineManagementFactory.connectToEngineViaTCP() - caught Error (not Exception), will re-throw " + e.getMessage());
                throw e;
            }
        }
        // manager is never null here: every failure path above throws.
        return manager;
    }
}
