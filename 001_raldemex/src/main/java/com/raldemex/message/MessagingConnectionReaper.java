package com.raldemex.message;

import com.raldemex.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Periodically pings every registered sender and receiver proxy, and disconnects (reaps) those
 * whose remote end no longer answers or no longer knows the connection.
 * 
 * The pings run on the reaper's own thread, one proxy after the other, outside the reaper's lock,
 * so that proxies can be added and removed while a ping is blocked on the network. */
public class MessagingConnectionReaper implements Runnable
{
	/** Time in milliseconds between two rounds of pings. */
	public final static long DEFAULT_PING_PERIOD = 5000;

	protected static final Logger logger = Logger.getLogger(MessagingConnectionReaper.class);

	private final Map<Long,MessageSender_Proxy> m_senderMap = new HashMap<Long,MessageSender_Proxy>();
	private final Map<Long,MessageReceiver_Proxy> m_receiverMap = new HashMap<Long,MessageReceiver_Proxy>();
	private volatile boolean m_running = true;
	private Thread m_thread;

	public synchronized void addSender(long id, MessageSender_Proxy sender) {
		m_senderMap.put(new Long(id), sender);
	}

	public synchronized void removeSender(long id) {
		m_senderMap.remove(new Long(id));
	}

	public synchronized void addReceiver(long id, MessageReceiver_Proxy receiver) {
		m_receiverMap.put(new Long(id), receiver);
	}

	public synchronized void removeReceiver(long id) {
		m_receiverMap.remove(new Long(id));
	}

	@Override
	public void run() {
		logger.debug("MessagingConnectionReaper.run() - thread started");
		synchronized (this) {
			m_thread = Thread.currentThread();
		}
		while (m_running) {
			synchronized (this) {
				try {
					if (m_running) wait(DEFAULT_PING_PERIOD);
				} catch (InterruptedException e) {
				}
			}
			if (!m_running) break;

			List<Map.Entry<Long,MessageSender_Proxy>> senders;
			List<Map.Entry<Long,MessageReceiver_Proxy>> receivers;
			synchronized (this) {
				// Copied under the lock so that add and remove can run while pings are in progress.
				senders = new ArrayList<Map.Entry<Long,MessageSender_Proxy>>(new HashMap<Long,MessageSender_Proxy>(m_senderMap).entrySet());
				receivers = new ArrayList<Map.Entry<Long,MessageReceiver_Proxy>>(new HashMap<Long,MessageReceiver_Proxy>(m_receiverMap).entrySet());
			}

			for (Map.Entry<Long,MessageSender_Proxy> entry : senders) {
				// A proxy removed since the copy is being disconnected already: leave it alone.
				if (m_running && isRegistered(m_senderMap, entry)) pingSender(entry.getValue());
			}
			for (Map.Entry<Long,MessageReceiver_Proxy> entry : receivers) {
				if (m_running && isRegistered(m_receiverMap, entry)) pingReceiver(entry.getValue());
			}
		}
		logger.debug("MessagingConnectionReaper.run() - thread exiting");
	}

	private synchronized <T> boolean isRegistered(Map<Long,T> map, Map.Entry<Long,T> entry) {
		return map.get(entry.getKey()) == entry.getValue();
	}

	private void pingSender(MessageSender_Proxy sender) {
		sender.lock();
		try {
			sender.pingLocked();
		} catch (InterruptedMessagingException ime) {
			logger.debug("MessagingConnectionReaper - interrupted while pinging sender " + sender.senderPhysicalId);
		} catch (MessagingException e) {
			logger.info("MessagingConnectionReaper - sender " + sender.senderPhysicalId + " did not answer a ping, disconnecting: " + e.getMessage());
			sender.asyncDisconnect(false, "Ping failed: " + e.getMessage());
		} catch (RuntimeException e) {
			logger.warn("MessagingConnectionReaper - unexpected exception pinging sender " + sender.senderPhysicalId, e);
		} finally {
			sender.unlock();
		}
	}

	private void pingReceiver(MessageReceiver_Proxy receiver) {
		receiver.lock();
		try {
			receiver.pingLocked();
		} catch (InterruptedMessagingException ime) {
			logger.debug("MessagingConnectionReaper - interrupted while pinging receiver " + receiver.receiverPhysicalId);
		} catch (DisconnectionInProgressException e) {
			// already on its way out
		} catch (MessagingException e) {
			logger.info("MessagingConnectionReaper - receiver " + receiver.receiverPhysicalId + " did not answer a ping, disconnecting: " + e.getMessage());
			receiver.asyncDisconnect(false, "Ping failed: " + e.getMessage());
		} catch (RuntimeException e) {
			logger.warn("MessagingConnectionReaper - unexpected exception pinging receiver " + receiver.receiverPhysicalId, e);
		} finally {
			receiver.unlock();
		}
	}

	/** Stops the thread; a ping in progress is interrupted. */
	public synchronized void stop() {
		m_running = false;
		notifyAll();
		if (m_thread != null) {
			m_thread.interrupt();
		}
	}
}
