package com.raldemex.correlator.corba;

import com.raldemex.message.AlreadyConnectedException;
import com.raldemex.message.ComponentIDTuple;
import com.raldemex.message.EventMultiplexer;
import com.raldemex.message.Message;
import com.raldemex.message.MessageReceiverInterface;
import com.raldemex.message.MessageSenderInterface;
import com.raldemex.message.Messaging;
import com.raldemex.message.MessagingException;
import com.raldemex.transport.rpc.ControlConnection;
import com.raldemex.util.DebugSleep;
import com.raldemex.util.Logger;
import com.raldemex.util.Mutex;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Shares one connection per remote receiver among all CorrelatorManagement_TCP clients that target
 * it; the static senderMap keys senders by the receiver's physical ID.
 */
public class SharedSender implements MessageSenderInterface
{
	/**
	 * Clients currently using this sender; when the last one is removed, disconnect() tears down
	 * the receiver connection.
	 */
	private Set<CorrelatorManagement_TCP> m_managements = new HashSet<CorrelatorManagement_TCP>();
	private EventMultiplexer m_multiplexer;
	protected MessageReceiverInterface m_serverReceiver;

	protected boolean m_disconnectSlowReceiver;

	protected boolean m_faultTolerantReceiver;

	/**
	 * Held by disconnect() across the call to disconnectSenderFromReceiver, so connect() can wait
	 * for a teardown in progress instead of spinning.
	 */
	private static Mutex remoteDisconnectsMutex;
	
	/* Map of receiver physical id to sender, so further connections to the same 
	 * receiver can share a single connection.
	 */
	private static Map<Long, SharedSender> senderMap;
	
	protected static Logger logger = Logger.getLogger(SharedSender.class);
	
	static
	{
		remoteDisconnectsMutex = new Mutex();
		senderMap = new HashMap<Long, SharedSender>();
	}
	
	public MessageReceiverInterface getRemoteReceiver()
	{	
		return m_serverReceiver;
	}
	
	public boolean getDisconnectSlowReceiver()
	{
		return m_disconnectSlowReceiver;
	}
	
	public boolean getFaultTolerantReceiver()
	{
		return m_faultTolerantReceiver;
	}
	
	/**
	 * Returns a new sender, or, when the receiver reports AlreadyConnectedException, the existing
	 * sender from senderMap with this management added to it.
	 */
	static SharedSender connect(ControlConnection controlCon, CorrelatorManagement_TCP management)
		throws MessagingException
	{
		logger.debug("SharedSender.connect()");
		
		/* We lock on senderMap so that the lookup and registration of the
		 * sender happen as an atomic operation. */
		synchronized(senderMap)
		{
			/* We may need to repeat the attempt to connect if we find that the 
			 * receiver has been disconnected just after we try to connect to it.
			 */
			int retriesRemaining = 3;
			// Each pass builds a fresh sender; only the AlreadyConnected path with the existing
			// sender missing from the map loops, at most three more times.
			while (true)
			{
				SharedSender sender = new SharedSender();
				try
				{
					// Locked so that no other thread sees the sender before its receiver,
					// multiplexer and flags are set.
					synchronized(sender)
					{
						Messaging.ConnectReceiverStatus status = new Messaging.ConnectReceiverStatus();
						
						// This can error with AlreadyConnectedException
						MessageReceiverInterface serverReceiver = Messaging.connectSenderToReceiver_TCP(controlCon, sender, null, false, status);
			
						// Replay cannot be served by a shared sender, so a receiver wanting replay
						// gets one reconnect attempt before connect() fails.
						if (status.needsReplay)
						{
							// Replay is not supported here, so disconnect and retry once.
							logger.warn("Connected to event consumer that expects replay: disconnecting...");
							try
							{
								Messaging.disconnectSenderFromReceiver(sender, serverReceiver);
							}
							catch (MessagingException ex)
							{
								logger.warn("Failed to disconnect cleanly from event consumer that expects replay (first attempt)");
								throw new MessagingException("Cannot connect to event consumer that expects replay");
							}
							logger.warn("Disconnected from event consumer that expects replay: retrying connection...");
							
							// A fresh status object, so the flags from the first attempt do not
							// leak into the second check.
							status = new Messaging.ConnectReceiverStatus();
							serverReceiver = Messaging.connectSenderToReceiver_TCP(controlCon, sender, null, false, status);
							if (status.needsReplay)
							{
								try
								{
									Messaging.disconnectSenderFromReceiver(sender, serverReceiver);
									// Ignore any errors, since we give up anyway
								}
								catch (MessagingException ex)
								{
									logger.warn("Failed to disconnect cleanly from event consumer that expects replay (second attempt)");
								}
								throw new MessagingException("Receiver still expecting replay after reconnection: giving up");
							}
						}
						
						sender.m_disconnectSlowReceiver = status.disconnectIfSlow;
						sender.m_faultTolerantReceiver = status.faultTolerant;
						// setReceiver must run before the multiplexer connect below, because it
						// creates m_multiplexer.
						sender.setReceiver(serverReceiver);
						
						sender.m_managements.add(management);
						sender.m_multiplexer.connect(management);
						// Registered last, so a sender whose setup threw is never found in the
						// map.
						senderMap.put(new Long(status.receiverIDs.getPhysicalID()), sender);
					}
						
					return sender;
				}
				catch (AlreadyConnectedException ace)
				{
					/* We retry if we cannot find the existing sender, which
					 * could happen if it is concurrently being removed from
					 * senderMap after its receiver disconnected.
					 */
					SharedSender existing = null;
					try
					{
						existing = getByPhysicalID(ace.getPhysicalID());
					}
					catch(MessagingException ex)
					{
						// Decrements on every failed lookup; three retries, then the lookup's
						// MessagingException reaches the caller.
						if (retriesRemaining-- > 0)
						{
							// We are going to retry 
							
							/* Wait for any disconnection in progress, which
							 * holds remoteDisconnectsMutex while it disconnects
							 * the sender, so we don't spin while it completes.
							 */
							remoteDisconnectsMutex.lock();
							// Locking and unlocking at once only waits for any disconnect() that
							// holds the mutex; nothing is done while it is held.
							remoteDisconnectsMutex.unlock();
							continue;
						}
						
						throw ex; 
					}
					
					logger.debug("SharedSender.connnect() - AlreadyConnected");
					
					// Locked with senderMap still held, so receiverDisconnected cannot remove this
					// sender between the lookup and the add.
					synchronized(existing)
					{
						existing.m_managements.add(management);
						existing.m_multiplexer.connect(management);			
						return existing;
					}
				}
			}
		} /* End senderMap lock */
	}
	
