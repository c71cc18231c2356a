package com.raldemex.services.scenario.internal;

import com.raldemex.event.Event;
import com.raldemex.event.EventListenerAdapter;
import com.raldemex.event.IEventListener;
import com.raldemex.event.parser.EventType;
import com.raldemex.event.parser.Field;
import com.raldemex.event.parser.FloatFieldType;
import com.raldemex.event.parser.ParserRuntimeException;
import com.raldemex.event.parser.SequenceFieldType;
import com.raldemex.event.parser.StringFieldType;
import com.raldemex.services.event.IEventServiceChannel;
import com.raldemex.services.event.IResponseWrapper;
import com.raldemex.services.scenario.DiscoveryStatusEnum;
import com.raldemex.services.scenario.IScenarioDefinition;
import com.raldemex.services.scenario.IScenarioInstance;
import com.raldemex.services.scenario.IllegalCallingThreadException;
import com.raldemex.services.scenario.InstanceStateEnum;
import com.raldemex.services.scenario.InvalidInputParameterException;
import com.raldemex.services.scenario.ParameterTypeEnum;
import com.raldemex.services.scenario.ScenarioServiceException;
import com.raldemex.services.scenario.internal.validation.InputParamValidator;
import com.raldemex.util.Logger;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Implementation of an <code>ScenarioDefinition</code> which represents a 
 * Scenario Service Scenario definition.
 */
public class ScenarioDefinition implements Comparable<IScenarioDefinition>, IScenarioDefinition
{
	/* --------------------------------------------------
	 * instance variables
	 * --------------------------------------------------
	 */
	/** Logger for this class. */

	private final static Logger LOGGER = Logger.getLogger(ScenarioDefinition.class);

	/** flag for determining if this <code>ScenarioDefinition</code> has been destroyed. */

	protected boolean destroyed;

	protected EventType eventTypeReadyAck;
	protected EventType eventTypeWebInit;
	protected EventType eventTypeInstalled;

	protected String displayName;

	protected String scenarioId;

	protected String description;

	protected Set<String> inputNames;
	
	protected List<ParameterTypeEnum> inputTypes;

	protected List<String> inputConstraints;
	
	protected List<Object> inputDefaults;

	protected Set<String> outputNames;
	
	protected List<ParameterTypeEnum> outputTypes;

	/** Owning ScenarioService instance. */

	private ScenarioService scenarioService;

	// Control channel name

	protected String controlChannelName;

	// Data and instance-discovery channel name

	protected String dataAndDiscoveryChannelName;

	// Control event service channel

	IEventServiceChannel controlEventServiceChannel;

	// Data event service channel

	IEventServiceChannel dataEventServiceChannel;

	// Private channel named in RequestInstancesOnChannel events, on which the backend
	// returns Instance events to this client.

	protected String requestInstancesPrivateChannelName;


	/** Scenario instances. */

	private volatile Map<Long, ScenarioInstance> instances = new HashMap<Long, ScenarioInstance>();

	/** Waiters for outstanding requests, keyed by messageId. */

	private Map<Long, AckResponseSynchroniser> responseWaiters = Collections.synchronizedMap(new HashMap<Long, AckResponseSynchroniser>());

	/** 
	 * Object used by this <code>Scenario</code> to notify 
	 * listeners of property model changes . 
	 */

	private PropertyChangeSupport propertyChangeSupport;
	
	private IEventListener createdEventListener;
	private IEventListener instanceDiedEventListener;
	private IEventListener editedEventListener;
	private IEventListener deletedEventListener;
	private IEventListener updateEventListener;
	private IEventListener stateChangeEventListener;
	private IEventListener requestInstancesDoneListener;
	
	private Thread processingThread;
	
	// Instance discovery status

	protected DiscoveryStatusEnum discoveryStatus;
	
	// Validator used for validation of input parameters before definition events are sent
	
	private InputParamValidator validator;
	
	private boolean channelsInitialized;

	/* --------------------------------------------------
	 * service methods
	 * --------------------------------------------------
	 */

	/**
	 * Constructor.
	 *
	 * @param scenarioId is the Id of the Scenario Service Scenario.
	 * @param displayName is the displayName to be shown to the user.
	 * @param description is the description of the scenario.
	 * @param inputNames is the array of input names.
	 * @param inputTypes is the array of input types.
	 * @param inputConstraints is the array of input constraints.
	 * @param inputDefaults is the array of default values of the input parameters.
	 * @param outputNames is the array of output names.
	 * @param outputTypes is the array of output types.
	 * @param scenarioService is the Scenario Service instance.
	 * @throws ScenarioServiceException 
	 */
	protected ScenarioDefinition(String scenarioId, String displayName, String description,
		String[] inputNames, String[] inputTypes, String[] inputConstraints, String[] inputDefaults,
		String[] outputNames, String[] outputTypes,
		ScenarioService scenarioService) throws ScenarioServiceException
	{
		super();

		if (LOGGER.debugEnabled())
		{
			LOGGER.debug("ScenarioDefinition.<init>(...) - (id=\"" + scenarioId + "\") called.");
		}

		// Starts true so a constructor that throws part-way never leaves an object that reports
		// itself usable; it is only cleared once every list below has been built.
		this.destroyed = true;  // until we finish initializing

		this.scenarioId = scenarioId;

		this.displayName = displayName;

		this.description = description;

		// A LinkedHashSet keeps declaration order, which the positional lists of types,
		// constraints and defaults rely on. A repeated name is dropped here, so the name set then
		// runs one shorter than the type list and later names line up with the wrong types.
		this.inputNames = new LinkedHashSet<String>(Arrays.asList(inputNames));

		this.inputConstraints = Arrays.asList(inputConstraints);
		
		this.outputNames = new LinkedHashSet<String>(Arrays.asList(outputNames));

		this.scenarioService = scenarioService;

		// Save parameter types

		this.inputTypes = new ArrayList<ParameterTypeEnum>(inputTypes.length);

		for (int i=0; i<inputTypes.length; i++)
		{
			this.inputTypes.add( ParameterTypeEnum.fromScenarioType(inputTypes[i]) );
		}
		// Save parameter types

		this.outputTypes = new ArrayList<ParameterTypeEnum>(outputTypes.length);

		for (int i=0; i<outputTypes.length; i++)
		{
			this.outputTypes.add( ParameterTypeEnum.fromScenarioType(outputTypes[i]) );
		}
		
		
		// Convert the defaults from strings into input types
		
		this.inputDefaults = new ArrayList<Object>(inputDefaults.length);
		for (int i=0; i<inputDefaults.length; i++)
		{
			// Defaults are matched to types by position, so inputDefaults must be no longer than
			// inputTypes or get(i) throws IndexOutOfBoundsException and construction fails.
			this.inputDefaults.add( ParameterTypeEnum.decodeString(inputDefaults[i], this.inputTypes.get(i)) );
		}

		this.destroyed = false;  // we're fully set up

		// propertyChangeSupport must exist before setDiscoveryStatus, which fires a change through
		// it; swapping these two lines gives a NullPointerException.
		this.propertyChangeSupport = new PropertyChangeSupport(this);

		// initialise the discovery state machine

		setDiscoveryStatus(DiscoveryStatusEnum.PENDING);
		
		if (LOGGER.debugEnabled())
		{
			LOGGER.debug("ScenarioDefinition.<init>(...) - done.");
		}
	}
	
	/**
	 * Return false if the ScenarioDefinition is valid; true when when it has been destroyed.
	 */
	public boolean isDestroyed()
	{
		return destroyed;
	}

