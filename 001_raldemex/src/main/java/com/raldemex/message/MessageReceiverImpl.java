package com.raldemex.message;

import com.raldemex.transport.rpc.ControlConnection;
import com.raldemex.transport.rpc.MessageConnection;
import com.raldemex.util.Logger;
import com.raldemex.util.Mutex;
import com.raldemex.util.ObjectHolder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * Static singleton coordinating incoming sender connections. Shared state is guarded by two locks,
 * always taken as senderMapMutex then the senderMap monitor; connectionSemaphore admits one
 * pending reverse connection at a time.
 */
public class MessageReceiverImpl
{
	protected static final Logger logger = Logger.getLogger(MessageReceiverImpl.class);
	protected final static String UTF8CHARSET="UTF-8";

	// state for this class
	static ConnectionCallbackInterface callbacks;
	// map between sender ID and sender object
	static final Map<Long,MessageSender_Proxy> senderMap = new HashMap<Long,MessageSender_Proxy>();
	/**
	 * One permit: held from beginPendingConnection (or the first connectSender) until
	 * completePendingConnection or cancelPendingConnection releases it.
	 */
	static final Semaphore connectionSemaphore = new Semaphore(1);
	static final Mutex senderMapMutex = new Mutex();
	// Callbacks from the control connection when a reverse connection is
	// requested don't arrive in realtime (the control connection thread is
	// blocked waiting for one to come!). So before calling back the user, we
	// need to record that there is a pending connection so that sending
	// messages and/or requesting a replay is meaningful.
	static final Map<Long,PendingConnectionData> pendingConnectionMap = new HashMap<Long,PendingConnectionData>();
	static MessageReceiverImpl servant;
	static MessageAcknowledgementThread_TCP ackThread;
	static MessagingConnectionReaper reaperThread;
	
	
	// Constructor
	public MessageReceiverImpl()
	{
		super();
	}


	/**
	 * Must run before any connection arrives, since ackThread and reaperThread are used without
	 * null checks by the add/remove helpers and requestImmediateAck.
	 */
	public static void init(ConnectionCallbackInterface _callbacks, MessagingConnectionReaper _reaper)
	{
		callbacks = _callbacks;
		reaperThread = _reaper;
		servant = new MessageReceiverImpl();
		ackThread = new MessageAcknowledgementThread_TCP();
		Thread t = new Thread(ackThread,"Raldemex messaging library acknowledgement thread");
		// Daemon, so the acknowledgement thread never keeps the JVM alive on its own.
		t.setDaemon(true);
		t.start();
	}
	
	// Stops the acknowledgement thread and disconnects all connected senders.
	public static void shutdown()
	{
		// stop the acknowledgement thread
		if (ackThread!=null) 
			ackThread.stop();
		// disconnect all senders
		// 
		// This code doesn't use the sender lock, but it doesn't matter - we're shutting down the component, and should return from this function as quickly as is possible
		// Using the lock is also unlikely to be risk free now as we have two lock/refCount objects per MessageSender_Proxy
		synchronized (senderMap) {
			// Iterates under the senderMap monitor only; a disconnect() that removed entries from
			// senderMap on this thread would break the iterator.
			Iterator<Long> es = senderMap.keySet().iterator();
			while (es.hasNext()) {
				Long key = es.next();
				logger.info("MessageReceiverImpl.shutdown() - Disconnecting remote sender "+key);
				try {
					senderMap.get(key).disconnect();
				} catch (MessagingException ex) {
					logger.warn("MessageReceiverImpl.shutdown() - Caught exception while disconnecting remote sender "+key+" - "+ex.getMessage());
				}
			}
		}
	}

