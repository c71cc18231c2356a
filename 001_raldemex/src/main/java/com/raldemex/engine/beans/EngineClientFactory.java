package com.raldemex.engine.beans;

import com.raldemex.engine.beans.interfaces.EngineClientInterface;
import com.raldemex.util.CompoundException;

/**  The static factory class for instantiating EngineClient objects.
 *   This class prevents direct instantiation of core 
 *   classes and provides static factory methods that return
 *   an instance of EngineClient.
 * @see com.raldemex.engine.beans.EngineClientBean EngineClientBean
 * @see com.raldemex.engine.beans.interfaces.EngineClientInterface EngineClientInterface
 */

public class EngineClientFactory {
	
	/* Prevent instantiation of this factory object. */
	private EngineClientFactory(){}

	/** Creates a new engine client with default settings.
	 *
	 * @return a new client
	 * @throws CompoundException if the client can't be created
	 */
	public static EngineClientInterface createEngineClient() throws CompoundException {
		// This gives an unconfigured client, so host, port and process name must be set before it
		// is used to connect.
		return new EngineClientBean();
	}
	
	/** Creates a new engine client with the given host, port and process name set.
	 *
	 * @param host host of server
	 * @param port port of server
	 * @param process_name process name to indicate to server
	 * @return a client configured with the supplied parameters
	 * @throws CompoundException if the client can't be created or configured
	 */
	public static EngineClientInterface createEngineClient(String host, int port, String process_name) throws CompoundException {
		EngineClientInterface c = new EngineClientBean();
		// The setters run in order on a new bean; if any one throws, the partly configured client
		// is discarded and the exception reaches the caller.
		c.setHost(host);
		c.setPort(port);
		c.setProcessName(process_name);
		return c;	
	}
}
