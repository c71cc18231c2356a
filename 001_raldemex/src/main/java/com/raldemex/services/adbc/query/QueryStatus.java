package com.raldemex.services.adbc.query;

import java.util.LinkedHashMap;
import java.util.Map;

public class QueryStatus {
	public enum REASON
	{
		/**
		 * toString returns the wire string, which BatchDoneEventListener compares against the
		 * received reason; EMPTY matches the "" that the two-argument constructor uses.
		 */
		EVENT_LIMIT("eventLimit"), TIME_LIMIT("timeLimit"), PAUSED("paused"), INVALID_GET_NEXT_BATCH("invalidGetNextBatch"), EMPTY("");
		String reasonStr;
		
		private REASON(String reason)
		{
			this.reasonStr = reason;
		}
		public String toString()
		{
			return this.reasonStr;
		}
	}
	private String reason;
	private long eventCount;
	private double lastEventTime;
	private String lastEvent;
	private Map<String, String> extraParams;
	
	/**
	 * A plain status update with no reason; the last event is "N/A" and extraParams is empty.
	 */
	public QueryStatus(long eventCount, double lastEventTime)
	{
		this("", eventCount, lastEventTime, "N/A", new LinkedHashMap<String,String>());
	}
	
	public QueryStatus(String reason, long eventCount, double lastEventTime, String lastEvent, Map<String,String> extraParams)
	{
		this.reason = reason;
		this.eventCount = eventCount;
		this.lastEventTime = lastEventTime;
		this.lastEvent = lastEvent;
		this.extraParams = extraParams;
	}
	
	/**
	 * @return reason of the status changing
	 */
	public String getReason() { return reason; }
	/**
	 * @return event count emitted since query started
	 */
	public long getEventCount() { return eventCount; }
	/**
	 * @return last event's timestamp emitted in second resolution as a double
	 */
	public double getLastEventTime() { return lastEventTime; }
	/**
	 * @return last event's timestamp emitted in milli second resolution as a double
	 */
	public double getLastEventTimeMilli() { return lastEventTime*1000; }

	/**
	 * 
	 * @return String representation of the last event, if the query is configured to do so
	 */
	public String getLastEvent() { return lastEvent; }
	/**
	 * @return extra parameter Map of the query
	 */
	public Map<String, String> getExtraParams() { return extraParams; }
}
