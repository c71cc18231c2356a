package com.raldemex.message;

import com.raldemex.transport.rpc.Connection;
import com.raldemex.transport.rpc.ConnectionCloseCallback;
import com.raldemex.transport.rpc.ControlConnection;
import com.raldemex.transport.rpc.MessageConnection;
import com.raldemex.transport.rpc.RefCountedObject;
import com.raldemex.util.Logger;
import com.raldemex.util.Mutex;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
* Local proxy for a remote sender (that may be in another process).
* It forwards the messages received from that sender to the local receiver callback.
*/

public class MessageSender_Proxy extends RefCountedObject implements MessageSenderInterface{

	public static final String UTF8CHARSET = "UTF-8";

	protected static Logger logger = Logger.getLogger(MessageSender_Proxy.class);
	class MessageSender_Proxy_Callback implements ConnectionCloseCallback
	{
		public MessageSender_Proxy_Callback() {
		}

		public void connectionClosed(Connection con) throws IOException {
			if (con instanceof ControlConnection) {
				ControlConnection controlCon = (ControlConnection)con;

				try {
					// The proxy returned here holds a reference that must be released. The finally
					// block always decrements it when the proxy is non-null.
					MessageSender_Proxy proxy = controlCon.getRefCountedSender("MS_Proxy_CloseCallback");
					final String RCALL = "MS_Proxy_CloseCallback";
					try {
						if (proxy != null) {
							proxy.disconnectFromRemote(false, "Connection closed");
						}
					} catch (MessagingException me) {
						logger.debug("Callback received exception disconnecting: ", me);
					} finally {
						if (proxy != null) {
							proxy.decrRefCount(RCALL);
						}
					}
				} catch (InterruptedException ie) {
					logger.debug("Callback could not get sender: ", ie);
				}

			}
		}
	}

	/**
	 * The default time (in ms) to wait for a remote call to return.
	 */
	public static final long	TIMEOUT_DEFAULT_VALUE = Long.getLong("com.raldemex.net.TIMEOUT_DEFAULT", 10*1000); // in ms

	long senderPhysicalId;
    long senderLogicalId;

	long myPhysicalId; // The receiver component
    long myLogicalId;

    long connectionId;

    long m_lastAutoAckSentTime =0;
    boolean m_acking = false;

	static long nextConnectionId = 1;

	/**
	 * The object on whose condition pending disconnect operations will wait
	 */
	Object m_quiesceClientCondition = new Object();
	Object m_quiesceCorbaCondition = new Object();

    /**
    * This is the actual object (either in this jvm or in another one)
    * where we forward the received messages.
    */
    MessageReceiverInterface receiverCallback; // this sends the messages

    static class QueuedMessageComparator implements Comparator<QueuedMessage> {
		public int compare(QueuedMessage o1, QueuedMessage o2) {
			// The difference is between the earlier message's last seqno and the later one's
			// first, so overlapping ranges compare equal and a TreeSet add of an overlapping range
			// is rejected. Example: 5-9 against 8-12 gives 9-8 = 1, not less than zero, and 8-12
			// against 5-9 gives 12-5 = 7, so neither orders before the other. The cast to int
			// truncates differences beyond the int range.
			return (int)(o1.message.getLastSequenceNumber() - o2.message.getFirstSequenceNumber());
		}
	}
	static class QueuedMessage {
		public QueuedMessage(Message m) {
			message = m;
		}
		public QueuedMessage(boolean r) {
			requestAck = r;
		}
		Message message;
		boolean requestAck;
		public String toString() {
			return message.toString();
		}
	}
SortedSet<QueuedMessage> queuedMessages = new TreeSet<QueuedMessage>(new QueuedMessageComparator());
	long lastSent;
	long lastAckRequest;
	long lastAckSent;
	long lastNakRequest;
	long lastLowestReplayRequest;
	long lastNakSent;

	/**
	 * If true, don't permit any new tasks to be queued up, and terminate any
	 * which are currently active ASAP.
	 */
	boolean m_pendingDisconnect;

	/**
	 * The number of active incoming messages/calls
	 */
	int m_activeClient;

	/**
	 * The number of active calls happening in the other direction
	 * (via a remote object's stub)
	 */
	int m_activeCorba;

	/**
	 * The object which asynchronously handles disconnect notifications
	 */
	AsynchronousDisconnectorThread m_disconnector;

	boolean m_activeInject;
	boolean m_activeClientCallbacks = false;
	int m_injectType;
	long m_injectId;
	float m_timeout;

	Mutex m_mutex;

	/* package */ ControlConnection controlConnection;
	/* package */ MessageConnection messageConnection;

	MessageSender_Proxy_Callback closeCallback;

	/**
	 * The name of the process at the remote end; for convenience, saving the
	 *   result for diagnostic purposes only.
	 */
	String m_remoteProcessName;

	MessageSender_Proxy(ControlConnection c_con, MessageConnection m_con, MessageReceiverInterface _receiverCallback, ComponentIDTuple _senderIDs) throws MessagingException {
		// The timeout default is given in milliseconds and converted to seconds. Example: 10000
		// becomes 10.0.
		this(c_con, m_con, _receiverCallback, _senderIDs, TIMEOUT_DEFAULT_VALUE/1000.0f);
	}

