package com.raldemex.services.event.internal;

import com.raldemex.engine.beans.interfaces.EngineClientInterface;
import com.raldemex.util.CompoundException;
import com.raldemex.util.CompoundRuntimeException;
import com.raldemex.util.Logger;

/**
 * A Thread class that manages the process of trying to reconnect the given 
 * EngineClientInterface instance with the server, as determined by its 
 * <code>isBeanConnected()</code> and <code>isAllConsumersConnected()</code> methods.
 * Each instance of this class will repeatedly try to create that connection 
 * until it succeeds or finish() is invoked.
 */
public class EngineClientConnectorThread extends Thread { 

	private static final Logger LOGGER = Logger.getLogger(EngineClientConnectorThread.class);

    /* instance members*/
    private final EngineClientInterface engineClient;
	private volatile boolean done = false;
	
    /* static members */
    private static volatile long threadId = 0;
	
	/**
	 * Creates a daemon thread for the given engine client; call start() to begin connecting.
	 * 
	 * @param engineClient EngineClientInterface
	 * @param threadNameSuffix String
	 */
	public EngineClientConnectorThread(EngineClientInterface engineClient, String threadNameSuffix) {
		// The name carries a counter shared by all instances plus the suffix, e.g.
		// "EngineClientConnectorThread[daemon]_0 - EventService"; a null suffix drops the " - "
		// part.
		super("EngineClientConnectorThread[daemon]_"+(threadId++) + ((null == threadNameSuffix) ? "" : " - "+threadNameSuffix));
		// Daemon, so a reconnect loop that never succeeds does not keep the JVM from exiting.
		super.setDaemon(true);
		if( engineClient == null ) {
	     	throw new RuntimeException("EngineClientConnectorThread.<init> - engineClient is null");
		}
		this.engineClient = engineClient;
		if( LOGGER.infoEnabled() ) LOGGER.info("EngineClientConnectorThread.<init>");
	}
	
	/**
	 * <b>NOT TO BE INVOKED EXTERNALLY</b>Repeatedly tries to get an EngineClientInterface 
	 * instance connected to the correlator until it succeeds or finish() is 
	 * invoked.
	 */
	public void run() {
		if (LOGGER.debugEnabled()) LOGGER.debug("EngineClientConnectorThread.run() - starting...");

		//this constant controls the rate at which we attempt to connect to the agent
		final int AGENT_CONNECTION_DELAY_MS = 500;
		
		int delay = AGENT_CONNECTION_DELAY_MS;
		long startTime = System.currentTimeMillis();

		boolean connected = false;
		try {
			if (Boolean.getBoolean("com.raldemex.AP_DEFECT8763_2")) {
				try {
					LOGGER.info("EngineClientConectorThread: sleeping (defect 8763)");
					Thread.sleep(100);
					LOGGER.info("EngineClientConectorThread: slept (defect 8763)");
				} catch( InterruptedException ie ) {
					//do nothing
				}
			}
		
			// Exits only once both the bean and all consumers report connected, or once finish()
			// has set done.
			while(true && done == false && connected == false) {
				if( engineClient == null ) {
					LOGGER.warn("EngineClientConnectorThread.run() - engineClient is null. Exiting connection thread.");
					return;
				}

				try {
					if( LOGGER.debugEnabled() ) LOGGER.debug("EngineClientConnectorThread.run() - About to ping server");
					engineClient.pingServer();
					if( LOGGER.debugEnabled() ) LOGGER.debug("EngineClientConnectorThread.run() - Succeeded to ping server.");
							
					boolean beanConnected = engineClient.isBeanConnected();
					boolean allConsumersConnected = engineClient.isAllConsumersConnected();                      
					if( LOGGER.debugEnabled() ) LOGGER.debug("EngineClientConnectorThread.run() - beanConnected: "+beanConnected+", allConsumersConnected: "+allConsumersConnected);
					// A successful ping is not enough on its own; both connectivity flags must be
					// true to stop retrying.
					connected = beanConnected && allConsumersConnected;   
				} catch( CompoundException ce ) {
					if( LOGGER.infoEnabled() ) {
						String msg = "EngineClientConnectorThread.run() - Failed to connect to server. Detail:" + ce.getMessage();
						LOGGER.info(msg);
					}
				}


				//done is normally set to true during shutdown
				if( done == false && connected == false ) {
					//Disconnect first and wait before the next connection attempt
					try {
						if( LOGGER.debugEnabled() ) LOGGER.debug("EngineClientConnectorThread.run() - Disconnecting engineClient before attempting to reconnect");
						// Disconnects before waiting so every attempt starts from a disconnected
						// client.
						engineClient.disconnect();

						// Fixed 500 ms between attempts with no backoff. finish() interrupts this
						// sleep; the exception is swallowed so the loop re-checks done and exits.
						sleep(delay);
					} catch( InterruptedException ie ) {
						//Do nothing
					}
				}
			}//end of while loop                 

			long totalInterval = System.currentTimeMillis() - startTime;
			if (connected) {
				if (LOGGER.debugEnabled()) LOGGER.debug("EngineClientConnectorThread.run() - Got a connection after " + totalInterval + "ms.");
			} else {
				//done is true if we are here
				if( LOGGER.debugEnabled() ) LOGGER.debug("EngineClientConnectorThread.run() - Thread has been explicitly stopped");
			}
		} catch (Throwable t) {
			LOGGER.warn("EngineClientConnectorThread.run() - Caught Throwable: " + t.getMessage());
			if( LOGGER.debugEnabled() ) LOGGER.debug("EngineClientConnectorThread.run() - Stack: ", t);
			// Any unexpected failure is logged and rethrown, which ends this thread without
			// connecting.
			throw new CompoundRuntimeException(t);
		}
	}
	
	/**
	 * This method must be called before discarding this instance. It causes 
	 * this thread to stop trying to connect and finish.
	 */
	public void finish() {
		if( LOGGER.debugEnabled() ) LOGGER.debug("EngineClientConnectorThread.finish() - called.");
		// Set before interrupt() so the woken loop sees done and stops instead of retrying; this
		// does not wait for the thread to end.
		this.done = true;
		interrupt();
	}
}
