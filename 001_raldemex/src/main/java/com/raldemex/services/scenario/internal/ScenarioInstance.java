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
 * The concrete implementation of IScenarioInstance.
 */
public class ScenarioInstance implements Comparable<IScenarioInstance>, IScenarioInstance {
	
	private static final Logger LOGGER = Logger.getLogger(ScenarioInstance.class);
	
	/**
	 * The scenario definition this instance belongs to.
	 */
	private ScenarioDefinition scenario;
	
	/**
	 * Used as the natural ordering key in compareTo, so it must be non-null for any instance that
	 * gets sorted.
	 */
	private Long instanceId;
	private String owner;
	/**
	 * Replaced in the constructor by the caller's map, so the instance holds that same map and
	 * destroy() clears it for every holder.
	 */
	private Map<String, Object> parameters = new HashMap<String, Object>();
	private PropertyChangeSupport propertyChangeSupport;
	
	/**
	 * The current state of this instance; may be set directly by subclasses.
	 */
	protected InstanceStateEnum state;
	
	/**
	 * Starts true but the constructor always sets it to false, so a live instance is false until
	 * destroy() runs.
	 */
	protected boolean destroyed = true;

	private long lastUpdateTime;
	
	/**
	 * Takes ownership of the parameters map without copying it; applyUpdates and destroy both
	 * mutate it in place.
	 */
	protected ScenarioInstance(ScenarioDefinition scenario, Long instanceId, String owner, InstanceStateEnum state, Map<String, Object> parameters, long eventTimeInMillis) {
		this.scenario = scenario;
		this.instanceId = instanceId;
		this.owner = owner;
		this.state = state;
		this.parameters = parameters;
		this.destroyed = false;
		this.lastUpdateTime = eventTimeInMillis;
		
		this.propertyChangeSupport = new PropertyChangeSupport(this);
	}
	
	/**
	 * Destroy this instance, deregistering all associated listeners
	 * and clearing its parameter values.
	 * <p>
	 * You must not use the instance after calling this method.
	 * @throws RuntimeException if the instance has already been destroyed.
	 */
	public synchronized void destroy() {
		// A second destroy() call throws rather than returning quietly, so callers must track
		// whether they already destroyed the instance.
		if (destroyed) {
			final String msg = "This ScenarioInstance has already been destroyed and cannot be used.";
			LOGGER.warn("ScenarioInstance.destroy() - " + msg);
			throw new RuntimeException(msg);
		}
		
		if (LOGGER.infoEnabled()) LOGGER.info("ScenarioInstance.destroy() - destroying this instance (id=\"" + this.instanceId + "\")...");
		// Set before listener removal so concurrent addListener calls see the flag and return
		// early instead of registering on a dying instance.
		destroyed = true;		
		
		// deregister all listeners
		if (LOGGER.debugEnabled()) LOGGER.debug("ScenarioInstance.destroy() - removing all property change listeners...");
		
		if (null != propertyChangeSupport){
			PropertyChangeListener[] listeners = propertyChangeSupport.getPropertyChangeListeners();
			for(int l=0;l<listeners.length;l++){
				// Listeners registered under a property name come back wrapped in a proxy and must
				// be removed with that name, or they stay registered.
				if (listeners[l] instanceof PropertyChangeListenerProxy){  // This is because the listener has a propertyName added
					PropertyChangeListenerProxy proxy = (PropertyChangeListenerProxy)listeners[l];
					propertyChangeSupport.removePropertyChangeListener(proxy.getPropertyName(), proxy);
				}else{
					propertyChangeSupport.removePropertyChangeListener(listeners[l]);
				}
			}
		}
		// After this, getValue returns null for every name.
		parameters.clear();
		
		if (LOGGER.debugEnabled()) LOGGER.debug("ScenarioInstance.destroy() - done.");
	}
	
	/**
	 * Get the scenario definition this instance belongs to.
	 * @return the scenario definition
	 */
	@Override
	public IScenarioDefinition getScenarioDefinition() {
		
		return scenario;
	}

	@Override
	public String getOwner() {
		return owner;
	}
	@Override
	public Long getId() {
		return instanceId;
	}
	@Override
	public InstanceStateEnum getState() {
		return state;
	}
	@Override
	public Object getValue(String parameter) {
		return parameters.get(parameter);
	}
	
