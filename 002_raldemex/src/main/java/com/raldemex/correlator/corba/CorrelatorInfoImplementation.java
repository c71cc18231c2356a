/*
 * Builds a read-only description of a correlator's contents from a parsed StaxMap: the constructor
 * reads six named lists and wraps each element map in the matching Named...InfoImplementation. All
 * arrays are filled once, in a fixed order, and only read afterwards. The count getters return
 * array lengths, and the array getters hand back those same arrays. Any XMLStreamException raised
 * while reading is rethrown as an EngineException, so callers deal with one exception type.
 */
package com.raldemex.correlator.corba;

import com.raldemex.EngineException;
import com.raldemex.engine.EngineInfo;
import com.raldemex.engine.NamedAggregateInfo;
import com.raldemex.engine.NamedContextInfo;
import com.raldemex.engine.NamedEventTypeInfo;
import com.raldemex.engine.NamedJavaApplicationInfo;
import com.raldemex.engine.NamedMonitorInfo;
import com.raldemex.engine.NamedTimerInfo;
import com.raldemex.xml.stax.StaxList;
import com.raldemex.xml.stax.StaxMap;

import javax.xml.stream.XMLStreamException;

/** Provides information about the Correlator Engine 
 * @private
 */
public class CorrelatorInfoImplementation implements EngineInfo {
	/**
	 * Each array holds one entry per element of its list, in list order, and the array is assigned
	 * exactly once in the constructor.
	 */
	protected final NamedMonitorInfo [] m_monitors;
	protected final NamedJavaApplicationInfo [] m_javaApplications;
	protected final NamedEventTypeInfo [] m_eventTypes;
	protected final NamedTimerInfo [] m_timers;
	protected final NamedContextInfo [] m_contexts;
	protected final NamedAggregateInfo [] m_aggregates;

	public CorrelatorInfoImplementation(StaxMap map) throws EngineException {
		try {
			StaxList list;

			// Every section follows the same pattern: the array is sized from the list, then
			// element map i becomes entry i. An empty list gives a zero-length array rather than
			// null.
			list = map.getList("monitors");
			m_monitors = new NamedMonitorInfo[list.size()];
			for (int i = 0; i < m_monitors.length; i++) {
				m_monitors[i] = new NamedMonitorInfoImplementation(list.getMap(i));
			}
			
			list = map.getList("javaApplications");
			m_javaApplications = new NamedJavaApplicationInfo[list.size()];
			for (int i = 0; i < m_javaApplications.length; i++) {
				m_javaApplications[i] = new NamedJavaApplicationInfoImplementation(list.getMap(i));
			}
			
			list = map.getList("eventTypes");
			m_eventTypes = new NamedEventTypeInfo[list.size()];
			for (int i = 0; i < m_eventTypes.length; i++) {
				m_eventTypes[i] = new NamedEventTypeInfoImplementation(list.getMap(i));
			}
			
			// Timers, like aggregates below, are read with the two-argument getList(name, true);
			// the other four lists use the one-argument form.
			list = map.getList("timers", true);
			m_timers = new NamedTimerInfo[list.size()];
			for (int i = 0; i < m_timers.length; i++) {
				m_timers[i] = new NamedTimerInfoImplementation(list.getMap(i));
			}
			
			list = map.getList("contexts");
			m_contexts = new NamedContextInfo[list.size()];
			for (int i = 0; i < m_contexts.length; i++) {
				m_contexts[i] = new NamedContextInfoImplementation(list.getMap(i));
			}
			
			list = map.getList("aggregates", true);
			m_aggregates = new NamedAggregateInfo[list.size()];
			for (int i = 0; i < m_aggregates.length; i++) {
				m_aggregates[i] = new NamedAggregateInfoImplementation(list.getMap(i));
			}
				
				
		} catch (XMLStreamException e) {
			// One failure in any of the six lists discards the whole object, because no partially
			// filled instance escapes the constructor.
			throw new EngineException("inspectEngine() failed: " + e.getMessage(), e);
		}
	}


	/**
	 * Counts are the array lengths, so a "monitors" list of 3 maps gives 3.
	 */
	public int getNumMonitors() {
		return m_monitors.length;
	}

	public int getNumEventTypes() {
		return m_eventTypes.length;
	}

	public int getNumTimers() {
		return m_timers.length;
	}

	public int getNumContexts() {
		return m_contexts.length;
	}
	
	public int getNumJavaApplications() {
		return m_javaApplications.length;
	}
	
	public int getNumAggregates() {
		return m_aggregates.length;
	}


	/**
	 * This returns the field array itself, so writing into it changes what later calls on this
	 * object return.
	 */
	public NamedMonitorInfo[] getMonitors() {
		return m_monitors;
	}

	public NamedEventTypeInfo[] getEventTypes() {
		return m_eventTypes;
	}


	public NamedTimerInfo[] getTimers() {
		return m_timers;
	}


	public NamedContextInfo[] getContexts() {
		return m_contexts;
	}


	public NamedJavaApplicationInfo[] getJavaApplications() {
		return m_javaApplications;
	}


	public NamedAggregateInfo[] getAggregates() {
		return m_aggregates;
	}

}