	/** Called when a receiver has been disconnected. */
	static void receiverDisconnected(MessageReceiverInterface receiver, boolean clean, String message)
	{
		logger.debug("SharedSender.receiverDisconnected()");
		
		SharedSender sender;
		
		ComponentIDTuple ids = receiver.getComponentIDs();
		
		logger.debug("SharedSender.receiverDisconnected() - ATTEMPTING to lock on senderMap");
		
		// Holding this lock keeps clients from connecting to this receiver
		// while its sender is being removed.
		synchronized(senderMap)
		{
			logger.debug("SharedSender.receiverDisconnected() - GOT lock on senderMap");
			try
			{
				// Removal happens under senderMap; the notification of managements is done
				// afterwards, outside that lock.
				sender = senderMap.get(ids.getPhysicalID());	
				if (null == sender)
				{
					/* The sender may already have been removed by disconnect(). */ 
					logger.debug("SharedSender.receiverDisconnected() - The receiver was already disconnected");
					return;
				}
				else if (receiver != sender.m_serverReceiver)
				{
					/* The disconnect belongs to an earlier connection. */
					logger.debug("Ignoring disconnect for a previous connection ("+receiver+"!="+sender.m_serverReceiver+")");
					return;
				}
				senderMap.remove(ids.getPhysicalID());
			}
			finally
			{
				logger.debug("SharedSender.receiverDisconnected() - RELEASING lock on senderMap");			
			}
		} /* End senderMap lock */

		logger.debug("SharedSender.receiverDisconnected() - calling sender.remoteDisconnect()...");

		// This does the actual work of disconnecting all managements.
		sender.remoteDisconnect(receiver, ids, clean, message);
		
		logger.debug("SharedSender.receiverDisconnected() - Done");
	}

	private SharedSender() 
	{
	}

	private static SharedSender getByPhysicalID(long physicalID)
		throws MessagingException
	{
		Long key = new Long(physicalID);
		
		synchronized(senderMap)
		{
			if (senderMap.containsKey(key))
			{
				return senderMap.get(key); 
			} 
		}
			
		// Thrown whenever the key is absent; connect() treats this as a possible disconnect in
		// progress and retries.
		throw new MessagingException("Internal error: Unable to find existing connection");
	}
	
	private void setReceiver(MessageReceiverInterface serverReceiver)
	{
		m_multiplexer = new EventMultiplexer(serverReceiver);
		m_serverReceiver = serverReceiver;	
	}
	
