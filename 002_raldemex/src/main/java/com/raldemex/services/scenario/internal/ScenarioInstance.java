package com.raldemex.services.scenario.internal;

import com.raldemex.services.scenario.IScenarioDefinition;
import com.raldemex.services.scenario.IScenarioInstance;
import com.raldemex.services.scenario.InstanceStateEnum;
import com.raldemex.services.scenario.InvalidInputParameterException;
import com.raldemex.util.Logger;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Represents one instance of an event pattern defined in a
 * {@link com.raldemex.services.scenario.ScenarioService} service.
 * <p>
 * Once a ScenarioInstance is destroyed, it may no longer be 
 * used.
 */
public class ScenarioInstance implements Comparable<IScenarioInstance>, IScenarioInstance {
	
	private static final Logger LOGGER = Logger.getLogger(ScenarioInstance.class);
	
	/**
	 * Starts true so an instance is unusable until the constructor has run; only the constructor
	 * clears it and only destroy() sets it again.
	 */
	protected boolean destroyed = true;
	
	private ScenarioDefinition scenario;

	private Long instanceId;
	
	private String owner;
		
	private Map<String, Object> parameters = new HashMap<String, Object>();
	
	private PropertyChangeSupport propertyChangeSupport;
	
	protected InstanceStateEnum state;//Should only be set by ScenarioDefinition

	private long lastUpdateTime; // time last update was received
	
	/** 
	 * Constructor for internal use from factory methods.
	 */
	protected ScenarioInstance(ScenarioDefinition scenario,
			Long instanceId,
			String owner,
			InstanceStateEnum state,
			Map<String, Object> parameters, 
			long eventTimeInMillis)
	{
		this.scenario = scenario;
		this.instanceId=instanceId;
		this.owner = owner;
		this.state = state;
		// The map is kept, not copied, so later changes by the caller show through getValue() and
		// destroy() clears the caller's map too.
		this.parameters=parameters;
		this.destroyed = false;
		lastUpdateTime = eventTimeInMillis;
		
		propertyChangeSupport = new PropertyChangeSupport(this);
	}
	
	/**
	 * Calling this a second time logs a warning and throws RuntimeException rather than returning
	 * quietly.
	 */
	public synchronized void destroy()
	{
		final String msg = "This ScenarioInstance has already been destroyed and cannot be used.";
		if( destroyed ) {
			LOGGER.warn("ScenarioInstance.destroy() - "+msg);
			throw new RuntimeException(msg);
		}
		
		if( LOGGER.infoEnabled()) {
			LOGGER.info("ScenarioInstance.destroy() - destroying this instance (id=\""+instanceId+"\")...");
		}
		
		// Set before listeners are removed so that addListener() calls racing with this method
		// return early instead of registering on a dying instance.
		destroyed=true;
		if(LOGGER.debugEnabled())LOGGER.debug("ScenarioInstance.destroy() - removing all property change listeners...");
		
		if( null != propertyChangeSupport ) {
		
			PropertyChangeListener[] listeners=propertyChangeSupport.getPropertyChangeListeners();
			
			// Iterates over a snapshot array, so removing entries from the support object during
			// the loop is allowed.
			for(int l=0; l < listeners.length; ++l) { 
				/* removePropertyChangeListener() will fail to remove proxied
				 * listeners, so the named variant is used for those.
				 */ 
				if( listeners[l] instanceof PropertyChangeListenerProxy ) {
					PropertyChangeListenerProxy proxy= (PropertyChangeListenerProxy) listeners[l];
					propertyChangeSupport.removePropertyChangeListener( proxy.getPropertyName(), proxy );
				} else {
					propertyChangeSupport.removePropertyChangeListener(listeners[l]);
				}
			}
		}

		// After this getValue() returns null for every name, and applyUpdates() would fire every
		// later value as a change from null.
		parameters.clear();
		
		if( LOGGER.debugEnabled()) {
			LOGGER.debug("ScenarioInstance.destroy() - done.");
		}
	}
	
	
	public IScenarioDefinition getScenarioDefinition()
	{
		return scenario;
	}

	
	public String getOwner()
	{
		return owner;
	}
		
	
	public Long getId()
	{
		return instanceId;
	}
	
	
	public InstanceStateEnum getState()
	{
		return state;		
	}


	/**
	 * Returns null both for an unknown name and after destroy().
	 */
	public Object getValue(String parameter)
	{
		return parameters.get(parameter);
	}

    /* see; IScenarioInstance */
    public long getLastUpdateTime()
    {
        return lastUpdateTime;
    }

	/**
	 * Adds a listener that is notified when any instance parameter changes.
	 * If this ScenarioInstance has already been destroyed, then this method 
	 * fails (without blocking) and logs a warning message.
	 * <p>
	 * You should remove the listener before destroying this ScenarioInstance.
	 *  
	 * @param listener The listener to add.
	 * @throws NullPointerException If the listener is null.
	 */
	public void addListener(PropertyChangeListener listener) {
		// The destroyed flag is read without holding the lock that destroy() takes, so a listener
		// added concurrently with destroy() may still be registered.
		if( destroyed ) { 
			LOGGER.warn("ScenarioInstance.addListener() - Failed - this instance has already been destroyed. Returning without action."); 
			return;
		}
		if( null != listener ) {
			propertyChangeSupport.addPropertyChangeListener(listener);
		} else {
			throw new NullPointerException("ScenarioInstance.addListener() - The listener parameter must be non-null.");
		}
	}
	
