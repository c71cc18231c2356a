package com.raldemex.message;

import com.raldemex.transport.rpc.Connection;
import com.raldemex.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/** Periodically sends acks/nacks for the registered message senders.
 * 
 * The timing loop runs on a single thread; the ACKs and NAKs themselves
 * are sent on the connection thread pool. */
public class MessageAcknowledgementThread_TCP implements MessageAcknowledgementThread
{
	public final static long DEFAULT_NAK_PERIOD = 10;
	public final static long DEFAULT_ACK_PERIOD = 100;
	public final static long DEFAULT_REPEATED_NAK_PERIOD = 500; /* if a NAK for the same seqno
									 * is made then wait this 
									 * long before repeating it*/
	/**
	 * Added to the current time after waking, so that deadlines coming up shortly 
	 * are handled in the same iteration 
	 */
	private static final int SLEEP_DELTA = 3;
	protected static final Logger logger = Logger.getLogger(MessageAcknowledgementThread_TCP.class);

	private long m_nakPeriod; 
	private long m_ackPeriod;
	private long m_repeatedNakPeriod;
	private boolean m_immediateAck;

	private Map<Long,MessageSenderInterface> m_senderMap = new HashMap<Long,MessageSenderInterface>();
	private volatile boolean m_running;
	private Thread m_thread;
	
	public MessageAcknowledgementThread_TCP() {
		m_nakPeriod = DEFAULT_NAK_PERIOD;
		m_ackPeriod = DEFAULT_ACK_PERIOD;
		m_repeatedNakPeriod = DEFAULT_REPEATED_NAK_PERIOD;
		m_running = true;
	}
	
	@Override
	public synchronized void immediateAck() {
		m_immediateAck = true;
		notify();
	}
	
	@Override
	public synchronized void addSender(long id, MessageSenderInterface sender) {
		logger.debug("MessageAcknowledgementThread_TCP.addSender(" + sender + ")");
		m_senderMap.put(new Long(id), sender);
	}

	@Override
	public synchronized void removeSender(long id) {
		logger.debug("MessageAcknowledgementThread_TCP.removeSender()");
		m_senderMap.remove(new Long(id));
	}

