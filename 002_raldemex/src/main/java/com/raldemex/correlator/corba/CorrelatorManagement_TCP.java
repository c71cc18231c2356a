/*
 * Provides a client connection to a remote engine that combines a TCP messaging channel with HTTP
 * management requests. connect obtains a shared control connection, probes which of three
 * interfaces (correlator, receiver, sender) the remote component offers and, unless receive-only,
 * attaches a SharedSender and resets sequence numbering. State-changing operations flush
 * outstanding messages, then build a numbered Message, record it as pending, send it and block on
 * the wakeup heap until sendAck reports that number; errors that arrived through sendError are
 * then read back and turned into exceptions. Status, info, kill, serialise and ping calls go over
 * HTTP through the connector instead. Pings compare the remote physical ID with the recorded one
 * and disconnect when it changes.
 */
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

import java.applet.Applet;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * Acts both as the engine management API and as the sender-side callback object that the messaging
 * layer reports acknowledgements, nacks and errors to. Requests from the remote end to change
 * channels are rejected. Lock order used throughout is m_senderMutex first, then m_sequenceMutex,
 * with m_pendingMessages taken innermost.
 */
public class CorrelatorManagement_TCP implements EngineManagement, MessageSenderInterface {
	
	public static final String DEFAULT_HOST = "localhost";
	public static final int DEFAULT_PORT = EngineManagementFactory.DEFAULT_PORT;
	public static final String DEFAULT_PROCESS_NAME = "Java Client";
	public static final String[] DEFAULT_ARGS = new String[0];
	
	public static final String UTF8CHARSET = "UTF-8";
	
	public static final int FRAG_SIZE = 16 * 1024;
	
	protected static final Logger logger = Logger.getLogger(CorrelatorManagement_TCP.class);

	protected String m_ior = null;
	protected String m_version = null;
	protected String m_host = null;
	protected Integer m_port = null;
	protected String m_processName = null;
	protected String[] m_args = null;
	protected Applet m_applet = null;
	/**
	 * Built once in the constructor from the resolved host and port; every correlator HTTP
	 * endpoint call (ping, status, info, kill, serialise, deserialise) goes through it.
	 */
	protected final HTTPClientConnector connector;
	/**
	 * Null until connect succeeds in creating it; ping and isConnected check for null before using
	 * it.
	 */
	protected volatile GenericComponentManagementClient m_genericComponentManagement = null;
	/**
	 * Capability flags set by connect from what the remote component answers to and cleared
	 * together by dropInterfaces. When all three are false, maybeConnect reconnects and
	 * isConnected reports false without touching the network.
	 */
	protected volatile boolean isSender;
	protected volatile boolean isReceiver;
	protected volatile boolean isCorrelator;
	/**
	 * Read and replaced under m_senderMutex by the sending operations; it stays null in
	 * receive-only mode, after disconnect, or when SharedSender.connect failed inside connect.
	 */
	protected SharedSender m_sender = null;
	/**
	 * Recreated by connect; operations block on it for a sequence number while holding
	 * m_senderMutex, and sendAck notifies it with the acknowledged number.
	 */
	protected WakeupHeap m_wakeupHeap;
	/**
	 * Holds error entries keyed by sequence number; sendError adds them and each waiting operation
	 * reads, then clears, the entries for its own number once its acknowledgement arrives.
	 */
	protected final MessageErrorStore m_errorStore = new MessageErrorStore();
	/**
	 * Set when either receiveOnly or monitorOnly was requested, so monitor-only connections are
	 * also refused every sending and injecting operation.
	 */
	protected boolean m_receiveOnly;
	protected boolean m_monitorOnly;
	/**
	 * Guarded by m_sequenceMutex and reset to 1 on each connect. A control message consumes one
	 * number; an event batch consumes one number per event, so an acknowledgement for the batch's
	 * last number covers the whole batch.
	 */
	protected long m_nextSequenceNumber;
	/**
	 * Serialises management operations against each other and also serves as the monitor for the
	 * m_senderActive wait/notify handshake.
	 */
	protected final Object m_senderMutex = new Object();
	/**
	 * Held while a number is allocated, the message stored as pending and handed to the sender, so
	 * numbers reach the pending store and the wire in the same order.
	 */
	protected final Object m_sequenceMutex = new Object();
	/**
	 * Single-operation flag claimed by senderWaitForOperation and released by
	 * senderFinishOperation; connect and senderDisconnected use it to avoid replacing or clearing
	 * m_sender while the other is in progress.
	 */
	protected boolean m_senderActive;
	/**
	 * Copied from the SharedSender during connect; m_faultTolerantReceiver is later passed on when
	 * connecting a remote receiver to a sender.
	 */
	protected boolean m_disconnectSlowReceiver;
	protected boolean m_faultTolerantReceiver;
	/**
	 * Reference-counted shared connection for this host and port; each holder must call
	 * decrRefCount with the same tag it was obtained with, which disconnect does before nulling
	 * the field.
	 */
	private volatile ControlConnection m_controlConn = null;
	/**
	 * Messages sent but not yet acknowledged; sendAck trims it on an ack and replays from it on a
	 * nack, and flushEvents derives the highest outstanding number from it.
	 */
	private final SimpleMessageStore m_pendingMessages = new SimpleMessageStore();
	// number of CPUs
	private final int availableProcessors = Runtime.getRuntime().availableProcessors(); 
	/**
	 * Remote physical ID recorded by connect; each ping compares against it, and a different value
	 * means the remote component was replaced, which triggers a disconnect.
	 */
	long currentRemotePhysicalId;
	
	/**
	 * Background pinger created by idle for receive-only connections; it calls isConnected on the
	 * enclosing object every five seconds so a failed remote end is noticed and disconnected.
	 */
	class KeepAliveThread implements Runnable {
		/**
		 * Field initialisers run before this body, so thread already exists with this object as
		 * its Runnable; starting it here makes construction alone begin the pinging. As a daemon
		 * it does not keep the JVM alive.
		 */
		public KeepAliveThread() {
			thread.setDaemon(true);
			thread.start();
		}
		
		// Simple thread to keep a persistent one-way connection alive by pinging it every so often
		public void run() {
			// Holding this object's monitor is required to call wait; wait(5000) releases it
			// between pings. An interrupt from stop ends the wait early, and the loop then sees
			// keepRunning cleared.
			synchronized (this) {
				while (keepRunning) {
					try {
						CorrelatorManagement_TCP.this.isConnected();
						wait(5000);
					} catch (InterruptedException ie) {
						// ignore it
					} catch (InterruptedEngineException ie) {}
				}
			}
		}
		
		/**
		 * Clears the flag, interrupts the timed wait so the loop exits without waiting up to five
		 * seconds, then joins so the caller knows no further ping will run.
		 */
		public void stop() throws InterruptedException {
			keepRunning = false;
			thread.interrupt();
			thread.join();
		}
		
		/**
		 * Volatile so the write in stop is seen by the loop running on the other thread.
		 */
		private volatile boolean keepRunning = true;
		private Thread thread = new Thread(this, "CorrelatorManagement.keepAliveThread");
	}
	
	KeepAliveThread keepAliveThread;
	
	
	private MessageBatcher m_batcher = null;
	private BatcherSenderAdapter m_batcherAdapter = null;
	
	/**
	 * Registered process-wide when messaging is initialised; inbound connection requests are
	 * refused with an exception, while disconnect notifications are forwarded to the static
	 * handlers, which pass them on to SharedReceiver or SharedSender.
	 */
	protected static final ConnectionCallbackInterface callbacks = new ClientConnectionCallbacks();
	private static class ClientConnectionCallbacks implements ConnectionCallbackInterface {
		public MessageReceiverInterface senderConnected(MessageSenderInterface sender,
				ComponentIDTuple senderIDs, String[] channels,
				boolean[] disconnectSlowReceiver,
				boolean[] faultTolerantReceiver,
				boolean faultTolerantSender, boolean[] needsReplay,
				long[] newerThan) throws MessagingException {
			throw new MessagingException("Client library does not accept connections");
		}

		public MessageSenderInterface receiverConnected(
				MessageReceiverInterface receiver, ComponentIDTuple receiverIDs,
				String[] channels, boolean disconnectSlowReceiver,
				boolean faultTolerantReceiver,
				boolean[] faultTolerantSender, boolean needsReplay,
				long newerThan) throws MessagingException {
			throw new MessagingException("Client library does not accept connections");
		}

		public void senderDisconnected(MessageSenderInterface sender,
				ComponentIDTuple senderIDs, boolean clean, String message)
				throws MessagingException {
			CorrelatorManagement_TCP.senderDisconnected(sender, clean, message);
		}

		public void receiverDisconnected(MessageReceiverInterface receiver,
				ComponentIDTuple receiverIDs, boolean clean, String message)
				throws MessagingException {
			CorrelatorManagement_TCP.receiverDisconnected(receiver, clean, message);
		}
	}
	
	
	/**
	 * Lets MessageBatcher deliver its merged messages through the SharedSender while naming the
	 * parent connection as the sending party, so acknowledgements for batched events come back to
	 * that parent's sendAck.
	 */
	private static class BatcherSenderAdapter extends MessageReceiverAdapter {
		private final SharedSender target;
		private final CorrelatorManagement_TCP parent;
		
		public BatcherSenderAdapter(final CorrelatorManagement_TCP parent, final SharedSender target) {
			this.parent = parent;
			this.target = target;
		}
		
		@Override
		public void sendMessage(final Message message) throws MessagingException {
			// The single-argument form never requests an acknowledgement.
			sendMessage(message, false);
		}
		
		@Override
		public void sendMessage(final Message message, final boolean requestAck) throws MessagingException {
			target.sendMessage(parent, message, requestAck);
		}
		
		@Override
		public String toString() {
			return "BatcherSenderAdapter:" + parent;
		}
	}
	
	/**
	 * Process-wide flag; the first constructor to run initialises the messaging layer with its own
	 * process name and any LogicalID argument, and later instances skip that block entirely.
	 */
	static volatile boolean initialisedMessaging = false;