	MessageSender_Proxy(ControlConnection c_con, MessageConnection m_con, MessageReceiverInterface _receiverCallback, ComponentIDTuple _senderIDs, float timeoutSecs) throws MessagingException {
		super("MessageSender_Proxy");
		m_mutex = new Mutex();
		controlConnection = null;
		messageConnection = null;
		closeCallback = null;
		m_remoteProcessName = null;
		controlConnection = c_con;
		messageConnection = m_con;
		senderPhysicalId = _senderIDs.getPhysicalID();
		senderLogicalId  = _senderIDs.getLogicalID();
		myPhysicalId = Messaging.getComponentIDs().getPhysicalID();
		myLogicalId  = Messaging.getComponentIDs().getLogicalID();
		receiverCallback = _receiverCallback;
		m_timeout = timeoutSecs;

		try {
			m_remoteProcessName = controlConnection.getProcessName();
		} catch (Exception e) {
			logger.debug("MessageSender_Proxy:init: Error getting processName", e);
			throw new MessagingException (e.getMessage());
		}

		// The proxy holds one reference on each connection, and both are released in decrRefCount
		// when the count reaches zero.
		controlConnection.incrRefCount("MessageSender_Proxy");
		closeCallback = new MessageSender_Proxy_Callback();
		controlConnection.addCallback(closeCallback);

		messageConnection.incrRefCount("MessageSender_Proxy");
	}

	public ControlConnection getControlConnection(String name) {
		controlConnection.incrRefCount(name);
		return controlConnection;
	}

	public MessageConnection getMessageConnection(String name) {
		messageConnection.incrRefCount(name);
		return messageConnection;
	}

	public String getRemoteProcessName() {
		return m_remoteProcessName;
	}

	/**
	 * Retrieves the timeout (in seconds) for calls to the receiving end of this
	 *   link, if unspecified when they were made.
	 *
	 * @return The timeout in seconds
	 */
	public float getTimeout() {
		return m_timeout;
	}

	/**
	 * Change the timeout for calls to the receiving end of this link, if
	 *   unspecified when they were made.
	 *
	 * @param timeoutSecs The new timeout in seconds
	 */
	public void setTimeout(float timeoutSecs) {
		logger.debug("MessageSender_Proxy.setTimeout() - new timeout: " + timeoutSecs);
		m_mutex.lock();
		m_timeout = timeoutSecs;
		m_mutex.unlock();
	}

   /**
    * Returns the address of the source of this connection.
    */
    public  String getRemoteAddress() {
		return controlConnection.getRemoteAddress();
	}

	/**
	* To be called by the subscriber side to disconn the publisher.
	*/
	public void disconnectFromRemote(boolean clean, String reason) throws MessagingException {
		// The last argument stops the remote end from being called again, because the connection
		// is already closed.
		MessageReceiverImpl.disconnectSender(senderPhysicalId, connectionId, clean, reason, false); // don't call remote end...
	}

	/**
	* To be called (remotely) by the subscriber side to disconn the publisher.
	*/
	public void disconnect() throws MessagingException {
		disconnect(true, "Other party requested disconnection");
	}

	public void disconnect(boolean clean, String reason) throws MessagingException {
		logger.debug("MessageSender_Proxy.disconnect()");

		// The flag is set before the remote disconnect so that no new task can start while it is
		// in progress.
		m_pendingDisconnect = true;

		try {
			controlConnection.removeCallback(closeCallback);
			controlConnection.disconnectReceiver(clean, reason);
		}
		catch(Exception e)
        {
			logger.debug("MessageSender_Proxy.disconnect() - Caught exception in MessageSender.disconnectReceiver() : "+e.getMessage(), e);
		}
		/* Optional delay, enabled by the com.raldemex.AP_DEFECT8395 property */
		if (System.getProperty("com.raldemex.AP_DEFECT8395") != null) {
			try {
				System.out.println("Sleeping for 6 sec for AP_DEFECT8395");
				Thread.currentThread().sleep(6000);
				System.out.println("Slept for 6 sec for AP_DEFECT8395");
			} catch (Exception e) { }
		}

		/* Gracefully shut down the local processing for this sender */
		quiesce();

		/* Do this last so that e.g. packet subscribers (which don't have an active
		   disconnect call to remote end and don't have a separate pending connection
		   to block on) can see that we've gone away by throwing exceptions if they
		   find that the senderProxy is no longer there. */
		if (MessageReceiverImpl.removeSenderProxy(senderPhysicalId, connectionId)) {
			logger.debug("MessageSenderProxy:disconnect: removed physID = "+senderPhysicalId);
		}
	}