	/**
	 * In some cases, there may already be a connection from the remote
	 * sender. This method allows the caller to explicitly disconnect that
	 * connection.
	 *
	 * @param senderId The onething ID of the sender.
	 * @throws MessagingException If senderId specifies an unknown sender.
	 */
	public static void disconnectSender(long senderId, long connectionId, boolean isClean, String disconnectReason, boolean disconnectSender)
		throws MessagingException
	{
		MessageSender_Proxy localSender = null;
		try {
			senderMapMutex.lock();
			synchronized (senderMap) {
				localSender = senderMap.get(new Long(senderId));
				if (localSender == null) {
					String msg = "The sender was not already connected to this receiver";
					logger.warn("MessageReceiverImpl.disconnectSender() - "+msg);
					throw new MessagingException(msg);
				}
				
				// prevent changes, to avoid bad stuff happening
				localSender.incrRefCount("disconnectSender");

				// A connectionId of 0 means "whatever connection is current"; any other value must
				// match, so a stale disconnect cannot tear down a sender that has since
				// reconnected.
				if (connectionId != 0 && connectionId != localSender.connectionId)
				{
					// Every early exit after incrRefCount must balance it, or the proxy is never
					// released.
					localSender.decrRefCount("disconnectSender");
					String msg = "The sender has already re-connected to this receiver";
					logger.warn("MessageReceiverImpl.disconnectSender() - "+msg);
					throw new MessagingException(msg);
				}
	
				// to prevent various race conditions, we use m_pendingDisconnect
				// to serialize calls to this function (note senderMapMutex is
				// dropped before calling user code)
				if (localSender.m_pendingDisconnect) {
					localSender.decrRefCount("disconnectSender");
					return;
				}
				// Set under both locks so exactly one caller proceeds past this point per
				// connection; later callers return quietly.
				localSender.m_pendingDisconnect = true;
			}
		}
		finally
		{
			senderMapMutex.unlock();
		}
		
		// Runs with no locks held because it may block on the sender's own I/O.
		localSender.quiesce();

		try {
			// note: localSender will remain valid at least until object lock is released regardless of what the callback does
			senderMapMutex.lock();
			synchronized (senderMap) {
				// Removes only if the map still holds this connection; a reconnect in the meantime
				// leaves the new entry in place.
				removeSenderProxyLocked(senderId,localSender.connectionId);					
			}
			// Dropped before the user callback so that callback can call back into this class
			// without deadlocking on senderMapMutex.
			senderMapMutex.unlock();

			// This doesn't need sender lock (although it's not called with lock) - if the user calls sendMessage etc, that method will get the sender lock. 
			try {
				callbacks.senderDisconnected(localSender, localSender.getComponentIDs(), isClean, disconnectReason);
			} catch (MessagingException e) {
				String msg = "Caught unknown exception in client disconnection callback "+e;
				logger.warn("MessageReceiverImpl.disconnectSender() - "+msg);
			    logger.debug("MessageReceiverImpl.disconnectSender() - Detail:",e);
			} 
			
			// disconnect - assuming it's still connected
			if (disconnectSender) {
				// note that this can still fail (in addition to things like network problems) if the user stopped and restarted the connection/sender
				localSender.disconnect(isClean, disconnectReason);
			}

		} finally {
			// Balances the increment taken above; the proxy stays usable until this point
			// regardless of what the callback did.
			localSender.decrRefCount("disconnectSender");
		}
	}

