/*
 * Opens a database on the ADBC service and returns the numeric id that the service assigns to it.
 * getId() checks the connection, adds a temporary reply channel named serviceId + ".Control", and
 * sends an open event. The event carries the credentials, autoCommit, readOnly and extraParams
 * under a fresh message id, and the method then blocks for the acknowledgement. A lost connection
 * or a null reply yields -1, and an error message in the reply raises ADBCServiceException. In
 * every path after the channel is added, the finally block removes it.
 */
package com.raldemex.services.adbc.internal.eventHelper;

import com.raldemex.event.Event;
import com.raldemex.services.adbc.ADBCServiceException;
import com.raldemex.services.adbc.internal.Constants;
import com.raldemex.services.adbc.internal.DataService;
import com.raldemex.services.event.IEventServiceChannel;
import com.raldemex.util.Logger;

import java.util.Map;

/**
 * This class sends an OpenDatabase event to the ADBC Service
 */
public class OpenDatabase
{
    private static final Logger logger = Logger.getLogger(OpenDatabase.class);

    private DataService dataService = null;
    private String serviceId = null;
    private String databaseName = null;
    private String userName = null;
	private String password = null;
	private String autoCommit = null;
	private boolean readOnly = false;

    // hashmap of additional info to be passed through
    private Map<String,String> extraParams = null;

    /**
     * autoCommit and readOnly are not constructor parameters; they are fixed here and nothing else
     * in the class changes them, so every open event carries these values.
     */
    public OpenDatabase(DataService dataService, String serviceId, String databaseName, String userName, String password, Map<String,String> extraParams)
    {
        assert(dataService != null);

        this.dataService = dataService;
        this.serviceId = serviceId;
        this.databaseName = databaseName;
        this.userName = userName;
	    this.password = password;
        this.extraParams = extraParams;
		this.autoCommit = "";
		this.readOnly = false;
    }

    public long getId() throws ADBCServiceException
    {
        // -1 is the failure id both here and for the time-out below, so callers must test the
        // returned value because these cases throw no exception.
        if (dataService == null || !dataService.isConnected())
        {
            logger.error("OpenDatabase.getId() - No connection to ADBC or correlator");
            return -1;
        }

        IEventServiceChannel replyChannel  = dataService.getEventService().addChannel(serviceId + ".Control", null);
        try
        {
            // create + send the event
            Long messageId  = DataService.getNextMessageId();
            Event openDatabaseEvent = new Event(Constants.EVENTTYPE_OPEN_DATABASE);
            openDatabaseEvent.setField("messageId", messageId);
            openDatabaseEvent.setField("serviceId", serviceId);
            openDatabaseEvent.setField("databaseName", databaseName);
            openDatabaseEvent.setField("userName", userName);
            openDatabaseEvent.setField("password", password);
            openDatabaseEvent.setField("autoCommit", autoCommit);
            openDatabaseEvent.setField("readOnly", readOnly);
            openDatabaseEvent.setField("extraParams", extraParams);

            // Blocks until an acknowledgement with this messageId arrives on replyChannel, or
            // returns null, which is logged as a time-out.
            Event event = dataService.sendSynchronousEvent(openDatabaseEvent, messageId, replyChannel, Constants.EVENTTYPE_DATABASE_OPERATION_ACK);

            if(event == null)
            {
                logger.error("OpenDatabase.getId() - Time out waiting for the response for the OpenDatabase response");
                return -1;
            }

            String errorMessage = (String)dataService.getField("errorMessage", event, String.class);
            if (errorMessage != null && "".equals(errorMessage))
	        {
               // databaseId is read from the acknowledgement only when errorMessage is empty, and
               // it is unboxed into the primitive id returned to the caller.
               long retDatabaseId = (Long)dataService.getField("databaseId", event, Long.class);
	           return retDatabaseId;
	        }
            logger.error("OpenDatabase.getId() - Error message from OpenDatabase() event: " + errorMessage);
             // Unlike the time-out path, an error reported by the service surfaces as an exception
             // carrying its message; the finally block still removes the reply channel.
             throw new ADBCServiceException(errorMessage);
        }
        finally
        {
            dataService.getEventService().removeChannel(replyChannel.getName());
        }
    }
}
