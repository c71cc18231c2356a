/*
 * Fetches the databases that the ADBC service lists for a given location and turns each entry of
 * the reply into a Database. getDatabases() checks the connection, opens a temporary reply
 * channel, sends the request with credentials and extraParams under a fresh message id, and waits
 * for a databases reply. Each nested event in the reply's databases list yields one Database built
 * from its shortName, dbUrl, description and extraParams, in list order. A lost connection, a
 * time-out or a successful reply with no list gives an empty array, while an error message throws
 * ADBCServiceException.
 */
package com.raldemex.services.adbc.internal.eventHelper;

import com.raldemex.event.Event;
import com.raldemex.services.adbc.ADBCServiceException;
import com.raldemex.services.adbc.IDatabase;
import com.raldemex.services.adbc.internal.Constants;
import com.raldemex.services.adbc.internal.DataService;
import com.raldemex.services.adbc.internal.Database;
import com.raldemex.services.event.IEventServiceChannel;
import com.raldemex.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class sends a request database event to the ADBC server and collects the 
 * response.
 */
public class RequestDatabases
{
    private static final Logger logger = Logger.getLogger(RequestDatabases.class);

    private DataService dataService = null;
    private String serviceId = null;
    private String databaseLocation = null;
    private String userName = null;
    private String password = null;

    // hashmap of additional info to be passed through
    private Map<String,String> extraParams = null;

    /**
     * Only stores the request parameters; nothing is sent until getDatabases() is called, and each
     * call sends a new request.
     */
    public RequestDatabases(DataService dataService, String serviceId, String databaseLocation, String userName, String password, Map<String,String> extraParams)
    {
        assert(dataService != null);

        this.dataService = dataService;
        this.serviceId = serviceId;
        this.databaseLocation = databaseLocation;
        this.userName = userName;
        this.password = password;
        this.extraParams = extraParams;
    }

    public IDatabase[] getDatabases() throws ADBCServiceException
    {
        if (dataService == null || !dataService.isConnected())
        {
            logger.error("RequesDatabases.getDatabases() - No connection to ADBC or correlator");
            return new IDatabase[0]; // an error will have already been logged
        }

        // The reply channel is removed once the request completes, whether it succeeds, times out
        // or fails.
        IEventServiceChannel replyChannel  = dataService.getEventService().addChannel(serviceId + ".Control", null);
        // Results are collected inside the try and converted to an array only after the finally
        // block, so the reply channel is removed before the result is built.
        List<IDatabase> retDBList = new ArrayList<IDatabase>();
        try
        {
            // create + send the event
            Long messageId  = DataService.getNextMessageId();
            Event requestDatabasesEvent = new Event(Constants.EVENTTYPE_REQUEST_DATABASES);
            requestDatabasesEvent.setField("messageId", messageId);
            requestDatabasesEvent.setField("serviceId", serviceId);
            requestDatabasesEvent.setField("databaseLocation", databaseLocation);
            requestDatabasesEvent.setField("userName", userName);
            requestDatabasesEvent.setField("password", password);
            requestDatabasesEvent.setField("extraParams", this.extraParams);

            // Waits for a reply of the databases event type, not the generic acknowledgement that
            // the open and close helpers wait for; null means no matching reply arrived in time.
            Event event = dataService.sendSynchronousEvent(requestDatabasesEvent, messageId, replyChannel, Constants.EVENTTYPE_DATABASES);
            if (event == null)
            {
                logger.error("RequesDatabases.getDatabases() - Time out waiting for the RequestDatabases response");
                return new IDatabase[0];
            }

            // errorMessage tells whether it was a successful call or not
            String errorMessage = (String)dataService.getField("errorMessage", event, String.class);
            // Success needs an empty errorMessage; a null field counts as an error and reaches the
            // throw below with a null message.
            if (errorMessage != null && "".equals(errorMessage))
            {
                // The list holds nested events, one per database, and the unchecked cast relies on
                // the reply putting events in this field.
                List<Event> dbList = (List)dataService.getField("databases", event, List.class);
                if (dbList != null)
                {
                    for (Event e : dbList)
                    {
                        String shortName = (String)dataService.getField("shortName", e, String.class);
                        String dbUrl = (String)dataService.getField("dbUrl", e, String.class);
                        String description = (String)dataService.getField("description", e, String.class);
                        // This local extraParams shadows the request's field, so each Database
                        // gets the map from its own reply entry rather than the one that was sent.
                        Map<String,String> extraParams = (Map)dataService.getField("extraParams", e, Map.class);

                        Database db = new Database(shortName, dbUrl, description, extraParams);
                        retDBList.add(db);
                    }

                }
            }
            else
            {
                logger.error("RequestDatabases.getDatabases() - Error from RequestDatabases() event: " + errorMessage);
                throw new ADBCServiceException(errorMessage);
            }
        }
        finally
        {
            dataService.getEventService().removeChannel(replyChannel.getName());
        }
        // For example, a reply listing three databases yields a Database[3] in reply order;
        // because the array is sized exactly, toArray fills it in place.
        IDatabase[] summaryArray = new Database[retDBList.size()];
        retDBList.toArray(summaryArray);
        return summaryArray;
    }
}
