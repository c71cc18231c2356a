package com.raldemex.services.event.internal;

import com.raldemex.event.IEventListener;
import com.raldemex.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages implementations of {@link com.raldemex.event.IEventListener IEventListeners}.
 */
public class EventListenerManager
{
	private static final Logger LOGGER = Logger.getLogger(EventListenerManager.class);
	private static final String ALL = "*";
	/**
	 * Maps an event name, or ALL for wildcard listeners, to its listeners in registration order.
	 * Lists are created on first add and are never removed, even when emptied.
	 */
	private Map<String, List<IEventListener>> registrations = new HashMap<>();
	
	/**
	 * Creates a new EventListenerManager.
	 */
	public EventListenerManager()
	{
		// Empty implementation.
	}
	
	/**
	 * Adds the specified {@link IEventListener} to the list of listeners notified when
	 * events are received.</p>
	 * 
	 * @param el The {@link IEventListener} to be added to the notification list.
	 */
	// Whether or not an EventListener is notification of all or specific events 
	// is hidden from EventService and EventServiceSubscription.
	public synchronized void addEventListener(IEventListener el)
	{
		// A listener added here is stored under the "*" key, so it is returned by getListeners for
		// every event name.
		addEventListener(ALL, el);
	}
	
	/**
	 * Adds the specified {@link IEventListener} to the list of listeners notified when
	 * events are received.</p>
	 * 
	 * <p>The IEventListener will only be notified when Events of the
	 * specified event type are received.</p>
	 * 
	 * @param eventName The EventType string for which to filter event notifications.</p>
	 * @param el The {@link IEventListener} to be added to the notification list.
	 */
	// Whether or not an EventListener is notification of all or specific events
	// is hidden from EventService and EventServiceSubscription.
	public synchronized void addEventListener(String eventName,
	                                            IEventListener el)
	{
		List<IEventListener> eventListeners = registrations.get(eventName);
		if (eventListeners == null)
		{
			eventListeners = new ArrayList<>();
			registrations.put(eventName, eventListeners);
		}
		
		// Duplicates are not rejected: adding the same listener twice stores it twice, and
		// getListeners will return it twice.
		eventListeners.add(el);
	}
	
	/**
	 * Removes the specified {@link IEventListener} from the list of listeners
	 * notified when events are received.</p>	 
	 * 
	 * @param el The {@link IEventListener} to be removed from the notification list.
	 */
	// Whether or not an EventListener is notification of all or specific events
	// is hidden from EventService and EventServiceSubscription.
	public synchronized void removeEventListener(IEventListener el)
	{
		// Only removes the wildcard registration; the same listener registered under specific
		// event names stays registered there.
		removeEventListener(ALL, el);
	}
	
	
	/**
	 * Removes the specified {@link IEventListener} from the list of listeners notified
	 * when events are received.</p>
	 * 
	 * @param eventName The EventType string for which to filter event notifications.</p>
	 * @param el The {@link IEventListener} to be removed from the notification list.
	 */
	// Whether or not an EventListener is notification of all or specific events
	// is hidden from EventService and EventServiceSubscription.
	public synchronized void removeEventListener(String eventName,
	                                       IEventListener el)
	{
  	boolean found = false;
  	List<IEventListener> eventListeners = registrations.get(eventName);
  	if (null != eventListeners)
  	{
    	// List.remove drops only the first matching entry, so a listener added twice needs two
    	// removals.
    	found = eventListeners.remove(el);
  	}
  	if (!found)
    {
      if (LOGGER.debugEnabled())
      {
        LOGGER.debug("EventListenerManager.removeEventListener() - No EventListener found.");
      }
    }
	}
	
	/**
	 * Determines whether this manager contains the specified {@link IEventListener}</p>
	 * 
	 * @param el The {@link IEventListener} to be checked.
	 */
	public synchronized boolean containsEventListener(IEventListener el)
	{
		// Checks only the wildcard registration, not any specific event name.
		return containsEventListener(ALL, el);
	}
	
	/**
	 * Determines whether this manager contains the specified {@link IEventListener}</p>
	 * 
	 * @param eventName The EventType string for which to filter event notifications.</p>
	 * @param el The {@link IEventListener} to be checked.
	 */
	public synchronized  boolean containsEventListener(String eventName,
	                                                     IEventListener el)
	{
    boolean found = false;
    List<IEventListener> eventListeners = registrations.get(eventName);
    if (null != eventListeners)
    {
      found = eventListeners.contains(el);
    }
		if (!found)
		{	
		  if (LOGGER.debugEnabled())
		  {
		    LOGGER.debug("EventListenerManager.containsEventListener() - No EventListener found.");
		  }
		}
		return found;
	}
	
	/**
	 * Retrieves an array of {@link IEventListener}s registered to receive notification of 
	 * events.</p>
	 * 
	 * @param eventName The EventType for which to filter event notifications.</p>
	 * @return An array of IEventListeners, or null if there are none.
	 */
	public synchronized IEventListener[] getListeners(String eventName)
	{
  	int numSpecificListeners = 0;
  	int numAllListeners = 0;
  	int totalListeners = 0;
  	
  	// Passing "*" as eventName makes both lookups hit the same list, so every wildcard listener
  	// appears twice in the result.
  	List<IEventListener> eventListeners = registrations.get(eventName);
  	if (eventListeners != null)
  	{
    	numSpecificListeners = eventListeners.size();
  	}
  	
  	List<IEventListener> allListeners = registrations.get(ALL);
  	if (allListeners != null)
  	{
    	numAllListeners = allListeners.size();
  	}
  	
  	totalListeners = numSpecificListeners + numAllListeners;
  	
  	// Specific listeners come first, then wildcard ones. With 2 specific and 3 wildcard listeners,
  	// indexes 0-1 hold specific and 2-4 hold wildcard.
  	IEventListener[] listeners = new IEventListener[totalListeners];
  	
  	int count = 0;
  	
  	for (int i = 0; i < numSpecificListeners; i++)
  	{
    	listeners[count] = eventListeners.get(i);
    	count++;
  	}
  	
  	for (int j = 0; j < numAllListeners; j++)
  	{
    	listeners[count] = allListeners.get(j);
    	count++;
  	}
  	
  	// Returns null rather than an empty array when nothing is registered, so callers must
  	// null-check before iterating.
  	return totalListeners > 0
  	        ? listeners
  	        : null;
	}
	
	/**
	 * Clears all event listeners registered for notification of events.</p>
	 */
	public synchronized void clear()
	{
		registrations.clear();
	}
}