	/**
	 * Called by a client (a message sender) to initiate a connection.
	 *
	 * @param senderId   The onething ID of that sender.
	 * @param logicalId  The logical ID passed in by the client when it was set up.
	 * @param channels    An array of message channels to which the sender wishes
	 *                    to publish.
	 * @param disconnectSlowReceiver   only used by the client
	 * @param faultTolerantReceiver   only used by the client
	 * @param faultTolerantSender If true, this is a fault tolerant connection which
	 *                     should survive client (client-to-server) connection
	 *                     failures.
	 * @param newerThan    The sequence number to replay from.
	 * @param controlCon   ControlConnection passed in by the sender. TODO: remove
	 *                     from API.
	 * @param msgCon       MessageConnection passed in by the sender. TODO: remove
	 *                     from API.
	 * @return The IDs of this receiver.
	 * @throws MessagingException If the sender is already connected or the
	 *                            connection is refused.
	 */
	public ComponentIDTuple connectSender(long senderId, long logicalId, ControlConnection controlCon, MessageConnection msgCon, byte[][] channels, ObjectHolder<Boolean> disconnectSlowReceiver, ObjectHolder<Boolean> faultTolerantReceiver, boolean faultTolerantSender, ObjectHolder<Boolean> needReplay, ObjectHolder<Long> newerThan)
		throws MessagingException
	{
		ComponentIDTuple componentIDs;
		try {
			senderMapMutex.lock();
			
			PendingConnectionData pendingConnectionData;
			synchronized (senderMap) {
				// Check the sender hasn't already connected
				if (senderMap.containsKey(senderId)) {
					String msg = "The sender is already connected to this receiver";
					logger.warn("MessageReceiverImpl.connectSender() - "+msg);
					throw new AlreadyConnectedException(senderId,msg);
				}
				pendingConnectionData = pendingConnectionMap.get(senderId);
			}
			// We alreay have an initial connection completing for this component
			// We don't know anything about whether needReplay/newerThan will be 
			// used for this second connection so assume it will match the first
			if (pendingConnectionData!=null) {
				logger.debug("MessageReceiverImpl.connectSender: id "+senderId+" (pending)");
				// return the parameters
				synchronized (pendingConnectionData) {
					needReplay.object=pendingConnectionData.needsReplay;
					newerThan.object=pendingConnectionData.newerThan;
				}

				// release the lock while waiting
				try {
					// The mutex must be released before blocking, otherwise the thread completing
					// the pending connection could never acquire it.
					senderMapMutex.unlock();
					// wait for this connection to complete
					connectionSemaphore.acquire();
				} catch (InterruptedException e) {
					logger.debug("MessageReceiverImpl.connectSender: ignoring thread interrupt");
				} finally {
					senderMapMutex.lock();
				}
				
				// look again in map
				boolean connected;
				synchronized (senderMap) {
					connected = senderMap.containsKey(senderId);
				}
				// Both branches release the permit they just acquired so the next waiter can
				// proceed.
				if (connected) {
					connectionSemaphore.release();
					return getComponentIDs();
				}
				connectionSemaphore.release();
				throw new MessagingException("Reverse connection failed - see receiver log for details");

			} 
			
			// Take the permit released by complete or cancel.
			try {
				senderMapMutex.unlock();
				connectionSemaphore.acquire();
			} catch (InterruptedException e) {
				throw new InterruptedMessagingException(e.getMessage());
			} finally {
				senderMapMutex.lock();
			}

			// Placed before the second duplicate check so racing reverse connections see this
			// entry.
			synchronized (senderMap) {
				// Create a new entry in the pending connection map.
				pendingConnectionMap.put(senderId, new PendingConnectionData(needReplay.object, newerThan.object));
			}
			logger.debug("MessageReceiverImpl.connectSender: id "+senderId+" (not already pending)");

				
			synchronized (senderMap)
			{
				// Check the sender hasn't already connected (we have the lock, and this is the 
				// check that will succeed if two reverse conns race)
				if (senderMap.containsKey(senderId)) {
					pendingConnectionMap.remove(senderId);
					connectionSemaphore.release();
					String msg = "The sender is already connected to this receiver";
					logger.warn("MessageReceiverImpl.connectSender() - "+msg);
					throw new AlreadyConnectedException(senderId,msg);
				}
				
				MessageSender_Proxy localSender = null;

				// IDs of the connecting sender
				ComponentIDTuple localIds = new ComponentIDTuple(senderId, logicalId);
	
				// Attempt to create the remote sender.
				try {
					// The proxy starts with one reference owned here, dropped in the finally
					// below; the sender map takes its own.
					localSender = new MessageSender_Proxy(controlCon, msgCon, null, localIds);
	
					String[] localChannels = new String[channels.length];
					boolean[] localDisconnectSlowReceiver = new boolean[]{ disconnectSlowReceiver.object };
					boolean[] localFaultTolerantReceiver = new boolean[]{ faultTolerantReceiver.object };
					boolean[] localNeedsReplay = new boolean[]{ needReplay.object };
					long[] localNewerThan = new long[]{ 0 };
					
					for (int i=0; i < channels.length; i++)
						localChannels[i] = new String(channels[i]); // TODO: charset?
	
					// do the callback
					MessageReceiverInterface receiver = callbacks.senderConnected(localSender, localIds, localChannels, localDisconnectSlowReceiver, localFaultTolerantReceiver, faultTolerantSender, localNeedsReplay, localNewerThan);
					// generally extract the attrs
					disconnectSlowReceiver.object = localDisconnectSlowReceiver[0];
					faultTolerantReceiver.object = localFaultTolerantReceiver[0];
					needReplay.object = localNeedsReplay[0];
					newerThan.object = localNewerThan[0]; 
	
					// if we reached here no exception was thrown
					localSender.setReceiverCallback(receiver, localNeedsReplay[0], localNewerThan[0]);
	
					// complete this connection
					completePendingConnection(senderId, localSender);
					componentIDs = getComponentIDs();
	
				} catch (MessagingException ex) {
					String msg = "Client refused connection: "+ex.getMessage();
					logger.warn("MessageReceiverImpl.connectSender() - "+msg);
					// Attempt to cancel the reverse connection.
					try {
						// Removes the pending entry and releases the semaphore so waiters are not
						// left blocked.
						cancelPendingConnection(senderId, null, null);
					} catch (MessagingException e) {
						logger.warn("MessageReceiverImpl.connectSender() - exception calling cancelPendingConnection", e);
					}
					throw new MessagingException(msg);
				} 
				finally {
					if (localSender != null) {
						// Discard the local reference. There should still be references inside the connection objects
						localSender.decrRefCount("this");
					}
				}
			}
		}
		finally {
			senderMapMutex.unlock();
		}
		
		return componentIDs;
	}