	/**
	 * Adds a listener that is notified when a specific named parameter
	 * is changed. Note, you may add multiple listeners that all listen
	 * for the same parameter name and they will all be notified in 
	 * the usual manner.
	 * <p>
	 * If this ScenarioInstance has already been destroyed, then this method 
	 * fails (without blocking) and logs a warning message.
	 * <p>
	 * You should remove the listener before destroying this ScenarioInstance.
	 *  
	 * @param propertyName The property change event that the listener will be invoked for. 
	 * @param listener The listener to add. Must be non-null.
	 * @throws NullPointerException If the parameters do not meet the method requirements (non-null).
	 */
	public void addListener(String propertyName, PropertyChangeListener listener) {
		if( destroyed ) { 
			LOGGER.warn("ScenarioInstance.addListener() - Failed - this instance has already been destroyed. Returning without action."); 
			return;
		}
		if( (null != listener) && (null != propertyName) ) {
			propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
		} else {
			throw new NullPointerException("ScenarioInstance.addListener() - All parameters must be non-null.");
		}
	}
	
	/**
	 * Removes a listener.
	 *  
	 * @param listener The listener to remove. Ignored if null.
	 */
	public void removeListener(PropertyChangeListener listener) {
		if( null != listener ) {
			propertyChangeSupport.removePropertyChangeListener(listener);
		}
	}

	/**
	 * Removes a named-property listener.
	 * @param propertyName The property name (which this listener was added for previously). 
	 * Ignored if null. 
	 * @param listener The listener to remove. Ignored if null.
	 */
	public void removeListener(String propertyName, PropertyChangeListener listener) {
		if( (null != listener) && (null != propertyName) ) {
			propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
		}
	}
	
	/**
	 * Sets the values of a set of parameters (all or a subset can be provided). 
	 * If this ScenarioInstance has already been destroyed, then this method does no work and 
	 * returns false.
	 * 
	 * @param values The parameter names and values to set; all parameters should be
	 * present in the definition (although not necessarily all in this map). 
	 * @return True iff the operation succeeded.
	 * @throws InvalidInputParameterException if one or more parameters is specified incorrectly. 
	 * The exception message contains details. 
	 */
	public boolean setValues(Map<String, Object> values) throws InvalidInputParameterException {
		if( destroyed ) { 
			LOGGER.warn("ScenarioInstance.setValues() - Failed - this instance has already been destroyed. Returning success=false."); 
			return false; 
		}
		// Validation and the actual change are left to the definition; the new values only reach
		// this instance later through applyUpdates().
		return scenario.editInstance(this,values);
	}
	
	/**
	 * Sets the value of a parameter. If this ScenarioInstance has been destroyed,
	 * then this method does no work and returns false.
	 * 
	 * @param parameterName The parameter name.
	 * @param value The value of the parameter.
	 * @return True iff the operation succeeded.
	 * @throws InvalidInputParameterException If the specified parameter is not present or incorrectly
	 * specified. The exception message contains details. 
	 */
	public boolean setValue(String parameterName, Object value) throws InvalidInputParameterException {
        // Wraps the single pair in a one-entry map so it takes the same path and checks as
        // setValues().
        Map<String,Object> newParameters = new HashMap<String, Object>(1);
        newParameters.put(parameterName, value); 
        return setValues(newParameters);
    }

	/**
	 * Deletes this scenario instance via its scenario definition.
	 * <p>If this ScenarioInstance has been destroyed,
     * then this method does no work and returns false.
	 *
	 * @return True iff the delete operation succeeded and the ScenarioInstance was deleted. 
	 */
	public boolean delete() {
		if( destroyed ) { 
			LOGGER.warn("ScenarioInstance.delete() - Failed - this instance has already been destroyed. Returning success=false."); 
			return false; 
		}
		return scenario.deleteInstance(this);
	}

	@Override
	public String toString()
	{
		return "id="+instanceId;
	}
	
	
	/**
	 * Compares (by ID) each ScenarioInstance.
	 */
	public int compareTo(IScenarioInstance o)
	{
		// Throws NullPointerException if either id is null; ordering is purely numeric by id.
		return instanceId.compareTo(o.getId());
	}



	/* Applies the updated values, firing a property change event for each
	 * value that actually changed.
	 */
	protected void applyUpdates(Map<String, Object> updates, long timestampInMillis) {
        // The timestamp is recorded even when no value in the map actually changes.
        lastUpdateTime = timestampInMillis;		
		for(Iterator<java.util.Map.Entry<String,Object>> i = updates.entrySet().iterator(); i.hasNext(); ) {
			java.util.Map.Entry<String,Object> entry = i.next();
			
			String name = entry.getKey();
			Object newValue = entry.getValue();
			Object oldValue = getValue(name);
			
			// Skip null values and values that have not changed.
			if ( newValue != null && !newValue.equals(oldValue) ) {
				parameters.put(name,newValue); 
				// Fired after the map is updated, so a listener that calls getValue() sees the new
				// value.
				propertyChangeSupport.firePropertyChange(name,oldValue,newValue);
			}
		}
	}
}