	/**
	 * Destroy this ScenarioDefinition, so that it may not be used any longer
	 * and releases its resources. Throws if it has already been destroyed.
	 * <p>
	 * Sets the discovery status back to PENDING.
	 */
	public synchronized void destroy()
	{
		if (destroyed)
		{
			String msg = "(id=\"" + scenarioId + "\") This ScenarioDefinition has already been destroyed and cannot be used.";
			LOGGER.warn("ScenarioDefinition.destroy() - " + msg);
			throw new RuntimeException(msg);
		}

		if (LOGGER.infoEnabled())
		{
			LOGGER.info("ScenarioDefinition.destroy() - destroying this instance " + 
					"(id=\"" + this.scenarioId + "\")...");
		}

		// Set first so that isDestroyed reports true to other threads while the channels and
		// instances are being torn down.
		this.destroyed = true;  // start destroying
		setDiscoveryStatus(DiscoveryStatusEnum.PENDING);
		// Cleared so that a later initChannels call would build the channels again instead of
		// reusing the removed ones.
		channelsInitialized = false;
		
		// destroy the event channels before the instances, so that no events
		// are processed for an instance after it has been destroyed
		if (null != controlChannelName)
		{
			if (LOGGER.debugEnabled())
				LOGGER.debug("ScenarioDefinition.destroy() - (id=\"" + this.scenarioId + "\") removing control channel");
			scenarioService.getEventService().removeChannel(controlChannelName);
		}
		if (null != dataAndDiscoveryChannelName)
		{
			if (LOGGER.debugEnabled())
				LOGGER.debug("ScenarioDefinition.destroy() - (id=\"" + this.scenarioId + "\") removing data channel");
			scenarioService.getEventService().removeChannel(dataAndDiscoveryChannelName);
		}

		// destroy the instances

		synchronized(instances)
		{
			Iterator<ScenarioInstance> iter = instances.values().iterator();
			while(iter.hasNext())
			{
				ScenarioInstance scenarioInstance = iter.next();

				if (LOGGER.debugEnabled())
				{
					LOGGER.debug("ScenarioDefinition.destroy() - " + 
						"(id=\"" + this.scenarioId + "\") destroying instance \"" + scenarioInstance.getId() + "\".");
				}

				// The entry is removed through the iterator before destroy is called, so anything
				// the instance's teardown triggers can no longer find it in the map.
				iter.remove();
				scenarioInstance.destroy();
			}
			instances.clear();
		}

		if (LOGGER.debugEnabled())
		{
			LOGGER.debug("ScenarioDefinition.destroy() - removing all property change listeners...");
		}

		// remove all property change listeners

		if (null != this.propertyChangeSupport)
		{
			PropertyChangeListener[] listeners = this.propertyChangeSupport.getPropertyChangeListeners();
			for(int l=0; l<listeners.length; ++l)
			{
				// Listeners registered for a single property come back wrapped in a proxy and are
				// only removed when their property name is given; a plain remove would leave them
				// attached.
				if (listeners[l] instanceof PropertyChangeListenerProxy)
				{
					PropertyChangeListenerProxy proxy = (PropertyChangeListenerProxy)listeners[l];
					this.propertyChangeSupport.removePropertyChangeListener(proxy.getPropertyName(), proxy);
				}
				else
				{
					this.propertyChangeSupport.removePropertyChangeListener(listeners[l]);
				}
			}
		}

		if (LOGGER.debugEnabled())
		{
			LOGGER.debug("ScenarioDefinition.destroy() - (id=\"" + this.scenarioId + "\") done.");
		}
	}
	
	public DiscoveryStatusEnum getDiscoveryStatus()
	{
		return this.discoveryStatus;
	}
	
	boolean isDiscoveryComplete()
	{
		return (this.discoveryStatus == DiscoveryStatusEnum.COMPLETE);
	}
	
	protected void setDiscoveryStatus(DiscoveryStatusEnum status)
	{
		if (LOGGER.debugEnabled())
		{
			LOGGER.debug("ScenarioDefinition.setDiscoveryStatus() - (id=\"" + this.scenarioId + 
				"\") new status is: " + status);
		}
		DiscoveryStatusEnum oldStatus = this.discoveryStatus;
		this.discoveryStatus = status;
		propertyChangeSupport.firePropertyChange("com.raldemex.services.scenario.IScenarioDefinition.InstanceDiscoveryStatus", oldStatus, status);
	}
	
	/**
	 * Sends a request for instances to this scenario definition, and does not wait for the
	 * request to be complete.  The change in state from PENDING to some other discovery status
	 * value can be monitored to find out when the discovery is complete.
	 * 
	 * @see getDiscoveryStatus
	 */
	public void requestInstances()
	{
		// Discovery runs once per PENDING period; an ACTIVE or COMPLETE definition returns at
		// once, so a second call does not send a second request.
		if (getDiscoveryStatus() != DiscoveryStatusEnum.PENDING)
			return;  // nothing to do

		// make sure we've created the private channel and registered for events
		initChannels();
		
		if (LOGGER.debugEnabled())
		{
			LOGGER.debug("ScenarioDefinition.requestInstances() - entered.");
		}

		// generate a message ID to tie a request and response events together
		Long messageId = ScenarioService.getNextMessageId();

		// get a reference to the channel to listen for the responses on
		IEventServiceChannel requestInstancesChannel = this.dataEventServiceChannel;

		// add the listeners for the responses to the channel

		if (LOGGER.debugEnabled())
			LOGGER.debug("ScenarioDefinition.requestInstances() - adding listeners...");
		// Both listeners filter on this messageId, so Instance and RequestInstancesDone events
		// answering another client's request on the shared channel are ignored.
		InstanceEventListener instanceEventListener = new InstanceEventListener(messageId);
		requestInstancesChannel.addEventListener(instanceEventListener, Constants.EVENTTYPE_INSTANCE);

		requestInstancesDoneListener = new RequestInstancesDoneEventListener(requestInstancesChannel, instanceEventListener);
		requestInstancesChannel.addEventListener(requestInstancesDoneListener, Constants.EVENTTYPE_REQUEST_INSTANCES_DONE);

		// Send a RequestInstancesOnChannel event to cause the instance service to return all
		// instances.

		// create the RequestInstancesOnChannel event and prepare it for sending
		Event requestInstancesOnChannelEvent;
		if( this.scenarioService.configUseUserDataChannel )
		{
			requestInstancesOnChannelEvent = new Event(Constants.EVENTTYPE_REQUEST_INSTANCES_ON_CHANNEL_BY_USER);
			try
			{
				requestInstancesOnChannelEvent.setField("owner", this.scenarioService.configUserFilter);
			}
			catch (Exception e)
			{
				LOGGER.fatal("ScenarioDefinition.requestInstances() - Error creating RequestInstancesOnChannel Event");
				LOGGER.debug("ScenarioDefinition.requestInstances()", e);
				return;
			}
		}
		else
		{
			requestInstancesOnChannelEvent = new Event(Constants.EVENTTYPE_REQUEST_INSTANCES_ON_CHANNEL);
		}
		try
		{
			requestInstancesOnChannelEvent.setField("scenarioId", scenarioId);
			requestInstancesOnChannelEvent.setField("messageId", messageId);
			requestInstancesOnChannelEvent.setField("channel", this.requestInstancesPrivateChannelName);
		}
		catch (Exception e)
		{
			LOGGER.fatal("ScenarioDefinition.requestInstances() - Error creating RequestInstancesOnChannel Event");
			LOGGER.debug("ScenarioDefinition.requestInstances()", e);
			return;
		}

		// record that the discovery has started
		setDiscoveryStatus(DiscoveryStatusEnum.ACTIVE);

		// send the request event, and leave the listeners registered to receive instances
		// (they will clean themselves up once the request is complete)
		if (LOGGER.debugEnabled())
			LOGGER.debug("ScenarioDefinition.requestInstances() - (id=\"" + this.scenarioId + "\") sending RequestInstances event...");
		scenarioService.sendEvent(requestInstancesOnChannelEvent);

		if (LOGGER.debugEnabled()) LOGGER.debug("ScenarioDefinition.requestInstances() - done.");
	}

	/**
	 * EventListener for processing "Instance" events received on the private channel 
	 * <p>
	 * These events indicate the instances that are available to the client.
	 */
	class InstanceEventListener extends EventListenerAdapter
	{
		final Long filterMessageId;

		InstanceEventListener (Long filterMessageId)
		{
			assert null != filterMessageId: "filterMessageId parameter must be non-null";

			this.filterMessageId = filterMessageId;
		}

		public void handleEvent(Event event) 
		{
			if (LOGGER.debugEnabled())
			{
				LOGGER.debug("ScenarioDefinition$InstanceEventListener.handleEvent() - received a " + 
						Constants.EVENTTYPE_INSTANCE.getName() + ".");
			}

			Long messageId = null;

			// check that the instance is applicable to this scenario definition
			String evtScenarioId = (String) ScenarioService.getField("scenarioId", event, String.class);
			if (!scenarioId.equals(evtScenarioId))
			{
				// instance is not for this scenario, but for another one
				if (LOGGER.debugEnabled())
				{
					LOGGER.debug("ScenarioDefinition$InstanceEventListener.handleEvent() - [" + scenarioId + 
							"]  - Instance event was for a different ScenarioDefinition."); 
				}
				return;

			}

			// try to read the messageId from the event
			try
			{
				messageId = (Long) event.getField("messageId");
			}
			catch (ParserRuntimeException e)
			{
				LOGGER.warn("ScenarioDefinition$InstanceEventListener.handleEvent() - " +
						"Failed to read messageId from a " + Constants.EVENTTYPE_INSTANCE.getName() + ".");
				return;
			}

			// Only replies to this request's messageId create instances here; replies to other
			// requests are logged and dropped.
			if (filterMessageId.equals(messageId))
			{
				handle_instanceCreated(event);
			}
			else
			{
				LOGGER.debug("ScenarioDefinition$InstanceEventListener.handleEvent() - " + 
						"Instance event was intended for some other client. " +
						"filterMessageId: " + filterMessageId + ", messageId: " + messageId); 
			}
		}
	}

	/**
	 * EventListener for processing "RequestInstancesDone" events received on the private channel.
	 * <p>
	 * These events indicate that the request is complete and that as many instances as
	 * are available have now been returned. On a matching event, this class removes the
	 * listeners added as part of the request and marks discovery as complete.
	 */
	class RequestInstancesDoneEventListener extends EventListenerAdapter
	{
		IEventServiceChannel requestInstancesEventServiceChannel = null;
		InstanceEventListener instanceEventListener = null;
		Long filterMessageId = null;
		
