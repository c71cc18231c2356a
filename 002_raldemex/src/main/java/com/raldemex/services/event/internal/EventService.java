package com.raldemex.services.event.internal;

import com.raldemex.EngineException;
import com.raldemex.engine.beans.EngineClientBean;
import com.raldemex.engine.beans.interfaces.EngineClientInterface;
import com.raldemex.event.Event;
import com.raldemex.services.event.IEventService;
import com.raldemex.services.event.IEventServiceChannel;
import com.raldemex.util.CompoundException;
import com.raldemex.util.CompoundRuntimeException;
import com.raldemex.util.Logger;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * This service facilitates interaction with an Raldemex engine.  
 * It as an implementation of the interface {@link IEventService}.
 * <p>
 * This implementation uses a single underlying EngineClientInterface whose 
 * connection and reconnection is managed by an EngineClientConnectorThread.
 * <p>
 * Once an instance of <code>EventService</code> is created, channels can be added 
 * to determine which receivers will be used to receive incoming Raldemex events. 
 * 
 * @see IEventService
 * @see IEventServiceChannel
 * @see EngineClientInterface
*/
public class EventService implements IEventService {

	/** Suffix used for this object in the name of the EngineClientConnectorThread instances used for connection management. */
	static final String EVENT_SERVICE_CONNECTOR_THREAD_SUFFIX = "EventService";
	
	
    // LOGGING
    private static final Logger LOGGER = Logger.getLogger(EventService.class);
    /**
     * Comma, space and tab all separate names, so "b,a a" and "a, b" give the same set {a, b} and
     * the same key "a, b".
     */
    static final String CHANNEL_NAME_TOKENIZER_DELIMITERS = ", \t";

	
	/* ---------- Member variables ---------- */
	/** indicates whether this instance has been destroyed */
	boolean destroyed = true;
	/** default  setting for the disconnectIfSlow property that is to be applied to new channels as they are created*/
	boolean disconnectIfSlow = false;
	/** map of channels for this service */
	final SortedMap<String, IEventServiceChannel> channelsMap = new TreeMap<String, IEventServiceChannel>();
	
	/**
	 * Set to null by destroy(); code running after shutdown must copy it or check for null.
	 */
	EngineClientInterface engineClient;
	EngineClientConnectorThread connectorThread;	
	/**
	 * Static, so connector restarts and shutdowns of every EventService instance in the JVM are
	 * serialised on this one lock.
	 */
	private static Object connectorThreadLock = new Object();
	PropertyChangeListener engineClientConnectedPropertyChangeListener;


    /**
     * Instantiate a new instance of this <code>EventService</code> 
     * connecting to localhost on the default port.
     * 
     * @see EventService(String, int)
     */
    public EventService() {
    	this("localhost", EngineClientInterface.DEFAULT_PORT, "Event Service Engine Client");
    }
	
    /**
     * Instantiate a new instance of this <code>EventService</code> 
     * configured with the given host and port.
     * 
     * @param socket_hostname hostname property for the EngineClientInterface bean to be created.
     * @param socket_port the port property for the EngineClientInterface bean to be created.
     * 
     * @see EventService(String, int, String)
     */
	public EventService(String socket_hostname, int socket_port) {
		this(socket_hostname, socket_port, "Event Service Engine Client");
	}
	
    /**
     * Instantiate a new instance of this <code>EventService</code> 
     * configured with the given host, port and processName.
     * 
     * @param socket_hostname hostname property for the EngineClientInterface bean to be created.
     * @param socket_port the port property for the EngineClientInterface bean to be created.
     * @param processName the value for the processName property for the EngineClientInterface bean to be created.
     */
	public EventService(String socket_hostname, int socket_port, String processName) {
		// These checks run only with assertions enabled.
		assert (null != socket_hostname) : 
			"socket_hostname parameter must be non-null";
		assert (0 < socket_port) : 
			"socket_port parameter must be > 0";  
		
		EngineClientInterface client = new EngineClientBean();
		try {
			client.setHost(socket_hostname);
			client.setPort(socket_port);
			client.setProcessName(processName);
		} catch (CompoundException ce) { 
			// With assertions enabled this always fails, reporting the root cause; without them
			// the exception is ignored and init() still runs.
			assert (null == ce) : ce.getRootCause().getMessage();
			// shouldn't happen...
		}
		init(client);
	}
	
