/*
 * Holds the name/value status properties read from a StAX map and exposes them through typed
 * getters. The static knownProperties table maps each expected name to INTEGER, LONG or STRING.
 * The constructor takes the property map and then checks that every table entry is present and
 * parses as its type, throwing EngineException otherwise. Getters reparse the stored string on
 * each call through getKnownPropertyValue, and toString formats most of them into a fixed-width
 * report.
 */
package com.raldemex.correlator.corba;

import com.raldemex.EngineException;
import com.raldemex.engine.EngineStatus;
import com.raldemex.xml.stax.StaxMap;

import java.util.HashMap;
import java.util.Map;

public class CorrelatorStatusImplementation implements EngineStatus
{
	/**
	 * Raw string values by property name, as returned by getPropertyMap. It may hold names beyond
	 * the known table, which getAllValues exposes.
	 */
	protected Map<String,String> statusMap;
	
	protected enum PropertyType { INTEGER, LONG, STRING };
	/**
	 * The type given here must match the cast in the getter that reads the key.
	 * getKnownPropertyValue boxes an Integer or Long according to this table, and casting an
	 * Integer to long or a Long to int throws ClassCastException.
	 */
	protected static Map<String,PropertyType> knownProperties = new HashMap<String,PropertyType>();
	static {
		knownProperties.put("numConsumers",PropertyType.INTEGER);
		knownProperties.put("numOutEventsQueued",PropertyType.INTEGER);
		knownProperties.put("numOutEventsUnAcked",PropertyType.INTEGER);
		knownProperties.put("numOutEventsSent",PropertyType.LONG);
		knownProperties.put("uptime",PropertyType.LONG);
		knownProperties.put("numMonitors",PropertyType.INTEGER);
		knownProperties.put("numProcesses",PropertyType.INTEGER);
		knownProperties.put("numJavaApplications",PropertyType.INTEGER);
		knownProperties.put("numListeners",PropertyType.INTEGER);
		knownProperties.put("numEventTypes",PropertyType.INTEGER);
		knownProperties.put("numQueuedFastTrack",PropertyType.INTEGER);
		knownProperties.put("numQueuedInput",PropertyType.INTEGER);
		knownProperties.put("numReceived",PropertyType.LONG);
		knownProperties.put("numFastTracked",PropertyType.LONG);
		knownProperties.put("numEmits",PropertyType.LONG);
		knownProperties.put("numProcessed",PropertyType.LONG);
		knownProperties.put("numSubListeners",PropertyType.INTEGER);
		knownProperties.put("numContexts",PropertyType.INTEGER);
		knownProperties.put("virtualMemorySize",PropertyType.LONG);
		knownProperties.put("numSnapshots",PropertyType.LONG);
		knownProperties.put("numInputQueuedInput",PropertyType.INTEGER);
		knownProperties.put("mostBackedUpInputContext",PropertyType.STRING);
		knownProperties.put("mostBackedUpICQueueSize",PropertyType.INTEGER);
	}
	public CorrelatorStatusImplementation(StaxMap map) throws EngineException
	{
		statusMap = map.getPropertyMap();
		// Validation runs once here so later getters can unbox without null checks. An object that
		// fails it is never constructed.
		checkKnownProperties();
	}
	
