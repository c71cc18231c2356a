/*
 * Turns a StAX-parsed map that describes an engine into arrays of named info objects for monitors,
 * Java applications, event types, timers, contexts and aggregates, and serves them through the
 * EngineInfo interface. All parsing happens in the constructor. After that the object only reads
 * its final fields, so counts and arrays stay as they were when it was built.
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

public class CorrelatorInfoImplementation implements EngineInfo
{
	
	/***************
	 * INTERNALS *
	 ***************/
	protected final NamedMonitorInfo[] m_monitors;
	protected final NamedJavaApplicationInfo[] m_javaApplications; 
	protected final NamedEventTypeInfo[] m_eventTypes;
	protected final NamedTimerInfo[] m_timers;
	protected final NamedContextInfo[]  m_contexts;
	protected final NamedAggregateInfo[]  m_aggregates;


	
	/**
	 * Each list element is a nested map handed to the matching implementation class. Array sizes
	 * come from the list sizes, so an empty list gives a zero-length array rather than null. A
	 * failure while reading one list stops construction before later lists are read.
	 */
	public CorrelatorInfoImplementation(StaxMap map) throws EngineException
	{
		try {
			StaxList list;
			
			list = map.getList("monitors");
			m_monitors = new NamedMonitorInfo[list.size()];
			for(int i = 0; i < m_monitors.length; i++) {
				m_monitors[i] = new NamedMonitorInfoImplementation(list.getMap(i));
			}
	
			list = map.getList("javaApplications");
			m_javaApplications = new NamedJavaApplicationInfo[list.size()];
			for(int i = 0; i < m_javaApplications.length; i++) {
				m_javaApplications[i] = new NamedJavaApplicationInfoImplementation(list.getMap(i));
			}
	
			list = map.getList("eventTypes");
			m_eventTypes = new NamedEventTypeInfo[list.size()];
			for(int i = 0; i < m_eventTypes.length; i++) {
				m_eventTypes[i] = new NamedEventTypeInfoImplementation(list.getMap(i));
			}
	
			// Timers and aggregates are read with the two-argument getList passing true, unlike
			// the other four lists.
			list = map.getList("timers", true);
			m_timers = new NamedTimerInfo[list.size()];
			for(int i = 0; i < m_timers.length; i++) {
				m_timers[i] = new NamedTimerInfoImplementation(list.getMap(i));
			}
	
			list = map.getList("contexts");
			m_contexts = new NamedContextInfo[list.size()];
			for(int i = 0; i < m_contexts.length; i++) {
				m_contexts[i] = new NamedContextInfoImplementation(list.getMap(i));
			}

			list = map.getList("aggregates", true);
			m_aggregates = new NamedAggregateInfo[list.size()];
			for(int i = 0; i < m_aggregates.length; i++) {
				m_aggregates[i] = new NamedAggregateInfoImplementation(list.getMap(i));
			}
	
		}
		catch (XMLStreamException e) {
			// Any XMLStreamException from reading the lists or their entries is rethrown as an
			// EngineException, which keeps the original as its cause and adds a prefix to its
			// message.
			throw new EngineException("inspectEngine() failed: " + e.getMessage(), e);
		}
	}


	/********************************
	 * EngineInfo INTERFACE *
	 ********************************/
	@Override
	public int getNumMonitors() {
		// Each count is the length of the matching array, so it equals the list size read at
		// construction.
		return m_monitors.length;
	}

	@Override
	public int getNumEventTypes() {
		return m_eventTypes.length;
	}

	@Override
	public int getNumTimers() {
		return m_timers.length;			
	}

	@Override
	public int getNumContexts() {
		return m_contexts.length;
	}

	@Override
	public int getNumJavaApplications() {
		return m_javaApplications.length;
	}
	
	@Override
	public int getNumAggregates() {
		return m_aggregates.length;
	}

	@Override
	public NamedMonitorInfo[] getMonitors() {
		// Returns the field's array itself, so a caller writing into it changes what every later
		// call sees.
		return m_monitors;
	}

	@Override
	public NamedEventTypeInfo[] getEventTypes() {
		return m_eventTypes;
	}

	@Override
	public NamedTimerInfo[] getTimers() {
		return m_timers;
	}

	@Override
	public NamedContextInfo[] getContexts() {
		return m_contexts;
	}

	@Override
	public NamedJavaApplicationInfo[] getJavaApplications() {
		return m_javaApplications;
	}
	
	@Override
	public NamedAggregateInfo[] getAggregates() {
		return m_aggregates;
	}

}