	/**
	 * Connects to the default host and port with the default process name, full send and receive
	 * access.
	 */
	public CorrelatorManagement_TCP() throws EngineException {
	    this(DEFAULT_HOST, DEFAULT_PORT, DEFAULT_PROCESS_NAME);
	}
	
	/**
	 * The Integer overloads unbox the port, so passing a null port throws NullPointerException
	 * before any connection work begins.
	 */
	public CorrelatorManagement_TCP (String host, Integer port,  String processName) throws EngineException {
        this(host, port.intValue(), processName);
	}

    public CorrelatorManagement_TCP(String host, Integer port, String processName, Applet applet) throws EngineException {
        this(host, port.intValue(), processName, null, applet);
    }

    public CorrelatorManagement_TCP(String host, Integer port, String processName, String[] args) throws EngineException {
         this(host, port.intValue(), processName, args, null);
    }
    
    public CorrelatorManagement_TCP(String host, int port, String processName) throws EngineException {
        this(host, port, processName, null, null);
    }
    
    public CorrelatorManagement_TCP(String host, int port, String processName, String[] args) throws EngineException {
        this(host, port, processName, args, null);
    }

    public CorrelatorManagement_TCP(String host, int port, String processName, Applet applet) throws EngineException {
        this(host, port, processName, null, applet);
    }

	/**
	 * Every shorter constructor funnels into here with receive-only and monitor-only both off.
	 */
	public CorrelatorManagement_TCP(String host, int port, String processName, String[] args, Applet applet) throws EngineException {
		this(host, port, processName, args, applet, false, false);
	}
	
    public CorrelatorManagement_TCP(String host, Integer port, String processName, String[] args,
            Applet applet, boolean receiveOnly, boolean monitorOnly)
            throws EngineException {
        this(host, port.intValue(), processName, args, applet, receiveOnly, monitorOnly);
    }

    public CorrelatorManagement_TCP(String host, Integer port, String processName, String[] args,
            boolean receiveOnly, boolean monitorOnly)   throws EngineException {
    this(host, port.intValue(), processName, args, null, receiveOnly, monitorOnly);
    }
    
    /**
     * Resolves defaults, initialises messaging once per process, records the connection settings
     * and then connects; a failed connect propagates as EngineException out of the constructor.
     */
    public CorrelatorManagement_TCP(String host, int port, String processName,
            String[] args, Applet applet, boolean receiveOnly, boolean monitorOnly)
            throws EngineException, RuntimeException {

        // A null or empty host falls back to localhost; a null args array becomes empty so the
        // loop below can run.
        if ((host == null)||("".equals(host))) host = DEFAULT_HOST;
        if (args == null) args = DEFAULT_ARGS;
        connector = new HTTPClientConnector(host, port);
        // Only on first initialisation, an argument of the form LogicalID=n is consumed: for args
        // {"LogicalID=42", "x"} logicalId becomes 42 and args becomes {"x"}. A non-numeric value
        // makes parseLong throw NumberFormatException. Instances created later keep their args
        // unchanged.
        if (!initialisedMessaging) {
            List<String> argsv = new ArrayList<String>(args.length);
            long logicalId = 0;
            for (int i = 0; i < args.length; ++i) {
                if (args[i].startsWith("LogicalID=")) {
                    logicalId = Long.parseLong(args[i].substring("LogicalID=".length()));
                } else {
                    argsv.add(args[i]);
                }
            }
            args = new String[argsv.size()];
            argsv.toArray(args);

            // generate a physical ID for this client
            final long clientId = ComponentIDTuple.generatePhysicalID();
            
            logger.info("CorrelatorManagement_TCP.<init>() - Initialising messaging library - my ID is "+clientId 
                        + ((logicalId == 0) ? "" : "And user supplied logical ID="+logicalId)  );
            
            logger.debug("About to initialise TCP message transfer");
            // A logical ID of 0 means none was supplied, so the generated physical ID doubles as
            // the logical ID.
            Messaging.initMessageTransfer(clientId, logicalId==0? clientId : logicalId, callbacks, processName);
            initialisedMessaging = true;
        }
        
        
        
        // Monitor-only implies receive-only; m_monitorOnly additionally blocks connecting event
        // consumers and attaching.
        m_receiveOnly = receiveOnly || monitorOnly;
        m_monitorOnly = monitorOnly;
        m_host = host;
        m_port = new Integer(port);
        m_processName = processName;
        
        m_args = args;
        
        m_applet = applet;

        // Sequence numbering must be set before connect, although connect resets it again when a
        // sender is attached.
        m_nextSequenceNumber = 1;
        connect();
    }

	/**
	 * Clearing all three flags makes the next maybeConnect call reconnect from scratch; the
	 * SharedSender is detached from this connection and dropped so later sends see it as lost.
	 */
	private void dropInterfaces() {
	    isCorrelator = false;
		isReceiver = false;
		isSender = false;
		if(null != m_sender){
			logger.debug("CorrelatorManagementImplementation.disconnect() - calling disconnect() on instance of SharedSender...");
            m_sender.disconnect(this);
            m_sender = null;
        }
        
	}
	
	/**
	 * Same as the two-argument form with no filename attached to the fragment.
	 */
	public String[] injectMonitorScript( MonitorScript script) throws EngineException {
		return injectMonitorScript(script, null);
	}
    
	/**
	 * Sends the script's UTF-8 text as one numbered message, waits for its acknowledgement and
	 * returns warnings; errors of level 3 or higher reported for that number are joined into an
	 * EngineException that also carries the warnings.
	 */
	public String[] injectMonitorScript( MonitorScript script, String filename) throws EngineException {

	    if (m_receiveOnly) {
	    	final String err = "Cannot inject MonitorScript over a receive-only Engine connection";
	    	logger.error("CorrelatorManagement_TCP.injectMonitorScript() - "+err);
	        throw new EngineException(err);
	    }
		
		maybeConnect();
		
		synchronized(m_senderMutex) {
			if (m_sender == null) throw new EngineException("Lost connection to remote MessageReceiver unexpectedly");

			// Waiting for every earlier message to be acknowledged first means errors recorded
			// under the new number belong only to this injection.
			try {
				this.flushEvents();
			} catch (InterruptedException e) {
				final String err = "CorrelatorManagement_TCP.injectMonitorScript() - the operation was cancelled while waiting for previous outstanding messages to be acknowledged.";
		    	
				logger.debug(err);
		    	throw new InterruptedEngineException(err,e);
			}
			
			long lastSequenceNum;
			try {
				// The whole script is placed in a single fragment covering every byte from offset
				// 0; UTF-8 is always supported, so the encoding exception path is defensive.
				byte[] monitorScriptBytes = script.getText().getBytes(UTF8CHARSET);
				
				synchronized(m_sequenceMutex) {
					Message msg = new Message(m_nextSequenceNumber,
						1,
					
						new InjectFragment(
								m_nextSequenceNumber, 
								1, 
								true, 
								monitorScriptBytes, 
								0, 
								monitorScriptBytes.length));
					
					msg.getInjectFragment().setFilename(filename);
					// Storing the message as pending before sending means an acknowledgement or
					// nack that arrives immediately can already trim or replay it.
					addPendingMessage(msg);
					m_sender.sendMessage(this, msg);

					// Post-increment: lastSequenceNum receives the number just used and the
					// counter moves past it, e.g. 7 is sent and the counter becomes 8.
					lastSequenceNum = m_nextSequenceNumber++;
				}
				// A false return means the wait ended without the acknowledgement, which is
				// reported as a communication failure rather than an injection error.
				if (m_wakeupHeap.blockUntil(lastSequenceNum) == false) {
					final String err = "Problem communicating with the engine while waiting for the monitor script to be acknowledged";
					logger.error("CorrelatorManagement_TCP.injectMonitorScript() - "+err);
					throw new EngineException(err);
				}

			} catch (UnsupportedEncodingException uee) {
				final String err = "Failed to inject monitor script " + uee.getMessage();
				logger.error("CorrelatorManagement_TCP.injectMonitorScript() - "+err,uee);
				throw new EngineException(err);

			} catch (InterruptedMessagingException e) {
				final String err = "Failed to inject monitor script " + e.getMessage();
				logger.debug("CorrelatorManagement_TCP.injectMonitorScript() - "+err,e);
				throw new InterruptedEngineException(err,e);
			} catch (MessagingException e) {
				final String err =  "Failed to inject monitor script " + e.getMessage();
				logger.error("CorrelatorManagement_TCP.injectMonitorScript() - "+err, e);
				throw new EngineException(err);

			} catch (InterruptedException ie) {
				final String msg = "Caught an interrupted exception from wakeup heap";
				logger.debug("CorrelatorManagement_TCP.injectMonitorScript() - "+msg);
				throw new InterruptedEngineException(msg,ie);
			}
			
			StringBuffer msg = new StringBuffer();
			int totalErrors = 0;
			ArrayList<String> warnings = new ArrayList<String>(); 
			
			// Example: entries with levels 3, 2 and 4 for this number give the message
			// "first\nthird", the warning list holds the second, and an exception is thrown
			// because one or more errors were found. Level 1 and below are ignored.
			int numErrors = m_errorStore.numErrors(lastSequenceNum);
			for (int i = 0 ; i < numErrors ; i++) {
				MessageErrorStore.ErrorEntry e = m_errorStore.getError(lastSequenceNum,i);
				if(e.getErrorLevel() >= 3) {
					if (totalErrors > 0) {				
						msg.append("\n");
					}
					totalErrors++;
					msg.append(e.getMessage());
				} else if(e.getErrorLevel() == 2) {
					warnings.add(e.getMessage());
				}
			}
			
			// Clearing before deciding the outcome keeps the store from growing with entries for
			// numbers nobody will ask about again.
			m_errorStore.clearErrors(lastSequenceNum);
			if (totalErrors > 0) {
			    throw new EngineException(msg.toString(), warnings.toArray(new String[0]));
			}
			logger.debug("CorrelatorManagement_TCP.injectMonitorScript() COMPLETED SUCCESSFULLY");
			return warnings.toArray(new String[0]);
		}
	}

