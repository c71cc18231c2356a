/*
 * Describes one named consumer of an engine client: its channel subscription, its connection
 * state, and the event and property-change listeners attached to it. The two constants name the
 * properties reported for isConsumerConnected and getChannels, so a listener added with a property
 * name can pick out just one of them.
 */
package com.raldemex.engine.beans.interfaces;

import com.raldemex.EngineException;
import com.raldemex.event.IEventListener;

import java.beans.PropertyChangeListener;

public interface ConsumerOperationsInterface
{
	/** @see #isConsumerConnected() */
	public static final String PROPERTY_CONSUMER_CONNECTED = "consumerConnected";
	/** @see #getChannels() */
	public static final String PROPERTY_CONSUMER_CHANNELS = "consumerChannels";

	public String getName();

	/**
	 * Declared to throw EngineException, so changing channels can fail instead of only updating
	 * local state.
	 */
	public void setChannels(String[] channels) throws EngineException;
	
	public String[] getChannels();
	
	public boolean isConsumerConnected();
	
	public void addEventListener(IEventListener listener);
	
	public void removeEventListener(IEventListener listener);
	
	public IEventListener[] getEventListeners();
	
	public void removeAllEventListeners();

	public void addPropertyChangeListener(PropertyChangeListener listener);
	
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);
	
	public void removePropertyChangeListener(PropertyChangeListener listener);
	
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);

}
