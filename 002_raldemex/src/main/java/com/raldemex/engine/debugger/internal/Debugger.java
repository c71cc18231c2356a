package com.raldemex.engine.debugger.internal;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.engine.debugger.IBreakpointManager;
import com.raldemex.engine.debugger.IContext;
import com.raldemex.engine.debugger.IDebugger;
import com.raldemex.engine.debugger.IDebuggerEventListener;
import com.raldemex.engine.debugger.IRuntimeLocation;
import com.raldemex.engine.debugger.TargetRequestFailedException;
import com.raldemex.net.ConnectionConstants;
import com.raldemex.transport.TransportException;
import com.raldemex.transport.management.RaldemexResponse;
import com.raldemex.transport.management.HTTPClientConnector;
import com.raldemex.util.I18N;
import com.raldemex.util.Logger;
import com.raldemex.xml.stax.StaxList;
import com.raldemex.xml.stax.StaxMap;
import com.raldemex.xml.stax.StaxNamedObject;
import com.raldemex.xml.stax.StaxReaderHelper;
import com.raldemex.xml.stax.StaxWriterHelper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

/**
 * The main debugger server connection implementation.
 */
public class Debugger
	implements IDebugger, ConnectionConstants
{

	// generation counters used to decide when the cached progress
	// must be fetched again from the server
	private long pollGeneration = 0;
	/**
	 * Starts below pollGeneration's 0, so the first isContextSuspended call always fetches
	 * progress; updateProgress also resets it to -1 after a failed fetch so the next call retries.
	 */
	private long progressGeneration = -1;
	
	protected final static Logger logger = Logger.getLogger(Debugger.class);

	private String hostname;
	private int port;
	private String clientName;
	
	private List<IDebuggerEventListener> debugEventListeners = new LinkedList<IDebuggerEventListener>();
	
	private BreakpointManager breakpointManager = new BreakpointManager(this);

	protected final HTTPClientConnector connector;

	IDebuggerEventListener.DebuggerEvent currentState = 
		IDebuggerEventListener.DebuggerEvent.DISABLED;

	// lock used to avoid issues relating to the initialisation/destruction of the thread
	private Object pollingThreadLock = new Object();
	private transient ProgressMonitoringThread pollingThread = null;

	/**
	 * Construct and connect to the given correlator server.
	 * 
	 * @param host The debugger target hostname (or IP if no name is available). Can be null or "" for "localhost"
	 * @param port The debugger target port.
	 * @param clientName The client name. 
	 * @throws DebugException if unable to connect
	 */
	public Debugger(String host, Integer port, String clientName) throws DebugException
	{
		this(host, port.intValue(), clientName);
	}
	
	/**
	 * Cache of context id to paused flag, replaced wholesale by updateProgress; guarded by this
	 * object's monitor and valid only while progressGeneration equals pollGeneration.
	 */
	private Map<Integer,Boolean> currentProgress = new java.util.HashMap<Integer,Boolean>();
	
	/**
	 * Construct and connect to the given correlator server.
	 * 
	 * @param host The debugger target hostname (or IP if no name is available). Can be null or "" for "localhost"
	 * @param port The debugger target port.
	 * @param clientName The client name. 
	 * @throws DebugException
	 */
	public Debugger(String host, int port, String clientName) throws DebugException
	{
		// The stored hostname falls back to "localhost", but the connector below is given the raw
		// host argument, so only isSuspended and the thread name use the substituted value.
		hostname = (host == null || host.isEmpty()) ? "localhost" : host;
		this.port = port;
		
		this.clientName = clientName;
		
		connector = new HTTPClientConnector(host, port, 
			"Raldemex/4.3.3.1 (" + 
			"releases/4.3.3_HF@169323;  " +
			"Debugger/" + this.clientName + "; " +
			"Java/" + System.getProperty("java.version") + ")");
		
		// Connecting in the constructor means a failed ping throws DebugException before any
		// polling thread is started.
		connect();
	}
	
	public void connect() throws DebugException
	{
		ping();
		// Ping runs first so an unreachable server fails here without leaving a background thread
		// behind.
		startPollingThread();
	}
	
	public void disconnect()
	{
		stopPollingThread();
	}
	
	/**
	 * Starts the background thread that keeps the debugger state
	 * up to date with the correlator.
	 */
	private void startPollingThread()
	{
		synchronized (pollingThreadLock)
		{
		
			// Each call creates a new thread without stopping any existing one, so calling connect
			// twice leaves the earlier thread running unreferenced.
			pollingThread = new ProgressMonitoringThread(this);
			pollingThread.start();
		}
	}
	
	private void stopPollingThread() 
	{
		synchronized (pollingThreadLock)
		{
			if (null == pollingThread) 
			{ 
				return; 
			}
	
			logger.debug("Debugger.stopPollingThread() - stopping connectionPollingThread...");
			pollingThread.finish();

			try
			{
				// Waits at most one second; a thread blocked in an untimed waitForSuspension
				// request may still be alive afterwards, which is only logged.
				pollingThread.join(1000);
				if (pollingThread.isAlive())
				{
					logger.info("Debugger.stopPollingThread() - connectionPollingThread did not finish within the desired time");
				}
			}
			catch (InterruptedException e) {}
			
			// Cleared even if the thread is still alive; finish has already nulled its debugger
			// reference, so its next loop iteration will exit via done or a caught error.
			pollingThread = null;
		}
	}
	
	/**
	 * Reads pollingThread without pollingThreadLock, so it can race with stopPollingThread; notify
	 * only shortens the 2 second pause between polls and cannot interrupt a blocking request.
	 */
	private void wakePollingThread()
	{
		if (pollingThread != null)
		{
			synchronized (pollingThread)
			{
				pollingThread.notify();
			}
		}
	}


	/**
	 * Background loop that blocks in waitForSuspension with no timeout and converts each
	 * suspension cause into a state change for listeners.
	 */
	class ProgressMonitoringThread 
		extends Thread
	{
		private volatile boolean done = false;

		private Debugger debugger = null;
		
		public ProgressMonitoringThread(Debugger owner)
		{
			super("Debugger$ProgressMonitoringThread[daemon] (" + owner.hostname + ":" + owner.port);
			debugger = owner;

			// Daemonise myself so that I do not stop the VM from exiting
			try { setDaemon(true); }
			catch (IllegalThreadStateException itse)
			{
				logger.warn("Debugger$ProgressMonitoringThread.<init> - Cannot daemonise the thread (it is already started");
			}
			catch (SecurityException se)
			{
				logger.warn("Debugger$ProgressMonitoringThread.<init> - Cannot daemonise the thread (security constraint violation)");
			}
		}
		
		public void run()
		{
			logger.debug("Debugger$ProgressMonitoringThread.run() - this: " + hashCode() + ", " + "polling loop now starting...");
			
			while (!done)
			{
				try
				{
					// wait for it to resume then wait for it to stop again
					if (!debugger.isSuspended())
					{
						debugger.setState(IDebuggerEventListener.DebuggerEvent.RESUMED);
					}
		
					// Timeout 0 sends a GET with request timeout 0, so this call blocks until the
					// correlator suspends.
					IRuntimeLocation location = debugger.waitForSuspension(0);

					if (location != null && location.getCause() != null)
					{
						switch (location.getCause())
						{
						case REQUEST:
							{
								debugger.setState(IDebuggerEventListener.DebuggerEvent.SUSPENED);
								break;
							}
						case BREAKPOINT:
							{
								debugger.setState(IDebuggerEventListener.DebuggerEvent.SUSPENDED_USER_BREAKPOINT);
								break;
							}
						case ERROR:
							{
								debugger.setState(IDebuggerEventListener.DebuggerEvent.SUSPENDED_ERROR_BREAKPOINT);
								break;
							}
						case STEP:
							{
								debugger.setState(IDebuggerEventListener.DebuggerEvent.SUSPENDED_STEP_BREAKPOINT);
								break;
							}
						default:
							{ // do nothing
								break;
							}
						}
					}
				}
				catch (Throwable t)
				{
					logger.warn("Debugger$ProgressMonitoringThread.run() - Error while polling for progress");
					logger.debug("", t);
				}

				try
				{
					// Thread.interrupted also clears the flag, so an interrupt from finish skips
					// this wait rather than leaving the flag set for the next blocking call.
					if (!Thread.interrupted())
					{
						// wait a bit before trying again in case there is a problem
						// note that this is preempted by wakePollingThread
						synchronized (this)
						{
							// Two second back-off between polls; wakePollingThread and finish
							// notify this monitor to end it early.
							this.wait(2000);
						}
					}
				}
				catch (InterruptedException e) 
				{ 
					if (!done)
					{
						logger.debug("Debugger$ProgressMonitoringThread.run() - thread was interrupted, but is not done so ignoring the exception");
					}
				}
			}
		}
	
		/**
		 * Method used to terminate this thread from the outside.
		 * 
		 */
		public void finish()
		{
			logger.debug("Debugger$ProgressMonitoringThread.finish() - Setting done to true.");
			done = true;
			// Dropping the owner reference lets the Debugger be collected even if the thread
			// outlives the join timeout.
			debugger = null;
		
			synchronized (this)
			{
				notify();
			}

			// Interrupt after notify covers the case where the thread is not yet inside wait and
			// would otherwise sleep a further two seconds.
			interrupt();
			
			if (System.getProperty("com.raldemex.AP_DEFECT8668") != null)
			{
				try { sleep(100); }
				catch (InterruptedException ex)
				{
					// ignore
				}
			}
		}
	}



	public String getName()
	{
		return clientName;
	}
	public String getHost()
	{
		return hostname;
	}
	public int getPort()
	{
		return port;
	}
	public HTTPClientConnector getConnector()
	{
		return connector;
	}
	
	public void addDebuggerEventListener(IDebuggerEventListener listener)
	{
		synchronized (debugEventListeners)
		{
			// Duplicate registrations are ignored, so each listener receives each event at most
			// once.
			if (!debugEventListeners.contains(listener))
			{
				debugEventListeners.add(listener);
			}
		}
	}
	
	public void removeDebuggerEventListener(IDebuggerEventListener listener)
	{
		synchronized (debugEventListeners)
		{
			if (listener != null)
			{
				debugEventListeners.remove(listener);
			}
		}
	}
	
	private void notifyListeners(IDebuggerEventListener.DebuggerEvent event) 
	{
		IDebuggerEventListener[] debuglisteners = new IDebuggerEventListener[0];
		
		synchronized (debugEventListeners)
		{
			// Copy taken under the lock so listeners are called without holding it and may add or
			// remove listeners from inside handleEvent.
			debuglisteners = debugEventListeners.toArray(new IDebuggerEventListener[debugEventListeners.size()]);
		}
		
		for (IDebuggerEventListener listener : debuglisteners)
		{
			listener.handleEvent(event, this);
		}
	}
	
	/**
	 * Called from both the polling thread and client threads; synchronized so the generation
	 * counter and currentState change together.
	 */
	public synchronized void setState(IDebuggerEventListener.DebuggerEvent state)
	{
		// Incremented even for a null or unchanged state, so any setState call invalidates the
		// cached progress.
		++pollGeneration;
		if (state == null)
		{ 
			return;
		}
		// Only notify if this is different (the only exeption is that change 
		// taking place while we are stepping is marked as a resume step, 
		// during this time we are not very interested in what is happening)
		if (currentState != state && 
			(state != IDebuggerEventListener.DebuggerEvent.RESUMED || 
			 currentState != IDebuggerEventListener.DebuggerEvent.RESUMED_STEP))
			{
				// Listeners run while this Debugger's monitor is held; a listener that blocks on
				// another thread calling a synchronized method here would deadlock.
				notifyListeners(state);
		}
		// Stored even when no notification was sent, so a RESUMED arriving during stepping
		// replaces RESUMED_STEP.
		currentState = state;
	}
	
	/** 
	 * Enable debugging, allowing debugger commands to be sent.
	 * 
	 * @throws DebugException
	 * */
	public void enable() throws DebugException
	{
		sendCommand(DebuggerURIConstants.STATE, HTTPClientConnector.Method.PUT);
		setState(IDebuggerEventListener.DebuggerEvent.ENABLED);
	}	
	
	/** 
	 * Disable debugging.
	 * 
	 * @throws DebugException
	 * */
	public void disable() throws DebugException
	{
		sendCommand(DebuggerURIConstants.STATE, HTTPClientConnector.Method.DELETE);
		setState(IDebuggerEventListener.DebuggerEvent.DISABLED);
	}	

	public void sendCommand(String uri, HTTPClientConnector.Method method) throws DebugException
	{
		sendCommand(uri, method, null, HTTPClientConnector.TIMEOUT_DEFAULT);
	}
	public void sendCommand(String uri, HTTPClientConnector.Method method, byte[] requestContent) throws DebugException
	{
		sendCommand(uri, method, requestContent, HTTPClientConnector.TIMEOUT_DEFAULT);
	}
	public void sendCommand(String uri, HTTPClientConnector.Method method, byte[] requestContent, int timeout) throws DebugException
	{
		RaldemexResponse response = sendRequest(uri, method, requestContent, timeout);
		// The response body is discarded; only transport failures are reported, as DebugException.
		response.close();
	}


	public RaldemexResponse sendRequest(String uri, HTTPClientConnector.Method method) throws DebugException
	{
		return sendRequest(uri, method, null, HTTPClientConnector.TIMEOUT_DEFAULT);
	}
	public RaldemexResponse sendRequest(String uri, HTTPClientConnector.Method method, byte[] requestContent) throws DebugException
	{
		return sendRequest(uri, method, requestContent, HTTPClientConnector.TIMEOUT_DEFAULT);
	}
	public RaldemexResponse sendRequest(String uri, HTTPClientConnector.Method method, byte[] requestContent, int timeout) 
		throws DebugException
	{
		try
		{
			// Timeout 0 is passed through as given; waitForSuspension relies on it to wait without
			// limit.
			return connector.requestResponse(uri, method, requestContent, timeout);
		}
		catch (TransportException e)
		{
			throw DebugException.getException("debug", e);
		}
	}
	
	public String getDebuggerProperty(String uri, HTTPClientConnector.Method method, String propertyName) throws DebugException
	{
		try {
			RaldemexResponse response = sendRequest(uri, method);
			try
			{
				return StaxReaderHelper.readProperty(response.getReader(), propertyName);
			}
			finally
			{
				response.close();
			}
		} catch (XMLStreamException e) {
			throw new TargetRequestFailedException("Get debug failed: "+e.getMessage(), e);
		} 
	}
	
	/** Check the enabled state of the correlator instance.
	 * 
	 * @return true if enabled.
	 * @throws DebugException 
	 */
	public boolean isEnabled() throws DebugException
	{
		// Boolean.parseBoolean yields false for a missing or non-"true" property instead of
		// throwing.
		String debugStateStr = getDebuggerProperty(DebuggerURIConstants.STATE, HTTPClientConnector.Method.GET, DebuggerConstants.DEBUG);
		return Boolean.parseBoolean(debugStateStr);
	}
	
	public IDebugger getDebugger() 
	{
		return this;
	}
	

	public IBreakpointManager getBreakpointManager() 
	{
		return breakpointManager;
	}

	public IContext getContext(int id) throws DebugException
	{
		// Fetches every context from the server on each call; returns null when no context has the
		// id.
		for (IContext context : getContexts())
		{
			if (context.getID() == id)
			{
				return context;
			}
		}
		return null;
	}
	public IContext[] getContexts() throws DebugException 
	{
		
		try
		{
			RaldemexResponse response = sendRequest(DebuggerURIConstants.CONTEXTS, HTTPClientConnector.Method.GET);
			try
			{
				List<IContext> cList = new LinkedList<IContext>();
				StaxMap rootMap = StaxReaderHelper.parseMap(response.getReader());
				StaxList contexts = rootMap.getList(DebuggerConstants.CONTEXTS);
				@SuppressWarnings("unchecked")
				ListIterator<StaxNamedObject> iter = contexts.getIterator();
				while (iter.hasNext())
				{
					StaxNamedObject obj = iter.next();
					// Entries with another name or that are not maps are skipped silently.
					if (DebuggerConstants.CONTEXT.equals(obj.getName()) && obj instanceof StaxMap)
					{
						cList.add(new Context(this, (StaxMap)obj));
					}
				}
	
				return cList.toArray(new IContext[cList.size()]);
			}
			finally
			{
				response.close();
			}
		}
		catch(XMLStreamException e)
		{
			throw new TargetRequestFailedException("Get debug failed: "+e.getMessage(), e);
		}
	}
	
	public boolean isContextSuspended(IContext context)
	{
		synchronized(this)
		{
			// Refetches only when setState has run since the last successful fetch; otherwise the
			// cached map is reused.
			if (progressGeneration < pollGeneration)
			{
			
				updateProgress();
			}
			Boolean val = currentProgress.get(new Integer(context.getID()));
			if (val != null)
			{
				return val.booleanValue();
			}
		}
		// Unknown context ids, and every id after a failed fetch, report as not suspended.
		return false;
	}
	
	private synchronized void updateProgress()
	{
		try
		{	
			currentProgress = getProgress();
			progressGeneration = pollGeneration;
		} catch (DebugException e)
		{
			progressGeneration = -1;
		} 
	}
	
	public Map<Integer, Boolean> getProgress() throws DebugException
	{
		
		try
		{
			RaldemexResponse response = sendRequest(DebuggerURIConstants.PROGRESS, HTTPClientConnector.Method.GET);
			try
			{
				StaxMap rootMap = StaxReaderHelper.parseMap(response.getReader());
				StaxList contexts = rootMap.getList(DebuggerConstants.PROGRESS);
				Map<Integer,Boolean> retMap = new HashMap<Integer,Boolean>();
				@SuppressWarnings("unchecked")
				ListIterator<StaxNamedObject> iter = contexts.getIterator();
				while (iter.hasNext())
				{
					StaxNamedObject obj = iter.next();
					if (DebuggerConstants.CONTEXT_PROGRESS.equals(obj.getName()) && obj instanceof StaxMap)
					{
						StaxMap contextDetails = (StaxMap)obj;
						String id = contextDetails.getPropValue(DebuggerConstants.CONTEXT_ID);
						String pausedState = contextDetails.getPropValue(DebuggerConstants.PAUSED);
						// A missing or non-numeric context id throws NumberFormatException, which
						// is not wrapped in DebugException.
						Integer idObj = new Integer(id);
						// Any paused value other than "true", ignoring case, is treated as not
						// paused.
						Boolean isPaused = new Boolean(pausedState);
						retMap.put(idObj, isPaused);
					}
				}
	
				return retMap;
			}
			finally
			{
				response.close();
			}
		}
		catch (XMLStreamException e)
		{
			throw new TargetRequestFailedException("Get debug failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Checks if resume can be called.
	 */
	public boolean canResume() throws DebugException
	{
		return isEnabled();
	}

	/** 
	 * Checks if suspend can be called.
	 * 
	 * @return true if suspend can be called
	 * @throws DebugException
	 */
	public boolean canSuspend() throws DebugException
	{
		return isEnabled();
	}

	/** 
	 * Checks if the correlator is suspended.
	 * 
	 * @return true if suspended
	 * @throws DebugException
	 */
	public boolean isSuspended()
		throws DebugException
	{
		// Uses its own HttpURLConnection rather than the shared connector, putting a zero timeout
		// to the wait URI so the server answers at once.
		try
		{

			Map<String, Integer> properties = new HashMap<String, Integer>();

			properties.put(DebuggerConstants.TIMEOUT, new Integer(0));

			byte[] content = StaxWriterHelper.writeMapDocument(DebuggerConstants.RALDEMEX_REQUEST, properties);

			URL url = new URL("http", hostname, port, DebuggerURIConstants.WAIT_FOR_SUSPENSION);

			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setConnectTimeout(HTTPClientConnector.TIMEOUT_CONNECT);
			connection.setAllowUserInteraction(false);
			connection.setRequestProperty("Accept", "text/xml");
			connection.setRequestProperty("Accept-Charset", "utf-8");

			connection.setRequestProperty("Date", I18N.formatDateUsingISO(new Date()));

			final String USER_AGENT_STRING = "Raldemex/4.3.3.1 (" + 
			"releases/4.3.3_HF@169323; " + "Java/" + System.getProperty("java.version") + ")";
			connection.setRequestProperty("User-Agent", USER_AGENT_STRING);

			connection.setReadTimeout(HTTPClientConnector.TIMEOUT_DEFAULT);
			try
			{
				connection.setRequestMethod(HTTPClientConnector.Method.PUT.name());
			}
			catch (ProtocolException e)
			{
				throw new IllegalArgumentException(e);
			}
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-type", "text/xml");

			connection.connect();
			OutputStream os = connection.getOutputStream();
			os.write(content);
			os.flush();
			os.close();

			int responseCode = connection.getResponseCode();

			// Closing the input stream throws IOException for error statuses, so any non-2xx code
			// ends up as DebugException through the generic catch rather than the
			// TransportException below.
			connection.getInputStream().close();
			connection.disconnect();

			// 200 means the correlator is suspended and 204 means it is running; any other code is
			// an error.
			if (responseCode == HttpURLConnection.HTTP_OK)
			{
				return true;
			}
			else if (responseCode != HttpURLConnection.HTTP_NO_CONTENT)
			{
				throw new TransportException("Error returned from remote component: " + connection.getResponseMessage() + "(" + responseCode + ")"
					,responseCode);
			}
			else
			{
				return false;
			}
		}
		catch (XMLStreamException e)
		{
			throw new TargetRequestFailedException("Get debug failed: " + e.getMessage(), e);
		} catch (Exception e)
		{
			throw new DebugException(e.getMessage(), e);
		}
	}

	/** 
	 * Suspends the correlator.
	 * 
	 * @throws DebugException
	 */
	public void suspend() throws DebugException
	{
		sendCommand(DebuggerURIConstants.STOP, HTTPClientConnector.Method.PUT);
		// Set before waking the poller so listeners see SUSPENED even before the poller reports
		// the suspension cause.
		setState(IDebuggerEventListener.DebuggerEvent.SUSPENED);
		wakePollingThread();
	}

	/** 
	 * Resumes the correlator after a suspension.
	 * 
	 * @throws DebugException
	 */
	public void resume() throws DebugException
	{
		sendCommand(DebuggerURIConstants.RUN, HTTPClientConnector.Method.PUT);
		setState(IDebuggerEventListener.DebuggerEvent.RESUMED);		
		wakePollingThread();
	}

	/** 
	 * Wait for the correlator to suspend and return the location in the code from 
	 * which the suspension of this correlator originated.
	 * 
	 * @param timeout Timeout to wait for; 0 waits without a timeout
	 * @throws DebugException
	 */
	public IRuntimeLocation waitForSuspension(int timeout)
		throws DebugException, InterruptedException
	{
		RaldemexResponse response = null;
		try
		{
			// Timeout 0 uses a plain GET with no request timeout; a positive timeout needs a PUT
			// with a document because the timeout travels in the body.
			if (timeout == 0)
			{
				response = sendRequest(DebuggerURIConstants.WAIT_FOR_SUSPENSION, HTTPClientConnector.Method.GET, null, 0);
				StaxMap rootMap = StaxReaderHelper.parseMap(response.getReader());
				return new RuntimeLocation(this, rootMap);
			}
			else // non 0 suspent wait 
			{ // need put and doc because of timeout
				Map<String, String> properties = new HashMap<String, String>();
				properties.put(DebuggerConstants.TIMEOUT, new Integer(timeout).toString());
				byte[] doc = StaxWriterHelper.writeMapDocument(DebuggerConstants.RALDEMEX_REQUEST, properties);
				response = sendRequest(DebuggerURIConstants.WAIT_FOR_SUSPENSION, HTTPClientConnector.Method.PUT, doc);
				// 204 means the server's wait expired without a suspension.
				if (HttpURLConnection.HTTP_NO_CONTENT == response.getResponseCode())
				{
					throw new DebugException("Timed out waiting for suspension");
				}
				StaxMap rootMap = StaxReaderHelper.parseMap(response.getReader());
				return new RuntimeLocation(this, rootMap);
			}
		}
		catch (XMLStreamException e)
		{
			throw new DebugException(e);
		}
		finally
		{
			if (response != null)
			{
				response.close();
			}
		}
	}

	/** 
	 * Checks if step into is supported. 
	 * @throws DebugException
	 */
	public boolean canStepInto()
		throws DebugException
	{
		return isSuspended();
	}

	/** 
	 * Checks if step over is supported. 
	 * @throws DebugException
	 */
	public boolean canStepOver()
		throws DebugException
	{
		return isSuspended();
	}

	/** 
	 * Checks if step return is supported. 
	 * @throws DebugException
	 */
	public boolean canStepReturn()
		throws DebugException
	{
		return isSuspended();
	}

	/** 
	 * Instructs the correlator to step to the next action this takes it into a action. 
	 * 
	 * @throws DebugException
	 */
	public void stepInto()
		throws DebugException
	{
		// State is set before the command so the RESUMED the poller emits while stepping is
		// suppressed by setState.
		setState(IDebuggerEventListener.DebuggerEvent.RESUMED_STEP);
		sendCommand(DebuggerURIConstants.STEP, HTTPClientConnector.Method.PUT);
		wakePollingThread();
	}

	/** 
	 * Instructs the correlator to step to the next action this does not take it into a action. 
	 * 
	 * @throws DebugException
	 */
	public void stepOver()
		throws DebugException
	{
		setState(IDebuggerEventListener.DebuggerEvent.RESUMED_STEP);
		sendCommand(DebuggerURIConstants.STEP_OVER, HTTPClientConnector.Method.PUT);
		wakePollingThread();
	}

	/** 
	 * Steps until the correlator returns from the current action. 
	 * 
	 * @throws DebugException
	 */
	public void stepReturn()
		throws DebugException
	{
		setState(IDebuggerEventListener.DebuggerEvent.RESUMED_STEP);
		sendCommand(DebuggerURIConstants.STEP_OUT, HTTPClientConnector.Method.PUT);
		wakePollingThread();
	}

	private void ping() throws DebugException
	{
		try
		{
			connector.requestResponse("/correlator/ping").close();
		}
		catch (TransportException e)
		{
			throw DebugException.getException("ping", e);
		}
	}
}
