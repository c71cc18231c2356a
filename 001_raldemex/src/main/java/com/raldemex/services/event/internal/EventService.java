package com.raldemex.services.event.internal;

import com.raldemex.EngineException;
import com.raldemex.engine.beans.EngineClientBean;
import com.raldemex.engine.beans.interfaces.EngineClientInterface;
import com.raldemex.event.Event;
import com.raldemex.services.event.IEventService;
import com.raldemex.services.event.IEventServiceChannel;
import com.raldemex.util.CompoundException;
import com.raldemex.util.CompoundRuntimeException;
import com.raldemex.util.Constants;
import com.raldemex.util.ExceptionUtil;
import com.raldemex.util.Logger;
import com.raldemex.util.concurrent.RaldemexThread;
import com.raldemex.util.concurrent.ThreadJoinManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>Default implementation of {@link com.raldemex.services.event.IEventService}.
 * Also see the {@link com.raldemex.services.event.IEventServiceChannel} interface.</p>
 */
public class EventService implements IEventService
{
  private static final Logger LOGGER = Logger.getLogger(EventService.class);
  
  static final String CHANNEL_NAME_TOKENIZER_DELIMITERS = ", \t";
  
  /**
   * Starts true and becomes false only in init; dispose sets it back to true. It is read without a
   * lock outside dispose.
   */
  boolean destroyed = true;
  boolean disconnectIfSlow = false;
  
  /**
   * Keyed by the normalised channel name from setToString, so "b,a" and "a b" map to the same
   * channel "a, b".
   */
  final SortedMap<String, IEventServiceChannel> channelsMap = 
  	new TreeMap<>();  
  
  private boolean shouldDestroyEngineClient;
  
  EngineClientInterface engineClient;
  
  private static final AtomicInteger eventServiceLastId = new AtomicInteger(0);
  /**
   * A per-instance id taken from a shared counter; toString returns it, and it names the property
   * notification thread.
   */
  private final String eventServiceId = "EventService"+eventServiceLastId.addAndGet(1);

  private final ThreadJoinManager threadJoinManager = 
  	new ThreadJoinManager(Constants.ENGINE_CLIENT_THREAD_JOIN_MILLIS);
  
  protected final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
  /**
   * A single thread, so connection-change notifications are handled one at a time, in the order
   * they are submitted.
   */
  private ExecutorService propertyNotificationThread;
    
  /**
   * <p>Creates a new EventService with default settings for host, port and 
   * processName.</p>
   */
  public EventService()
  {
  	// Delegates to the three-argument constructor, which sets this instance to dispose the client
  	// it creates.
  	this("localhost", EngineClientInterface.DEFAULT_PORT, "Event Service Engine Client");
  }
  
  
  /**
   * <p>Creates a new EventService with the specified host and
   * port settings. The process name is a default value.</p>
   * 
   * @param socket_hostname The host name to connect to.
   * @param socket_port The port to connect to
   */
  public EventService(String socket_hostname, int socket_port)
  {
  	this(socket_hostname, socket_port, "Event Service Engine Client");
  }
  
  
  /**
   * <p>Creates a new EventService with the specified host, port and
   * processName settings.</p>
   * 
   * @param socket_hostname The host name to connect to.
   * @param socket_port The port to connect to
   * @param processName The name of the process to connect to.
   */
  public EventService(String socket_hostname, int socket_port, String processName)
  {
    assert (null != socket_hostname) : "socket_hostname parameter must be non-null";
    assert (0 < socket_port) : "socket_port parameter must be > 0";
    
		EngineClientInterface client = new EngineClientBean();
		try 
		{
			client.setHost(socket_hostname);
			client.setPort(socket_port);
			client.setProcessName(processName);
		} 
		catch (CompoundException ce) 
		{
			// Setter failures are passed to propagateException before init runs, so a
			// misconfigured client is still initialised if that call returns.
			ExceptionUtil.propagateException(ce);
		}

		init(client, true);
  }
  
  
  /**
   * <p>Creates a new EventService using the specified
   * {@link com.raldemex.engine.beans.interfaces.EngineClientInterface EngineClientInterface}
   * instance.</p>
   * 
   * @param engineClient A preconfigured EngineClientInterface instance, which is to be used by 
   * this EventService instance. Should not be <code>null</code>.
   * Should have been instantiated with a processName property.
   */
  public EventService(EngineClientInterface engineClient)
  {
     assert (null != engineClient) : "engineClient parameter must be non-null";
     
     // A client passed in is owned by the caller, so dispose does not dispose it.
     init(engineClient, false);
  }
  
  
  /**
   * <p>Initializes the EventService instance.</p>
   * <p> This method is called by all constructors.</p>
   * 
   * @param engineClient The EngineClientInterface instance to be used to initialize this EventService instance.
   * @param shouldDestroyEngineClient True if the EngineClientInterface instance is to be destroyed when this EventService instance is destroyed.
   */
  void init(EngineClientInterface engineClient, boolean shouldDestroyEngineClient)
  {
		LOGGER.debug("EventService.init() - initialising new instance.");

		this.engineClient = engineClient;
		this.shouldDestroyEngineClient = shouldDestroyEngineClient;

		destroyed = false;
		
		propertyNotificationThread = Executors
						.newSingleThreadExecutor(RaldemexThread.createThreadFactory(this.toString()+".PropertyNotificationThread",null));

		// The listener must be registered before connectInBackground; otherwise an early
		// connection change could be missed.
		engineClient.addPropertyChangeListener("allConsumersConnected",
						ecbListener);

		// Non-blocking connect
		engineClient.connectInBackground();

		LOGGER.debug("EventService.init() - done.");
  }
  
