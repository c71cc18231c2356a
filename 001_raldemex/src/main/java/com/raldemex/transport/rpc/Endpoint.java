/*
 * Keeps a process-wide registry, keyed by remote physical id, of the connections to each remote
 * component, so callers share one control connection per role and one receive and one send message
 * connection. All registry changes happen inside synchronized (endpointMap). The set methods
 * replace a slot outright, closing and releasing the old connection, and drop the entry once all
 * four slots are empty. The getSingleton methods instead return a connection that is already
 * present and close the caller's candidate, and adopt the candidate only when none is present. An
 * adopted connection gains a system reference held by its Endpoint and a back-pointer to it, and
 * its this reference is swapped for one under the caller's name.
 */
package com.raldemex.transport.rpc;

import com.raldemex.util.DebugSleep;
import com.raldemex.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds up to four connections per remote component: a control connection and a sender-role
 * control connection, plus receive and send message connections.
 */
public class Endpoint {
    private long remotePhysicalId;

    /**
     * Control connection for the non-sender role; getControlConnections lists only this slot.
     */
    private ControlConnection controlConnection = null;
    
    // control connection held when this endpoint acts as a sender
    private ControlConnection controlConnection_Sender = null;

    /**
     * Receive-direction message connection, filled when isReceive is true.
     */
    private MessageConnection receiverConnection = null;

    private MessageConnection senderConnection = null;

    /**
     * Registry shared by all threads; the static methods change it and the Endpoint slots only
     * while holding its monitor.
     */
    private static HashMap<Long, Endpoint> endpointMap = new HashMap<Long,Endpoint>();
    
    private static final Logger	logger 		= Logger.getLogger(Endpoint.class);

    public Endpoint(long componentPhysicalId, ControlConnection controlConn) {
	this(componentPhysicalId, controlConn, false);
    }
    
    /**
     * isSender picks which control slot gets controlConn; the other slot stays null.
     */
    public Endpoint(long componentPhysicalId, ControlConnection controlConn, boolean isSender) {
        remotePhysicalId = componentPhysicalId;
        if (isSender) {
    	    controlConnection = null;
    	    controlConnection_Sender = controlConn;
        }
        else {
    	    controlConnection = controlConn;
    	    controlConnection_Sender = null;
        }
	receiverConnection = null;
	senderConnection = null;
    }

    public Endpoint(long componentPhysicalId, MessageConnection rx, MessageConnection tx) {
        remotePhysicalId = componentPhysicalId;
        controlConnection = null;
        controlConnection_Sender = null;
        receiverConnection = rx;
        senderConnection = tx;
    }

    // attach a controlConnection to an endpoint; if endpoint already contains a controlConnection
    // the old connection is discarded; if controlConnection is null, a previous controlConnection
    // is "removed"
    public static void setControlConnection(long physicalId, ControlConnection con) throws IOException {
        setControlConnection(physicalId, con, false);
    }

    public static void setControlConnection(long physicalId, ControlConnection con, boolean isSender)
            throws IOException {
        setControlConnection(physicalId, con, isSender, null);
    }
    
