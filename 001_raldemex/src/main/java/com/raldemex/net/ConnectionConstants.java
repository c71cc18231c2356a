package com.raldemex.net;

/**
 * Connection constants shared by the classes that connect to a component.
 */
public interface ConnectionConstants
{
	/** The port a correlator listens on unless told otherwise. */
	public static final int DEFAULT_PORT = 15903;
}