		RequestInstancesDoneEventListener(IEventServiceChannel channel, InstanceEventListener instanceListener)
		{
			assert null != channel : "channel parameter must be non-null";
			assert null != instanceListener : "instanceListener parameter must be non-null";

			this.requestInstancesEventServiceChannel = channel;
			this.instanceEventListener = instanceListener;
			this.filterMessageId = instanceEventListener.filterMessageId;
		}

		public void handleEvent(Event event) 
		{
			// check that the instance is applicable to this scenario definition
			String evtScenarioId = (String) ScenarioService.getField("scenarioId", event, String.class);
			if (!scenarioId.equals(evtScenarioId))
			{
				// instance is not for this scenario, but for another one
				if (LOGGER.debugEnabled())
				{
					LOGGER.debug("ScenarioDefinition$RequestInstancesDoneEventListener.handleEvent() - [" + 
							scenarioId + "]  - RequestInstancesDone event was for a different ScenarioDefinition."); 
				}
				return;
			}

			// try to read the messageId from the event
			Long messageId = null;
			try
			{
				messageId = (Long) event.getField("messageId");
			}
			catch (ParserRuntimeException e)
			{
				LOGGER.warn("ScenarioDefinition$RequestInstancesDoneEventListener.handleEvent() - " +
						"Failed to read messageId from a " + Constants.EVENTTYPE_REQUEST_INSTANCES_DONE.getName() + ".");
				return;
			}

			if (filterMessageId.equals(messageId))
			{
				if (LOGGER.debugEnabled())
				{
					LOGGER.debug("ScenarioDefinition$RequestInstancesDoneEventListener.handleEvent() - received a " + 
							Constants.EVENTTYPE_REQUEST_INSTANCES_DONE.getName() + ". Cleaning up listeners...");
				}
				// request is done and all instances available have now been returned
				// clean up the listeners added for this request
				requestInstancesEventServiceChannel.removeEventListener(instanceEventListener, Constants.EVENTTYPE_INSTANCE);
				// A listener removing itself from inside its own handleEvent; after this, later
				// RequestInstancesDone events for this request are no longer delivered.
				requestInstancesEventServiceChannel.removeEventListener(this, Constants.EVENTTYPE_REQUEST_INSTANCES_DONE);

				// record that the discovery has now completed
				setDiscoveryStatus(DiscoveryStatusEnum.COMPLETE);
			}
			else
			{
				LOGGER.debug("ScenarioDefinition$RequestInstancesDoneEventListener.handleEvent() - " +
						"RequestInstancesDone event was intended for some other client. " +
						"filterMessageId: " + filterMessageId + ", messageId: " + messageId);
			}

		}
	}
	
	/**
	 * Returns the id of this Scenario.
	 */

	public String getId()
	{
		return this.scenarioId;
	}

	/**
	 * Returns the human-readable name of this Scenario.
	 */
	public String getDisplayName()
	{
		return this.displayName;
	}
	
	/**
	 * Returns the description of this scenario's purpose. 
	 */
	
	public String getDescription()
	{
		return this.description;
	}

	/**
	 * Returns the names of the input parameters of this Scenario.
	 */

	public Set<String> getInputParameterNames()
	{
		return this.inputNames;
	}

	/**
	 * Returns the types of the input parameters of this Scenario.
	 */

	public List<ParameterTypeEnum> getInputParameterTypes()
	{
		return this.inputTypes;
	}
	
	/**
	 * Returns the strings representing the constraints of the input parameters.
	 */

	public List<String> getInputParameterConstraints()
	{
		return this.inputConstraints;
	}
	
	/**
	 * Returns a list of default values for the input parameters of the Scenario.
	 */

	public List<Object> getInputParameterDefaults()
	{
		return this.inputDefaults;
	}

	/**
	 * Returns the names of the output parameters of this Scenario.
	 */

	public Set<String> getOutputParameterNames()
	{
		return this.outputNames;
	}

	/**
	 * Returns the types of the output parameters of this Scenario.
	 */

	public List<ParameterTypeEnum> getOutputParameterTypes()
	{
		return this.outputTypes;
	}

	/**
	 * Returns a new <code>List</code> holding the <code>ScenarioInstance</code>s that 
	 * represent the currently known instances of this Scenario in the 
	 * ScenarioService.
	 * 
	 * @see com.raldemex.services.scenario.IScenarioDefinition#getInstances()
	 */

	public List<IScenarioInstance> getInstances()
	{
		List<IScenarioInstance> list = null;
		synchronized(instances)
		{
			list = new LinkedList<IScenarioInstance>(instances.values());
		}
		return list;
	}

	/**
	 * Retrieve a particular instance this definition represents.  
	 * <p>
	 * @param instanceId the instanceId of the instance to retrieve
	 */
	
	public IScenarioInstance getInstance(long instanceId)
	{
		IScenarioInstance anInstance = null;
		synchronized(instances)
		{
			anInstance = instances.get(new Long(instanceId));
		}
		return anInstance;
	}

	/**
	 * Get all the instances owned by 'ownerId'.
	 */
	
	public List<IScenarioInstance> getInstancesForOwner(String ownerId)
	{

		List<IScenarioInstance> owned = new ArrayList<IScenarioInstance>();

		if (ownerId != null)
		{
			synchronized(instances)
			{

				Iterator<ScenarioInstance> i = instances.values().iterator();
				while (i.hasNext())
				{
					IScenarioInstance instance = i.next();
					if (ownerId.equals(instance.getOwner()))
						owned.add(instance);
				}
			}
		}

		return owned;
	}

	/**
	 * Check to see if a given parameter is an input to this Scenario.
	 */

	public boolean isInputParameter(String param)
	{
		return this.inputNames.contains(param);
	}

	/**
	 * Check to see if a given parameter is an output to this Scenario.
	 */

	public boolean isOutputParameter(String param)
	{
		return this.outputNames.contains(param);
	}

	/**
	 * Add a <code>PropertyChangeListener</code> to the <code>Scenario</code>.
	 * @param listener change listener whose propertyChange method will be 
	 *                 called when this <code>Scenario</code>'s 
	 *                 properties change.
	 */

	public void addListener(PropertyChangeListener listener)
	{
		if (null != listener)
		{
			this.propertyChangeSupport.addPropertyChangeListener(listener);
			return;
		}
		throw new NullPointerException("ScenarioDefinition.addListener() - The listener parameter must be non-null.");
	}

	/**
	 * Add a <code>PropertyChangeListener</code> to the <code>Scenario</code> that 
	 * listens for changes to a specific property. 
	 * @param  propertyName the name of the property to listen on
	 * @param  listener the <code>PropertyChangeListener</code> to be added
	 * @see  #removeListener(String, PropertyChangeListener)
	 */

	public void addListener(String propertyName, PropertyChangeListener listener)
	{
		if (null != listener && null != propertyName)
		{
			this.propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
			return;
		}
		throw new NullPointerException("ScenarioDefinition.addListener() - All parameters must be non-null.");
	}

	/**
	 * Remove a listener from the <code>Scenario</code>.
	 * @param listener the listener that should be removed
	 */

	public void removeListener(PropertyChangeListener listener)
	{
		if (null != listener)
		{
			this.propertyChangeSupport.removePropertyChangeListener(listener);
		}
	}

	/**
	 * Remove a listener from the <code>Scenario</code> for a specific property.
	 * @param propertyName the property the listener was listening on
	 * @param listener the listener that should be removed
	 */

	public void removeListener(String propertyName, PropertyChangeListener listener)
	{
		if (null != listener && null != propertyName)
		{
			this.propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
		}
	}


	/**
	 * Create an instance of the Scenario. This method blocks until the creation acknowledgement is received.
	 * 
	 * @param owner is the owner of the new scenario.
	 * @return the newly created <code>ScenarioInstance</code>, or null if the Scenario could not be created for any reason.
	 * @throws InvalidInputParameterException 
	 * @throws IllegalCallingThreadException if called from inside a listener
	 */

	public IScenarioInstance createInstance(String owner) throws InvalidInputParameterException
	{
		return createInstance(owner, null, null, null);
	}

	/**
	 * Create an instance of the Scenario. This method blocks until the creation acknowledgement and creation events are received.
	 * 
	 *
	 * @param owner is the owner of the new scenario.
	 * @param inputPoints is a map of values corresponding to the input parameters of the Scenario.
	 * @return the newly created <code>ScenarioInstance</code>, or null if the Scenario could not be created for any reason.
	 * @throws InvalidInputParameterException 
	 * @throws IllegalCallingThreadException if called from inside a listener
	 */
	public IScenarioInstance createInstance(String owner, Map<String, Object> inputPoints) throws InvalidInputParameterException
	{

		return createInstance(owner, inputPoints, null, null);
	}

