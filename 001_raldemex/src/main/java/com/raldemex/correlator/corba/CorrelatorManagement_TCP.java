package com.raldemex.correlator.corba;

import com.raldemex.EngineException;
import com.raldemex.InterruptedEngineException;
import com.raldemex.engine.EngineConnection;
import com.raldemex.engine.EngineInfo;
import com.raldemex.engine.EngineManagement;
import com.raldemex.engine.EngineManagementFactory;
import com.raldemex.engine.EngineStatus;
import com.raldemex.engine.MonitorScript;
import com.raldemex.event.Event;
import com.raldemex.event.EventConsumer;
import com.raldemex.event.EventSupplier;
import com.raldemex.message.ComponentIDTuple;
import com.raldemex.message.ConnectionCallbackInterface;
import com.raldemex.message.EventMessage;
import com.raldemex.message.EventSeq;
import com.raldemex.message.InjectFragment;
import com.raldemex.message.InterruptedMessagingException;
import com.raldemex.message.Message;
import com.raldemex.message.MessageReceiverAdapter;
import com.raldemex.message.MessageReceiverInterface;
import com.raldemex.message.MessageSenderInterface;
import com.raldemex.message.Messaging;
import com.raldemex.message.MessagingException;
import com.raldemex.net.interfaces.GenericComponentManagementException;
import com.raldemex.net.internal.GenericComponentManagementClient;
import com.raldemex.transport.TransportException;
import com.raldemex.transport.management.RaldemexResponse;
import com.raldemex.transport.management.HTTPClientConnector;
import com.raldemex.transport.rpc.ControlConnection;
import com.raldemex.util.CompoundException;
import com.raldemex.util.DebugSleep;
import com.raldemex.util.Logger;
import com.raldemex.util.MessageErrorStore;
import com.raldemex.util.WakeupHeap;
import com.raldemex.xml.stax.StaxMap;
import com.raldemex.xml.stax.StaxReaderHelper;
import com.raldemex.xml.stax.StaxWriterHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/** Provides management functions for a remote correlator.
 *  The CorrelatorManagement_TCP provides functions for sending management commands
 *  and injecting code. Also contains functions for attaching the correlator as
 *  an EventConsumer to other correlators. The CorrelatorManagement_TCP can also
 *  send events to the correlator.
 */
public class CorrelatorManagement_TCP implements EngineManagement, MessageSenderInterface {

	// ----- System Constants ------------------------------------------
	
	/** The default hostname for an Engine connection: {@value} */
	public static final String DEFAULT_HOST = "localhost";

	/** The default port for an Raldemex correlator: {@value} */
	public static final int DEFAULT_PORT = EngineManagementFactory.DEFAULT_PORT;
 	/** The default process name: {@value}. */
	public static final String DEFAULT_PROCESS_NAME = "Java Client";
	/** The default Correlator arguments. */
	public static final String[] DEFAULT_ARGS = new String[]{};

	/** The charset used to encode Strings using the UTF-8 scheme. */
	public static final String UTF8CHARSET = "UTF-8";

	/**
	 * The fragment size used when splitting up larger messages.
	 */
	public static final int FRAG_SIZE = 16 * 1024;
	
	/** The Raldemex tools logger for this class. */
	protected final static Logger logger = Logger.getLogger(CorrelatorManagement_TCP.class);

	// ----- Internal state ---------------------------------------------------------------
	
	/** The Raldemex Correlator IOR. */
	protected String m_ior = null;
	/** The Raldemex Correlator version. */
	protected String m_version = null;
	/** The host name of the remote Raldemex Correlator. */
	protected String m_host = null;
	/** The port of the remote Raldemex Correlator. */
	protected Integer m_port = null;
	/** The name of this client */
	protected String m_processName = null;
	/** The Correlator arguments. */
	protected String[] m_args = null;
	
	/* Connector to engine */
	protected final HTTPClientConnector connector;
	
 /** The Raldemex GenericComponentManagement_TCP. */
	protected volatile GenericComponentManagementClient m_genericComponentManagement = null;
	
	/** Whether the correlator has a message sender interface. */
	protected volatile boolean isSender;
	/** Whether the correlator has a message receiver interface. */
	protected volatile boolean isReceiver;
	/** Whether the correlator has a correlator management interface. */
	protected volatile boolean isCorrelator;
	/** A reference to the shared sender. */
	protected SharedSender m_sender = null;
	/** The sequence Number Heap. */
	protected WakeupHeap m_wakeupHeap;
	/** The Message Error Store. */
	protected final MessageErrorStore m_errorStore = new MessageErrorStore();
	
	/** Whether receive-only. */
	protected boolean m_receiveOnly;
	/** Whether monitor-only. */
	protected boolean m_monitorOnly;
	
	/** The next message sequence number. */
	protected long m_nextSequenceNumber;
	
	/** The Sender mutex.
     * This is used to protect and synchronize access to {@link #m_sender} and the batcher. */
    protected final Object m_senderMutex = new Object();
    
    /** The sequence mutex. */
	protected final Object m_sequenceMutex = new Object();
    
    /** Whether a sender operation is active. */
    protected boolean m_senderActive;

    /** Whether the sender has been instructed to disconnect on slow receiver. */
    protected boolean m_disconnectSlowReceiver;
    
    /** Whether the sender has been instructed to be fault-tolerant with respect to receiver-side crashes. */
    protected boolean m_faultTolerantReceiver;

    /** The control connection over which this component is listening for messages + heartbeats */
	private volatile ControlConnection m_controlConn = null;

	private final SimpleMessageStore m_pendingMessages = new SimpleMessageStore();
	
	// ------------------------------------------------------------------------
	// Keep alive thread
	// ------------------------------------------------------------------------
	
	private final int availableProcessors = Runtime.getRuntime().availableProcessors();
	
	/** The current component ID read from the remote end last time it
	 *  asked for it */
	long currentRemotePhysicalId;
	
	/**
	 * This runs only on receive-only connections that have no shared receiver. It calls
	 * isConnected every 5 seconds so a lost server is noticed even though no traffic arrives.
	 */
	class KeepAliveThread implements Runnable {
		public KeepAliveThread() {
			// The thread is started inside the constructor, so the instance must be fully built
			// before it is published. The fields are declared below, but field initialisers run
			// before this constructor body, so thread is already set.
			thread.setDaemon(true);
			thread.start();
		}
		
		public void run() {
			// run holds this object's monitor for the whole loop so that it can call wait. stop
			// works by clearing the flag and interrupting the thread, which does not need the
			// monitor.
			synchronized (this) {
				while (keepRunning) {
					try {
						isConnected();
						wait(5000L);
					} catch (InterruptedException ie) { /* Ignore */
					} catch (InterruptedEngineException ie) { /* Ignore */ }
				}
			}
		}
		
		public void stop() throws InterruptedException {
			keepRunning = false;
			thread.interrupt();
			thread.join();
		}
		
		private volatile boolean keepRunning = true;
		private Thread thread = new Thread(this, "CorrelatorManagement.keepAliveThread");
	}
	KeepAliveThread keepAliveThread;
	
	// ------------------------------------------------------------------------
	// Batcher
	// ------------------------------------------------------------------------

	/** The message batcher.
	 * Only started on demand, whenever events are sent. */
    private MessageBatcher m_batcher = null;
    
    private BatcherSenderAdapter m_batcherAdapter = null;
    
	// ----- Constructors and Assignment ---------------------------------------------------------

	/** Create a default CorrelatorManagement to a correlator on localhost with the default port. */
	public CorrelatorManagement_TCP() throws EngineException {
		this(DEFAULT_HOST, DEFAULT_PORT, DEFAULT_PROCESS_NAME);
	}

	/** Create a CorrelatorManagement giving host name, port and process name.
	 *  @param host The correlator host name
	 *  @param port The correlator port
	 *  @param processName The client process name 
	 */
	public CorrelatorManagement_TCP(String host, Integer port, String processName) throws EngineException {
		this(host, port.intValue(), processName);
	}

	/**
	 * Create a CorrelatorManagement giving host name, port, process name and Correlator arguments.
	 * 
	 * @param host The correlator host name
	 * @param port The correlator port
	 * @param processName The client process name
	 * @param args The correlator arguments
	 */
	public CorrelatorManagement_TCP(String host, Integer port, String processName, String[] args) throws EngineException {
		this(host, port.intValue(), processName, args);
	}
	
	/** Create a CorrelatorManagement giving host name, port and process name.
	 *  @param host The correlator host name
	 *  @param port The correlator port
	 *  @param processName The client process name
	 */
	public CorrelatorManagement_TCP(String host, int port, String processName) throws EngineException {
		this(host, port, processName, null);
	}

	/** Create a CorrelatorManagement giving host name, port and process name.
	 *  @param host The correlator host name
	 *  @param port The correlator port
	 *  @param processName The client process name 
	 */
	public CorrelatorManagement_TCP(String host, int port, String processName, String[] args) throws EngineException {
		this(host, port, processName, args, false, false);
	}


	/**
 	 * Create a CorrelatorManagement giving host name, port and process name and whether to set up receive-only or monitor-only.
	 * When the <code>receiveOnly</code> parameter is true, calls to methods that would send events,
	 * inject code or delete names on the remote engine will throw an exception.
	 * 
	 * When the <code>monitorOnly</code> parameter is true, the connection is also receive-only and
	 * in addition event consumers cannot be connected, attached or detached.
	 * 
	 * <br/>
	 * 
	 * For an overview of this API, see {@link com.raldemex.engine.EngineManagement}.
	 * 
	 * @param host The correlator host name
	 * @param port The correlator port
	 * @param processName The client process name 
	 * @param args The Raldemex Correlator args.
	 * @param receiveOnly Whether to set up a receive-only interface
	 * @param monitorOnly Whether to set up a monitor-only interface
	 */
	public CorrelatorManagement_TCP(String host, Integer port, String processName, String[] args, boolean receiveOnly, boolean monitorOnly) throws EngineException {
		this(host, port.intValue(), processName, args, receiveOnly, monitorOnly);
	}