  private final PropertyChangeListener ecbListener =new PropertyChangeListener() {
		@Override
		public void propertyChange(final PropertyChangeEvent evt) {
			try {
				// Changes that arrive after dispose are dropped, so no reconnect is started on a
				// client that is being torn down.
				if (!"allConsumersConnected".equals(evt.getPropertyName())
								|| EventService.this.isDestroyed())
					return;

				// The work is moved off the client's notifying thread, because it calls disconnect
				// and reconnect on that same client.
				propertyNotificationThread.submit(new Runnable() {
					@Override
					public void run() {
						// This code will be executed on the propertyNotificationThread
						boolean allConnected = (Boolean) evt.getNewValue();

						LOGGER.debug("Handling PROPERTY_ALL_CONSUMERS_CONNECTED change to: " + allConnected);
						if (!allConnected) {
							// If the bean has ever signal that it is disconnected, then we must assume we
							// have missed receiving one or more events, and also that we may
							// not know the most up to date list of event types
							// so do a full disconnect and reconnect cycle.
							LOGGER.info("EventService is no longer fully connected to the engine, " +
											"so forcing full disconnection and reconnection");
							try {
								EventService.this.getEngineClient().disconnect();
							} catch (Exception e) {
								// Not much we can usefully do here
								LOGGER.warn("EventService failed to fully disconnect the bean: ",
												e);
							}
						}
						try {
							// The IEventService Connected property is fired with the client's old
							// and new values. The finally block makes the reconnect happen even if
							// a listener throws.
							propertyChangeSupport.firePropertyChange("com.raldemex.services.event.IEventService.Connected",
											evt.getOldValue(), evt.getNewValue());
						} finally {
							if (!allConnected)
								getEngineClient().connectInBackground();
						}

						LOGGER.debug("Handling PROPERTY_ALL_CONSUMERS_CONNECTED done.");
					}
				});
			} catch (RejectedExecutionException e) {
				// EventService has been shutdown - this means disconnections are expected
				LOGGER.debug("Ignoring property notification because event service is destroying: " + evt);
			}
		}
	};
  