	/**
	 * Called by a remote client (a message sender) to disconnect itself
	 * from the server.
	 *
	 * @param senderId   The onething ID of that sender.
	 * @param reason       The reason for the connection failure.
	 * @throws MessagingException If the sender is not currently connected.
	 */
	public void disconnectSender(long senderId, boolean clean, byte[] reason)
		throws MessagingException
	{
		try {
			// Reason bytes are decoded with the platform default charset; connectionId 0 matches
			// any connection and disconnectSender false leaves the remote side to close itself.
			disconnectSender(senderId,0,clean,new String(reason), false);
		} catch (MessagingException ex) {
			logger.warn("MessageReceiverImpl.disconnectSender() - "+ex.getMessage());
			throw new MessagingException(ex.getMessage());
		}
	}


	/**
	 * Called by the tranport layer to return the IDs for the message receiver.
	 *
	 * @return The IDs of this receiver.
	 */
	public ComponentIDTuple getComponentIDs()
	{
		return Messaging.getComponentIDs();
	}


	// Get a reference to the receiver implementation singleton. For
	// transport layer component linkage only.
	public static MessageReceiverImpl getImplementation()
	{
		return servant;
	}
	
	// remove a sender proxy
	// This method is called on a thread blocked on some IO on the sender, with
	// its mutex. Generally it is not safe to use the main lock in this case 
	// since that could introduce a deadlock (putting stuff in the senderMap
	// can block on a mutex)
	public static boolean removeSenderProxy(long id, long connectionId)
	{
		try {
			senderMapMutex.lock();
			synchronized(senderMap) {
				return removeSenderProxyLocked(id, connectionId);
			}
		} finally {
			senderMapMutex.unlock();
		}
	}
		
	/** Find a sender. Locks the sender before returning it (so client must decRef "user")  
	 * This method will wait until any pending reverse connection for this sender completes (or fails) 
	 */ 
	public static MessageSender_Proxy getLockedSenderProxy(long id) 
	{ 
		try {
			senderMapMutex.lock();
			while (true) {
				synchronized(senderMap) {
					// wait for any reverse conns from this sender to complete 
					if (!pendingConnectionMap.containsKey(id)) break;
				}			
				// wait and try again
				try {
					senderMapMutex.unlock();
					// Polls every millisecond with the mutex released so the pending connection
					// can complete or be cancelled.
					Thread.sleep(1);
				} catch (InterruptedException ex) {
				} finally {
					senderMapMutex.lock();
				}
			}
			synchronized(senderMap) {
				MessageSender_Proxy sender = senderMap.get(new Long(id));
				// Locked while still under the map locks so the proxy cannot be removed between
				// lookup and lock.
				if (sender!=null) sender.lock();
				return sender;
			}
		} finally {
			senderMapMutex.unlock();
		}
	}
	