	/**
 	 * Create a CorrelatorManagement giving host name, port and process name.
	 * When the <code>receiveOnly</code> parameter is true, calls to methods that would send events,
	 * inject code or delete names on the remote engine will throw an exception.
	 * 
	 * When the <code>monitorOnly</code> parameter is true, the connection is also receive-only and
	 * in addition event consumers cannot be connected, attached or detached.
	 *
	 * <br/>
	 * 
	 * For an overview of this API, see {@link com.raldemex.engine.EngineManagement}.
	 * 
	 * @param host The correlator host name
	 * @param port The correlator port
	 * @param processName The client process name 
	 * @param args The Raldemex Correlator args. A "LogicalID=" argument sets the logical ID used when the messaging library is first initialised.
	 * @param receiveOnly Whether to set up a receive-only interface
	 * @param monitorOnly Whether to set up a monitor-only interface
	 */
	public CorrelatorManagement_TCP(String host, int port, String processName, String[] args, boolean receiveOnly, boolean monitorOnly) throws EngineException, RuntimeException {
		if (host == null || "".equals(host)) host = DEFAULT_HOST;
		if (args == null) args = DEFAULT_ARGS;
		
		this.connector = new HTTPClientConnector(host, port);
		
		// The messaging library is set up once per process, the first time any instance is built.
		// The LogicalID argument is only honoured here, on that first construction.
		if (!initialisedMessaging) {
			// Strip off the logicalID argument (if present)
			List<String> argsv = new ArrayList<String>(args.length);
			long logicalId = 0;
			for (int i = 0; i < args.length; ++i) {
				if (args[i].startsWith("LogicalID=")) {
					// A value after LogicalID= that is not a number makes Long.parseLong throw
					// NumberFormatException. That comes out of the constructor as a
					// RuntimeException.
					logicalId =  Long.parseLong(args[i].substring("LogicalID=".length()));		
				} else {
					argsv.add(args[i]);
				} 
			}
			args = new String[argsv.size()];
			argsv.toArray(args);
			long clientId = ComponentIDTuple.generatePhysicalID();
			logger.info("CorrelatorManagement_TCP.<init>() - Initialising messaging library - my ID is " + clientId + (logicalId == 0 ? "" : "And user supplied logical ID=" + logicalId));
			logger.debug("About to initialise TCP message transfer");
			// If no LogicalID is given, or it is 0, the logical ID falls back to the generated
			// physical ID.
			Messaging.initMessageTransfer(clientId, logicalId == 0 ? clientId : logicalId, callbacks, processName);
			initialisedMessaging = true;
		}

		// Monitor-only implies receive-only, so every send and inject guard also covers
		// monitor-only connections.
		m_receiveOnly = receiveOnly || monitorOnly;
		m_monitorOnly = monitorOnly;
		
		m_host = host;
		m_port = new Integer(port);
		m_processName = processName;
		m_args = args;
		m_nextSequenceNumber = 1;
			
		connect();
	}

	// ----- Management Interface ---------------------------------------------------------------
	
	/** Stop any chatter with the engine and release the message sender.
	 */
	private void dropInterfaces() {
		// Make sure we don't think we are connected
		isCorrelator = false;
		isReceiver = false;;
		isSender = false;

		if (null != m_sender) {
			logger.debug("CorrelatorManagementImplementation.disconnect() - calling disconnect() on instance of SharedSender...");
			m_sender.disconnect(this);
			m_sender = null;
		}
	}	

	/** Inject the MonitorScript into the correlator.
     * The returned list of strings is a list of warnings generated by injection into the correlator.
     * 
     * @param script The MonitorScript to inject.
     * @return A list of warnings returned by the correlator during injection.
     * @throws EngineException Thrown if injection fails.
     */
	public String[] injectMonitorScript(MonitorScript script) throws EngineException {
		return injectMonitorScript(script, null);
	}

	/** Inject the MonitorScript into the correlator giving the filename for any warnings.
     * The returned list of strings is a list of warnings generated by injection into the correlator.
     *
     * @param script The MonitorScript to inject.
     * @param filename The file name to use for the purpose of generating warning and messages. Can be <code>null</code>.
     * @return A list of warnings returned by the correlator during injection.
     * @throws EngineException Thrown if injection fails.
     */
	public String[] injectMonitorScript(MonitorScript script, String filename) throws EngineException {
	    if (m_receiveOnly) {
	        String err = "Cannot inject MonitorScript over a receive-only Engine connection";
	        logger.error("CorrelatorManagement_TCP.injectMonitorScript() - " + err);
	        throw new EngineException(err);
	    }
	    maybeConnect();

        // Holding m_senderMutex for the whole operation stops sends, disconnects and other
        // management calls from interleaving. flushEvents comes first, so this command reaches the
        // correlator only after every earlier event has been acked.
        synchronized(m_senderMutex) {
            if (m_sender == null) {
                throw new EngineException("Lost connection to remote MessageReceiver unexpectedly");
            }
            
            // Don't send any more events until
            // any events that may be outstanding have been received and acknowledged
            try {
                flushEvents();
            } catch (InterruptedException e){
                String err ="CorrelatorManagement_TCP.injectMonitorScript() - the operation was cancelled while waiting for previous outstanding messages to be acknowledged.";
                logger.debug(err);
                throw new InterruptedEngineException(err, e);
            }
            

            long lastSequenceNum;
            try {
                byte[] monitorScriptBytes = script.getText().getBytes(UTF8CHARSET);
    
                // The number taken, the store and the send all happen under m_sequenceMutex.
                // Without it, a concurrent sendEvents could take the same number or send out of
                // order.
                synchronized (m_sequenceMutex) {
                    // message type 1: inject monitor script
                    Message msg = new Message(m_nextSequenceNumber, Message.MESSAGETYPE_INJECT_MONITORSCRIPT, new InjectFragment(m_nextSequenceNumber, 1, true, monitorScriptBytes, 0, monitorScriptBytes.length));
                    msg.getInjectFragment().setFilename(filename);
                    addPendingMessage(msg);
                    m_sender.sendMessage(this, msg);
                    lastSequenceNum = m_nextSequenceNumber++;
                }
                // This waits until the correlator acks this exact sequence number. Any errors it
                // reported for this number are in m_errorStore by then.
                blockUntilAcknowledged(lastSequenceNum, "injectMonitorScript", "the injection");
            } catch (UnsupportedEncodingException uee) {
                String err = "Failed to inject monitor script " + uee.getMessage();
                logger.error("CorrelatorManagement_TCP.injectMonitorScript() - " + err, uee);
                throw new EngineException(err);
            } catch (InterruptedMessagingException e) {
                String err = "Failed to inject monitor script " + e.getMessage();
                logger.debug("CorrelatorManagement_TCP.injectMonitorScript() - " + err, e);
                throw new InterruptedEngineException(err, e);
            } catch ( MessagingException e ) {
                String err = "Failed to inject monitor script " + e.getMessage();
                logger.error("CorrelatorManagement_TCP.injectMonitorScript() - " + err, e);
                throw new EngineException(err);
            } catch  (InterruptedException ie){
                String msg ="Caught an interrupted exception from wakeup heap";
                logger.debug("CorrelatorManagement_TCP.injectMonitorScript() - " + msg);
                throw new InterruptedEngineException(msg, ie);
            }
            
            // Now check the status of the injection
            
            StringBuffer msg = new StringBuffer();
            int totalErrors = 0;
            ArrayList<String> warnings = new ArrayList<String>();
            
            int numErrors = m_errorStore.numErrors(lastSequenceNum);
            for (int i = 0; i < numErrors; i++) {
             
                MessageErrorStore.ErrorEntry e = m_errorStore.getError(lastSequenceNum, i);
                // Level 3 and above count as errors and make the call fail. Level 2 entries are
                // returned as warnings, and lower levels are dropped.
                if (e.getErrorLevel() >= 3) {
                    if (totalErrors > 0) {
                        msg.append("\n");
                    }
                    totalErrors++;
                    msg.append(e.getMessage());
                } else if (e.getErrorLevel() == 2) {
                    warnings.add(e.getMessage());
                }                    
            }
            
            // Entries are cleared before returning or throwing, so they do not build up in the
            // store. This matters because sequence numbers restart at 1 after a reconnect.
            m_errorStore.clearErrors(lastSequenceNum);
            
            if (totalErrors > 0) {
                throw new EngineException(msg.toString(), warnings.toArray(new String[0]));
            } else {
                logger.debug("CorrelatorManagement_TCP.injectMonitorScript() COMPLETED SUCCESSFULLY");
                return warnings.toArray(new String[0]);
            }
        }
	}
	
	/** Removes the definition of the given name on the remote Engine.
	 *  
	 * @param name Name of symbol to remove defintion from the remote Engine for. 
	 * @throws EngineException Thrown if failed to delete the given name.
	 */
	public void deleteName(String name) throws EngineException {
	    if (m_receiveOnly) {
	        String err = "Cannot delete names over a receive-only Engine connection";
	        logger.error("CorrelatorManagement_TCP.deleteName() - " + err);
	        throw new EngineException(err);    
	    }
	    maybeConnect();
	    
	    synchronized(m_senderMutex) {
	        if(m_sender == null) {
	            throw new EngineException("Lost connection to remote MessageReceiver unexpectedly");
	        }
	        
	        
	        // Don't send any more events until
	        // any events that may be outstanding have been received and acknowledged
	        try {
	            flushEvents();
	        } catch (InterruptedException e){
	            String err ="CorrelatorManagement_TCP.deleteName() - the operation was cancelled while waiting for previous outstanding messages to be acknowledged.";
	            logger.debug(err);
	            throw new InterruptedEngineException(err, e);
	        }
	        
	        
	        long sendSequenceNumber;
	        try {
	            synchronized (m_sequenceMutex) {
	                // message type 3: delete name
	                Message msg = new Message(m_nextSequenceNumber, Message.MESSAGETYPE_DELETE_NAME, name);
	                addPendingMessage(msg);
	                m_sender.sendMessage(this, msg);
	                sendSequenceNumber = m_nextSequenceNumber;
	                ++m_nextSequenceNumber;
	            }
	            m_wakeupHeap.blockUntil(sendSequenceNumber);

	        } catch (InterruptedMessagingException e) {
	            String err = "Failed to delete " + e.getMessage();
	            logger.debug("CorrelatorManagement_TCP.deleteName() - " + err, e);
	            throw new InterruptedEngineException(err, e);
	        } catch (MessagingException e) {
	            String err = "Failed to delete object " + e.getMessage();
	            logger.error("CorrelatorManagement_TCP.deleteName() - " + err );
	            throw new EngineException(err);
	        } catch (InterruptedException ie) {
	            String msg ="Caught an interrupted exception from wakeup heap";
	            logger.debug("CorrelatorManagement_TCP.deleteName() - " + msg );
	            throw new InterruptedEngineException(msg, ie);
	        }
	        
	        int numErrors = m_errorStore.numErrors(sendSequenceNumber);
	        int totalErrors = 0;
	        if (numErrors > 0) {
	            StringBuffer msg = new StringBuffer();
	            
	            for (int i = 0; i < numErrors; i++) {
	                MessageErrorStore.ErrorEntry e = m_errorStore.getError(sendSequenceNumber, i);
	                if (e.getErrorLevel() >= 3) {
	                    totalErrors++;
	                    // The separator is based on the entry index, not on how many errors were
	                    // appended. Skipped lower-level entries can therefore leave a leading
	                    // newline in the message.
	                    if (i > 0) {
	                        msg.append("\n");
	                    }
	                    msg.append(e.getMessage());
	                }
	            }
	            m_errorStore.clearErrors(sendSequenceNumber);
	            
	            if (totalErrors > 0) throw new EngineException(msg.toString());
	        }
	    }
	}
	
