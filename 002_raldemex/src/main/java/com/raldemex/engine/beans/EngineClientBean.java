package com.raldemex.engine.beans;

import com.raldemex.EngineException;
import com.raldemex.engine.EngineConnection;
import com.raldemex.engine.EngineInfo;
import com.raldemex.engine.EngineManagement;
import com.raldemex.engine.EngineStatus;
import com.raldemex.engine.MonitorScript;
import com.raldemex.engine.beans.interfaces.ConsumerOperationsInterface;
import com.raldemex.engine.beans.interfaces.EngineClientInterface;
import com.raldemex.engine.beans.interfaces.RouterClientInterface;
import com.raldemex.event.DisconnectableEventConsumer;
import com.raldemex.event.Event;
import com.raldemex.event.EventReader;
import com.raldemex.event.EventSupplier;
import com.raldemex.event.IEventListener;
import com.raldemex.util.CompoundException;
import com.raldemex.util.I18N;
import com.raldemex.util.Logger;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * This class provides a consumer and Java management interface to an engine,
 * providing event consumption and sending, application injection and deletion
 * and engine status.
 * <p>
 * 
 * These examples demonstrate uses of this bean, but many more are possible.
 * <ol>
 * <li>Provide access to an engine's admin interface</li>
 * <li>Run as a standalone client, sending and injection events and applications
 * from files.</li>
 * <li>Used to hook up with listener objects, such as custom JFC swing
 * components. These components can display real-time results of what the engine
 * is doing, for example, in a table, or in a graph.</li>
 * </ol>
 */
public class EngineClientBean extends AbstractEngineClientBean implements EngineClientInterface, RouterClientInterface {

    /**
     * Volatile, so a cancel request from another thread is seen by the read loops without locking.
     */
    protected volatile boolean cancelDeleteFileRead;
    protected volatile boolean cancelInjectFileRead;
    protected volatile boolean cancelSendFileRead;

    // Thread used to poll for engine inspection info
    private static volatile long inspectPollingThreadId;
    protected int inspectPollingInterval;
    protected InspectPollingThread inspectPollingThread;
    protected Boolean inspectPollingThreadLock;

    /**
     * Volatile, so getEngineInfo can read it without the bean lock that setEngineInfo takes.
     */
    protected volatile EngineInfo engineInfo;

    // Thread used to poll for engine watstatus info
    private static volatile long statusPollingThreadId;
    protected int statusPollingInterval;
    protected volatile EngineStatus status;
    protected StatusPollingThread statusPollingThread;
    protected final Object statusPollingThreadLock = new Object();

    // Used to register multiple channel subscriptions
    protected String[] channels;
    protected EventSupplier eventSupplier;
    /**
     * Volatile, because setReceiveEnabled writes it under the bean lock while isReceiveEnabled
     * reads it without one.
     */
    protected volatile boolean receiveEnabled;
    protected volatile boolean receiverConnected;
    protected Event[] events;

    /**
     * Individual named consumers, indexed by their unique name.
     */
    protected Map<String, ConsumerOperationsInterface> namedConsumerMap;
    /**
     * Keyed by the same names as namedConsumerMap and changed only under the namedConsumerMap
     * lock.
     */
    protected Map<String, ConsumerConnectedListener> namedConsumerConnectionListenerMap;
    protected boolean allConsumersConnected;

    /**
     * Single-threaded executor used to deliver events asynchronously to async consumers;
     * it is shared by all beans connected to the same remote component.
     */
    protected ExecutorService asyncExecutorService;
    /**
     * Non-null only while this thread is running synchronous listener callbacks for a consumer.
     * assertNotOnDeliveryThread reads it to detect calls back into the bean from inside a
     * listener.
     */
    protected ThreadLocal<Boolean> thisThreadIsDeliveringEvents = new ThreadLocal<Boolean>();
    /**
     * Set from the engine in connect(). It is -1 before the first connect, or if that lookup
     * throws, so beans in either state all share the -1 executor entry.
     */
    protected long myId = -1;
    /**
     * Guards asyncExecutorService. It is always taken before the static asyncExecutors monitor.
     */
    protected Object asyncMonitor = new Object();
    /**
     * Static and keyed by the remote physical component id, so all bean instances in the JVM that
     * talk to one component share an executor. Both maps are guarded by synchronizing on
     * asyncExecutors.
     */
    protected static Map<Long, ExecutorService> asyncExecutors = new HashMap<Long, ExecutorService>();
    /**
     * Number of beans holding the executor stored under the same key in asyncExecutors. The two
     * maps are always updated together.
     */
    protected static Map<Long, Integer> asyncExecutorsRefCount = new HashMap<Long, Integer>();

    /**
     * Remembered from the last setReceiveEnabled call and reused whenever the receive consumer
     * reconnects.
     */
    protected volatile boolean disconnectSlow;

    /**
     * Thread used for periodically requesting engine snapshots
     */
    private static volatile long periodicDumpThreadId = 0;
    protected volatile int periodicDumpInterval;
    protected PeriodicDumpThread periodicDumpThread;
    protected final Object periodicDumpThreadLock = new Object();
    protected volatile String periodicDumpFilename;

    private Logger logger = Logger.getLogger(EngineClientBean.class);

    /**
     * Create a new EngineClientBean.
     */
    public EngineClientBean() {
        super();

        if (logger.debugEnabled())
            logger.debug("EngineClientBean.<init> - in constructor.");

        // Initialize
        this.init();
    } // end constructor()

    protected void init() {
        if (logger.debugEnabled())
            logger.debug("EngineClientBean.init() - entered.");

        // Initialize the cancel file read flag
        this.cancelDeleteFileRead = false;
        this.cancelInjectFileRead = false;
        this.cancelSendFileRead = false;

        // Set up the inspection polling thread
        this.inspectPollingInterval = 10000;
        this.inspectPollingThread = null;
        // Stop and start synchronize on this object, so it must be assigned before either can run.
        this.inspectPollingThreadLock = new Boolean(false);

        // No inspection info until the first poll
        this.engineInfo = null;

        // Set up the watstatus polling thread
        this.statusPollingInterval = 1000;
        this.statusPollingThread = null;
        this.status = null;

        // Set up the event receiving etc
        this.channels = DEFAULT_CHANNELS;
        this.receiveEnabled = false;
        this.eventSupplier = null;
        this.events = null; // default to null array

        // Set up consumer maps
        namedConsumerMap = new HashMap<String, ConsumerOperationsInterface>();
        namedConsumerConnectionListenerMap = new HashMap<String, ConsumerConnectedListener>();
        // True while no consumers exist. addConsumer turns it false until the new consumer
        // connects.
        this.allConsumersConnected = true; // no consumers at start-up, we assume these are all 'connected' at init; any subsequent addConsumers will false this until they get connected

        // Initialize the periodic thread interval
        this.periodicDumpInterval = 600000;
        this.periodicDumpThread = null;
        this.periodicDumpFilename = null;

        if (logger.debugEnabled())
            logger.debug("EngineClientBean.init() - complete.\n");
    } // end init()

    /**
     * Warns (or throws, if the system property com.raldemex.engine.beans.ThrowOnReentry is set)
     * when called from a thread that is currently delivering events to a synchronous consumer.
     */
    protected void assertNotOnDeliveryThread() {
        // Only synchronous consumers set the flag, so calls from async listeners or from any other
        // thread pass straight through.
        if (thisThreadIsDeliveringEvents.get() != null) {
            // Throwing is opt-in through a JVM system property. By default re-entry is only logged
            // and the call goes ahead.
            if (Boolean.getBoolean("com.raldemex.engine.beans.ThrowOnReentry")) {
                throw new IllegalStateException("Cannot call engine client bean methods while receiving an event from the bean - use an async consumer");
            }
            logger.warn("Cannot call engine client bean methods while receiving an event from the bean - use an async consumer");
        }
    }

    @Override
    protected void shutdownHookDelegate() {
        if (logger.debugEnabled()) logger.debug("EngineClientBean.shutdownHookDelegate() - Entered...");

        // Disconnect the inspection poller...
        if (logger.debugEnabled()) logger.debug("EngineClientBean.shutdownHookDelegate() - Stopping inspection poller...");
        try {
            // Every stage is wrapped, so one failure cannot stop the remaining shutdown steps.
            // Pollers stop first, so none polls a connection that is being closed.
            stopInspectPollingThread();
            inspectPollingThread = null;
        } catch (Throwable t) {
            logger.warn("EngineClientBean.shutdownHookDelegate() - trapped an exception while stopping inspection poller.", t);
        }

        // Disconnect the watstatus poller...
        if (logger.debugEnabled()) logger.debug("EngineClientBean.shutdownHookDelegate() - Stopping watch status poller...");
        try {
            stopStatusPollingThread();
        } catch (Throwable t) {
            logger.warn("EngineClientBean.shutdownHookDelegate() - trapped an exception while stopping watch status poller.", t);
        }

        // Disconnect the periodicdump poller...
        if (logger.debugEnabled()) logger.debug("EngineClientBean.shutdownHookDelegate() - Stopping any periodic dump thread...");
        try {
            stopPeriodicDumpThread();
        } catch (Throwable t) {
            logger.warn("EngineClientBean.shutdownHookDelegate() - trapped an exception while stopping periodic dump thread.", t);
        }

        // Disconnect and remove any named consumers
        if (logger.debugEnabled()) logger.debug("EngineClientBean.shutdownHookDelegate() - Disconnecting and removing all named consumers...");
        try {
            // Consumers are removed, not just disconnected, so a shutdown leaves no registered
            // consumers.
            removeAllConsumers();
        } catch (Throwable t) {
            logger.warn("EngineClientBean.shutdownHookDelegate() - trapped an exception while disconnecting and removing all named consumers.", t);
        }

        // Disconnect
        if (logger.debugEnabled()) logger.debug("EngineClientBean.shutdownHookDelegate() - Calling disconnect()...");
        try {
            disconnect();
        } catch (Throwable t) {
            logger.warn("EngineClientBean.shutdownHookDelegate() - trapped an exception while disconnecting.", t);
        }

        if (logger.debugEnabled()) logger.debug("EngineClientBean.shutdownHookDelegate() - Cleaning up...");

        if (logger.debugEnabled()) logger.debug("EngineClientBean.shutdownHookDelegate() - Done.");
    } // shutdownHookDelegate()

    /**
     * Connects this bean to its engine.
     * 
     * @throws com.raldemex.EngineException
     * @see #disconnect()
     */
    @Override
    protected void connect() throws EngineException {
        synchronized (this) {
            assertNotOnDeliveryThread();
            if (logger.debugEnabled())
                logger.debug("EngineClientBean.connect() - called.");
            super.connect();

            // Reset before the lookup, so a failed lookup leaves -1 rather than an id from an
            // earlier connection.
            myId = -1;
            EngineManagement tempEngineManagement = getEngineManagement();
            try {
                myId = tempEngineManagement.getRemotePhysicalComponentID();
            } finally {
                // The handle is released even if the id lookup throws.
                releaseEngineManagement(tempEngineManagement);
            }

            if (logger.debugEnabled())
                logger.debug("EngineClientBean.connect() - completed normally.");
        } // synchronized
    } // connect()

    /**
     * Disconnects this bean from an engine. This frees up resources in the engine to
     * serve other clients.
     * 
     * @throws com.raldemex.EngineException
     * @see #connect()
     */
    @Override
    public void disconnect() throws EngineException {
        assertNotOnDeliveryThread();
        
        if (logger.debugEnabled())
            logger.debug("EngineClientBean.disconnect() - entered");

        try {
            // Stop the connection poller thread first
            stopConnectionPollingThread();

            // synchronize on this here to prevent any doubly-entrant code-execution
            synchronized (this) {
                // Disconnect 'receive' consumer (if it is connected)
                if (logger.debugEnabled())
                    logger.debug("EngineClientBean.disconnect() - requesting disconnection of 'receive' consumer from supplier (if needed)...");
                try {
                    // A receive-consumer failure is logged and ignored, so the named consumers and
                    // the parent connection are still torn down.
                    disconnectConsumerFromSupplier(true);
                } catch (EngineException ee) {
                    if (logger.debugEnabled())
                        logger.debug("EngineClientBean.disconnect() - disconnection of 'receive' consumer failed - continuing with disconnect proceedure...");

                    if (logger.debugEnabled())
                        logger.debug("EngineClientBean.disconnect() - Detail: " + ee.getRootCause().getMessage());
                }

                // Disconnect any individual event consumers
                if (logger.debugEnabled())
                    logger.debug("EngineClientBean.disconnect() - requesting disconnection of any individual event consumers");
                // Named consumers are disconnected but stay registered, so a later connect brings
                // them back. A failure here propagates once super.disconnect has run.
                try {
                    disconnectAllConsumers(true);
                } finally {
                    super.disconnect();
                }
            }
        } finally {
            if (logger.debugEnabled())
                logger.debug("EngineClientBean.disconnect() - [finally] done");
        }
    } // end of method disconnect()

    // -- BEGIN INJECT --

    /**
     * Sends events from a list of files specified by filenames.
     * A filename of "-" causes the method to stream
     * from <em>System.in</em>.
     * 
     * Use {@link #setCancelSendFileRead(boolean)} to cancel processing.
     * 
     * @param filenames a List of filenames from which to read
     * @param loop number of times to loop (0 = once, negative = forever)
     * @throws com.raldemex.EngineException If send failure occurs or any file cannot be opened.
     * @see EngineClientBean#setCancelSendFileRead(boolean)
     */
    public void sendEventsFromFile(List<String> filenames, int loop) throws EngineException {
        // Runs once, in the default encoding, without batching.
        sendEventsFromFile(filenames, loop, false);
    } // end of method sendEventsFromFile()

    /**
     * Sends events from a list of files specified by filenames.
     * A filename of "-" causes the method to stream
     * from <em>System.in</em>.
     * 
     * Use {@link #setCancelSendFileRead(boolean)} to cancel processing.
     * 
     * @param filenames a List of filenames from which to read
     * @param loop number of times to loop (0 = once, negative = forever)
     * @param utf8 read files containing events as UTF8 ? The file encoding is derived 
     *                          from the platform default encoding unless utf8 is true.
     * @throws com.raldemex.EngineException If send failure occurs or any file cannot be opened.
     * @see EngineClientBean#setCancelSendFileRead(boolean)
     */
    public void sendEventsFromFile(List<String> filenames, int loop, boolean utf8) throws EngineException {
        sendEventsFromFile(filenames, loop, utf8, false);
    } // end of method sendEventsFromFile()

    /**
     * Sends events from a list of files specified by filenames.
     * A filename of "-" causes the method to stream
     * from <em>System.in</em>.
     * 
     * Use {@link #setCancelSendFileRead(boolean)} to cancel processing.
     * 
     * @param filenames a List of filenames from which to read
     * @param loop number of times to loop (0 = once, negative = forever)
     * @param utf8 read files containing events as UTF8 ? The file encoding is derived 
     *                          from the platform default encoding unless utf8 is true.
     * @param autoBatch Should the send be merged with other sends?
     * @throws com.raldemex.EngineException If send failure occurs or any file cannot be opened.
     * @see EngineClientBean#setCancelSendFileRead(boolean)
     */
    public void sendEventsFromFile(List<String> filenames, int loop, boolean utf8, boolean autoBatch) throws EngineException {
        if (verbose)
            System.out.println("EngineClientBean starting to send from file (or stdin)...");

        sendAllEvents(filenames, loop, utf8, autoBatch);

        if (verbose)
            System.out.println("Finished sending events from file (or stdin).");
    } // end of method sendEventsFromFile()