	/**
	* To be called by the subscriber side to remove one or more subscriptions on
	* a remote sender from a remote receiver.
	*/
	public void remoteRemoveChannels(MessageReceiver_Proxy receiver, String[] channels) throws MessagingException {
		if (logger.debugEnabled()) {
		    StringBuffer channelStr = new StringBuffer();
		    channelStr.append('[');
		    for( int i = 0; i < channels.length; i++ ) {
		        channelStr.append("\"" + channels[i] + "\"");
		        if( i != channels.length - 1 ) {
		            channelStr.append(',');
		        }
		    }
		    channelStr.append(']');

		    logger.debug(
		            "MessageSender_Proxy.remoteRemoveChannels() Receiver "+
		            Long.toString(receiver.receiverPhysicalId)+"/"+Long.toString(receiver.receiverLogicalId)+
		            "  and sender "+
		            Long.toString(senderPhysicalId) + "/"+Long.toString(senderLogicalId)
		            + " on channels " + channelStr.toString()
		            );
		}
        // The sender's lock and the receiver's lock are never held together. Each is taken only
        // long enough to register its active call.
        lock();
        // The reference taken here is released in the finally block on every path.
        ControlConnection receiverCon = receiver.getControlConnection("SenderProxy:RemoteRemoveChannels");
        try {
	        if( !startRemoteLocked() ) {
		        unlock();
		        throw new MessagingException("Sender is being in the process of being disconnected");
		    }
			unlock();
	        receiver.lock();
	        if( !receiver.startRemoteLocked() ) {
	            receiver.unlock();
	            // The sender's registration is undone, because the call will not go ahead once the
	            // receiver refuses.
	            finishRemote();
	            throw new MessagingException("Receiver is being in the process of being disconnected");
	        }
	        receiver.unlock();

	        try {
		        controlConnection.removeChannels(channels, receiverCon);
	        } catch( InterruptedMessagingException ime ) {
	            // On failure, both the receiver and the sender release their active-call counts,
	            // so neither quiesce blocks.
	            receiver.finishRemote();
	            lock();
	            finishRemoteLocked();
	            unlock();
	            throw ime;
	        } catch( Exception e ) {
	            logger.debug("MessageSender_Proxy.remoteRemoveChannels() - Caught unexpected exception: " + e.getMessage());
	            receiver.finishRemote();
	            lock();
	            // asyncDisconnect is started while the mutex is held. It only starts the
	            // disconnector thread once.
	            asyncDisconnect(false, "Caught unknown exception attempting third-party channel removal: " + e.getMessage());
	            finishRemoteLocked();
	            unlock();
	            throw new MessagingException("Caught unexpected exception attempting third-party channel removal: " + e.getMessage());
	        }

	        receiver.finishRemote();
	        finishRemote();
        }
        finally {
        	receiverCon.decrRefCount("SenderProxy:RemoteRemoveChannels");
        }
	}

	/**
	 * Records a request for an acknowledgement of messages up to and
	 * including the given sequence number.
	 */
	public void sendAck(long lastSequenceNumber) throws MessagingException {
		sendAck(lastSequenceNumber, false, 0);
	}

	/**
	 * Records a request for an acknowledgement or NAK for messages up to
	 * and including the given sequence number.
	 */
	public void sendAck(long lastSequenceNumber, boolean isNak, long lowestToReplay) throws MessagingException {
		m_mutex.lock();
		try {
			if( m_pendingDisconnect ) {
				throw new DisconnectionInProgressException("Disconnection in progress");
			}
			if (logger.debugEnabled()) {
				logger.debug("MessageSender_Proxy.sendAck() - Requesting "+(isNak?"NAK":"ACK")+" for seqno " +lastSequenceNumber);
			}
			if( isNak ) {
				lastNakRequest = lastSequenceNumber;
				lastLowestReplayRequest = lowestToReplay;
			} else {
				lastAckRequest = lastSequenceNumber;
			}
		} finally {
			m_mutex.unlock();
		}
	}

	/**
	 * Sends the given error string to the remote end.
	 *
	 * @param sequenceNumber The sequence number corresponding to the begin of
	 *                       the content.
	 * @param level          The error level.
	 * @param message        The error string to log on the remote end.
	 * @exception MessagingException If the send fails for some reason.
	 */
	public void sendError(long sequenceNumber, int level, String message) throws MessagingException {
		m_mutex.lock();
		boolean locked = true;
		boolean calledFinished = false;
		try {
			if( !startRemoteLocked() )  {
				throw new DisconnectionInProgressException("Disconnection in progress");
			}
			if (level >= 3) {
				logger.info("MessageSender_Proxy.sendError() - " + message);
			} else {
				logger.debug("MessageSender_Proxy.sendError() - " + message);
			}

			try {
			// The call only checks that the string can be encoded as UTF-8. Its result is
			// discarded.
			message.getBytes(UTF8CHARSET);
			} catch (UnsupportedEncodingException uee) {
				throw new MessagingException(uee.getMessage());
			}

			try {
				// The mutex is released for the remote call. The locked flag tells the finally
				// block whether it must take the mutex again before decrementing and unlocking.
				m_mutex.unlock();
				locked = false;
				controlConnection.sendError(sequenceNumber, level, message);
				m_mutex.lock();
				locked = true;
			} catch( InterruptedMessagingException ime ) {
				// On interruption, the finally block still takes the mutex again and calls
				// finishRemoteLocked.
				throw ime;
			} catch( Exception e ) {
				String msg = "Error sending error";
				m_mutex.lock();
				// finishRemoteLocked is called here with the mutex held, and calledFinished is set
				// so that the finally block does not decrement m_activeCorba a second time.
				finishRemoteLocked();
				calledFinished = true;
				locked = true;
				logger.debug("MessageSender_Proxy.sendError() - " + msg);
				asyncDisconnect(false, "Caught unknown exception from sendError() on remote sender");
				throw new MessagingException(msg);
			}
		} finally {
			// This restores the invariant that the mutex is held, so finishRemoteLocked always
			// runs under it.
			if (!locked) { m_mutex.lock(); locked = true; }
			if( !calledFinished ) finishRemoteLocked();
			if (locked) m_mutex.unlock();
		}
	}


	public void addChannels(String[] channels) throws MessagingException {
		m_mutex.lock();
		boolean locked = true;
		boolean calledFinished = false;
		try {
			if( !startRemoteLocked() ) {
				throw new DisconnectionInProgressException("Disconnection in progress");
			}
			try {
				m_mutex.unlock();
				locked = false;
				controlConnection.addChannels(channels, null);
				m_mutex.lock();
				locked = true;
			} catch( InterruptedMessagingException ime ) {
				throw ime;
			} catch( Exception ex ) {
				m_mutex.lock();
				finishRemoteLocked();
				calledFinished = true;
				locked = true;
				logger.debug("MessageSender_Proxy.addChannels() - Caught raldemex exception in MessageSender.addChannels() : "+ex.getMessage());
				asyncDisconnect(false, "Caught raldemex exception from addChannels() on remote sender");
				throw new MessagingException(ex.getMessage());
			}
		} finally {
			if (!locked) { m_mutex.lock(); locked = true; }
			if (!calledFinished) finishRemoteLocked();
			if (locked) m_mutex.unlock();
		}
	}