	/** Forces the deletion of a name on the remote Engine.
	 * 
	 * @param name Name of symbol to force delete in the remote Engine for. 
	 * @throws EngineException Thrown if failed to delete the given name.
	 */
	public void forceDeleteName(String name) throws EngineException {
		logger.debug("CorrelatorManagement:forceDeleteName() + " + name);
		
	    if (m_receiveOnly) {
	        String err = "Cannot delete names over a receive-only Engine connection";
	        logger.error("CorrelatorManagement_TCP.forceDeleteName() - " + err);
	        throw new EngineException(err);
	    }
	    
	    if (!isReceiver) {
	        String err = "No MessageReceiver interface to send forceDeleteName request to";
	        logger.error("CorrelatorManagement_TCP.forceDeleteName() - " + err);
	        throw new EngineException(err);
	    }

	    maybeConnect();
	    
	    long lastSequenceNumber;
	    synchronized(m_senderMutex) {
	        if(m_sender == null) {
	            throw new EngineException("Lost connection to remote MessageReciver unexpectedly");
	        }
	        
	        // Don't send any more events until
	        // any events that may be outstanding have been received and acknowledged
	        try {
	            flushEvents();
	        } catch (InterruptedException e){
	            String err ="CorrelatorManagement_TCP.forceDeleteName() - the operation was cancelled while waiting for previous outstanding messages to be acknowledged.";
	            logger.debug(err);
	            throw new InterruptedEngineException(err, e);
	        }


	        // and send message instructing to force delete name
	        try {
	            synchronized (m_sequenceMutex) {
	                // message type 4: force delete name
	                Message msg= new Message(m_nextSequenceNumber, Message.MESSAGETYPE_FORCEDELETE_NAME, name);
	                addPendingMessage(msg);
	                m_sender.sendMessage(this, msg);
	                lastSequenceNumber = m_nextSequenceNumber;
	                ++m_nextSequenceNumber;
	            }
	            m_wakeupHeap.blockUntil(lastSequenceNumber);
	            
	        } catch (MessagingException e) {
	            String err = "Failed to force deletion object. " + e.getMessage();
	            logger.error("CorrelatorManagement_TCP.forceDeleteName() - " + err);
	            throw new EngineException(err);
	        } catch (InterruptedException ie) {
	            String msg ="Caught an interrupted exception from wakeup heap";
	            logger.warn("CorrelatorManagement_TCP.forceDeleteName() - " + msg );
	            throw new InterruptedEngineException(msg, ie);
	        }

	    }
	    
	    // The errors are read after m_senderMutex has been released. They still belong to this
	    // call only, because they are keyed by the sequence number the call used.
	    int numErrors = m_errorStore.numErrors(lastSequenceNumber);
	    int totalErrors = 0;
	    if (numErrors > 0) {
	        StringBuffer msg = new StringBuffer();
	        
	        for (int i = 0; i < numErrors; i++) {
	            MessageErrorStore.ErrorEntry message = m_errorStore.getError(lastSequenceNumber, i);
	            if (message.getErrorLevel() >= 3) {
	                totalErrors++;
	                if (i > 0) {
	                    msg.append("\n");
	                }
	                msg.append(message.getMessage());
	            }
	        }
	        
	        m_errorStore.clearErrors(lastSequenceNumber);
	        
	        if (totalErrors > 0) throw new EngineException(msg.toString());
	    }
	}
	
	/** Used to remotely kill the named monitor via the correlator management interface.
	 * 
	 * @param name Name of the monitor to kill/terminate instances for.
	 * @throws EngineException Thrown if failed to perform the kill operation.
	 */
	public void killName(String name) throws EngineException {
		if (m_receiveOnly) {
			String err = "Cannot delete names over a receive-only Engine connection";
			logger.error("CorrelatorManagement_TCP.killName() - " + err);
			throw new EngineException(err);
		}

		maybeConnect();
		
		if (!isCorrelator) {
			String err = "No CorrelatorManagement interface to send killName request to";
			logger.error("CorrelatorManagement_TCP.killName() - " + err);
			throw new EngineException(err);
		}
		
		try {
			// killName goes over the HTTP management interface rather than the message sender, so
			// it needs the correlator interface and not m_sender.
			byte[] requestContent = StaxWriterHelper.writeProperty("raldemex-request", "name", name);
			connector.requestResponse("/correlator/killMonitor", HTTPClientConnector.Method.PUT, requestContent, HTTPClientConnector.TIMEOUT_DEFAULT).close();
		} catch (TransportException e) {
			logger.error("CorrelatorManagement_TCP.killName() - " + e.getMessage());
			throw new EngineException(e.getMessage());		
		} catch (XMLStreamException e) {
			logger.error("CorrelatorManagement_TCP.killName() - " + e.getMessage());
			throw new EngineException(e.getMessage());	
		}
	}

	/** Delete all names on the remote Engine.
	 * @throws EngineException Thrown if failed to delete all symbols.
	 */	
	public void deleteAll() throws EngineException {
	    if (m_receiveOnly) {
	        String err = "Cannot delete all names over a receive-only Engine connection";
	        logger.error("CorrelatorManagement_TCP.deleteAll() - " + err);
	        throw new EngineException(err);
	    }

	    maybeConnect();
	    long lastSequenceNumber;
	    
	    synchronized(m_senderMutex) {
	        if(m_sender == null) {
	            throw new EngineException("Lost connection to remote MessageReceiver unexpectedly");
	        }
	        
	        // Don't send any more events until
	        // any events that may be outstanding have been received and acknowledged
	        try {
	            flushEvents();
	        } catch (InterruptedException e){
	            String err ="CorrelatorManagement_TCP.deleteAll() - the operation was cancelled while waiting for previous outstanding messages to be acknowledged.";
	            logger.debug(err);
	            throw new InterruptedEngineException(err, e);
	        }

	        // and send message instructing to delete all
	        try {
	            synchronized(m_sequenceMutex)  {
	                // message type 5: delete all
	                Message msg = new Message(m_nextSequenceNumber, Message.MESSAGETYPE_DELETE_ALL);
	                addPendingMessage(msg);
	                m_sender.sendMessage(this, msg);
	                lastSequenceNumber = m_nextSequenceNumber;
	                ++m_nextSequenceNumber;
	            }
	            m_wakeupHeap.blockUntil(lastSequenceNumber);
	        } catch (MessagingException e) {
	            String err = "Failed to delete all objects. " + e.getMessage();
	            logger.error("CorrelatorManagement_TCP.deleteAll() - " + err );
	            throw new EngineException(err);
	        } catch (InterruptedException ie) {
	            String msg ="Caught an interrupted exception from wakeup heap";
	            logger.debug("CorrelatorManagement_TCP.deleteAll() - " + msg);
	            throw new InterruptedEngineException(msg, ie);
	        }
	    }
	    
	    int numErrors = m_errorStore.numErrors(lastSequenceNumber);
	    int totalErrors = 0;
	    if (numErrors > 0) {
	        StringBuffer msg = new StringBuffer();
	        
	        for (int i = 0; i < numErrors; i++) {
	            MessageErrorStore.ErrorEntry message = m_errorStore.getError(lastSequenceNumber, i);
	            if (message.getErrorLevel() >= 3) {
	                totalErrors++;
	                if (i > 0) {
	                    msg.append("\n");
	                }
	                msg.append(message.getMessage());
	            }
	        }
	        
	        m_errorStore.clearErrors(lastSequenceNumber);

	        if (totalErrors > 0) throw new EngineException(msg.toString());
	    }
	}

	/** Inject a JMON application.
	 *  The returned list of strings is a list of warnings generated by injection into the correlator.
	 * @param jarbytes JMON file contents
     * @return A list of warnings returned by the correlator during injection.
	 * 
	 * @throws EngineException Thrown if failed to inject the file.
	 */
	public String[] injectJava(byte[] jarbytes) throws EngineException {
	    if (m_receiveOnly) {
	        String err = "Cannot inject JMON over a receive-only Engine connection";
	        logger.error("CorrelatorManagement_TCP.injectJava() - " + err );
	        throw new EngineException(err);
	    }
	    
	    maybeConnect();
	    
	    synchronized(m_senderMutex) {
	        if(m_sender == null) {
	            throw new EngineException("Lost connection to remote MessageReceiver unexpectedly");
	        }
	        
	        // Don't send any more events until
	        // any events that may be outstanding have been received and acknowledged
	        try {
	            flushEvents();
	        } catch (InterruptedException e){
	            String err ="CorrelatorManagement_TCP.injectJava() - the operation was cancelled while waiting for previous outstanding messages to be acknowledged.";
	            logger.debug(err);
	            throw new InterruptedEngineException(err, e);
	        }
	        
	        long lastSequenceNum;
	        
	        try {    
	            synchronized (m_sequenceMutex) {
	                // message type 2: inject java
	                Message msg = new Message(m_nextSequenceNumber, Message.MESSAGETYPE_INJECT_JMON, new InjectFragment(m_nextSequenceNumber, 1, true, jarbytes, 0, jarbytes.length));
	                addPendingMessage(msg);
	                m_sender.sendMessage(this, msg);
	                lastSequenceNum = m_nextSequenceNumber++;
	            }
	            blockUntilAcknowledged(lastSequenceNum, "injectJava", "the injection");
	        } catch (InterruptedMessagingException e) {
	            String err = "Failed to inject java " + e.getMessage();
	            logger.debug("CorrelatorManagement_TCP.injectJava() - " + err, e);
	            throw new InterruptedEngineException(err, e);
	        } catch ( MessagingException e ) {
	            String err = "Failed to inject JMON " + e.getMessage();
	            logger.error("CorrelatorManagement_TCP.injectJava() - " + err );
	            throw new EngineException(err);
	        } catch  (InterruptedException ie){
	            String msg ="Caught an interrupted exception from wakeup heap";
	            logger.debug("CorrelatorManagement_TCP.injectJava() - " + msg);
	            throw new InterruptedEngineException(msg, ie);
	        }
	        
	        // Now check the status of the injection
	        StringBuffer msg = new StringBuffer();
	        int totalErrors = 0;
	        ArrayList<String> warnings = new ArrayList<String>();
	        
	        int numErrors = m_errorStore.numErrors(lastSequenceNum);
	        for (int i = 0; i < numErrors; i++) {
	            
	            MessageErrorStore.ErrorEntry e = m_errorStore.getError(lastSequenceNum, i);
	            if (e.getErrorLevel() >= 3) {
	                if (totalErrors > 0) {
	                    msg.append("\n");
	                }
	                totalErrors++;
	                msg.append(e.getMessage());
	            } else if (e.getErrorLevel() == 2) {
	                warnings.add(e.getMessage());
	            }                    
	        }
	        
	        m_errorStore.clearErrors(lastSequenceNum);
	        
	        if (totalErrors > 0) {
	            throw new EngineException(msg.toString(), warnings.toArray(new String[0]));
	        }  else {
	            return warnings.toArray(new String[0]);
	        }
	    }
	}

	public String[] injectCDP(byte[] cdpbytes) throws EngineException {
		return injectCDP(cdpbytes, null);
	}
	
