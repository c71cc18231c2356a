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
 * A message batcher takes multiple Messages and batches them.
 * <p>
 * This class works well with downstream Components that are EventDemultiplexers
 * However, it is always safe to add a MessageBatcher to other Components
 * 
 */
class MessageBatcher extends Thread implements MessageSenderInterface, MessageReceiverInterface {
	private static final Logger logger = Logger.getLogger(MessageBatcher.class);
	
	/**
	 * The maximum number of events per batch sent to the downstream component.
	 * <p>
	 * The default is 1000 events per batch, but this may be over-ridden with
	 * the system property "com.raldemex.correlator.corba.MessageBatcher.maxBatchSize".
	 */
	protected static final int maxBatchSize;
	
	/**
	 * The maximum number of events allowed to be queued for batching.  If
	 * more than this number of events is queued, attempts by clients to
	 * add further events (via sendEvents(), which calls sendMessage()), will
	 * block until enough events have been processed to allow new events to be
	 * enqueued.  Since sendEvents() is used for inter-process communication,
	 * this effectively enables flow control when the correlator is dealing with 
	 * a fast producer and a slow consumer (such as a slow TCP connection or
	 * a slow correlator-side output adapter/plugin monitor).
	 * <p>
	 * The default is 50000, but this may be over-ridden with
     * the system property "com.raldemex.correlator.corba.MessageBatcher.maxOutstandingEvents".
	 */
	protected static final int maxOutstandingEvents;
	
	static {
		maxBatchSize = Integer.getInteger(MessageBatcher.class.getName() + ".maxBatchSize", 1000);
		maxOutstandingEvents = Integer.getInteger(MessageBatcher.class.getName() + ".maxOutstandingEvents", 50000);
	}
	
	private static volatile int threadId = 1;
	
	/** Used to block the batcher thread if there is no current work to do. */
	private final Lock m_mutex = new ReentrantLock();
	/** Whether the batcher thread is currently waiting in waitCondition(). */
	private boolean m_waiting;
	/** Condition on m_mutex used to wake the batcher thread. */
	private final Condition m_condition = m_mutex.newCondition();
	/** Moving average of the time taken by m_condition.signalAll(), in seconds; updated while holding m_mutex. */
	private double m_ewmaSignalTime; 
	/** Keeps track of the number of times condition.signalAll() is called, so that we time only 1 in every 256. */
	private int m_countOfEwma;
	
	/** The number of events which have been queued but not yet sent downstream. */
	private volatile long numEventsQueued = 0;
	
	/** Used to guarantee that sends are in order. */
	private final Lock highestSentMutex = new ReentrantLock();
	/** Highest sequence number seen so far; guarded by highestSentMutex. */
	private long highestSent = 0;
    
	/**
	 * Queue which will accumulate messages to send.  The batcher thread
	 * is woken via signalCondition() when someone adds to the queue.
	 */
	private final BlockingQueue<Message> messageQueue = new ArrayBlockingQueue<>(10000,false);
	
	/** Specifies how many events to wait until a batch with less than this number
	 * of events is sent to the downstream component. */
	private final int desiredBatchSize;
	
	/** Specifies how long to wait for a desired batch size before sending
	 * a batch with less than this number of events. */
	private final long queueTimeout;
	
	private final ComponentIDTuple componentIDs;
	private final MessageReceiverInterface downstream;
	private final MessageSenderInterface upstream;
	
	private final boolean doSpin;
	
	/**
	 * Has this batcher thread finished?  Not completely safe to read or write
     * from multiple threads.
     */
    protected volatile boolean finished = false;
    
    /** Is the main thread of this batcher still running? */
    protected volatile boolean running = false;

	private final int availableProcessors = Runtime.getRuntime().availableProcessors();

    /**
     * Creates a MessageBatcher for the given upstream and downstream components.
     * 
     * @param downstream the downstream component
     * @param upstream the upstream component
     * @param desiredBatchSize the number of events per batch desired
     * @param queueTimeout how long to wait for a batch of size desiredBatchSize to
     * 				be available
     */
    public MessageBatcher(MessageReceiverInterface downstream, MessageSenderInterface upstream, int desiredBatchSize, long queueTimeout) {
    	this(downstream, upstream, desiredBatchSize, queueTimeout, false);
    }
    
