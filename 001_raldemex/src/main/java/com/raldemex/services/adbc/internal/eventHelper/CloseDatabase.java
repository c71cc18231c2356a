/*
 * Asks the ADBC service to close one open database by sending a close event and waiting for its
 * acknowledgement on a temporary control channel. The constructor only stores the target, and
 * close() does the whole exchange. It checks the connection, adds a reply channel named serviceId
 * + ".Control", sends the event under a fresh message id, and reads errorMessage from the reply.
 * Success returns true, while a lost connection, a time-out or an error message returns false with
 * a log entry, and the reply channel is removed in the finally block once it has been added.
 */
package com.raldemex.services.adbc.internal.eventHelper;

import com.raldemex.event.Event;
import com.raldemex.services.adbc.ADBCServiceException;
import com.raldemex.services.adbc.IDataService;
import com.raldemex.services.adbc.internal.Constants;
import com.raldemex.services.adbc.internal.DataService;
import com.raldemex.services.event.IEventServiceChannel;
import com.raldemex.util.Logger;

import java.util.Map;

/**
 * This class sends a CloseDatabase event to the ADBC Service
 */
public class CloseDatabase
{
    private static final Logger logger = Logger.getLogger(CloseDatabase.class);

    private IDataService dataService = null;
    private String serviceId = null;
    private long databaseId = -1;
    private Map<String,String> extraParams = null;

    /**
     * The assert only runs when assertions are enabled; without them a null dataService is caught
     * by close(), which then returns false. extraParams may be null and is put on the event as
     * given.
     */
    public CloseDatabase(IDataService dataService, String serviceId, long databaseId, Map<String,String> extraParams)
    {
        assert(dataService != null);
        this.dataService = dataService;
        this.serviceId = serviceId;
        this.databaseId = databaseId;
        this.extraParams = extraParams;
    }

    public boolean close(boolean force) throws ADBCServiceException
    {
        // When disconnected no channel is added and no event is sent, so this early return has
        // nothing to clean up.
        if (dataService == null || !dataService.isConnected())
        {
            logger.error("CloseDatabase.close() - No connection to ADBC or correlator");
            return false;
        }

        // The channel is added before the try so that the finally block can remove it; if
        // addChannel itself throws, there is nothing to remove.
        IEventServiceChannel replyChannel  = dataService.getEventService().addChannel(serviceId + ".Control", null);
        try
        {
            // create + send the event
            Long messageId  = DataService.getNextMessageId();
            Event closeDatabaseEvent = new Event(Constants.EVENTTYPE_CLOSE_DATABASE);
            closeDatabaseEvent.setField("messageId", messageId);
            closeDatabaseEvent.setField("serviceId", serviceId);
            closeDatabaseEvent.setField("databaseId", databaseId);
            closeDatabaseEvent.setField("extraParams", extraParams);
            closeDatabaseEvent.setField("force", force);

            // The cast requires the IDataService passed in to be a DataService, otherwise a
            // ClassCastException is thrown. messageId ties the reply on replyChannel to this
            // request, and a null result is logged as a time-out.
            Event event = ((DataService)dataService).sendSynchronousEvent(closeDatabaseEvent, messageId, replyChannel, Constants.EVENTTYPE_DATABASE_OPERATION_ACK);
            if(event == null)
            {
                logger.error("close() - Time out waiting for the response for the CloseDatabase response");
                return false;
            }

            String errorMessage = (String)((DataService)dataService).getField("errorMessage", event, String.class);
            // Only an empty errorMessage counts as success; a null field is treated as a failure,
            // the same as any message text.
            if (errorMessage != null && "".equals(errorMessage))
            {
                return true;
            }
            // After this warning the method reaches the final return and reports false.
            logger.warn("close() - Error message from CloseDatabase() event: " + errorMessage);
        }
        finally
        {
            dataService.getEventService().removeChannel(replyChannel.getName());
        }
        return false;
    }
}