	/** Inject a deployment package.
	 *  The returned list of strings is a list of warnings generated by injection into the correlator.
	 * @param cdpbytes CDP file contents
     * @param filename The file name to use for the purpose of generating warning and messages. Can be <code>null</code>.
	 * @return A list of warnings returned by the correlator during injection.
	 * 
	 * @throws EngineException Thrown if failed to inject the file.
	 */
	public String[] injectCDP(byte[] cdpbytes, String filename) throws EngineException {
	    if (m_receiveOnly) {
	        String err = "Cannot inject CDP over a receive-only Engine connection";
	        logger.error("CorrelatorManagement_TCP.injectCDP() - " + err );
	        throw new EngineException(err);
	    }
	    maybeConnect();

	    synchronized(m_senderMutex) {
	        if(m_sender == null) {
	            throw new EngineException("Lost connection to remote MessageReceiver unexpectedly");
	        }
	        
	        // Don't send any more events until
	        // any events that may be outstanding have been received and acknowledged
	        try {
	            flushEvents();
	        } catch (InterruptedException e){
	            String err ="CorrelatorManagement_TCP.injectCDP() - the operation was cancelled while waiting for previous outstanding messages to be acknowledged.";
	            logger.debug(err);
	            throw new InterruptedEngineException(err, e);
	        }
	        
	        long lastSequenceNum;
	        
	        try {    
	            synchronized (m_sequenceMutex) {
	                // message type 6: deploy package
	                Message msg = new Message(m_nextSequenceNumber, Message.MESSAGETYPE_INJECT_CDP, new InjectFragment(m_nextSequenceNumber, 1, true, cdpbytes, 0, cdpbytes.length));
	                msg.getInjectFragment().setFilename(filename);
	                addPendingMessage(msg);
	                m_sender.sendMessage(this, msg);
	                lastSequenceNum = m_nextSequenceNumber++;
	            }
	            blockUntilAcknowledged(lastSequenceNum, "injectCDP", "the injection");

	        } catch (InterruptedMessagingException e) {
	            String err = "Failed to inject CDP " + e.getMessage();
	            logger.debug("CorrelatorManagement_TCP.injectCDP() - " + err, e);
	            throw new InterruptedEngineException(err, e);
	        } catch ( MessagingException e ) {
	            String err = "Failed to inject CDP " + e.getMessage();
	            logger.error("CorrelatorManagement_TCP.injectCDP() - " + err);
	            throw new EngineException(err);
	        } catch  (InterruptedException ie){
	            String msg ="Caught an interrupted exception from wakeup heap";
	            logger.debug("CorrelatorManagement_TCP.injectCDP() - " + msg);
	            throw new InterruptedEngineException(msg, ie);
	        }

	        // Now check the status of the injection
	        
	        StringBuffer msg = new StringBuffer();
	        int totalErrors = 0;
	        ArrayList<String> warnings = new ArrayList<String>();

	        int numErrors = m_errorStore.numErrors(lastSequenceNum);
	        for (int i = 0; i < numErrors; i++) {
	         
	            MessageErrorStore.ErrorEntry e = m_errorStore.getError(lastSequenceNum, i);
	            if (e.getErrorLevel() >= 3) {
	                if (totalErrors > 0) {
	                    msg.append("\n");
	                }
	                totalErrors++;
	                msg.append(e.getMessage());
	            } else if (e.getErrorLevel() == 2) {
	                warnings.add(e.getMessage());
	            }                    
	        }
	        
	        m_errorStore.clearErrors(lastSequenceNum);

	        if (totalErrors > 0) {
	            throw new EngineException(msg.toString(), warnings.toArray(new String[0]));
	        } else {
	            return warnings.toArray(new String[0]);
	        }
	    }
	}
	
	/** Retrieve information on the status of the remote Engine.
	 * @return Engine Status information.
	 * @throws EngineException Thrown if failed to retrieve status information.
	 */
	public EngineStatus getStatus() throws EngineException {
		maybeConnect();
		try {
			if (isCorrelator) {
				RaldemexResponse response = connector.requestResponse("/correlator/status");
				try {
					StaxMap map = StaxReaderHelper.parseMap(response.getReader());
					return new CorrelatorStatusImplementation(map);
				} finally {
					response.close();	
				}
			}
		} catch (Exception e) {
			String msg = "CorrelatorManagement_TCP.getStatus() - error while making remote call.";
			logger.warn(msg);
			logger.debug("Detail: " + e.getMessage());				
			throw new EngineException(msg, e);
		}		

		throw new EngineException("Attempt to read engine status from a non-correlator");
	}

	/** Retrieve information on the remote Engine.
	 * @return Engine information.
	 * 
	 * @throws EngineException Thrown if failed to retrieve engine information.
	 */
	public EngineInfo inspectEngine() throws EngineException {
		maybeConnect();
		try {
			if (isCorrelator) {
				RaldemexResponse response = connector.requestResponse("/correlator/info");
				try {
					StaxMap map = StaxReaderHelper.parseMap(response.getReader());
					return new CorrelatorInfoImplementation(map);
				} finally {
					response.close();	
				}
			}
		} catch (Exception e) {
			String msg = "CorrelatorManagement_TCP.inspectEngine() - error while making remote call.";
			logger.warn(msg);
			logger.debug("Detail: " + e.getMessage());				
			throw new EngineException(msg, e);
		}

		throw new EngineException("Attempt to read engine info from a non-correlator");
	}

	/** Tests that the remote Engine connection still alive.
	 * @return true if connection to engine is still here, false if it has really gone away.
	 * @throws InterruptedEngineException If interrupted while blocked.
	 */
	public boolean isConnected() throws InterruptedEngineException {
		// Check if totally defunct
		if (isCorrelator == false && isReceiver == false && isSender == false) return false;
		try {
			
			// Ping GCM connection
			try {
				if (null != m_genericComponentManagement) m_genericComponentManagement.ping();
			} catch (GenericComponentManagementException e) {
				throw new EngineException("CorrelatorManagement_TCP.isConnected(): Unable to ping component: " + e.getMessage(), e);
			}
			
			try {
				long newPhysId = m_controlConn.ping();
				// A different physical ID means the remote process was restarted. Sequence state
				// and senders from the old process are invalid, so the connection is dropped.
				if (currentRemotePhysicalId != newPhysId) { 
					currentRemotePhysicalId = newPhysId;
					logger.info("CorrelatorManagement_TCP.ping(): Physical ID has changed!");
					disconnect();
					throw new EngineException("CorrelatorManagement_TCP.ping(): Physical ID of remote component has changed. Disconnected");
				}					
			} catch (EngineException ee) {
				// Rethrow
				throw ee;
			} catch (InterruptedMessagingException ime) {
				throw new InterruptedEngineException(ime);
			} catch (Exception e) {
				logger.debug("CorrelatorManagement_TCP.ping(): Cannot ping remote end with the control connection: ", e);
					
				// On a failed ping this path only disconnects; it does not reconnect. A later
				// maybeConnect reconnects.
				synchronized (this) {
					logger.debug("CorrelatorManagement_TCP.ping(): Cannot ping remote end with the control connection, so will completely disconnect");

					boolean wasConnected = isSender || isReceiver || isCorrelator;
					disconnect();
				}
				return false;
			}
			
			// If we got here then we are connected.
			return true;
		} catch (InterruptedEngineException iee) {
			throw iee;
		} catch (EngineException ee) {
			// Not connected, see debug log
			return false;
		}
	}
	
	/** Pings the remote Engine connection to test if it is alive.
	 * @throws EngineException Thrown if the ping fails.
	 */
	public void ping() throws EngineException {
		// Ping GCM
		maybeConnect();
		
		try {
			if (null != m_genericComponentManagement) m_genericComponentManagement.ping();
		} catch (GenericComponentManagementException e) {
			throw new EngineException("CorrelatorManagement_TCP.ping(): Unable to ping component: " + e.getMessage(), e);
		}

		// Ping TCP
		
		try {
			// this can disconnect if necessary, so don't do anything after that
			if (m_controlConn == null) {
				// Re-acquire the control connection if there is none
				m_controlConn = ControlConnection.getSingletonConnection(m_host, m_port.intValue(), "CorrelatorManagement_TCP"); 
			}
		        long newPhysId = m_controlConn.ping();
		       if (currentRemotePhysicalId != newPhysId) { 
		        	currentRemotePhysicalId = newPhysId;
		        	logger.info("CorrelatorManagement_TCP.ping(): Physical ID has changed!");
		        	disconnect();
		        	throw new EngineException("CorrelatorManagement_TCP.ping(): Physical ID of remote component has changed. Disconnected");
		        }	        
		} catch (EngineException ee) {
			// Rethrow
			throw ee;
		} catch (InterruptedMessagingException ime) {
			throw new InterruptedEngineException(ime);
		} catch (Exception e) {
			logger.debug("CorrelatorManagement_TCP.ping(): Cannot ping remote end with the control connection: ", e);

			synchronized (this) {
				logger.debug("CorrelatorManagement_TCP.ping(): Cannot ping remote end with the control connection, so will completely disconnect");

				boolean wasConnected = isSender || isReceiver || isCorrelator;
				disconnect();
				
				// A reconnect is tried once, only if some interface was live before. If the second
				// ping also fails, the connection is left closed.
				if (wasConnected) {
					logger.debug("CorrelatorManagement_TCP.ping(): Cannot ping remote end with the control connection, and we were connected previously, so will now reconnect");
					connect();
				}

				// Try again.
				try {
					long newPhysId = m_controlConn.ping();
					if (currentRemotePhysicalId != newPhysId) { 
						currentRemotePhysicalId = newPhysId;
						logger.info("CorrelatorManagement_TCP.ping(): Physical ID has changed!");
					}	        
				} catch (Exception ex) {
					disconnect();
					throw new EngineException("CorrelatorManagement_TCP.ping(): Could not ping via control connection after reconnect. Disconnected");
				}
			}
		}
	}
	
	/** Carries out a remote ping using the Correlator HTTP management interface.
	 */
	public void correlatorPing() throws EngineException {
		try {
			connector.requestResponse("/correlator/ping").close();
		} catch (TransportException e) {
			throw new EngineException("Ping failed: " + e.getMessage(), e);
		}
	}
	

	// ----- Messaging Interface ---------------------------------------------------------------

	/** Connect an EventConsumer to this Correlator. The given EventConsumer then only receives
	 *  events sent to the correlator on the listed channels.
	 * @param consumer The event consumer to connect to the engine
	 * @param channels The list of channels that this event consumer is listening to.
	 * @return An EventSupplier which the consumer can use to disconnect from the engine.
	 * @throws EngineException Thrown if failed to connect the consumer.
	 */
	public EventSupplier connectEventConsumer(EventConsumer consumer, String[] channels) throws EngineException {
	    return connectEventConsumer(consumer, channels, false);
	}
	
