package com.raldemex.net.beans.interfaces;

import com.raldemex.EngineException;
import com.raldemex.net.ConnectionConstants;
import com.raldemex.util.CompoundException;

import java.beans.PropertyChangeListener;

/**
 * A client bean that connects to a server at host:port and pings it to check the connection.
 */
public interface PingClientInterface extends ConnectionConstants
{
	/** Default time in milliseconds between pings of the connection polling thread. */
	public static final int DEFAULT_CONNECTION_POLLING_INTERVAL = 500;

	/**
	 * Ping the connected server.
	 * @throws CompoundException if the server is not connected
	 */
	public void pingServer() throws CompoundException;

	/**
	 * Connect to the server now, on the calling thread.
	 * @throws CompoundException if the connection fails
	 */
	public void connectNow() throws CompoundException;

	public String getHost();

	public void setHost(String host) throws EngineException;

	public int getPort();

	public void setPort(int port) throws EngineException;

	public void setProcessName(String processName) throws EngineException;

	/** @return true while the bean is connected to its server */
	public boolean isBeanConnected();

	/** Disconnect from the server. */
	public void disconnect() throws EngineException;

	/** Stop the bean's background threads; the bean is not used afterwards. */
	public void dispose();

	public void addPropertyChangeListener(PropertyChangeListener listener);

	public void removePropertyChangeListener(PropertyChangeListener listener);

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);
}