    /**
     * Creates a MessageBatcher for the given upstream and downstream components.
     * 
     * @param downstream the downstream component
     * @param upstream the upstream component
     * @param desiredBatchSize the number of events per batch desired
     * @param queueTimeout how long to wait for a batch of size desiredBatchSize to
     * 				be available
     * @param doSpin (experimental) if true, this batcher will actively waste CPU time in 
     * order to improve responsiveness.
     */
    public MessageBatcher(MessageReceiverInterface downstream, MessageSenderInterface upstream, int desiredBatchSize, long queueTimeout, boolean doSpin) {
    	super("MessageBatcher for " + downstream + " (" + threadId++ + ")");
    	setDaemon(true);
    	
    	this.downstream = downstream;
    	this.upstream = upstream;
    	this.desiredBatchSize = desiredBatchSize;
    	this.queueTimeout = queueTimeout;
    	this.doSpin = doSpin;
    	
    	if (downstream != null) {
    		componentIDs = downstream.getComponentIDs();
    	} else {
    		componentIDs = null;    	
    	}
    	
    }
    
    /**
     * Tells the batching thread to stop; the actual thread termination is
     * asynchronous but will occur shortly after the call to this method
     * returns.
     * This method will not block; it interrupts any pending wait
     * of the batching thread.
     */
   public void finish() {
	   // Clears running under m_mutex so the batcher, which checks it after retaking the lock,
	   // stops; interrupt() then breaks any wait or take.
	   logger.debug("MessageBatcher.finished(): called");
	   m_mutex.lock();
	   try {
	   running = false;
	   } finally {
		   m_mutex.unlock();
	   }
	   interrupt();  // interrupt() is independent of running and mutex
   }
	
