package com.raldemex.services.adbc.internal.eventHelper;

import com.raldemex.event.Event;
import com.raldemex.services.adbc.ADBCServiceException;
import com.raldemex.services.adbc.IDataService;
import com.raldemex.services.adbc.internal.Constants;
import com.raldemex.services.adbc.internal.DataService;
import com.raldemex.util.Logger;

/**
 * Event helper class for stopping a query
 */
public class StopQuery
{
	private static final Logger logger = Logger.getLogger(StopQuery.class);
	private DataService dataService;
	private String serviceId;
	private long messageId;

	/**
	 * Constructor
	 * @param dataService - the DataService instance for the service that is stopping the query
	 * @param messageId - a message ID of the query to stop
	 * @param serviceId - the serviceId for the running instance of ADBC
	 */
	public StopQuery(IDataService dataService, long messageId, String serviceId)
	{
		assert dataService!=null;
		this.dataService = (DataService)dataService;
		this.serviceId = serviceId;
		this.messageId = messageId;
	}

	/**
	 * Cancels the query
	 * @return true if the stop query event could be sent, false otherwise
	 * @throws ADBCServiceException
	 */
	public boolean stop() throws ADBCServiceException
	{
		// -1 is the id of a query that is not running, so there is nothing to address the stop
		// event to.
		if (messageId == -1L)
		{
			logger.warn("StopQuery.stop() - Invalid messageId.  Cannot stop query.");
			return false;
		}
		// Nothing is sent while disconnected; the caller sees false and an error is logged.
		if (dataService != null && dataService.isConnected())
		{
			Event stopQueryEvent = new Event(Constants.EVENTTYPE_STOP_QUERY);
			stopQueryEvent.setField("messageId", messageId);
			stopQueryEvent.setField("serviceId", serviceId);
			dataService.sendEvent(stopQueryEvent);
			return true;
		}
		else
		{
			logger.error("StopQuery.stop() - No connection to ADBC or correlator");
			return false;
		}
	}
}