     /**
     * Remove one or more subscriptions from the remote MessageReceiver instance
     *
     * @param channels One element per subscription to remove e.g. "test.book.MSFT"
     */
    public void removeChannels(String[] channels) throws MessagingException {
        m_mutex.lock();
        boolean locked = true;
        boolean calledFinished = false;
        try {
	        if( !startRemoteLocked() ) {
	            throw new DisconnectionInProgressException("Disconnection in progress");
	        }
	        try {
		        m_mutex.unlock();
				locked = false;
		        controlConnection.removeChannels(channels, null);
		        m_mutex.lock();
				locked = true;
	        } catch( InterruptedMessagingException ime ) {
	            throw ime;
	        } catch( Exception ex ) {
	        	m_mutex.lock();
	            finishRemoteLocked();
	            calledFinished = true;
	            locked = true;
	            logger.debug("MessageSender_Proxy.removeChannels() - Caught exception in MessageSender.removeChannels() : " + ex.getMessage());
	            asyncDisconnect(false, "Caught exception from removeChannels() on remote sender");
	            throw new MessagingException(ex.getMessage());
	        }
        } finally {
        	if (!locked) { m_mutex.lock(); locked = true; }
			if( !calledFinished ) finishRemoteLocked();
			if (locked) m_mutex.unlock();
		}
    }

    /**
     * Remove all subscriptions from the remote MessageReceiver instance
     */
    public void removeAllChannels() throws MessagingException {
	m_mutex.lock();
	boolean locked = true;
	boolean calledFinished = false;
	try {
	    if( !startRemoteLocked() ) {
		throw new DisconnectionInProgressException("Disconnection in progress");
	    }
	    try {
		    m_mutex.unlock();
			locked = false;
		    controlConnection.removeAllChannels(null);
		    m_mutex.lock();
			locked = true;
	    } catch( InterruptedMessagingException ime ) {
		throw ime;
	    } catch( Exception ex ) {
		String msg = "Caught exception in MessageSender.removeAllChannels()";
		m_mutex.lock();
		finishRemoteLocked();
		calledFinished = true;
		locked = true;
		logger.debug("MessageSender_Proxy.removeAllChannels() - " + msg);
		asyncDisconnect(false, "Caught unknown exception from removeAllChannels() on remote sender");
		throw new MessagingException(msg);
	    }
	} finally {
	    if (!locked) { m_mutex.lock(); locked = true; }
		if( !calledFinished ) finishRemoteLocked();
		if (locked) m_mutex.unlock();
	}
    }

    public ComponentIDTuple getComponentIDs() {
        return new ComponentIDTuple( senderPhysicalId, senderLogicalId );
    }