    /**
     * oldCon, when given, makes the replace conditional: if the slot already holds a different
     * connection the call returns unchanged, so a stale caller cannot undo a newer replacement.
     */
    public static void setControlConnection(long physicalId, ControlConnection con, boolean isSender, ControlConnection oldCon)
            throws IOException {
        synchronized (endpointMap) {
            logger.debug("Endpoint:setControlConnection: " + physicalId + ", " + con);
            if (endpointMap.containsKey(physicalId)) { 
                Endpoint endpoint = endpointMap.get(physicalId);
                ControlConnection oldc = null;
                if (isSender) {
                    oldc = endpoint.controlConnection_Sender;
                }
                else {
                    oldc = endpoint.controlConnection;
                }
                if (oldc != null) {
                    if (oldCon != null && oldc != oldCon) {
                        //con was already replaced
                        return;
                    }
                    // The outgoing connection is detached before it is closed, then loses the
                    // system reference this Endpoint held.
                    oldc.setEndpoint(null); 
                    oldc.close();
                    oldc.decrSystemRefCount("Endpoint");
                }
                if (isSender)
                    endpoint.controlConnection_Sender = con;
                else
                    endpoint.controlConnection = con;
                
                logger.debug("Endpoint:setControlConnection:updated existing " + physicalId + ", " + con);
                // The new connection gets the Endpoint's system reference and a back-pointer; its
                // application count is left alone.
                if (con != null) {
                    con.incrSystemRefCount("Endpoint");
                    con.setEndpoint(endpoint);
                }
                // clean up endpoints that no longer hold any connection
                if (con == null && endpoint.senderConnection == null && endpoint.receiverConnection == null 
                        && endpoint.controlConnection == null && endpoint.controlConnection_Sender == null) {
                    endpointMap.remove(physicalId);
                    logger.debug("Endpoint:setControlConnection:removed entry" + physicalId + ", " + con);
                }
            }
            else {
                // With no entry, a null con does nothing; a non-null one creates the Endpoint and
                // registers it.
                if (con != null) {
            	Endpoint endpoint = new Endpoint(physicalId, con, isSender);
            	con.incrSystemRefCount("Endpoint");
            	con.setEndpoint(endpoint);
            	endpointMap.put(physicalId, endpoint);
            	logger.debug("Endpoint:setControlConnection:added new " + physicalId + ", " + con);
                }
            }
        }
    }

    // if already have a connection then increase the ref count
    // return the existing connection
    // if no existing connection then adopt the newly created one
    // returned connection will have refcount incremented with "name"
    public static ControlConnection getSingletonControlConnection(long physicalId, ControlConnection con,
            String name) throws IOException {
        return getSingletonControlConnection(physicalId, con, name, false);
    }
    
    /**
     * Returns the connection the caller should use, with one application reference added under
     * name. The caller's con is expected to carry a reference named this; it moves to name when
     * con is adopted and is released when con is discarded.
     */
    public static ControlConnection getSingletonControlConnection(long physicalId, ControlConnection con,
            String name, boolean isSender) throws IOException {        
        // Each path that adopts con sets toClose to null, so the finally closes con on every other
        // path, including exceptions.
        ControlConnection toClose = con;
        try {
            synchronized (endpointMap) {
                if (endpointMap.containsKey(physicalId)) {                    
                    Endpoint endpoint = endpointMap.get(physicalId);
                    ControlConnection endPointControlCon = null;
                    if (isSender) {
                        endPointControlCon = endpoint.controlConnection_Sender;
                    }
                    else {
                        endPointControlCon = endpoint.controlConnection;
                    }
                    if (endPointControlCon != null) {
                        // Verify that this control connection is alive!
                        boolean needDecrementOnException = false;
                        try {
                            try {
                                // hold a temporary reference while pinging
                                endPointControlCon.incrRefCount("endpoint-ping");
                                // A failed ping throws, which skips the name reference and jumps
                                // to the replacement branch; the finally still drops the temporary
                                // reference.
                                endPointControlCon.ping();
                                endPointControlCon.incrRefCount(name);
                            }
                            finally {
                                endPointControlCon.decrRefCount("endpoint-ping");
                            }
                            // The live existing connection wins, so the caller's candidate is
                            // closed and its this reference dropped.
                            if (con != null) {
                                con.close();
                                con.decrRefCount("this");
                                logger.debug("Endpoint:getSingletonControlConnection. already have "
                                        + endpointMap.get(physicalId).controlConnection + " so closed " + con);
                            }
                            return endPointControlCon;
                        }
                        catch (Exception e) {
                            // we think maybe it is not properly connected,
                            // so replace it with the new connection
                            int sleepTime = 0;
                            DebugSleep.DEBUG_SLEEP("AP_D15689_2", sleepTime);
                            // Re-enters endpointMap's monitor, which this thread already holds. It
                            // closes and releases the failed connection and installs con, or only
                            // clears the slot when con is null.
                            setControlConnection(physicalId, con, isSender);
                            DebugSleep.DEBUG_SLEEP("AP_D15689_2", 3000 - sleepTime);
                            if (con != null) {
                                // will be using the new connection
                                con.incrRefCount(name);
                                con.decrRefCount("this");
                            }
                            // con now belongs to the Endpoint, so the finally must not close it;
                            // null is returned when the old connection was dead and no replacement
                            // was given.
                            toClose = null;
                            
                            return con;
                        }
                    }
                    else {
                        // Slot empty: con is adopted with the same bookkeeping
                        // setControlConnection does; a null con leaves the slot empty and the
                        // entry in place.
                        if (isSender)
                            endpoint.controlConnection_Sender = con;
                        else
                            endpoint.controlConnection = con;
                        if (con != null) {
                            con.incrSystemRefCount("Endpoint");
                            con.incrRefCount(name);
                            con.decrRefCount("this");
                            con.setEndpoint(endpoint);
                        }
                        toClose = null;
                        return con;
                    }
                }
                else {
                    // No entry yet: a non-null con creates and registers the Endpoint; a null con
                    // simply returns null.
                    if (con != null) {
                        Endpoint endpoint = new Endpoint(physicalId, con, isSender);
                        endpointMap.put(physicalId, endpoint);
                        con.incrSystemRefCount("Endpoint");
                        con.setEndpoint(endpoint);
                        con.incrRefCount(name);
                        con.decrRefCount("this");
                        
                    }
                    toClose = null;
                    return con;
                }
            }
        }
        finally {
            if (toClose != null) toClose.close();
        }
    }