   @Override
   public void run() {
	   running = true;
	   final boolean DEBUG_ENABLED = logger.debugEnabled();
	   int queueBatchSize = 10000;
	   // Spin-sleeping is only used when there is no batching timeout to wait on and another
	   // processor can run the producers while this thread spins.
	   final boolean doSpinSleep = doSpin && queueTimeout == 0 && availableProcessors > 1;
	   AutoMutex am = new AutoMutex(m_mutex);
	   // The relative duration of the last spin loop, in seconds; it caps sleepTime growth against
	   // four times the average signal cost.
	   double sleepTimeRel=0;
    	try {
    		/*
    		 * Messages drained from the queue in a single pass.
    		 */
    		List<Message> batch = new ArrayList<>(queueBatchSize);
    		long lastSeqnum = 0;
    		
    		/**
    		 * Accumulates consecutive event messages into a single message
    		 * which is sent to the downstream component.
    		 */
    		Message eventMessage = 
    			new Message(0, new EventSeq(maxBatchSize));

    		long sleepTime=0;
    		int numReceivers=0;
    		while (running) {
    			// Implement the batching timeout to allow larger batches to form
				if (queueTimeout>0 && messageQueue.size()< desiredBatchSize) {
					try {
						if (DEBUG_ENABLED) 
							logger.debug("MessageBatcher.run(): Waiting for sleep time "+queueTimeout+" ms");
						waitCondition(queueTimeout, TimeUnit.MILLISECONDS);
					} catch (InterruptedException ie) {
						logger.debug("MessageBatcher.run(): interrupted while performing queue timeout wait - leaving thread loop");
						running = false;
						break;
					}
				}
				am.unlock();
				
    			int batchSize = queueBatchSize;
    			boolean blocked;
    			batch.clear();
    			// Fast path: a non-blocking drain; only when it returns nothing does the thread
    			// wake waiting senders and block in take(), so a busy queue never parks the
    			// batcher.
    			if(messageQueue.drainTo(batch,batchSize)==0) {
    				try {
    					// unblock anyone waiting to post something on the queue
    					synchronized(messageQueue) {
    						messageQueue.notify();
    					}
    					batch.add(messageQueue.take());
    				} catch (InterruptedException ie) {
    					logger.debug("MessageBatcher.run(): interrupted while waiting for items in the messageQueue - leaving thread loop");
    					running = false;
    					break;
    				}
    				// we have one message - try to get more, to save taking the lock in the above code
    				
    				messageQueue.drainTo(batch,batchSize-1);
    				blocked=true;
    			} else {
    				blocked=false;
    			}
    			
    			batchSize = batch.size();
    			
    			if (logger.debugEnabled()) 
    				logger.debug("MessageBatcher.run() - Got a batch of "+batchSize+" Message objects (which may contain many events)");

    			MessageReceiverInterface messageReceiver = downstream;
    			EventDemultiplexer demux = null;
    			if (messageReceiver instanceof EventDemultiplexer) {
    				demux = (EventDemultiplexer) messageReceiver;
    				int newNumReceivers = demux.getNumReceivers();
    				// check if number of receivers changed
    				if (newNumReceivers != numReceivers) {
    					// reset timing
    					sleepTime=0;
    				}
    				numReceivers = newNumReceivers;
    			}

    			boolean haveEvents = false; // whether eventMessage holds appended events

    			// Timing is only adapted after a non-blocking drain with spinning enabled;
    			// otherwise sleepTime is zeroed unless a demultiplexer currently has no receivers.
    			if (blocked || !doSpinSleep) {
    				if (demux == null || numReceivers != 0) {
    					// reset timing
    					sleepTime=0;
    				}
    				
    			} else {
    				
    				// work out the # of events to check batch size 
    				if (batch.get(0)!=null&&batch.get(batchSize-1)!=null) {
    					// Approximate event count of the drained messages, e.g. first sequence 101
    					// and last 600 gives 499; note this differs by one from the +1 counts used
    					// when sending.
    					long numEvents = batch.get(batchSize-1).getLastSequenceNumber() - batch.get(0).getFirstSequenceNumber();
    				// Too few events per batch and the spin is still cheaper than waking: double
    				// sleepTime, starting from 1 when it was 0; too many halves it.
    				if(numEvents < maxBatchSize/2 && sleepTimeRel < 4*m_ewmaSignalTime) {
    					sleepTime<<=1;
    					if ((sleepTime)==0) {
    						++sleepTime;
    					}
    				} else if (numEvents > maxBatchSize) {
    					// decrease sleep time, to balance we don't want too small a number of events
    					sleepTime>>=1;
    				}
    				}
    			}
    			
    			// This addition uses the same last-minus-first+1 count as the send paths, which
    			// later reduce numEventsQueued by it.
    			numEventsQueued += batch.get(batchSize-1).getLastSequenceNumber() - batch.get(0).getFirstSequenceNumber() + 1;
    			// A single message is forwarded unchanged, bypassing eventMessage, and the queued
    			// count is reset to zero before waking blocked senders.
    			if (batchSize==1 && batch.get(0)!=null) {
    				// Optimised shortcut where batch has only one message, latency is everything here
    				// rather than try and recycle this, we just decide to forward over directly to the component
    				// it is up to the component on the other side to be aware of the size of message.
    				Message m = batch.get(0);
    				lastSeqnum = m.getLastSequenceNumber();
    				
    				if (DEBUG_ENABLED) 
    					logger.debug("MessageBatcher.run(): sending " + m 
        					+ " with " 
        			+ ((m.getEventSeq()==null) ? "no" : m.getEventSeq().getNumber())
        			+ " events (single batch)");

    				downstream.sendMessage(m);
    				
    				// remove references to messages to be garbage collected
    				batch.set(0,null);
    				
    			numEventsQueued = 0;
    			// unblock anyone waiting to post something on the queue
    			synchronized(messageQueue) {
    				messageQueue.notify();
    			}
    			
    			} else {
    			logger.debug("MessageBatcher.run(): processing multi-message batch");
    			// Iterate over all the messages in the batch
    			long numEventsRemoved = 0;
    			for (int i=0; i < batchSize; ++i) {
    				Message m = batch.get(i);
    				if (m==null) continue;
    				
    				/*
    				 * If there were no messages already added to eventMessage
    				 * then record the current sequence numbers into it, so
    				 * they are correct when it is finally sent downstream.
    				 */
    				lastSeqnum = m.getFirstSequenceNumber()-1;
    				if (!haveEvents) {
    					eventMessage.setFirstSequenceNumber(lastSeqnum);
    					eventMessage.setLastSequenceNumber(lastSeqnum);
    				}

    				if (m.getType() == 0) {
    					boolean retry = true;

    					while (retry) {
    						retry = false;
    						// appendByReference returns false when eventMessage has no room; the
    						// loop then flushes eventMessage and retries the same message, or
    						// sends m directly if even an empty eventMessage cannot hold it.
    						if (eventMessage.appendByReference(m)) {
    							haveEvents = true;
    							if (DEBUG_ENABLED) 
    								logger.debug("MessageBatcher.run() - append succeeded, event message now contains " + eventMessage.getEventSeq().getNumber() + " events");
    						} else {
    							if (DEBUG_ENABLED) 
    								logger.debug("MessageBatcher.run() - failed to append because eventMessage is already at capacity");
    							if (haveEvents) {
    								// eventMessage is full: send it and retry appending to a fresh one
    								long numEventsInMessage = eventMessage.getLastSequenceNumber() - eventMessage.getFirstSequenceNumber()+1;
    								numEventsRemoved+=numEventsInMessage;
    								if (DEBUG_ENABLED) {
									logger.debug("MessageBatcher.run(): sending " + eventMessage 
											+ " with " 
											+ ((eventMessage.getEventSeq()==null) ? "no" :
												eventMessage.getEventSeq().getNumber())
												+ " events (message generated from queued batch)");
									}
    								downstream.sendMessage(eventMessage);
    								lastSeqnum = eventMessage.getLastSequenceNumber();
    								eventMessage = new Message(0, new EventSeq(maxBatchSize));
    								eventMessage.setFirstSequenceNumber(lastSeqnum);
    								eventMessage.setLastSequenceNumber(lastSeqnum);
    								numEventsQueued -= numEventsInMessage;
    								// unblock anyone waiting to post something on the queue
    								synchronized(messageQueue) {
    									messageQueue.notify();
    								}
    								haveEvents = false;
    								retry = true;
    								continue;
    							} else {
    								// if the event sequence is bigger than the size of an eventSeq
    								// send directly to the destination
    								long numEventsInMessage = m.getLastSequenceNumber() - m.getFirstSequenceNumber()+1;
    								numEventsRemoved+=numEventsInMessage;
    								lastSeqnum = m.getLastSequenceNumber();

    								if (DEBUG_ENABLED) {
									logger.debug("MessageBatcher.run(): sending " + m 
										+ " with " 
										+ ((m.getEventSeq()==null) ? "no" : m.getEventSeq().getNumber())
										+ " events (original message from queued batch)");
									}

    								downstream.sendMessage(m);
    								eventMessage.setFirstSequenceNumber(lastSeqnum);
    								eventMessage.setLastSequenceNumber(lastSeqnum);
    								batch.set(i,null);
    								numEventsQueued -= numEventsInMessage;
    								// unblock anyone waiting to post something on the queue
    								synchronized(messageQueue) {
    									messageQueue.notify();
    								}
    							}
    						}
    					}
    				} else { // Message type other than EVENT
    					// Pending events are sent before any non-event message so downstream sees
    					// messages in sequence order.
    					if (haveEvents) {
    						// flush the pending events first
    						long numEventsInMessage = eventMessage.getLastSequenceNumber() - eventMessage.getFirstSequenceNumber()+1;
    						numEventsRemoved+=numEventsInMessage;
    						numEventsQueued -= numEventsInMessage;
    						if (DEBUG_ENABLED) logger.debug("MessageBatcher.run(): sending non-event "+eventMessage);
    						downstream.sendMessage(eventMessage);
    						// allocate a fresh message for next events
    						eventMessage = new Message( 0, new EventSeq(maxBatchSize));
    						haveEvents = false;
    					}
    					long numEventsInMessage = m.getLastSequenceNumber() - m.getFirstSequenceNumber()+1;
    					numEventsRemoved+=numEventsInMessage;
    					lastSeqnum = m.getLastSequenceNumber();
    					if (DEBUG_ENABLED) 
    						logger.debug("MessageBatcher.run(): sending non-event  "+m);
    					downstream.sendMessage(m);
    					eventMessage.setFirstSequenceNumber(lastSeqnum);
    					eventMessage.setLastSequenceNumber(lastSeqnum);
    					batch.set(i,null);
    					numEventsQueued -= numEventsInMessage;
    					// unblock anyone waiting to post something on the queue
    					synchronized(messageQueue) {
    						messageQueue.notify();
    					}
    				}
    			}
    			if (haveEvents) {
    				long numEventsInMessage = eventMessage.getLastSequenceNumber() - eventMessage.getFirstSequenceNumber()+1;
    				numEventsRemoved+=numEventsInMessage;
    				if (DEBUG_ENABLED) {
						if (eventMessage.getEventSeq() != null) {
							logger.debug("MessageBatcher.run(): sending " + eventMessage 
							+ " with " 
							+ ((eventMessage.getEventSeq()==null) ? "no" :
							eventMessage.getEventSeq().getNumber())
							+ " events (message generated from queued batch, at end of loop)");
						}
					}
    				downstream.sendMessage(eventMessage);
					lastSeqnum = eventMessage.getLastSequenceNumber();
    				// allocate a fresh message for next events
    				eventMessage = new Message(0, new EventSeq(maxBatchSize));
    				eventMessage.setFirstSequenceNumber(lastSeqnum);
    				eventMessage.setLastSequenceNumber(lastSeqnum);
    				haveEvents = false;
    				numEventsQueued -= numEventsInMessage;
    				// unblock anyone waiting to post something on the queue
    				synchronized(messageQueue) {
    					messageQueue.notify();
    				}
    			}
    			// clear out the batch array for recycling
    			batch.clear();
    			}
    			// Spin only after a non-blocking drain; the receiver count is polled once every
    			// 65536 iterations, and a spin lasting over 2 ms halves sleepTime.
    			if (!blocked) {
    				long startTimeRel = System.nanoTime();
    				long startTime = System.currentTimeMillis();
    				/** 
    				 * Poll for updates in # of receivers while doing spin loop. 
    				 * But to be more efficient, we only do that check if doing a more significant
    				 * number of recalculations (so we don't check it every time round this outer loop.
    				 */
    				for (long k=0; k < sleepTime; ++k) {
    					if ((k&0xFFFF) == 0) {
    						if (demux != null && numReceivers != demux.getNumReceivers()) {
    							sleepTime = 0; 
    							break;
    						}
    					}
    				}
    				if (System.currentTimeMillis() - startTime > 2) {
						sleepTime>>=1;
					}
    				long endTimeRel = System.nanoTime();
    				// Nanoseconds converted to seconds, e.g. 3,000,000 ns gives 0.003.
    				sleepTimeRel = (endTimeRel-startTimeRel)*0.000000001;
    			} else {
    				sleepTimeRel=0;
    			}
    			// Retaken so the timeout wait at the top of the loop runs under m_mutex, as
    			// Condition.await requires.
    			am.lock();
    		} // end while
    		am.unlock();
    		batch = null;
    		if (messageQueue.size()==0) {
    			logger.debug("MessageBatcher.run() - Batcher thread exiting cleanly - no items remaining on queue");
    		} else {
        		logger.warn("MessageBatcher.run() - Batcher thread exiting cleanly - "+ messageQueue.size()+" items remaining on queue!");
    		}
    		finished = true;
    	} catch (InterruptedMessagingException ime) {
			logger.debug("MessageBatcher thread terminated by interrupt: ",ime);
    	} catch (MessagingException t) {
    		logger.error("MessageBatcher thread terminated with a messaging error: ",t);
    	} catch (RuntimeException t) {
    		logger.fatal("MessageBatcher thread terminated with an unexpected error: ",t);
    	} finally {
    		am.release();
    	}
    	finished = true;
    }

