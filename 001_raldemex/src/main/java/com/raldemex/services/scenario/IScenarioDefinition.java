package com.raldemex.services.scenario;

import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A scenario known to an {@link IScenarioService}: its parameters and its instances.
 * <p>
 * Listeners are told of instance changes under the property names
 * "com.raldemex.services.scenario.IScenarioDefinition." followed by InstanceAdded,
 * InstanceRemoved, InstanceDied, InstanceEdited, InstanceStateChanged, InstanceUpdated or
 * InstanceDiscoveryStatus; the new value is the instance (or the discovery status).
 * 
 * @see IScenarioInstance
 */
public interface IScenarioDefinition
{
	/** @return the scenario id */
	public String getId();

	/** @return the human-readable name */
	public String getDisplayName();

	/** @return the description of the scenario */
	public String getDescription();

	/** @return the input parameter names, in order */
	public Set<String> getInputParameterNames();

	/** @return the input parameter types, in the order of the names */
	public List<ParameterTypeEnum> getInputParameterTypes();

	/** @return the input parameter constraints (validation XML, may be empty), in the order of the names */
	public List<String> getInputParameterConstraints();

	/** @return the input parameter default values, in the order of the names */
	public List<Object> getInputParameterDefaults();

	/** @return the output parameter names, in order */
	public Set<String> getOutputParameterNames();

	/** @return the output parameter types, in the order of the names */
	public List<ParameterTypeEnum> getOutputParameterTypes();

	/** @return a new list of the currently known instances */
	public List<IScenarioInstance> getInstances();

	/** @return the progress of instance discovery */
	public DiscoveryStatusEnum getDiscoveryStatus();

	/**
	 * Property names are the interface's full name plus the event, e.g.
	 * "com.raldemex.services.scenario.IScenarioDefinition.InstanceAdded".
	 */
	public void addListener(String propertyName, PropertyChangeListener listener);

	public void removeListener(PropertyChangeListener listener);

	public void removeListener(String propertyName, PropertyChangeListener listener);

	/**
	 * Create an instance with default input values; blocks until it is created.
	 * 
	 * @param owner the owner of the new instance
	 * @return the new instance, or null if it could not be created
	 * @throws InvalidInputParameterException if an input value is rejected
	 * @throws IllegalCallingThreadException if called from a listener notification
	 */
	public IScenarioInstance createInstance(String owner) throws InvalidInputParameterException;

	/**
	 * Create an instance; blocks until it is created.
	 * 
	 * @param owner the owner of the new instance
	 * @param inputValues input values by parameter name; missing ones take their defaults
	 * @return the new instance, or null if it could not be created
	 * @throws InvalidInputParameterException if an input value is rejected
	 * @throws IllegalCallingThreadException if called from a listener notification
	 */
	public IScenarioInstance createInstance(String owner, Map<String, Object> inputValues) throws InvalidInputParameterException;
}