  /**
   * Returns the EngineClientInterface bean used by this EventService instance.
   * 
   * @return The EngineClientInterface bean used by this EventService instance.
   */
  @Override
  public EngineClientInterface getEngineClient() 
  {
    return engineClient;
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see com.raldemex.services.event.IEventService#addChannel(java.lang.String, java.util.Map)
   */
  public IEventServiceChannel addChannel(String channelName, Map<String, Object> channelConfig)
  {	
  	// Every public operation checks this first and throws once the service has been disposed.
  	if (destroyed) 
  	{
  		String msg = "This EventService has already been shutdown and cannot be used.";
  		LOGGER.warn("EventService.addChannel() - " + msg);
  		throw new CompoundRuntimeException(msg);
  	}
  	
  	if (null == channelName)
  	{
  	  LOGGER.warn("EventService.addChannel() - argument 'channelName' has null value.");
  	  throw new CompoundRuntimeException("EventService.addChannel() - argument 'channelName' has null value.");
  	}
  	
  	// The name is split on commas, spaces and tabs, and the tokens are sorted and de-duplicated,
  	// so the key is independent of order.
  	SortedSet<String> channelNamesSet = tokenizeToSortedSet(channelName, CHANNEL_NAME_TOKENIZER_DELIMITERS);
  	String channelNameKey = setToString(channelNamesSet);
  	IEventServiceChannel channel = null;
  	synchronized (channelsMap)
  	{
    	channel = channelsMap.get(channelNameKey);
    	
    	if (null != channel)
    	{
    	  if (LOGGER.debugEnabled())
    	  {
    	    LOGGER.debug("EventService.addChannel() - found existing EventServiceChannel - returning that. ChannelName: \"" + channelNameKey + "\"" );
    	  }
    		
    	  // An existing channel is returned as is; the channelConfig passed in this call is
    	  // ignored.
    	  return channel;
    	}
    	// else create new:
  		
    	channel = new EventServiceChannel(this, channelNamesSet, channelConfig, disconnectIfSlow);
    	// The connection attempt below runs outside the lock, so other channel operations are not
    	// blocked behind connectNow.
    	channelsMap.put(channelNameKey, channel);
  	} // end sync block
  	
  	// Only connect if not already connected
  	if (!engineClient.isBeanConnected() || !engineClient.isAllConsumersConnected())
  	{
  		if (LOGGER.debugEnabled())
  		{
  			LOGGER.debug("EventService.addChannel() - Added new EventServiceChannel, requesting connection now... ChannelName: \"" + channelNameKey + "\"");
  		}
  		
  		try 
  		{
  			engineClient.connectNow();		
  		} 
  		catch (CompoundException e)
  		{
  			// A connection failure is only logged; the channel is still returned and stays
  			// registered.
  			if (LOGGER.warnEnabled())
  			{
  				LOGGER.warn("EventService.addChannel() - Failed to initiate connection. ChannelName: \"" + channelNameKey + "\", Detail: " + e.getMessage());
  			}
  		}
  	}  	
  	return channel;
  }
  
  
  
  /*
   * (non-Javadoc)
   * 
   * @see com.raldemex.services.event.IEventService#getChannel(java.lang.String)
   */
  public IEventServiceChannel getChannel(String channelName)
  {
  	if (destroyed) 
  	{
  		String msg = "This EventService has already been shutdown and cannot be used.";
  		LOGGER.warn("EventService.getChannel() - " + msg);
  		throw new CompoundRuntimeException(msg);
  	}
  	
  	if (null == channelName)
  	{
  	  LOGGER.warn("EventService.getChannel() - argument 'channelName' has null value. Returning null (no) channel.");
  	  return null;
  	}
  	
  	SortedSet<String> channelNamesSet = tokenizeToSortedSet(channelName, CHANNEL_NAME_TOKENIZER_DELIMITERS);
  	
  	String channelNameKey = setToString(channelNamesSet);
  	
  	// Read without the channelsMap lock, unlike addChannel and removeChannel.
  	return (IEventServiceChannel) channelsMap.get(channelNameKey);
  }
  
  
  /*
   * (non-Javadoc)
   * 
   * @see com.raldemex.services.event.IEventService#removeChannel(java.lang.String)
   */
  public void removeChannel(String channelName)
  {
  	if (destroyed) 
  	{
  		String msg = "This EventService has already been shutdown and cannot be used.";
  		LOGGER.warn("EventService.removeChannel() - " + msg);
  		throw new CompoundRuntimeException(msg);
  	}
  	
  	if (null == channelName)
  	{
  	  LOGGER.warn("EventService.removeChannel() - argument 'channelName' has null value. No channels will be removed.");
  	  return;
  	}
  	
  	// in order to minimise time spent in sync block, tokenize outside
  	SortedSet<String> channelNamesSet = tokenizeToSortedSet(channelName, CHANNEL_NAME_TOKENIZER_DELIMITERS);
  	
  	String channelNameKey = setToString(channelNamesSet);
  	
  	synchronized (channelsMap)
  	{
    	IEventServiceChannel channel = (IEventServiceChannel)channelsMap.remove(channelNameKey);
    	if (null != channel)
    	{
    	  if (LOGGER.debugEnabled())
    	  {
    	    LOGGER.debug("EventService.removeChannel() - shutting down EventServiceChannel for channelName=\"" + channelNameKey + "\"...");
    	  }
  
    	  ((EventServiceChannel)channel).destroy(threadJoinManager);
    	}
    	else
    	{
    	  if (LOGGER.debugEnabled())
    	  {
    	    LOGGER.debug("EventService.removeChannel() - No EventServiceChannel found for channelName=\"" + channelNameKey + "\".");
    	  }
     	}
  	}
  }
  
  
  /*
   * (non-Javadoc)
   * 
   * @see com.raldemex.services.event.IEventService#sendEvent(com.raldemex.event.Event)
   */
  public void sendEvent(Event event)
  throws EngineException 
  {
		if (destroyed) 
		{
			String msg = "This EventService has already been shutdown and cannot be used.";
			LOGGER.warn("EventService.sendEvent() - " + msg);
			throw new CompoundRuntimeException(msg);
		}
		
		if (LOGGER.debugEnabled())
		{
			LOGGER.debug("EventService.sendEvent() - sending the following event: " + event);
		}

		engineClient.sendEvents(false, new Event[]{event});
  }
  
  
  
  /* (non-Javadoc)
   * @see com.raldemex.services.event.IEventService#dispose()
   */
  public void dispose()
  {
  	final EngineClientInterface engineClientToDispose;

  	synchronized (this)
  	{
  		// dispose is idempotent: the check-and-set of destroyed happens under the instance lock.
  		if (destroyed)
  		{
  			// ensure destroy idempotency
  			return;
  		}
  		
  		LOGGER.info("EventService.dispose() - disposing this instance...");

  		destroyed = true;  // Identifies that destroy has been called
  		
  		if (engineClient != null) {
  			engineClient.removePropertyChangeListener("allConsumersConnected",
    				ecbListener);
    	}

  		// The executor is shut down before the channels are destroyed, so late notifications are
  		// rejected and caught in ecbListener.
  		propertyNotificationThread.shutdown();
  		threadJoinManager.registerExecutorService(propertyNotificationThread, "PropertyNotificationThread");

  		// Destroy each channel; the map is cleared afterwards
  		for(Iterator<Map.Entry<String, IEventServiceChannel>> channels_it = this.channelsMap.entrySet()
  				.iterator(); channels_it.hasNext();)
  		{
  			Map.Entry<String, IEventServiceChannel> channel_entry = channels_it.next();
  			IEventServiceChannel channel = channel_entry.getValue();

  			if (LOGGER.debugEnabled())
  			{
  				LOGGER.debug("EventService.dispose() - destroying EventServiceChannel for channelName=\"" + channel.getName() + "\"...");
  			}

  			((EventServiceChannel)channel).destroy(threadJoinManager);
  		}

  		// The map is cleared after the loop rather than removing entries during iteration.
  		channelsMap.clear();
  		
  		if(shouldDestroyEngineClient)  {
  			engineClientToDispose = engineClient;
  		} else {
  			engineClientToDispose = null;
  		}
  		// The field is nulled while still under the lock; isConnected checks for null because of
  		// this.
  		this.engineClient = null;
  	}
  	
		
  	// Waits for the notification thread and the channel threads outside the lock, with the join
  	// time set by Constants.ENGINE_CLIENT_THREAD_JOIN_MILLIS.
  	threadJoinManager.joinAll();
		
  	try {
    	if(engineClientToDispose != null) {
    		engineClientToDispose.dispose();
    	}
  	}
  	catch(Exception e) {
  		LOGGER.warnWithDebugStackTrace("EventService.dispose() - Exception while disposing EngineClient: ", e);
  	}

  	LOGGER.info("EventService.dispose() done.");
  }
  
  /* (non-Javadoc)
   * @see com.raldemex.services.event.IEventService#destroy()
   */
  public void destroy()
  {
  	dispose();
  }
  
  
  /* (non-Javadoc)
   * @see com.raldemex.services.event.IEventService#isDestroyed()
   */
  public boolean isDestroyed()
  {
  	return this.destroyed;
  }

  /* (non-Javadoc)
   * @see com.raldemex.services.event.IEventService#setDisconnectIfSlow(boolean)
   */
  public void setDisconnectIfSlow(boolean disconnectIfSlow) 
  {
  	this.disconnectIfSlow  = disconnectIfSlow ;
  }

  // Splits the input on the delimiters into a sorted set of non-empty, trimmed tokens.
  SortedSet<String> tokenizeToSortedSet(String inputString, String delimiters)		
  {
  	if (LOGGER.debugEnabled())
  	{
    	LOGGER.debug("EventService.tokenizeToSortedSet() - entered. inputString: \"" + inputString + "\".");  	    
  	}
  	
  	assert (null != inputString) : "inputString must be non-null";
  	// The trim happens inside an assert, so it runs only when assertions are enabled. Empty tokens
  	// are filtered out below either way.
  	assert (0 != (inputString = inputString.trim()).length()) : "inputString must not be an empty string when trimmed";
  	
  	assert (null != delimiters) : "delimiters must be non-null";
  	assert (0 != delimiters.length()) : "delimiters must not be an empty string";
  	
  	SortedSet<String> sortedSet = new TreeSet<>();
  	StringTokenizer tokenizer = new StringTokenizer(inputString, delimiters);
  	String token = null;
  	
  	while (tokenizer.hasMoreTokens())
  	{  		
  		token = tokenizer.nextToken().trim();
  		
  		if (0 != token.length())
  		{
  		  sortedSet.add(token);
  		}  		
  	}
  	
  	if (LOGGER.debugEnabled())
  	{
    	LOGGER.debug("EventService.tokenizeToSortedSet() - complete. Result: \"" + sortedSet.toString() + "\".");
  	}
  	
  	return sortedSet;
  }
  
  
  /**
   * <p>The String representation of a set is the concatenation of the String 
   * representation of the elements in the set, in the natural order of the set.</p> 
   * 
   * @param set The collection that is to be transformed to a String.
   * @return A String value.
   */
		String setToString(Set<?> set)
  {
  	// A null set gives the text "null". For example, the set {a, b} gives "a, b", which is the
  	// channelsMap key format.
  	String result = null;
  	
  	if (null == set)
  	{
  		result = "null";  		
  	}
  	else
  	{
  		StringBuffer buf = new StringBuffer();
  		Iterator<?> iter = set.iterator();
  		
  		while (iter.hasNext())
  		{
  			buf.append(iter.next());
  			
  			if (iter.hasNext())
  			{
  				buf.append(", ");
  			}
  		}  		
  		result = buf.toString();
  	}
  	
  	return result;
  }	
  
	
	@Override
	public String toString() {
		return eventServiceId;
	}


	/* (non-Javadoc)
	 * @see com.raldemex.services.event.IEventService#addPropertyChangeListener(java.lang.String, java.beans.PropertyChangeListener)
	 */
	@Override
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
	}


	/* (non-Javadoc)
	 * @see com.raldemex.services.event.IEventService#removePropertyChangeListener(java.lang.String, java.beans.PropertyChangeListener)
	 */
	@Override
	public void removePropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
	}


	/* (non-Javadoc)
	 * @see com.raldemex.services.event.IEventService#isConnected()
	 */
	@Override
	public boolean isConnected() {
		EngineClientInterface e = getEngineClient();
		return !isDestroyed() && e != null && e.isAllConsumersConnected();
	}
}