	@Override
	public long getLastUpdateTime(){
		return lastUpdateTime;
	}
	
	@Override
	public void addListener(PropertyChangeListener listener) {
		// Listener registration on a destroyed instance is logged and ignored rather than thrown,
		// unlike destroy().
		if (destroyed) {
			LOGGER.warn("ScenarioInstance.addListener() - Failed - this instance has already been destroyed. Returning without action.");
			return;
		}
		if (null == listener) throw new NullPointerException("ScenarioInstance.addListener() - The listener parameter must be non-null.");

		propertyChangeSupport.addPropertyChangeListener(listener);
	}
	@Override
	public void addListener(String propertyName, PropertyChangeListener listener) {
		if (destroyed) {
			LOGGER.warn("ScenarioInstance.addListener() - Failed - this instance has already been destroyed. Returning without action.");
			return;
		}
		if (null == listener || null == propertyName) throw new NullPointerException("ScenarioInstance.addListener() - All parameters must be non-null.");

		propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
	}
	@Override
	public void removeListener(PropertyChangeListener listener) {
		// Null listeners are ignored silently, and removal works even after destroy().
		if (null == listener) {
			return;
		}
		propertyChangeSupport.removePropertyChangeListener(listener);
	}
	@Override
	public void removeListener(String propertyName, PropertyChangeListener listener) {
		if (null == listener || null == propertyName) {
			return;
		}

		propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
	}
	
	@Override
	public boolean setValues(Map<String,Object> newParameters) throws InvalidInputParameterException {
		// Edits go through the scenario definition, not straight into parameters; the local map
		// changes later only through applyUpdates.
		if (destroyed) {
			LOGGER.warn("ScenarioInstance.setValues() - Failed - this instance has already been destroyed. Returning success=false.");
			return false;
		}
		return scenario.editInstance(this, newParameters);
	}
	@Override
	public boolean setValue(String parameterName, Object value) throws InvalidInputParameterException {
		// Wraps the single pair so it goes through the same validation and destroyed check as
		// setValues.
		Map<String,Object> newParameters = new HashMap<String,Object>(1);
		newParameters.put(parameterName, value);
		return setValues(newParameters);
	}
	
	/**
	 * Delete the instance.
	 * 
	 * @return false if this instance has already been destroyed,
	 * otherwise the result of the scenario definition's delete request.
	 */
	@Override
	public boolean delete() {
		if (destroyed) {
			LOGGER.warn("ScenarioInstance.delete() - Failed - this instance has already been destroyed. Returning success=false.");
			return false;
		}
		return scenario.deleteInstance(this);
	}
	
	@Override
	public String toString() {
		return "id=" + instanceId;
	}
	
	@Override
	public int compareTo(IScenarioInstance o) {
		// Orders by id only; throws NullPointerException if either id is null.
		return instanceId.compareTo(o.getId());
	}
	
	/**
	 * Handle update(s) to the values of this scenario.
	 * 
	 * @param updates Updates to apply. If a parameter exists in these updates that doesn't
	 * already exist in this instance's data, it gets added. Null values are ignored.
	 * @param timestampInMillis The timestamp of the scenarioUpdate event that
	 * is causing this change.
	 */
	protected void applyUpdates(Map<String, Object> updates, long timestampInMillis) {
		// The timestamp is recorded even when no value actually changes.
		this.lastUpdateTime = timestampInMillis;
		
		// for each entry in updates, check to see if it's different to what is already here. if it is, apply
		for (Iterator<Map.Entry<String,Object>> i = updates.entrySet().iterator() ; i.hasNext() ; ) {
			Map.Entry<String,Object> entry = i.next();
			String name = entry.getKey();
			Object newValue = entry.getValue();
			
			final Object oldValue = this.getValue(name);
			// A null in updates never clears an existing value, and an equal value fires no event;
			// only real changes notify listeners.
			if (null != newValue && !newValue.equals(oldValue)) {
				parameters.put(name, newValue);
				// Fired after the map is updated, so listeners calling getValue see the new value.
				propertyChangeSupport.firePropertyChange(name,oldValue,newValue);
			}
		}
	}
}
