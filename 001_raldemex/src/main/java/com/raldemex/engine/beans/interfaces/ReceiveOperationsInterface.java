/*
 * Declares the receive side of a client: the channels it listens on, whether receiving is enabled,
 * and whether the receiving connection is up. Changes are reported to property-change listeners
 * under the names held in the constants below.
 */
package com.raldemex.engine.beans.interfaces;

import com.raldemex.EngineException;

import java.beans.PropertyChangeListener;

public interface ReceiveOperationsInterface
{
	public static final String PROPERTY_EVENTS = "events";
	/** @see #getChannels() */
	public static final String PROPERTY_CHANNELS = "channels";
	/** @see #getChannels() */
	public static final String[] DEFAULT_CHANNELS = new String[0];
	/** @see #isReceiveEnabled() */
	public static final String PROPERTY_RECEIVE_ENABLED = "receiveEnabled";
	/** @see #isReceiverConnected() */
	public static final String PROPERTY_RECEIVER_CONNECTED = "receiverConnected";
	
	public abstract String[] getChannels();
	
	public abstract void setChannels(String[] channels) throws EngineException;
	
	public abstract void setReceiveEnabled(boolean enabled) throws EngineException;
	
	public abstract void setReceiveEnabled(boolean enabled, boolean monitorOnly) throws EngineException;
	
	public abstract boolean isReceiveEnabled();
	
	public abstract boolean isReceiverConnected();
	
	public abstract void addPropertyChangeListener(PropertyChangeListener listener);
}
