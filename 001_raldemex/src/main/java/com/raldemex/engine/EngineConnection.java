package com.raldemex.engine;

import java.util.Arrays;

/**  A class representing the host and port details of a correlator, and the channels to subscribe to.
 *
 * When specified in the setPersistentReceiveConnections EngineManagement
 * method, an EngineConnection specifies that events will be sent to this
 * client from the correlator specified by hostname and port, on the
 * channels specified.
 * <br/><br/>
 * A null host, a null channels array or a null element in the channels
 * array results in a NullPointerException when the EngineConnection is
 * created.
 * <br/><br/>
 * @see EngineManagement#setPersistentReceiveConnections(EngineConnection...) 
 */
public class EngineConnection{
	protected String host;
	
	protected int port;
	
	protected String[] channels;
	
	/**
	 * Creates an instance of EngineConnection.
	 * @param host String representing the host to connect to.
	 * @param port the port to connect on. 
	 * @param channels the names of the channels to register for.
	 * @throws NullPointerException if host or channels, or any element of channels, is null.
	 */	
	public EngineConnection(String host, int port, String ... channels){
		if(host == null || channels == null){
			throw new NullPointerException("EngineConnection cannot be created with null host or channels");
		}
		// Every element is checked before any field is set, so a rejected call leaves no partly
		// built instance.
		for(String chan : channels){
			if(chan == null){
				throw new NullPointerException("EngineConnection cannot be created with a channels array containing null elements");
			}
		}
		this.host = host;
		this.port = port;
		// The array is stored as passed, not copied, so later changes by the caller to its
		// elements show through getChannels; the null checks only hold at construction time.
		this.channels = channels;
	}

	public String[] getChannels() {
		return channels;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
	@Override
	public String toString(){
		// Arrays.toString renders the channels as, for example, "[a, b]", and an empty array as
		// "[]".
		return "EngineConnection to "+host+":"+port+" on channels "+Arrays.toString(channels);
	}
}