    public static void setMessageConnection(boolean isReceive, long physicalId,
            MessageConnection con) throws IOException {
        setMessageConnection(isReceive, physicalId, con, null);
    }
        
    /**
     * Same replace-and-clean rules as setControlConnection, for the receive or send slot. The
     * emptiness check here also looks at controlConnection_Sender.
     */
    public static void setMessageConnection(boolean isReceive,
	    long physicalId, MessageConnection con, MessageConnection oldCon)
	    throws IOException {
        synchronized (endpointMap) {
            logger.debug("setMessageConnection " + physicalId + ", " + con);
	    if (endpointMap.containsKey(physicalId)) { // already an endpoint
		Endpoint endpoint = endpointMap.get(physicalId);
		if (isReceive) {
		    if (endpoint.receiverConnection != null) {
			if (oldCon != null && endpoint.receiverConnection != oldCon) {
			    // replaced
			    return;
			}
			// The old receive connection is detached, closed and released before con is installed.
			endpoint.receiverConnection.setEndpoint(null);
			endpoint.receiverConnection.close();
			endpoint.receiverConnection.decrSystemRefCount("Endpoint");
		    }
		    endpoint.receiverConnection = con;
		}
		else {
		    if (endpoint.senderConnection != null) {
			if (oldCon != null && endpoint.senderConnection != oldCon)
			    // replaced
			    return;
			endpoint.senderConnection.setEndpoint(null);
			endpoint.senderConnection.close();
			endpoint.senderConnection.decrSystemRefCount("Endpoint");
		    }
		    endpoint.senderConnection = con;
		}
                logger.debug("setMessageConnection: updated existing " + physicalId + ", " + con);
		if (con != null) {
		    con.incrSystemRefCount("Endpoint");
		    con.setEndpoint(endpoint);
		}
                // clean up endpoints that no longer hold any connection
                if (con == null && endpoint.senderConnection == null && endpoint.receiverConnection == null &&
                        endpoint.controlConnection == null && endpoint.controlConnection_Sender == null) {
                    // The entry is removed only when clearing and only if all four slots are
                    // empty.
                    endpointMap.remove(physicalId);
                }
	    }
	    else {
		// The new entry gets con in the receive or the send slot, according to isReceive.
		if (con != null) {
		    MessageConnection rx = null;
		    MessageConnection tx = null;
		    if (isReceive) {
			rx = con;
		    }
		    else {
			tx = con;
		    }
		    Endpoint endpoint = new Endpoint(physicalId, rx, tx);
		    con.incrSystemRefCount("Endpoint");
		    con.setEndpoint(endpoint);
		    endpointMap.put(physicalId, endpoint);
                    logger.debug("setMessageConnection:added new + " + physicalId + ", " + con);
		}
	    }
	}
    }