	@Override
	public void run() {
		final boolean debugEnabled = logger.debugEnabled();
		if (debugEnabled) {
			logger.debug("MessageAcknowledgementThread_TCP.run() - thread started");
		}
		
		m_thread = Thread.currentThread();
		
		long now = System.currentTimeMillis();
		long startTime = now;
		
		long nextAckTime = now;
		long nextNakTime = now;

		long lastNakTime = now;
		
		// The nextAckTime/nextNakTime relative to startTime is of the form tick*ackPeriod (treated as a float here for purposes of this comment)
		long nextAckTick = 0;
		long nextNakTick = 0;
		
		while (m_running) {
			// this loop sort of ensures that ACK and NAK times occur at multiples of the
			// "period", as measured from startTime

			while (nextAckTime <= now) {
				// Deadlines are recomputed from startTime as tick times period, so lateness does
				// not build up; with period 100 and start 0, a wake at 350 sets the next ACK to
				// 400.
				++ nextAckTick;
				nextAckTime = startTime + (long) (nextAckTick * m_ackPeriod);
			}
			
			while (nextNakTime <= now) {
				++ nextNakTick;
				nextNakTime = startTime + (long) (nextNakTick * m_nakPeriod);
			}
			
			long waitUntil;
			if (nextAckTime < nextNakTime){
				waitUntil = nextAckTime; 
			} else {
				waitUntil = nextNakTime;
			}
			// sleep until the first ack/nak period
			synchronized (this) {
				try {
					// The wait is measured against the clock read now, not the stale now, so time
					// spent sending is taken off the sleep.
					final long timeToWait= (waitUntil - System.currentTimeMillis()); 
					if (timeToWait > 0) {
						wait(timeToWait);
					}
				} catch (InterruptedException e) {
				}
			}
			
			if (!m_running) break;
			
			/* after sleeping, add a little extra so that if any senders' deadlines are
			 * coming up abit later (eg the NAK timer is set to run quicker) then they don't have
			 * to wait for an extra iteration for another tiny sleep */
			now = System.currentTimeMillis() + SLEEP_DELTA;
			
			boolean doAck, doNak;
			
			if (m_immediateAck) {
				doAck = doNak = true;
				m_immediateAck = false;
			} else {
				doAck = (nextAckTime <= now);
				doNak = (nextNakTime <= now);
			}
				
			Collection<MessageSenderInterface> localSenders;
			
			synchronized (this) {
				if (0 == m_senderMap.size()) {
					localSenders = null;
				} else {
					// Copies the senders under the lock so that add and remove can run while ACKs
					// are in progress.
					localSenders = new ArrayList<MessageSenderInterface>(m_senderMap.values());
				}
			}
			
			if (null == localSenders) continue;

			boolean nakSent = false;
			for (final MessageSenderInterface localSenderInterface : localSenders) {
				final MessageSender_Proxy localSender = (MessageSender_Proxy) localSenderInterface;
				
				localSender.lock();
				// try says we'll unlock this even if an exception occurrs
				try {
	
					// take a snapshot of the sender's state
					final long lastAckRequest = localSender.lastAckRequest;
					final long lastNakRequest = localSender.lastNakRequest;
					final long lastLowestReplayRequest = localSender.lastLowestReplayRequest;
					final long lastSent = localSender.lastSent;
				
					/* If the sender wants to be ACKed, has no in-progress ack request
					 * (which will be the case most of the time because the ACKing incurs
					 * a network delay) and still needs to be ACKed then do so. This should
					 * ensure that the number of outstanding ACK tasks doesn't grow if a
					 * network connection gets slow */
					if (doAck &&
					    lastAckRequest > localSender.lastAckSent &&
					    !localSender.m_acking) {
					
						// Set while still holding the sender lock so that a later pass will not
						// queue a second ACK before this one finishes.
						localSender.m_acking = true;
						Connection.threadPool.execute(new Runnable() { 
							@Override
							public void run() {
								try {
									if (debugEnabled) logger.debug("MessageAcknowledgementThread_TCP.run() - Sending ACK for seqno "+lastAckRequest+" to id "+localSender.senderPhysicalId);
	
									// The task runs later on a pool thread and takes the sender
									// lock again itself.
									localSender.lock();
									localSender.sendAckLocked(
										lastAckRequest, 
										false, 0L);
									localSender.lastAckSent = lastAckRequest;
	
									if (debugEnabled) logger.debug("MessageAcknowledgementThread_TCP.run() - Done");
								} catch (MessagingException ex) {
									logger.debug("MessageAcknowledgementThread_TCP.run() - Caught exception sending ACK to "+localSender.senderPhysicalId+": "+ex.getMessage());
								} finally {
									localSender.unlock();
									localSender.m_acking = false;
								} 
							}
						});
					}
					
					/* The NAK check is reasonably similar to the ACK proc above, although there are
					 * some differences. This ensures that missing sequence numbers are replayed in
					 * good time. */
					if (doNak && 
					    (lastNakRequest > localSender.lastNakSent || (now - lastNakTime > m_repeatedNakPeriod)) && 
					    lastNakRequest > lastSent &&  /* don't NAK when sender is already ACK/NAK-ing */
					    !localSender.m_acking
						) {
						// lastNakTime is shared by all senders, so it is restarted only after
						// the pass over every sender.
						nakSent = true;
						localSender.m_acking = true;
						Connection.threadPool.execute(new Runnable() { 
							@Override
							public void run() {
								try {
									if (debugEnabled) logger.debug("MessageAcknowledgementThread_TCP.run() - Sending NAK for seqno "+lastNakRequest+" to id "+localSender.senderPhysicalId);
	
									localSender.lock();
									
									localSender.m_acking = true;
									
									localSender.sendAckLocked(
										lastNakRequest, 
										true, lastLowestReplayRequest);
									// do this after sending the NAK in case of exception
									localSender.lastNakSent = lastNakRequest; 
	
									if (debugEnabled) logger.debug("MessageAcknowledgementThread_TCP.run() - Done");
								} catch (MessagingException ex) {
									// not debug() since it's a bit more exceptional than ACKs and a bit 
									// more important to users
									logger.warn("MessageAcknowledgementThread_TCP.run() - Caught exception sending NAK to "+localSender.senderPhysicalId+": "+ex.getMessage());
								} finally {
									localSender.unlock();
									localSender.m_acking = false;
								} 
							}
						});
					}
				} finally {
					// Released before the pool tasks take the lock themselves.
					localSender.unlock();
				}
			}
			if (nakSent) lastNakTime = now;
		} // end top level while loop
		if (debugEnabled) logger.debug("MessageAcknowledgementThread_TCP.run() - thread exiting");
	}
	
	@Override
	public synchronized void stop() {
		m_running = false;
		if (m_thread != null) {
			// Interrupts the wait so the thread exits without waiting out its current sleep.
			m_thread.interrupt();
		}
	}
}