	/**
	 * Sends a numbered delete request for one name and waits for its acknowledgement; any
	 * level-3-or-higher errors recorded under that number are combined into an EngineException,
	 * and lower-level entries are discarded with the rest.
	 */
	public void deleteName(String name) throws EngineException {
	    if (m_receiveOnly) {
	    	final String err = "Cannot delete names over a receive-only Engine connection";
	    	logger.error("CorrelatorManagement_TCP.deleteName() - "+err);
	        throw new EngineException(err);
	    }
		
	    maybeConnect();
		
		synchronized(m_senderMutex) {
			if (m_sender == null) throw new EngineException("Lost connection to remote MessageReceiver unexpectedly");

			try {
				this.flushEvents();
			} catch (InterruptedException e) {
				final String err = "CorrelatorManagement_TCP.deleteName() - the operation was cancelled while waiting for previous outstanding messages to be acknowledged.";
		    	
				logger.debug(err);
		    	throw new InterruptedEngineException(err,e);
			}
			
			long lastSequenceNumber;
			
			try {
				synchronized(m_sequenceMutex) {
					
					Message msg = new Message(
							m_nextSequenceNumber,
							3,
							name);
					
					addPendingMessage(msg);
					m_sender.sendMessage(this, msg); 
					
					
					// The number is captured before incrementing so the wait below targets the
					// message just sent.
					lastSequenceNumber = m_nextSequenceNumber; 
					m_nextSequenceNumber++;
				}

				// wait for ack and throw exceptions
				m_wakeupHeap.blockUntil(lastSequenceNumber);
				
			} catch (InterruptedMessagingException e) {
				final String err = "Failed to delete " + e.getMessage();
				logger.debug("CorrelatorManagement_TCP.deleteName() - "+err, e);
				throw new InterruptedEngineException(err,e);
				
			} catch (MessagingException e) {
				final String err = "Failed to delete object " + e.getMessage();
				logger.error("CorrelatorManagement_TCP.deleteName() - "+err);
				throw new EngineException(err);
				
			} catch (InterruptedException ie) {
				final String msg = "Caught an interrupted exception from wakeup heap";
				logger.debug("CorrelatorManagement_TCP.deleteName() - "+msg);
				throw new InterruptedEngineException(msg,ie);
			}
			
			// Only entries at level 3 or above become part of the exception text; when none
			// qualify the method returns normally even if lower-level entries existed.
			int numErrors = m_errorStore.numErrors(lastSequenceNumber);
			if(numErrors > 0) {
				StringBuffer msg = new StringBuffer();
				int totalErrors = 0;
				for (int i = 0 ; i < numErrors ; i++) {
					MessageErrorStore.ErrorEntry e = m_errorStore.getError(lastSequenceNumber,i);
					if(e.getErrorLevel() >= 3) {
						totalErrors++;
						if(i > 0) {				
							msg.append("\n");
						}
						msg.append(e.getMessage());
					}
				}
				
				m_errorStore.clearErrors(lastSequenceNumber);
				if (totalErrors > 0) throw new EngineException(msg.toString());
			}
		}
	}

