package com.raldemex.engine.debugger;

public interface IBreakpoint {

	ILocation getLocation();
	
	boolean isError();
	
	/**
	 * returns true if the breakpoint will delete itself once hit
	 * @return true if the breakpoint will delete itself once hit
	 */
	boolean isBreakOnce();

	/**
	 * Read only value for the breakpoint Id
	 * @return the breakpoint Id
	 */
	int getId();

}
