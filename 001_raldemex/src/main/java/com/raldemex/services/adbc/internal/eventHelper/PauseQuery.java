package com.raldemex.services.adbc.internal.eventHelper;

import com.raldemex.event.Event;
import com.raldemex.services.adbc.ADBCServiceException;
import com.raldemex.services.adbc.IDataService;
import com.raldemex.services.adbc.internal.Constants;
import com.raldemex.services.adbc.internal.DataService;
import com.raldemex.util.Logger;

/**
 * This class sends a PauseQuery event for a running query to the ADBC server
 */
public class PauseQuery
{
    private static final Logger logger = Logger.getLogger(PauseQuery.class);

    private DataService dataService = null;
    private String serviceId = null;
    private long messageId = -1;

    /**
     * Constructor
     * @param dataService
     * @param messageId
     * @param serviceId
     */
    public PauseQuery(IDataService dataService, long messageId, String serviceId)
    {
        assert(dataService != null);
        this.dataService = (DataService)dataService;
        this.serviceId = serviceId;
        this.messageId = messageId;
    }


    /**
     * Sends a pauseQuery event to the ADBC server
     * @return true   if execution succeeded
     *         false  if an error was encountered
     */
    public boolean pause() throws ADBCServiceException
    {
         // A messageId of -1 is the "never assigned" default, so no pause is sent for it.
         if (messageId == -1)
        {
            logger.warn("PauseQuery.pause() - Invalid messageId.  Cannot pause query.");
            return false;
        }

         // This check comes after the messageId check, so an invalid id is reported as a warning
         // even when there is no connection.
         if (dataService == null || !dataService.isConnected())
         {
            logger.error("PauseQuery.pause() - No connection to ADBC or correlator");
            return false;
         }

      // create + send the event
         Event pauseQueryEvent = new Event(Constants.EVENTTYPE_PAUSE_QUERY);
         pauseQueryEvent.setField("messageId", messageId);
         pauseQueryEvent.setField("serviceId", serviceId);

         // The event is sent without waiting for a reply. A true result only means it was handed
         // to the data service, not that the server paused the query.
         dataService.sendEvent(pauseQueryEvent);
         return true;
    }
}