    /**
    * Connects this process as a receiver to the remote sender reachable through
    * the given control connection, and creates the local proxy for that sender.
    */
    public static MessageSender_Proxy connect(ControlConnection c_con,
						MessageConnection msg_con,
						MessageReceiverInterface callback,
						String[] channels,
						boolean disconnectSlowReceiver,
						boolean faultTolerantReceiver,
						boolean needsReplay,
						long newerThan,
                      Messaging.ConnectSenderStatus status
                      ) throws MessagingException {
        final String F_CON = "MessageSender_Proxy::connect"; // single name in singleton connection lifetime area
		if( msg_con == null ) {
			try {
				msg_con =
					MessageConnection.getSingletonConnection(false,
						c_con.getServerHost(), c_con.getServerPort(), F_CON );
			} catch( Exception e ) {
				throw new MessagingException("MessageSender_Proxy:connect: Error getting singleton message connection");
			}
		}

		ComponentIDTuple remoteSenderIDs;
	    ComponentIDTuple localIds = Messaging.getComponentIDs();
	    MessageSender_Proxy localSender = null;
		// Once the remote IDs are known, the pending connection must be cancelled on every failure
		// path until completePendingConnection succeeds.
		boolean cancelPending = false;

        // find the IDs of the remote sender
	    try {
            remoteSenderIDs = c_con.getComponentIDs();
            status.senderIDs = remoteSenderIDs;
     	    cancelPending = true;
        }
    	catch (Exception e) {
        	String msg = "Unable to contact remote sender.  This may be because this machine does not recognise the hostname of the machine the sender is running on";
        	logger.debug("MessageSender_Proxy.connect() - "+msg);
			// The singleton connection reference obtained above is released on every early return.
			msg_con.decrRefCount(F_CON);
        	throw new MessagingException(msg,e);
	    }

    	try {
	      	MessageReceiverImpl.beginPendingConnection(remoteSenderIDs.getPhysicalID(), needsReplay, newerThan, c_con, msg_con);
    	}
    	catch (MessagingException ex) {
        	logger.debug("MessageSender_Proxy.connect() - "+ex.getMessage());
			msg_con.decrRefCount(F_CON);
        	throw ex;
	  	}

        try {
        	try {
            	// A stale receiver registration on the remote side is cleared first, so that
            	// connectReceiver does not fail.
            	if (c_con.isStillConnectedReceiver()) {
            		logger.debug("MessageSender_Proxy e_con.isStillConnectedReceiver is true - disconnecting");
	                c_con.disconnectReceiver(
				false /* clean */ ,
				"Inconsistent connection state when about to connect");
            	}
        	}
        	catch (Exception ex) {
            	logger.debug("MessageSender_Proxy.connect() - "+ex.getMessage());
            	throw new MessagingException("Unable to contact remote receiver when verifying we are not already connected", ex);
        	}

        	try {
				// A one-element array is used as an in/out parameter: it sends the local
				// fault-tolerant flag and receives the remote value.
				boolean[] localFaultTolerantSender = new boolean[1];
				localFaultTolerantSender[0] = status.faultTolerant;
				remoteSenderIDs = msg_con.connectReceiver( localIds, null, channels, disconnectSlowReceiver, faultTolerantReceiver, localFaultTolerantSender, needsReplay, newerThan);
				status.senderIDs = remoteSenderIDs;
				status.faultTolerant = localFaultTolerantSender[0];
            } catch (AlreadyConnectedException ex) {
				throw new AlreadyConnectedException(remoteSenderIDs.getPhysicalID(), ex.getMessage());
        	} catch (Exception e) {
				logger.debug("MessageSender_Proxy: error connecting receiver: ", e);
				throw new MessagingException(e.getMessage(), e);
			}

			localSender = new MessageSender_Proxy(c_con, msg_con, callback, remoteSenderIDs);
			if (needsReplay) {
				// During replay, delivery starts after newerThan, so only seqno newerThan+1 can be
				// delivered first.
				localSender.lastSent = newerThan;
			}

        	try {
				MessageReceiverImpl.completePendingConnection(remoteSenderIDs.getPhysicalID(), localSender);
            } catch (MessagingException me) {
				// The constructor's own reference is dropped when registration fails, which
				// releases both connections.
				localSender.decrRefCount("this");
				throw me;
            }
            // After successful registration, the finally block must not cancel the pending
            // connection.
            cancelPending = false;
            logger.debug("MessageSender_Proxy.Successfully connected to the sender.");
            // The registry now holds the proxy, so the reference that creation left on it is given
            // up.
            localSender.decrRefCount("this");  // Receiver's stub keeps a reference so need to explicitly relinquish ours
            return localSender;
        } catch (MessagingException me) {
            throw me;
        } finally {
        	// we are done with the msg_con mostly (either we've connected that stub to the localSender,
			// or we've failed with an exception) so we can give it back here
			msg_con.decrRefCount(F_CON);
			if (cancelPending) {
				try {
				MessageReceiverImpl.cancelPendingConnection(remoteSenderIDs.getPhysicalID(), c_con, msg_con);
				} catch (Exception e) {
					logger.warn("MessageSender_Proxy.connect() - exception calling cancelPendingConnection", e);
				}
            }
		}
    }

	/**
	 * Quiesces this sender as gracefully as it can be done, including waiting
	 * for all tasks currently executing in this proxy to terminate, and
	 * discarding all queued messages.
	 */
	protected void quiesce() {
		if( logger.debugEnabled() ) logger.debug("MessageSender_Proxy.quiesce()");
		// Setting this flag first stops new client and remote tasks from being counted, so the
		// waits below can end.
		m_pendingDisconnect = true;

		// The message connection is closed and its closure awaited before the queue is cleared, so
		// no new incoming messages arrive after the clear.
		messageConnection.close();
		messageConnection.waitForClose();

        try {
            m_mutex.lock();
            if( logger.debugEnabled() ) logger.debug("MessageSender_Proxy.quiesce() - got Lock");
            queuedMessages.clear();

            // The mutex is released while waiting so that active tasks can reach
            // finishClientLocked. The 500 ms timeout means that a missed notify only delays the
            // check rather than blocking forever.
            while( m_activeClient > 0 ) {
                m_mutex.unlock();
                synchronized( m_quiesceClientCondition ) {
                    try {
                        m_quiesceClientCondition.wait(500);
                    }
                    catch( InterruptedException ie ) {
                        // keep waiting
                    }
                }

                m_mutex.lock();
            }
            // The remote calls are drained after the client tasks, using the same pattern of
            // releasing the mutex and waiting on a timeout.
            while( m_activeCorba > 0 ) {
                m_mutex.unlock();
                synchronized( m_quiesceCorbaCondition ) {
                    try {
                        m_quiesceCorbaCondition.wait(500);
                    }
                    catch( InterruptedException ie ) {
                        // keep waiting
                    }
                }

                m_mutex.lock();
            }
            if( logger.debugEnabled() ) logger.debug("MessageSender_Proxy.quiesce() - done");
        }
        finally {
            m_mutex.unlock();
        }
	}

	protected void sendMessageLocked(Message message) throws MessagingException {
		sendMessageImpl(message, false);
	}

