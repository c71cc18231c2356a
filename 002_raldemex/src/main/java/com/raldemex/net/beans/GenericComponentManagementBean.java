package com.raldemex.net.beans;

import com.raldemex.net.ConnectionConstants;
import com.raldemex.net.interfaces.GenericComponentManagement;
import com.raldemex.net.interfaces.GenericComponentManagementException;
import com.raldemex.net.internal.GenericComponentManagementClient;
import com.raldemex.transport.management.HTTPClientConnector;
import com.raldemex.util.Logger;

/**
 * A bean for the generic management interface of a component at host:port. Once connected, a
 * background thread pings the component every connection polling interval and keeps the
 * connected state up to date, until {@link #disconnect()}.
 */
public class GenericComponentManagementBean
{
	private static final Logger logger = Logger.getLogger(GenericComponentManagementBean.class);

	private String host = "localhost";
	private int port = ConnectionConstants.DEFAULT_PORT;
	private volatile int connectionPollingInterval = 500;

	private GenericComponentManagementClient client;
	private volatile boolean connected;
	private Thread pollingThread;

	public synchronized void setHost(String host)
	{
		this.host = host;
	}

	public synchronized void setPort(int port)
	{
		this.port = port;
	}

	/**
	 * @param milliseconds time between two pings of the background thread
	 */
	public synchronized void setConnectionPollingInterval(int milliseconds)
	{
		connectionPollingInterval = milliseconds;
	}

	/**
	 * Connect to the component now and start the background pings.
	 * @throws GenericComponentManagementException if the component does not answer
	 */
	public synchronized void connectNow() throws GenericComponentManagementException
	{
		// Replacing pollingThread makes the old polling thread fail its identity check and exit.
		stopPolling();
		client = new GenericComponentManagementClient(new HTTPClientConnector(host, port));
		// If the ping throws, no polling thread starts and the caller gets the exception.
		client.ping();
		connected = true;
		pollingThread = new Thread("GenericComponentManagementBean polling " + host + ":" + port)
		{
			@Override
			public void run()
			{
				poll(this);
			}
		};
		// Daemon, so a bean that is never disconnected does not keep the JVM running.
		pollingThread.setDaemon(true);
		pollingThread.start();
	}

	/**
	 * @param name the piece of information, e.g. "argv" for the component's command-line arguments
	 */
	public GenericComponentManagement.GenericComponentInfo getInfo(String name) throws GenericComponentManagementException
	{
		return connectedClient().getInfo(name);
	}

	/**
	 * Stop the background pings and drop the connection.
	 * @throws GenericComponentManagementException if the bean was not connected
	 */
	public synchronized void disconnect() throws GenericComponentManagementException
	{
		boolean wasConnected = client != null;
		stopPolling();
		client = null;
		connected = false;
		if (!wasConnected) throw new GenericComponentManagementException("Not connected to " + host + ":" + port);
	}

	private synchronized GenericComponentManagementClient connectedClient() throws GenericComponentManagementException
	{
		// Also fails after a background ping went unanswered, until a later ping answers again.
		if (client == null || !connected) throw new GenericComponentManagementException("Not connected to " + host + ":" + port);
		return client;
	}

	/**
	 * Callers hold the monitor; the interrupt wakes the thread out of wait.
	 */
	private void stopPolling()
	{
		if (pollingThread != null)
		{
			pollingThread.interrupt();
			pollingThread = null;
		}
	}

	private void poll(Thread self)
	{
		while (true)
		{
			GenericComponentManagementClient pinged;
			synchronized (this)
			{
				try
				{
					// wait releases the monitor meanwhile; wait(0) would wait for a notify only,
					// hence at least 1 ms.
					wait(Math.max(1, connectionPollingInterval));
				}
				catch (InterruptedException e)
				{
					return;
				}
				// Exits once connectNow or disconnect has replaced or cleared this thread.
				if (pollingThread != self) return;
				pinged = client;
			}
			boolean answered;
			try
			{
				// Pinged outside the lock, so a slow component does not block the synchronized
				// methods.
				pinged.ping();
				answered = true;
			}
			catch (GenericComponentManagementException e)
			{
				logger.debug("GenericComponentManagementBean - ping failed: " + e.getMessage());
				answered = false;
			}
			synchronized (this)
			{
				// A thread stopped during the ping must not overwrite connected.
				if (pollingThread != self) return;
				connected = answered;
			}
		}
	}
}
