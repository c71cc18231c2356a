/*
 * Captures one snapshot of a correlator's runtime counters from a StaxMap of named property
 * strings. The constructor parses each property once and stores it in a field. The getters then
 * return those stored values without further lookups, and toString turns them into an aligned,
 * human-readable report. The fields are not final, but within this class they are written only by
 * the constructor, so the values stay fixed for the object's lifetime.
 */
package com.raldemex.correlator.corba;

import com.raldemex.EngineException;
import com.raldemex.engine.EngineStatus;
import com.raldemex.xml.stax.StaxMap;

import javax.xml.stream.XMLStreamException;

/** The status of a Correlator engine.
 * 
 *  @private
 */
public class CorrelatorStatusImplementation implements EngineStatus {
	/**
	 * Queue lengths and other current-size figures are ints. Running totals and uptime are longs.
	 */
	protected int numConsumers;
	protected int numOutEventsQueued;
	protected long numOutEventsSent;
	protected long uptime;
	protected int numMonitors;
	protected int numContexts;
	protected int numProcesses;
	protected int numJavaApplications;
	protected int numListeners;
	protected int numEventTypes;
	protected int numQueuedFastTrack;
	protected int numQueuedInput;
	protected long numReceived;
	protected long numFastTracked;
	protected long numEmits;
	protected long numProcessed;
	protected int numSubListeners;
	
	public long getUptime() {
		return uptime;
	}

	public long getNumReceived() {
		return numReceived;
	}

	public long getNumProcessed() {
		return numProcessed;
	}

	public long getNumFastTracked() {
		return numFastTracked;
	}

	/**
	 * The getter name differs from the property it reports: its value is parsed from the
	 * "numEmits" property.
	 */
	public long getNumOutEventsCreated() {
		return numEmits;
	}

	public long getNumOutEventsSent() {
		return numOutEventsSent;
	}

	public int getNumContexts() {
		return numContexts;
	}

	public int getNumMonitors() {
		return numMonitors;
	}
	
	/**
	 * toString labels this count as "sub-monitors".
	 */
	public int getNumProcesses() {
		return numProcesses;
	}
	
	public int getNumJavaApplications() {
		return numJavaApplications;
	}

	public int getNumListeners() {
		return numListeners;
	}

	public int getNumSubListeners() {
		return numSubListeners;
	}

	public int getNumEventTypes() {
		return numEventTypes;
	}

	public int getNumQueuedFastTrack() {
		return numQueuedFastTrack;
	}

	public int getNumQueuedInput() {
		return numQueuedInput;
	}

	public int getNumConsumers() {
		return numConsumers;
	}

	public int getNumOutEventsQueued() {
		return numOutEventsQueued;
	}

	
	/**
	 * Properties are parsed in the order written, and the first missing or malformed value aborts
	 * construction. As a result, a caller never gets an object holding only some of the counters.
	 */
	public CorrelatorStatusImplementation(StaxMap map) throws EngineException {
		try {
			// These eleven values must fit in an int. For example, "3000000000" for numListeners
			// makes Integer.parseInt throw NumberFormatException, which the catch below turns into
			// an EngineException.
			this.numConsumers       = Integer.parseInt(map.getPropValue("numConsumers"));
			this.numOutEventsQueued = Integer.parseInt(map.getPropValue("numOutEventsQueued"));
			this.numContexts        = Integer.parseInt(map.getPropValue("numContexts"));
			this.numMonitors        = Integer.parseInt(map.getPropValue("numMonitors"));
			this.numProcesses       = Integer.parseInt(map.getPropValue("numProcesses"));
			this.numJavaApplications = Integer.parseInt(map.getPropValue("numJavaApplications"));
			this.numListeners       = Integer.parseInt(map.getPropValue("numListeners"));
			this.numEventTypes      = Integer.parseInt(map.getPropValue("numEventTypes"));
			this.numQueuedFastTrack = Integer.parseInt(map.getPropValue("numQueuedFastTrack"));
			this.numQueuedInput     = Integer.parseInt(map.getPropValue("numQueuedInput"));
			this.numSubListeners    = Integer.parseInt(map.getPropValue("numSubListeners"));
			
			// These six counters are parsed as longs, so values above the int range, such as a
			// large numReceived, parse normally here.
			this.numOutEventsSent  = Long.parseLong(map.getPropValue("numOutEventsSent"));
			this.uptime            = Long.parseLong(map.getPropValue("uptime")); 
			this.numReceived       = Long.parseLong(map.getPropValue("numReceived"));        
			this.numFastTracked    = Long.parseLong(map.getPropValue("numFastTracked")); 
			this.numEmits          = Long.parseLong(map.getPropValue("numEmits")); 
			this.numProcessed      = Long.parseLong(map.getPropValue("numProcessed")); 
			
		} catch (NumberFormatException e) {
			throw new EngineException("getStatus() failed: " + e.getMessage(), e);
		} catch (XMLStreamException e) {
			throw new EngineException("getStatus() failed: " + e.getMessage(), e);
		}
	}
	
	@Override
	public String toString() {
		// Each line is a fixed-width label padded to the same column, followed by one value and
		// "\n". The last line also ends with "\n". The lines follow a reporting order that differs
		// from the parse order in the constructor, and uptime is labelled in milliseconds.
		StringBuffer sb = new StringBuffer();
		sb.append("Uptime(ms):                  ").append( getUptime()).append("\n");
		sb.append("Number of contexts:          ").append( getNumContexts()).append("\n");
		sb.append("Number of monitors:          ").append( getNumMonitors()).append("\n");
		sb.append("Number of sub-monitors:      ").append( getNumProcesses()).append("\n");
		sb.append("Number of java applications: ").append( getNumJavaApplications()).append("\n");
		sb.append("Number of listeners:         ").append( getNumListeners()).append("\n");
		sb.append("Number of sub-listeners:     ").append( getNumSubListeners()).append("\n");
		sb.append("Number of event types:       ").append( getNumEventTypes()).append("\n");
		sb.append("Events on input queue:       ").append( getNumQueuedInput()).append("\n");
		sb.append("Events received:             ").append( getNumReceived()).append("\n");
		sb.append("Events processed:            ").append( getNumProcessed()).append("\n");
		sb.append("Events on internal queue:    ").append( getNumQueuedFastTrack()).append("\n");
		sb.append("Events routed internally:    ").append( getNumFastTracked()).append("\n");
		sb.append("Number of consumers:         ").append( getNumConsumers()).append("\n");
		sb.append("Events on output queue:      ").append( getNumOutEventsQueued()).append("\n");
		sb.append("Output events created:       ").append( getNumOutEventsCreated()).append("\n");
		sb.append("Output events sent:          ").append( getNumOutEventsSent()).append("\n");
		return(sb.toString());
	}
}