	public void sendMessageImpl(Message message, boolean requestAck) throws MessagingException {
		m_mutex.lock();
		if( !startClientLocked() ) {
			m_mutex.unlock();
			return;
		}

		try {
			final boolean debugEnabled = logger.debugEnabled();

			long first = message.getFirstSequenceNumber();
			long last = message.getLastSequenceNumber();
			QueuedMessage qMessage = new QueuedMessage(message);
			qMessage.requestAck = requestAck;

			if( debugEnabled ) logger.debug("MessageSender_Proxy.sendMessageLocked() - Comparing messages " + first + " - " + last + " with queue " + queuedMessages + " lastSent=" + lastSent);

			if( message.getType() != Message.MESSAGETYPE_SEND_EVENTS ) {
				// not an event message; sequence ranges only apply to event messages
				if( first != last ) {
					message.setLastSequenceNumber(first);
					logger.warn("MessageSender_Proxy.sendMessageLocked() - Got non-event message with seqnos " + first + "-" + last + ": Collapsed this to " + first);
					last = first;
				}
				// The duplicate test covers two cases: a seqno already delivered (not above
				// lastSent), or one that overlaps a queued range and is therefore refused by the
				// TreeSet.
				if( !(first > lastSent && queuedMessages.add(qMessage)) ) {
					if( logger.infoEnabled() ) logger.info("MessageSender_Proxy.sendMessageLocked() - Discarding duplicate message with seqno "+first);
				}
			} else {
				if( debugEnabled ) logger.debug("MessageSender_Proxy.sendMessageLocked() - Adding messages " + first + " - " + last + " into queue " + queuedMessages);

				// Walk the queued ranges in order and insert only the gaps not already queued or
				// sent. Example: lastSent=4, queue holds 8-9, and 3-12 arrives. Seqnos 5-7 are
				// added, then prev becomes 9, and 10-12 are added after the loop.
				Iterator<QueuedMessage> it = queuedMessages.iterator();
				long prev = lastSent;
				while( it.hasNext() && prev < last ) {
					QueuedMessage itMessage = it.next();
					long next = itMessage.message.getFirstSequenceNumber();
					// A gap exists only when the next queued range starts beyond first and leaves
					// at least one seqno between it and prev.
					if( next > first && next - prev > 1 ) {
						long subFirst = max(first, prev + 1);
						long subLast = min(next - 1, last);
						// The sub-range is taken from the original event sequence at offset
						// subFirst-first with length subLast-subFirst+1. Both are cast to int, so
						// a range must fit in an int.
						qMessage.message = new Message(subFirst, new EventSeq(message.getEventSeq(), (int)(subFirst - first), (int)(subLast - subFirst + 1)));
						queuedMessages.add(qMessage);
						if( debugEnabled ) logger.debug("MessageSender_Proxy.sendMessageLocked() - Added seqnos " + subFirst + " - " + subLast + " to queue");

						// Now reset queue position
						it = queuedMessages.iterator();
						// The message just queued is now owned by the set, so later gaps need a
						// fresh holder that keeps the same requestAck flag.
						qMessage = new QueuedMessage(requestAck);
					}
					prev = itMessage.message.getLastSequenceNumber();
				}
				// Queue whatever lies above every queued range. The whole message is reused only
				// when none of it was already sent or queued.
				if( prev < last ) {
					long subFirst = first;
					if( first < prev + 1 ) {
						subFirst = prev + 1;
						qMessage.message = new Message(subFirst, new EventSeq(message.getEventSeq(), (int)(subFirst - first), (int)(last - subFirst + 1)));
					} else {
						qMessage.message = message;
					}
					queuedMessages.add(qMessage);
		    		if( debugEnabled ) logger.debug("MessageSender_Proxy.sendMessageLocked() - Added seqnos " + subFirst + " - " + last + " to queue");
				}
			}

			// Only one thread drains the queue at a time. A thread that finds a drain already
			// running leaves its message queued for that thread to deliver, because the mutex is
			// released during each delivery.
			if( !m_activeClientCallbacks ) {
				m_activeClientCallbacks = true;
				try {
					// Now sweep off callbacks and update count
					Iterator<QueuedMessage> it = queuedMessages.iterator();
					while( it.hasNext() ) {
						QueuedMessage itMessage = it.next();
						// Only a range that starts exactly one past lastSent may be delivered,
						// which keeps delivery in order with no gaps.
						if( itMessage.message.getFirstSequenceNumber() == lastSent + 1 )
						{
							if( receiverCallback != null ) {
								it.remove();

								// lastSent is advanced before the mutex is released, so concurrent
								// callers treat these seqnos as already sent.
								lastSent = itMessage.message.getLastSequenceNumber();
								if( debugEnabled ) logger.debug("MessageSender_Proxy.sendMessageLocked() - Sending up to " + lastSent + " from " + queuedMessages);
								// The receiver callback runs without the mutex held, so a slow or
								// re-entrant receiver cannot block other callers of this proxy.
								m_mutex.unlock();
								boolean locked = false;
								try {
									transferMessageProxy(itMessage.message, itMessage.requestAck);
								} catch( RuntimeException e ) {
									m_mutex.lock();
									locked = true;

									// Restore the message that we just lost
									lastSent = itMessage.message.getFirstSequenceNumber() - 1;
									queuedMessages.add(itMessage);
									throw e;
								} finally {
									if( !locked ) {
										m_mutex.lock();
									}
								}
							} else {
								// Nothing is delivered until a receiver callback is set.
								break;
							}
							if( debugEnabled ) logger.debug("MessageSender_Proxy.sendMessageLocked() - Removed " + itMessage + " from " + queuedMessages);
							// The mutex was dropped during delivery and the set may have changed,
							// so iteration starts again from the head.
							it = queuedMessages.iterator();
						} else {
							// The head of the queue does not follow on from lastSent, so there is
							// a gap. The head range is inspected and a NAK is recorded up
							// to the seqno just before it.
							if( itMessage.message.getFirstSequenceNumber() > lastSent + 1 ) {
								if( debugEnabled ) logger.debug("MessageSender_Proxy.sendMessageLocked() - Requesting NAK for seqnos " + lastAckSent + " - " + (itMessage.message.getFirstSequenceNumber() - 1) + " from sender " + senderPhysicalId);
								lastNakRequest = itMessage.message.getFirstSequenceNumber() - 1;
							}
							break;
						}
					}

					if ( requestAck ) {
						long prevTime = m_lastAutoAckSentTime;
						m_lastAutoAckSentTime = System.currentTimeMillis();

						// start async sending IF we didn't already send something recently.
						boolean async = m_lastAutoAckSentTime - prevTime > 2;

						sendAckLocked(lastAckRequest, false, 0, async);
					}
				} finally {
					m_activeClientCallbacks = false;
				}
			}
		} finally {
			// This matches the startClientLocked above, so a quiesce waiting for m_activeClient to
			// reach zero can proceed.
			finishClientLocked();
			m_mutex.unlock();
		}
	}