	/** Connect an EventConsumer to a correlator to supply events just on certain listed channels.
	 *  @param consumer The event consumer to connect to the engine
	 *  @param channels The event channels to subscribe to for this consumer. <code>null</code> or empty subscribes to the wildcard channel.
	 *  @param disconnectSlow If <code>true</code>, then slow receivers will be disconnected.
	 * @return An EventSupplier which the consumer can use to disconnect from the engine.
	 *  
	 * @throws EngineException Thrown if failed to connect the consumer.
	 */
	public EventSupplier connectEventConsumer(EventConsumer consumer, String[] channels, boolean disconnectSlow) throws EngineException {
	    EventSupplier result = null;


	    if (m_monitorOnly) {
	        String err = "Cannot connect receiver over a monitor-only Engine connection";
	        logger.error("CorrelatorManagementImplementation.connectEventConsumer() - " + err);
	        throw new EngineException(err);
	    }

	    if (!isSender) {
	        String err = "No MessageSender interface to connect ton";
	        logger.error("CorrelatorManagementImplementation.connectEventConsumer() - " + err);
	        throw new EngineException(err);
	    }

	    String msg = "Null consumer parameter passed to connectEventConsumer().";
	    if (consumer == null) {
	        logger.warn("CorrelatorManagementImplementation.connectEventConsumer() - "+msg);
	        throw new EngineException(msg);
	    }
	    
	    if (logger.debugEnabled()) {
	        if (channels != null && channels.length != 0) {
	            StringBuffer list = new StringBuffer();
	            for(int i=0; i < channels.length; i++) {
	                list.append(channels[i]);
		        	if (i != (channels.length-1)) {
		        		list.append(",");
		        	}
	            }
	            logger.debug("CorrelatorManagementImplementation.connectEventConsumer() - Subscribing to channels [" + list.toString() + "]");
	        } else {
	            logger.debug("CorrelatorManagementImplementation.connectEventConsumer() - Subscribing to wildcard channel");
	        } 
	    }
	    
	    maybeConnect();
		
	    try {
	        msg = "Connecting MessagingEventSupplier";
	        ping();
	        result = MessagingEventSupplier.connect(this, consumer, m_controlConn, channels, disconnectSlow);
	    } catch (InterruptedMessagingException ime) {
	    	throw new InterruptedEngineException(ime);
		} catch (MessagingException me) {
	        // Init message transfer failed
	        logger.debug("CorrelatorManagementImplementation.connectEventConsumer() - Unable to connect to sender. Removing interfaces.", me);
	        dropInterfaces();
            throw new EngineException("Unable to connect to sender " + me.getMessage(), me);
	    }
	    return result;
	}
	
	/** Attach this Engine as an event consumer of the given source Engine.
	 * If channels are specified, then only the specified ones are sent.
	 * @param source The engine to attach this interface to.
	 * @param channels The list of channels to receive events on. Must not be null.
	 * @throws EngineException Thrown if failed to perform the attach.
	 */
	public void attachAsEventConsumerTo(EngineManagement source, String[] channels) throws EngineException {
		attachOrDetachAsEventConsumer(source, null, 0, channels, true, false, false);
	}
	
	/** Detach this Engine as an event consumer of the given Engine. 
	 * @param target The engine to detach this interface from.
	 * @param channels The list of channels to stop receiving events on. Must not be null.
	 * @throws EngineException Thrown if failed to perform the detach.
	 */
	public void detachAsEventConsumerFrom(EngineManagement target, String[] channels) throws EngineException {
		attachOrDetachAsEventConsumer(target, null, 0, channels, false, false, false);
	}

	/** Attach this Engine as an event consumer of the given source Engine.
	 *  @param source The engine to attach this interface to.
	 *  @param channels The list of channels to receive events on. Must not be null.
	 *  @param persistent Whether the connection should persist when this Engine connection is finished.
	 *  @throws EngineException Thrown if failed to perform the attach.
	 */
	public void attachAsEventConsumerTo(EngineManagement source, String[] channels, boolean persistent) throws EngineException {
		attachOrDetachAsEventConsumer(source, null, 0, channels, true, persistent, false);
	}
	
	public void attachAsEventConsumerTo(EngineManagement source, String[] channels, boolean persistent, boolean disconnectSlow) throws EngineException {
		attachOrDetachAsEventConsumer(source, null, 0, channels, true, persistent, disconnectSlow);
	}

	/** Detach this Engine as an event consumer of the given Engine.
	 *  @param target The engine to detach this interface from.
	 *  @param channels The list of channels to stop receiving events on. Must not be null.
	 *  @param persistent Whether the connection to remove is a persistent one.
	 *  @throws EngineException Thrown if failed to perform the detach.
	 */
	public void detachAsEventConsumerFrom(EngineManagement target, String[] channels, boolean persistent) throws EngineException {
		attachOrDetachAsEventConsumer(target, null, 0, channels, false, persistent, false);
	}

	/** Attach this Engine as an event consumer of the Engine at the given host and port.
	 *  @param host The host of the source engine.
	 *  @param port The port of the source engine.
	 *  @param channels The list of channels to receive events on. Must not be null.
	 *  @param persistent Whether the connection should persist when this Engine connection is finished.
	 *  @throws EngineException Thrown if failed to perform the attach.
	 */
	public void attachAsEventConsumerTo(String host, int port, String[] channels, boolean persistent) throws EngineException {
		attachOrDetachAsEventConsumer(null, host, port, channels, true, persistent, false);
	}

	public void attachAsEventConsumerTo(String host, int port, String[] channels, boolean persistent, boolean disconnectSlow) throws EngineException {
		attachOrDetachAsEventConsumer(null, host, port, channels, true, persistent, disconnectSlow);
	}

	/** Detach this Engine as an event consumer of the Engine at the given host and port.
	 *  @param host The host of the source engine.
	 *  @param port The port of the source engine.
	 *  @param channels The list of channels to stop receiving events on. Must not be null.
	 *  @param persistent Whether the connection to remove is a persistent one.
	 *  @throws EngineException Thrown if failed to perform the detach.
	 */
	public void detachAsEventConsumerFrom(String host, int port, String[] channels, boolean persistent) throws EngineException {
		attachOrDetachAsEventConsumer(null, host, port, channels, false, persistent, false);
	}
	
	/** A dummy class that does nothing except act as an {@link EventConsumer} implementation
	 *  which does nothing with the events it receives.
	 */
	protected static class EventConsumerAdapter implements EventConsumer {
		public void sendEvents(Event[] events) { }
	}

	/** Escapes backslash, space and newline characters in a channel name. */
	public static String escapeChannel(String c) {
		// Quick exit: a name with nothing to escape is returned unchanged. The backslash is
		// replaced first so that the backslashes added for the other characters are not doubled.
		// For example, "a b" becomes a\x20b.
		if (c.indexOf(' ') == -1 && c.indexOf('\n') == -1 && c.indexOf('\\') == -1) return c;
		return c.replace("\\", "\\\\").replace(" ", "\\x20").replace("\n", "\\n");
	}
	