	/**
	 * Create an <code>EventService</code> instance that uses the given
	 * EngineClientInterface to connect to the server.
	 * <p>
	 * A listener for the connectivity properties of the engineClient is 
	 * registered to handle reconnection.
	 * 
	 * @param engineClient The EngineClientInterface that is to be used 
	 * for the connection to the server.
	 * 
	 */
	public EventService(EngineClientInterface engineClient) {
		assert (null != engineClient) : "engineClient parameter must be non-null";

		init(engineClient);
	}
	
	 /**
	 * Common initialisation method.
	 */
	void init(EngineClientInterface engineClient) {
		if (LOGGER.debugEnabled()) LOGGER.debug("EventService.init() - initialising new instance.");
		// Must be assigned before the listener is created, because the listener's constructor
		// reads this client's connectivity.
		this.engineClient=engineClient;
		
		// create listener that handles changes to the beanConnected and allConsumersConnected properties
		engineClientConnectedPropertyChangeListener = new ConnectivityChangeListener();
		this.engineClient.addPropertyChangeListener("beanConnected", engineClientConnectedPropertyChangeListener);
		this.engineClient.addPropertyChangeListener("allConsumersConnected", engineClientConnectedPropertyChangeListener);
		
		// Until this point destroyed is true, so connectivity changes fired during registration
		// are ignored by the listener.
		destroyed = false;
		
		// start connection management
		if( LOGGER.debugEnabled() ) LOGGER.debug("EventService.init() - creating and starting new connector thread...");
		// The first connector thread; later ones are created by the listener after a loss of
		// connectivity.
		connectorThread = new EngineClientConnectorThread(this.engineClient, EVENT_SERVICE_CONNECTOR_THREAD_SUFFIX);
		connectorThread.start();

	if( LOGGER.debugEnabled() ) LOGGER.debug("EventService.init() - done.");
	}
	
	/**
	 * Handles connectivity change by restarting the connector thread.
	 *
	 */
    class ConnectivityChangeListener implements PropertyChangeListener {
    	/** remembers the previous total connectivity */
		private boolean previousTotalConnectivity;

		ConnectivityChangeListener() {
			// Seeded from the current state so that the first drop from a fully connected state
			// triggers a reconnect.
			this.previousTotalConnectivity = engineClient.isBeanConnected() && engineClient.isAllConsumersConnected(); 
    		LOGGER.debug("EventService$ConnectivityChangeListener.<init>() - initial value of previousTotalConnectivity: "+this.previousTotalConnectivity);
    	}
    	
		public void propertyChange(PropertyChangeEvent evt) {
			try {
				String evtName = evt.getPropertyName();
				
				if("beanConnected" == evtName ||
				   "allConsumersConnected" == evtName) {
					// Local copy because destroy() sets engineClient to null.
					EngineClientInterface ecb = engineClient; 
           		
					if(ecb != null && isDestroyed() == false) {
						boolean currentTotalConnectivity = ecb.isBeanConnected() && ecb.isAllConsumersConnected();

						// if the previous total connectivity was true and the current connectivity is now false - re-request
						// connection via the connector thread - for example a correlator restart
						boolean reconnectionRequired = (true == this.previousTotalConnectivity && false == currentTotalConnectivity);
						// Updated on every change so only a true-to-false transition restarts the
						// connector; false-to-false and false-to-true do nothing.
						this.previousTotalConnectivity = currentTotalConnectivity;
						
						if (reconnectionRequired) {
							LOGGER.debug("EventService$ConnectivityChangeListener.propertyChange() - TotalConnectivity has changed from TRUE to FALSE");
							manageConnectorThread();
						}
					} else {
						LOGGER.debug("EventService$ConnectivityChangeListener.propertyChange() - ignoring connectivity change because EventService has been destroyed.");
					}
				} else {
					//ignore
					return;
				}
			} catch( Throwable t ) {
				LOGGER.error("EventService$ConnectivityChangeListener.propertyChange() - Caught Throwable", t);
				// Logged, then rethrown wrapped to whoever fired the property change.
				throw new CompoundRuntimeException(t);
			} 
		}
		
