package com.raldemex.transport.rpc;

import com.raldemex.util.DebugSleep;
import com.raldemex.util.Logger;

import java.io.IOException;

/**
 * An internal class that implements the callback that is run when an Endpoints
 * Connection is closed.  This portion of the callback is responsible for removing 
 * all the registrations that the Endpoint might have. 
 * 
 * This class also removes the Connection from the MessageConnection and ControlConnection.
 * This class will be called for instances of the MessageConnection, ReceiverConnection and the ControlConnection
 */
public class EndpointConnectionCloseCallback implements ConnectionCloseCallback {
	private static final Logger logger = Logger.getLogger(EndpointConnectionCloseCallback.class);

	/**
	 * Logs the connection closure and removes the closed connection
	 * from its endpoint.
	 */
	public void connectionClosed(Connection con)
	throws IOException{
		logger.debug("EndpointConnectionCloseCallback: con = "+con+"endpoint = "+con.getEndpoint());
		
		Endpoint epoint = con.getEndpoint();
		
		// A no-op pause hook named by its key, used to widen timing windows.
		DebugSleep.DEBUG_SLEEP("AP_D15689_2",3000);
	
		// A connection with no endpoint set is left alone.
		if (epoint != null) {
			if (con instanceof ControlConnection) {
				logger.debug("EndpointConnectionCloseCallback: connectionClosed - control: "+con);
				Endpoint.setControlConnection(epoint.getRemotePhysicalId(),null,false,(ControlConnection)con);
			}
			// Only a message connection is removed here.
			else if (con instanceof MessageConnection) { 
				// The first argument tells whether this connection is the endpoint's receiver
				// rather than its sender connection.
				Endpoint.setMessageConnection(
						con == epoint.getReceiverConnection(),
							epoint.getRemotePhysicalId(),null,(MessageConnection)con);
			}
		}
	}

}