    // if already have a connection the increase the ref count
    // return the existing connection
    // if no existing connection then adopt the newly created one
    public static MessageConnection getSingletonMessageConnection(
	    boolean isReceive, long physicalId, MessageConnection con,
	    String name) throws IOException {
	// Unlike the control variant, an existing message connection is returned without a liveness
	// check; it gains a reference under name, and the caller's con is closed and released.
	synchronized (endpointMap) {
	    if (endpointMap.containsKey(physicalId)) {
		Endpoint endpoint = endpointMap.get(physicalId);
		if (isReceive) {
		    if (endpoint.receiverConnection != null) {
			endpoint.receiverConnection.incrRefCount(name);
			if (con != null) {
			    con.close();
			    con.decrRefCount("this");
			}
			return endpoint.receiverConnection;
		    }
		    // Slot empty: con is installed, possibly null.
		    endpoint.receiverConnection = con;
		}
		else {
		    if (endpoint.senderConnection != null) { 
			endpoint.senderConnection.incrRefCount(name);
			if (con != null) {
			    con.close();
			    con.decrRefCount("this");
			}
			return endpoint.senderConnection;
		    }
		    else {
			endpoint.senderConnection = con;
		    }
		}
		// On adoption the Endpoint takes a system reference, and con's this reference becomes one
		// under name.
		if (con != null) {
		    con.incrSystemRefCount("Endpoint");
		    con.incrRefCount(name);
		    con.decrRefCount("this");
		    con.setEndpoint(endpoint);
		}
		else {
	        // With a null con the entry is removed when the send, receive and non-sender control
	        // slots are all empty.
	        if (endpoint.senderConnection == null && endpoint.receiverConnection == null &&
            endpoint.controlConnection == null) {
                    endpointMap.remove(physicalId);
                }
		}
		return con;
	    }
	    else {
		if (con != null) {
		    MessageConnection rx = null;
		    MessageConnection tx = null;
		    if (isReceive) {
			rx = con;
		    }
		    else {
			tx = con;
		    }
		    Endpoint endpoint = new Endpoint(physicalId, rx, tx);
		    //this is the first message connection, so add
		    //an entry to the endpoint map and keep a strong
		    //reference
		    endpointMap.put(physicalId, endpoint);
		    con.incrSystemRefCount("Endpoint");
		    con.setEndpoint(endpoint);
		    con.incrRefCount(name);
		    con.decrRefCount("this");
		}
		return con;
	    }
	}
    }

    /**
     * Snapshots the non-sender control connections across all endpoints. No reference counts are
     * added, so the list holds connections the caller does not own.
     */
    public static List<ControlConnection> getControlConnections(String refname) {
	List<ControlConnection> connections = new ArrayList<ControlConnection>();

	synchronized (endpointMap) {
	    for (Endpoint endpoint : endpointMap.values()) {
		if (endpoint.controlConnection != null) {
		    connections.add(endpoint.controlConnection);
		}
	    }
	}
	logger.debug("Got " + connections.size() + " remote components");
	return connections;
    }

    public long getRemotePhysicalId() {
	return remotePhysicalId;
    }

    public MessageConnection getReceiverConnection() {
	return receiverConnection;
    }
}
