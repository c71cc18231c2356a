/*
 * Retrieves the named queries configured on the ADBC service and rebuilds each one as an
 * ADBCNamedQuery with its parameter list. getConfiguredNamedQueries() checks the connection, opens
 * a temporary reply channel, and sends a request carrying only serviceId and extraParams under a
 * fresh message id. It then waits for the named-queries reply. The reply is read at two nested
 * levels: each named-query event supplies a name, description and extraParams, and each of its
 * parameter events becomes a ParameterData. A lost connection, a time-out or an error message all
 * give an empty array, and the reply channel is removed in the finally block once added.
 */
package com.raldemex.services.adbc.internal.eventHelper;

import com.raldemex.event.Event;
import com.raldemex.services.adbc.ADBCServiceException;
import com.raldemex.services.adbc.IADBCNamedQuery;
import com.raldemex.services.adbc.internal.ADBCNamedQuery;
import com.raldemex.services.adbc.internal.Constants;
import com.raldemex.services.adbc.internal.DataService;
import com.raldemex.services.adbc.query.ParameterData;
import com.raldemex.services.event.IEventServiceChannel;
import com.raldemex.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class retrieves the predefined named queries for the Raldemex ADBC Service.  
 */
public class RequestNamedQueries
{
    private static final Logger logger = Logger.getLogger(RequestNamedQueries.class);

    private DataService dataService = null;
    private String serviceId = null;

    // hashmap of additional info to be passed through
    private Map<String,String> extraParams = null;

    /**
     * Stores the target service and the extra parameters; each call to getConfiguredNamedQueries()
     * sends a fresh request.
     */
    public RequestNamedQueries(DataService dataService, String serviceId, Map<String,String> extraParams)
    {
        assert(dataService != null);

        this.dataService = dataService;
        this.serviceId = serviceId;
        this.extraParams = extraParams;
    }

    public IADBCNamedQuery[] getConfiguredNamedQueries() throws ADBCServiceException
    {
        if (dataService == null || !dataService.isConnected())
        {
            logger.error("RequestNamedQueries.getConfiguredNamedQueries() - No connection to ADBC or correlator");
            return new IADBCNamedQuery[0]; // an error will have already been logged
        }

        // The reply channel is removed once the request completes, whether it succeeds, times out
        // or fails.
        IEventServiceChannel replyChannel  = dataService.getEventService().addChannel(serviceId + ".Control", null);
        // The list is built inside the try and turned into an array only after the finally block
        // has removed the reply channel.
        List<IADBCNamedQuery> retNQList = new ArrayList<IADBCNamedQuery>();
        try
        {
            // create + send the event
            Long messageId  = DataService.getNextMessageId();
            Event requestNamedQueriesEvent = new Event(Constants.EVENTTYPE_REQUEST_NAMED_QUERIES);
            requestNamedQueriesEvent.setField("messageId", messageId);
            requestNamedQueriesEvent.setField("serviceId", serviceId);
            requestNamedQueriesEvent.setField("extraParams", extraParams);

            // Waits for the named-queries reply that matches messageId on replyChannel; a null
            // result is logged as a time-out.
            Event event = dataService.sendSynchronousEvent(requestNamedQueriesEvent, messageId, replyChannel, Constants.EVENTTYPE_NAMED_QUERIES);
            if (event == null)
            {
                logger.error("RequestNamedQueries.getConfiguredNamedQueries() - Time out waiting for the RequestNamedQueries response");
                return new IADBCNamedQuery[0];
            }

            // errorMessage tells whether it was a successful call or not
            String errorMessage = (String)dataService.getField("errorMessage", event, String.class);
            // Only an empty errorMessage counts as success; a null field or any text takes the
            // else branch.
            if (errorMessage != null && "".equals(errorMessage))
            {

                List<Event> nqList = (List)dataService.getField("namedQueries", event, List.class);
                if(nqList != null)
                {
                    for(Event namedQueryEvent : nqList)
                    {
                        // create the ADBCNamedQuery from the returned namedQueryEvent
                        String namedQueryName = (String)dataService.getField("name", namedQueryEvent, String.class);
                        String namedQueryDescription = (String)dataService.getField("description", namedQueryEvent, String.class);
                        Map<String,String> namedQueryExtraParams =  (Map)dataService.getField("extraParams", namedQueryEvent, Map.class);
                        // This list is iterated directly below, so every named-query event is
                        // expected to carry a parameters list; an empty list gives a query with no
                        // parameters.
                        List<Event> parameterDataEventList = (List)dataService.getField("parameters", namedQueryEvent, List.class);

                        List<ParameterData> paramDataList = new ArrayList<ParameterData>();
                        for(Event parameterDataEvent : parameterDataEventList)
                        {
                            // Each parameter event supplies name, type, description, defaultValue
                            // and extraParams, and all of them are read by field name from the
                            // nested event.
                            String paramName = (String)dataService.getField("name", parameterDataEvent, String.class);
                            String paramType = (String)dataService.getField("type", parameterDataEvent, String.class);
                            String paramDescription = (String)dataService.getField("description", parameterDataEvent, String.class);
                            String paramDefaultValue = (String)dataService.getField("defaultValue", parameterDataEvent, String.class);
                            Map<String,String> paramExtraParams = (Map)dataService.getField("extraParams", parameterDataEvent, Map.class);
                            ParameterData paramData = new ParameterData(paramName, paramType, paramDescription, paramDefaultValue, paramDefaultValue, paramExtraParams);

                            paramDataList.add(paramData);
                        }

                        // Parameters keep the order of the reply's list; for example, a query
                        // whose reply lists two parameter events gets a two-element paramDataList
                        // in that order.
                        ADBCNamedQuery nq = new ADBCNamedQuery(namedQueryName, namedQueryDescription, paramDataList,namedQueryExtraParams);
                        retNQList.add(nq);
                    }
                }
            }
            else
            {
                // Unlike RequestDatabases, an error here is only logged: retNQList stays empty, so
                // the caller receives a zero-length array and no exception.
                logger.error("RequestNamedQueries.getConfiguredNamedQueries() - Error from RequestNamedQueries() event: " + errorMessage);
            }

        }
        finally
        {
            dataService.getEventService().removeChannel(replyChannel.getName());
        }
        // The array is sized to the collected list, so toArray fills it in place in reply order;
        // with no results it has length zero.
        IADBCNamedQuery[] namedQueryArray = new IADBCNamedQuery[retNQList.size()];
        retNQList.toArray(namedQueryArray);
        return namedQueryArray;
    }
}