		/**
		 * Cull any existing thread and create a fresh one
		 * but only if the service has not been destroyed.
		 */
		private void manageConnectorThread() {
			// Shared with destroy(). destroy() sets destroyed before taking the lock, so a restart
			// either runs first (and destroy() then finishes the new thread) or runs after and
			// starts none.
			synchronized(connectorThreadLock) {
				//Kill existing thread if it exists already
				if(EventService.this.connectorThread!=null) {
					LOGGER.info("EventService$ConnectivityChangeListener.manageConnectorThread() - killing existing connector thread");
					// finish() only signals the old thread and interrupts its sleep; it may still
					// be running when its replacement starts.
					EventService.this.connectorThread.finish();
					EventService.this.connectorThread = null;
				}
				
				//Start new thread
				if(EventService.this.destroyed == false) {
					LOGGER.info("EventService$ConnectivityChangeListener.manageConnectorThread() - starting new connector thread");
					EventService.this.connectorThread = new EngineClientConnectorThread(engineClient, EVENT_SERVICE_CONNECTOR_THREAD_SUFFIX);
					EventService.this.connectorThread.start();
				}
			}
		}
	}
	
	/**
	 * Get the EngineClientInterface associated with this EventService.
	 * 
	 * @return The EngineClientInterface associated with this service.
	 */
	public EngineClientInterface getEngineClient() {
		return this.engineClient;
	}


	/**
	 * Adds a channel to this IEventService, or returns the existing channel 
	 * for an equivalent set of channel names.
	 * 
	 * @param channelName The channel(s) that this channel will receive events for. 
	 * 		May be a single channel or a list of comma-separated channels. Null is not permitted.
	 * @param channelConfig The configuration for this channel. May be null for defaults.
	 * @return IEventServiceChannel The channel that was added.
	 * @throws CompoundRuntimeException If this service has been destroyed or channelName is null.
	 */
	public IEventServiceChannel addChannel(String channelName, Map<String, Object> channelConfig)  {
		if (destroyed) {
			String msg = "This EventService has already been shutdown and cannot be used.";
			LOGGER.warn("EventService.addChannel() - "+msg);
			throw new CompoundRuntimeException(msg);
		}
		if (null == channelName) {
			LOGGER.warn("EventService.addChannel() - argument 'channelName' has null value.");
			throw new CompoundRuntimeException("EventService.addChannel() - argument 'channelName' has null value.");
		}
		
		// strip out duplicate and tokenize and alphabetically sort resultant channel names
		SortedSet<String> channelNamesSet = tokenizeToSortedSet(channelName, EventService.CHANNEL_NAME_TOKENIZER_DELIMITERS);
		
		// create key that will uniquely distinguish 'equivalent' channel names, regardless of how they are specified.
		String channelNameKey = this.setToString(channelNamesSet);

		IEventServiceChannel channel = null;
		// Lookup and insert share one lock so concurrent callers with equivalent names, e.g. "b,a"
		// and "a b a", receive the same channel.
		synchronized (this.channelsMap) {
			channel = this.channelsMap.get(channelNameKey);
			if (null != channel) {
				if( LOGGER.debugEnabled() ) LOGGER.debug("EventService.addChannel() - found existing EventServiceChannel - returning that. ChannelName: \"" + channelNameKey + "\"");
				return channel;
			}
			// Takes the current disconnectIfSlow value; later calls to setDisconnectIfSlow do not
			// change this channel.
			channel = new EventServiceChannel(this, channelNamesSet, channelConfig, this.disconnectIfSlow);
			this.channelsMap.put(channelNameKey, channel);
		}
		
		// Runs outside the map lock. A failed connectNow() is only logged; the connector thread
		// keeps retrying.
		if( this.engineClient.isBeanConnected() == false || engineClient.isAllConsumersConnected() == false ) {
			if( LOGGER.debugEnabled() ) LOGGER.debug("EventService.addChannel() - Added new EventServiceChannel, requesting connection now... ChannelName: \""+channelNameKey+"\"");
			try {
				// to retry immediately
				this.engineClient.connectNow();
			} catch (CompoundException e) {
				if( LOGGER.warnEnabled() ) LOGGER.warn("EventService.addChannel() - Failed to initiate connection. ChannelName: \""+channelNameKey+"\", Detail: "+e.getMessage());
				// do nothing as the connector should try again...
			} 
		}
		
		return(channel); 
	}
	
	
	/**
	 * Get the currently open channel with the given channel name.
	 * 
	 * @param channelName The channel name.
	 * @return the matching channel, or null if none is found.
	 */
	public IEventServiceChannel getChannel(String channelName) {
		if (destroyed) {
			String msg = "This EventService has already been shutdown and cannot be used.";
			LOGGER.warn("EventService.getChannel() - "+msg);
			throw new CompoundRuntimeException(msg);
		}
		// Unlike addChannel, a null name here returns null instead of throwing.
		if (null == channelName) {
			LOGGER.warn("EventService.getChannel() - argument 'channelName' has null value. Returning null (no) channel.");
			return null;
		}
		
		// strip out duplicates, tokenize and alphabetically sort resultant channel names
		SortedSet<String> channelNamesSet = tokenizeToSortedSet(channelName, EventService.CHANNEL_NAME_TOKENIZER_DELIMITERS);
		
		// create key that will uniquely distinguish 'equivalent' channel names, regardless of how they are specified.
		String channelNameKey = this.setToString(channelNamesSet);
		return this.channelsMap.get(channelNameKey);		
	}

