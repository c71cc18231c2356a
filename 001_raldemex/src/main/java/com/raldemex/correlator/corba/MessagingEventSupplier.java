/*
 * Bridges messages from a SharedReceiver to a client EventConsumer: sendMessage turns each event
 * batch into client Event objects, hands them to the consumer and acknowledges the batch's last
 * sequence number to the receiver. connect attaches the supplier to the receiver while holding
 * initMutex, so sendMessage and quiesce, which first pass through that lock, cannot go on before
 * m_receiver is assigned. The object's monitor and the m_active and m_disconnecting flags let one
 * delivery run at a time; once quiesce sets m_disconnecting, later batches are acknowledged
 * without being delivered.
 */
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

/**
 * Event supplier that passes events received through a SharedReceiver
 * to a client's EventConsumer.
 */
public class MessagingEventSupplier implements EventSupplier, MessageReceiverInterface {
	/**
	 * Source of m_logicalId values; only the constructor increments it, and that is only reached
	 * through the static synchronized connect.
	 */
	private static long globalId=1;
    protected SharedReceiver m_receiver;
    private EventConsumer m_consumer;
    /**
     * Set once by quiesce and never cleared; from then on sendMessage only acknowledges.
     */
    boolean m_disconnecting;
    /**
     * True while a delivery, or a completed quiesce, holds the single operation slot.
     */
    boolean m_active;
    long m_logicalId;
    private Object initMutex = new Object();
    private static Logger logger = Logger.getLogger(MessagingEventSupplier.class);
    public static synchronized MessagingEventSupplier connect(CorrelatorManagement_TCP parent, EventConsumer consumer, ControlConnection controlCon, String[] channels, boolean disconnectSlow)
    	throws MessagingException {
    	logger.debug("MessagingEventSuppler.connect()");
        MessagingEventSupplier supplier = new MessagingEventSupplier( parent, consumer );
        // Held across SharedReceiver.connect, which may already deliver messages to this supplier;
        // those callers block here until m_receiver is set.
        synchronized(supplier.initMutex) {
        SharedReceiver receiver= SharedReceiver.connect(controlCon, supplier, channels, disconnectSlow);
        supplier.m_receiver = receiver;
        }
        logger.debug("MesssagingEventSupplier.connect() - Returning");
        return supplier;
    }

    /**
     * Create an EventSupplier.
     *
     * @param parent           Correlator management object (not used).
     * @param consumer         Client's consumer object that is receiving events.
     */
    private MessagingEventSupplier( CorrelatorManagement_TCP parent,
    		EventConsumer consumer )
    {
    	m_receiver=null;
    	m_consumer = consumer;
    	m_disconnecting = false;
    	m_active=false;
    	m_logicalId=globalId++;
    }


    /**
     * Disconnect from the correlator.
     */
    public void disconnect() throws EngineException {
    	logger.debug("MessagingEventSupplier.disconnect() - " + this);
    	disconnect(true);
    }

	/**
	 * Disconnect from the correlator.
	 * @param validConnection not used.
	 */
	public void disconnect (boolean  validConnection) throws EngineException   {
		logger.debug("MessagingEventSupplier.disconnect(boolean) - " + this);
		quiesce();
		// A second disconnect, or one after a failed connect, finds m_receiver null and returns
		// after quiescing.
		if (m_receiver == null) return;
		try {
			m_receiver.disconnectEventSupplier(this);
		} catch (MessagingException e) { throw new EngineException(e); }
		// Only reached when disconnectEventSupplier returned normally; on failure m_receiver is
		// kept and the error is rethrown as EngineException.
		m_receiver=null;
		logger.debug("MessagingEventSupplier.disconnect(boolean) - " + this + " done");
	}
	
	public void remoteDisconnect(String message) throws EngineException {
		logger.debug("MessagingEventSupplier.remoteDisconnect() - " + message);
		quiesce();
		// Consumers that are not DisconnectableEventConsumer get no notice beyond the quiesce.
		if (m_consumer instanceof DisconnectableEventConsumer)
		{
			((DisconnectableEventConsumer) m_consumer).disconnect(message);
		}
	}