	public void sendMessage(Message message, boolean requestAck)
	throws MessagingException {
		synchronized (messageQueue) { 
			// if there's a lot of events queued, then sleep and be woken by MessageBatcher.run()
			try {
				// Flow control: senders block here while more than maxOutstandingEvents are
				// outstanding and are woken by the notify() calls in run().
				while(numEventsQueued > maxOutstandingEvents) {
					messageQueue.wait();
				}
			} catch (InterruptedException e) {
				logger.debug("MessageBatcher.sendMessage(): interrupted while waiting for number of events queued to drop");
				throw new InterruptedMessagingException(e);
			}
		}
		
		// acquire the highestSentMutex to guarantee we don't interleave sends
		AutoMutex am = new AutoMutex(highestSentMutex); 
		try {
		// Computed before highestSent is raised, so a message is a replay only if it starts at or
		// below an already seen sequence number.
		boolean isReplay = (message.getFirstSequenceNumber() <= highestSent);
		MessageReceiverInterface messageReceiver = downstream;
		if (messageReceiver==null) {
			// if we are shutdown then quickly exit after this point
			return;
		}
		
		if (highestSent<message.getLastSequenceNumber()) {
			highestSent=message.getLastSequenceNumber();
		}

		// Don't do a batch if it is being replayed, just send it right away.
		if (isReplay) {
			// Replays bypass the queue and go straight downstream on the caller's thread.
			am.unlock(); // happy to release mutex now
			messageReceiver.sendMessage(message);
			return;
		} else {
			am.unlock(); // unlock earlier
			// try to add to the queue here
			try {
				// put() blocks once the 10000-message queue is full, a second limit besides
				// maxOutstandingEvents.
				messageQueue.put(message);
			} catch (InterruptedException ie) {
				throw new InterruptedMessagingException("Unable to add to Message Batcher queue", ie);
			}
			signalCondition();
		}
		
		} finally {
			am.release();
		}
	}