	/**
	 * Called by the channel reliability to request that an
	 * acknowledgement be sent immediately.
	 *
	 * @param id The onething ID of the sender to ack.
	 */
	public static void requestImmediateAck(long id, long sequenceNum)
	{
		// This is pretty harmless whatever value of sequenceNum is set to
		ackThread.immediateAck();
		
	}

	/**
	 * For use by the parent to inform the receiver that at reverse connection
	 * request is pending. This will eventually result in a call to
	 * completePendingConnection.
	 *
	 * @param id  The ID of the sender we're expecting.
	 * @param controlCon The control connection we're going to use, or null.
	 * @param msgCon The message connection we're going to use, or null.
	 * @throws MessagingException If the sender is already connected, or the
	 *                            wait for another pending connection is interrupted.
	 */
	public static void beginPendingConnection(long id, boolean needsReplay, long newerThan, ControlConnection controlCon, MessageConnection msgCon)
	throws MessagingException
	{
		logger.debug("MessageReceiverImpl.beginPendingConnection: id "+id);
		try {
			senderMapMutex.lock();

			synchronized (senderMap) {
				// Check the sender hasn't already connected
				Long key = new Long(id);
				if (senderMap.containsKey(key)) {
					String msg = "Already connected to this sender";
					logger.debug("MessageReceiverImpl.beginPendingConnection() - "+msg);
					throw new AlreadyConnectedException(id, msg); //TODO conn, state
				}
			}
			// now check if another connection is pending
			// grab lock, and don't unlock yet
			try {
				// Blocks until no other reverse connection is pending; the permit is kept and
				// released by complete or cancel.
				senderMapMutex.unlock();
				connectionSemaphore.acquire();
			} catch (InterruptedException e) {
				throw new InterruptedMessagingException(e.getMessage());
			} finally {
				senderMapMutex.lock();
			}

			// add to map
			synchronized(senderMap) {
				// register intention to connect
				pendingConnectionMap.put( new Long(id), new PendingConnectionData(needsReplay, newerThan) );
			}
			// inform connections 
			if (controlCon!=null) controlCon.setSenderPending(true);
			if (msgCon!=null) msgCon.setSenderPending(true);
		} finally {
			senderMapMutex.unlock();
		}


	}

	/**
	 * For use by the transport layer to inform the receiver that one of its
	 * reverse connection requests has been established successfully.
	 *
	 * @param senderId The onething ID of the sender we're expecting.
	 * @param localSender the sender to connect, with one reference count
	 * @throws MessagingException
	 */
	public static void completePendingConnection(long senderId, MessageSender_Proxy localSender)
	throws MessagingException
	{
		try {
			senderMapMutex.lock();
			synchronized (senderMap) {
				logger.debug("MessageReceiverImpl.completePendingConnection: id "+senderId);
				// check pending connection map

				if (!pendingConnectionMap.containsKey(senderId)) {
					String msg = "MessageReceiverImpl.completePendingConnection() - No pending connection for physical id "+senderId;
					logger.warn(msg);
					throw new MessagingException(msg);
				}

				// Unsynchronized static counter; safe only because every increment happens under
				// senderMapMutex.
				localSender.connectionId = MessageSender_Proxy.nextConnectionId++;

				// add to sender map
				addSenderProxyLocked(senderId, localSender);

				// Finally take this entry out of the pending connections map
				pendingConnectionMap.remove(senderId);

				// allow others to enter
				connectionSemaphore.release();			}
		}		finally {
			senderMapMutex.unlock();
		}
	}