    /**
     * Guarantees that we have finished pushing to our client.
     */
    private void quiesce() {
    	logger.debug("MessagingEventSupplier.quiesce()");
    	// Empty block: waits until any connect still initialising this supplier has released
    	// initMutex.
    	synchronized(initMutex) {
    	}
        synchronized (this) {
		if (m_disconnecting)
		{
			logger.debug("MessagingEventSupplier.quiesce() - already quiesced");
			return;
		}
		// Set before waiting, so batches arriving afterwards take the ack-only path in
		// sendMessage.
		m_disconnecting = true;
		waitForOperation();
		logger.debug("MessagingEventSupplier.quiesce() - Done");
        }
	}

	// only one operation can be active at a time
	// called while synchronized(this)
	private synchronized void waitForOperation() {
		logger.debug("MessagingEventSupplier.waitForOperation()");
		// wait() releases this object's monitor, letting the active delivery reach finishOperation
		// and notifyAll.
		while(m_active) {
            try {
                wait();
            } catch (InterruptedException ie) {
        		logger.debug(ie.toString() + " - " + ie.getMessage());
            }
        }
        // quiesce never calls finishOperation, so the slot stays taken after disconnection.
        m_active = true;
        logger.debug("MessagingEventSupplier.waitForOperation() - Done");
	}
	
	private synchronized void finishOperation() {
		logger.debug("MessagingEventSupplier.finishOperation()");
		m_active = false;
		notifyAll();
	}
	
	public void sendMessage(Message message, boolean requestAck) throws MessagingException {
		final boolean debugEnabled = logger.debugEnabled();
		if (debugEnabled) logger.debug("MessagingEventSupplier.sendMessage() - "+message);
		// Every other message type is dropped without an acknowledgement.
		if (message.getType() != Message.MESSAGETYPE_SEND_EVENTS) return;
		
		// quiesce() locks on initMutex then on this, so we must do the same
		synchronized(initMutex) {}
		synchronized (this) {

		// if we are marked as disconnecting, then just ack
		if (m_disconnecting) {
			// Acks the whole batch so the sender can advance even though nothing reaches the
			// consumer.
			if (m_receiver != null) {
				if (debugEnabled) logger.debug("MessagingEventSupplier.sendMessage() - Acking because we are disconnecting");
				m_receiver.sendAck(this,message.getLastSequenceNumber());
			}
			return;
		}

		try {
			waitForOperation();

			// A batch with zero events is neither delivered nor acknowledged.
			int numEvents = message.getEventSeq().getNumber();
			EventMessage[] events = message.getEventSeq().getEventMessages();
			if (debugEnabled) logger.debug("MessagingEventSupplier.sendMessage() - got "+numEvents+" events");
			if (numEvents > 0) {
				Event[] clientEvents = new Event[numEvents];
				for (int i=0; i < numEvents; ++i) {
					clientEvents[i] = new Event(events[i].getEvent());
					clientEvents[i].setChannel(events[i].getChannel());
					clientEvents[i].setTime(events[i].getTimestamp());
				}

				// Send the events to the consumer
				try {
					if (debugEnabled) logger.debug("MessagingEventSupplier.sendMessage() - Sending event to client");
					m_consumer.sendEvents(clientEvents);
				} catch (EngineException e) {
					logger.error("MessagingEventSupplier.sendMessage() - Caught unexpected exception "+e+" in EventConsumer.sendEvents() Message: " + e.getMessage());
				}
				if (debugEnabled) logger.debug("MessagingEventSupplier.sendMessage() - Trying to send ack - m_receiver="+m_receiver);
				if (m_receiver != null) {
					// Acks the last event delivered; for example a batch starting at 100 with 5
					// events acks 104.
					m_receiver.sendAck(this,message.getFirstSequenceNumber()+numEvents-1);
					if (debugEnabled)
					logger.debug("MessagingEventSupplier.sendMessage() - Done sending acks");
				}
			}
		} catch (MessagingException me) {
			// A failed acknowledgement is only logged; it does not propagate to the caller.
			logger.debug("MessagingEventSupplier.sendMessage() - Got exception while calling sendEvents",me);
		} finally {
			// Releases the slot and wakes any quiesce waiting in waitForOperation.
			finishOperation();
		}

		}
	}

	public void sendMessage(Message message) throws MessagingException {
        sendMessage (message, false);
	}
	
	public ComponentIDTuple getComponentIDs() {
		// Each supplier is identified by its own logical id with a zero first component.
		return new ComponentIDTuple(0,m_logicalId);
	}

}