	private void checkKnownProperties() throws EngineException
	{
		// HashMap iteration order is unspecified, so when several properties are missing or bad,
		// which one the exception names is not fixed.
		for(String s : knownProperties.keySet())
		{
			if(!statusMap.containsKey(s)) {
				throw new EngineException("getStatus() failed: No property named \""+s+"\"");
			}
			try {
				switch(knownProperties.get(s)) {
				case INTEGER:
					// The parsed value is discarded; the call only proves that the string parses.
					// For example, a numMonitors value of "3000000000" overflows int, parseInt
					// throws, and construction fails.
					Integer.parseInt(statusMap.get(s));
					break;
				case LONG:
					Long.parseLong(statusMap.get(s));
					break;
				case STRING:
					break;
				}
			}
			catch(NumberFormatException e) {
				throw new EngineException("getStatus() failed: " + e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Returns a boxed Integer or Long, the raw String, or null when the key is not in the table or
	 * its value does not parse. For example, "numMonitors" mapped to "5" yields Integer 5, which
	 * getNumMonitors unboxes to 5.
	 */
	private Object getKnownPropertyValue(String key){
		// helper for protecting against properties missing or of the wrong type
		if(knownProperties.containsKey(key)) {
			try {
				switch(knownProperties.get(key)) {
				case INTEGER:
					return Integer.parseInt(statusMap.get(key));
				case LONG:
					return Long.parseLong(statusMap.get(key));
				case STRING: 
					return statusMap.get(key);
				}
			}
			catch(NumberFormatException e) {
				return null;
			}
		}
		return null;
	}
	public long getUptime() {
		return (long)getKnownPropertyValue("uptime");
	}
	
	
	public long getNumReceived() {
		return (long)getKnownPropertyValue("numReceived");
	}
	public long getNumProcessed() {
		return (long)getKnownPropertyValue("numProcessed");
	}
	public long getNumFastTracked() {
		return (long)getKnownPropertyValue("numFastTracked");
	}
	public long getNumOutEventsCreated() {
		// The property read here is numEmits, not a name matching the getter.
		return (long)getKnownPropertyValue("numEmits");
	}
	public long getNumOutEventsSent() {
		return (long)getKnownPropertyValue("numOutEventsSent");
	}
					
	public int getNumContexts() {
		return (int)getKnownPropertyValue("numContexts");
	}
	public int getNumMonitors() {
		return (int)getKnownPropertyValue("numMonitors");
	}
	public int getNumProcesses() {
		return (int)getKnownPropertyValue("numProcesses");
	}
	public int getNumJavaApplications() {
		return (int)getKnownPropertyValue("numJavaApplications");
	}
	public int getNumListeners() {
		return (int)getKnownPropertyValue("numListeners");
	}
	public int getNumSubListeners() {
		return (int)getKnownPropertyValue("numSubListeners");
	}
	public int getNumEventTypes() {
		return (int)getKnownPropertyValue("numEventTypes");
	}
	public int getNumQueuedFastTrack() {
		return (int)getKnownPropertyValue("numQueuedFastTrack");
	}
	public int getNumQueuedInput() {
		return (int)getKnownPropertyValue("numQueuedInput");
	}
	public int getNumConsumers() {
		return (int)getKnownPropertyValue("numConsumers");
	}
	public int getNumOutEventsQueued() {
		return (int)getKnownPropertyValue("numOutEventsQueued");
	}
	public int getNumOutEventsUnAck() {
		// Reads numOutEventsUnAcked. This count, numSnapshots and virtualMemorySize are not
		// included in toString.
		return (int)getKnownPropertyValue("numOutEventsUnAcked");
	}
	public long getNumSnapshots() {
		return (long)getKnownPropertyValue("numSnapshots");
	}
	public long getVirtualMemorySize() {
		return (long)getKnownPropertyValue("virtualMemorySize");
	}
	public int getNumInputQueuedInput() {
		return (int)getKnownPropertyValue("numInputQueuedInput");
	}
	public String getMostBackedUpInput() {
		return (String)getKnownPropertyValue("mostBackedUpInputContext");
	}
	public int getMostBackedUpQueueSize() {
		return (int)getKnownPropertyValue("mostBackedUpICQueueSize");
	}
		
	public String toString() 
	{
		// Every getter reparses its string on each call, so the report reflects statusMap at the
		// moment toString runs. Labels are padded to a fixed width so the values line up in one
		// column.
		StringBuffer sb = new StringBuffer();

		sb.append("Uptime(ms):                     ").append(getUptime()).append("\n");
		sb.append("Number of contexts:             ").append(getNumContexts()).append("\n");
		sb.append("Number of monitors:             ").append(getNumMonitors()).append("\n");
		sb.append("Number of sub-monitors:         ").append(getNumProcesses()).append("\n");
		sb.append("Number of java applications:    ").append(getNumJavaApplications()).append("\n");
		sb.append("Number of listeners:            ").append(getNumListeners()).append("\n");
		sb.append("Number of sub-listeners:        ").append(getNumSubListeners()).append("\n");
		sb.append("Number of event types:          ").append(getNumEventTypes()).append("\n");
		sb.append("Events on input queue:          ").append(getNumQueuedInput()).append("\n");
		sb.append("Events received:                ").append(getNumReceived()).append("\n");
		sb.append("Events processed:               ").append(getNumProcessed()).append("\n");
		sb.append("Events on internal queue:       ").append(getNumQueuedFastTrack()).append("\n");
		sb.append("Events routed internally:       ").append(getNumFastTracked()).append("\n");
		sb.append("Number of consumers:            ").append(getNumConsumers()).append("\n");
		sb.append("Events on output queue:         ").append(getNumOutEventsQueued()).append("\n");
		sb.append("Output events created:          ").append(getNumOutEventsCreated()).append("\n");
		sb.append("Output events sent:             ").append(getNumOutEventsSent()).append("\n");
		sb.append("Events on input context queues: ").append(getNumInputQueuedInput()).append("\n");
		sb.append("Most backed up input context:   ").append(getMostBackedUpInput()).append("\n");
		sb.append("Most backed up queue size:      ").append(getMostBackedUpQueueSize()).append("\n");
		
		return sb.toString();
	}
	
	@Override
	public Map<String,String> getAllValues() {
		// Returns the held map itself, including any properties outside the known table.
		return statusMap;
	}
}