	/** Internal implementation of attach/detach for event consumer.
	 *  Attach and detach parameters are either:
	 *
	 * -source !== null
	 * -host/port pair
	 * 
	 * See {@link #attachAsEventConsumerTo(EngineManagement, String[])} 
	 * @throws EngineException 
	 */
	protected void attachOrDetachAsEventConsumer(EngineManagement source, String host, int port, String[] channels, boolean attach, boolean persistent, boolean disconnectSlow) throws EngineException {
		String msg = "Invalid source";
		CorrelatorManagement_TCP that = null; // the other end
		boolean disconnectSource = false; //If we created the source, we need to disconnect it afterwards

		// This cast throws ClassCastException, outside the try below, if source is some other
		// EngineManagement type.
		CorrelatorManagement_TCP sourceCmTCP = (CorrelatorManagement_TCP)source;
		try {
		// The source is resolved when the request is not persistent, or when no host is given. For
		// a persistent request with an engine source, the source's host and port are what get
		// sent.
		if (!persistent || host == null) {
			if (source == null && host != null) {
				// A temporary receive-only connection is opened for host and port requests. The
				// outer finally closes it again.
				source = EngineManagementFactory.connectToEngineReceiveOnly(host, port, DEFAULT_PROCESS_NAME);
				disconnectSource = true;
			}
				
			if (source != null) {
				try {
					that = (CorrelatorManagement_TCP) source;
					if (that==null) {
						logger.debug("CorrelatorManagementImplementation.attachOrDetachAsEventConsumer() - " + msg);
						throw new EngineException(msg);
					}
				} catch (ClassCastException e) {
					logger.debug("CorrelatorManagementImplementation.attachOrDetachAsEventConsumer() - " + msg);
					throw new EngineException(msg, e);
				}
				
				if(persistent && host == null) {
					host = that.m_host;
					port = that.m_port;
				} 
			}
		}
		
		if (logger.debugEnabled()) logger.debug("attachOrDetachAsEventConsumer(source=" + source + " host=" + host + " port=" + port + " attach=" + attach + " persistent=" + persistent);

		synchronized(m_senderMutex) {
			if ( m_monitorOnly
			||   that != null && that.m_monitorOnly	
			||   m_sender == null) {
				throw new EngineException("Cannot attach or detach event consumers to monitor-only Engine connection");
			}

			// Debug hook simulating the effect of slow comms.
			DebugSleep.DEBUG_SLEEP("AP_D15744",300);			
			
			if (m_receiveOnly) {
				throw new EngineException("Cannot use receive-only Engine connection to attach or detach that Engine as an EventConsumer");
			} else if (!isReceiver) {
				String message = "No local MessageReceiver interface to connect remote sender to";
				logger.error(message);
				throw new EngineException(message);
			} 
			
			if (persistent) {
				ControlConnection thisControlConnection = null;
				// Log the request on the source component
				try {
					String channelsString = ControlConnection.getChannelsString(channels);
					String hostParam, portParam;

					if(null != source) {
						hostParam = sourceCmTCP.m_host; 
						portParam = Integer.toString(sourceCmTCP.m_port);
					} else {
						hostParam = host;
						portParam = Integer.toString(port);
					}
					
					GenericComponentManagementClient genericManagementSource = new GenericComponentManagementClient(new HTTPClientConnector(hostParam, Integer.parseInt(portParam)));

					// Build command to send
					StringBuilder buffer = new StringBuilder();
					buffer.append("logDirectly \" This component has received a request from ")
					.append(Messaging.getProcessName());
					thisControlConnection = ControlConnection.getSingletonConnection(m_host, m_port.intValue(), "CorrelatorManagementImplementation");
					buffer.append(" and will attempt to " + (attach?"connect persistently to ":"Disconnect from ") + thisControlConnection.getProcessName() +" " + m_host + ":");
					buffer.append(m_port);
		            buffer.append(" on "+channelsString+" \"");
			
					genericManagementSource.doRequest(buffer.toString());
				} catch (GenericComponentManagementException e) {
					// logging information could not be sent; continue
					logger.info("Couldnt Connect to send logging information");
				} catch (Exception e) {
					throw new EngineException("Caught unexpected exception in doRequest for managing receiveConnections()", e);
				} finally {
					// The reference taken for this log message is always returned, even when the
					// request fails.
					if (null != thisControlConnection) { thisControlConnection.decrRefCount("CorrelatorManagementImplementation"); } 
				}	
								
				try {
					GenericComponentManagementClient component = new GenericComponentManagementClient(new HTTPClientConnector(m_host, m_port.intValue()));
					
					// Ask this component to add or remove the persistent receive connection
					StringBuilder request = new StringBuilder();
					if (attach) {
						request.append("add");
					} else {
						request.append("remove");
					}
					request.append("ReceiveConnection ").append(host).append(" ");
	                if(disconnectSlow) request.append("disconnectSlow ");
					request.append(port);
						for(int i=0; i<channels.length; i++) {
							request.append(" ").append(escapeChannel(channels[i]));	
						}
					if (logger.debugEnabled()) logger.debug("CorrelatorManagementImplementation.attachOrDetachAsEventConsumer() - Sending request "+request);
					String result = component.doRequest(request.toString());
					// An empty reply means success. Any other text is the component's error
					// message.
					if (!result.equals("")) {
						logger.debug("CorrelatorManagementImplementation.attachOrDetachAsEventConsumer() - result=<"+result+">");
						throw new EngineException(result);
					}                
					logger.debug("CorrelatorManagementImplementation.persistentAttachOrDetachAsEventConsumer() - success");
					return;
				} catch (GenericComponentManagementException gcme) {
					throw new EngineException(gcme.getMessage(), gcme);
				} catch (CompoundException ce){
					throw new EngineException(ce.getMessage(), ce);
				}
			}
			
			MessagingEventSupplier supplier;
			
			try {
					ping();
			        that.ping();
					// A temporary supplier is connected with no channels only to get a handle on
					// the remote sender. The finally block always disconnects it after the attach
					// or detach request.
					supplier = MessagingEventSupplier.connect(that, new EventConsumerAdapter(), that.m_controlConn, new String[0], disconnectSlow);
			} catch (MessagingException e) {
				logger.debug("CorrelatorManagementImplementation.attachOrDetachAsEventConsumer() - messaging exception getting supplier: "+e.getMessage());
				throw new EngineException("Failed to connect to event supplier engine", e);
			}
			
			// At this point, that is connected to us as a passive receiver
			try {
				if (logger.debugEnabled()) {
					if (channels != null && channels.length != 0) {
						StringBuffer list = new StringBuffer();
						for(int i=0; i < channels.length; i++) {
							list.append(channels[i]);
							if (i != (channels.length-1)) {
								list.append(",");
							} 
						}
						logger.debug("CorrelatorManagementImplementation.attachOrDetachAsEventConsumer() - Subscribing to channels ["+list.toString()+"]");
					} else {
						logger.debug("CorrelatorManagementImplementation.attachOrDetachAsEventConsumer() - Subscribing to wildcard channel");
					} 
				}
				if (attach) { 
					logger.debug("CorrelatorManagementImplementation.attachOrDetachAsEventConsumer() - Performing attach");
					// Asks message library to construct a new sender that will send to "here"
					try {
						Messaging.RemoteConnectReceiverToSender(m_sender.getRemoteReceiver(), supplier.m_receiver.m_serverSender, channels, disconnectSlow, m_faultTolerantReceiver, supplier.m_receiver.getFaultTolerantSender());
					} catch (MessagingException e) {
						logger.debug("CorrelatorManagementImplementation.attachOrDetachAsEventConsumer() - Failed to connect remote receiver to sender: "+e.getMessage());
						throw new EngineException("Failed to connect remote receiver to sender", e);
					}
				} else {
					logger.debug("CorrelatorManagementImplementation.attachOrDetachAsEventConsumer() - Performing detach");
                    //Control connection used to connect
					ControlConnection sourceControlConnection = null;
					try {
						// Establish the channels List
						String channelsString = ControlConnection.getChannelsString(channels);
						String hostParam= new String();   
						int portParam;
						
						if(null != sourceCmTCP) {
							hostParam = sourceCmTCP.m_host; 
							portParam = sourceCmTCP.m_port;
						} else {
							hostParam = host;
							portParam = port;
						}
						GenericComponentManagementClient genericManagementTarget = new GenericComponentManagementClient(new HTTPClientConnector(m_host, m_port.intValue()));


						// Connect to control connection in order to log a message
						sourceControlConnection = ControlConnection.getSingletonConnection(hostParam, portParam, "CorrelatorManagementImplementation");
												

						// Build the request
						StringBuilder targetBuffer = new StringBuilder();
						targetBuffer.append("logDirectly \"This component has received a request from "+Messaging.getProcessName());
						targetBuffer.append(" and will attempt to " + (attach?"connect to ":"Disconnect from ") + sourceControlConnection.getProcessName() +" " + hostParam+":");
						targetBuffer.append(portParam);
			            targetBuffer.append(" on "+channelsString+" \"");
			
						genericManagementTarget.doRequest(targetBuffer.toString());
					} catch (GenericComponentManagementException ex) {
						// logging information could not be sent; continue
						logger.info("Failed to connect to send logging information");
					} catch (Exception e) {
						throw new EngineException("Caught unexpected exception in doRequest for managing receiveConnections()", e);
					} finally {
						if (null != sourceControlConnection) {sourceControlConnection.decrRefCount("CorrelatorManagementImplementation");}
					}
	
					try {
						Messaging.RemoteRemoveChannels(m_sender.getRemoteReceiver(), supplier.m_receiver.m_serverSender, channels);
					} catch (MessagingException e) {
						logger.debug("CorrelatorManagementImplementation.attachOrDetachAsEventConsumer() - Failed to disconnect remote receiver from sender: "+e.getMessage());
						throw new EngineException("Failed to disconnect remote receiver from sender", e);
					}
				}
				} finally {
					try {
						supplier.disconnect();
					} catch (EngineException e) {
						logger.warn("CorrelatorManagementImplementation.attachOrDetachAsEventConsumer() - failed to disconnect supplier: "+e.getMessage());
						logger.debug("CorrelatorManagementImplementation.attachOrDetachAsEventConsumer() - failed to disconnect supplier: ", e);
					}
				}
			} // end synchronized
		} finally {
			if (disconnectSource) {
				try {
					source.disconnect();
				} catch (EngineException e) {
					// Swallow, not our problem there's not much the user can do
				}
			}
		}
	}

	/** Set the connections this Engine will attach to for receiving events. Replaces any previous
	 * connections.
	 * 
	 * @param connections The list of connections to set, or omitted to clear the existing
	 *		list so that this Engine does not have any persistent connections.
	 * @throws EngineException Thrown if failed to set the ReceiveConnections.
	 */
	public void setPersistentReceiveConnections(EngineConnection... connections) throws EngineException {
		// Passing null or nothing sends an empty setReceiveConnections request, which clears all
		// persistent connections.
		if (connections == null) {
			connections = new EngineConnection[0];
		}
		try {

			StringBuilder request = new StringBuilder();
			request.append("setReceiveConnections ");
			for (EngineConnection c: connections) {
				request.append(c.getHost());
				request.append(' ');
                request.append(c.getPort());
                String[] channels = c.getChannels();
                // A connection with no channels is sent as one empty channel so that each line
                // keeps its host, port and channel fields.
                if(channels.length==0) channels = new String[] {""}; // no channels: send a single empty channel
				for(String channel : channels) {
					request.append(' ').append(escapeChannel(channel));		
				}
				request.append('\n');
			}
			if (logger.debugEnabled()) {
				logger.debug("CorrelatorManagementImplementation.setPersistentReceiveConnections() - Sending request: \"" + request + "\"");
			}

			GenericComponentManagementClient component = new GenericComponentManagementClient(new HTTPClientConnector(m_host, m_port.intValue()));
			String result = component.doRequest(request.toString());
			if (!result.equals("")) {
				logger.debug("CorrelatorManagementImplementation.setPersistentReceiveConnections() - result=<"+result+">");
				throw new EngineException(result.trim());
			}
			logger.debug("CorrelatorManagementImplementation.setPersistentReceiveConnections() - success");
			
		} catch (GenericComponentManagementException gcme) {
			throw new EngineException(gcme.getMessage(), gcme);
		} catch (CompoundException ce) {
			throw new EngineException(ce.getMessage(), ce);
		}

	}
	
	/** Get the Engine version.
	 * @return The version string for the Engine.
	 * @throws EngineException Thrown if failed to get the version. Never happens in this implementation.
	 */
	public String getEngineVersion() throws EngineException {
		return m_version;
	}
	
	/** Goes straight to send events, without any use of the Batcher.
	 * @param events events to send, entry 0 being sent first. 
	 * @throws EngineException if failed to send events. 
	 */
	public void sendEventsNoBatching(Event[] events) throws EngineException {
		if (m_receiveOnly) {
			String err = "Cannot send events over a receive-only Engine connection";
			logger.error("CorrelatorManagementImplementation.sendEvents() - " + err);
			throw new EngineException(err);
		}
		
		maybeConnect();

		synchronized(m_senderMutex) {
			if (m_sender == null) {
				String err = "Lost connection to remote MessageReceiver unexpectedly. Removing interfaces.";
				logger.error("CorrelatorManagementImplementation.sendEvents() - " + err );
				dropInterfaces();
				throw new EngineException(err);
			}			

			// Don't send any more events until
			// any events that may be outstanding have been received and acknowledged
			try {
				flushEvents();
			} catch (InterruptedException e){
				String err ="CorrelatorManagementImplementation.sendEvents() - No events were sent, because the operation was cancelled while waiting for previous outstanding messages to be acknowledged.";
				logger.debug(err);
				throw new InterruptedEngineException(err, e);
			}

			try {
				int numEvents = events.length;
				EventSeq eventSeq = new EventSeq(numEvents);
				for (int i = 0; i<numEvents; ++i ) {
					eventSeq.appendEventMessage(new EventMessage(events[i].getText(),null));
				}

				long lastSequenceNumber;
				synchronized(m_sequenceMutex) {				
					Message msg = new Message(m_nextSequenceNumber, eventSeq);
					
					addPendingMessage(msg);

					m_sender.sendMessage(this, msg);
					
					// sequence numbers increased per event in @eventSeq						
					m_nextSequenceNumber += numEvents;	
					lastSequenceNumber = m_nextSequenceNumber - 1;
				}

				blockUntilAcknowledged(lastSequenceNumber, "sendEvents", "events");

			} catch (InterruptedMessagingException e) {
			    String err = "Failed to send events " + e.getMessage();
	            logger.debug("CorrelatorManagement_TCP.sendEvents() - " + err, e);
	            throw new InterruptedEngineException(err);
			} catch (MessagingException e) {
				String err ="CorrelatorManagementImplementation.sendEvents() - Failed to send events. " + e.getMessage();
				logger.error(err);
				throw new EngineException(err);
			}  catch  (InterruptedException ie){
				String err ="CorrelatorManagementImplementation.sendEvents() - Failed to send events. " +ie.getMessage();
				logger.debug(err);
				throw new InterruptedEngineException(err, ie);
			} 
		}
	}
	
