package com.raldemex.correlator.corba;

import com.raldemex.EngineException;
import com.raldemex.event.DisconnectableEventConsumer;
import com.raldemex.event.Event;
import com.raldemex.event.EventConsumer;
import com.raldemex.event.EventSupplier;
import com.raldemex.message.ComponentIDTuple;
import com.raldemex.message.EventMessage;
import com.raldemex.message.Message;
import com.raldemex.message.MessageReceiverInterface;
import com.raldemex.message.MessagingException;
import com.raldemex.transport.rpc.ControlConnection;
import com.raldemex.util.Logger;

/** An EventSupplier implementation for the Correlator when using
 * the native Raldemex messaging stuff
 */
public class MessagingEventSupplier
implements EventSupplier, MessageReceiverInterface
{

	// Source of the unique logical id given to each supplier
	private static long globalId = 1;
	
	
	/** The combined EventSupplier/MessageReceiverInterface we are
	 * using inside the Broker
	 */
	protected SharedReceiver m_receiver;

	/** The EventConsumer we are supplying to
	 */
	private EventConsumer m_consumer;

	/** Are we disconnecting right now?
	 */
	boolean m_disconnecting;

	/** Are we handling stuff right now?
	 */
	boolean m_active;
	
	/** The logical id of the thing to which we connected.
	 * this is used in EventDemultiplexer to figure out whether to
	 * send the thing to a MessageReceiver
	 */
	long m_logicalId;

	private Object initMutex = new Object();
	
	private static Logger logger = Logger.getLogger(MessagingEventSupplier.class);

	/** Create a new MessagingEventSupplier, connecting to the optional
	 * channels specified.
	 */
	public synchronized static MessagingEventSupplier connect(final CorrelatorManagement_TCP parent, final EventConsumer consumer, final ControlConnection controlCon, final String[] channels, final boolean disconnectSlow)
	throws MessagingException
	{
		logger.debug("MessagingEventSuppler.connect()");
		
		// Need to create this and all before connecting it
		MessagingEventSupplier supplier = new MessagingEventSupplier(parent, consumer);
		
		// initMutex is held until m_receiver is set; quiesce() and sendMessage() briefly take the
		// same lock, so they wait for connect() to finish.
		synchronized (supplier.initMutex) {
			SharedReceiver receiver = SharedReceiver.connect(controlCon, supplier, channels, disconnectSlow);
			supplier.m_receiver = receiver; // for disconnecting
		}
				
		logger.debug("MesssagingEventSupplier.connect() - Returning");
		return supplier;
	}

	/** Create a new, not yet connected MessagingEventSupplier for the given consumer
	 */
	private MessagingEventSupplier(final CorrelatorManagement_TCP parent, final EventConsumer consumer)
	{	
		m_receiver = null;
		m_consumer = consumer;
		m_disconnecting = false;
		m_active = false;
		// connect() is static synchronized, which serialises this increment of globalId.
		m_logicalId = globalId++;
	}

	/** Disconnect from the client
	 */
	public void disconnect()
	throws EngineException
	{
		logger.debug("MessagingEventSupplier.disconnect() - "+ this);
		disconnect(true);
	}

	
	public void disconnect(boolean validConnection)
	throws EngineException
	{
		logger.debug("MessagingEventSupplier.disconnect(boolean) - " + this);
		// quiesce() must run first so that no sendMessage() is still delivering when the receiver
		// is detached.
		quiesce();
		if (m_receiver == null) return;
		try
		{
			m_receiver.disconnectEventSupplier(this);
		}
		catch (MessagingException me)
		{
			// Pass the messaging exception wrapped up along to the next level up
			throw new EngineException(me);
		}

		// Calling disconnect again after this returns at once.
		m_receiver = null;
		logger.debug("MessagingEventSupplier.disconnect(boolean) - " + this + " done");
	}

	/** Called when the correlator is disconnecting from us.
	 */
	public void remoteDisconnect(final String message)
	throws EngineException
	{
		logger.debug("MessagingEventSupplier.remoteDisconnect() - " + message);
		quiesce();
		// Pass it on to the method which should receive it
		if (m_consumer instanceof DisconnectableEventConsumer) {
			((DisconnectableEventConsumer)m_consumer).disconnect(message);
		}
	}

	/* Marks this supplier as disconnecting and waits for the current operation to finish
	 */
	private void quiesce()
	{
		logger.debug("MessagingEventSupplier.quiesce()");
		// wait until connect() has finished initialising
		synchronized (initMutex) {
			
		}
		
		synchronized (this)
		{
		  if (m_disconnecting)
		  {
			  logger.debug("MessagingEventSupplier.quiesce() - already quiesced");
			  return;
		  }
		  m_disconnecting = true;

		  // Just wait for what we are currently doing to finish
		  waitForOperation();		  
		}
		
		logger.debug("MessagingEventSupplier.quiesce() - Done");
	}

	/** Waits until we aren't doing anything
	 */
	private synchronized void waitForOperation()
	{
		logger.debug("MessagingEventSupplier.waitForOperation()");
		while (m_active)
		{
			try
			{
				wait();
			}
			catch (InterruptedException ie)
			{
				// just log it and keep waiting
				logger.debug(ie.toString() + " - " + ie.getMessage());
			}
		}
		// Setting m_active claims the single operation slot; finishOperation() must release it.
		m_active = true;
		logger.debug("MessagingEventSupplier.waitForOperation() - Done");
	}

	/** Marks the current operation as finished and wakes any waiters
	 */
	private synchronized void finishOperation()
	{
		logger.debug("MessagingEventSupplier.finishOperation()");
		m_active = false;
		notifyAll();
	}

	/** Send a Message object on to the EventConsumer we are
	 * a representative of
	 */
	public void sendMessage(final Message message, final boolean requestAck)
	throws MessagingException
	{
		boolean debugEnabled = logger.debugEnabled();
		if (debugEnabled) logger.debug("MessagingEventSupplier.sendMessage() - " + message);
		
		// Throw away non-event messages
		if (message.getType() != 0)
		{
			return;
		}

		// wait until connect() has finished initialising
		synchronized (initMutex) {
			
		}
		
		synchronized (this)
		{
			// Ack it as the client can't disconnect
			// until we are done
			// and we are about to go away
			if (m_disconnecting)
			{				
				if (m_receiver != null)
				{
					// Record the ack
					if (debugEnabled) logger.debug("MessagingEventSupplier.sendMessage() - Acking because we are disconnecting");
					m_receiver.sendAck(this, message.getLastSequenceNumber());
				}
				return;
			}
			try
			{
				waitForOperation();

				int numEvents = message.getEventSeq().getNumber();
				
				EventMessage[] events = message.getEventSeq().getEventMessages();
				if (debugEnabled) logger.debug("MessagingEventSupplier.sendMessage() - got " + numEvents + " events");
				if (numEvents > 0)
				{
					// Run of the events, translating them to
					// generic Events
					Event[] clientEvents;
	
					clientEvents = new Event[numEvents];
	
					for (int i = 0; i < numEvents; i++)
					{
						clientEvents[i] = new Event(events[i].getEvent());
						clientEvents[i].setChannel(events[i].getChannel());
						clientEvents[i].setTime(events[i].getTimestamp());
					}
	
					try
					{
						if (debugEnabled) logger.debug("MessagingEventSupplier.sendMessage() - Sending event to client");
						m_consumer.sendEvents(clientEvents);
	
					}
					catch (EngineException ce)
					{
						// Log it and still ack the events
						logger.error("MessagingEventSupplier." + "sendMessage() - Caught unexpected exception "
										+ ce + " in EventConsumer.sendEvents() " + "Message: "
										+ ce.getMessage());
					}
					
					if (debugEnabled) logger.debug("MessagingEventSupplier.sendMessage() - Trying to send ack - m_receiver=" + m_receiver);

					if (m_receiver != null)
					{
						// Acking first + count - 1 assumes that the events carry consecutive
						// sequence numbers.
						m_receiver.sendAck(this, message.getFirstSequenceNumber() + numEvents - 1);
						if (debugEnabled) logger.debug("MessagingEventSupplier.sendMessage() - Done sending acks");
					}
					
				}

			}
			catch (MessagingException me)
			{
				logger.debug("MessagingEventSupplier.sendMessage() - Got exception while calling sendEvents", me);
			}
			finally
			{
				finishOperation();
			}
		}
	}
	
	/** Send a Message object on to the EventConsumer we are
	 * a representative of
	 * @param message the message to be sent
	 */
	public void sendMessage(final Message message)
	throws MessagingException
	{
		sendMessage(message, false);
	}

	/** @see MessageReceiverInterface#getComponentIDs()
	 */
	public ComponentIDTuple getComponentIDs()
	{
		return new ComponentIDTuple(0, m_logicalId);
	}
}