	/** Waits on m_condition for at most the specified time interval, marking
	 *  the batcher as waiting for the duration. */
	private void waitCondition(long time, TimeUnit unit) throws InterruptedException {
           try {
	   		m_waiting=true;
	   		m_condition.await(time, unit);
           } finally {
        	   m_waiting=false;
           }
	}
	
	/** Notifies whichever thread is currently sleeping in waitCondition() so it can check 
	 * for new elements in the queue. */
	private void signalCondition() {
		// Only measure 1 in every 256, or always if not yet initialized.
		final boolean needTiming = ((m_countOfEwma & 0xFF)==0) || m_ewmaSignalTime==0;					
		long start = 0;
		
		m_mutex.lock();
		
		boolean wasWaiting = m_waiting;
		
		if (needTiming) {
			start = System.nanoTime();
		}
		try {		
			m_condition.signalAll();
		
			if (needTiming) {
				long end = System.nanoTime();
				double time=(end-start)*0.000000001;
				// Exponential moving average with weight 1/16 on the new sample, e.g. old 0.000016
				// s and new 0.000032 s give 0.000017 s.
				m_ewmaSignalTime = (m_ewmaSignalTime==0) ? time : (0.9375*m_ewmaSignalTime + 0.0625*time);
			}
			
			++m_countOfEwma;
		} finally {
			m_mutex.unlock();
		}
	}
    