	/**
	 * Like deleteName but sends a different request code, and it additionally requires the remote
	 * end to have reported a receiver interface during connect.
	 */
	public void forceDeleteName(String name) throws EngineException {
		logger.debug("CorrelatorManagement:forceDeleteName() + "+ name);
	    if (m_receiveOnly) {
	    	final String err = "Cannot delete names over a receive-only Engine connection";
	    	logger.error("CorrelatorManagement_TCP.forceDeleteName() - "+err);
	    	throw new EngineException(err);
	    }

	    if (!isReceiver) {
	    	final String err = "No MessageReceiver interface to send forceDeleteName request to";
	    	logger.error("CorrelatorManagement_TCP.forceDeleteName() - "+err);
	        throw new EngineException(err);
	    }
		
	    long lastSequenceNumber;

	    maybeConnect();
	    
		synchronized(m_senderMutex) {
			if (m_sender == null) throw new EngineException("Lost connection to remote MessageReciver unexpectedly");

	    	try {
				this.flushEvents();
			} catch (InterruptedException e) {
				final String err = "CorrelatorManagement_TCP.forceDeleteName() - the operation was cancelled while waiting for previous outstanding messages to be acknowledged.";
		    	
				logger.debug(err);
		    	throw new InterruptedEngineException(err,e);
			}
			
			try {
				synchronized(m_sequenceMutex) {
					
					Message msg = new Message(m_nextSequenceNumber,
							4,
							name);
					 
					addPendingMessage(msg);
					m_sender.sendMessage(this, msg); 
										
					lastSequenceNumber = m_nextSequenceNumber; 
					m_nextSequenceNumber++;
				}

				// wait for ack and throw exceptions
				m_wakeupHeap.blockUntil(lastSequenceNumber);

			} catch (MessagingException e) {
				final String err = "Failed to force deletion object. " + e.getMessage();
				logger.error("CorrelatorManagement_TCP.forceDeleteName() - "+err);
				throw new EngineException(err);

			} catch (InterruptedException ie) {
				final String msg = "Caught an interrupted exception from wakeup heap";
				logger.warn("CorrelatorManagement_TCP.forceDeleteName() - "+msg);
				throw new InterruptedEngineException(msg,ie);
				}
			}
			
		// The error store is read after leaving m_senderMutex; entries are still keyed by this
		// call's own sequence number.
		int numErrors = m_errorStore.numErrors(lastSequenceNumber);
		int totalErrors = 0;
		
		if (numErrors > 0) {
			StringBuffer msg = new StringBuffer();
			for (int i = 0 ; i < numErrors ; i++) {
				MessageErrorStore.ErrorEntry message = m_errorStore.getError(lastSequenceNumber,i);
				if(message.getErrorLevel() >= 3) {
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

	/**
	 * Unlike the message-based deletes, this goes straight to the correlator's HTTP management
	 * endpoint as a PUT whose body is an XML property holding the name; the response is closed
	 * unread, so success means only that no transport or XML error occurred.
	 */
	public void killName(String name) throws EngineException {
	    if (m_receiveOnly) {
	    	final String err = "Cannot delete names over a receive-only Engine connection";
	        logger.error("CorrelatorManagement_TCP.killName() - "+err);
	    	throw new EngineException(err);
	    }

	    maybeConnect();

	    if (!isCorrelator) {
	    	final String err = "No CorrelatorManagement interface to send killName request to";
	    	logger.error("CorrelatorManagement_TCP.killName() - "+err);
	        throw new EngineException(err);
	    }
	    
	    try {
	    	byte[] requestContent = StaxWriterHelper.writeProperty("raldemex-request", "name", name);
	    	connector.requestResponse("/correlator/killMonitor", HTTPClientConnector.Method.PUT, requestContent, HTTPClientConnector.TIMEOUT_DEFAULT).close();

	    } catch (TransportException e) {
	    	logger.error("CorrelatorManagement_TCP.killName() - "+e.getMessage());
	    	throw new EngineException(e.getMessage());
	    } catch (XMLStreamException e) {
			logger.error("CorrelatorManagement_TCP.killName() - "+e.getMessage());
			throw new EngineException(e.getMessage());	
		}
	}

	/**
	 * Sends a payload-free numbered request and waits for its acknowledgement, then reports errors
	 * of level 3 or above the same way as deleteName.
	 */
	public void deleteAll() throws EngineException {
	    if (m_receiveOnly) {
	    	final String err = "Cannot delete all names over a receive-only Engine connection";
	    	logger.error("CorrelatorManagement_TCP.deleteAll() - "+err);
	    	throw new EngineException(err);
	    }

	    maybeConnect();

	    long lastSequenceNumber;
		
		synchronized(m_senderMutex) {
			if (m_sender == null) 
				throw new EngineException("Lost connection to remote MessageReceiver unexpectedly");
			
			try {
				this.flushEvents();
			} catch (InterruptedException e) {
				final String err = "CorrelatorManagement_TCP.deleteAll() - the operation was cancelled while waiting for previous outstanding messages to be acknowledged.";
		    	
				logger.debug(err);
		    	throw new InterruptedEngineException(err,e);
			}
			
			try {
				synchronized(m_sequenceMutex) {
					Message msg = new Message(m_nextSequenceNumber,
							5);
							
					addPendingMessage(msg);
					m_sender.sendMessage(this, msg); 
					
					lastSequenceNumber = m_nextSequenceNumber; 
					m_nextSequenceNumber++;
				}
	
				// wait for ack and throw exceptions
				m_wakeupHeap.blockUntil(lastSequenceNumber);
			} catch (MessagingException e) {
				final String err = "Failed to delete all objects. " + e.getMessage();
				logger.error("CorrelatorManagement_TCP.deleteAll() - "+err);
				throw new EngineException(err);
				
			} catch (InterruptedException ie) {
				final String msg = "Caught an interrupted exception from wakeup heap";
				logger.debug("CorrelatorManagement_TCP.deleteAll() - "+msg);
				throw new InterruptedEngineException(msg,ie);
			}
		}
			
		int numErrors = m_errorStore.numErrors(lastSequenceNumber);
		int totalErrors = 0;
		if (numErrors > 0) {
			StringBuffer msg = new StringBuffer();
			for (int i = 0 ; i < numErrors ; i++) {
				MessageErrorStore.ErrorEntry message = m_errorStore.getError(lastSequenceNumber,i);
				if(message.getErrorLevel() >= 3) {
					totalErrors++;
					if(i > 0) {				
						msg.append("\n");
					}
					msg.append(message.getMessage());
				}
			}
			
			m_errorStore.clearErrors(lastSequenceNumber);
			if (totalErrors > 0) throw new EngineException(msg.toString());
		}
	}

	/**
	 * Sends the jar bytes as one fragment through the same flush, send and acknowledge sequence as
	 * injectMonitorScript, returning warnings and throwing for level-3-or-higher errors; a null
	 * array fails with NullPointerException inside the mutex.
	 */
	public String[] injectJava(byte[] jarbytes) throws EngineException {
	    if (m_receiveOnly) {
	    	final String err = "Cannot inject JMON over a receive-only Engine connection";
	    	logger.error("CorrelatorManagement_TCP.injectJava() - "+err);
	        throw new EngineException(err);
	    }

	    maybeConnect();

	    synchronized(m_senderMutex) {
			if (m_sender == null) throw new EngineException("Lost connection to remote MessageReceiver unexpectedly");
			
			try {
				this.flushEvents();
			} catch (InterruptedException e) {
				final String err = "CorrelatorManagement_TCP.injectJava() - the operation was cancelled while waiting for previous outstanding messages to be acknowledged.";
		    	
				logger.debug(err);
		    	throw new InterruptedEngineException(err,e);
			}
			
			long lastSequenceNum;
			try {
				synchronized(m_sequenceMutex) {
					
					Message msg = new Message(
							m_nextSequenceNumber,
							2,
					
									new InjectFragment(
											m_nextSequenceNumber, 
											1, 
											true, 
											jarbytes, 
											0, 
											jarbytes.length));
					
					addPendingMessage(msg);
					m_sender.sendMessage(this, msg); 
	
					lastSequenceNum = m_nextSequenceNumber++;
				}
	
				m_wakeupHeap.blockUntil(lastSequenceNum);
	
			} catch (InterruptedMessagingException e) {
				final String err = "Failed to inject java " + e.getMessage();
				logger.debug("CorrelatorManagement_TCP.injectJava() - "+err,e);
				throw new InterruptedEngineException(err,e);
				
			} catch (MessagingException e) {
				final String err =  "Failed to inject JMON " + e.getMessage();
				logger.error("CorrelatorManagement_TCP.injectJava() - "+err);
				throw new EngineException(err);
				
			} catch (InterruptedException ie) {
				final String msg = "Caught an interrupted exception from wakeup heap";
				logger.debug("CorrelatorManagement_TCP.injectJava() - "+msg);
				throw new InterruptedEngineException(msg,ie);
			}
			
			StringBuffer msg = new StringBuffer();
			int totalErrors = 0;
			ArrayList<String> warnings = new ArrayList<String>(); 
			
			int numErrors = m_errorStore.numErrors(lastSequenceNum);
			for (int i = 0 ; i < numErrors ; i++) {
				MessageErrorStore.ErrorEntry e = m_errorStore.getError(lastSequenceNum,i);
				if(e.getErrorLevel() >= 3) {
					if (totalErrors > 0) {	
						msg.append("\n");
					}
					totalErrors++;
					msg.append(e.getMessage());
				} else if(e.getErrorLevel() == 2) {
					warnings.add(e.getMessage());
				}
			}
			
			m_errorStore.clearErrors(lastSequenceNum);
			if (totalErrors > 0) {
				throw new EngineException(msg.toString(),warnings.toArray(new String[0]));
			}
			
			return warnings.toArray(new String[0]);
	    }
	}

    /**
     * Fetches status over HTTP and parses the response body as a map into a status object; the
     * response is closed even if parsing fails. Any failure is wrapped as EngineException, and a
     * component without the correlator interface falls through to the final throw.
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
        } catch(Exception e){
            String msg = "CorrelatorManagement_TCP.getStatus() - error while making remote call.";
            logger.warn(msg);
            logger.debug("Detail: " + e.getMessage());
            throw new EngineException(msg, e);
        }

        throw new EngineException("Attempt to read engine status from a non-correlator");
    }

    /**
     * Mirrors getStatus but reads the info endpoint and builds an info object from the parsed map.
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

    /**
     * Returns false straight away when no interface was ever found. Otherwise it pings the
     * management client and the control connection; a changed remote physical ID disconnects and
     * yields false, and interruption is rethrown. Other control-connection failures disconnect
     * under this object's monitor.
     */
    public boolean isConnected() throws InterruptedEngineException {
        
        if (!isCorrelator && !isReceiver && !isSender) {
            //there were no connections in the first place
            return false;
        }
        
        try {
            try {
                if (null != m_genericComponentManagement) { 
                    m_genericComponentManagement.ping(); 
                }
            }
            catch (GenericComponentManagementException e) {
                throw new EngineException("CorrelatorManagement_TCP.isConnected(): Unable to ping component: " 
                                          + e.getMessage(), e);
            }
            
            try {
                //will throw if not connected
                long newPhysId = m_controlConn.ping();
                if (currentRemotePhysicalId != newPhysId) {
                    currentRemotePhysicalId = newPhysId;
                    logger.info("CorrelatorManagement_TCP.ping(): Physical ID has changed!");
                    disconnect();
                    throw new EngineException("CorrelatorManagement_TCP.ping(): Physical ID of remote component has changed. Disconnected");
                }
            } 
            catch(EngineException ee) {
                throw ee;
            }
            catch (InterruptedMessagingException ime) {
                throw new InterruptedEngineException(ime);
            }
            catch (Exception e) {
                logger.debug("CorrelatorManagement_TCP.ping(): Cannot ping remote end with the control connection: ", e);
                
                synchronized (this) {
                    logger.debug("CorrelatorManagement_TCP.ping(): Cannot ping remote end with the control connection, so will completely disconnect");
                    boolean wasConnected = (isSender || isReceiver || isCorrelator);

                    disconnect();
                }
            }

            //got this far, so must be connected
            return true;
        } catch (InterruptedEngineException iee) {
            throw iee;
        } catch (EngineException ee) {
            return false;
        }
    }
    
	/**
	 * Reconnects if needed, then pings the management client and the control connection. A changed
	 * physical ID disconnects and throws. Any other failure disconnects, reconnects when an
	 * interface had been up, and retries once; if the retry fails too, it disconnects again and
	 * throws.
	 */
	public void ping() throws EngineException {
		maybeConnect();
		try {
			if (null != m_genericComponentManagement) { 
				m_genericComponentManagement.ping(); 
			}
		}
		catch (GenericComponentManagementException e) {
			throw new EngineException("CorrelatorManagement_TCP.ping(): Unable to ping component: " 
									  + e.getMessage(), e);
		}

		// Ping the control connection
		try {
			// The control connection is null after disconnect, so it is reacquired here rather
			// than failing.
			if (m_controlConn == null) {
	            m_controlConn = ControlConnection.getSingletonConnection(m_host, m_port.intValue(), "CorrelatorManagement_TCP");
			}
			
			long newPhysId = m_controlConn.ping();
			if (currentRemotePhysicalId != newPhysId) {
				currentRemotePhysicalId = newPhysId;
				logger.info("CorrelatorManagement_TCP.ping(): Physical ID has changed!");
				disconnect();
				throw new EngineException("CorrelatorManagement_TCP.ping(): Physical ID of remote component has changed. Disconnected");
			}
		} catch(EngineException ee) {
			throw ee;
		} catch (InterruptedMessagingException ime) {
			throw new InterruptedEngineException(ime);
		} catch (Exception e) {
			logger.debug("CorrelatorManagement_TCP.ping(): Cannot ping remote end with the control connection: ", e);
			
			synchronized (this) {
				logger.debug("CorrelatorManagement_TCP.ping(): Cannot ping remote end with the control connection, so will completely disconnect");
				boolean wasConnected = (isSender || isReceiver || isCorrelator);

				disconnect();
				
				// Only reconnect when there was a working connection before; a connection that had
				// no interfaces is left disconnected, and the retry below will then fail with the
				// control connection nulled by disconnect.
				if (wasConnected) {
					logger.debug("CorrelatorManagement_TCP.ping(): Cannot ping remote end with the control connection, and we were connected previously, so will now reconnect");
					connect();
				}

				try {
					long newPhysId = m_controlConn.ping();// retry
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

	/**
	 * A bare HTTP ping of the correlator endpoint; connect uses its success or failure to decide
	 * whether the correlator interface exists.
	 */
	public void correlatorPing() throws EngineException {
		try {
			connector.requestResponse("/correlator/ping").close();
		} catch (TransportException e) {
			throw new EngineException("Ping failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Asks the correlator to load state from the named file over HTTP, using the long-operation
	 * timeout since the call returns only when the remote work ends.
	 */
	public void deserialize(String filename) throws EngineException {

		maybeConnect();

		if (!isCorrelator) {
			throw new EngineException("Deserialisation is not supported by this component");
		}

		try {
			byte[] requestContent = StaxWriterHelper.writeProperty("raldemex-request", "filename", filename);
			connector
					.requestResponse("/correlator/deserialize", HTTPClientConnector.Method.PUT, requestContent,
							HTTPClientConnector.TIMEOUT_LONG_OPERATIONS)
					.close();

		} catch (TransportException e) {
			logger.error("CorrelatorManagementImplementation.deserialize() - " + e.getMessage());
			throw new EngineException(e.getMessage());
		} catch (XMLStreamException e) {
			logger.error("CorrelatorManagementImplementation.deserialize() - " + e.getMessage());
			throw new EngineException(e.getMessage());
		}
	}
	
	/**
	 * Same request shape as deserialize, sent to the serialise endpoint.
	 */
	public void serialize(String filename) throws EngineException {

		maybeConnect();

		if (!isCorrelator) {
			throw new EngineException("Serialisation is not supported by this component");
		}

		try {
			byte[] requestContent = StaxWriterHelper.writeProperty("raldemex-request", "filename", filename);
			connector
					.requestResponse("/correlator/serialize", HTTPClientConnector.Method.PUT, requestContent,
							HTTPClientConnector.TIMEOUT_LONG_OPERATIONS)
					.close();

		} catch (TransportException e) {
			logger.error("CorrelatorManagementImplementation.serialize() - " + e.getMessage());
			throw new EngineException(e.getMessage());
		} catch (XMLStreamException e) {
			logger.error("CorrelatorManagementImplementation.serialize() - " + e.getMessage());
			throw new EngineException(e.getMessage());
		}
	}

	/**
	 * Defaults disconnectSlow to false.
	 */
	public EventSupplier connectEventConsumer(EventConsumer consumer,
			String[] channels) throws EngineException {
		return this.connectEventConsumer(consumer, channels, false);
	}

	/**
	 * Rejects monitor-only connections, components without a sender interface and a null consumer,
	 * then reconnects if needed. A fresh ping refreshes the control connection before the supplier
	 * is connected. A MessagingException drops all interfaces so the next call reconnects.
	 */
	public EventSupplier connectEventConsumer(EventConsumer consumer,
			String[] channels, boolean disconnectSlow)
			throws EngineException {
	    if (m_monitorOnly) {
	    	final String err = "Cannot connect receiver over a monitor-only Engine connection";
	    	logger.error("CorrelatorManagementImplementation.connectEventConsumer() - "+err);
	        throw new EngineException(err);
	    }

	    if (!isSender) {
	    	final String err = "No MessageSender interface to connect ton";
	    	logger.error("CorrelatorManagementImplementation.connectEventConsumer() - "+err);
	        throw new EngineException(err);
	    }
		
	    EventSupplier result = null;
	    String msg = "Null consumer parameter passed to connectEventConsumer().";
		if (consumer == null){
			logger.warn("CorrelatorManagementImplementation.connectEventConsumer() - "+msg);
			throw new EngineException(msg);
		}
		if (logger.debugEnabled()) {
			// A null or empty channel list is logged as a wildcard subscription; the list itself
			// is passed on unchanged.
			if (channels != null && channels.length != 0) {
				StringBuffer list = new StringBuffer();
				for(int i=0 ; i < channels.length ; i++) {
					list.append(channels[i]);
					if (i != channels.length - 1) {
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
			this.ping(); 
			result = MessagingEventSupplier.connect(this, consumer, m_controlConn, channels, disconnectSlow);

		} catch (InterruptedMessagingException ime) {
			throw new InterruptedEngineException(ime);
		} catch (MessagingException me) {
            logger.debug("CorrelatorManagementImplementation.connectEventConsumer() - Unable to connect to sender. Removing interfaces.",me);
            dropInterfaces();
            throw new EngineException("Unable to connect to sender " + me.getMessage(),me);
        }
		return result;
	}
	
	/**
	 * The public attach and detach overloads differ only in what they pass to
	 * attachOrDetachAsEventConsumer: a source connection or a host and port, the attach direction,
	 * whether the connection is persistent, and whether slow receivers are disconnected.
	 */
	public void attachAsEventConsumerTo(EngineManagement source, String[] channels) throws EngineException {
	    attachOrDetachAsEventConsumer(source, null, 0, channels, true, false, false);
	}

	public void detachAsEventConsumerFrom(EngineManagement source, String[] channels) throws EngineException {
	    attachOrDetachAsEventConsumer(source, null, 0, channels, false, false, false);
	}
	
	public void attachAsEventConsumerTo(EngineManagement source, String[] channels, boolean persistent) throws EngineException {
	    attachOrDetachAsEventConsumer(source, null ,0, channels, true, persistent,false);
	}
	
	public void attachAsEventConsumerTo(EngineManagement source, String[] channels, boolean persistent, boolean disconnectSlow) throws EngineException {
	    attachOrDetachAsEventConsumer(source, null ,0, channels, true, persistent,disconnectSlow);
	}
	
    public void detachAsEventConsumerFrom(EngineManagement source, String[] channels, boolean persistent) throws EngineException {
        attachOrDetachAsEventConsumer(source, null, 0, channels, false, persistent,false);
    }
    
    public void attachAsEventConsumerTo(final String host, final int port, final String[] channels, final boolean persistent) throws EngineException {
        attachOrDetachAsEventConsumer(null, host, port, channels, true, persistent,false);
    }
    
    public void attachAsEventConsumerTo(final String host, final int port, final String[] channels, final boolean persistent, final boolean disconnectSlow) throws EngineException {
        attachOrDetachAsEventConsumer(null, host, port, channels, true, persistent,disconnectSlow);
    }
    
    public void detachAsEventConsumerFrom(String host, int port, String[] channels, boolean persistent) throws EngineException {
        attachOrDetachAsEventConsumer(null, host, port, channels, false, persistent,false);
    }

    /** Used as a dummy event consumer that does nothing
     */
    protected static class EventConsumerAdapter implements EventConsumer {
	    public void sendEvents(Event[] events) {}
	}

    /** Quote a channel name for use in a persistent receive connection request.
     * <p>
     * Spaces are escaped as \x20, backslashes as \\ and newlines as \n. 
     * Other chars are not escaped.
     * 
     * @param c The channel name. 
     * @return The escaped channel name, which will be the same string instance 
     * if nothing needed to be quoted.
     */
    public static String escapeChannel(String c) {
        // Backslashes are doubled first so the backslashes added by the later replacements are not
        // doubled again: "a b\c" becomes "a\x20b\\c". A string with none of the three characters
        // is returned as the same instance; a null name throws NullPointerException.
        if (c.indexOf(' ') == -1 &&
            c.indexOf('\n') == -1 &&
            c.indexOf('\\') == -1) {
            return c;
        } else {        
            return c.replace("\\","\\\\")
                .replace(" ","\\x20")
                .replace("\n","\\n")
                ;
        }
    }
    
    // If persistent is false, either "that" must be non-null or host+port are used. If persistent is true, if host is specified it is used, otherwise a connection to "that"'s sender is used.
	protected void attachOrDetachAsEventConsumer(EngineManagement source, String host, int port, String[] channels, boolean attach, final boolean persistent, final boolean disconnectSlow) throws EngineException {
	    String msg = "Invalid source";
		CorrelatorManagement_TCP that = null;
        boolean disconnectSource = false;
        
        // Null when source is null; later used to choose the source host and port for logging
        // requests.
        final CorrelatorManagement_TCP sourceCmTCP = (CorrelatorManagement_TCP)((CorrelatorManagement_TCP) source);
		try {
	        if (!persistent || host==null) {
    	        // With only a host and port given, a temporary receive-only connection to that
    	        // host is opened as the source and flagged so the finally block disconnects it.
    	        if(source == null && host!= null) { // need a client source connection to get the port if there isnt already one
    	            source = EngineManagementFactory.connectToEngineReceiveOnly(host,port,"Java Client");
    	            disconnectSource = true;//we'll clean up after ourselves
    	        }
        		if(source != null) {
        	        // TODO: is it possible to detect an invalid source? Should it be valid to supply null here?
        			try {
            			that = (CorrelatorManagement_TCP) source;
        		        if (that == null) {
        			    	logger.debug("CorrelatorManagementImplementation.attachOrDetachAsEventConsumer() - " + msg);
        					throw new EngineException(msg);
        				}
        			} catch (ClassCastException e) {
        		    	logger.debug("CorrelatorManagementImplementation.attachOrDetachAsEventConsumer() - " + msg);
        				throw new EngineException(msg, e);
        			}
        			// For a persistent request with no host, the source connection's host and port
        			// become the address this component is told to receive from.
        			if (persistent && host == null) {
        			    host = that.m_host;
        			    port = that.m_port;
        			}
        		}
	        }
			if (logger.debugEnabled()) {
				logger.debug("attachOrDetachAsEventConsumer(source="+source+" host="+host+" port="+port+" attach="+attach+" persistent="+persistent);
			}
			// Holding m_senderMutex keeps the sender from being replaced while the checks and
			// requests below run.
			synchronized (m_senderMutex) {
  			    if (m_monitorOnly || 
  			        (that != null && that.m_monitorOnly) || 
  			        m_sender == null)
  			        throw new EngineException("Cannot attach or detach event consumers to monitor-only Engine connection");
  			    
  			    DebugSleep.DEBUG_SLEEP("AP_D15744", 300);
			    if (m_receiveOnly) {
   			        throw new EngineException("Cannot use receive-only Engine connection to attach or detach that Engine as an EventConsumer");
 			    }
				
			    if (!isReceiver) {
			    	final String message = "No local MessageReceiver interface to connect remote sender to";
			    	logger.error(message);
			        throw new EngineException(message);
			    }
				
			    // First asks the source to log a message describing the request, treating failure
			    // to reach it as informational only, then sends the add or remove command to this
			    // component. Example: attach to host h port 1234 with disconnectSlow and channels
			    // {"a b", "c"} sends "addReceiveConnection h disconnectSlow 1234 a\x20b c".
			    if(persistent) {
		            ControlConnection thisControlConnection = null;
                    try {
                        final String channelsString = ControlConnection.getChannelsString(channels);
                        
                        String hostParam;
                        int portParam;
                        
                        if (null != source) {
                            hostParam = sourceCmTCP.m_host;
                            portParam = sourceCmTCP.m_port;
                        } else {
                            hostParam = host;
                            portParam = port;
                        }
                        GenericComponentManagementClient genericManagementSource =new GenericComponentManagementClient(new HTTPClientConnector(hostParam, portParam) );
                        thisControlConnection = ControlConnection.getSingletonConnection(m_host, m_port, "CorrelatorManagementImplementation");
                        final StringBuilder buffer = new StringBuilder();
                        buffer.append("logDirectly \" This component has received a request from "+ Messaging.getProcessName());
                        buffer.append(" and will attempt to "+(attach?"connect persistently to ":"Disconnect from ") +
                                      thisControlConnection.getProcessName()  + " " + m_host + ":");
                        buffer.append(m_port);
                        buffer.append(" on "+channelsString + " \"");
                        genericManagementSource.doRequest(buffer.toString());
                    }
                    catch (GenericComponentManagementException e) {
                        logger.info("Couldnt Connect to send logging information");
                    } catch (Exception e) {
                        throw new EngineException("Caught unexpected exception in doRequest for managing receiveConnections()", e);
                    } finally {
                        // Releases the reference taken on this component's control connection,
                        // which was obtained only to read its process name for the log text.
                        if(null != thisControlConnection) thisControlConnection.decrRefCount("CorrelatorManagementImplementation");
                    }

	                try {
	                    GenericComponentManagementClient component = new GenericComponentManagementClient(new HTTPClientConnector(m_host,m_port.intValue()) );
	                    final StringBuilder request = new StringBuilder();
	                    if(attach) {
	                        request.append("add");
	                    } else {
	                        request.append("remove");
	                    }
	                    request.append("ReceiveConnection ").append(host).append(" ");
	                    if (disconnectSlow) request.append("disconnectSlow ");
	                    request.append(port);

	                    for(int i=0;i<channels.length;++i) {
	                        request.append(" ").append(escapeChannel(channels[i]));
	                    }
	                    if (logger.debugEnabled()) {
	                        logger.debug("CorrelatorManagementImplementation.attachOrDetachAsEventConsumer() - Sending request "+request);
	                    }
	                    String result = component.doRequest(request.toString());
	                    // The management command reports success with an empty reply; any other
	                    // text becomes the exception message.
	                    if (!result.equals("")) {
	                        logger.debug("CorrelatorManagementImplementation.attachOrDetachAsEventConsumer() - result=<"+result+">");
	                        throw new EngineException(result);
	                    }
	                    logger.debug("CorrelatorManagementImplementation.persistentAttachOrDetachAsEventConsumer() - success");
	                    return;
	                } catch (GenericComponentManagementException gcme) {
	                    throw new EngineException(gcme.getMessage(), gcme);
	                } catch (CompoundException ce) {
	                    throw new EngineException(ce.getMessage(), ce);
	                }
                }

				// Otherwise do it the normal way
                final MessagingEventSupplier supplier;
				// The non-persistent path needs a source connection; both ends are pinged so their
				// control connections are current before the supplier is created. The supplier
				// subscribes to no channels and exists only to expose the source's server sender.
				try {
					this.ping();
					
					that.ping();
					supplier = MessagingEventSupplier.connect(that, new EventConsumerAdapter(), that.m_controlConn, new String[0], disconnectSlow);
					
			      } catch (MessagingException e) {
			        logger.debug("CorrelatorManagementImplementation.attachOrDetachAsEventConsumer() - messaging exception getting supplier: "+ e.getMessage());
					throw new EngineException("Failed to connect to event supplier engine", e);
				}
				
				try {
					if (logger.debugEnabled()) {
						if (channels != null && channels.length != 0) {
							StringBuffer list = new StringBuffer();
							for(int i=0 ; i < channels.length ; i++) {
								list.append(channels[i]);
								if (i != channels.length - 1) {
									list.append(",");
								}
							}
							logger.debug("CorrelatorManagementImplementation.attachOrDetachAsEventConsumer() - Subscribing to channels [" + list.toString() + "]");
						} else {
							logger.debug("CorrelatorManagementImplementation.attachOrDetachAsEventConsumer() - Subscribing to wildcard channel");
						}
					}
					// Attach asks the messaging layer to connect this component's remote receiver
					// to the source's sender on the given channels, passing this side's
					// fault-tolerance setting and the supplier's sender setting.
					if(attach) {
				        logger.debug("CorrelatorManagementImplementation.attachOrDetachAsEventConsumer() - Performing attach");
						try {
							Messaging.RemoteConnectReceiverToSender(
							        m_sender.getRemoteReceiver(), 
							        supplier.m_receiver.m_serverSender,
							        channels, 
							        disconnectSlow,
							        m_faultTolerantReceiver, 
							        supplier.m_receiver.getFaultTolerantSender());
						} catch (MessagingException e) {
					        logger.debug("CorrelatorManagementImplementation.attachOrDetachAsEventConsumer() - Failed to connect remote receiver to sender: "+e.getMessage());
							throw new EngineException("Failed to connect remote receiver to sender", e);
						}
					} else {
				        // Detach first asks this component to log which source it is disconnecting
				        // from, ignoring failure to reach its management interface, then removes
				        // the channels from the remote link.
				        logger.debug("CorrelatorManagementImplementation.attachOrDetachAsEventConsumer() - Performing detach");

		                ControlConnection sourceControlConnection = null;
                        try {
                            
                            final String channelsString = ControlConnection.getChannelsString(channels);
                            String hostParam = new String();
                            int portParam;
                            
                            if(null != sourceCmTCP) {
                                hostParam = sourceCmTCP.m_host;
                                portParam = sourceCmTCP.m_port;
                            } else {//only use host and port as there is no available CM
                                hostParam = host; 
                                portParam = port;
                            }
                            
                            GenericComponentManagementClient genericManagementTarget = new GenericComponentManagementClient(new HTTPClientConnector(m_host,m_port.intValue()) );
                            sourceControlConnection = ControlConnection.getSingletonConnection(hostParam, portParam, "CorrelatorManagementImplementation");
                            
                            final StringBuilder targetBuffer = new StringBuilder();
                            targetBuffer.append("logDirectly \"This component has received a request from "+ Messaging.getProcessName());
                            targetBuffer.append(" and will attempt to "
                                    +(attach?"connect to ":"Disconnect from ")
                                        +sourceControlConnection.getProcessName() + " " + hostParam + ":");
                            targetBuffer.append(portParam);
                            targetBuffer.append(" on "+channelsString + " \"");
                            genericManagementTarget.doRequest(targetBuffer.toString());
                        }
                        catch (GenericComponentManagementException ex) {
                            logger.info("Failed to connect to send logging information");
                        } catch (Exception e) {
                            throw new EngineException("Caught unexpected exception in doRequest for managing receiveConnections()", e);
                        } finally {
                            // Releases the source control connection reference taken above for
                            // reading the source process name.
                            if(null != sourceControlConnection) sourceControlConnection.decrRefCount("CorrelatorManagementImplementation");
                        }
						
						try {
							Messaging.RemoteRemoveChannels(
							        m_sender.getRemoteReceiver(), 
							        supplier.m_receiver.m_serverSender, 
							        channels);	
						} catch (MessagingException e) {
				            logger.debug("CorrelatorManagementImplementation.attachOrDetachAsEventConsumer() - Failed to disconnect remote receiver from sender: "+e.getMessage());
							throw new EngineException("Failed to disconnect remote receiver from sender", e);
						}
					}
				} finally {
					// The temporary supplier is disconnected whether attach or detach succeeded; a
					// failure here is only logged because the remote link is already in place or
					// removed.
					try {
					    supplier.disconnect();
					} catch (EngineException e) {
					    //not really important if the disconnect fails
	                    logger.warn("CorrelatorManagementImplementation.attachOrDetachAsEventConsumer() - failed to disconnect supplier: "+e.getMessage());
	                    logger.debug("CorrelatorManagementImplementation.attachOrDetachAsEventConsumer() - failed to disconnect supplier: ",e);
					}
				}
			}
		} finally {
            // Only a source opened by this method is disconnected, and any failure doing so is
            // ignored.
            if (disconnectSource) {
                try {
                    // we made this one, so we should disconnect it
                    source.disconnect();
                } catch (EngineException ee) {}
            }		    
		}
	}

	/**
	 * Sends one management command listing every persistent receive connection, one line per
	 * connection as "host port channel...". A connection with no channels is written with a single
	 * empty channel token, e.g. "h 1234 \n"; null connections send the command with no lines. A
	 * non-empty reply is trimmed and thrown.
	 */
	public void setPersistentReceiveConnections(EngineConnection... connections) throws EngineException {
        if (connections == null) connections = new EngineConnection[0];
        try {
            final StringBuilder request = new StringBuilder();
            request.append("setReceiveConnections ");
            for (EngineConnection c: connections) {
                request.append(c.getHost()).append(' ').append(c.getPort());
                String[] channels = c.getChannels();
                if (channels.length == 0) channels = new String[] { "" };
                for (String channel: channels) {
                    request.append(' ').append(escapeChannel(channel));
                }
                request.append('\n');
            }
            if (logger.debugEnabled()) {
                logger.debug("CorrelatorManagementImplementation.setPersistentReceiveConnections() - Sending request: \""+request+'"');
            }
            GenericComponentManagementClient component = new GenericComponentManagementClient(new HTTPClientConnector(m_host,m_port.intValue()) );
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

	/**
	 * Returns the stored version string as is, without contacting the engine.
	 */
	public String getEngineVersion() throws EngineException {
		return m_version;
	}

	/**
	 * Sends all events as one message and blocks until it is acknowledged. Example: with the
	 * counter at 10 and three events, the message starts at 10, the counter becomes 13 and the
	 * wait targets 12, the last event's number. A missing sender drops all interfaces so the next
	 * call reconnects.
	 */
	public void sendEvents(Event[] events) throws EngineException {
	    if (m_receiveOnly) {
	    	final String err = "Cannot send events over a receive-only Engine connection";
	    	logger.error("CorrelatorManagementImplementation.sendEvents() - "+err);
	        throw new EngineException(err);
	    }

	    maybeConnect();

	    synchronized (m_senderMutex) {
			if (m_sender == null) {
				final String err = "Lost connection to remote MessageReceiver unexpectedly. Removing interfaces.";
				logger.error("CorrelatorManagementImplementation.sendEvents() - "+err);
				dropInterfaces();
				throw new EngineException(err);
			}
			
			// Earlier batched events are waited for first, so an acknowledgement wait here cannot
			// complete ahead of them.
			try {
				this.flushEvents();
			} catch (InterruptedException e) {
			
				final String err = "CorrelatorManagementImplementation.sendEvents() - No events were sent, because the operation was cancelled while waiting for previous outstanding messages to be acknowledged.";
				logger.debug(err); 
		    	throw new InterruptedEngineException(err,e);
			}
			
			long lastSequenceNumber;
			try {
				int numEvents = events.length;
				EventSeq eventSeq = new EventSeq(numEvents);
				for (int i = 0; i < numEvents; i++) {
					eventSeq.appendEventMessage(new EventMessage(
				    		events[i].getText(),
				    		null
				    		));
				}
				synchronized(m_sequenceMutex) {
					Message msg = new Message(m_nextSequenceNumber, eventSeq);
					
					addPendingMessage(msg);
					m_sender.sendMessage(this, msg);
		
					m_nextSequenceNumber += numEvents;
			        lastSequenceNumber = m_nextSequenceNumber - 1; 
				}
		
				// wait for ack and throw exceptions
				if (m_wakeupHeap.blockUntil(lastSequenceNumber) == false) {
					final String err = "CorrelatorManagementImplementation.sendEvents() - Problem communicating with the engine while waiting for events to be acknowledged.";
					logger.error(err);
					throw new EngineException(err);
				}
				
			} catch (InterruptedMessagingException e) {
				final String err = "Failed to send events " + e.getMessage();
				logger.debug("CorrelatorManagement_TCP.sendEvents() - "+err, e);
				throw new InterruptedEngineException(err);

			} catch (MessagingException e) {
				final String err = "CorrelatorManagementImplementation.sendEvents() - Failed to send events. "  + e.getMessage();
				logger.error(err);
				throw new EngineException(err);

			} catch (InterruptedException ie) {
				final String err = "CorrelatorManagementImplementation.sendEvents() - Failed to send events. "  + ie.getMessage();
                logger.debug(err);
				throw new InterruptedEngineException(err, ie);
	        }
	    }
	}

	/**
	 * Queues events through a background batcher and returns without waiting for acknowledgement;
	 * flushEvents or any later synchronous operation waits for them. A null or empty array returns
	 * at once, before even the receive-only check.
	 */
	public void sendEventsBatching(Event[] events) throws EngineException {
		if (events == null || events.length == 0) return;
		
	    if (m_receiveOnly) {
	    	final String err = "Cannot send events over a receive-only Engine connection";
	    	logger.error("CorrelatorManagementImplementation.sendEventsBatching() - "+err);
	        throw new EngineException(err);
	    }

	    maybeConnect();

	    synchronized (m_senderMutex) {
			final SharedSender sender = m_sender;
			if (sender == null) {
				final String err = "Lost connection to remote MessageReceiver unexpectedly. Removing interfaces.";
				logger.error("CorrelatorManagementImplementation.sendEventsBatching() - "+err);
				dropInterfaces();
				throw new EngineException(err);
			}
			
			// The batcher is created lazily and recreated if its thread has stopped; the new
			// adapter captures the current sender so batched messages go to the connection in use
			// now.
			if (m_batcher == null || !m_batcher.isAlive()) {
			    if(m_batcher != null && !m_batcher.isAlive()) {
			        logger.debug("CorrelatorManagementImplementation.sendEventsBatching() - event batcher thread " + m_batcher + " has been stopped; this may indicate a problem");
			    }
			    
			    m_batcherAdapter = new BatcherSenderAdapter(this, sender);
			    
                m_batcher =
			    new MessageBatcher(
			            m_batcherAdapter, 
			            null,
			            1000,
			            availableProcessors > 1 ? 0 : 100, // sleep 0ms if we're multi-CPU, otherwise 100ms 
			            true);
                m_batcher.start();
            }
			
			try {
				EventSeq eventSeq = new EventSeq(events.length);
				
				for (Event e: events) {
					eventSeq.appendEventMessage(new EventMessage(e.getText(), null));
				}
				
				// The message is recorded as pending before it is queued, so a nack can replay it
				// even while it still sits in the batcher; requesting an ack makes the remote side
				// acknowledge it.
				synchronized(m_sequenceMutex) {
					final Message msg = new Message(this.m_nextSequenceNumber, eventSeq);
					addPendingMessage(msg);
					m_batcher.sendMessage(msg, true);
					m_nextSequenceNumber += events.length;
				}
			} catch (InterruptedMessagingException e) {
			    throw new InterruptedEngineException(e);
			} catch (MessagingException e) {
		        final String err = "CorrelatorManagementImplementation.sendEventsBatching() - Failed to send events. "  + e.getMessage();
		        logger.error(err);
		        throw new EngineException(err, e);
		    }
	    }
	    
	}
	
	
	/**
	 * Takes the store's next sequence number minus one as the highest outstanding number and
	 * blocks until that is acknowledged. Example: a next number of 14 waits for 13; a value below
	 * 1 means nothing was ever stored and it returns at once. A false result from the heap becomes
	 * EngineException.
	 */
	public void flushEvents() throws EngineException, InterruptedException {
	    long blockSeqNum = m_pendingMessages.getNextSeqnum() - 1;
	    if (blockSeqNum >= 1) {
	        logger.debug("CorrelatorManagementImplementation.flushEvents() - waiting for message: "+ blockSeqNum);
	        if (m_wakeupHeap.blockUntil(blockSeqNum) == false) {
	        	final String err = "CorrelatorManagementImplementation.flushEvents() - Problem communicating with the engine while waiting for messages to be acknowledged. ";
	        	logger.error(err);
	    		throw new EngineException(err);
	        }
	    } else {
	    	logger.debug("CorrelatorManagementImplementation.flushEvents() - no events to wait for");
	    }
	}

	/**
	 * Synchronised on this object. The order matters: get the control connection and remote ID,
	 * prove the management interface answers, probe correlator, receiver and sender, check a
	 * second connection can be opened, then attach the sender and reset numbering. It ends by
	 * deciding whether a keep-alive thread is needed.
	 */
	private synchronized void connect() throws EngineException {
		logger.info("CorrelatorManagementImplementation.connect() - Connecting to correlator...");
		
		// initialise the control connection, which is used for pings and (hopefully) message exchange
		try {
		    m_controlConn = ControlConnection.getSingletonConnection(m_host, m_port.intValue(), "CorrelatorManagement_TCP");
		    // Recording the physical ID here gives later pings the value to compare against to
		    // detect a replaced remote component.
		    currentRemotePhysicalId = m_controlConn.getComponentIDs().getPhysicalID();
		}
		catch (InterruptedMessagingException ime) {
			throw new InterruptedEngineException(ime);
		}
		catch (Exception e) {
			logger.debug("Caught exception ",e);
            throw new EngineException("Error initialising TCP layer " + e.getMessage(),e);
        }

		logger.debug("CorrelatorManagement_TCP: Control connection - got singleton.");

		// Check whether it really exists
        try {
			// A component that cannot answer a management ping fails the whole connect.
			m_genericComponentManagement =new GenericComponentManagementClient(new HTTPClientConnector(m_host,m_port.intValue()) );
            m_genericComponentManagement.ping();
        }
        catch (GenericComponentManagementException e) {
            throw new EngineException("Unable to ping component: " + e.getMessage(), e);
        }
		
		// Set optimistically and cleared if the correlator ping fails for any reason other than
		// interruption.
		isCorrelator = true;
		try {
		   this.correlatorPing();
	    } catch (InterruptedEngineException iee) {
    		throw iee;
    	
		} catch (Exception e) {
			isCorrelator = false;
		}

		// Apart from interruption, a failed probe leaves the flag as it was rather than failing
		// the connect.
		try {
			isReceiver = m_controlConn.isReceiver();
		} catch (InterruptedMessagingException ime) {
			throw new InterruptedEngineException(ime);
		} catch (Exception e) {}
		try {
			isSender = m_controlConn.isSender();
		} catch (InterruptedMessagingException ime) {
			throw new InterruptedEngineException(ime);
		} catch (Exception e) {}
		
		if (!isCorrelator && !isReceiver && !isSender) {
			throw new EngineException("Unable to find any supported management/messaging interfaces.");
		}

		// Now test to see if we can open a second connection from this machine
		try {
		    if (isCorrelator) {
		    	logger.debug("CorrelatorManagementImplementation.connect() - Pinging on correlator interface");
		        correlatorPing();
		    }
		    m_controlConn.ping();
	    } catch (InterruptedMessagingException ime) {
	    	throw new InterruptedEngineException(ime);
	     } 
	    catch (Exception e) {
			dropInterfaces();
			throw new EngineException("Made initial connection to the server, but failed to open a second connection. " +
			"This may be because this machine does not recognise the hostname of the machine the server is running on.",e);
		}
		
		if (logger.debugEnabled()) {
			logger.debug("CorrelatorManagementImplementation.connect() - m_receiveOnly: " + m_receiveOnly);
		} 
		
		// Claiming the operation slot keeps a concurrent senderDisconnected from clearing m_sender
		// while it is replaced. The wakeup heap, pending store and counter are reset together so a
		// reconnect starts numbering at 1 with nothing outstanding. A messaging failure is only
		// logged, leaving m_sender null so later sends report a lost connection.
		if (!m_receiveOnly) {
			try {
				senderWaitForOperation();
		
				// Initialise our interfaces
				m_sender = SharedSender.connect(m_controlConn, this);
				m_disconnectSlowReceiver = m_sender.getDisconnectSlowReceiver();
				m_faultTolerantReceiver = m_sender.getFaultTolerantReceiver();
				
				synchronized(m_sequenceMutex) {
				    m_wakeupHeap = new WakeupHeap(0);
				    m_pendingMessages.clear();
				    m_nextSequenceNumber = 1;
				}
			} catch (MessagingException e) {		
				logger.error("Sharedsender connect error", e);
			} finally {
				senderFinishOperation();
			}
		}
		
		// Used only for the log line; a failure to read the component type fails the connect even
		// though every interface check has already passed.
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
		logger.info("CorrelatorManagementImplementation.connect() - Successfully connected to the " + component );
		
		// See if we can/should set up our keep-alive thread
        idle();
	}
	
	// See if we can/should set up our keep-alive thread
    private void idle() {
        if (m_receiveOnly && (!SharedReceiver.isConnected(currentRemotePhysicalId))) {
            synchronized (this) {
                if (keepAliveThread == null) {
                    keepAliveThread = new KeepAliveThread();
                }
            }
        }
    }
	
	/**
	 * Reconnects only when every interface flag is clear, which is the state after construction
	 * failed, after dropInterfaces or after disconnect.
	 */
	private synchronized void maybeConnect() throws EngineException {
		if (!isCorrelator && !isReceiver && !isSender) {
			connect();
		}
	}
	
    /**
     * Stops the keep-alive thread first, then flushes and stops the batcher, logging rather than
     * throwing if the flush fails. It then detaches the sender, releases the control connection
     * reference and clears the interface flags, so the next operation reconnects through
     * maybeConnect.
     */
    public synchronized void disconnect() throws EngineException {
        if (null != keepAliveThread) {
            try {
                keepAliveThread.stop();
                keepAliveThread = null;
            }
            catch (InterruptedException ie) {
                throw new EngineException("Interrupted while disconnecting", ie);
            }
        }
    	
    	logger.debug("CorrelatorManagementImplementation.disconnect() - entered.");
		synchronized (m_senderMutex) {
			if(null != m_batcher){
			    logger.debug("CorrelatorManagementImplementation.disconnect() - event batcher is active - calling flush events");
			    try {
			        this.flushEvents();
			    }
			    catch (InterruptedException e) {
			        logger.warn( "CorrelatorManagementImplementation.disconnect() - interrupted while waiting for flushEvents: ", e);
			    }
			    catch (EngineException e) {
			        logger.warn( "CorrelatorManagementImplementation.disconnect() - flushEvents failed: ", e);
			    }

	            logger.debug("CorrelatorManagementImplementation.disconnect() - event batcher is active - stopping batcher");
				m_batcher.finish();
				// Nulling the batcher makes the next sendEventsBatching build a new one against
				// whatever sender is current.
				m_batcher  = null;//make null so that sendEventsBatching doesn't try to send via this instance
				m_batcherAdapter = null;
			}
			
			if(null != m_sender){
				logger.debug("CorrelatorManagementImplementation.disconnect() - calling disconnect() on instance of SharedSender...");
	            m_sender.disconnect(this);
	            m_sender = null;
	            DebugSleep.DEBUG_SLEEP("AP_D14861",10000);
	        }
		}
		
		//decrement ref count
		if (null != m_controlConn) {
		    m_controlConn.decrRefCount("CorrelatorManagement_TCP");
		    m_controlConn = null;
		}
		
		dropInterfaces();
    }

	/**
	 * Remote requests to change this client's channels are refused, as is the case for addChannels
	 * and removeChannels.
	 */
	public void removeAllChannels() throws MessagingException {
		logger.error( "CorrelatorManagementImplementation.removeAllChannels() - Rejecting incoming removeAllChannels() call");
		throw new MessagingException("RemoveAllChannles() unsupported");
	}
	
	/**
	 * Each call generates two new physical IDs rather than returning a stored pair.
	 */
	public ComponentIDTuple getComponentIDs() {
	    return new ComponentIDTuple(ComponentIDTuple.generatePhysicalID(),ComponentIDTuple.generatePhysicalID());
	}

	public void addChannels(String[] channels) throws MessagingException {
		logger.error("CorrelatorManagementImplementation.addChannels() - Rejecting incoming addChannels() call");
		throw new MessagingException("addChannels() unsupported");
	}

	public void removeChannels(String[] channels) throws MessagingException {
		logger.error("CorrelatorManagementImplementation.removeChannels() - Rejecting incoming removeChannels() call");
		throw new MessagingException("removeChannels() unsupported");
	}

	/**
	 * A plain acknowledgement: no nack and no replay start.
	 */
	public void sendAck(long sequenceNum) throws MessagingException {
		sendAck(sequenceNum, false, 0);
	}
	
	/**
	 * On an ack, pending messages up to the number are discarded and waiters on the wakeup heap
	 * are woken. On a nack, pending messages are replayed starting from lowestToReplay in batches
	 * of up to 100, merged into fewer messages and resent, until the replay position reaches
	 * lastSequenceNumber, the store yields nothing, or the sender has gone.
	 */
	public void sendAck(long lastSequenceNumber, boolean nack, long lowestToReplay) throws MessagingException {
	    if (logger.debugEnabled()) {
	        logger.debug("CorrelatorManagementImplementation.sendAck() - sequenceNum: "+lastSequenceNumber+", nack: "+nack+", lowestToReplay: "+lowestToReplay);
	    }
	    if(nack) {
	        logger.debug("CorrelatorManagementImplementation.sendAck() - replaying after nack");
	        
	        // do replay
            int count = 0;

            // One-element array used as an out-parameter: replay writes the last sequence number
            // it returned into it, which both drives the loop condition and becomes the start of
            // the next batch.
            long[] lastReplayed = new long[1];
            lastReplayed[0] = lowestToReplay;

            while (lastReplayed[0] < lastSequenceNumber) {
                Message[] messages = new Message[100];

                // Replay and merge happen under the store's lock, but sending is done after
                // releasing it so acknowledgements and new pending messages are not held up by
                // network sends.
                synchronized(m_pendingMessages) {

                    // Get the next batch of 100 messages
                    count = m_pendingMessages.replay(messages, 100, lastReplayed[0], lastReplayed); 
                    if (count == 0) return;

                    // Merge them into fewer messages
                    count = Message.merge(messages, count);
                }

                // The sender may be cleared concurrently, so take a local copy
                SharedSender localSender = m_sender;

                // If this receivers sender  has disconnected, then give up!
                if (localSender == null) return;

                // send each merged message to the receiver
                for (int i = 0; i < count; i++) {
                	DebugSleep.DEBUG_SLEEP("AP_D14861",2002);
                    localSender.sendMessage(this, messages[i]);
                }
            }
	    } else {
		    // Trimming the store and notifying the heap under the same lock keeps a waiter from
		    // seeing its number acknowledged while the message still sits in the pending store.
		    synchronized(m_pendingMessages) {
		        logger.debug("CorrelatorManagementImplementation.sendAck()");
			    m_pendingMessages.gc(lastSequenceNumber);
				m_wakeupHeap.notify(lastSequenceNumber);
			}
	    }
	}

	/**
	 * Only records the entry; the operation waiting on that sequence number reads it once its
	 * acknowledgement arrives.
	 */
	public void sendError(long sequenceNumber, int errorLevel, String message) {
        m_errorStore.addError(sequenceNumber,errorLevel,message);
	}
	
	/**
	 * Static entry points used by the registered connection callbacks; they only log and forward
	 * the notification.
	 */
	public static void senderDisconnected(MessageSenderInterface sender, boolean clean, String message) {
        logger.debug("CorrelatorManagementImplementation.senderDisconnected() - "+ message);
	    SharedReceiver.senderDisconnected(sender,clean,message);
	}

	public static void receiverDisconnected(MessageReceiverInterface sender, boolean clean, String message) {
        logger.debug("CorrelatorManagementImplementation.receiverDisconnected() - "+ message);
	    SharedSender.receiverDisconnected(sender,clean,message);
	}
	
	/**
	 * Acts only if this connection has no sender or the disconnected one is its current sender.
	 * The wakeup heap is stopped before taking m_senderMutex, since an operation may be blocked on
	 * that heap while holding the mutex. It then stops the batcher, claims the operation slot and
	 * clears m_sender if it is still the same sender.
	 */
	void senderDisconnected(String reason, SharedSender sender){
		logger.debug( "CorrelatorManagementImplementation.senderDisconnected() - " + reason);
		if (m_sender == null || sender == m_sender) {
			if ( null != m_wakeupHeap ) {m_wakeupHeap.stop();}	
			synchronized (m_senderMutex) {
				if(null != m_batcher) {
					m_batcher.finish();
				}
				m_batcher = null; 
				m_batcherAdapter = null;
				
				try {
				    senderQuiesce();
				} catch (InterruptedEngineException  iee) {
					// Ignore here as we are disconnecting
				}
				
				try  {
		    		// The sender may have been replaced while this thread waited for the operation
		    		// slot; returning here still runs the finally block, so the slot is released.
		    		if (m_sender != sender) return;
				    m_sender = null; 
					DebugSleep.DEBUG_SLEEP("AP_D14861",20001);
			    } finally {
				    senderFinishOperation();
			    }
			}
		}
	}
	
	private void senderQuiesce() throws InterruptedEngineException  {
        logger.debug("CorrelatorManagementImplementation.senderQuiesce()");
		senderWaitForOperation();
	}
	
	/**
	 * Claims the single operation slot, waiting on m_senderMutex while another holder has it; wait
	 * releases the monitor so the holder can finish. An interrupt aborts without claiming the
	 * slot, so callers must only call senderFinishOperation after a successful claim.
	 */
	private void senderWaitForOperation() throws InterruptedEngineException {
        synchronized(m_senderMutex)
        {
            logger.debug("CorrelatorManagementImplementation.senderWaitForOperationLocked()");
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
	
	/**
	 * Releases the slot and wakes one waiting thread, which rechecks the flag in its loop.
	 */
	private void senderFinishOperation() {
		synchronized(m_senderMutex)
		{
			m_senderActive = false;
			m_senderMutex.notify();			
		}
	}

    /**
     * Stores the message under the pending store's own lock, the same lock sendAck takes for
     * trimming and replay, so those operations see a consistent set of messages.
     */
    private void addPendingMessage(Message message) {
        // Add message to pending cache
        synchronized(m_pendingMessages) {
            m_pendingMessages.put(message);

            Message [] messageBatch = new Message[1];
            m_pendingMessages.get(messageBatch, 1);
        }
    }
	
    @Override
    public String toString() {
        return "<CorrelatorManagementImplementation for "+m_host+":"+m_port+">";
    }

	/**
	 * Returns the remote physical ID recorded by the last connect or ping, not a freshly queried
	 * value.
	 */
	public long getRemotePhysicalComponentID() {
		return currentRemotePhysicalId ;
	}
	
}