	/**
	 * Create an instance of the Scenario with a property change listener that will receive update notifications before
	 * the instance has been returned to the client.
	 * 
	 * This method blocks until the creation acknowledgement and creation events are received.
	 *
	 * @param owner is the owner of the new scenario.
	 * @param inputValues is a map of values corresponding to the input parameters of the Scenario.
	 * @param listener is a <code>PropertyChangeListener<code> for the instance.
	 * @return the newly created <code>ScenarioInstance</code>, or null if the Scenario could not be created for any reason.
	 * @throws InvalidInputParameterException 
	 * @throws IllegalCallingThreadException if called from inside a listener
	 */

	public IScenarioInstance createInstance(String owner, Map<String, Object> inputValues, PropertyChangeListener listener)
		throws InvalidInputParameterException
	{
		return createInstance(owner, inputValues, null, listener);
	}

	/**
	 * Create an instance of the Scenario with a property change listener that will receive update notifications before
	 * the instance has been returned to the client.
	 * 
	 * This method blocks until the creation acknowledgement and creation events are received.
	 *
	 * @param owner is the owner of the new scenario.
	 * @param inputValues is a map of values corresponding to the input parameters of the Scenario.
	 * @param property is the name of the property the listener is to be attached to.
	 * @param listener is a <code>PropertyChangeListener<code> for the instance.
	 * @return the newly created <code>ScenarioInstance</code>, or null if the Scenario could not be created for any reason.
	 * @throws InvalidInputParameterException 
	 * @throws IllegalCallingThreadException if called from inside a listener
	 */
	public IScenarioInstance createInstance(String owner, Map<String, Object> inputValues, String property, PropertyChangeListener listener) 
		throws InvalidInputParameterException
	{

		// Listener callbacks run on processingThread, and that same thread delivers the Created
		// event this call waits for, so a blocking create from a callback could never complete.
		if(Thread.currentThread() == processingThread) throw new IllegalCallingThreadException("create");
		
		// make sure we've created channels and registered for events
		initChannels();
		
		
		if (null == owner)
		{
			if (LOGGER.debugEnabled())
			{
				LOGGER.debug("ScenarioDefinition.createInstance() - owner param is null, using empty string instead.");
			}
			// A null owner becomes the empty string so the equals checks below and the owner field
			// of the event never see null.
			owner = "";
		}
	
		// If user filtering is enabled, we won't create instances for a different user
		if( this.scenarioService.configUseUserDataChannel &&
				!owner.equals(this.scenarioService.configUserFilter) &&
				!owner.equals("*") )
		{
			throw new InvalidInputParameterException("Cannot create for another user when filtering by user");
		}

		// Log a message on the info channel
		if (LOGGER.infoEnabled())
		{
	
			LOGGER.info("ScenarioDefinition.createInstance() - " + 
					"(id=\"" + this.scenarioId + "\") called for ScenarioId: " + scenarioId + ", owner: " + owner );
		}

		
		// ensure that all values supplied are valid

		validateInputParameters(inputValues, false, false);

		// Create an event to be sent

		Event createEvent = new Event(Constants.EVENTTYPE_CREATE);
		
		if (null == inputValues)
		{
			inputValues = new HashMap<String, Object>(this.inputNames.size());
		}

		Long messageId = ScenarioService.getNextMessageId();
		try
		{
			createEvent.setField("scenarioId", scenarioId);
			createEvent.setField("messageId", messageId);
			createEvent.setField("owner", owner);

			// set the Input list on the event, using the defaults from this class
			// if they were not explicitly overridden

			List<String> inputList = new ArrayList<String>(this.inputNames.size());
			int inputNameIndex = 0;
			Iterator<String> iter = this.inputNames.iterator();
			while (iter.hasNext())
			{
				String inputParamName = iter.next();

				// Values are matched to types by their position in inputNames, so the counter must
				// advance on both branches.
				if (inputValues.containsKey(inputParamName))
				{
					// Check to see the passed in value matches the format of 
					// the expected type

					Object inputParamValue = inputValues.get(inputParamName);
					
					ParameterTypeEnum type = this.inputTypes.get(inputNameIndex);
					// Each value is checked through its toString form, the same text that is put
					// into the event; for example Integer 5 goes out as "5".
					if (! ParameterTypeEnum.canDecodeString(inputParamValue.toString(), type))
					{
						String errMsg = inputParamName + " has mismatched type.  Expected type = " + type + ", " +
							"passed in value = " + inputParamValue;

						if (LOGGER.errorEnabled ())
							LOGGER.error("ScenarioDefinition.createInstance() - (id=\"" + this.scenarioId + "\") " + errMsg);
						throw new InvalidInputParameterException(errMsg);
					}

					inputList.add(inputParamValue + "");
				}
				else
				{
					if (LOGGER.debugEnabled())
					{
						LOGGER.debug("ScenarioDefinition.createInstance() - (id=\"" + this.scenarioId + "\") " + 
							"No value supplied for input param, using default value. Param name: " + inputParamName);
					}
					// use the default value for this parameter
					Object defaultValue = this.inputDefaults.get(inputNameIndex);
					inputList.add( defaultValue + "" );
				}
				inputNameIndex++;
			}
			createEvent.setField("inputFieldValues", inputList);
		}
		catch (InvalidInputParameterException iie)
		{
			// this occurs if there's a type error or an illegal value

			throw iie;

		} 
		catch (Exception e)
		{
			LOGGER.errorWithDebugStackTrace("ScenarioDefinition.createInstance() - Error creating Create event: ", e);
			return null;
		}

		// Send the create event to the back-end.
		IResponseWrapper response = null;
		//Create ack synchroniser
		
		AckResponseSynchroniser responseWaiter = new AckResponseSynchroniser(messageId, property, listener);

		// The waiter is registered before the request is sent, so a Created event arriving before
		// the Acknowledge still finds it and can attach the listener.
		responseWaiters.put(messageId, responseWaiter);
		try
		{
			// publish the CREATE on the control channel and wait for the acknowledgement

			try
			{
				response = this.controlEventServiceChannel.requestResponse(createEvent, Constants.EVENTTYPE_ACKNOWLEDGE);
			}
			catch (Exception e)
			{
				LOGGER.errorWithDebugStackTrace("ScenarioDefinition.createInstance() - (id=\"" + this.scenarioId + 
					"\") Error during request-response for Create event. Detail: ", e);
				return null;
			}
	
			if (response == null)
			{
				LOGGER.error("ScenarioDefinition.createInstance() - (id=\"" + this.scenarioId + 
					"\") Event Service may have been shutdown already.");
				return null;
			}
	
			// check whether the Create request succeeded
			// (the listener is already waiting for the Created event)
			Event acknowledgementEvent = response.getEvent();
			boolean success = false;
	
			try
			{
				success = ((Boolean) acknowledgementEvent.getField("success")).booleanValue();
			}
			catch (Exception e)
			{	
				LOGGER.errorWithDebugStackTrace("ScenarioDefinition.createInstance() - Could not get success parameter from acknowledge event: ", e);
				return null;
			}
	
			if (success)
			{		
				LOGGER.debug("ScenarioDefinition.createInstance() - Processing Acknowledge with success=true...");
	
				Long instanceId;
				try
				{
					instanceId = ((Long) acknowledgementEvent.getField("scenarioInstanceId"));
				}
				catch (Exception e)
				{
					LOGGER.errorWithDebugStackTrace("ScenarioDefinition.createInstance() - Could not get scenario id from acknowledge event: ", e);
					return null;
				}
							
				// Recording the ack alone does not finish a successful request; waitForCompletion
				// still blocks until the Created event reports gotResponse or TIMEOUT runs out.
				responseWaiter.gotAck(success);
				//allow the response to be garbage collected
				if (null != response)
				{
					response.releaseLock();
					response = null;
				}
				responseWaiter.waitForCompletion(); //ok result unimportant
				// This can still return null if the wait timed out before the Created event
				// registered the instance.
				return instances.get(instanceId);
			}
			else
			{
				// Couldn't create the scenario instance
				LOGGER.warn("ScenarioDefinition.createInstance() - (id=\"" + this.scenarioId + 
						"\") Failed to create new instance (NACK)");
				// Tell the waiter I got an ack
				responseWaiter.gotAck(false);
			}
		}
		finally
		{
			//allow the response to be garbage collected
			if (null != response)
				response.releaseLock();

			//remove the waiter in case of unexpected exceptions
			if (!responseWaiter.finished())
				responseWaiter.failed();
		}
		return null;
	}



	public String toString()
	{
		return displayName;
	}
	public int compareTo(IScenarioDefinition o)
	{
		return scenarioId.compareTo(o.getId());
	}