	/**
	 * For use by the parent to inform the receiver that a pending connection is
	 * no longer required.
	 *
	 * @param senderId  The ID of the sender we're expecting.
	 *
	 * @throws MessagingException
	 */
	public static void cancelPendingConnection(long senderId, ControlConnection controlCon, MessageConnection msgCon)
	throws MessagingException
	{
		try {
			senderMapMutex.lock();

			synchronized (senderMap) {
				logger.debug("MessageReceiverImpl.cancelPendingConnection: id "+senderId);
				// check pending connection map

				if (!pendingConnectionMap.containsKey(senderId)) {
					String msg = "MessageReceiverImpl.completePendingConnection() - No pending connection for physical id "+senderId;
					logger.warn(msg);
					throw new MessagingException(msg);
				}

				// Take this entry out of the pending connections map
				pendingConnectionMap.remove(senderId);

				// Releases the permit without checking who took it; callers must only cancel an
				// entry they began.
				connectionSemaphore.release();
				if (controlCon!=null) controlCon.setSenderPending(false);
				if (msgCon!=null) msgCon.setSenderPending(false);
			}
		} finally {
			senderMapMutex.unlock();
		}
	}
	

	// disconnect sender and call disconnectSender_cb
	public static void disconnectSender(long id, long connectionId, boolean isClean, String disconnectReason) 
		throws MessagingException 
	{
		disconnectSender(id,connectionId,isClean,disconnectReason,true);
	}
	

	/** Add a record to the senders' map. 
	 * 
	 * PRECON: senderMapMutex must be held, senderMap lock must be held 
	 * PRECON: can't be already in it 
	 * PRECON: id must not be in pending*connection map
	 */ 
	private static void addSenderProxyLocked(long id, MessageSender_Proxy sender)
	{
		senderMap.put(new Long(id), sender);
		ackThread.addSender(id, sender);
		reaperThread.addSender(id, sender);
		// The map's reference, released in removeSenderProxyLocked.
		sender.incrRefCount("MessageReceiverImpl::senderMap");
		// set in connection about its sender, TODO: race cond?
		ControlConnection con = sender.getControlConnection("addSenderProxyLocked");
		con.setSenderProxy(sender);
		MessageConnection msgcon = sender.getMessageConnection("addSenderProxyLocked");
		msgcon.setSenderProxy(sender);
		// Connections obtained through the getters carry a reference that must be dropped here.
		con.decrRefCount("addSenderProxyLocked");
		msgcon.decrRefCount("addSenderProxyLocked");
	}

	/** Find and remove a record for a sender. 
	 * This method is called on a thread blocked on some IO on the sender, with
	 * its mutex. Generally it is not safe to use the main lock in this case 
	 * since that could introduce a deadlock
	 * 
	 * PRECON: senderMapMutex must be held, senderMap lock must be held, 
	 * POST: if found, refcount decremented, and is no longer in our record
	 */ 
	private static boolean removeSenderProxyLocked(long id, long connectionId)
	{
		MessageSender_Proxy sender = senderMap.get(new Long(id));
		if (sender != null) {
			// check it matches
			if ( sender.connectionId!=connectionId ) return false;
			// set in connection about its sender, cheap separate lock so should be safe to do this here
			ControlConnection con = sender.getControlConnection("removeSenderProxyLocked");
			con.setSenderProxy(null);
			MessageConnection msgcon = sender.getMessageConnection("removeSenderProxyLocked");
			msgcon.setSenderProxy(null);
			
			reaperThread.removeSender(id);
			ackThread.removeSender(id);
			// Drops the reference taken by addSenderProxyLocked; the entry is removed afterwards.
			sender.decrRefCount("MessageReceiverImpl::senderMap");
			senderMap.remove(new Long(id));
			con.decrRefCount("removeSenderProxyLocked");
			msgcon.decrRefCount("removeSenderProxyLocked");
			return true;
		}
		return false;
	}
	
	/**
	 * A private class (struct) used to hold data about a pending connection.
	 */
	private static class PendingConnectionData
	{
		PendingConnectionData(boolean needsReplay, long newerThan)
		{
			this.needsReplay = needsReplay;
			this.newerThan = newerThan;
		}
		/** Indicates whether the application component needs recovery (subscriber) */
		boolean needsReplay;

		/** The sequence number to replay from (subscriber only) */
		long newerThan; 
	}
}