	/**
	 * Removes a channel from this IEventService. This method removes and destroys the channel with the given channelName.
	 * Has no effect if no such channel exists or channelName is null.
	 * 
	 * @param channelName The channel(s) that the channel to be removed receives events for. 
	 * 		May be a single channel or a list of comma-separated channels.
	 */
	public void removeChannel(String channelName) {
		if (destroyed) {
			String msg = "This EventService has already been shutdown and cannot be used.";
			LOGGER.warn("EventService.removeChannel() - "+msg);
			throw new CompoundRuntimeException(msg);
		}
		
		if (null == channelName) {
			LOGGER.warn("EventService.removeChannel() - argument 'channelName' has null value. No channels will be removed.");
			return;
		}

		// strip out duplicates and tokenize and alphabetically sort resultant channel names
		SortedSet<String> channelNamesSet = tokenizeToSortedSet(channelName, EventService.CHANNEL_NAME_TOKENIZER_DELIMITERS);
		
		// create key that will uniquely distinguish 'equivalent' channel names, regardless of how they are specified.
		String channelNameKey = this.setToString(channelNamesSet);

		synchronized (this.channelsMap) {
			// Removed and destroyed under the map lock, so addChannel cannot return this channel
			// while it is being shut down.
			IEventServiceChannel channel = this.channelsMap.remove(channelNameKey);
			if ( null != channel ) {
				if (LOGGER.debugEnabled()) LOGGER.debug("EventService.removeChannel() - shutting down EventServiceChannel for channelName=\""+channelNameKey+"\"...");
				channel.destroy();
			} else {
				if (LOGGER.debugEnabled()) LOGGER.debug("EventService.removeChannel() - No EventServiceChannel found for channelName=\""+channelNameKey+"\".");				
			}
		}
	}

	/**
	 * Send an event to all connected correlators. 
	 * 
	 * @param event The event to be sent.
	 * @throws EngineException if is is not possible to send the event to the connected correlator.
	 */
	public void sendEvent(Event event) throws EngineException {
		if (destroyed) {
			String msg = "This EventService has already been shutdown and cannot be used.";
			LOGGER.warn("EventService.sendEvent() - "+msg);
			throw new CompoundRuntimeException(msg);
		}
			
		if (LOGGER.debugEnabled()) LOGGER.debug("EventService.sendEvent() - sending the following event: " + event);
		
		this.engineClient.sendEvents(new Event[] {event});
	}