	/**
	 * Lock order here is senderMap, then this, the same as connect(), which avoids deadlock
	 * between the two.
	 */
	protected void disconnect (CorrelatorManagement_TCP management)
	{
		synchronized(this)
		{		
			m_multiplexer.disconnect(management);
			// remove from local map of managements
			m_managements.remove(management);		
		}
		
		boolean disconnectFromReceiver = false;
		
		logger.debug("SharedSender.disconnect() - ATTEMPTING to lock on senderMap");
		
		/* When we disconnect the last client on this sender we need to disconnect 
		 * the sender from the receiver and remove it from senderMap.
		 */
		synchronized(senderMap)
		{
			logger.debug("SharedSender.disconnect() - GOT lock on senderMap");			
			
			synchronized(this)
			{
				logger.debug("SharedSender.disconnect() - GOT lock on this");
				
				// Only the last client removes the map entry; a missing entry means
				// receiverDisconnected already took it.
				if (m_managements.isEmpty())
				{
					disconnectFromReceiver = true;					
	
					// No managements remain, so the sender is no longer needed

					ComponentIDTuple ids = m_serverReceiver.getComponentIDs();
					Long key = new Long(ids.getPhysicalID());
					Object removed = senderMap.remove(key);
					if (null == removed)
					{
						logger.info("SharedSender.disconnect() - failed to remove a receiver with PhysicalID " + key+ " from the senderMap - not found.");
					}
				}
				
				logger.debug("SharedSender.disconnect() - RELEASING lock on this");			
							
			}

			logger.debug("SharedSender.disconnect() - RELEASING lock on senderMap");
						
			/* We hold this lock until after disconnectSenderFromReceiver(...) has
			 * been called.
			 */ 			
			remoteDisconnectsMutex.lock();
		}
		
		try
		{
			if (disconnectFromReceiver)
			{
				/* Debug hook: optional sleep before disconnecting from the receiver. */
				try
				{
					DebugSleep.DEBUG_SLEEP("AP_D16107_2", 1000);
					logger.debug("SharedSender.disconnect() - calling Messaging.disconnectSenderFromReceiver()...");
					Messaging.disconnectSenderFromReceiver(this, m_serverReceiver);
				}
				catch (MessagingException e)
				{
					logger.warn("SharedSender.disconnect() - Caught MessagingException while calling Messaging.disconnectSenderFromReceiver(). Detail: " + e.getMessage());
				}
			}
		}
		finally
		{
			remoteDisconnectsMutex.unlock();			
		}

		logger.debug("SharedSender.disconnect() - Done");		
	}
	
	/** Called when the receiver has been disconnected; disconnects and
	 * notifies every management using this sender. */
	private void remoteDisconnect(MessageReceiverInterface receiver, ComponentIDTuple ids, boolean clean, String message)
	{
		logger.debug("SharedSender.remoteDisconnect()");
		
		CorrelatorManagement_TCP mgmt = null;

		// Takes one management at a time under the lock and notifies it with the lock released, so
		// a callback that calls back into this sender cannot deadlock.
		do
		{
			synchronized(this)
			{		
				if (m_managements.size() > 0)
				{
					Iterator<CorrelatorManagement_TCP> it = m_managements.iterator();
					mgmt = it.next();
					logger.debug("SharedSender.remoteDisconnect() - disconnecting sender id "+mgmt.getComponentIDs().getPhysicalID());
					m_multiplexer.disconnect(mgmt);
					m_managements.remove(mgmt);
				}
				else
				{
					mgmt = null;
				}
			}
			
			if (mgmt != null)
			{
				// Notify outside the lock
				mgmt.senderDisconnected(message, this);
			}
		}
		while(mgmt != null);

		logger.debug("SharedSender.remoteDisconnect() - Done");	}
	
	@Override
	public void sendAck (long sequenceNumber) throws MessagingException
	{
		sendAck(sequenceNumber, false, 0);
	}

	/** @see EventMultiplexer#sendAck(long, boolean, long)
	 * @throws MessagingException
	 */
	@Override
	public void sendAck(long sequenceNumber, boolean isNak, long lowestToReplay) throws MessagingException
	{
		m_multiplexer.sendAck(sequenceNumber, isNak, lowestToReplay);
	}
	
	@Override
	public void sendError(long sequenceNumber, int errorCode, String errorMessage) throws MessagingException
	{
		m_multiplexer.sendError(sequenceNumber, errorCode, errorMessage);
	}

	public void sendMessage(CorrelatorManagement_TCP client, Message message) throws MessagingException
	{
		sendMessage(client, message, true);
	}
	
	public void sendMessage(CorrelatorManagement_TCP client, Message message, boolean requestAck) throws MessagingException
	{
		m_multiplexer.sendMessage(client, message, requestAck);
	}

	@Override
	public void addChannels (String[] channels) throws MessagingException
	{
		logger.error("Add channels not supported in client");
	}

	@Override
	public void removeChannels (String[] channels) throws MessagingException
	{
		logger.error("Remove channels not supported in client");		
	}

	@Override
	public void removeAllChannels () throws MessagingException
	{
		logger.error("Remove all channels not supported in client");		
	}

	/**
	 * Each call yields new IDs, so two calls never return equal tuples.
	 */
	@Override
	public ComponentIDTuple getComponentIDs ()
	{
		/* Returns freshly generated IDs rather than any fixed sender IDs. */
		return new ComponentIDTuple(ComponentIDTuple.generatePhysicalID(), ComponentIDTuple.generatePhysicalID());
	}

}
