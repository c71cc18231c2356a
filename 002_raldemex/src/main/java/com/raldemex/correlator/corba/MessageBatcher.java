package com.raldemex.correlator.corba;

import com.raldemex.message.ComponentIDTuple;
import com.raldemex.message.EventDemultiplexer;
import com.raldemex.message.EventSeq;
import com.raldemex.message.InterruptedMessagingException;
import com.raldemex.message.Message;
import com.raldemex.message.MessageReceiverInterface;
import com.raldemex.message.MessageSenderInterface;
import com.raldemex.message.MessagingException;
import com.raldemex.util.Logger;
import com.raldemex.util.concurrent.AutoMutex;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A message batcher. <p>
 *
 * A thread that takes Message objects off a queue and sends them downstream
 * in batches.
 */
class MessageBatcher extends Thread
implements MessageSenderInterface, MessageReceiverInterface
{
	/** The logger. */
	private static final Logger logger = Logger.getLogger(MessageBatcher.class);
	/** Maximum batch size - 1000 unless set differently by system property. */
	protected final static int maxBatchSize = Integer.getInteger(MessageBatcher.class.getName() + ".maxBatchSize", 1000).intValue();
	/** Maximum outstanding events - 50000 unless set differently by system property. */
	protected final static int maxOutstandingEvents = Integer.getInteger(MessageBatcher.class.getName() + ".maxOutstandingEvents", 50000).intValue();
	
	private final static int DEBUG_PERIOD = 0xffff;
	
	/** A serial number used to give each MessageBatcher thread (within this JVM) its own unique ID. */
	private static volatile int threadId = 1;
	
	private final Lock m_mutex = new ReentrantLock();
	private final Condition m_condition  = m_mutex.newCondition();
	/** The number of events currently queued up inside this MessageBatcher (not counting the parent conductor). */
	private volatile long numEventsQueued = 0;	
	
	
	/** Guards access to highestSent */
	private final Lock highestSentMutex = new ReentrantLock();
	/** The highest sequence number sent or being sent. Used to figure out if we need to re-send a message. */
	private long highestSent = 0;
	
	private final BlockingQueue<Message> messageQueue;
	private final int desiredBatchSize;
	private final long queueTimeout;
	private final ComponentIDTuple componentIDs;
	private final MessageReceiverInterface downstream;
	private final MessageSenderInterface upstream;
	private final boolean doSpin;

	protected volatile boolean finished = false;
	protected volatile boolean running = false;
	private final int availableProcessors = Runtime.getRuntime().availableProcessors();
	
	/** 
	 * Constructor for a new MessageBatcher.
	 *
	 * @param downstream The MessageReceiver to pass the batched events onto.
	 * @param upstream The MessageSender to pass on ack() and error() messages to
	 * @param desiredBatchSize The size of the message queue desired before sending
	 * @param queueTimeout The time in milliseconds to wait for a message queue to fill before sending
	 * @param doSpin true to let the thread spin between batches (only used when queueTimeout is 0 and there is more than one processor), false otherwise
	 */
	public MessageBatcher(final MessageReceiverInterface downstream, final MessageSenderInterface upstream,
							final int desiredBatchSize, final long queueTimeout, final boolean doSpin)
	{
		// threadId++ on a volatile field is not atomic; it only gives each thread name a serial
		// suffix.
		super("MessageBatcher for " + downstream + " (" + (threadId++) + ")");
		this.setDaemon(true);
		// The queue has a fixed capacity of 10000 Message objects.
		this.messageQueue = new ArrayBlockingQueue<Message>(10000, false);
		this.downstream = downstream;
		this.upstream = upstream;
		this.desiredBatchSize = desiredBatchSize;
		this.queueTimeout = queueTimeout;
		this.doSpin = doSpin;
		if (downstream != null)
			this.componentIDs = downstream.getComponentIDs();
		else
			this.componentIDs = null;
	}
	/** 
	 * Constructor for a new MessageBatcher which never spins.
	 *
	 * @param downstream The MessageReceiver to pass the batched events onto.
	 * @param upstream The MessageSender to pass on ack() and error() messages to
	 * @param desiredBatchSize The size of the message queue desired before sending
	 * @param queueTimeout The time in milliseconds to wait for a message queue to fill before sending
	 */
	public MessageBatcher(final MessageReceiverInterface downstream, final MessageSenderInterface upstream,
			final int desiredBatchSize, final long queueTimeout)
	{
		this(downstream, upstream, desiredBatchSize, queueTimeout, false);
	}
	
	/** 
	 * To be called to stop the MessageBatcher thread.
	 */
	public void finish()
	{
		logger.debug("MessageBatcher.finished(): called");
		m_mutex.lock();
		try {
			running = false;
		}
		finally {
			m_mutex.unlock();
		}
		this.interrupt();
	}
	
	/**
	 * Loop, pulling Message objects off the queue and sending batched Message objects downstream.
	 */
	public void run()
	{
		running = true;
		final boolean DEBUG_ENABLED = logger.debugEnabled();

		// Batch size to grab message objects in, to be appended into the event Message.
		int queueBatchSize = 10000;
		// Spinning only makes sense with no queue timeout and a second processor to run producers
		// while this thread busy-waits.
		final boolean doSpinSleep = doSpin && queueTimeout == 0 && availableProcessors > 1;
		
		AutoMutex am = new AutoMutex(m_mutex);
		try 
		{
			List<Message> batch = new ArrayList<Message>(queueBatchSize); // Pre-allocate 
			
			long lastSeqnum = 0;
			Message eventMessage = new Message(0, new EventSeq(maxBatchSize));
	
			long sleepTime = 0; // Will be set to something more interesting when we can tell what we are talking to
			int numReceivers = 0;
			
			while (running) {
				boolean blocked = false;
				
				// With a timeout, wait for a full batch or the timeout; sendMessage() signals the
				// condition after each put, so the wait can end early.
				if (queueTimeout > 0 && messageQueue.size() < desiredBatchSize) {
					// Wait for either someone to wake us up or for the timeout to expire.
					// This works when we are signal()ed from sendMessage().
					try {
						if (DEBUG_ENABLED)
							logger.debug("MessageBatcher.run(): Waiting for sleep time " + queueTimeout + " ms");
						m_condition.await(queueTimeout, TimeUnit.MILLISECONDS);
					}
					catch (InterruptedException e) {
						logger.debug("MessageBatcher.run(): interrupted while performing queue timeout wait - leaving thread loop");
						running = false;
						break;
					}
				}
				
				// The main lock is dropped while draining and sending so that producers can signal
				// without blocking on downstream sends.
				am.unlock();
				
				int batchSize = queueBatchSize;
		
				// Clear the batch array
				batch.clear();
				
				// Try to drain the queue
				if (messageQueue.drainTo(batch, batchSize) == 0) {
					// If nothing to drain then block
					try {
						// notify in case a sender is waiting for us to empty the queue
						synchronized (messageQueue) { messageQueue.notify(); }
						// Blocking here means the queue was empty, so the loop skips the spin
						// afterwards because blocked is set.
						batch.add(messageQueue.take());
					} catch (InterruptedException e) {
						logger.debug("MessageBatcher.run(): interrupted while waiting for items in the messageQueue - leaving thread loop");
						running = false;
						break;
					} 			
							
					// drain any remaining objects in the queue
					messageQueue.drainTo(batch, batchSize - 1);
					blocked = true;
				}
				
				batchSize = batch.size();
				if (logger.debugEnabled()) {
					logger.debug("MessageBatcher.run() - Got a batch of " + batchSize + " Message objects (which may contain many events)");
				}
				
				// Get the number of receivers if it's an EventDemultiplexer and check if it's changed
				MessageReceiverInterface messageReceiver = downstream;
				EventDemultiplexer demux = null;
				if (messageReceiver instanceof EventDemultiplexer) {
					demux = ((EventDemultiplexer)messageReceiver);
					int newNumReceivers = demux.getNumReceivers();
					if (newNumReceivers != numReceivers) {
						// A change in the receiver count restarts the spin tuning from zero.
						sleepTime = 0;
					}
					numReceivers = newNumReceivers;						
				} 
				
				boolean haveEvents = false;
				// Dynamically work out how long to spin for after this batch
				if (!blocked && doSpinSleep) {
					// First, calculate how many events we processed this time
					if (batch.get(0) != null && batch.get(batchSize - 1) != null) {
						// Example: a first message starting at 101 and a last message ending at
						// 400 gives 299, which with the default max of 1000 is under half a batch,
						// so the spin doubles.
						long numEvents = batch.get(batchSize - 1).getLastSequenceNumber() - 
									     batch.get(0).getFirstSequenceNumber();
						
						// If we have processed less than half a max batch size take it to be such that
						// we have time to sleep more as clearly we're not getting very many events
						if (numEvents < maxBatchSize / 2) {
							// The spin count doubles from 1 while traffic is light and halves when
							// more than a full batch arrives; it is only reset elsewhere.
							sleepTime <<= 1;
							if (sleepTime == 0) 
								sleepTime = 1;				
						}
						// If more than one batch-worth of events has come in then we're clearly not sleeping
						// enough so reduce the sleep time
						else if (numEvents > maxBatchSize)
							sleepTime >>= 1;
					}
				} else {
					// Don't sleep, unless we have a demultiplexed MessageReceiver
					// that has no receivers yet
					if (demux == null || numReceivers != 0)
						sleepTime = 0;
				}
	
				// Update the counter of number of events currently queued in this MessageBatcher 
				numEventsQueued += batch.get(batchSize-1).getLastSequenceNumber() -
								   batch.get(0).getFirstSequenceNumber() + 1;
				
				// And the case where the queue only contained one item to be processed - send it downstream
				if (batchSize == 1 && batch.get(0) != null) {
					// A single message is forwarded as is, without being copied into the shared
					// eventMessage.
					Message m = batch.get(0);
					lastSeqnum = m.getLastSequenceNumber();
					if (DEBUG_ENABLED) logger.debug("MessageBatcher.run(): sending " + m + " with " + (m.getEventSeq() == null ? "no" : m.getEventSeq().getNumber()) + " events (single batch)");
					downstream.sendMessage(m);
					batch.set(0, null);

					// Once the message is sent the event count is reduced
					numEventsQueued = 0;
							
					// Notify the queue so any waiting senders wake up and make progress sending
					synchronized (messageQueue) {
						messageQueue.notify();
					}
				}
				else {
					logger.debug("MessageBatcher.run(): processing multi-message batch");
					
					// Total number of events removed from the queue
					long numEventsRemoved = 0;
					// We have a set of messages in the array
					for (int i=0; i<batchSize; i++) {
						Message m = batch.get(i);
						if (m == null) continue;
						
						// Try to put event Messages into a batch of maximum capacity
						lastSeqnum = m.getFirstSequenceNumber() - 1;
						if (!haveEvents) {
							// This fast-forwards the event message sequence numbers
							eventMessage.setFirstSequenceNumber(lastSeqnum);
							eventMessage.setLastSequenceNumber(lastSeqnum);
						}
						if (m.getType()==Message.MESSAGETYPE_SEND_EVENTS) {
							boolean retry = true;
							while (retry)
							{
								retry = false;
								// Append the entire set of events from m to eventMessage
								if (!eventMessage.appendByReference(m)) {
									if (DEBUG_ENABLED) logger.debug("MessageBatcher.run() - failed to append because eventMessage is already at capacity");
									if (haveEvents) {
										long numEventsInMessage = (eventMessage.getLastSequenceNumber() - eventMessage.getFirstSequenceNumber()) + 1;
										numEventsRemoved += numEventsInMessage;
										if (DEBUG_ENABLED) logger.debug("MessageBatcher.run(): sending " + eventMessage + " with " + (eventMessage.getEventSeq() == null ? "no" : eventMessage.getEventSeq().getNumber()) + " events (message generated from queued batch)");
										// current message is full, send it downstream
										downstream.sendMessage(eventMessage);
										lastSeqnum = eventMessage.getLastSequenceNumber();
										// start a new, empty eventMessage
										eventMessage = new Message(0, new EventSeq(maxBatchSize));
										// This fast-forwards the event message sequence numbers again
										eventMessage.setFirstSequenceNumber(lastSeqnum);
										eventMessage.setLastSequenceNumber(lastSeqnum);
										
										// numEventsQueued is lowered after every downstream send
										// so that senders blocked in sendMessage() can continue.
										numEventsQueued -= numEventsInMessage;
										
										// Notify the queue so any waiting senders wake up and make progress sending
										synchronized (messageQueue) { 
											messageQueue.notify();
											// This forces the MessageBatcher to retry the Message that failed to append
											// This means that although the message is too big for the first message it will go into
											// the second message.
											haveEvents = false; // the new eventMessage is empty
											retry = true; // and this means the while loop body will execute again
										}
									} else {
										// m does not fit even into an empty eventMessage, so send it on its own
										long numEventsInMessage = (m.getLastSequenceNumber() - m.getFirstSequenceNumber()) + 1;
										numEventsRemoved += numEventsInMessage;
										lastSeqnum = m.getLastSequenceNumber();
										if (DEBUG_ENABLED) logger.debug("MessageBatcher.run(): sending " + m + " with " + (m.getEventSeq() == null ? "no" : m.getEventSeq().getNumber()) + " events (original message from queued batch)");
										downstream.sendMessage(m);
										// This fast-forwards the event message sequence numbers again
										eventMessage.setFirstSequenceNumber(lastSeqnum);
										eventMessage.setLastSequenceNumber(lastSeqnum);
										
										batch.set(i, null);
										
										// Once the message is sent the queue count is reduced.
										numEventsQueued -= numEventsInMessage;
										
										// Notify the queue so any waiting senders wake up and make progress sending
										synchronized (messageQueue) { 
											messageQueue.notify();
										}
									}									
								} else {
									haveEvents = true;
									if (DEBUG_ENABLED) logger.debug("MessageBatcher.run() - append succeeded, event message now contains " + eventMessage.getEventSeq().getNumber() + " events");
								}
							}
						}
						else {
							// Pending events must go downstream before a non-event message so that
							// sequence order is kept.
							if (haveEvents) {
								// send eventMessage
								long numEventsInMessage = (eventMessage.getLastSequenceNumber() - eventMessage.getFirstSequenceNumber()) + 1;
								numEventsRemoved += numEventsInMessage;
								numEventsQueued -= numEventsInMessage;
								if (DEBUG_ENABLED) logger.debug("MessageBatcher.run(): sending non-event " + eventMessage);
								downstream.sendMessage(eventMessage);
								
								// zero the eventMessage
								eventMessage = new Message(0, new EventSeq(maxBatchSize));
									
								// need to reset this because we didn't add to it
								haveEvents = false;
							}
							// Send this non-event Message
							long numEventsInMessage = (m.getLastSequenceNumber() - m.getFirstSequenceNumber()) + 1;
							numEventsRemoved += numEventsInMessage;

							lastSeqnum = m.getLastSequenceNumber();
							if (DEBUG_ENABLED) logger.debug("MessageBatcher.run(): sending non-event  " + eventMessage);
							downstream.sendMessage(m);
							
							// This fast-forwards the event message sequence numbers
							eventMessage.setFirstSequenceNumber(lastSeqnum);
							eventMessage.setLastSequenceNumber(lastSeqnum);
							
							batch.set(i, null);
							
							// Once the message is sent the queue count is reduced
							numEventsQueued -= numEventsInMessage;
							
							// Notify the queue so any waiting senders wake up and make progress sending
							synchronized (messageQueue) { 
								messageQueue.notify();
							}
						}
					}
					
					// If we have a non-send()ed batch then send it down the pipeline
					if (haveEvents) {
						long numEventsInMessage = (eventMessage.getLastSequenceNumber() - eventMessage.getFirstSequenceNumber()) + 1;
						numEventsRemoved += numEventsInMessage;
						if (DEBUG_ENABLED && eventMessage.getEventSeq() != null) logger.debug("MessageBatcher.run(): sending " + eventMessage + " with " + (eventMessage.getEventSeq() == null ? "no" : eventMessage.getEventSeq().getNumber()) + " events (message generated from queued batch, at end of loop)");
						downstream.sendMessage(eventMessage);
						
						lastSeqnum = eventMessage.getLastSequenceNumber();
						eventMessage = new Message(0, new EventSeq(maxBatchSize));
						
						// This fast-forwards the event message sequence numbers
						eventMessage.setFirstSequenceNumber(lastSeqnum);
						eventMessage.setLastSequenceNumber(lastSeqnum);
						haveEvents = false;
						
						numEventsQueued -= numEventsInMessage;
						
						// Notify the queue so any waiting senders wake up and make progress sending
						synchronized (messageQueue) {
							messageQueue.notify();
						}
					}
					
					// Reset the array
					batch.clear();
				}
		
				// Spin to allow events to accumulate - dynamically worked out as above
				if (!blocked) {
					final long startTime = System.currentTimeMillis();
					// This is a busy loop of sleepTime iterations, not a timed sleep; the receiver
					// count is checked only once every 65536 iterations.
					for(long i = 0; i < sleepTime; ++i) {
						// Check periodically (but not every loop) to see if the number of receivers
						// has changed - if it has abort the loop
						if ((i & DEBUG_PERIOD) == 0)
							if (demux != null && (numReceivers != demux.getNumReceivers())) {
								sleepTime = 0; 
								break;
							}
					}
					// If spinning took longer than about 2ms, halve the sleep time
					if (System.currentTimeMillis() - startTime > 2) 
						sleepTime >>= 1;
				}
				// The lock is taken again before the next check of running and the timed await,
				// which needs the lock held.
				am.lock();
			}
			am.unlock();
			
			batch = null; // free up space on the heap
			if (messageQueue.size() == 0)
				logger.debug("MessageBatcher.run() - Batcher thread exiting cleanly - no items remaining on queue");
			else 
				logger.warn("MessageBatcher.run() - Batcher thread exiting cleanly - " + messageQueue.size() + " items remaining on queue!");
			finished = true;
		} catch (InterruptedMessagingException imet) {
			logger.debug("MessageBatcher thread terminated by interrupt: ", imet);
		} catch (MessagingException met) {
			logger.error("MessageBatcher thread terminated with a messaging error: ", met);
		} catch (RuntimeException t) {
			logger.fatal("MessageBatcher thread terminated with an unexpected error: ", t);
		} finally {
			// Releasing the AutoMutex covers every exit path, including breaks that leave the loop
			// with the lock unlocked.
			am.release();
		}
		// This is set even when the loop ended through an exception.
		finished = true;
	}


	/** 
	 * sendMessage() allows the batcher to act as a receiver too - appending the events to
	 * a queue which is read by the batcher thread to send the downstream Message.
	 *
	 * <p> If the Message was a replay it bypasses the queue and is sent
	 * directly downstream.
	 *
	 * <p>If too many events are outstanding then
	 * the sender blocks until there is room to send.
	 * 
	 * @param message the Message to be added to the queue
	 * @param requestAck true if the user of this MessageBatcher wants acks for what it is sending
	 */
	
	public void sendMessage(Message message, final boolean requestAck)
	throws MessagingException
	{
		// Lock around the number of events being processed because that's what we are controlling, not the
		// number of message objects.
		// Just wait inside the sendMessage() call to here. This will try to block the sender for the minimum amount of time necessary.
		synchronized (messageQueue) {
			try {
				// Back-pressure counts events rather than Message objects; the batcher thread
				// notifies on messageQueue after each downstream send.
				while (numEventsQueued > maxOutstandingEvents) 
					messageQueue.wait();
			} catch (InterruptedException ie) {
				logger.debug("MessageBatcher.sendMessage(): interrupted while waiting for number of events queued to drop");
				throw new InterruptedMessagingException(ie);
			}
		}
		
		// Are we resending something that the transport layer thinks we (the
		// client) has dropped?
		AutoMutex am = new AutoMutex(highestSentMutex);

		try
		{
			boolean isReplay;
			// A message starting at or below the highest number already seen is treated as a
			// resend.
			isReplay = message.getFirstSequenceNumber() <= highestSent;
			
			// Capture the right cookie for our downstream receiver before unlocking the synchronized block.
			MessageReceiverInterface messageReceiver = downstream;
			if (messageReceiver == null) {
				return;
			}
			if (highestSent < message.getLastSequenceNumber()) {
				highestSent = message.getLastSequenceNumber();
			}

			// Replays go straight downstream and skip the queue, so they are not held behind new
			// traffic.
			if (isReplay) {
				// Just send down this piped line directly without queuing
				am.unlock();
				messageReceiver.sendMessage(message);
			} else {
				// put it on the queue
				am.unlock();
				try {
					// put() blocks when the 10000-slot queue is full, separately from the
					// event-count limit above.
					messageQueue.put(message);
				} catch (InterruptedException ie) {
					throw new InterruptedMessagingException("Unable to add to Message Batcher queue", ie);
				}
				m_mutex.lock();
				try {
					m_condition.signalAll();
				}
				finally {
					m_mutex.unlock();
				}
			}

		}
		finally
		{
			am.release();			
		}

	}

	/** This is a pass-through implementation of sendMessage() - it will put
	 * the Message into the message queue and the main loop will group it into batches.
	 * @param message the Message to be added to the queue
	 */
	public void sendMessage(final Message message)
		throws MessagingException
	{
		sendMessage(message, false);
	}

	/** Pass the ack straight up the chain.
	 * @param lastSequenceNumber The sequence number to ack
	 * @param isNak true if the ack should be negative (i.e. don't believe they have been processed)
	 * @param lowestToReplay only required for nack messages
	 */
	public void sendAck(final long lastSequenceNumber, final boolean isNak, final long lowestToReplay)
		throws MessagingException
	{
		upstream.sendAck(lastSequenceNumber, isNak, lowestToReplay);
		if (!isNak)
			if (logger.debugEnabled())
		    	logger.debug("MessageBatcher.sendAck() - Got a ack for " + lastSequenceNumber);
	}

	/** Pass the ack straight up the chain.
	 * @param lastSequenceNumber The sequence number to ack
	 */
	public void sendAck(final long lastSequenceNumber)
		throws MessagingException
	{
		upstream.sendAck(lastSequenceNumber);
	}
	
	/** Pass the error straight up the chain.
	 * @param sequenceNumber what the other one passed in
	 * @param errorLevel what the other one passed in
	 * @param message What the other one passed in
	 */
	public void sendError(final long sequenceNumber, final int errorLevel, final String message)
		throws MessagingException 
	{
		upstream.sendError(sequenceNumber, errorLevel, message);
	}

	/** Pass the channels to add straight up the chain.
	 * @param channels What to pass up
	 */
	public void addChannels(final String[] channels)
		throws MessagingException
	{
		upstream.addChannels(channels);
	}

	/** Remove all the other end's channels
	 */
	public void removeAllChannels()
		throws MessagingException
	{
		upstream.removeAllChannels();
	}

	/** Remove the specified channels
	 * @param channels the array of channels to pass up the chain
	 */
	public void removeChannels(final String[] channels)
		throws MessagingException
	{
		upstream.removeChannels(channels);
	}

	/** @see MessageReceiverInterface#getComponentIDs()
	 * @return the IDs for this MessageBatcher - passes on those of the receiver
	 */
	public ComponentIDTuple getComponentIDs()
	{
		return componentIDs;
	}
	
	
}
