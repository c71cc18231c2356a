package com.raldemex.message;

import com.raldemex.util.Logger;

/**
 *	This class is fired off to disconnect a remote component 
 *	whilst we don't hold the lock. */
public class AsynchronousDisconnectorThread extends Thread {

  /**
   * At most one of m_receiver and m_sender is set by the public constructors; run() tests both for
   * null and disconnects whichever is present.
   */
  MessageReceiverInterface m_receiver;

  MessageSenderInterface m_sender;

  boolean m_clean;

  boolean m_remoteAsWell;

  String m_message;
  
  /** 
   * The connection ID to pass into the disconnect operation. 
   */
  long m_connectionId;
  
  /**
   * Shared by all instances; run() logs at info when a disconnect starts and at warn when it
   * fails.
   */
  protected static Logger logger = Logger.getLogger(AsynchronousDisconnectorThread.class);
  

 /** Constructor 
 * @param _connectionId 
 * @param receiver ...
 * @param clean ... 
 * @param message ...
 */
public AsynchronousDisconnectorThread(MessageReceiverInterface receiver, long _connectionId, 
		boolean clean, String message) {
	this( receiver, _connectionId, clean, message, false );
}

/** Constructor 
 * @param _connectionId 
 * @param receiver ...
 * @param clean ... 
 * @param message ...
 * @param remoteAsWell whether to disconnect remote end as well
 */
public AsynchronousDisconnectorThread(MessageReceiverInterface receiver, long _connectionId, 
		boolean clean, String message, boolean remoteAsWell) {
	this( _connectionId, clean, message, remoteAsWell, "Receiver" );
	m_receiver = receiver;
}

/** Constructor 
 * @param _connectionId 
 * @param sender ...
 * @param clean ...
 * @param message ...
 */
public AsynchronousDisconnectorThread(MessageSenderInterface sender, long _connectionId, boolean clean,
		String message) {
	this( sender, _connectionId, clean, message, false);
}

/** Constructor
 * @param _connectionId 
 * @param sender ... 
 * @param clean ... 
 * @param message ...
 * @param remoteAsWell whether to disconnect remote end as well
 */
public AsynchronousDisconnectorThread(MessageSenderInterface sender, long _connectionId, boolean clean,
		String message, boolean remoteAsWell) {
	this( _connectionId, clean, message, remoteAsWell, "Sender" );
	m_sender = sender;
 }

	/**
	 * Common constructor; the label "Sender" or "Receiver" only appears in the thread name. The
	 * daemon flag means a pending disconnect never keeps the JVM alive.
	 */
	public AsynchronousDisconnectorThread(long _connectionId, boolean clean, String message, 
			boolean remoteAsWell, String senderOrReceiver) {
		super("Raldemex Messaging - AsynchronousDisconnectorThread - "+senderOrReceiver+" [daemon]");
		m_connectionId = _connectionId;
		m_clean = clean;
		m_message = message;
		m_remoteAsWell = remoteAsWell;
		setDaemon( true );
	}
  
    /**
     * Method run
     *
     */
    public void run() {
     
     logger.debug("AsynchronousDisconnectorThread.run()");
     if (m_receiver != null)
     {
		// Assumes every receiver passed in is a MessageReceiver_Proxy; any other implementation
		// fails here with ClassCastException on the new thread.
		MessageReceiver_Proxy localReceiver = (MessageReceiver_Proxy)m_receiver;
		ComponentIDTuple ids = localReceiver.getComponentIDs();
		try
		{
			logger.info("AsynchronousDisconnectorThread.run() - attempting to disconnect recevier id "+ids.getPhysicalID()+": " + m_message+" ("+(m_clean?"":"not ") + "cleanly)");
			// A MessagingException is logged and swallowed, because no caller is waiting on this
			// thread to receive it.
			MessageSenderImpl.disconnectReceiver( ids.getPhysicalID(), m_connectionId, m_clean, m_message, m_remoteAsWell);
		}
		catch (MessagingException me)
		{
			logger.warn("AsynchronousDisconnectorThread.run() - failed to disconnect receiver id "+ids.getPhysicalID()+" : " + me.getMessage());
		}
     }
     
     if (m_sender != null)
     {
		// Same assumption for senders: the cast requires a MessageSender_Proxy.
		MessageSender_Proxy localSender = (MessageSender_Proxy)m_sender;
		ComponentIDTuple ids = localSender.getComponentIDs();
		try 
		{
			logger.info("AsynchronousDisconnectorThread.run() - attempting to disconnect sender id "+ids.getPhysicalID()+": " + m_message+" ("+(m_clean?"":"not ") + "cleanly)");
			MessageReceiverImpl.disconnectSender( ids.getPhysicalID(), m_connectionId, m_clean, m_message, m_remoteAsWell);
		}
		catch (MessagingException me)
		{
			logger.warn("AsynchronousDisconnectorThread.run() - failed to disconnect sender id "+ids.getPhysicalID()+" : " + me.getMessage());
		}
     }
     logger.debug("AsynchronousDisconnectorThread.run() - thread exiting");
     return;
    } // end run
	
	
  
} // end of AsynchronousDisconnectorThread