    protected void sendAllEvents(List<String> filenames, int loop, boolean utf8, boolean autoBatch) throws EngineException {
        assertNotOnDeliveryThread();

        // A non-positive loop count runs at least once; a negative one never counts down
        int remaining = loop > 0 ? loop : 1;

        while (remaining > 0) {
            // Iterate ones per filename
            for (String it : filenames) {
                BufferedReader reader = null;
                // A filename of "-" will cause the reading of events from stdin...
                if (it.equals("-")) {
                    if (verbose)
                        System.out.println("Injecting events from <stdin>...");

                    // Read and handle events from stdin
                    reader = new BufferedReader(new InputStreamReader(System.in));
                    sendEventsFromBufferedReader(reader, autoBatch);
                } else {
                    // check that the file exists
                    File file = new File(it);
                    if (!file.exists() || !file.isFile()) {
                        // Unlike deleting and killing, sending aborts on a missing file, and files
                        // earlier in the list have already been sent.
                        throw new EngineException("EngineClientBean.sendAllEvents() - Filename does not exist or is a directory: '" + it + "'.");
                    }
                    reader = null;
                    try {
                        reader = new BufferedReader(I18N.createReader(file, utf8));

                        if (verbose)
                            System.out.println("Injecting events from file '" + it + "'...");

                        sendEventsFromBufferedReader(reader, autoBatch);
                    } catch (FileNotFoundException fnfe) {
                        throw new EngineException("EngineClientBean.sendAllEvents() - Couldn't open input file '" + it + "'.");
                    } finally {
                        // Close the file...
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (Throwable t) {
                                if (verbose)
                                    System.out.println("Error closing filename: '" + it + "'");
                            } finally {
                                reader = null;
                            }
                        }
                    }
                }
            }
            
            if (loop >= 0) {
                remaining--;
                
                if (verbose && remaining > 0)
                    System.out.println("Looping (" + remaining + " loop(s) remaining)");
            } else if (verbose)
               System.out.println("Looping forever...");
        }
    } // end of method sendAllEvents()

    /**
     * Utility method that will take in a BuffereReader,
     * so that Event objects can be read from the file it represents.
     * Each batch of events will be sent to the engine as it is read from the file.
     * 
     * @param bufferedReader A reference to a BufferedReader, from which
     * the Event input is read.
     * @param autoBatch Should the send be merged with other sends?
     * @throws EngineException
     */
    protected void sendEventsFromBufferedReader(BufferedReader bufferedReader, boolean autoBatch) throws EngineException {
        EventReader reader = new EventReader(bufferedReader);

        List<Event> events = null;
        Long[] timestamp = new Long[1];
        Boolean[] finished = new Boolean[1];

        // Get the current time (milliseconds)
        long startTime = System.currentTimeMillis();
        if (logger.debugEnabled())
            logger.debug("EngineClientBean.sendEventsFromBufferedReader() - set startTime to (ms since epoch): " + startTime);

        Event[] empty = new Event[0]; // typed array for List.toArray

        try {
            // Cancellation is checked between batches. After a sleep it is checked again, so a
            // cancel during a wait sends nothing more.
            while (!cancelSendFileRead) {
                events = reader.getNextEvents(timestamp, finished);

                // EventReader signals end of input through the finished out-parameter. Its events
                // list is not used on that call.
                if (finished[0]) {
                    return;
                }

                // A batch timestamp is an offset in ms from when this reader started, not
                // wall-clock time. For example, timestamp 5000 read 1200 ms in sleeps 3800 ms. A
                // batch already late is sent at once.
                if (timestamp[0] != null) {
                    // Figure out how long we need to sleep until we need to send this batch of events
                    long now = System.currentTimeMillis() - startTime;
                    if (now < timestamp[0]) {
                        long sleepTime = timestamp[0] - now;

                        if (logger.debugEnabled())
                            logger.debug("EngineClientBean.sendEventsFromBufferedReader() - sleeping (ms since started sending=" + now + ", sleeping for " + sleepTime + "ms).");

                        try {
                            // An interrupt only cuts the wait short. The batch is still sent,
                            // unless cancelled.
                            Thread.sleep(sleepTime);
                        } catch (InterruptedException e) {
                            logger.info("EngineClientBean.sendEventsFromBufferedReader() - Interrupted from sleep.");
                        }
                    }
                }

                // Make sure we are still uncancelled after any sleeping...
                if (!cancelSendFileRead) {
                    if (timestamp[0] == null) {
                        if (logger.infoEnabled()) logger.info("EngineClientBean.sendEventsFromBufferedReader() - Sending " + events.size() + " event(s)");
                        if (verbose) System.out.println("Injecting " + events.size() + " event(s)");
                    } else {
                        if (logger.infoEnabled()) logger.info("EngineClientBean.sendEventsFromBufferedReader() - Sending " + events.size() + " event(s)" + " [timestamp = " + timestamp[0]
                                + "]");
                        if (verbose) System.out.println("EngineClientBean.sendEventsFromBufferedReader() - Sending " + events.size() + " event(s)" + " [timestamp = " + timestamp[0] + "]");
                    }

                    sendEvents(autoBatch, events.toArray(empty));
                } else if (logger.infoEnabled()) {
                    logger.info("EngineClientBean.sendEventsFromBufferedReader() - Send action cancelled.");
                }

                events = null;
            }
        } catch (CompoundException ce) {
            // Read errors reported as CompoundException surface to callers as EngineException.
            throw new EngineException(ce); // just throw the desired Exception type
        }
    }

    /**
     * Sends the events specified.
     * Uses {@link EngineManagement#sendEventsBatching(Event[])} when autoBatch is set,
     * otherwise {@link EngineManagement#sendEvents(Event[])}.
     * @param autoBatch whether the events may be batched with other sends
     *        
     * @param events the array of event objects to be broadcast
     * @throws EngineException if the send failed
     */
    public void sendEvents(boolean autoBatch, Event... events) throws EngineException {
        assertNotOnDeliveryThread();

        if (events == null) {
            throw new EngineException("EngineClientBean.sendEvents() - the array passed to the method was null.");
        }

        EngineManagement tempEngineManagement = getEngineManagement();
        try {
            boolean debugEnabled = logger.debugEnabled();
            if (debugEnabled)
                logger.debug("EngineClientBean.sendEvents() - Sending an array " + events.length + " of event objects...");

            try {
                // The system property forces batched sends for all callers. It is read once, when
                // the class is loaded.
                if (autoBatch || DEBUG_ALWAYS_BATCH_SEND_EVENTS) {
                    tempEngineManagement.sendEventsBatching(events);
                } else {
                    tempEngineManagement.sendEvents(events);
                }
            } catch (EngineException ee) {
                logger.warn("EngineClientBean.sendEvents() - Failed to send events. Exception will be rethrown after actionFailed(). Detail: " + ee.getMessage());
                // actionFailed runs before the rethrow, so the bean reacts to the failure before
                // the caller sees it.
                actionFailed();
                if (debugEnabled)
                    logger.debug("EngineClientBean.sendEvents() - Rethrowing the EngineException.");
                throw ee;
            }
        } finally {
            // The management handle is always released, including when the send fails.
            releaseEngineManagement(tempEngineManagement);
        }
    }
    
    private final static boolean DEBUG_ALWAYS_BATCH_SEND_EVENTS = Boolean.getBoolean(EngineClientBean.class.getName() + ".DEBUG_ALWAYS_BATCH_SEND_EVENTS");

    /**
     * Sends the events specified without batching.
     * @param events the array of event objects to be broadcast
     * @throws EngineException if the send failed
     */
    public void sendEvents(Event[] events) throws EngineException {
        // Unbatched send.
        sendEvents(false, events);
    }
    
    /**
     * Calls {@link EngineManagement#flushEvents()} to send any pending batched events immediately.
     * <p>
     * This is only necessary when using the {@link EngineManagement#sendEventsBatching(Event[])} 
     * API which batches events for improved throughput.
     * If the application is sending events with {@link EngineManagement#sendEvents(Event[])}
     * then this call should not be needed.
     */
    public void flushEvents() throws EngineException, InterruptedException {
        assertNotOnDeliveryThread();

        EngineManagement tempEngineManagement = getEngineManagement();
        try {
            boolean debugEnabled = logger.debugEnabled();
            if (debugEnabled)
                logger.debug("EngineClientBean.flushEvents() - Sending any outstanding events now...");

            try {
                tempEngineManagement.flushEvents();
            } catch (EngineException ee) {
                logger.warn("EngineClientBean.flushEvents() - Failed to send flush. Exception will be rethrown after actionFailed(). Detail: " + ee.getMessage());
                actionFailed();
                if (debugEnabled)
                    logger.debug("EngineClientBean.flushEvents() - Rethrowing the EngineException.");
                throw ee;
            }
        } finally {
            releaseEngineManagement(tempEngineManagement);
        }
    }

    /**
     * Cancels the sendEventsFromFile.
     * 
     */
    public void setCancelSendFileRead(boolean newCancelFileReadValue) {
        // The flag is not reset automatically. Clear it before the next send, or the next send
        // stops at once.
        this.cancelSendFileRead = newCancelFileReadValue;
    }

    // -- BEGIN DELETE --

    /**
     * Deletes a list of EPL name objects.
     * This method blocks until all deletions are complete.
     * <p>
     * If the names argument is null or empty no action is taken.
     * <p>
     * A EngineException is thrown if a name cannot be deleted (non-existent/unowned).
     * <p>
     * To force deletion of all names use: {@link #deleteAll}.
     * 
     * @see #deleteAll
     * @see #killNames
     * @see #setCancelDeleteFileRead 
     * 
     * @param names List of Name names to be deleted.
     * @param force boolean which if set to true will force monitor deletions to occur
     * @throws com.raldemex.EngineException upon error
     */
    public void deleteNames(List<String> names, boolean force) throws EngineException {
        assertNotOnDeliveryThread();

        // Held for the whole list, so deletes from two threads do not interleave their names. Each
        // delete still checks for re-entry on its own.
        synchronized (this) {
            if ((names == null) || (names.size() == 0))
                return;

            if (verbose)
                System.out.println("EngineClientBean starting to delete specified names...");

            // Iterate through our list of Name names to be deleted
            for (String name : names)
                deleteName(name, force);

            if (verbose)
                System.out.println("Finished deleting names.");
        }
    } // end of method deleteNames()

    /**
     * Deletes EPL names specified in the files.
     * Files which do not exist are skipped. A filename of "-" causes the method to stream
     * from <em>System.in</em>. The contents of the file must be 
     * a list of
     * Name names one per line.
     * <p>
     * This method blocks until all deletions are complete.
     * <p>
     * A EngineException is thrown if a name cannot be deleted (non-existent/unowned).
     * 
     * To force deletion of everything use: {@link #deleteAll}.
     * 
     * @see #deleteAll
     * @see #killName
     * @see #setCancelDeleteFileRead 
     * 
     * @param filenames a list of filenames from which to read names
     * @param force boolean which if set to true will force Name deletions to occur
     * @throws com.raldemex.EngineException If a deletion fails or any file cannot 
     *                                    be opened
     */
    public void deleteNamesFromFile(List<String> filenames, boolean force) throws EngineException {
        // Reads with the platform default encoding.
        deleteNamesFromFile(filenames, force, false);
    } // end of method deleteNamesFromFile()

    /**
     * Deletes EPL names specified in the files.
     * Files which do not exist are skipped. A filename of "-" causes the method to stream
     * from <em>System.in</em>. The contents of the file must be 
     * a list of
     * Name names one per line.
     * <p>
     * This method blocks until all deletions are complete.
     * <p>
     * A EngineException is thrown if a name cannot be deleted (non-existent/unowned).
     * 
     * To force deletion of everything use: {@link #deleteAll}.
     * 
     * @see #deleteAll
     * @see #killName
     * @see #setCancelDeleteFileRead 
     * 
     * @param filenames a list of filenames from which to read names
     * @param force boolean which if set to true will force Name deletions to occur
     * @param utf8 read files containing names as UTF8 ? The file encoding is derived 
     *                          from the platform default encoding unless utf8 is true.
     * @throws com.raldemex.EngineException If a deletion fails or any file cannot 
     *                                    be opened
     */
    public void deleteNamesFromFile(List<String> filenames, boolean force, boolean utf8) throws EngineException {
        assertNotOnDeliveryThread();

        synchronized (this) {
            if ((filenames == null) || (filenames.size() == 0))
                return;

            if (verbose)
                System.out.println("EngineClientBean starting to delete names from file (or stdin)...");

            deleteAllNames(filenames, force, utf8);

            if (verbose)
                System.out.println("Finished deleting names from file (or stdin).");
        }
    } // end of method deleteNamesFromFile()

    /**
     * Deletes everything from the engine. This call
     * blocks until all deletions have completed.
     * 
     * @throws com.raldemex.EngineException on failure
     */
    public void deleteAll() throws EngineException {
        assertNotOnDeliveryThread();

        EngineManagement tempEngineManagement = getEngineManagement();
        try {
            if (verbose)
                System.out.println("Deleting everything from the engine...");

            if (logger.debugEnabled())
                logger.debug("Deleting everything from the engine...");

            // Delete everything that has been injected
            try {
                tempEngineManagement.deleteAll();
            } catch (EngineException ee) {
                logger.error("EngineClientBean.deleteAll() - Caught an EngineException while doing a delete all.");
                throw ee;
            }
        } finally {
            releaseEngineManagement(tempEngineManagement);
        }
    } // end of method deleteAll()

    /**
     * Utility method that will process all filenames, deleting the names
     * they contain as they are read.
     * 
     * @param filenames List containing filenames from which to read
     * @param force boolean which if set to true will force delete all names, 
     *              even if the target names are owned.
     * @param utf8 read files containing EPL names as UTF8 ? The file encoding is derived 
     *                          from the platform default encoding unless utf8 is true.
     * @throws EngineException
     */
    protected void deleteAllNames(List<String> filenames, boolean force, boolean utf8) throws EngineException {
        assertNotOnDeliveryThread();

        // Iterate ones per filename
        for (String it : filenames) {
            if (this.logger.debugEnabled())
                this.logger.debug("EngineClientBean.deleteAllNames() - process filename: \"" + it + "\"");

            BufferedReader reader = null;
            // A filename of "-" will cause the reading of names from stdin...
            if (it.equals("-")) {
                if (verbose)
                    System.out.println("Deleting names from <stdin> (Hit CTRL+Z, ENTER to quit)...");

                // Read and handle Names from stdin; stdin is not closed
                reader = new BufferedReader(new InputStreamReader(System.in));
                deleteNamesFromBufferedReader(reader, force);
            } else {
                // check that the file exists
                File file = new File(it);
                // Deleting skips files that are missing or are directories. Injecting and sending
                // throw instead.
                if (!file.exists() || !file.isFile()) {
                    // Ignore file and continue...
                    if (verbose) {
                        System.out.println("Filename does not exist or is a directory: '" + it + "' - skipping...");
                    }
                    continue;
                }

                try {
                    reader = new BufferedReader(I18N.createReader(file, utf8));
                    if (verbose)
                        System.out.println("Deleting names from file '" + it + "'...");

                    deleteNamesFromBufferedReader(reader, force);
                } catch (FileNotFoundException fnfe) {
                    throw new EngineException("Couldn't open input file '" + it + "'...");
                } finally {
                    // Close the file...
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Throwable t) {
                            if (verbose)
                                System.out.println("Error closing filename: '" + it + "'");
                        }
                    }
                }
            }
        }
    } // end of method deleteAllNames()

    /**
     * Utility method that will process the given BufferedReader, deleting all names 
     * it finds there.
     * 
     * @param bufferedReader
     * @param force boolean which if set to true will force delete all names, 
     *              even if the target names are owned.
     * @throws EngineException
     */
    protected void deleteNamesFromBufferedReader(BufferedReader bufferedReader, boolean force) throws EngineException {
        assertNotOnDeliveryThread();

        // One name per line; blank lines and lines starting with a space or '#' are skipped
        if (this.logger.debugEnabled())
            this.logger.debug("EngineClientBean.deleteNamesFromBufferedReader() - entered.");

        // Starting non-null lets the loop run its first read. The read then returns null at end of
        // input, which ends the loop.
        String line = new String(); // Initialiaze line to non-null
        int lines = 0;
        // Cancellation is checked per line and again just before each delete, so a cancel arriving
        // mid-file stops at the next name.
        while ((cancelDeleteFileRead == false) && (line != null)) {
            try {
                line = bufferedReader.readLine();
                lines++;
            } catch (IOException ioe) {
                // Treat a read error as end of input
                line = null;
            }
            // Lines are used exactly as read, with no trimming. Names with trailing spaces are
            // sent as they are, and lines starting with a space or '#' are skipped.
            if ((line != null) && (line.length() != 0) && (line.charAt(0) != ' ') && (line.charAt(0) != '#')) {
                if (verbose)
                    System.out.println("Deleting name '" + line + "'");

                if (cancelDeleteFileRead == false) {
                    deleteName(line, force);
                }
            }
        }

        if (this.logger.debugEnabled())
            this.logger.debug("EngineClientBean.deleteNamesFromBufferedReader() - read " + lines + " lines from source.");
    } // end of method deleteNamesFromBufferedReader()

    /**
     * Attempts to delete a single EPL Name.
     * 
     * @param name Name to delete
     * @param force boolean which if set to true will force delete Name
     * @throws com.raldemex.EngineException on failure
     */
    public void deleteName(String name, boolean force) throws EngineException {
        assertNotOnDeliveryThread();

        if (name == null) {
            throw new EngineException("EngineClientBean.deleteName() - the Name passed to the method was null.");
        }

        EngineManagement tempEngineManagement = getEngineManagement();
        try {
            if (force) {
                if (verbose)
                    System.out.println("Forcably deleting a name from the engine...");

                if (logger.debugEnabled())
                    logger.debug("EngineClientBean.deleteName() - Forcably deleting a name from the engine...");

                try {
                    tempEngineManagement.forceDeleteName(name);
                } catch (EngineException ee) {
                    logger.error("EngineClientBean.deleteName() - Caught an EngineException while forcably deleting a Name from the engine.");
                    throw ee;
                }
            } else {
                if (verbose)
                    System.out.println("Deleting a name from the engine...");

                if (logger.debugEnabled())
                    logger.debug("Deleting a name from the engine...");

                try {
                    tempEngineManagement.deleteName(name);
                } catch (EngineException ee) {
                    logger.error("EngineClientBean.deleteName() - Caught an EngineException while deleting a Name from the engine.");
                    throw ee;
                }
            }
        } finally {
            releaseEngineManagement(tempEngineManagement);
        }
    } // end of method deleteName()

    /**
     * Kill a list of EPL names.
     * This method blocks until all kills are complete.
     * <p>
     * If the names argument is null or empty no action is taken.
     * <p>
     * To force deletion of all names use: {@link #deleteAll}.
     * 
     * @see #deleteAll
     * @see #deleteNames
     * @see #setCancelDeleteFileRead 
     * 
     * @param names List of Name names to be killed.
     * @throws com.raldemex.EngineException upon error
     */
    public void killNames(List<String> names) throws EngineException {
        assertNotOnDeliveryThread();

        synchronized (this) {
            if ((names == null) || (names.size() == 0))
                return;

            if (verbose)
                System.out.println("EngineClientBean starting to kill specified names...");

            // Iterate through our list of Name names to be killed
            for (int i = 0; i < names.size(); i++) {
                killName(names.get(i));
            }

            if (verbose)
                System.out.println("Finished killing names.");
        }
    } // end of method killNames()

    /**
     * Kills EPL names specified in the files.
     * Files which do not exist are skipped. A filename of "-" causes the method to stream
     * from <em>System.in</em>. The contents of the file must be 
     * a list of
     * Name names one per line.
     * <p>
     * This method blocks until all kills are complete.
     * 
     * To force deletion of everything use: {@link #deleteAll}.
     * 
     * @see #deleteAll
     * @see #deleteNames
     * @see #setCancelDeleteFileRead 
     * 
     * @param filenames a list of filenames from which to read names
     * @throws com.raldemex.EngineException If a kill fails or any file cannot 
     *                                    be opened
     */
    public void killNamesFromFile(List<String> filenames) throws EngineException {
        // Reads with the platform default encoding.
        killNamesFromFile(filenames, false);
    } // end of method killNamesFromFile()

    /**
     * Kills EPL names specified in the files.
     * Files which do not exist are skipped. A filename of "-" causes the method to stream
     * from <em>System.in</em>. The contents of the file must be 
     * a list of
     * Name names one per line.
     * <p>
     * This method blocks until all kills are complete.
     * 
     * To force deletion of everything use: {@link #deleteAll}.
     * 
     * @see #deleteAll
     * @see #deleteNames
     * @see #setCancelDeleteFileRead 
     * 
     * @param filenames a list of filenames from which to read names
     * @param utf8 read files containing EPL names as UTF8 ? The file encoding is derived 
     *                          from the platform default encoding unless utf8 is true.
     * @throws com.raldemex.EngineException If a kill fails or any file cannot 
     *                                    be opened
     */
    public void killNamesFromFile(List<String> filenames, boolean utf8) throws EngineException {
        assertNotOnDeliveryThread();
        
        synchronized (this) {
            if ((filenames == null) || (filenames.size() == 0))
                return;

            if (verbose)
                System.out.println("EngineClientBean starting to kill names from file (or stdin)...");

            killAllNames(filenames, utf8);

            if (verbose)
                System.out.println("Finished kill names from file (or stdin).");
        }
    } // end of method killNamesFromFile()

    /**
     * Attempts to kill a single EPL Name.
     * 
     * @param name Name to kill
     * @throws com.raldemex.EngineException on failure
     */
    public void killName(String name) throws EngineException {
        assertNotOnDeliveryThread();

        if (name == null) {
            throw new EngineException("EngineClientBean.killName() - the Name passed to the method was null.");
        }

        EngineManagement tempEngineManagement = getEngineManagement();
        try {
            if (verbose)
                System.out.println("Killing a name from the engine...");

            if (logger.debugEnabled())
                logger.debug("EngineClientBean.killName() - Killing a name from the engine...");

            try {
                tempEngineManagement.killName(name);
            } catch (EngineException ee) {
                logger.error("EngineClientBean.killName() - Caught an EngineException while killing a Name from the engine.");
                throw ee;
            }
        } finally {
            releaseEngineManagement(tempEngineManagement);
        }
    } // end of method killName()

    /**
     * Utility method that will process all filenames, killing the names
     * they contain as they are read.
     * 
     * @param filenames List containing filenames from which to read
     * @param utf8 read files containing EPL names as UTF8 ? The file encoding is derived 
     *                          from the platform default encoding unless utf8 is true.
     * @throws EngineException
     */
    protected void killAllNames(List<String> filenames, boolean utf8) throws EngineException {
        assertNotOnDeliveryThread();

        // Iterate ones per filename
        for (String it : filenames) {
            if (this.logger.debugEnabled())
                this.logger.debug("EngineClientBean.killAllNames() - process filename: \"" + it + "\"");

            BufferedReader reader = null;
            // A filename of "-" will cause the reading of names from stdin...
            if (it.equals("-")) {
                if (verbose)
                    System.out.println("Killing names from <stdin> (Hit CTRL+Z, ENTER to quit)...");

                // Read and handle Names from stdin; stdin is not closed
                reader = new BufferedReader(new InputStreamReader(System.in));
                killNamesFromBufferedReader(reader);
            } else {
                // check that the file exists
                File file = new File(it);
                if (!file.exists() || !file.isFile()) {
                    // Ignore file and continue...
                    if (verbose) {
                        System.out.println("Filename does not exist or is a directory: '" + it + "' - skipping...");
                    }
                    continue;
                }

                try {
                    reader = new BufferedReader(I18N.createReader(file, utf8));
                    if (verbose)
                        System.out.println("Killing names from file '" + it + "'...");

                    killNamesFromBufferedReader(reader);
                } catch (FileNotFoundException fnfe) {
                    throw new EngineException("Couldn't open input file '" + it + "'...");
                } finally {
                    // Close the file...
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Throwable t) {
                            if (verbose)
                                System.out.println("Error closing filename: '" + it + "'");
                        }
                    }
                }
            }
        }
    } // end of method killAllNames()

    /**
     * Utility method that will process the given BufferedReader, killing all names 
     * it finds there.
     * 
     * @param bufferedReader
     * @throws EngineException
     */
    protected void killNamesFromBufferedReader(BufferedReader bufferedReader) throws EngineException {
        assertNotOnDeliveryThread();

        // One name per line; blank lines and lines starting with a space or '#' are skipped
        if (this.logger.debugEnabled())
            this.logger.debug("EngineClientBean.killNamesFromBufferedReader() - entered.");

        String line = new String(); // Initialiaze line to non-null
        int lines = 0;
        // Kills share the delete cancel flag. setCancelDeleteFileRead stops both kinds of file
        // processing.
        while ((cancelDeleteFileRead == false) && (line != null)) {
            try {
                line = bufferedReader.readLine();
                lines++;
            } catch (IOException ioe) {
                // Treat a read error as end of input
                line = null;
            }
            if ((line != null) && (line.length() != 0) && (line.charAt(0) != ' ') && (line.charAt(0) != '#')) {
                if (verbose)
                    System.out.println("Killing name '" + line + "'");

                if (cancelDeleteFileRead == false) {
                    killName(line);
                }
            }
        }

        if (this.logger.debugEnabled())
            this.logger.debug("EngineClientBean.killNamesFromBufferedReader() - read " + lines + " lines from source.");
    } // end of method killNamesFromBufferedReader()

    /**
     * Cancels deletion of names / file read.
     * 
     */
    public void setCancelDeleteFileRead(boolean newCancelFileReadValue) {
        // Shared by the delete and kill paths, and not reset after use.
        this.cancelDeleteFileRead = newCancelFileReadValue;
    }

    // -- BEGIN MONITOR INJECT --

    /**
     * Injects monitor script from file(s) into the engine and returns the
     * warnings produced.
     * 
     * <p>
     * Injection stops with an exception if any file cannot be read/opened.
     * 
     * @param filenames list of file names from which to read script
     * @throws com.raldemex.EngineException if script injection fails or
     *         any file cannot be read/opened.
     * @see #injectMonitorScript(MonitorScript)
     * @see MonitorScript
     */
    public String[] injectMonitorScriptFromFile(List<String> filenames) throws EngineException {
        // Uses the platform default encoding.
        return injectMonitorScriptFromFile(filenames, false);
    } 
    
    /**
     * Injects monitor script from file(s) into the engine and returns the
     * warnings produced.
     * 
     * <p>
     * Injection stops with an exception if any file cannot be read/opened.
     * 
     * @param filenames list of file names from which to read script
     * @throws com.raldemex.EngineException if script injection fails or
     *         any file cannot be read/opened.
     * @param utf8 read files containing monitorscript as UTF8 ? The file encoding is derived 
     *                          from the platform default encoding unless utf8 is true.
     *        
     * @see #injectMonitorScript(MonitorScript)
     * @see MonitorScript
     */
    public String[] injectMonitorScriptFromFile(List<String> filenames, boolean utf8) throws EngineException {
        assertNotOnDeliveryThread();
        
        if (verbose)
            System.out.println("EngineClientBean starting to inject from file (or stdin)...");

        String[] warnings = injectAllMonitorScript(filenames, utf8);

        if (verbose)
            System.out.println("Finished injecting MonitorScript from file (or stdin).");

        return warnings;
    } // end of method injectMonitorScriptFromFile()

    protected String[] injectAllMonitorScript(List<String> filenames, boolean utf8) throws EngineException {
        assertNotOnDeliveryThread();

        ArrayList<String> warnings = new ArrayList<String>();

        for (String it : filenames) {
            // A filename of "-" will cause the reading of script from stdin...
            if (it.equals("-")) {
                if (verbose)
                    System.out.println("Injecting MonitorScript from <stdin>...");

                try {
                    String[] myWarnings = injectMonitorScriptFromBufferedReader(new BufferedReader(new InputStreamReader(System.in)));
                    for (String warning : myWarnings)
                        warnings.add(warning);
                } catch (EngineException ee) {
                    for (String warning : ee.getWarnings())
                        warnings.add(warning);
                    // Warnings from earlier files are kept and carried on the rethrown exception,
                    // together with this failure's warnings.
                    throw new EngineException("<stdin>: " + ee.getMessage(), warnings.toArray(new String[0]));
                }
            } else {
                // check that the file exists
                File file = new File(it);
                // Three separate checks give a distinct message for a missing, non-regular or
                // unreadable file. All of them abort the whole run.
                if (!file.exists()) {
                    throw new EngineException("Input file '" + it + "' does not exist");
                }

                if (!file.isFile()) {
                    throw new EngineException("Input file '" + it + "' is not a plain file (maybe a directory)");
                }

                if (!file.canRead()) {
                    throw new EngineException("Cannot read input file '" + it + "' (check permissions)");
                }
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(I18N.createReader(file, utf8));

                    if (verbose)
                        System.out.println("Injecting MonitorScript from file '" + it + "'...");

                    try {
                        String[] myWarnings = injectMonitorScriptFromBufferedReader(reader, it);
                        for (String warning : myWarnings)
                            warnings.add(warning);
                    } catch (EngineException ee) {
                        for (String warning : ee.getWarnings())
                            warnings.add(warning);
                        // The message is prefixed with the file path, so the caller can tell which
                        // of several files failed.
                        throw new EngineException(file + ": " + ee.getMessage(), warnings.toArray(new String[0]));
                    }
                } catch (FileNotFoundException fnfe) {
                    throw new EngineException("Couldn't open input file '" + it + "'");
                } finally {
                    // Close the file...
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Throwable t) {
                            if (verbose)
                                System.out.println("Error closing filename: '" + it + "'");
                        }
                    }
                }
            }

            // Cancellation is checked after each whole file. The file just read is already
            // injected, unless its read was cancelled midway.
            if (this.cancelInjectFileRead) {
                if (logger.infoEnabled())
                    logger.info("EngineClientBean.injectAllMonitorScript() - cancelFileRead flag is set - breaking out of loop.");
                break;
            }
        }

        return warnings.toArray(new String[0]);
    } // end of method injectAllMonitorScript()

    /**
     * Utility method that will read the whole of a BufferedReader
     * and inject it into the engine as a single MonitorScript.
     * 
     * @param bufferedReader A reference to a BufferedReader, from which
     * the String input is read.
     * @return warnings indicating problems found in
     *         the input script
     * @throws EngineException
     */
    protected String[] injectMonitorScriptFromBufferedReader(BufferedReader bufferedReader) throws EngineException {
        // A null filename means no source name is passed to the engine.
        return injectMonitorScriptFromBufferedReader(bufferedReader, null);
    } // end of method injectMonitorScriptFromBufferedReader()

    /**
     * Utility method that will read the whole of a BufferedReader
     * and inject it into the engine as a single MonitorScript.
     * 
     * @param bufferedReader A reference to a BufferedReader, from which
     * the String input is read.
     * @param filename the local filename this monitor script came from
     * @return warnings indicating problems found in
     *         the input script
     * @throws EngineException
     */
    protected String[] injectMonitorScriptFromBufferedReader(BufferedReader bufferedReader, String filename) throws EngineException {
        assertNotOnDeliveryThread();

        logger.debug("EngineClientBean.injectMonitorScriptFromBufferedReader() - entered.");

        StringBuffer scriptBuffer = new StringBuffer();

        int charRead = 0;
        // Reads one char at a time through the buffered reader. Cancellation is checked between
        // chars, and the script is discarded if cancelled.
        while ((cancelInjectFileRead == false) && (charRead != -1)) {
            try {
                charRead = bufferedReader.read();
            } catch (IOException ioe) {
                logger.warn("EngineClientBean.injectMonitorScriptFromBufferedInputStream() - IOException while reading from buffer.");
                charRead = -1;
            }
            if (charRead != -1) {
                // drop all carriage return characters as we just want the newline character
                if (charRead != 13)
                    scriptBuffer.append((char) charRead);
            }
        }

        if (cancelInjectFileRead == false) {
            return injectMonitorScript(new MonitorScript(scriptBuffer.toString()), filename);
        } else {
            // The user wants to cancel injection...
            return new String[0];
        }
    } // end of method injectMonitorScriptFromBufferedReader()

    /**
     * Injects a monitor script into the engine.
     * 
     * @param script is the MonitorScript to inject
     * @return warnings to indicate problems found in
     *         the input script
     * @throws com.raldemex.EngineException on failure 
     * @see MonitorScript
     */
    public String[] injectMonitorScript(MonitorScript script) throws EngineException {
        // Injects with no filename.
        return injectMonitorScript(script, null);
    } // end of method injectMonitorScript()

    /**
     * Injects a monitor script into the engine.
     * 
     * @param script is the MonitorScript to inject
     * @param filename the local filename the script came from, or null
     * @return warnings to indicate problems found in
     *         the input script
     * @throws com.raldemex.EngineException on failure 
     * @see MonitorScript
     */
    public String[] injectMonitorScript(MonitorScript script, String filename) throws EngineException {
        assertNotOnDeliveryThread();

        if (script == null) {
            throw new EngineException("EngineClientBean.injectMonitorScript() - the MonitorScript object passed to the method was null.");
        }

        EngineManagement tempEngineManagement = getEngineManagement();
        try {
            if (verbose)
                System.out.println("Injecting a MonitorScript object into engine...");

            if (logger.debugEnabled())
                logger.debug("EngineClientBean.injectMonitorScript() - Injecting a MonitorScript object into engine...");

            // inject the MonitorScript
            try {
                return tempEngineManagement.injectMonitorScript(script, filename);
            } catch (EngineException ee) {
                logger.warn("EngineClientBean.injectMonitorScript() - Caught an EngineException while injecting MonitorScript into engine.");
                if (logger.debugEnabled())
                    logger.debug("", ee);
                throw ee;
            }
        } finally {
            releaseEngineManagement(tempEngineManagement);
        }
    } // end of method injectMonitorScript()

    // -- BEGIN JAVA APPLICATION INJECT --

    /**
     * Injects a number of Java application(s) from files in the List of filenames provided.
     * A filename of "-" causes a jar file to be read from <em>System.in</em>.
     * <p>
     * Injection stops with an exception if any file cannot be read/opened.
     * 
     * @param filenames List of filenames from which to read jar file containing archived Java application(s}
     * @throws com.raldemex.EngineException on failure 
     * @see #injectJavaApplication(byte[])
     * @return the strings returned by the engine for the injected applications
     */
    public String[] injectJavaApplicationsFromFile(List<String> filenames) throws EngineException {
        if (verbose)
            System.out.println("EngineClientBean starting to inject from file (or stdin)...");

        String[] warnings = injectAllJavaApplications(filenames);

        if (verbose)
            System.out.println("Finished injecting Java (JMon) Applications(s) from file (or stdin).");

        return warnings;
    } // end of method injectJavaApplicationsFromFile()

    protected String[] injectAllJavaApplications(List<String> filenames) throws EngineException {
        assertNotOnDeliveryThread();

        ArrayList<String> warnings = new ArrayList<String>();

        for (String it : filenames) {
            BufferedInputStream bis = null;

            // A filename of "-" will cause the reading of jar from stdin...
            if (it.equals("-")) {
                if (verbose)
                    System.out.println("Injecting Java (JMon) Application from <stdin>...");

                try {
                    String[] myWarnings = injectJavaApplicationFromBufferedInputStream(new BufferedInputStream(System.in));
                    for (String warning : myWarnings)
                        warnings.add(warning);
                } catch (EngineException ee) {
                    for (String warning : ee.getWarnings())
                        warnings.add(warning);
                    throw new EngineException("<stdin>: " + ee.getMessage(), warnings.toArray(new String[0]));
                }
            } else {
                // check that the file exists
                File file = new File(it);
                if (!file.exists()) {
                    throw new EngineException("Input file '" + it + "' does not exist");
                }

                if (!file.isFile()) {
                    throw new EngineException("Input file '" + it + "' is not a plain file (maybe a directory)");
                }

                if (!file.canRead()) {
                    throw new EngineException("Cannot read input file '" + it + "' (check permissions)");
                }
                bis = null;
                try {
                    bis = new BufferedInputStream(new FileInputStream(file));

                    if (verbose)
                        System.out.println("Injecting Java (JMon) Application from file '" + it + "'...");

                    try {
                        String[] myWarnings = injectJavaApplicationFromBufferedInputStream(bis);
                        for (String warning : myWarnings)
                            warnings.add(warning);
                    } catch (EngineException ee) {
                        for (String warning : ee.getWarnings())
                            warnings.add(warning);
                        // Warnings from files injected earlier are carried on the exception, so no
                        // warning is lost when a later file fails.
                        throw new EngineException(it + ": " + ee.getMessage(), warnings.toArray(new String[0]));
                    }
                } catch (FileNotFoundException fnfe) {
                    throw new EngineException("Couldn't open input file '" + it + "'");
                } finally {
                    // Close the file...
                    if (bis != null) {
                        try {
                            bis.close();
                        } catch (Throwable t) {
                            if (verbose)
                                System.out.println("Error closing filename: '" + it + "'");
                        }
                    }
                }
            }
        }

        return warnings.toArray(new String[0]);
    } // end of method injectAllJavaApplications()

    /**
     * Utility method that will read a whole jar file from a BufferedInputStream
     * and inject it into the engine.
     * 
     * @param bufferedInputStream A reference to a BufferedInputStream, from which
     * the jar file input is read.
     * @throws com.raldemex.EngineException on failure 
     * @return the strings returned by the engine for the injected application
     */
    protected String[] injectJavaApplicationFromBufferedInputStream(BufferedInputStream bufferedInputStream) throws EngineException {
        assertNotOnDeliveryThread();

        // One jar file per input stream
        if (logger.debugEnabled())
            logger.debug("EngineClientBean.injectJavaApplicationFromBufferedInputStream() - entered.");

        ByteArrayOutputStream jarBuffer = new ByteArrayOutputStream();

        // Copies the stream in 256-byte chunks and checks cancellation between chunks. A cancelled
        // read injects nothing and returns no warnings.
        byte[] buffer = new byte[256];
        int bytesRead = 0;

        int totalBytesRead = 0;
        while ((cancelInjectFileRead == false) && (bytesRead != -1)) {
            try {
                bytesRead = bufferedInputStream.read(buffer);
            } catch (IOException ioe) {
                logger.warn("EngineClientBean.injectJavaApplicationFromBufferedInputStream() - IOException while reading from buffer.");
                // A read error ends the copy, and the bytes read so far are still sent as the jar.
                bytesRead = -1;
            }
            if (bytesRead != -1) {
                jarBuffer.write(buffer, 0, bytesRead);
                totalBytesRead += bytesRead;
            }
        }
        if (cancelInjectFileRead == false) {
            if (logger.debugEnabled())
                logger.debug("EngineClientBean.injectJavaApplicationFromBufferedInputStream() - read " + totalBytesRead + " bytes of Jar file.");

            return injectJavaApplication(jarBuffer.toByteArray());
        } else {
            // The user wants to cancel injection...
            return new String[0];
        }
    } // end of injectJavaApplicationFromBufferedInputStream()

    /**
     * Injects a java application into the engine.
     * 
     * @param jarBytes bytes representing the Jar archive to inject
     * @throws com.raldemex.EngineException on failure 
     * @return the strings returned by the engine for the injected application
     */
    public String[] injectJavaApplication(byte[] jarBytes) throws EngineException {
        assertNotOnDeliveryThread();

        if (jarBytes == null) {
            throw new EngineException("EngineClientBean.injectJavaApplication() - the Java Application jar byte array passed to the method was null.");
        }

        EngineManagement tempEngineManagement = getEngineManagement();
        try {
            if (verbose)
                System.out.println("Injecting a Java Application into engine...");

            if (logger.debugEnabled())
                logger.debug("EngineClientBean.injectJavaApplication() - Injecting a Java Application object into engine...");

            // inject the Java Application
            try {
                return tempEngineManagement.injectJava(jarBytes);
            } catch (EngineException ee) {
                logger.warn("EngineClientBean.injectJavaApplication() - Caught an EngineException while injecting Java Application into engine.");
                if (logger.debugEnabled())
                    logger.debug("", ee);
                throw ee;
            }
        } finally {
            releaseEngineManagement(tempEngineManagement);
        }
    } // end of method injectJavaApplication()

    /**
     * Affects both script and jar injection. The flag stays set until it is cleared.
     */
    public void setCancelInjectFileRead(boolean newCancelFileReadValue) {
        this.cancelInjectFileRead = newCancelFileReadValue;
    }

    // -- END INJECT --

    /**
     * Configures the engine by injecting a routing configuration monitor script.
     * <p>
     * This call blocks until configuration is complete.
     * 
     * @param routerConfig the monitor script used to configure the engine
     */
    public void configureRouting(String routerConfig) throws EngineException {
        injectMonitorScript(new MonitorScript(routerConfig));
    }

    /**
     * Configures the engine by injecting a routing configuration script from a file.
     * <p>
     * This call blocks until configuration is complete.
     * 
     * @param routerConfigFile the name of the file containing monitor script to use
     *            to configure the engine
     * @param utf8 read the file as UTF8
     */
    public void configureRoutingFromFile(String routerConfigFile, boolean utf8) throws EngineException {
        // The router file goes through the same inject path, so "-" reads from stdin and the same
        // file checks apply.
        injectMonitorScriptFromFile(Collections.singletonList(routerConfigFile), utf8);
    }

    /**
     * Configures the engine by injecting a routing configuration script from a file,
     * read with the platform default encoding.
     * <p>
     * This call blocks until configuration is complete.
     * 
     * @param routerConfigFile the name of the file containing monitor script to use
     *            to configure the engine
     */
    public void configureRoutingFromFile(String routerConfigFile) throws EngineException {
        configureRoutingFromFile(routerConfigFile, false);
    }

    // -- BEGIN INSPECTION POLLING THREAD

    /**
     * Thread that periodically inspects the engine and publishes the result
     * as the engineInfo property.
     */
    class InspectPollingThread extends Thread {
        private volatile boolean done = false;
        private volatile int interval = 0;

        /**
         * Creates a thread which will poll the engine for
         * inspection information.
         * 
         * @param polling_interval how frequently the engine is queried
         */
        public InspectPollingThread(int polling_interval) {
            // The counter is static and shared by every bean, so thread names stay distinct across
            // instances. For example, _0, _1, and so on.
            super("EngineClientBean$InspectPollingThread_" + inspectPollingThreadId++ + " for " + host + ":" + port);

            if (logger.debugEnabled())
                logger.debug("EngineClientBean$InspectPollingThread.<init> - this: " + hashCode() + ", EngineClientBean@" + EngineClientBean.this.hashCode());

            this.interval = polling_interval;
        }

        @Override
        public void run() {
            this.done = false;

            if (logger.debugEnabled())
                logger.debug("EngineClientBean$InspectPollingThread.run() - this: " + this.hashCode() + ",polling loop now starting...");

            // Loop indefinitely (until finish() is called), attempting to inspect the engine.
            while (!this.done) {
                // Do the polling stuff
                try {
                    // Each poll holds the bean monitor. A slow inspectEngine therefore blocks
                    // connect, disconnect and other synchronized bean methods for its duration.
                    synchronized (EngineClientBean.this) {
                        EngineManagement theEngineManagement = tryGetEngineManagement();
                        try {
                            // The poll is skipped rather than ended while the bean is offline, so
                            // polling resumes by itself after a reconnect.
                            if (isBeanConnected()) {
                                if (theEngineManagement != null) {
                                    setEngineInfo(theEngineManagement.inspectEngine());
                                }
                            } else {
                                if (logger.debugEnabled())
                                    logger.debug("EngineClientBean$InspectPollingThread.run() - no EngineManagement interface available.");
                            }
                        } finally {
                            // Runs even when tryGetEngineManagement returned null, so
                            // releaseEngineManagement is called with null in that case.
                            releaseEngineManagement(theEngineManagement);
                        }
                    }
                } catch (Throwable t) {
                    // A failure is logged as a warning only while still polling and connected.
                    // Errors during shutdown or after a disconnect go to debug only.
                    if (!done && isBeanConnected()) {
                        logger.warn("EngineClientBean$InspectPollingThread.run() - Error while getting inspection info");
                    }
                    logger.debug("EngineClientBean$InspectPollingThread.run() - Error while getting inspection info: ", t);
                }

                try {
                    // if the thread has already been interrupted, don't sleep
                    if (!Thread.interrupted())
                        sleep(this.interval);
                } catch (InterruptedException e) {
                }
            }
        }

        /**
         * Change the interval for subsequent polls. 
         * The change takes effect from the next sleep.
         * 
         * @param milliseconds interval to wait between polling
         */
        public void setInterval(int milliseconds) {
            this.interval = milliseconds;
        }

        /**
         * Ask the inspection thread to stop after its current poll.
         */
        public void finish() {
            done = true;
        }
    }

    /**
     * Starts the inspect engine polling thread which periodically checks
     * the state of the engine. Calling this method has no affect if the inspect
     * polling thread is already running. To stop the polling thread call 
     * {@link #stopInspectPollingThread()}.
     *  
     * @throws EngineException if this bean is not connected to an engine
     */
    public void startInspectPollingThread() throws EngineException {
        assertNotOnDeliveryThread();

        // Obtain a management connection to ensure that this bean has been
        // configured for connecting to an engine.
        getEngineManagement();
        if (logger.debugEnabled())
            logger.debug("EngineClientBean.startInspectPollingThread() - this: " + this.hashCode() + ", waiting for synchronized lock on inspectPollingThreadLock ...");

        synchronized (inspectPollingThreadLock) {
            if (logger.debugEnabled())
                logger.debug("EngineClientBean.startInspectPollingThread() - this: " + this.hashCode() + ", in synchronized block ...");

            // A finished thread is discarded by stop, so a later start always builds a fresh one.
            // A Thread object cannot be started twice.
            if (inspectPollingThread == null) {
                if (logger.debugEnabled())
                    logger.debug("EngineClientBean.startInspectPollingThread() - creating new inspect poller thread...");
                inspectPollingThread = new InspectPollingThread(inspectPollingInterval);
            }

            if (inspectPollingThread != null && !inspectPollingThread.isAlive()) {
                if (logger.debugEnabled())
                    logger.debug("EngineClientBean.startInspectPollingThread() - starting poller...");
                inspectPollingThread.start();
            }

            if (logger.debugEnabled())
                logger.debug("EngineClientBean.startInspectPollingThread() - this: " + this.hashCode() + ", leaving synchronized block ...");
        }
    } // end of method startInspectPollingThread()

    /**
     * Stops the inspect engine polling thread.
     * 
     */
    public void stopInspectPollingThread() {
        if (logger.debugEnabled())
            logger.debug("EngineClientBean.stopInspectPollingThread() - this: " + this.hashCode() + ", waiting for synchronized lock on inspectPollingThreadLock ...");

        synchronized (inspectPollingThreadLock) {
            if (logger.debugEnabled())
                logger.debug("EngineClientBean.stopInspectPollingThread() - this: " + this.hashCode() + ", in synchronized block ...");

            if (inspectPollingThread != null) {
                if (logger.debugEnabled())
                    logger.debug("EngineClientBean.stopInspectPollingThread() - stopping poller...");
                // finish stops the loop. interrupt wakes it from a sleep of up to the interval
                // (10000 ms by default) so it ends promptly. stop does not wait for it.
                inspectPollingThread.finish();
                inspectPollingThread.interrupt();
                inspectPollingThread = null;
            }

            if (logger.debugEnabled())
                logger.debug("EngineClientBean.stopInspectPollingThread() - this: " + this.hashCode() + ", leaving synchronized block ...");
        }
    } // end of method stopInspectPollingThread()

    /**
     * Perform a remote inspection of the Engine server,
     * returning an EngineInfo object for the entire Engine.
     * 
     * @return EngineInfo describing the engine
     * @throws com.raldemex.EngineException if the inspection fails
     * @see EngineInfo
     */
    public EngineInfo getRemoteEngineInfo() throws EngineException {
        assertNotOnDeliveryThread();

        EngineManagement tempEngineManagement = getEngineManagement();
        try {
            if (verbose)
                System.out.println("Performing an inspection of the engine...");

            if (logger.debugEnabled())
                logger.debug("EngineClientBean.getRemoteEngineInfo() - Inspecting the engine...");

            // retrieve the state of the engine
            try {
                return tempEngineManagement.inspectEngine();
            } catch (EngineException ee) {
                logger.error("EngineClientBean.getRemoteEngineInfo() - Caught an EngineException while inspecting the engine.");
                throw ee;
            }
        } finally {
            releaseEngineManagement(tempEngineManagement);
        }
    } // end of method getRemoteEngineInfo()

    /**
     * Set the polling interval for how frequently the engine's state is polled.
     */
    public void setInspectPollingInterval(int newInspectPollingInterval) {
        int oldInspectPollingInterval = this.inspectPollingInterval;
        this.inspectPollingInterval = newInspectPollingInterval;
        // A running poller takes the new interval from its next sleep. The current sleep is not
        // shortened.
        if (inspectPollingThread != null)
            inspectPollingThread.setInterval(this.inspectPollingInterval);

        // Boxed values are used, so an unchanged interval fires no event.
        this.propertyChangeListeners.firePropertyChange("inspectPollingInterval", new Integer(oldInspectPollingInterval), new Integer(this.inspectPollingInterval));
    }

    /**
     * Gets the polling interval.
     */
    public int getInspectPollingInterval() {
        return this.inspectPollingInterval;
    }

    /**
     * Makes the engine of this bean a consumer of events from the source bean's engine.
     * 
     * @param sourceEngineBean bean connected to the engine whose events will be consumed
     * @param channels the channels to get events for - this value and the
     *        source bean cannot be null
     * @throws EngineException if a parameter is null or the attach fails
     */
    public void attachAsConsumerOfEngine(EngineClientBean sourceEngineBean, String[] channels) throws EngineException {
        assertNotOnDeliveryThread();

        logger.debug("EngineClientBean.attachAsConsumerOfEngine()");

        if (null == sourceEngineBean) {
            String msg = "eventSource cannot be null.";
            logger.warn("EngineClientBean.attachAsConsumerOfEngine() - " + msg);
            throw new EngineException(msg);
        }
        if (null == channels) {
            String msg = "channels parameter must be non-null.";
            logger.warn("EngineClientBean.attachAsConsumerOfEngine() - " + msg);
            throw new EngineException(msg);
        }

        // Null channel elements are rejected before any engine connection is taken.
        super.checkArrayForNullElements(channels);

        logger.debug("EngineClientBean.attachAsConsumerOfEngine(): connecting to this engine...");

        // This engine's handle is taken before the source's, and released last through the nested
        // finally blocks.
        EngineManagement thisEngineManagement = getEngineManagement();
        try {
            logger.debug("EngineClientBean.attachAsConsumerOfEngine(): connecting to source engine...");

            EngineManagement sourceEngineManagement;
            try {
                sourceEngineManagement = sourceEngineBean.getEngineManagement();
            } catch (EngineException e) {
                // Failure to reach the source engine is wrapped with a message naming that step.
                throw new EngineException("EngineClientBean.attachAsConsumerOfEngine() - failed to connect to source engine: " + e.getMessage(), e);
            }
            try {
                logger.debug("EngineClientBean.attachAsConsumerOfEngine(): attaching to source engine...");
                thisEngineManagement.attachAsEventConsumerTo(sourceEngineManagement, channels);
                logger.debug("EngineClientBean.attachAsConsumerOfEngine(): done attaching to source engine.");
            } finally {
                releaseEngineManagement(sourceEngineManagement);
            }
        } finally {
            releaseEngineManagement(thisEngineManagement);
        }
    }

    public void attachAsConsumerOfEngine(String sourceHost, int sourcePort, String[] channels) throws EngineException {
        // Defaults to non-persistent, and the consumer is not disconnected when slow.
        attachAsConsumerOfEngine(sourceHost, sourcePort, channels, false, false);
    }

    public void attachAsConsumerOfEngine(String sourceHost, int sourcePort, String[] channels, boolean persistent) throws EngineException {
        attachAsConsumerOfEngine(sourceHost, sourcePort, channels, persistent, false);
    }

    public void attachAsConsumerOfEngine(String sourceHost, int sourcePort, String[] channels, boolean persistent, boolean disconnectSlow) throws EngineException {
        assertNotOnDeliveryThread();

        logger.debug("EngineClientBean.attachAsConsumerOfEngine()");

        if (null == channels) {
            String msg = "channels parameter must be non-null.";
            logger.warn("EngineClientBean.attachAsConsumerOfEngine() - " + msg);
            throw new EngineException(msg);
        }

        super.checkArrayForNullElements(channels);

        logger.debug("EngineClientBean.attachAsConsumerOfEngine(): connecting to this engine...");

        EngineManagement thisEngineManagement = getEngineManagement();
        try {
            logger.debug("EngineClientBean.attachAsConsumerOfEngine(): attaching from source engine...");
            thisEngineManagement.attachAsEventConsumerTo(sourceHost, sourcePort, channels, persistent, disconnectSlow);
            logger.debug("EngineClientBean.attachOrDetachAsEventConsumer(): done attaching to source engine.");
        } finally {
            releaseEngineManagement(thisEngineManagement);
        }
    }

    /**
     * Reverses attachAsConsumerOfEngine for the given channels.
     */
    public void detachAsConsumerOfEngine(EngineClientBean sourceEngineBean, String[] channels) throws EngineException {
        assertNotOnDeliveryThread();

        logger.debug("EngineClientBean.detachAsConsumerOfEngine()");

        if (null == sourceEngineBean) {
            String msg = "eventSource cannot be null.";
            logger.warn("EngineClientBean.detachAsConsumerOfEngine() - " + msg);
            throw new EngineException(msg);
        }
        if (null == channels) {
            String msg = "channels parameter must be non-null.";
            logger.warn("EngineClientBean.detachAsConsumerOfEngine() - " + msg);
            throw new EngineException(msg);
        }

        super.checkArrayForNullElements(channels);

        logger.debug("EngineClientBean.detachAsConsumerOfEngine(): connecting to this engine...");

        EngineManagement thisEngineManagement = getEngineManagement();
        try {
            logger.debug("EngineClientBean.detachAsConsumerOfEngine(): connecting to source engine...");

            EngineManagement sourceEngineManagement;
            try {
                sourceEngineManagement = sourceEngineBean.getEngineManagement();
            } catch (EngineException e) {
                throw new EngineException("EngineClientBean.detachAsConsumerOfEngine() - failed to connect to source engine: " + e.getMessage(), e);
            }
            try {
                logger.debug("EngineClientBean.detachAsConsumerOfEngine(): detaching from source engine...");
                thisEngineManagement.detachAsEventConsumerFrom(sourceEngineManagement, channels);
                logger.debug("EngineClientBean.detachAsConsumerOfEngine(): detaching from source engine.");
            } finally {
                releaseEngineManagement(sourceEngineManagement);
            }
        } finally {
            releaseEngineManagement(thisEngineManagement);
        }
    }

    public void detachAsConsumerOfEngine(String sourceHost, int sourcePort, String[] channels) throws EngineException {
        // Defaults to the non-persistent form of the detach.
        detachAsConsumerOfEngine(sourceHost, sourcePort, channels, false);
    }

    public void detachAsConsumerOfEngine(String sourceHost, int sourcePort, String[] channels, boolean persistent) throws EngineException {
        assertNotOnDeliveryThread();

        logger.debug("EngineClientBean.detachAsConsumerOfEngine()");

        if (null == channels) {
            String msg = "channels parameter must be non-null.";
            logger.warn("EngineClientBean.detachAsConsumerOfEngine() - " + msg);
            throw new EngineException(msg);
        }

        super.checkArrayForNullElements(channels);

        logger.debug("EngineClientBean.detachAsConsumerOfEngine(): connecting to source engine...");

        EngineManagement thisEngineManagement = getEngineManagement();
        try {
            logger.debug("EngineClientBean.detachAsConsumerOfEngine(): detaching from source engine...");
            thisEngineManagement.detachAsEventConsumerFrom(sourceHost, sourcePort, channels, persistent);
            logger.debug("EngineClientBean.detachAsConsumerOfEngine(): detaching from source engine.");
        } finally {
            releaseEngineManagement(thisEngineManagement);
        }
    }

    /**
     * Allows the changing of which connections to a remote engine are to be
     * persistent. This will overwrite the previous list of connections that
     * were configured as persistent.
     * 
     * @param connections list of persistent connections to configure to
     */
    public void setPersistentReceiveConnections(EngineConnection... connections) throws EngineException {
        assertNotOnDeliveryThread();

        EngineManagement thisEngineManagement = getEngineManagement();

        try {
            // Replaces the whole persistent set. Passing no connections clears it.
            thisEngineManagement.setPersistentReceiveConnections(connections);
        } finally {
            releaseEngineManagement(thisEngineManagement);
        }
    }

    /**
     * Synchronized, so concurrent updates fire their change events in the order they were set.
     */
    protected synchronized void setEngineInfo(EngineInfo newEngineInfo) {
        EngineInfo oldEngineInfo = this.engineInfo;
        this.engineInfo = newEngineInfo;
        this.propertyChangeListeners.firePropertyChange("engineInfo", oldEngineInfo, newEngineInfo);
    }

    public EngineInfo getEngineInfo() {
        return this.engineInfo;
    }

    // -- START STATUS POLLING THREAD --

    /**
     * Thread to poll the engine watstatus.
     * This operates much like inspection, but just grabs the current watstatus.
     */
    class StatusPollingThread extends Thread {
        private volatile boolean done = false;
        private volatile int interval = 0;

        /** 
         * Creates a thread which will poll the engine for
         * watstatus information.
         * 
         * @param polling_interval how frequently the engine is queried
         */
        public StatusPollingThread(int polling_interval) {
            super("EngineClientBean$StatusPollingThread_" + statusPollingThreadId++ + " for " + host + ":" + port);

            if (logger.debugEnabled())
                logger.debug("EngineClientBean$StatusPollingThread.<init> - this: " + this.hashCode() + ", EngineClientBean@" + EngineClientBean.this.hashCode());

            this.interval = polling_interval;
        }

        @Override
        public void run() {
            done = false;

            if (logger.debugEnabled())
                logger.debug("EngineClientBean$StatusPollingThread.run() - this: " + this.hashCode() + ",polling loop now starting...");

            // Loop indefinitely (until finish() is called), attempting to get the engine status.
            while (!done) {
                // Do the polling stuff
                try {
                    // Holds the bean monitor for each poll, like the inspect poller, so each
                    // status call serialises with connect and disconnect.
                    synchronized (EngineClientBean.this) {

                        EngineManagement theEngineManagement = tryGetEngineManagement();
                        try {
                            if (isBeanConnected()) {
                                if (theEngineManagement != null) {
                                    setStatus(theEngineManagement.getStatus());
                                }
                            } else {
                                if (logger.debugEnabled())
                                    logger.debug("EngineClientBean$StatusPollingThread.run() - no EngineManagement interface available.");
                            }
                        } finally {
                            releaseEngineManagement(theEngineManagement);
                        }
                    }
                } catch (Throwable t) {
                    if (!done && isBeanConnected()) {
                        logger.warn("EngineClientBean$StatusPollingThread.run() - Error while getting status");
                    }
                    logger.debug("EngineClientBean$StatusPollingThread.run() - Error while getting status: ", t);
                }

                try {
                    // if the thread has already been interrupted, don't sleep
                    if (!Thread.interrupted())
                        sleep(this.interval);
                } catch (InterruptedException e) {
                }
            }
        }

        /**
         * Change the interval for subsequent polls. 
         * The change takes effect from the next sleep.
         * 
         * @param milliseconds interval to wait between polling
         */
        public void setInterval(int milliseconds) {
            this.interval = milliseconds;
        }

        /**
         * Ask the watstatus polling thread to stop after its current poll.
         */
        public void finish() {
            done = true;
        }
    }

    /**
     * Create and start the status polling thread.
     */
    public void startStatusPollingThread() throws EngineException {
        // Fails fast when the bean is not configured. The handle is not released here.
        getEngineManagement();
        
        if (logger.debugEnabled())
            logger.debug("EngineClientBean.startStatusPollingThread() - this: " + this.hashCode() + ", waiting for synchronized lock on statusPollingThreadLock ...");

        synchronized (this.statusPollingThreadLock) {
            if (logger.debugEnabled())
                logger.debug("EngineClientBean.startStatusPollingThread() - this: " + this.hashCode() + ", in synchronized block ...");

            // Create the polling thread if none exists...
            if (statusPollingThread == null) {
                if (logger.debugEnabled())
                    logger.debug("EngineClientBean.startStatusPollingThread() - creating new status poller thread...");
                statusPollingThread = new StatusPollingThread(statusPollingInterval);
            }

            // Start the polling thread if necessary...
            if (statusPollingThread != null && !statusPollingThread.isAlive()) {
                if (logger.debugEnabled())
                    logger.debug("EngineClientBean.startStatusPollingThread() - starting poller...");

                statusPollingThread.start();
            }

            if (logger.debugEnabled())
                logger.debug("EngineClientBean.startStatusPollingThread() - this: " + this.hashCode() + ", leaving synchronized block ...");
        }

    } // end of method startStatusPollingThread()

    /**
     * Stop the watch status polling thread.
     */
    public void stopStatusPollingThread() {
        if (logger.debugEnabled())
            logger.debug("EngineClientBean.stopStatusPollingThread() - this: " + this.hashCode() + ", waiting for synchronized lock on statusPollingThreadLock ...");

        synchronized (this.statusPollingThreadLock) {
            if (logger.debugEnabled())
                logger.debug("EngineClientBean.stopStatusPollingThread() - this: " + this.hashCode() + ", in synchronized block ...");

            // Stop the watstatus poller thread if it exists.
            if (statusPollingThread != null) {
                if (logger.debugEnabled())
                    logger.debug("EngineClientBean.stopStatusPollingThread() - stopping poller...");

                // Ask the thead to stop itself cleanly
                statusPollingThread.finish();

                // NB: Thread may not stop for > pollingInterval, therefore 
                // interrupt to stop asap.
                statusPollingThread.interrupt();
                statusPollingThread = null;
            }

            if (logger.debugEnabled())
                logger.debug("EngineClientBean.stopStatusPollingThread() - this: " + this.hashCode() + ", leaving synchronized block ...");
        }

    } // end of method stopStatusPollingThread()

    /**
     * Get the current status of the remote engine.
     */
    public EngineStatus getRemoteStatus() throws EngineException {
        EngineManagement tempEngineManagement = getEngineManagement();
        try {
            if (logger.debugEnabled())
                logger.debug("EngineClientBean.getRemoteStatus() - calling getStatus()...");
            return tempEngineManagement.getStatus();
        } finally {
            releaseEngineManagement(tempEngineManagement);
        }
    }

    /**
     * Set the polling interval for subsequent watstatus polls, in ms.
     */
    public void setStatusPollingInterval(int newStatusPollingInterval) {
        int oldStatusPollingInterval = this.statusPollingInterval;
        this.statusPollingInterval = newStatusPollingInterval;

        // The interval is written outside the lock but applied to the thread inside it, so a
        // concurrent stop cannot null the thread mid-update.
        synchronized (this.statusPollingThreadLock) {
            if (statusPollingThread != null)
                statusPollingThread.setInterval(this.statusPollingInterval);
        }

        // Fired even without a running thread, so bound listeners follow the setting.
        this.propertyChangeListeners.firePropertyChange("statusPollingInterval", new Integer(oldStatusPollingInterval), new Integer(statusPollingInterval));
    }

    /**
     * Get the watstatus polling interval, in ms.
     */
    public int getStatusPollingInterval() {
        return this.statusPollingInterval;
    }

    // STATUS BEAN PROPERTY CODE

    protected synchronized void setStatus(EngineStatus newStatus) {
        EngineStatus oldStatus = status;
        status = newStatus;

        propertyChangeListeners.firePropertyChange("status", oldStatus, newStatus);
    }

    public EngineStatus getStatus() {
        return this.status;
    }

    /**
     * Support for the 'receive' event consumer, enabled with
     * {@link #setReceiveEnabled(boolean)}; received events are published
     * as the events property.
     */

    /**
     * Connect a 'receive' event consumer to the supplier 
     */
    protected void connectConsumerToSupplier(boolean disconnectSlow) throws EngineException {
        if (logger.debugEnabled())
            logger.debug("EngineClientBean.connectConsumerToSupplier() - Entered");

        // Uses the non-throwing form, so this fails with a clear message when the bean is offline.
        EngineManagement engineManagement = tryGetEngineManagement();
        if (engineManagement == null) {
            String msg = "EngineClientBean.connectConsumerToSupplier() - Cannot register the 'receive' event consumer as bean is not connected.";

            logger.error(msg);
            throw new EngineException(msg);
        }

        try {

            // Ensure that, if we currently have an event consumer and eventSupplier, these are removed...
            try {
                // Replaces any existing receive subscription, so at most one is live. A failed
                // cleanup is logged and the new connect still proceeds.
                disconnectConsumerFromSupplier(true); // see if we need to disconnect the old receive consumer
            } catch (EngineException ee) {
                logger.warn("EngineClientBean.connectConsumerToSupplier() - Failed to diconnect an old 'receive' event consumer.");
            }

            try {
                if (logger.debugEnabled())
                    logger.debug("EngineClientBean.connectConsumerToSupplier() - registering 'receive' consumer...");

                // The current channels are used. setChannels reconnects to pick up a later change.
                eventSupplier = engineManagement.connectEventConsumer(new ReceiveEventConsumer(), channels, disconnectSlow);

                if (logger.debugEnabled())
                    logger.debug("EngineClientBean.connectConsumerToSupplier() - supplier = " + eventSupplier);

                setReceiverConnected(true);
            } catch (EngineException ee) {
                logger.error("EngineClientBean.connectConsumerToSupplier() - Failed to register the 'receive' event consumer.");
                logger.warn(ee.toString());
                throw ee;
            }
        } finally {
            releaseEngineManagement(engineManagement);
        }
    } // end of method connectConsumerToSupplier()

    /**
     * Disconnect a 'receive' event consumer from the supplier  
     */
    protected void disconnectConsumerFromSupplier(boolean validConnection) throws EngineException {
        // Returns at once when no receive consumer is connected, so callers may invoke this
        // freely.
        if (eventSupplier == null)
            return; // quick escape...

        if (logger.debugEnabled())
            logger.debug("EngineClientBean.disconnectConsumerFromSupplier() - disconnecting 'receive' consumer from supplier... (supplier = " + eventSupplier + "), validConnection: "
                    + validConnection);

        try {
            eventSupplier.disconnect(validConnection);
            if (logger.debugEnabled())
                logger.debug("EngineClientBean.disconnectConsumerFromSupplier() - Done.");
        } catch (EngineException ee) {
            // This will occur if the engine goes down 'underneath' this consumer.
            logger.warn("EngineClientBean.disconnectConsumerFromSupplier() - FAILED to disconnect 'receive' consumer.");

            throw ee;
        } finally {
            // Set the event supplier to null
            eventSupplier = null;
            setReceiverConnected(false);
        }
    } // end of method disconnectConsumerFromSupplier()

    // Override the parent implementation, to clean up the receiver on disconnect
    @Override
    protected void setBeanConnected(boolean newBeanConnectedValue) {
        // The one-argument form assumes the connection was valid.
        setBeanConnected(newBeanConnectedValue, true);
    }

    // Override the parent implementation, to clean up the receiver on disconnect
    @Override
    protected void setBeanConnected(boolean newBeanConnectedValue, boolean validConnection) {
        // Lock to prevent doubleEnters of this code, which could 
        // result in multiple attempts to, for example, connect the receiver
        synchronized (this) {
            if (logger.debugEnabled())
                logger.debug("EngineClientBean.setBeanConnected() - currentValue: " + isBeanConnected() + ", newValue: " + newBeanConnectedValue + ", validConnection: " + validConnection);

            // Consumers are touched only on an actual transition. Repeated notifications of the
            // same state do nothing beyond logging.
            if (newBeanConnectedValue != isBeanConnected()) {
                // Only (re)connect or disconnect consumers if not shutting down bean
                if (!shuttingDown) {
                    if (true == newBeanConnectedValue) {
                        // Any connect failure is logged and swallowed, so the parent is still told
                        // the bean is connected. A named consumer that fails to connect does not
                        // stop the others.
                        try {
                            // conditionally connect the event consumers and supplier
                            if (receiveEnabled) {
                                if (logger.debugEnabled())
                                    logger.debug("EngineClientBean.setBeanConnected() - requesting (re)connection of 'receive' event consumer");

                                connectConsumerToSupplier(disconnectSlow);
                            }

                            if (logger.debugEnabled())
                                logger.debug("EngineClientBean.setBeanConnected() - requesting (re)connection of any individual event consumers");
                            ConsumerOperationsInterface[] consumers = getAllConsumers();
                            // The cast relies on every registered consumer having been created by
                            // addConsumer, which only creates Consumer instances.
                            for (ConsumerOperationsInterface consumer : consumers) {
                                try {
                                    ((Consumer) consumer).connectConsumer();
                                } catch (EngineException e) {
                                    logger.warn("EngineClientBean.setBeanConnected() - trapped EngineException during connection of consumer \"" + consumer.getName() + "\".");
                                }
                            }
                        } catch (EngineException e) {
                            logger.warn("EngineClientBean.setBeanConnected() - trapped EngineException during connection of consumer/supplier.");

                            if (logger.debugEnabled())
                                logger.debug("EngineClientBean.setBeanConnected() - Detail: " + e.getRootCause().getMessage());
                        }
                    } else {
                        // Disconnect any event consumer's supplier
                        try {
                            if (logger.debugEnabled())
                                logger.debug("EngineClientBean.setBeanConnected() - requesting disconnection of 'receive' event consumer");

                            // validConnection is passed through, so a connection lost underneath
                            // the bean can be torn down without assuming the engine is reachable.
                            disconnectConsumerFromSupplier(validConnection);
                        } catch (EngineException e) {
                            logger.warn("EngineClientBean.setBeanConnected() - trapped EngineException during disconnection of consumer/supplier.");

                            if (logger.debugEnabled())
                                logger.debug("EngineClientBean.setBeanConnected() - Detail: " + e.getRootCause().getMessage());
                        }

                        if (logger.debugEnabled())
                            logger.debug("EngineClientBean.setBeanConnected() - requesting disconnection of any individual event consumers");
                        // Disconnect all individual named consumers
                        try {
                            disconnectAllConsumers(validConnection);
                        } catch (EngineException e) {
                            logger.warn("EngineClientBean.setBeanConnected() - trapped EngineException during disconnection of all consumers");

                            if (logger.debugEnabled())
                                logger.debug("EngineClientBean.setBeanConnected() - Detail: " + e.getRootCause().getMessage(), e.getRootCause());
                        }
                    }
                } else {
                    // Ensure that we set connection flags to be 'down'...
                    if (!newBeanConnectedValue) {
                        setReceiverConnected(false);
                    }
                }

                // call the parent to notify all other listeners
                super.setBeanConnected(newBeanConnectedValue, validConnection);
            }
        }
    } // end of method setBeanConnected()

    /**
     * Receive connects with disconnectSlow false.
     */
    public void setReceiveEnabled(boolean newReceiveEnabled) throws EngineException {
        setReceiveEnabled(newReceiveEnabled, false);
    }

    public void setReceiveEnabled(boolean newReceiveEnabled, boolean disconnectSlow) throws EngineException {
        assertNotOnDeliveryThread();

        synchronized (this) {
            // The disconnectSlow flag is stored even when the enabled state does not change. Later
            // reconnects in setBeanConnected and setChannels use it.
            this.disconnectSlow = disconnectSlow;
            if (receiveEnabled != newReceiveEnabled) {
                // The flag is flipped before (dis)connecting and flipped back if the engine call
                // fails. The property stays true only when a connection was made, or when the bean
                // is offline and will connect later.
                receiveEnabled = !receiveEnabled;

                try {
                    // When the bean is offline, only the flag changes. setBeanConnected(true)
                    // connects the receiver once the bean comes up.
                    if (isBeanConnected()) {

                        try {
                            if (receiveEnabled)
                                // Connect the event consumer to its supplier
                                connectConsumerToSupplier(disconnectSlow);
                            else
                                // Disconnect the event consumer from its supplier
                                disconnectConsumerFromSupplier(true);
                        } catch (EngineException ee) {
                            logger.warn("EngineClientBean.setReceiveEnabled() - EngineException while (dis)connecting consumer.");
                            if (logger.debugEnabled())
                                logger.debug("EngineClientBean.setReceiveEnabled() - Root cause: " + ee.getRootCause().getMessage());

                            // revert property value
                            receiveEnabled = !receiveEnabled;

                            // Only propogate this exception if we are currently connected...
                            throw ee;
                        }
                    }
                } finally {
                    // Fired in finally, so a change event goes out even when the attempt was
                    // reverted. Old and new values are always opposites, built from the flag after
                    // any revert.
                    this.propertyChangeListeners.firePropertyChange("receiveEnabled", receiveEnabled ? Boolean.FALSE : Boolean.TRUE, receiveEnabled ? Boolean.TRUE
                            : Boolean.FALSE);
                }

            }
        }
    } // end of method setReceiveEnabled()

    public boolean isReceiveEnabled() {
        return receiveEnabled;
    }

    // ---------------------------------
    // THIS PROPERTY IS READ ONLY, USED TO REPORT THE CONNECTED VALUE OF THE 'RECEIVE'
    // EVENT CONSUMER TO THE SOURCE ENGINE.
    // PROTECTED SETTER AND PUBLIC GETTER - NOT INTENDED TO BE ALTERED BY USER...
    // ---------------------------------
    protected void setReceiverConnected(boolean newReceiverConnected) {
        // Only alter the value if it has changed...
        synchronized (this) {
            // Only a real change flips the flag and fires. Old and new values are always opposite
            // Booleans.
            if (receiverConnected != newReceiverConnected) {
                // toggle the connected flag
                receiverConnected = !receiverConnected;
                if (logger.debugEnabled())
                    logger.debug("EngineClientBean.setReceiverConnected() - new value is: " + receiverConnected);

                // Fire an event so that listeners can update themselves.
                this.propertyChangeListeners.firePropertyChange("receiverConnected", receiverConnected ? Boolean.FALSE : Boolean.TRUE, receiverConnected ? Boolean.TRUE : Boolean.FALSE);
            }
        }
    }

    public boolean isReceiverConnected() {
        return receiverConnected;
    }

    // CHANNELS PROPERTY CODE

    public String[] getChannels() {
        return channels;
    }

    public void setChannels(String[] newChannelsValue) throws EngineException {
        assertNotOnDeliveryThread();

        if (null == newChannelsValue) {
            throw new EngineException("newChannelsValue parameter must be non-null.");
        }

        super.checkArrayForNullElements(newChannelsValue);

        synchronized (this) {
            // Only alter the value if it has changed...
            if (!equalArrays(channels, newChannelsValue)) {
                Object oldValue = channels;

                // Uses the management connection state together with receiveEnabled, so a bean
                // with receive disabled does not connect the receiver after a channel change.
                boolean wasConnected = receiveEnabled && isEngineManagementConnected();
                // Disconnect any existing consumer from its supplier
                disconnectConsumerFromSupplier(true);

                // Set the new value
                channels = newChannelsValue;

                // Reconnect if necessary to get new channels...
                if (wasConnected)
                    connectConsumerToSupplier(disconnectSlow);

                // Fire an event so that listeners can update themselves.
                this.propertyChangeListeners.firePropertyChange("channels", oldValue, channels);
            }
        }
    } // end of method setChannels()

    // -- START EVENT HANDLING/EVENTS PROPERTY CODE --

    /**
     * Event consumer used by the 'receive' connection; each batch of events
     * it is sent is published as the events property.
     */
    class ReceiveEventConsumer implements DisconnectableEventConsumer {
        public ReceiveEventConsumer() {
        }

        public void sendEvents(Event[] events) throws EngineException {
            if (logger.infoEnabled())
                logger.info("EngineClientBean$ReceiveEventConsumer.sendEvents() - [thread=" + Thread.currentThread().getName() + "] Received event batch [timestamp = "
                        + System.currentTimeMillis() + "]");

            setEvents(events);
        }

        public void disconnect(String reason) {
            logger.error("EngineClientBean$ReceiveEventConsumer.disconnect() - Disconnected by the engine: " + reason);

            try {
                synchronized (EngineClientBean.this)
                {
                    // Runs on the engine's callback thread. It locks the bean so as not to race
                    // setChannels or setReceiveEnabled over eventSupplier.
                    disconnectConsumerFromSupplier(true);
                }
            } catch (EngineException ee) {
                logger.warn("EngineClientBean$ReceiveEventConsumer.disconnect() - Failed to cleanly disconnect 'receive' consumer. Detail: " + ee.getMessage());
            }
        } // end of method disconnect()
    } // end of class ReceiveEventConsumer

    /**
     * Listeners always receive null as the old value, so PropertyChangeSupport never drops the
     * event as unchanged.
     */
    protected void setEvents(Event[] newEvents) {
        Event[] oldEvents = null;
        this.events = newEvents;

        this.propertyChangeListeners.firePropertyChange("events", oldEvents, newEvents);
    }

    // -- START EVENT CONSUMER HANDLING/CONSUMERS PROPERTY CODE --

    // UTILITY function for equality of arrays
    private static boolean equalArrays(Object[] a, Object[] a2) {
        // Compares element by element with equals, and the same array counts as equal. For
        // example, {"a"} and a new {"a"} are equal, while null and {} are not.
        if (a == a2)
            return true;
        if (a == null || a2 == null)
            return false;

        int length = a.length;
        if (a2.length != length)
            return false;

        for (int i = 0; i < length; i++) {
            Object o1 = a[i];
            Object o2 = a2[i];
            if (!(o1 == null ? o2 == null : o1.equals(o2)))
                return false;
        }

        return true;
    }

    /**
     * Support for individual named consumers.
     */

    public ConsumerOperationsInterface addConsumer(String uniqueName, String[] channels) throws EngineException {
        // Defaults to a consumer that is not disconnected when slow.
        return addConsumer(uniqueName, channels, false);
    }

    public ConsumerOperationsInterface addConsumer(String uniqueName, String[] channels, boolean disconnectSlow) throws EngineException {
        // Whether delivery is async defaults to whether the AP_USEASYNC_CONSUMER environment
        // variable is set at all. Its value is ignored.
        return addConsumer(uniqueName, channels, disconnectSlow, System.getenv("AP_USEASYNC_CONSUMER") != null);
    }

    /**
     * Constructs a new Consumer instance with the data passed into it and adds it to this
     * instance. It is returned as a ConsumerOperationsInterface for the client to manage.
     * 
     * @param uniqueName the unique name by which to reference this consumer
     * @param channels the channels for which events should be received
     * @param disconnectSlow whether this consumer can be disconnected if the receiver cannot 
     * keep up
     * @param async whether events are delivered to listeners on a separate thread
     * @return consumerInfo
     */
    public ConsumerOperationsInterface addConsumer(String uniqueName, String[] channels, boolean disconnectSlow, boolean async) throws EngineException {
        assertNotOnDeliveryThread();

        if (logger.debugEnabled())
            logger.debug("EngineClientBean.addConsumer() - uniqueName: \"" + uniqueName + "\"");

        if (null == uniqueName) {
            String msg = "uniqueName parameter must be non-null.";
            logger.warn("EngineClientBean.addConsumer() - " + msg);
            throw new EngineException(msg);
        }
        // monitorOnly connections refuse any consumer, checked before the channel validation.
        if (monitorOnly) {
            String err = "Cannot connect receiver over a monitor-only Engine connection";
            logger.error("EngineClientBean.addConsumer() - Failed to connect consumer with uniqueName: \"" + uniqueName + "\". Detail: " + err);
            throw new EngineException(err);
        }
        if (null == channels) {
            String msg = "channels parameter must be non-null.";
            logger.warn("EngineClientBean.addConsumer() - " + msg);
            throw new EngineException(msg);
        }
        super.checkArrayForNullElements(channels);

        ConsumerOperationsInterface namedConsumer = null;
        synchronized (namedConsumerMap) {
            // Names are unique per bean. A duplicate is rejected before anything is created, so
            // the existing consumer is left untouched.
            if (namedConsumerMap.containsKey(uniqueName)) {
                String msg = "A consumer already exists with the requested uniqueName: \"" + uniqueName + "\".";
                logger.warn("EngineClientBean.addConsumer() - " + msg);
                throw new EngineException(msg);
            }

            namedConsumer = new Consumer(uniqueName, channels, disconnectSlow, async);

            ConsumerConnectedListener consumerConnectedListener = new ConsumerConnectedListener(uniqueName);
            // The listener is kept in a second map under the same name, so removeConsumer can
            // detach exactly this listener later.
            namedConsumer.addPropertyChangeListener("consumerConnected", consumerConnectedListener);

            namedConsumerMap.put(uniqueName, namedConsumer);
            namedConsumerConnectionListenerMap.put(uniqueName, consumerConnectedListener);

            if (logger.debugEnabled())
                logger.debug("EngineClientBean.addConsumer() - new Consumer added. uniqueName: \"" + uniqueName + "\".");
        }

        // The connect happens outside the namedConsumerMap lock, so a slow engine call does not
        // block other lookups. The consumer is already visible in the map while it connects.
        if (null != namedConsumer) {
            boolean success = false;
            try {
                // Attempt to connect the consumer...
                if (isEngineManagementConnected()) {
                    try {
                        if (logger.debugEnabled())
                            logger.debug("EngineClientBean.addConsumer() - connecting consumer with uniqueName: \"" + uniqueName + "\".");
                        ((Consumer) namedConsumer).connectConsumer();
                        success = true;
                    } catch (EngineException ee) {
                        logger.warn("EngineClientBean.addConsumer() - Failed to connect consumer with uniqueName: \"" + uniqueName + "\". Exception will be rethrown after actionFailed(). Detail: "
                                + ee.getMessage());
                        actionFailed();
                        logger.debug("EngineClientBean.addConsumer() - Rethrowing the EngineException.");
                        throw ee;
                    }
                }
            } finally {
                // A consumer that was added but not connected, whether because the bean was
                // offline or the connect threw, flips allConsumersConnected to false and fires the
                // change.
                if (!success) {
                    // the consumer has been added but is not connected
                    checkAllConsumersConnected();
                }
            }
        }

        return namedConsumer;
    }

    /**
     * Gets a previously added consumer. This does not connect the consumer.
     * 
     * @param uniqueName the unique reference by which this object is known.
     * @return consumer, or null if there is none with that name
     */
    public ConsumerOperationsInterface getConsumer(String uniqueName) {
        if (logger.debugEnabled())
            logger.debug("EngineClientBean.getConsumer() - uniqueName: \"" + uniqueName + "\"");

        if (null == uniqueName) {
            logger.warn("EngineClientBean.getConsumer() - uniqueName parameter must be non-null. Returning null.");
            return null;
        }

        // Map access is always guarded by the map itself.
        synchronized (namedConsumerMap) {
            return namedConsumerMap.get(uniqueName);
        }
    }

    /**
     * Returns an array of all {@link ConsumerOperationsInterface} currently registered.
     */
    public ConsumerOperationsInterface[] getAllConsumers() {
        if (logger.debugEnabled())
            logger.debug("EngineClientBean.getAllConsumers()");

        ConsumerOperationsInterface[] namedConsumerArray = null;
        synchronized (namedConsumerMap) {
            // Snapshot copy, so callers can iterate without holding the map lock.
            namedConsumerArray = (ConsumerOperationsInterface[]) namedConsumerMap.values().toArray(new ConsumerOperationsInterface[namedConsumerMap.size()]);
        }

        return namedConsumerArray;
    }

    class ConsumerConnectedListener implements PropertyChangeListener {
        String consumerName;

        public ConsumerConnectedListener(String consumerName) {
            this.consumerName = consumerName;
        }

        /**
         * Assumes the consumerConnected values are non-null Booleans, as setConsumerConnected
         * always fires.
         */
        public void propertyChange(PropertyChangeEvent evt) {
            if (null != evt) {
                boolean consumerConnected = ((Boolean) evt.getNewValue()).booleanValue();

                if (logger.debugEnabled())
                    logger.debug("EngineClientBean$ConsumerConnectedListener.propertyChange() - consumer: " + consumerName + ", new connected state: " + consumerConnected);

                // Unlike the reconnect path, this branch fires the change event even when the
                // value was already false. Listeners may therefore see false replaced by false.
                boolean oldValue = allConsumersConnected;
                // Check for falsity of consumer's connection.
                if (!consumerConnected) {
                    // If early exit here, just propogate connected property as false
                    allConsumersConnected = false;
                    // A single consumer dropping its connection is enough to release this bean's
                    // async executor reference. Pending async deliveries are discarded, and a
                    // later async batch takes a fresh reference.
                    releaseAsyncQueue(); // free up the queue when no delivery to consumers is possible
                    propertyChangeListeners.firePropertyChange("allConsumersConnected", oldValue, allConsumersConnected);
                } else {
                    // if the newValue is true, ie. 1 consumer has been (re)connected, then
                    // examine the map to see if all the other consumers are also true
                    allConsumersConnected = checkAllConsumersConnected();
                }
            }
        }
    } // end of class 

    protected boolean checkAllConsumersConnected() {
        boolean allConnected = true;
        if (logger.debugEnabled())
            logger.debug("EngineClientBean.checkAllConsumersConnected()");

        synchronized (namedConsumerMap) {
            Iterator<ConsumerOperationsInterface> iter = namedConsumerMap.values().iterator();

            // Stops at the first disconnected consumer. An empty map counts as all connected.
            while (allConnected && iter.hasNext()) {
                ConsumerOperationsInterface consumer = iter.next();
                allConnected = allConnected && consumer.isConsumerConnected();
            }
        }

        // if the value has changed, we need to fire a PropertyChangeEvent
        boolean oldValue = allConsumersConnected;
        allConsumersConnected = allConnected;
        if (oldValue != allConnected) {
            if (logger.debugEnabled())
                logger.debug("EngineClientBean.checkAllConsumersConnected() - value has changed. Firing PropertyChangeEvent and then returning new value: " + allConnected);

            // A transition to not-all-connected releases the async executor, the same way the
            // listener path does.
            if (!allConnected) {
                releaseAsyncQueue();
            }
            propertyChangeListeners.firePropertyChange("allConsumersConnected", oldValue, allConsumersConnected);
        }

        return allConnected;
    }

    public boolean isAllConsumersConnected() {
        return allConsumersConnected;
    }

    public void removeConsumer(String uniqueName) throws EngineException {
        assertNotOnDeliveryThread();

        if (logger.debugEnabled())
            logger.debug("EngineClientBean.removeConsumer() - uniqueName: \"" + uniqueName + "\"");

        if (null == uniqueName) {
            logger.warn("EngineClientBean.removeConsumer() - uniqueName parameter must be non-null. No action.");
            return;
        }

        ConsumerOperationsInterface consumer = null;
        synchronized (namedConsumerMap) {
            // Both maps are updated under the namedConsumerMap lock, so the name and its listener
            // are always removed together.
            consumer = namedConsumerMap.remove(uniqueName);
            if (consumer != null) {
                ConsumerConnectedListener consumerConnectedListener = namedConsumerConnectionListenerMap.remove(uniqueName);
                // The listener is detached before disconnecting, so the disconnect's
                // consumerConnected=false change does not reach this bean's allConsumersConnected
                // tracking.
                consumer.removePropertyChangeListener("consumerConnected", consumerConnectedListener);
            }
        }

        // Attempt to disconnect the consumer...
        if (null != consumer) {
            try {
                if (logger.debugEnabled())
                    logger.debug("EngineClientBean.removeConsumer() - disconnecting consumer with uniqueName: \"" + uniqueName + "\"");

                ((Consumer) consumer).disconnectConsumer(true);
            } catch (EngineException ee) {
                String msg = "Failed to disconnect consumer with uniqueName: \"" + uniqueName + "\". Detail: " + ee.getMessage();
                logger.warn("EngineClientBean.removeConsumer() - " + msg);
                throw ee;
            } finally {
                // The consumer is destroyed even if it could not be cleanly disconnected
                ((Consumer) consumer).destroy();
            }
        }
    } // end of method removeConsumer()

    public void removeAllConsumers() throws EngineException {
        assertNotOnDeliveryThread();

        if (logger.debugEnabled())
            logger.debug("EngineClientBean.removeAllConsumers()");

        disconnectDestroyRemoveAllConsumers(true, true);
    } // end of method removeAllConsumers()

    /**
     * Disconnects all consumers.
     * 
     * @param validConnection whether this EngineClient instance believes it was 
     * previously connected to the Engine
     */
    protected void disconnectAllConsumers(boolean validConnection) throws EngineException {
        assertNotOnDeliveryThread();

        if (logger.debugEnabled())
            logger.debug("EngineClientBean.disconnectAllConsumers()");

        disconnectDestroyRemoveAllConsumers(false, validConnection);
    } // end of method disconnectAllConsumers()

    /**
     * Disconnects and optionally destroys and removes all consumers.
     * 
     * @param destroyAndRemoveConsumers whether to both disconnect and 
     * destroy consumers
     * @param validConnection whether this EngineClient instance believes it was
     * previously connected to the Engine
     * @throws EngineException if any failure to disconnect occurs
     */
    protected void disconnectDestroyRemoveAllConsumers(boolean destroyAndRemoveConsumers, boolean validConnection) throws EngineException {
        assertNotOnDeliveryThread();

        if (logger.debugEnabled())
            logger.debug("EngineClientBean.disconnectDestroyRemoveAllConsumers(destroyAndRemoveConsumers=" + destroyAndRemoveConsumers + ", validConnection=" + validConnection + ")");

        boolean failedToRemove = false;
        String ee_msgs = "";

        // Works on a snapshot, so consumers added during the loop are not visited. Removal is done
        // per name, under the lock.
        ConsumerOperationsInterface[] consumers = getAllConsumers();
        for (ConsumerOperationsInterface consumer : consumers) {
            String cname = consumer.getName();
            try {
                if (logger.debugEnabled())
                    logger.debug("EngineClientBean.disconnectDestroyRemoveAllConsumers() - DISCONNECTING consumer with uniqueName: \"" + cname + "\"");
                ((Consumer) consumer).disconnectConsumer(validConnection);
            } catch (EngineException ee) {
                logger.warn("EngineClientBean.disconnectDestroyRemoveAllConsumers() - Failed to disconnect individual consumer with uniqueName: \"" + cname
                        + "\") - continuing with disconnect procedure... Detail: " + ee.getMessage());

                if (logger.debugEnabled())
                    logger.debug("EngineClientBean.disconnectDestroyRemoveAllConsumers() - Detail: " + ee.getRootCause().getMessage());

                failedToRemove = true;
                // Failures are collected, one line per consumer ("name: message"). One bad
                // consumer does not stop the others from being processed, and a single exception
                // is thrown at the end.
                ee_msgs += cname + ": " + ee.getMessage() + "\n";
            } finally {
                if (destroyAndRemoveConsumers) {
                    if (logger.debugEnabled())
                        logger.debug("EngineClientBean.disconnectDestroyRemoveAllConsumers() - DESTROYING consumer with uniqueName: \"" + cname + "\"");

                    // A consumer is removed from the maps and destroyed even if its disconnect
                    // failed.
                    synchronized (namedConsumerMap) {
                        namedConsumerMap.remove(cname);
                        namedConsumerConnectionListenerMap.remove(cname);
                    }
                    ((Consumer) consumer).destroy();
                }
            }
        }

        // Thrown only after every consumer has been handled.
        if (failedToRemove) {
            throw new EngineException("Problem with disconnecting consumers:\n" + ee_msgs);
        }

        if (destroyAndRemoveConsumers) {
            logger.debug("EngineClientBean.disconnectDestroyRemoveAllConsumers() - REMOVING all consumers.");
        }
    } // end of disconnectDestroyRemoveAllConsumers()
    
    /**
     * Gets the single-threaded executor used to deliver events to async consumers,
     * creating it or taking a reference to the one shared for this remote component id. 
     */
    protected ExecutorService getAsyncQueue() {
        // Lock order is asyncMonitor first, then asyncExecutors, the same order releaseAsyncQueue
        // uses. Reversing it in either method could deadlock.
        synchronized (asyncMonitor) {
            // Once this bean holds a reference it returns it at once, so repeated calls take only
            // one reference count per bean.
            if (null != asyncExecutorService)
                return asyncExecutorService;
            
            synchronized (asyncExecutors) {
                // Beans connected to the same remote physical component (same myId) share one
                // single-threaded executor. Async deliveries to all their consumers therefore stay
                // in one order. The count records how many beans hold it.
                if (asyncExecutors.containsKey(myId)) {
                    asyncExecutorService = asyncExecutors.get(myId);
                    asyncExecutorsRefCount.put(myId, asyncExecutorsRefCount.get(myId) + 1);
                    return asyncExecutorService;
                }
                
                // There is exactly one worker thread, so async batches are delivered in submission
                // order and never run concurrently with each other.
                asyncExecutorService = Executors.newFixedThreadPool(1, new ThreadFactory() {
                    public Thread newThread(Runnable r) {
                        Thread t = Executors.defaultThreadFactory().newThread(r);
                        // A daemon worker means pending async deliveries never keep the JVM alive
                        // on exit.
                        t.setDaemon(true);
                        t.setName("Raldemex EngineClientBean AsyncQueue " + t.getName());
                        return t;
                    }
                });
                
                // The count starts at 1 for this bean. Each later bean on the same id adds 1, and
                // each releaseAsyncQueue subtracts 1.
                asyncExecutors.put(myId, asyncExecutorService);
                asyncExecutorsRefCount.put(myId, 1);
                
                return asyncExecutorService;
            }
        }
    }
    
    /**
     * Drops this bean's reference to the shared async executor. The executor is shut down only
     * when the last bean sharing the same remote component id lets go of it. Until then the method
     * just lowers the count. For example, with two beans on one id the count goes from 2 to 1 and
     * the executor keeps running.
     */
    protected void releaseAsyncQueue() {
        ThreadPoolExecutor te;
        synchronized (asyncMonitor) {
            if (null == asyncExecutorService)
                return;
            
            synchronized (asyncExecutors) {
                // If there is no map entry for myId, the executor is not tracked under this id, so
                // nothing is decremented or shut down. The bean also keeps its own
                // asyncExecutorService reference in that case.
                if (!asyncExecutors.containsKey(myId) || !asyncExecutorsRefCount.containsKey(myId))
                    return;
                
                int refcount = asyncExecutorsRefCount.get(myId);
                // A count still above zero means another bean on the same remote component uses
                // this executor, so it must stay alive.
                if (--refcount > 0) {
                    asyncExecutorsRefCount.put(myId, refcount);
                    asyncExecutorService = null;
                    return;
                }

                asyncExecutors.remove(myId);
                asyncExecutorsRefCount.remove(myId);
            }

            // The field is cleared while asyncMonitor is still held. A later getAsyncQueue call
            // then creates or finds a fresh executor instead of handing back the one being shut
            // down.
            te = (ThreadPoolExecutor) asyncExecutorService;
            asyncExecutorService = null;
        }
        
        // drop any pending deliveries
        te.getQueue().clear();

        // start shutdown outside of synchronization so as to 
        // prevent deadlock between threads, getAsyncQueue and releaseAsyncQueue
        final ThreadPoolExecutor tp = te;
        // shutdown() runs on its own daemon thread, outside both monitors. That way getAsyncQueue
        // and releaseAsyncQueue cannot deadlock against a thread blocked in the executor. Being a
        // daemon, it also cannot hold the JVM open at exit.
        Thread t = new Thread(new Runnable() {
            public void run() { tp.shutdown(); }
        }, "Raldemex EngineClientBean AsyncQueue shutdown");
        t.setDaemon(true);
        t.start();
    }

    // -- END EVENT CONSUMER HANDLING --

    class Consumer implements ConsumerOperationsInterface {
        protected String name;
        protected String[] consumerChannels;
        protected boolean disconnectSlow;
        protected boolean async;
        protected EventSupplier consumerEventSupplier;
        protected boolean consumerConnected;
        protected Set<IEventListener> eventListeners;

        protected PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

        public Consumer(String uniqueName, String[] channels, boolean disconnectSlow, boolean async) {
            if (logger.debugEnabled())
                logger.debug("EngineClientBean$Consumer.<init> - Constructing new instance. (uniqueName: \"" + uniqueName + "\")");

            this.name = uniqueName;
            this.consumerChannels = channels;
            // Synchronized set. getEventListeners still locks it explicitly, because toArray over
            // the wrapper needs the lock held across the whole copy.
            this.eventListeners = Collections.synchronizedSet(new HashSet<IEventListener>());
            this.consumerEventSupplier = null;
            this.consumerConnected = false;
            this.disconnectSlow = disconnectSlow;
            this.async = async;
        }

        public String getName() {
            return name;
        }

        /**
         * Changing channels means resubscribing: disconnect, swap, then reconnect only if the
         * management connection was up beforehand. An identical array is a no-op.
         */
        public void setChannels(String[] newChannelsValue) throws EngineException {
            if (null == newChannelsValue) {
                throw new EngineException("newChannelsValue parameter must be non-null.");
            }

            checkArrayForNullElements(newChannelsValue);

            synchronized (this) {
                // Only alter the value if it has changed...
                if (!equalArrays(consumerChannels, newChannelsValue)) {
                    if (logger.debugEnabled())
                        logger.debug("EngineClientBean$Consumer.setChannels() - Changing the set of subscribed channels. (uniqueName: \"" + this.name + "\")");

                    Object oldValue = consumerChannels;

                    // Connection state is sampled before disconnecting, so the reconnect decision
                    // reflects the state before the change.
                    boolean wasConnected = isEngineManagementConnected();
                    // Disconnect any existing consumer event supplier
                    disconnectConsumer(true);

                    consumerChannels = newChannelsValue;
                    if (wasConnected)
                        connectConsumer();

                    // Fire an event so that listeners can update themselves.
                    propertyChangeSupport.firePropertyChange("consumerChannels", oldValue, consumerChannels);
                }
            }
        }

        public String[] getChannels() {
            return this.consumerChannels;
        }

        public boolean isConsumerConnected() {
            return this.consumerConnected;
        }

        // ---------------------------------
        // THIS PROPERTY IS READ ONLY, USED TO REPORT THE CONNECTED VALUE OF THIS
        // EVENT CONSUMER TO THE SOURCE ENGINE.
        // PROTECTED SETTER AND PUBLIC GETTER - NOT INTENDED TO BE ALTERED BY USER...
        // ---------------------------------
        protected void setConsumerConnected(boolean newConsumerConnected) {
            // Only alter the value if it has changed...
            synchronized (this) {
                // The change event is fired only on an actual change. Old and new values are
                // always opposite Booleans.
                if (consumerConnected != newConsumerConnected) {
                    consumerConnected = !consumerConnected;
                    if (logger.debugEnabled())
                        logger.debug("EngineClientBean$Consumer.setConsumerConnected() - (uniqueName: \"" + this.name + "\") new value is: " + consumerConnected);

                    // Fire an event so that listeners can update themselves.
                    propertyChangeSupport.firePropertyChange("consumerConnected", consumerConnected ? Boolean.FALSE : Boolean.TRUE, consumerConnected ? Boolean.TRUE : Boolean.FALSE);
                }
            }
        }

        public void addEventListener(IEventListener listener) {
            if (null != listener) {
                eventListeners.add(listener);
            } else {
                throw new NullPointerException("EngineClientBean$Consumer.addEventListener() - The listener parameter must be non-null.");
            }
        }

        public void removeEventListener(IEventListener listener) {
            if (null != listener) {
                eventListeners.remove(listener);
            }
        }

        public IEventListener[] getEventListeners() {
            IEventListener[] listeners = null;
            synchronized (eventListeners) {
                listeners = (IEventListener[]) eventListeners.toArray(new IEventListener[eventListeners.size()]);
            }
            return listeners;
        }

        public void removeAllEventListeners() {
            eventListeners.clear();
        }

        public void addPropertyChangeListener(PropertyChangeListener listener) {
            if (null != listener) {
                propertyChangeSupport.addPropertyChangeListener(listener);
            } else {
                throw new NullPointerException("EngineClientBean$Consumer.addPropertyChangeListener() - The listener parameter must be non-null.");
            }
        }

        public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
            if (null != listener && null != propertyName) {
                propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
            } else {
                throw new NullPointerException("EngineClientBean$Consumer.addPropertyChangeListener() - All parameters must be non-null.");
            }
        }

        public void removePropertyChangeListener(PropertyChangeListener listener) {
            if (null != listener) {
                propertyChangeSupport.removePropertyChangeListener(listener);
            }
        }

        public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
            if (null != listener && null != propertyName) {
                propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
            }
        }

        /**
         * Package-private because the bean drives connection itself: on add, on reconnect in
         * setBeanConnected, and on a channel change.
         */
        void connectConsumer() throws EngineException {
            if (logger.debugEnabled())
                logger.debug("EngineClientBean$Consumer.connectConsumer() - Entered");

            // tryGetEngineManagement may return null when the bean is offline. That case marks the
            // consumer disconnected and fails, without touching any existing supplier.
            EngineManagement engineManagement = tryGetEngineManagement();
            if (engineManagement == null) {
                String msg = "EngineClientBean$Consumer.connectConsumer() - Cannot register an event consumer as bean is not connected. (uniqueName: \"" + this.name + "\")";

                logger.error(msg);
                setConsumerConnected(false);
                throw new EngineException(msg);
            }

            try {
                try {
                    // Any previous supplier is dropped first, so one consumer never holds two
                    // subscriptions. A failure here is logged and the new connection is still
                    // attempted.
                    disconnectConsumer(true); // disconnect old event consumer
                } catch (EngineException ee) {
                    logger.warn("EngineClientBean$Consumer.connectConsumer() - Failed to disconnect an old event consumer. (uniqueName: \"" + this.name + "\")");
                }

                try {
                    if (logger.debugEnabled())
                        logger.debug("EngineClientBean$Consumer.connectConsumer() - registering consumer (uniqueName: \"" + this.name + "\") ...");

                    // A new ConsumerEventConsumer is created per connection, capturing the channel
                    // list that is current at this moment.
                    consumerEventSupplier = engineManagement.connectEventConsumer(new ConsumerEventConsumer(), consumerChannels, disconnectSlow);

                    if (logger.debugEnabled())
                        logger.debug("EngineClientBean$Consumer.connectConsumer() - supplier = " + consumerEventSupplier);

                    setConsumerConnected(true);
                } catch (EngineException ee) {
                    logger.error("EngineClientBean$Consumer.connectConsumer() - Failed to register an event consumer. (uniqueName: \"" + this.name + "\")");
                    logger.warn(ee.toString());

                    setConsumerConnected(false);
                    throw ee;
                }
            } finally {
                releaseEngineManagement(engineManagement);
            }
        }

        /**
         * Synchronized on the consumer, so setChannels, destroy and an engine-initiated disconnect
         * cannot interleave on the supplier field. With no supplier this does nothing.
         */
        void disconnectConsumer(boolean validConnection) throws EngineException {
            synchronized (this) {
                if (null != consumerEventSupplier) {
                    if (logger.debugEnabled())
                        logger.debug("EngineClientBean$Consumer.disconnectConsumer() - disconnecting consumer (uniqueName: \"" + this.name + "\") from supplier... (supplier = "
                                + consumerEventSupplier + ")");

                    try {
                        consumerEventSupplier.disconnect(validConnection);
                        if (logger.debugEnabled())
                            logger.debug("EngineClientBean$Consumer.disconnectConsumer() - Done.");
                    } catch (EngineException ee) {
                        // This will occur if the engine goes down 'underneath' this consumer.
                        logger.warn("EngineClientBean$Consumer.disconnectConsumer() - FAILED to disconnect consumer. (uniqueName: \"" + this.name + "\")");
                        throw ee;
                    } finally {
                        // Set the consumer supplier to null
                        consumerEventSupplier = null;
                        setConsumerConnected(false);
                    }
                }
            }
        } // end of method disconnectConsumer()

        /**
         * After destroy, the consumer has no listeners and null channels. Reconnecting it would
         * fail when the channel string is built.
         */
        void destroy() {
            if (logger.debugEnabled())
                logger.debug("EngineClientBean$Consumer.destroy() - destroying this instance. (uniqueName: \"" + this.name + "\")");

            // remove all listeners
            removeAllEventListeners();

            // there is no removeAllPropertyChangeListeners method, so remove them one by one
            PropertyChangeListener[] listeners = propertyChangeSupport.getPropertyChangeListeners();
            for (int l = 0; l < listeners.length; ++l) {
                if (listeners[l] instanceof PropertyChangeListenerProxy) {
                    PropertyChangeListenerProxy proxy = (PropertyChangeListenerProxy) listeners[l];
                    propertyChangeSupport.removePropertyChangeListener(proxy.getPropertyName(), proxy);
                } else {
                    propertyChangeSupport.removePropertyChangeListener(listeners[l]);
                }
            }

            // disconnect, in case this has not been done already
            try {
                // The listeners are removed first, so the consumerConnected=false change from this
                // disconnect reaches no one.
                disconnectConsumer(true);
            } catch (EngineException e) {
                logger.warn("EngineClientBean$Consumer.destroy() - Failed to disconnect consumer - ignoring. (uniqueName: \"" + this.name + "\")");
            }

            consumerChannels = null;
        }

        void deliverEvents(Event[] events) {
            if (logger.debugEnabled())
                logger.debug("EngineClientBean$Consumer.deliverEvents() -  consumerName = \"" + this.getName() + "\", number of events = " + events.length);
            
            // Iterates over a copy, so a listener may add or remove listeners during delivery
            // without a concurrent modification error.
            IEventListener[] listeners = getEventListeners();
            for (int l = 0; l < listeners.length; ++l) {
                // A listener that throws stops delivery to the listeners after it, and the
                // exception propagates to the caller (the engine thread, or the executor task).
                listeners[l].handleEvents(events);
            }
        }

        class ConsumerEventConsumer implements DisconnectableEventConsumer {
            private final String channelsString;

            public ConsumerEventConsumer() {
                // The comma-joined channel list is built once and used only for debug logging. For
                // example, {"a","b"} gives "a, b".
                String[] channelsArray = Consumer.this.getChannels();
                StringBuffer buf = new StringBuffer();
                for (int i = 0; i < channelsArray.length; ++i) {
                    buf.append(channelsArray[i]);
                    if (i < channelsArray.length - 1)
                        buf.append(", ");
                }
                channelsString = buf.toString();
            }

            public void sendEvents(final Event[] events) throws EngineException {
                if (logger.debugEnabled())
                    logger.debug("EngineClientBean$Consumer$ConsumerEventConsumer.sendEvents() - Received event batch [timestamp = " + System.currentTimeMillis() + "], consumerName = \""
                            + Consumer.this.getName() + "\", channel(s)=\"" + channelsString + "\", number of events = " + events.length);

                // Async consumers hand the batch to the shared executor and return at once. The
                // engine's delivery thread is then free, and listeners may call back into the
                // bean.
                if (async) {
                    // The events array is captured by the task. It is read later on the executor
                    // thread, after this method has returned.
                    getAsyncQueue().submit(new Runnable() {
                        public void run() {
                            deliverEvents(events);
                        }
                    });
                } else {
                    // Marks this thread as delivering, so bean methods called from a listener hit
                    // assertNotOnDeliveryThread.
                    thisThreadIsDeliveringEvents.set(Boolean.TRUE);
                    deliverEvents(events);
                    // Not in a finally block, so if a listener throws, the mark stays set on this
                    // thread and later bean calls from it will warn or throw.
                    thisThreadIsDeliveringEvents.set(null);
                }
            }

            public void disconnect(String reason) {
                logger.error("EngineClientBean$Consumer$ConsumerEventConsumer.disconnect() - (uniqueName: \"" + Consumer.this.getName() + "\") Disconnected by the engine: " + reason);

                try {
                    // Invoked by the engine, so only local state is cleared here. Nothing
                    // reconnects automatically from this path.
                    Consumer.this.disconnectConsumer(true);
                } catch (EngineException ee) {
                    logger.warn("EngineClientBean$Consumer$ConsumerEventConsumer.disconnect() - Failed to cleanly disconnect named consumer. (uniqueName: \"" + Consumer.this.getName()
                            + "\"). Detail: " + ee.getMessage());
                }
            } // end of method disconnect()
        } // end of class ConsumerEventConsumer
    } // end of class Consumer

    /**
     * <p>
     * A Thread that periodically asks the engine to write out a snapshot to a file.
     * The interval at which snapshots are requested can be set, as well the 
     * filename to target.
     */
    class PeriodicDumpThread extends Thread {
        /**
         * Plain fields, unlike the other pollers. They are written by stop and setInterval from
         * other threads.
         */
        private boolean done = false;
        private int interval = 0;
        private String periodicFilename = null;

        /**
         * Creates a thread which will periodically ask the engine
         * for a snapshot.
         * 
         * @param polling_interval how frequently a snapshot is requested
         * @param filename the file the engine writes the snapshot to
         */
        public PeriodicDumpThread(int polling_interval, String filename) {
            super("EngineClientBean$PeriodicDumpThread_" + periodicDumpThreadId++ + " for " + host + ":" + port);

            if (logger.debugEnabled())
                logger.debug("EngineClientBean$PeriodicDumpThread.<init> - this: " + hashCode() + ", EngineClientBean@" + EngineClientBean.this.hashCode());

            this.interval = polling_interval;
            this.periodicFilename = filename;
        }

        @Override
        public void run() {
            this.done = false;

            if (logger.debugEnabled())
                logger.debug("EngineClientBean$PeriodicDumpThread.run() - this: " + this.hashCode() + ",polling loop now starting...");

            // Loop indefinitely (until finish() is called), requesting snapshots.
            while (!this.done) {
                // Do the requests for a snapshot
                try {
                    synchronized (EngineClientBean.this) {
                        // done is re-checked under the bean lock, so a stop requested while this
                        // thread waited for the lock skips the dump.
                        if (!this.done && isBeanConnected()) {
                            dumpToFile(periodicFilename); //dump snapshot to file as per specifications
                            // Fired with null old and new values, so every successful dump reaches
                            // listeners. PropertyChangeSupport only suppresses events whose old
                            // and new values are equal and non-null.
                            propertyChangeListeners.firePropertyChange("periodicDumpPerformed", null, null);
                        } else {
                            if (logger.debugEnabled())
                                logger.debug("EngineClientBean$PeriodicDumpThread.run() - no EngineClientBean available (probably in the process of stopping this thread).");
                        }
                    }
                } catch (Throwable t) {
                    // Log a warning
                    logger.warn("EngineClientBean$PeriodicDumpThread.run() - Error while requesting dump");
                    if (logger.debugEnabled())
                        logger.debug("", t);

                    // notify the property change listeners of the failure
                    propertyChangeListeners.firePropertyChange("periodicDumpFailed", null, t);
                }

                try {
                    // don't sleep if the thread has been stopped or interrupted
                    if (!this.done && !Thread.interrupted())
                        sleep(this.interval);
                } catch (InterruptedException e) {
                }
            }
        }

        /**
         * Change the interval for subsequent snapshot request. 
         * The change takes effect from the next sleep.
         * 
         * @param milliseconds interval to wait between polling
         */
        public void setInterval(int milliseconds) {
            this.interval = milliseconds;
        }

        /**
         * Ask the snapshot thread to stop after its current request.
         */
        public void finish() {
            this.done = true;
        }
    } // end of class PeriodicDumpThread

    // Snapshot API

    /**
     * Starts a thread for periodically creating snapshots of the current engine.
     * This call fails if a thread is already running.
     * 
     * @throws <code>EngineException</code> If the thread is already running, the
     *         filename is null or empty, or the bean is not connected.
     * @param filename the filename each snapshot will be written to.
     * @see #getPeriodicDumpFilename()
     * @see #stopPeriodicDumpThread()
     */
    public void startPeriodicDumpThread(String filename) throws EngineException {
        // Blank names such as "   " are rejected, as well as null and empty ones.
        if (null == filename || filename.trim().length() == 0) {
            String msg = "EngineClientBean.startPeriodicDumpThread() - Filename is either null or length zero.";
            logger.warn(msg);
            throw new EngineException(msg);
        }

        // Obtain a management connection to ensure that this bean has been
        // configured for connecting to an engine.
        getEngineManagement();

        if (logger.debugEnabled())
            logger.debug("EngineClientBean.startPeriodicDumpThread() - this: " + this.hashCode() + ", waiting for synchronized lock on this ...");

        // Create the thread and set the interval and filename
        synchronized (this.periodicDumpThreadLock) {
            if (logger.debugEnabled())
                logger.debug("EngineClientBean.startPeriodicDumpThread() - this: " + this.hashCode() + ", in synchronized block ...");

            // Unlike the other pollers, a second start is an error rather than a no-op.
            // stopPeriodicDumpThread must be called first.
            if (periodicDumpThread != null) {
                String msg = "EngineClientBean.startPeriodicDumpThread() - A periodicDumpThread already exists - the existing thready must be stopped before another can be started.";
                logger.warn(msg);
                throw new EngineException(msg);
            }

            if (logger.debugEnabled())
                logger.debug("EngineClientBean.startPeriodicDumpThread() - creating new inspect periodicDumpThread thread...");

            // Create, start the new periodic dump thread
            this.periodicDumpThread = new PeriodicDumpThread(periodicDumpInterval, filename);

            if (periodicDumpThread != null && !periodicDumpThread.isAlive()) {
                // store the filename to be written to by the engine at each periodic interval
                this.periodicDumpFilename = filename;

                if (logger.debugEnabled())
                    logger.debug("EngineClientBean.startPeriodicDumpThread() - starting periodicDumpThread...");

                periodicDumpThread.start();
            }

            if (logger.debugEnabled())
                logger.debug("EngineClientBean.startPeriodicDumpThread() - this: " + this.hashCode() + ", leaving synchronized block ...");
        }
    } // end of method startPeriodicDumpThread()

    /**
     * Stops the thread for periodically creating snapshots of the current engine,
     * if one is running.
     * 
     * @see #getPeriodicDumpFilename()
     * @see #startPeriodicDumpThread(String)
     */
    public void stopPeriodicDumpThread() {
        if (logger.debugEnabled())
            logger.debug("EngineClientBean.stopPeriodicDumpThread() - this: " + this.hashCode() + ", waiting for synchronized lock on this ...");

        synchronized (this.periodicDumpThreadLock) {
            if (logger.debugEnabled())
                logger.debug("EngineClientBean.stopPeriodicDumpThread() - this: " + this.hashCode() + ", in synchronized block ...");

            if (periodicDumpThread != null) {
                if (logger.debugEnabled())
                    logger.debug("EngineClientBean.stopPeriodicDumpThread() - stopping periodicDumpThread...");

                periodicDumpThread.finish();
                periodicDumpThread.interrupt(); // wake the thread from its sleep
                periodicDumpThread = null;
            }

            if (logger.debugEnabled())
                logger.debug("EngineClientBean.stopPeriodicDumpThread() - this: " + this.hashCode() + ", leaving synchronized block ...");
        }
    } // end of method stopPeriodicDumpThread()

    /**
     * Returns whether the periodic snapshot thread is currently running
     * on this bean.  The thread is used to periodically snapshot this engine.
     * 
     * @return boolean true if the thread is active, otherwise false.
     * @see #startPeriodicDumpThread
     */
    public boolean isPeriodicDumpThreadRunning() {
        // Reads the field once, so a concurrent stop that sets it to null cannot cause a null
        // dereference between the check and isAlive.
        Thread temp = this.periodicDumpThread;
        return (temp != null && temp.isAlive());
    } // end of method isPeriodicDumpThreadRunning()

    /**
     * Returns the current filename used for writing engine snapshots to
     * during the periodic snapshot.
     * 
     * @return String representing the last filename provided when
     *         calling <code>startPeriodicDumpThread</code>.
     *         Returns <code>null</code> if <code>startPeriodicDumpThread</code>
     *         has not been called yet.
     * @see #startPeriodicDumpThread
     */
    public String getPeriodicDumpFilename() {
        return this.periodicDumpFilename;
    } // end of method getPeriodicDumpFilename()

    /**
     * Saves an engine snapshot to the specified file name.
     * 
     * @param filename the file to write the snapshot to.
     * @see #startPeriodicDumpThread
     */
    public void dumpToFile(String filename) throws EngineException {
        // Both the periodic thread and direct callers use this path. The filename is interpreted
        // by the engine.
        EngineManagement tempEngineManagement = getEngineManagement();
        try {
            if (verbose)
                System.out.println("Instructing the engine to dump its state to a file...");

            if (logger.debugEnabled())
                logger.debug("EngineClientBean.dumpToFile() - Instructing the engine to dump its state to a file...");

            try {
                tempEngineManagement.serialize(filename);
            } catch (EngineException ee) {
                logger.error("EngineClientBean.dumpToFile() - Caught an EngineException while dumping the engine's state.");
                throw ee;
            }
        } finally {
            releaseEngineManagement(tempEngineManagement);
        }
    }

    /**
     * Set the interval at which the periodic snapshot requests are made.
     * 
     * @param newPeriodicDumpInterval the new interval in ms.
     */
    public void setPeriodicDumpInterval(int newPeriodicDumpInterval) {
        int oldPeriodicDumpInterval = this.periodicDumpInterval;

        // Interval and thread are updated together under the lock, so a start running concurrently
        // cannot miss the new interval.
        synchronized (this.periodicDumpThreadLock) {
            this.periodicDumpInterval = newPeriodicDumpInterval;

            if (this.periodicDumpThread != null) {
                this.periodicDumpThread.setInterval(this.periodicDumpInterval);
            }
        }

        // The old value is read outside the lock, so a concurrent setter can report an old value
        // that has already been replaced.
        this.propertyChangeListeners.firePropertyChange("periodicDumpInterval", new Integer(oldPeriodicDumpInterval), new Integer(this.periodicDumpInterval));
    } // end of method setPeriodicDumpInterval()

    /**
     * Get the current periodic dump interval 
     */
    public int getPeriodicDumpInterval() {
        return this.periodicDumpInterval;
    }

    /**
     * Instructs the engine to load its state from the specified file.
     * 
     * @param filename the name of the file to load the engine's state from.
     * @see #startPeriodicDumpThread
     */
    public void loadFromFile(String filename) throws EngineException {
        // The engine loads from its own view of filename, not this client's filesystem.
        EngineManagement tempEngineManagement = getEngineManagement();
        try {
            if (verbose)
                System.out.println("Instructing the engine to load its state from a file...");

            if (logger.debugEnabled())
                logger.debug("EngineClientBean.loadFromFile() - Instructing the engine to load its state from a file...");

            try {
                tempEngineManagement.deserialize(filename);
            } catch (EngineException ee) {
                logger.error("EngineClientBean.loadFromFile() - Caught an EngineException while loading the engine's state.");
                throw ee;
            }
        } finally {
            releaseEngineManagement(tempEngineManagement);
        }
    }
} // end of class EngineClientBean