	/** Send the given events to the other end.
	 * @param events events to send, entry 0 being sent first. 
	 * @throws EngineException if failed to send events. 
	 */
	public void sendEvents(Event[] events) throws EngineException {
	    if (events == null || events.length == 0) return;
	    
		if (m_receiveOnly) {
			String err = "Cannot send events over a receive-only Engine connection";
			logger.error("CorrelatorManagementImplementation.sendEvents() - " + err);
			throw new EngineException(err);
		}
		
		maybeConnect();

		synchronized(m_senderMutex) {
			SharedSender sender = m_sender;
			if (sender == null) {
				String err = "Lost connection to remote MessageReceiver unexpectedly. Removing interfaces.";
				logger.error("CorrelatorManagementImplementation.sendEvents() - " + err );
				dropInterfaces();
				throw new EngineException(err);
			}

			// The batcher is started lazily on the first send and rebuilt if its thread has died.
			// It is bound to the sender current at that time, so it is rebuilt under
			// m_senderMutex.
			if (m_batcher == null || m_batcher.isAlive()==false) {
				if (m_batcher != null && m_batcher.isAlive()==false) {
					logger.debug("CorrelatorManagementImplementation.sendEvents() - event batcher thread "+m_batcher+" has been stopped; this may indicate a problem");
				}
				m_batcherAdapter = new BatcherSenderAdapter(this, sender);
				// On a machine with a single processor a nonzero value is passed in place of 0,
				// presumably so the batcher yields time instead of competing with the caller for
				// the CPU. The meaning of the 1000 and 100 arguments is set by MessageBatcher.
				m_batcher = new MessageBatcher(m_batcherAdapter, null, 1000, availableProcessors > 1 ? 0 : 100, true);
				m_batcher.start();
			}
			
			try {
			    EventSeq eventSeq = new EventSeq(events.length);
				for (Event e : events) {
					eventSeq.appendEventMessage(new EventMessage(e.getText(),null));
				}
			
				synchronized(m_sequenceMutex) {
					Message msg = new Message(m_nextSequenceNumber, eventSeq);
					
					addPendingMessage(msg);
					m_batcher.sendMessage(msg, true);
					
					// The counter moves by one per event, as in sendEventsNoBatching. This call
					// does not wait for the ack; flushEvents or the next management call waits for
					// it.
					m_nextSequenceNumber += events.length;	
				}
			} catch (InterruptedMessagingException e) {
                throw new  InterruptedEngineException(e);
            } catch (MessagingException e) {
				String err ="CorrelatorManagementImplementation.sendEvents() - Failed to send events. " + e.getMessage();
				logger.error(err);
				throw new EngineException(err, e);
			}
		}
	}
	
	/**
	 * Waits until the correlator acknowledges sequenceNumber. The wait ends without the ack when
	 * the heap is stopped, for example because the sender disconnected; that is a failure.
	 */
	private void blockUntilAcknowledged(long sequenceNumber, String method, String what) throws EngineException, InterruptedException {
		if (m_wakeupHeap.blockUntil(sequenceNumber) == false) {
			String err = "Problem communicating with the engine while waiting for " + what + " to be acknowledged.";
			logger.error("CorrelatorManagement_TCP." + method + "() - " + err);
			throw new EngineException(err);
		}
	}

	/** This method will suspend the calling thread until there is no
	 * outstanding message. 
	 * @throws EngineException If unable to send messages or were disconnected.
	 * @throws InterruptedException If interrupted
	 */
	public void flushEvents() throws EngineException, InterruptedException {
		// block until some sequence (the last) is set to true;
		// it's okay to block on an as yet unused sequence number.
		long blockSeqNum = m_pendingMessages.getNextSeqnum()-1;

		// Sequence numbers start at 1, so a value below 1 means nothing has been queued since the
		// last reset and there is nothing to wait for. Blocking on a number not yet acknowledged
		// is fine, because the ack for it or for a later one releases the wait.
		if (blockSeqNum>=1) {
			logger.debug("CorrelatorManagementImplementation.flushEvents() - waiting for message: "+blockSeqNum);
			// A false return from the heap means the wait ended without the ack arriving, for
			// example because the heap was stopped when the sender disconnected. That is reported
			// as a failure rather than a silent success.
			if ( m_wakeupHeap.blockUntil(blockSeqNum) == false) {
				String err ="CorrelatorManagementImplementation.flushEvents() - Problem communicating with the engine while waiting for messages to be acknowledged. ";
				logger.error(err);
				throw new EngineException(err);			
			}
		}else{
			logger.debug("CorrelatorManagementImplementation.flushEvents() - no events to wait for");
		}
	}
	
	// ------------------------------------
	private synchronized void connect() throws EngineException {
		logger.info("CorrelatorManagementImplementation.connect() - Connecting to correlator...");
		try {
			m_controlConn = ControlConnection.getSingletonConnection(m_host, m_port.intValue(), "CorrelatorManagement_TCP");
			currentRemotePhysicalId = m_controlConn.getComponentIDs().getPhysicalID();
		} catch (InterruptedMessagingException ime) {
			throw new InterruptedEngineException(ime);
		} catch (Exception e) {
			logger.debug("Caught exception ", e);
			throw new EngineException("Error initialising TCP layer " + e.getMessage(), e);
		}
		
		logger.debug("CorrelatorManagement_TCP: Control connection - got singleton.");
		try {
		m_genericComponentManagement = new GenericComponentManagementClient(new HTTPClientConnector(m_host, m_port.intValue()));
		m_genericComponentManagement.ping();
		} catch (GenericComponentManagementException e) {
			throw new EngineException("Unable to ping component: " + e.getMessage(), e);
		}
		
		// The correlator flag is set before the ping. If the HTTP ping fails it is cleared, and
		// the connection may still work as a plain messaging component.
		isCorrelator = true;
		try {
			correlatorPing();
		} catch (InterruptedEngineException iee) {
			throw iee;
		} catch (Exception e) {
			isCorrelator = false;
		}

		try {
			isReceiver = m_controlConn.isReceiver();
		} catch (InterruptedMessagingException ime) {
			throw new InterruptedEngineException(ime);
		} catch (Exception e) {
			// leave the receiver flag unchanged
		}

		try {
			isSender = m_controlConn.isSender();
		} catch (InterruptedMessagingException ime) {
			throw new InterruptedEngineException(ime);
		} catch (Exception e) {
			// leave the sender flag unchanged
		}

		if (isCorrelator == false && isReceiver == false && isSender == false) {
			throw new EngineException("Unable to find any supported management/messaging interfaces.");
		}

		try {
			if (isCorrelator) {
				logger.debug("CorrelatorManagementImplementation.connect() - Pinging on correlator interface");
				correlatorPing();
			} 	
			// A second connection is needed, so a failure here leaves no interfaces marked as
			// live.
			m_controlConn.ping(); //Iff this works then we know we can make two connections to the remote side
		} catch (InterruptedMessagingException ime) {
			throw new InterruptedEngineException(ime);
		} catch (Exception e) {
			dropInterfaces();
			throw new EngineException("Made initial connection to the server, but failed to open a second connection. This may be because this machine does not recognise the hostname of the machine the server is running on.", e);
		}
		if (logger.debugEnabled()) {logger.debug("CorrelatorManagementImplementation.connect() - m_receiveOnly: "+m_receiveOnly);}

		if (m_receiveOnly == false) {
			try {
				// Rebuilding the sender is serialised through the m_senderActive flag, so it
				// cannot overlap a teardown in senderDisconnected.
				senderWaitForOperation();
				m_sender = SharedSender.connect(m_controlConn, this);
				m_disconnectSlowReceiver = m_sender.getDisconnectSlowReceiver();
				m_faultTolerantReceiver = m_sender.getFaultTolerantReceiver();
				synchronized (m_sequenceMutex) {
					// A new sender starts a new sequence space, so the wakeup heap, the pending
					// store and the counter all reset together under m_sequenceMutex.
					m_wakeupHeap = new WakeupHeap(0);
					m_pendingMessages.clear();
					m_nextSequenceNumber = 1;
				}
			} catch (MessagingException e) {
				// A failed sender connect is only logged. The connection continues with m_sender
				// null, and later sends report a lost connection.
				logger.error("Sharedsender connect error", e);
			} finally {
				senderFinishOperation();
			}
		}
		String component = "unknown component";
		if (m_genericComponentManagement != null) {
			try {
				component = new String(m_genericComponentManagement.getType());
			} catch (GenericComponentManagementException e) {
				throw new EngineException(e.getMessage(), e);
			}
		} else if (isCorrelator) {
			component = "messaging correlator";
		}
		logger.info("CorrelatorManagementImplementation.connect() - Successfully connected to the "+component);
		idle();
	}

	/** Special case handling for idle receivers as some do not get any events,
	 * isConnected must be called occasionally to check that the connection is still there
	 * since the server does not have any data to heartbeat.
	 */
	private void idle() {
		if (m_receiveOnly && !SharedReceiver.isConnected(currentRemotePhysicalId)) {
			// Only if there is no reader.
			synchronized (this) {
				if (this.keepAliveThread == null) {	
					this.keepAliveThread = new KeepAliveThread();
				}
			}
		}
	}

	private synchronized void maybeConnect() throws EngineException {
		// A reconnect happens only when all three interface flags are false, which is the state
		// after disconnect or dropInterfaces.
		if (!isCorrelator && !isReceiver && !isSender) {
			connect();
		}
	}

	/**
	 * Closes the connection to a remote Correlator: stops the keep-alive thread,
	 * flushes and stops the event batcher, disconnects the shared sender and
	 * releases the control connection.
	 */
	public synchronized void disconnect() throws EngineException {
		if (keepAliveThread != null) {
			try {
				keepAliveThread.stop();
				keepAliveThread = null;
			} catch (InterruptedException ie) {
				throw new EngineException("Interrupted while disconnecting", ie);
			}
		}
		logger.debug("CorrelatorManagementImplementation.disconnect() - entered.");
		// Acquire both mutexes
		synchronized(m_senderMutex) {

			// Events still queued in the batcher are flushed before it stops. If the flush fails,
			// disconnecting goes on anyway.
			if (m_batcher != null) {
				logger.debug("CorrelatorManagementImplementation.disconnect() - event batcher is active - calling flush events");
				try {
					flushEvents();
				} catch (InterruptedException e) {
					logger.warn("CorrelatorManagementImplementation.disconnect() - interrupted while waiting for flushEvents: ", e);
				} catch (EngineException e) {
					logger.warn("CorrelatorManagementImplementation.disconnect() - flushEvents failed: ", e);
				}
				// Any remaining events will fail to reach the receiver
				
				logger.debug("CorrelatorManagementImplementation.disconnect() - event batcher is active - stopping batcher");
				m_batcher.finish();
				m_batcher = null;
				m_batcherAdapter = null;
			}

			if (null != m_sender) {
				logger.debug("CorrelatorManagementImplementation.disconnect() - calling disconnect() on instance of SharedSender...");
				m_sender.disconnect(this);
				m_sender = null;
				DebugSleep.DEBUG_SLEEP("AP_D14861",10000); // debug hook
			}
		}
		// Only this instance's reference to the shared control connection is released here.
		if(null != m_controlConn) {
			m_controlConn.decrRefCount("CorrelatorManagement_TCP");
			m_controlConn = null;
		}
		
		dropInterfaces();
	}