	/**
	 * Edit an instance. This method blocks until the edit acknowledgement (and any other response events) are received.
	 * 
	 * @param instance The instance of to edit.
	 * @param parameters Is a map of values keyed by input parameter name. Input parameters not in the map
	 * keep the instance's current value.
	 * @return true if instance was successfully edited.
	 * @throws InvalidInputParameterException 
	 * @throws IllegalCallingThreadException if called from inside a listener
	 */
	protected boolean editInstance(ScenarioInstance instance, Map<String, Object> parameters) throws InvalidInputParameterException
	{

		if(Thread.currentThread() == processingThread) throw new IllegalCallingThreadException("edit");
		
		// Log a message on the info channel
		if (LOGGER.infoEnabled())
		{
			LOGGER.info("ScenarioDefinition.editInstance() - called for ScenarioId: " + scenarioId + ", owner: " + instance.getOwner() +
				", instanceId: " + instance.getId());
		}
		//ensure that all values supplied are valid

		validateInputParameters(parameters, false, true);

		// Create an event to be sent

		Event editEvent = new Event(Constants.EVENTTYPE_EDIT);

		Long messageId = ScenarioService.getNextMessageId();
		try
		{

			editEvent.setField("scenarioId", scenarioId);
			editEvent.setField("messageId", messageId);
			editEvent.setField("scenarioInstanceId", instance.getId());

			// Set the inputFieldValues list on the event, using the instance's current value for a field unless overridden

			List<String> editList = new ArrayList<String>();
			int inputNameIndex = 0;
			Iterator<String> iter = this.inputNames.iterator();
			while ( iter.hasNext())
			{
				String name = iter.next();
				if ( parameters.containsKey(name) )
				{

					// check that the given parameter matches the specified type

					Object paramValue = parameters.get(name);

					ParameterTypeEnum inputType = this.inputTypes.get(inputNameIndex);
					if (! ParameterTypeEnum.canDecodeString(paramValue.toString(), inputType))
					{
						String errMsg = name + " has mismatched type.  Expected type = " + inputType + ", " +
							"passed in value = " + paramValue;

						LOGGER.error("ScenarioDefinition.editInstance() - (id=\"" + this.scenarioId + "\") " + errMsg);
						
						throw new InvalidInputParameterException(errMsg);
					}

					// Both branches send toString text; an input that is missing from the map and
					// has no current value on the instance throws a NullPointerException, which
					// the generic catch below turns into a false result.
					editList.add( parameters.get(name).toString() );
				}
				else
				{
					//use the instance's current value

					editList.add( instance.getValue(name).toString() );
				}
				inputNameIndex++;
			}

			editEvent.setField("inputFieldValues", editList);
		}
		catch (InvalidInputParameterException iipe)
		{
			// this occurs if there's a type error or an illegal value

			throw iipe;

		}
		catch (Exception e)
		{
			LOGGER.errorWithDebugStackTrace("ScenarioDefinition.editInstance() - Error creating Edit event: ", e);
			return false;
		}

		// Send the edit event to the back-end.
		IResponseWrapper response = null;
		// publish the EDIT to the control channel
		AckResponseSynchroniser responseWaiter = new AckResponseSynchroniser(messageId);
		responseWaiters.put(messageId, responseWaiter);
		try
		{
			try
			{
				// This may return null in case something went wrong
				response = this.controlEventServiceChannel.requestResponse(editEvent, Constants.EVENTTYPE_ACKNOWLEDGE);
			}
			catch (Exception e)
			{
				LOGGER.errorWithDebugStackTrace("ScenarioDefinition.editInstance() - (id=\"" + this.scenarioId + "\") Error sending Edit event: ", e);
				return false;
			}
	
			if (response == null)
			{
				LOGGER.error("ScenarioDefinition.editInstance() - (id=\"" + this.scenarioId + 
					"\") Event Service may have been shutdown already.");
				return false;
			}
	
			// check whether the Edit request was successful
			Event acknowledgementEvent = response.getEvent();
			boolean success = false;
			try
			{
				success = ((Boolean) acknowledgementEvent.getField("success")).booleanValue();
			}
			catch (Exception e)
			{
				LOGGER.errorWithDebugStackTrace("ScenarioDefinition.editInstance() - Could not get success parameter from acknowledge event: ", e);
				return false;
			}
			responseWaiter.gotAck(success);

			//allow the response to be garbage collected
			if (null != response)
			{
				response.releaseLock();
				response = null;
			}

			// it's possible for this to be interrupted
			boolean result = success && responseWaiter.waitForCompletion();
			return result;
		}
		finally
		{
			//allow the response to be garbage collected
			if (null != response)
				response.releaseLock();
			//make sure the responseWaiter is removed
			if (!responseWaiter.finished())
				responseWaiter.failed();
		}
	}

	// Validate the input parameters using the InputParamValidator for this definition.
	//
	private void validateInputParameters(Map<String, Object> parameters, boolean stopAtFirstError, boolean edit)
		throws InvalidInputParameterException
	{
		if (null == validator) validator = new InputParamValidator(this);

		validator.validateParameters(parameters, stopAtFirstError, edit);
	}

	/**
	 * Delete an instance.
	 * 
	 * @param instance The instance of to delete.
	 * @return true if instance was successfully deleted.
	 */
	protected boolean deleteInstance(ScenarioInstance instance)
	{
		// Log a message on the info channel
		if (LOGGER.infoEnabled())
		{
			LOGGER.info("ScenarioDefinition.deleteInstance() - called for ScenarioId: " + scenarioId + ", owner: " + instance.getOwner() +
					", instanceId: " + instance.getId());
		}

		Event deleteEvent = new Event(Constants.EVENTTYPE_DELETE);
		// The calling thread is checked after the Event object is built, but still before anything
		// is sent or registered.
		if (Thread.currentThread() == processingThread) throw new IllegalCallingThreadException("delete");
		
		Long messageId = ScenarioService.getNextMessageId();
		try
		{
			// Create Event to Send

			deleteEvent.setField("scenarioId", scenarioId);
			deleteEvent.setField("messageId", messageId);
			deleteEvent.setField("scenarioInstanceId", instance.getId());
		}
		catch (Exception e)
		{
			LOGGER.error("ScenarioDefinition.deleteInstance() - Error creating Delete event");
			LOGGER.debug("ScenarioDefinition.deleteInstance()", e);
			return false;
		}

		IResponseWrapper response = null;
		// publish the DELETE to the CONTROL channel	
		AckResponseSynchroniser responseWaiter = new AckResponseSynchroniser(messageId);
		responseWaiters.put(messageId, responseWaiter);
		try
		{
			try
			{
				// This may return null in case something went wrong
				response = this.controlEventServiceChannel.requestResponse(deleteEvent, Constants.EVENTTYPE_ACKNOWLEDGE);
			}
			catch (Exception e)
			{
				LOGGER.error("ScenarioDefinition.deleteInstance() - (id=\"" + this.scenarioId + "\") Error sending Delete event");
				LOGGER.debug("ScenarioDefinition.deleteInstance()", e);
				return false;
			}

			if (response == null)
			{
				LOGGER.error("ScenarioDefinition.deleteInstance() - (id=\"" + this.scenarioId + 
					"\") Event Service may have been shutdown already.");
				return false;
			}

			// check whether the Delete request succeeded
			Event acknowledgementEvent = response.getEvent();
			boolean success = false;

			try
			{
				success = ((Boolean) acknowledgementEvent.getField("success")).booleanValue();
			}
			catch (Exception e)
			{
				LOGGER.error("ScenarioDefinition.deleteInstance() - (id=\"" + this.scenarioId + "\") Could not get success parameter from acknowledge event");
				LOGGER.debug("ScenarioDefinition.deleteInstance()", e);
				return false;
			}

			// We've done what we have to. Allow this response to be garbage collected

			responseWaiter.gotAck(success);

			if (null != response)
			{
				response.releaseLock();
				response = null;
			}

			// it's possible for this to be interrupted

			return success && responseWaiter.waitForCompletion();
		}
		finally
		{
			//allow the response to be garbage collected
			if (null != response)
				response.releaseLock();
			//make sure the responseWaiter is removed
			if (!responseWaiter.finished())
				responseWaiter.failed();
		}
	}

	// ---------------------------------------------
	// Handlers for channel events
	// ----------------------------------------------

	private void handle_instanceDied(Event event)
	{
		// Records the delivering thread so that blocking create, edit or delete calls made from
		// listeners fired below can be detected and refused.
		processingThread = Thread.currentThread();
		// get the id from the event
		Long id = (Long) ScenarioService.getField("scenarioInstanceId", event, Long.class);

		if (LOGGER.debugEnabled())
		{
			LOGGER.debug("ScenarioDefinition.handle_instanceDied() - called with instanceId = " + id);
		}

		ScenarioInstance instance = instances.get(id);
		if (instance == null)
		{
			// log an error if we don't know this instance,
			// but only if backend discovery is complete
				
			if (isDiscoveryComplete())
			{
				LOGGER.error("ScenarioDefinition.handle_instanceDied() - (id=\"" + this.scenarioId + 
						"\") Got InstanceDied event for unknown Scenario instance with id=" + id);
			}
		}
		else
		{
			// notify the listeners
			
			LOGGER.info("ScenarioDefinition.handle_instanceDied() - Got instance Died for instance " + instance);
			propertyChangeSupport.firePropertyChange("com.raldemex.services.scenario.IScenarioDefinition.InstanceDied", null, instance);
		}
		
		if (LOGGER.debugEnabled())
		{
			LOGGER.debug("ScenarioDefinition.handle_instanceDied() - done.");
		}
	}

