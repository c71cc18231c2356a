package com.raldemex.services.adbc.query;

/**
 * Result of a finished query, built when the QueryDone event for its messageId is received.
 */
public class QueryDone {
	/**
	 * These defaults are always overwritten by the only constructor, so a null error message
	 * passed in stays null.
	 */
	private String errorMessage = "";
	private long totalEventCount = 0l;
	private double timeStamp;

	public QueryDone(String errMsg, long count, double timeStamp) {
		this.errorMessage = errMsg;
		this.totalEventCount = count;
		this.timeStamp = timeStamp;
	}
	
	public String getErrorMessage() { return errorMessage; }
	public long getTotalEventCount() { return totalEventCount; }
	
	public void setErrorMessage(String msg) { this.errorMessage = msg; }
	public void setTotalEventCount(long count) { this.totalEventCount = count; }
	/**
	 * 
	 * @return unix time in seconds from the start of 1970, if in backtest mode this may be artificially set.
	 */
	public double getTimeStamp() { return this.timeStamp; }
}
