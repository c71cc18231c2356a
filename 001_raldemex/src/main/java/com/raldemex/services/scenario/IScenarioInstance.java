package com.raldemex.services.scenario;

import java.beans.PropertyChangeListener;
import java.util.Map;

/**
 * One instance of a scenario. Listeners are told of parameter value changes under the
 * parameter's name.
 * 
 * @see IScenarioDefinition
 */
public interface IScenarioInstance
{
	/** @return the scenario this is an instance of */
	public IScenarioDefinition getScenarioDefinition();

	/** @return the owner */
	public String getOwner();

	/** @return the instance id */
	public Long getId();

	/** @return the current state */
	public InstanceStateEnum getState();

	/**
	 * @param parameter an input or output parameter name
	 * @return the current value, or null if unknown
	 */
	public Object getValue(String parameter);

	/**
	 * Each value change arrives with the parameter's name as the property name.
	 */
	public void addListener(PropertyChangeListener listener);

	public void removeListener(PropertyChangeListener listener);

	/**
	 * Edit input values; blocks until the edit is acknowledged.
	 * 
	 * @param values new values by parameter name
	 * @return true if the edit succeeded
	 * @throws InvalidInputParameterException if a value is rejected
	 */
	public boolean setValues(Map<String, Object> values) throws InvalidInputParameterException;

	/**
	 * Edit one input value; blocks until the edit is acknowledged.
	 * 
	 * @param parameterName the parameter name
	 * @param value the new value
	 * @return true if the edit succeeded
	 * @throws InvalidInputParameterException if the value is rejected
	 */
	public boolean setValue(String parameterName, Object value) throws InvalidInputParameterException;

	/**
	 * Delete this instance; blocks until the deletion is acknowledged.
	 * 
	 * @return true if the instance was deleted
	 */
	public boolean delete();
}