	public void sendMessage(Message message)
    throws MessagingException {
    	sendMessage(message, false);
    }

    /**
     * Forwards an acknowledgement of the receipt of one or more messages
     * to the upstream component.
     * @param lastSequenceNumber The sequence number of the last message
     * 	being acknowledged
     * @param isNak true if this is a nak.
     * @param lowestToReplay the lowest sequence number to replay
     * @throws MessagingException
     */
    public void sendAck(long lastSequenceNumber, boolean isNak, long lowestToReplay) throws MessagingException {    	
    	upstream.sendAck(lastSequenceNumber, isNak, lowestToReplay);
    	if (!isNak&&logger.debugEnabled())
        		logger.debug("MessageBatcher.sendAck() - Got a ack for "+lastSequenceNumber);
     }
    
    public void sendAck(long lastSequenceNumber) throws MessagingException {
    	upstream.sendAck(lastSequenceNumber);
    }

	public void sendError(long sequenceNumber, int errorLevel, String message)
			throws MessagingException {
		upstream.sendError(sequenceNumber,errorLevel,message);
	}    
	
	public void addChannels(String[] channels) throws MessagingException {
		upstream.addChannels(channels);
	}

    public void removeAllChannels() throws MessagingException {
    	upstream.removeAllChannels();
    }

    public void removeChannels(String[] channels) throws MessagingException {
    	upstream.removeChannels(channels);
    }

    public ComponentIDTuple getComponentIDs() {
    	return componentIDs;
    }

}