	private void handle_instanceStateChange(Event event)
	{
		processingThread = Thread.currentThread();
		// get the id from the event
		Long id = (Long) ScenarioService.getField("scenarioInstanceId", event, Long.class);

		if (LOGGER.debugEnabled())
		{
			LOGGER.debug("ScenarioDefinition.handle_instanceStateChange() called with instanceId = " + id);
		}

		ScenarioInstance instance = instances.get(id);
		if (instance == null)
		{
			// log an error if we don't know the instance for this StateChange event,
			// but only if backend discovery is complete
				
			if (isDiscoveryComplete())
			{
				LOGGER.error("ScenarioDefinition.handle_instanceStateChange() - (id=\"" + this.scenarioId + 
						"\") Got StateChange event for unknown Scenario instance with id=" + id);
			}
		}
		else
		{
			String curState = (String) event.getField("state");
			instance.state = InstanceStateEnum.fromString(curState);
			propertyChangeSupport.firePropertyChange("com.raldemex.services.scenario.IScenarioDefinition.InstanceStateChanged", null, instance);
		}
		
		if (LOGGER.debugEnabled())
		{
			LOGGER.debug("ScenarioDefinition.handle_instanceStateChange() - done.");
		}
	}
	
	
	// A new Scenario Instance has been created - the result of a Created or Instance event.
	// Releases any request waiting on the event's messageId.

	private void handle_instanceCreated(Event event)
	{
		processingThread = Thread.currentThread();
		AckResponseSynchroniser responseWaiter = null;
		try
		{
			if (LOGGER.debugEnabled())
			{
				LOGGER.debug("ScenarioDefinition.handle_instanceCreated() - Event: " + event);
			}

			// Get the instance Id from the event 
			Long id = (Long) ScenarioService.getField("scenarioInstanceId", event, Long.class);

			// Get the messageId from the event 
			Long messageId = (Long) ScenarioService.getField("messageId", event, Long.class);

			// Get the Ack Synchronization object from the messageId 
			responseWaiter = responseWaiters.get(messageId);

			ScenarioInstance instance = null;
			// Created and Instance events can both report the same id, so a known instance is
			// reused rather than built and announced twice.
			if (! instances.containsKey(id))
			{
				// get the parameters from the event if this instance has not already been created

				String owner = (String) ScenarioService.getField("owner", event, String.class);

				Map<String, Object> values = new HashMap<String, Object>();

				try
				{
					collectInputFieldValues(event, values);
				}
				catch (ParserRuntimeException pre)
				{
					LOGGER.errorWithDebugStackTrace (
						"ScenarioDefinition.handle_instanceCreated() - (id=\"" + this.scenarioId + "\") Unable to process the Created event input values. " +
							"Detail: ", pre);
					return;
				}
				try
				{
					collectOutputFieldValues(event, values);
				}
				catch (ParserRuntimeException pre)
				{
					LOGGER.errorWithDebugStackTrace (
						"ScenarioDefinition.handle_instanceCreated() - (id=\"" + this.scenarioId + "\") Unable to process the Created event output values. " +
							"Detail: ", pre);
					return;
				}

				// Construct the new scenario instance from state in the Scenario service instance event

				String stateString = (String) ScenarioService.getField("state", event, String.class);
				InstanceStateEnum stateEnum = null;
				try
				{
					stateEnum = InstanceStateEnum.fromString(stateString);
				}
				catch (IllegalArgumentException iae)
				{
					LOGGER.error("ScenarioDefinition.handle_instanceCreated() - " +
							"Instance event has unrecognised value for state field: " + stateString);
					LOGGER.debug("ScenarioDefinition.handle_instanceCreated()", iae);
					return;
				}

				// Event time is in seconds; it is converted to milliseconds, e.g. 12.5 becomes
				// 12500.
				instance = new ScenarioInstance( this, id, owner, stateEnum, values, (long) (event.getTime()*1000.0) );

				synchronized(instances){ instances.put(id, instance); }

				// notify the listeners this has been added

				propertyChangeSupport.firePropertyChange("com.raldemex.services.scenario.IScenarioDefinition.InstanceAdded", null, instance);
			}
			else
			{
				instance = instances.get(id);
			}
			if (null != responseWaiter && responseWaiter.getPropertyListener() != null)
			{
				LOGGER.debug("ScenarioDefinition.handle_instanceCreated() - Adding property listener to instance");
				if (responseWaiter.getProperty() != null)
					instance.addListener(responseWaiter.getProperty(), responseWaiter.getPropertyListener());
				else
					instance.addListener(responseWaiter.getPropertyListener());
			}
			
		}
		finally
		{
			// must always release the createRequest
			if (null != responseWaiter)
			{
				// In the finally block so a waiting creator is released even when the event could
				// not be processed; that creator then returns null from instances.get.
				responseWaiter.gotResponse();
				// Blocks this delivery thread until the creator has acked or TIMEOUT passes, so
				// when a Created event comes before its Acknowledge, later events on this thread
				// wait too.
				responseWaiter.waitForCompletion();
			}
		}
		if (LOGGER.debugEnabled())
		{
			LOGGER.debug("ScenarioDefinition.handle_instanceCreated() - done.");
		}
	}

	private void handle_instanceEdited(Event event)
	{
		processingThread = Thread.currentThread();
		try
		{
			// get the id from the event 
			Long id = (Long) ScenarioService.getField("scenarioInstanceId", event, Long.class);

			if (LOGGER.debugEnabled())
			{
				LOGGER.debug("ScenarioDefinition.handle_instanceEdited() - called with instanceId = " + id);
			}

			// get the instance from the map of instances we currently know about

			ScenarioInstance instance = instances.get(id);
			if ( instance == null)
			{
				// Log an error only if client side discovery has completed. Before that,
				// edited events may arrive for instances that have not been discovered yet.
				if (isDiscoveryComplete())
				{
					LOGGER.error("ScenarioDefinition.handle_instanceEdited() - (id=\"" + this.scenarioId + 
							"\") Got Edited event for unknown Scenario instance with id=" + id);
				}
				return;
			}

			// get the parameters from the event

			Map<String, Object> values = new HashMap<String, Object>();

			try
			{
				collectInputFieldValues(event, values);
			}
			catch (ParserRuntimeException pre)
			{
				LOGGER.errorWithDebugStackTrace(
					"ScenarioDefinition.handle_instanceEdited() - (id=\"" + this.scenarioId + "\") Unable to process the Edited event input values. " +
						"Detail: ", pre);
				return;
			}

			// apply the parameters we obtained to the instance
			instance.applyUpdates(values, (long) (event.getTime()*1000.0));

			// notify the listeners associated with the property change support 

			propertyChangeSupport.firePropertyChange("com.raldemex.services.scenario.IScenarioDefinition.InstanceEdited", null, instance);

		}
		finally
		{
			// Get the messageId from the event to match against what we're waiting on
			Long messageId = (Long) ScenarioService.getField("messageId", event, Long.class);

			// Get the Ack Synchronization object from the messageId 
			AckResponseSynchroniser responseWaiter = responseWaiters.get(messageId);
			if (null != responseWaiter)
			{
				responseWaiter.gotResponse();
				responseWaiter.waitForCompletion();
			}
		}

	}

	private void handle_instanceDeleted(Event event)
	{
		processingThread = Thread.currentThread();
		try
		{
			// get the id from the event 
			Long id = (Long) ScenarioService.getField("scenarioInstanceId", event, Long.class);

			if (LOGGER.debugEnabled())
			{
				LOGGER.debug("ScenarioDefinition.handle_instanceDeleted() - called with instanceId = " + id);
			}

			ScenarioInstance instance = instances.get(id);
			if ( instance == null)
			{
				if (isDiscoveryComplete())
				{
					LOGGER.error("ScenarioDefinition.handle_instanceDeleted() - (id=\"" + this.scenarioId + 
							"\") Got Deleted event for unknown Scenario instance with id=" + id);
				}
			}
			else
			{
				// Removed from the map before destroy and the notification, so listeners reacting
				// to InstanceRemoved no longer see the instance through getInstance.
				synchronized(instances){ instances.remove(id); }
			
				// Unlink all the listeners we have with the scenarioinstance
				// so they don't receive any more events for this instance 

				instance.destroy();

				// notify the listeners this has been removed

				propertyChangeSupport.firePropertyChange("com.raldemex.services.scenario.IScenarioDefinition.InstanceRemoved", null, instance);
			}
		}
		finally
		{
			// Get the messageId from the event to match against what we're waiting on
			Long messageId = (Long) ScenarioService.getField("messageId", event, Long.class);
			// Get the Ack Synchronization object from the messageId 
			AckResponseSynchroniser responseWaiter = responseWaiters.get(messageId);

			if (null != responseWaiter)
			{
				responseWaiter.gotResponse();
				responseWaiter.waitForCompletion();
			}
		}
	}