	public void requestAckImpl() throws MessagingException {
		m_mutex.lock();
		try {
			sendAckLocked(lastAckRequest, false, 0);
		} finally {
			m_mutex.unlock();
		}
	}

	static long max(long a, long b) {
		return (a > b) ? a : b;
	}

	static long min(long a, long b) {
		return (a > b) ? b : a;
	}

	protected void sendAckLocked(long lastSequenceNumber, boolean isNak, long lowestToReplay) throws MessagingException {
		sendAckLocked(lastSequenceNumber, isNak, lowestToReplay, false);
	}

	/**
	 * Must be called with the mutex held. The mutex is released during the remote call and taken
	 * again before returning, even when an exception is thrown.
	 */
	protected void sendAckLocked(long lastSequenceNumber, boolean isNak, long lowestToReplay, boolean async) throws MessagingException {

		if( !startRemoteLocked() ) {
			throw new DisconnectionInProgressException("Disconnection in progress");
		}

		// The mutex is released during the remote call so that other work on this proxy is not
		// blocked behind it.
		m_mutex.unlock();

		try {

			controlConnection.sendAck(lastSequenceNumber,isNak, lowestToReplay, async);

		} catch( InterruptedMessagingException ime ) {
			throw ime;
		} catch( Exception e ) {
			String msg = "Caught unknown exception in MessageSender.sendAckLocked(): " + e.getMessage();
			logger.debug("MessageSender_Proxy.sendAckLocked() - " + msg);
			throw new MessagingException(msg);
		} finally {
			// The mutex is taken back before finishRemoteLocked, because the counter is guarded by
			// the mutex and the caller expects it held on return.
			m_mutex.lock();
			finishRemoteLocked();
		}
	}

	/**
	* Pings the control and message connections of the other side and checks
	* that the remote receiver is still connected.
	* Throws a MessagingException if a ping fails or the receiver is no longer
	* connected.
	*/
	protected void pingLocked() throws MessagingException {
		// Once a disconnect is pending, pinging stops without any error being raised.
		if( !startRemoteLocked() ) {
			// Stop pinging a disconnected connection
			return;
		}

		boolean connected = false;
		try {
			m_mutex.unlock();

			try {
				controlConnection.ping();
				messageConnection.ping();
				connected = controlConnection.isStillConnectedReceiver();
			} finally {
				// finishRemoteLocked must run even when a ping fails, otherwise quiesce would wait
				// forever on m_activeCorba.
				m_mutex.lock();
				finishRemoteLocked();
			}
		} catch (InterruptedMessagingException ime) {
			throw ime;
		} catch( Exception e ) {
			String msg = "Caught unknown exception in MessageSender.pingLocked() " + e.getMessage();
			logger.debug("MessageSender_Proxy.pingLocked() - " + msg);
			throw new MessagingException(msg);
		}
		if (!connected) throw new MessagingException("Not connected any more");
	}

	protected void setReceiverCallback(MessageReceiverInterface callback, boolean needsReplay, long newerThan) {
		logger.debug("MessageSender_Proxy.setReceiverCallback(" + callback + ", " + needsReplay + ", " + newerThan + ")");
		receiverCallback = callback;
		if( needsReplay ) {
			lastSent = newerThan;
		}
	}


	/**
	 * Lock this connection's mutex; all async and remote-origin entry points
	 * should lock the connection before doing any work.
	 * <p>
	 * To ensure that the lock is always released, follow the pattern:
	 * <code>
	 * lock();
	 * try {
	 *   // Do operation
	 * } finally {
	 *   unlock();
	 * }
	 * </code>
	 */
	protected void lock() {
		m_mutex.lock();
	}

	/**
	 * Release this connection's mutex.
	 *
	 * @see #lock()
	 */
	protected void unlock() {
		m_mutex.unlock();
	}

	/**
	 * Increment the number of executing client tasks.  Must be used in
	 * conjunction with {@link #finishClientLocked()}.
	 * <P>
	 * NOTE: Should be called with LOCK HELD.
	 *
	 * @return true if the pending task counter was successfully incremented,
	 *         false if a disconnection has already begun
	 * @see #finishClientLocked()
	 */
	private boolean startClientLocked() {
		if( logger.debugEnabled() ) logger.debug("MessageSender_Proxy.waitForClientLocked() " + senderPhysicalId);
		// Returns false once a disconnect is pending, so the caller must not call
		// finishClientLocked.
		if (m_pendingDisconnect) return false;
		m_activeClient++;
		if( logger.debugEnabled() ) logger.debug("MessageSender_Proxy.waitForClientLocked() Done " + senderPhysicalId);
		return true;
	}

	private void finishClientLocked() {
		if( logger.debugEnabled() ) logger.debug("MessageSender_Proxy.finishClientLocked() " + senderPhysicalId);
		m_activeClient--;
		// Waiters are notified only when the count reaches zero during a disconnect. quiesce also
		// polls every 500 ms.
		if( m_activeClient == 0 && m_pendingDisconnect ) {
			synchronized(m_quiesceClientCondition) {
				m_quiesceClientCondition.notifyAll();
			}
		}
	}