	/**
	 * Shut down this instance. 
	 */
	public synchronized void destroy() {
		// A second call throws rather than being ignored.
		if (destroyed) {
			String msg = "This EventService has already been destroyed and cannot be used.";
			LOGGER.warn("EventService.destroy() - "+msg);
			throw new CompoundRuntimeException(msg);
		}
		if (LOGGER.infoEnabled()) LOGGER.info("EventService.destroy() - destroying this instance...");
		// Set first so the connectivity listener ignores the changes caused by teardown and
		// manageConnectorThread starts no new thread.
		destroyed =  true;

		synchronized(connectorThreadLock) {
			if( null != this.connectorThread ) {
				connectorThread.finish();
				connectorThread = null;
			}
		}
		
		// Listeners come off before disconnecting so the disconnect does not trigger reconnection
		// handling.
		this.engineClient.removePropertyChangeListener("beanConnected", this.engineClientConnectedPropertyChangeListener);
		this.engineClient.removePropertyChangeListener("allConsumersConnected", this.engineClientConnectedPropertyChangeListener);

		for (Iterator<Map.Entry<String, IEventServiceChannel>> channels = this.channelsMap.entrySet().iterator(); channels.hasNext(); ) {
			Map.Entry<String, IEventServiceChannel> channelEntry = channels.next();
			IEventServiceChannel channel = channelEntry.getValue();
			if (LOGGER.debugEnabled()) LOGGER.debug("EventService.destroy() - destroying EventServiceChannel for channelName=\""+channel.getName()+"\"...");
			channel.destroy();
		}
		this.channelsMap.clear();
		
		try {
			// A failed disconnect is only logged; the client reference is still cleared below.
			this.engineClient.disconnect();
		} catch( CompoundException e ) {
			LOGGER.warn("EventService.shutdown() - Exception while disconnecting engineClient. Detail: "+e.getMessage());
		}
		
		// clean up references
		this.engineClient = null;
		if (LOGGER.debugEnabled()) LOGGER.debug("EventService.destroy() - done.");
	}
	
	public boolean isDestroyed() {
		return destroyed;
	}

	/** Sets the disconnectIfSlow value to be applied to channels created after this call.
	 * @param disconnectIfSlow the value for the disconnectIfSlow property.
	 * 
	 * @see IEventService#setDisconnectIfSlow(boolean)
	 */
	public void setDisconnectIfSlow(boolean disconnectIfSlow) {
		// Affects only channels created after this call; existing channels keep their value.
		this.disconnectIfSlow = disconnectIfSlow;
	}
		
	/**
	 * Tokenizes the given string based on the supplied delimiters and returns a sorted set 
	 * of alphabetically sorted String tokens (i.e TreeSet{String}).  Note that duplicate 
	 * tokens are removed by virtue of the SortedSet instance.
	 * 
	 * @param inputString The string to be tokenized.
	 * @param delimiters The list of character delimiters on which to tokenize.
	 * @return A sorted set of alphabetically sorted String tokens of the inputString, 
	 * tokenized on the specified delimiters.
	 */
	SortedSet<String> tokenizeToSortedSet(String inputString, String delimiters) {
		if( LOGGER.debugEnabled() ) {
			LOGGER.debug("EventService.tokenizeToSortedSet() - entered. inputString: \""+inputString+"\".");			
		}
		// validate inputs
		assert (null != inputString) : 
			"inputString must be non-null";
		
		// The trim happens only with assertions enabled; tokenizing on space and tab gives the
		// same tokens either way. An input made only of delimiters yields an empty set.
		assert (0 != (inputString = inputString.trim()).length()) : 
			"inputString must not be an empty string when trimmed";
		
		assert (null != delimiters) : 
			"delimiters must be non-null";
		
		assert (0 != delimiters.length()) : 
			"delimiters must not be an empty string";

		final SortedSet<String> sortedSet = new TreeSet<String>();
		final StringTokenizer tokenizer = new StringTokenizer(inputString, delimiters);
		for (String token = null; tokenizer.hasMoreTokens();) {
			// Trimming matters only when the delimiters passed in exclude whitespace; with the
			// default delimiters tokens carry none.
			token = tokenizer.nextToken().trim();
			if (0 != token.length()) {
				sortedSet.add(token);
			}
		}
		if( LOGGER.debugEnabled() ) {
			LOGGER.debug("EventService.tokenizeToSortedSet() - complete. Result: \""+sortedSet.toString()+"\".");			
		}
		return sortedSet;
	}
	

	/**
	 * Returns a comma-separated string representation of the set (in the 
	 * set's iteration order).
	 * 
	 * @param set The set in which to turn into a String representation.
	 * @return The String representation of the given set, or "null" for a null set.
	 */
	String setToString(Set<?> set) {
		String result = null;
		// null set
		if (null == set) 
			result = "null"; 
		else {
			// {"a", "b"} gives "a, b"; tokenizing that string again yields the same set, so the
			// key is stable.
			final StringBuffer buf = new StringBuffer();
			for (Iterator<?> iter = set.iterator(); iter.hasNext();) {
				buf.append(iter.next());
				// don't append separator to last item
				if (iter.hasNext()) {
					buf.append(", ");
				} 
			}
			result = buf.toString();
		}
		return result;	
	}


}