	/**
	 * Handle an <code>Update</code> event, updating the output values of the local instance.
	 * 
	 * @param event is the <code>Event</code> to handle.
	 */

	private void handle_instanceUpdated(Event event)
	{
		processingThread = Thread.currentThread();
		Object id;
		try
		{
			// get the id from the event 
			id = event.getField("scenarioInstanceId");
			
			if (LOGGER.debugEnabled())
			{
				LOGGER.debug("ScenarioDefinition.handle_instanceUpdated() - " +
						"(id=\"" + this.scenarioId + "\") called with instanceId = " + id);
			}
		}
		catch (ParserRuntimeException pre)
		{
			LOGGER.error("ScenarioDefinition.handle_instanceUpdated() - (id=\"" + this.scenarioId + 
				"\") Update event has unknown parameter: " + "scenarioInstanceId");
			LOGGER.debug("ScenarioDefinition.handle_instanceUpdated()", pre);
			return;
		}


		// The id is read as a raw field and used directly as the key; it only matches if the
		// parser returns a Long.
		ScenarioInstance instance = (ScenarioInstance) instances.get(id);
		if (instance == null)
		{
			if (LOGGER.infoEnabled())
			{
				if (isDiscoveryComplete())
				{
					LOGGER.info("ScenarioDefinition.handle_instanceUpdated() - Got Update for unknown Scenario instance with id="
								+ id);
					LOGGER.info("ScenarioDefinition.handle_instanceUpdated() - event = " + event.getText());
				}
			}
		}
		else
		{

			Map<String, Object> updates = new HashMap<String, Object>();

			try
			{
				collectOutputFieldValues(event, updates);
			}
			catch (ParserRuntimeException pre)
			{
				LOGGER.error("ScenarioDefinition.handle_instanceUpdated() - (id=\"" + this.scenarioId + 
					"\") Unable to process the Update event output values. " +
					"Detail: " + pre.getMessage());
				return;
			}

			Double timestamp = (Double) ScenarioService.getField("timeStamp", event, Double.class);
			// The timeStamp field is in seconds and is scaled to milliseconds.
			instance.applyUpdates(updates, (long)(timestamp.doubleValue()*1000));
			propertyChangeSupport.firePropertyChange("com.raldemex.services.scenario.IScenarioDefinition.InstanceUpdated", null, instance);
		}
	}


	// get the input parameter values from the event into a map

	private void collectInputFieldValues(Event srcEvent, Map<String, Object> targetMap) throws ParserRuntimeException
	{
		String name = null;
		Object value = null;
		List<String> inputValues = null;

		// Get the list of input parameter values from the inputFieldValues field

		try	{ inputValues = (List<String>) srcEvent.getField("inputFieldValues"); }
		catch (ParserRuntimeException pre)
		{
			LOGGER.errorWithDebugStackTrace("ScenarioDefinition.collectInputFieldValues() - Unknown field: " + name + ": ", pre);
			throw pre;
		}

		// iterate over names, values and types together, stopping when any of them runs out

		Iterator<String> valuesIter = inputValues.iterator();
		Iterator<String> namesIter = this.inputNames.iterator();
		Iterator<ParameterTypeEnum> typesIter = this.inputTypes.iterator();

		// Stops at the shortest of the three, so extra values in the event are ignored and missing
		// ones leave names out of the map instead of failing.
		while (namesIter.hasNext() && valuesIter.hasNext() && typesIter.hasNext())
		{
			name = namesIter.next();
			value = ParameterTypeEnum.decodeString(valuesIter.next(), typesIter.next());

			targetMap.put(name, value);
		}
	}


	// get the output parameter values from the event into a map

	private void collectOutputFieldValues(Event srcEvent, Map<String, Object> targetMap) throws ParserRuntimeException
	{
		String name = null;
		Object value = null;
		List<String> outputValues = null;

		// Get the list of output parameter values from the outputFieldValues field

		try	{ outputValues = (List<String>) srcEvent.getField("outputFieldValues"); }
		catch (ParserRuntimeException pre)
		{
			LOGGER.errorWithDebugStackTrace("ScenarioDefinition.collectOutputFieldValues() - Unknown field: " + name + ": ", pre);
			throw pre;
		}

		// iterate over names, values and types together, stopping when any of them runs out

		Iterator<String> valuesIter = outputValues.iterator();
		Iterator<String> namesIter = this.outputNames.iterator();
		Iterator<ParameterTypeEnum> typesIter = this.outputTypes.iterator();

		while (namesIter.hasNext() && valuesIter.hasNext() && typesIter.hasNext())
		{
			name = namesIter.next();
			value = ParameterTypeEnum.decodeString(valuesIter.next(), typesIter.next());

			targetMap.put(name, value);
		}
	}

	private void defineControlEventTypes()
	{
		if (LOGGER.debugEnabled())
		{
			LOGGER.debug("ScenarioDefinition.defineEventTypes() - called");
		}
		
		// com.raldemex.scenario.*.ReadyAck
		eventTypeReadyAck = new EventType(Constants.makeSpecificEventTypeName(this, "ReadyAck"),
				Constants.FIELDS_READY_ACK);

		// com.raldemex.scenario.*.Installed

		Field[] fields_Installed = new Field[2];
		fields_Installed[0] = new Field("installationTime", FloatFieldType.TYPE);
		fields_Installed[1] = new Field("apiHash", StringFieldType.TYPE);
		eventTypeInstalled = new EventType(Constants.makeSpecificEventTypeName(this, "Installed"),
				fields_Installed);

		// com.raldemex.scenario.*.WebInit

		Field[] fields_WebInit = new Field[2];
		fields_WebInit[0] = new Field("installed", eventTypeInstalled);
		fields_WebInit[1] = new Field("instances", new SequenceFieldType(Constants.EVENTTYPE_INSTANCE));
		eventTypeWebInit = new EventType(Constants.makeSpecificEventTypeName(this, "WebInit"),
				fields_WebInit);

		// register the control event types on the control channel
		
		this.controlEventServiceChannel.registerEventType(eventTypeReadyAck);
		this.controlEventServiceChannel.registerEventType(eventTypeInstalled);
		this.controlEventServiceChannel.registerEventType(eventTypeWebInit);
		this.controlEventServiceChannel.registerEventType(Constants.EVENTTYPE_ACKNOWLEDGE);
		
		if (LOGGER.debugEnabled())
		{
			LOGGER.debug("ScenarioDefinition.defineEventTypes() - done.");
		}
	}

	private void initControlChannel() 
	{
		
		// Set control channel Properties
		
		Map<String, Object> controlChannelProperties = new TreeMap<String, Object>(this.scenarioService.getConfig());
		// A null value overrides any setting copied from the service config, so control events are
		// always held by strong references.
		controlChannelProperties.put("inboundEventQueueSoftReferencePrefixes", null); // always strong
		controlChannelProperties.put("messageIdFieldName", null);
		
		// create the channel
		
		if (LOGGER.debugEnabled()) LOGGER.debug("ScenarioDefinition.initControlChannel() - " + 
			"(id=\"" + this.scenarioId + "\") creating control channel...");
		this.controlChannelName = scenarioId + ".Control";
		this.controlEventServiceChannel = this.scenarioService.getEventService().addChannel(this.controlChannelName,controlChannelProperties);	
		
		// add the required types to the eventservice, for use by this control channel
		defineControlEventTypes();

		
		if(LOGGER.debugEnabled()) LOGGER.debug("ScenarioDefinition.initControlChannel() - adding listeners for event types...");
		
	}

	private synchronized void initChannels()
	{
		if(channelsInitialized)
			return;
		
		initControlChannel();
		initDataChannel();
		channelsInitialized = true;
	}
	