	/**
	 * Increment the number of executing calls from the remote side
	 * Must be used in conjunction with {@link #finishRemoteLocked()}.
	 *
	 * @return true if the pending task counter was successfully incremented,
	 *         false if a disconnection has already begun
	 * @see #finishRemoteLocked()
	 */
	boolean startRemoteLocked() {
		if( logger.debugEnabled() ) logger.debug("MessageSender_Proxy.startRemoteLocked() " + senderPhysicalId);
		if( m_pendingDisconnect ) return false;
		m_activeCorba++;
		if( logger.debugEnabled() ) logger.debug("MessageSender_Proxy.startRemoteLocked() Done " + senderPhysicalId);
		return true;
	}

	/**
	 * Takes the mutex around finishRemoteLocked. It is meant for callers that do not already hold
	 * it.
	 */
	void finishRemote() {
		m_mutex.lock();
		finishRemoteLocked();
		m_mutex.unlock();
	}

	void finishRemoteLocked() {
		m_activeCorba--;
		// Every finishRemoteLocked must pair with a successful startRemoteLocked, otherwise the
		// count goes below zero and quiesce could return too early.
		if( m_activeCorba == 0 && m_pendingDisconnect ) {
			synchronized(m_quiesceCorbaCondition) {
				m_quiesceCorbaCondition.notifyAll();
			}
		}
		if( logger.debugEnabled() ) logger.debug("MessageSender_Proxy.finishRemoteLocked() " + senderPhysicalId);
	}

	/**
	 * Initiate an asynchronous disconnection of this connection.
	 *
	 * @param clean                True if this is a clean disconnection
	 * @param message              A string describing the reason for disconnection
	 */
	void asyncDisconnect(boolean clean, String message) {
		logger.debug("MessageSender_Proxy.asyncDisconnect");
		// Only one disconnector thread is ever started per proxy, and later calls do nothing.
		if( m_disconnector == null ) {
			m_disconnector = new AsynchronousDisconnectorThread(this, connectionId, clean, message,true);
			m_disconnector.start();
		}
	}
	
	private  void transferMessageProxy(Message message, boolean requestAck)
	throws MessagingException	{
		final boolean debugEnabled = logger.debugEnabled();

		final int msgType = message.getType();
		// types 1 (Monitorscript), 2 (JMon) and 6 (CDP) are inject fragments
		final boolean isInject = msgType == 1 || 
				msgType == 2 || 
				msgType == 6;
		
		if(!isInject)
		{
			if (!m_activeInject) {
				if (debugEnabled) {
				    logger.debug("MessageSender_Proxy.transferMessageProxy() - showing message to receiver " + receiverCallback);
				}
				receiverCallback.sendMessage(message, requestAck);
			} else {
				StringBuilder os = new StringBuilder();
				os.append("Got unexpected message type; expecting ");
				if(msgType == 1) os.append("Monitorscript");
				else if(msgType == 2) os.append("JMon");
				else os.append("CDP");
				os.append(" inject fragment");
				if (debugEnabled) {
				    logger.debug("MessageSender_Proxy.transferMessageProxy() - " + os.toString());
				}
				asyncDisconnect(false, os.toString());
			}			
		}
		else {
			if (m_activeInject) {
				if (m_injectId != message.getInjectFragment().getInjectId()) {
					StringBuilder os = new StringBuilder();
					os.append("Got inject fragment with wrong id; got ");
					os.append(message.getInjectFragment().getInjectId());
					os.append(", expecting ");
					os.append(m_injectId);
					if (debugEnabled) {
					    logger.debug("MessageSender_Proxy.transferMessageProxy() - " + os.toString());
					}
					asyncDisconnect(false, os.toString());
				} else if (m_injectType != msgType) {
					StringBuilder os = new StringBuilder();
					os.append("Got inject fragment with wrong type; got ");
					if(msgType == 1) os.append("Monitorscript");
					else if(msgType == 2) os.append("JMon");
					else os.append("CDP");
					os.append(", expecting ");
					if(m_injectType == 1) os.append("Monitorscript");
					else if(m_injectType == 2) os.append("JMon");
					else os.append("CDP");
					if (debugEnabled) {
					    logger.debug("MessageSender_Proxy.transferMessageProxy() - " + os.toString());
					}
					asyncDisconnect(false, os.toString());			
				} else {
					if (message.getInjectFragment().isLastFragment()) {
						m_activeInject = false;
					}
					receiverCallback.sendMessage(message, requestAck);
				}
			} else {
				// A single-fragment inject is forwarded without starting an inject sequence.
				if (message.getInjectFragment().isLastFragment()) {
					receiverCallback.sendMessage(message, requestAck);
				} else {
					m_activeInject = true;
					m_injectId = message.getInjectFragment().getInjectId();
					m_injectType = msgType;
					receiverCallback.sendMessage(message, requestAck);
				}
			}
		}
		
	}

	@Override
	public synchronized void incrRefCount(String refname) {
		super.incrRefCount(refname);
	}

	/**
	 * Releases the connections held by this proxy once the last reference is gone.
	 */
	@Override
	public synchronized void decrRefCount(String refname) {
		super.decrRefCount(refname);
		// When the count reaches zero, the connection references taken in the constructor are
		// released. Decrementing again after that would release them twice.
		if (super.getRefCount() == 0) {
			if (controlConnection != null) {
				controlConnection.decrRefCount("MessageSender_Proxy");
			}
			if (messageConnection != null) {
				messageConnection.decrRefCount("MessageSender_Proxy");
			}
		}
	}

}