	/// -------------------------- Message Receiver functions refactored from MessageReceiverInterface 

	/**
	 * Not supported by the client library; the call is always rejected.
	 *
	 * @throws MessagingException always.
	 */
	public void removeAllChannels() throws MessagingException {
		logger.error("CorrelatorManagementImplementation.removeAllChannels() - Rejecting incoming removeAllChannels() call");
		throw new MessagingException("RemoveAllChannles() unsupported");
	}
	
	/**
	 * Get a newly generated pair of component IDs.
	 * @return A ComponentIDTuple class
	 */
	public ComponentIDTuple getComponentIDs() {
		return new ComponentIDTuple(ComponentIDTuple.generatePhysicalID(), ComponentIDTuple.generatePhysicalID());
	}

	/**
	 * Not supported by the client library; the call is always rejected.
	 * @param channels the requested channels.
	 */
	public void addChannels(String[] channels) throws MessagingException {
		logger.error("CorrelatorManagementImplementation.addChannels() - Rejecting incoming addChannels() call");
		throw new MessagingException("addChannels() unsupported");
	}

	/**
	 * The client only makes connections to other components, never accepts an incoming one
	 * so it should never receive a request to drop receive connections 
	 */
	public void removeChannels(String[] channels) throws MessagingException {
		logger.error("CorrelatorManagementImplementation.removeChannels() - Rejecting incoming removeChannels() call");
		throw new MessagingException("removeChannels() unsupported");
	}
	

	
	// ----------------- SharedSender message send state machine

	/**
	 * Acknowledges messages up to the given sequence number.
	 * @param sequenceNum Last sequence number to be acked.
	 */
	public void sendAck(long sequenceNum) throws MessagingException {
		sendAck(sequenceNum, false, 0L);
	}
	
	/**
	 * Acknowledges messages up to the given sequence number, or replays pending messages on a negative ack.
	 * @param lastSequenceNumber Last sequence number to be acked.
	 * @param nack True for a negative ack.
	 * @param lowestToReplay Lower sequence number for replay.
	 */
	public void sendAck(long lastSequenceNumber, boolean nack, long lowestToReplay) throws MessagingException  {
		if (logger.debugEnabled()) {logger.debug("CorrelatorManagementImplementation.sendAck() - sequenceNum: "+lastSequenceNumber+", nack: "+nack+", lowestToReplay: "+lowestToReplay);}

		// send negative ack
		if (nack) {
			logger.debug("CorrelatorManagementImplementation.sendAck() - replaying after nack");
			long[] lastReplayed = new long[1];
			lastReplayed[0] = lowestToReplay;

			final int REPLAY_BATCH_SIZE = 100;
			Message[] messages = new Message[REPLAY_BATCH_SIZE];
			// A nack replays pending messages in batches of up to 100, starting at lowestToReplay.
			// The replay call moves lastReplayed[0] forward, and the loop stops once it reaches
			// lastSequenceNumber or no messages remain.
			while (lastReplayed[0] < lastSequenceNumber) {
				int count;
				synchronized (m_pendingMessages) {
					count = m_pendingMessages.replay(messages, REPLAY_BATCH_SIZE, lastReplayed[0], lastReplayed); 
					if (count == 0) {
						break;
					}
					// Neighbouring messages may be merged, so count can go down. Only the first
					// count entries are sent after the merge.
					count = Message.merge(messages, count);
				}

				// don't lock - if sender becomes null we will ignore error exceptions
				SharedSender localSender = m_sender;
				if (localSender == null) {
					break; // will hit an exception soon anyway
				}

				for (int i=0; i<count; ++i) {

					DebugSleep.DEBUG_SLEEP("AP_D14861",2002);
					
					localSender.sendMessage(this, messages[i]);
				}
			} // while not last packet in batch
		} else {
			synchronized(m_pendingMessages){
				logger.debug("CorrelatorManagementImplementation.sendAck()");
				// A positive ack lets the pending store drop everything up to this number and
				// wakes any thread blocked on a number up to it. Both happen under the store lock,
				// so a waiter never sees the wakeup before the store is trimmed.
				m_pendingMessages.gc(lastSequenceNumber);
				m_wakeupHeap.notify(lastSequenceNumber);
			}
		}
	}


	/**
	 * Called by the message handling layer when an operation on a message has a failure.
	 * @param sequenceNumber The sequence number of the message with the error.
	 * @param errorLevel Is either an error, warning or informative level.
	 * @param message Is the actual message to be reported (and stored).
	 */
	public void sendError(long sequenceNumber, int errorLevel,
			String message) {  
		m_errorStore.addError(sequenceNumber, errorLevel, message);
	}
	
		
	/**
	 * Static method for callbacks to deal with a disconnected Sender.
	 * Delegates to {@link SharedReceiver}.
	 */
	public static void senderDisconnected(MessageSenderInterface sender, boolean clean, String message) {
		logger.debug("CorrelatorManagementImplementation.senderDisconnected() - " + message );
		SharedReceiver.senderDisconnected(sender, clean, message);
	}

	/**
	 * Static method for callbacks to deal with a disconnected Receiver.
	 * Delegates to {@link SharedSender}.
	 */
	public static void receiverDisconnected(MessageReceiverInterface sender, boolean clean, String message) {
		logger.debug("CorrelatorManagementImplementation.receiverDisconnected() - " + message );
		SharedSender.receiverDisconnected(sender, clean, message);
	}
	
	void senderDisconnected(String reason, SharedSender sender) {
	    logger.debug("CorrelatorManagementImplementation.senderDisconnected() - " + reason);
	    // This reacts only to the sender this instance uses, or when it has none. The heap is
	    // stopped first so that threads blocked on acks wake up with a failure.
	    if (m_sender == null || sender == m_sender) {
	        if(null != m_wakeupHeap)
	            m_wakeupHeap.stop();

	        synchronized(m_senderMutex) {
	            if (m_batcher != null) {
	                m_batcher.finish();
	            }
	            m_batcher = null;
	            m_batcherAdapter = null;	
	            try {
	                // Waits for any active sender operation, then takes the active flag itself.
	                // The finally block releases it again.
	                senderQuiesce();
	            } catch (InterruptedEngineException iee) {
	                // Ignore
	            }
	            try {
	                if (m_sender == sender) {
	                    m_sender = null;
	                    DebugSleep.DEBUG_SLEEP("AP_D14861",20001);
	                }
	            } finally {
	                senderFinishOperation();
	            }
	        }
	    }
	}
	
	private void senderQuiesce() throws  InterruptedEngineException {
		logger.debug("CorrelatorManagementImplementation.senderQuiesce()");
		senderWaitForOperation();
	}
	
	private void senderWaitForOperation() throws InterruptedEngineException  {
		synchronized(m_senderMutex) {
			logger.debug("CorrelatorManagementImplementation.senderWaitForOperationLocked()");
			// m_senderActive guards sender setup and teardown. wait releases m_senderMutex while
			// blocked.
			while (m_senderActive) {
				try {
					m_senderMutex.wait();
				} catch (InterruptedException ie) {
					throw new InterruptedEngineException(ie);
				}
			}
			m_senderActive = true;
			logger.debug("CorrelatorManagementImplementation.senderWaitForOperationLocked() - Done");
		}
	}
	
	private void senderFinishOperation() {
		synchronized (m_senderMutex) {
			m_senderActive = false;
			m_senderMutex.notify();
		}
	}
	
	/**
	 * Every message is stored before it is sent, so it can be replayed if a nack arrives. The
	 * callers hold m_sequenceMutex, which keeps the messages in the store in the same order as
	 * their sequence numbers.
	 */
	private void addPendingMessage(Message message) {
		synchronized(m_pendingMessages) {
			m_pendingMessages.put(message);
			Message[] messageBatch = new Message[1];
			// This reads one message back from the store right after putting it in, and the result
			// is discarded.
			m_pendingMessages.get(messageBatch, 1);
		}
	}

	// ------------------------------------
	private static class BatcherSenderAdapter extends MessageReceiverAdapter {
		
		private final SharedSender target;
		private final CorrelatorManagement_TCP parent;
		
		public BatcherSenderAdapter(CorrelatorManagement_TCP parent, SharedSender target) {
			this.parent = parent;
			this.target = target;
		}
		
		public void sendMessage(Message message) throws MessagingException {
			sendMessage(message, false);
		}

		public void sendMessage(Message message, boolean requestAck) throws MessagingException {
			target.sendMessage(parent, message, requestAck);
		}		
		
		public String toString() {
			return "BatcherSenderAdapter:"+parent;
		}
	}
	
	public String toString() {
		return "<CorrelatorManagementImplementation for "+m_host+":"+m_port+">";
	}

	/**
	 * Shared by every instance, so initialisation happens only once per class loader.
	 */
	static volatile boolean initialisedMessaging = false;
	
	private static class ClientConnectionCallbacks implements ConnectionCallbackInterface {
		
		public MessageReceiverInterface  senderConnected(MessageSenderInterface sender,
				ComponentIDTuple senderIDs,
				String [] channels, boolean[] disconnectSlowReceiver, boolean[] faultTolerantReceiver,
				boolean faultTolerantSender, boolean[] needsReplay, long[] newerThan) throws MessagingException {
			throw new MessagingException("Client library does not accept connections");
		}

		public MessageSenderInterface receiverConnected(MessageReceiverInterface sender,
				ComponentIDTuple senderIDs, String [] channels,
				boolean disconnectSlowReceiver, boolean faultTolerantReceiver,
				boolean[] faultTolerantSender, boolean needsReplay, long newerThan) throws MessagingException {
			throw new MessagingException("Client library does not accept connections");
		}

		public void senderDisconnected(MessageSenderInterface sender, ComponentIDTuple senderIDs, boolean clean, String message) throws MessagingException {
			CorrelatorManagement_TCP.senderDisconnected(sender, clean, message);
		}
		
		public void receiverDisconnected(MessageReceiverInterface receiver, ComponentIDTuple receiverIDs, boolean clean, String message) throws MessagingException {
			CorrelatorManagement_TCP.receiverDisconnected(receiver, clean, message);
		}		
	}
	/**
	 * Created when the class loads, because the first constructor passes these callbacks to the
	 * messaging library. Incoming connections are always refused.
	 */
	protected static final ConnectionCallbackInterface callbacks = new ClientConnectionCallbacks();
	
	@Override
	public long getRemotePhysicalComponentID() {
		return currentRemotePhysicalId;
	}
}