	private void initDataChannel() 
	{

		if (LOGGER.debugEnabled())
		{
			LOGGER.debug("ScenarioDefinition.initDataChannel() - " + 
				"(id=\"" + this.scenarioId + "\") creating data channel...");
		}
		Map<String, Object> dataChannelProperties = new TreeMap<String, Object>(this.scenarioService.getConfig());
		if (this.scenarioService.configStrongDataInboundEventQueue)
		{
			dataChannelProperties.put("inboundEventQueueSoftReferencePrefixes", null);
		}
		else
		{ // Update events on this queue may be soft-referenced
			Set<String> prefixes = new HashSet<String>(1);
			// Only Update events may be soft-referenced, so under memory pressure updates can be
			// dropped while Created, Edited and Deleted events are kept.
			prefixes.add("com.raldemex.scenario.Update");
			dataChannelProperties.put("inboundEventQueueSoftReferencePrefixes", prefixes);
		}
		
		// Assemble the event Service channel name(s) and add the channel.
		
		// DATA channel (used for discovering instances and for receiving data)
		
		this.dataAndDiscoveryChannelName = null;
		if ( this.scenarioService.configUseRawDataChannel )
			this.dataAndDiscoveryChannelName = scenarioId + ".Data.Raw";
		else
			this.dataAndDiscoveryChannelName = scenarioId + ".Data";
		
		// Add filters on the data channel if required
		if( this.scenarioService.configUseUserDataChannel )
		{
			// With user filtering, e.g. id "S" and user "u" gives "S.Data:u,S.Data:*", so both the
			// user's own instances and "*" instances are received.
			this.dataAndDiscoveryChannelName = this.dataAndDiscoveryChannelName + ":" + this.scenarioService.configUserFilter +
			"," + this.dataAndDiscoveryChannelName + ":*";
		}
	
		dataChannelProperties.put("messageIdFieldName", null);

		// generate a PRIVATE channel name to use to discover instances
		this.requestInstancesPrivateChannelName = 
			ScenarioService.generateNewPrivateChannelName() + '_' + "InstanceDiscovery";
		
		// Join the two channels together using ","

		this.dataAndDiscoveryChannelName = 
			this.dataAndDiscoveryChannelName + "," + this.requestInstancesPrivateChannelName;

		LOGGER.info("ScenarioDefinition.initDataChannel(...) - Data and Instance-discovery channel names: \"" + 
				this.dataAndDiscoveryChannelName + "\"");
		
		this.dataEventServiceChannel = 
			this.scenarioService.getEventService().addChannel(this.dataAndDiscoveryChannelName,dataChannelProperties);

		// add the Data events 

		if (LOGGER.debugEnabled()) LOGGER.debug("ScenarioDefinition.initDataChannel(...) - adding listeners for event types...");

		// Register updates listener

		updateEventListener = new EventListenerAdapter()
		{
			public void handleEvent(Event event) {
				if (LOGGER.debugEnabled())
				{
					LOGGER.debug(
							"ScenarioDefinition.initDataChannel()$EventListenerAdapter.handleEvent() - [" + scenarioId + "] " +
							"received a " + Constants.EVENTTYPE_UPDATE.getName() + "."); 
				}
				handle_instanceUpdated(event);
			}
		};

		this.dataEventServiceChannel.addEventListener(updateEventListener, Constants.EVENTTYPE_UPDATE);
		
		// Register state-change listener
		
		stateChangeEventListener = new EventListenerAdapter()
		{
			public void handleEvent(Event event) {
				if (LOGGER.debugEnabled())
				{
					LOGGER.debug(
							"ScenarioDefinition.initDataChannel()$EventListenerAdapter.handleEvent() - [" + scenarioId + "] " +
							"received a " + Constants.EVENTTYPE_STATE_CHANGE.getName() + "."); 
				}
				handle_instanceStateChange(event);
			}
		};
		
		this.dataEventServiceChannel.addEventListener(stateChangeEventListener, Constants.EVENTTYPE_STATE_CHANGE);
			

		// Register the listener for receiving InstanceCreated events

		createdEventListener = new EventListenerAdapter()
		{
			public void handleEvent(Event event) 
			{
				if (LOGGER.debugEnabled())
				{
					LOGGER.debug("ScenarioDefinition.initDataChannel()$EventListenerAdapter.handleEvent() "
						+ "- [" + scenarioId + "] received a " + Constants.EVENTTYPE_CREATED.getName() + "."); 
				}
				handle_instanceCreated(event);
			}
		};
		this.dataEventServiceChannel.addEventListener(createdEventListener, Constants.EVENTTYPE_CREATED);

		// Register the listener for receiving InstanceEdited events

		editedEventListener = new EventListenerAdapter()
		{
			public void handleEvent(Event event)
			{ 
				if (LOGGER.debugEnabled()) 
				{
					LOGGER.debug("ScenarioDefinition.initDataChannel()$EventListenerAdapter.handleEvent() " +
						"- [" + scenarioId + "] received a " + Constants.EVENTTYPE_EDITED.getName() + ".");	
				}
				handle_instanceEdited(event);
				if (LOGGER.debugEnabled()) 
				{
					LOGGER.debug( "ScenarioDefinition.initDataChannel()$EventListenerAdapter.handleEvent() " +
						"- [" + scenarioId + "] received a " + Constants.EVENTTYPE_EDITED.getName() + ". Done.");
				}
			}
		};
		this.dataEventServiceChannel.addEventListener(editedEventListener, Constants.EVENTTYPE_EDITED);

		// Register the listener for receiving InstanceDeleted events

		deletedEventListener = new EventListenerAdapter()
		{
			public void handleEvent(Event event)
			{
				if (LOGGER.debugEnabled()) 
				{
					LOGGER.debug("ScenarioDefinition.initDataChannel()$EventListenerAdapter.handleEvent() " +
						"- [" + scenarioId + "] received a " + Constants.EVENTTYPE_DELETED.getName() + ".");	
				}
				handle_instanceDeleted(event);
			}
		};
		this.dataEventServiceChannel.addEventListener(deletedEventListener, Constants.EVENTTYPE_DELETED);


		// Register the listener for receiving InstanceDied events
		
		instanceDiedEventListener = new EventListenerAdapter()
		{
			public void handleEvent(Event event)
			{
				if (LOGGER.debugEnabled()) 
				{
					LOGGER.debug("ScenarioDefinition.initDataChannel()$EventListenerAdapter.handleEvent() " +
						"- [" + scenarioId + "] received a " + Constants.EVENTTYPE_INSTANCE_DIED.getName() + ".");	
				}
				handle_instanceDied(event);
			}
		};
		
		this.dataEventServiceChannel.addEventListener(instanceDiedEventListener, Constants.EVENTTYPE_INSTANCE_DIED);
		
	}

	/**
	 * Synchronization object for waiting to see if what response we got
	 */
	class AckResponseSynchroniser
	{
		/**
		 * We got the expected ack
		 */
		boolean gotAck = false;

		/**
		 * Whether the ack was successful
		 */
		boolean success = false;

		/**
		 * We got the expected non-ack response
		 */
		boolean gotResponse = false;

		/**
		 * The ID of the request awaiting a response
		 */
		Long messageId;

		/**
		 * How long we wait for an ack/data response (milliseconds)
		 */
		public final long TIMEOUT;

		/**
		 * An optional property name to listen to
		 */
		String property;

		/**
		 * PropertyChangeListener attached to this response
		 */
		PropertyChangeListener listener; 

		AckResponseSynchroniser( Long messageId)
		{
			TIMEOUT = ScenarioDefinition.this.scenarioService.configAckDataTimeout;
			this.messageId = messageId;
		}

		AckResponseSynchroniser( Long messageId, String property, PropertyChangeListener listener)
		{
			TIMEOUT = ScenarioDefinition.this.scenarioService.configAckDataTimeout;
			this.messageId = messageId;
			this.property = property;
			this.listener = listener;
		}

		public String getProperty() {return this.property;}
		public PropertyChangeListener getPropertyListener() {return this.listener;}

		synchronized void gotAck(boolean success)
		{
			LOGGER.debug("AckResponseSynchroniser["+messageId+"].gotAck("+success+")");
			this.success = success;
			gotAck = true;
			checkForNotify();
		}

		synchronized void gotResponse()
		{
			LOGGER.debug("AckResponseSynchroniser["+messageId+"].gotResponse()");
			gotResponse = true;
			checkForNotify();
		}

		synchronized void failed()
		{
			LOGGER.debug("AckResponseSynchroniser["+messageId+"].failed()");
			// Marks the request finished with success false, which wakes a waiter and makes
			// finished() true.
			gotAck(false);
			// remove the waiter in case of unexpected exceptions
			responseWaiters.remove(messageId);
		}

		private void checkForNotify()
		{
			LOGGER.debug("AckResponseSynchroniser["+messageId+"].checkForNotify()");
			if (finished())
				notify();
		}

		/**
		 * Whether the request is finished - either a failed ack was received,
		 * or a successful ack and the response were both received.
		 */
		boolean finished()
		{
			LOGGER.debug("AckResponseSynchroniser["+messageId+"].finished() = " + ((gotAck && (!success)) || (gotAck && gotResponse)));
			// A failed ack finishes at once; a successful one also needs the response event. A
			// response with no ack never finishes on its own.
			return (gotAck && (!success)) || (gotAck && gotResponse);
		}

		synchronized boolean waitForCompletion()
		{
			LOGGER.debug("AckResponseSynchroniser["+messageId+"].waitForCompletion()");
			try
			{
				// One timed wait with no loop; a spurious wakeup or interrupt ends the wait early,
				// and the result is then taken from finished().
				if (!finished())
					wait(TIMEOUT);
			}
			catch (InterruptedException ie)
			{
				LOGGER.info("Interrupted in AckResponseSynchroniser["+messageId+"]");
			}
			LOGGER.debug("AckResponseSynchroniser[" + messageId + "].waitForCompletion() - wait finished");

			// There's now nothing left to wait for. However, unless this is a 
			// comms timeout, something will now be reading the response,
			// so the waiter is safe to remove.
			responseWaiters.remove(messageId);
			return finished();
		}
	}
}
