package com.raldemex.services.adbc.internal.eventHelper;

import com.raldemex.event.Event;
import com.raldemex.event.EventListenerAdapter;
import com.raldemex.services.adbc.ADBCServiceException;
import com.raldemex.services.adbc.IDataService;
import com.raldemex.services.adbc.IQuery;
import com.raldemex.services.adbc.internal.AbstractQuery;
import com.raldemex.services.adbc.internal.Constants;
import com.raldemex.services.adbc.internal.DataService;
import com.raldemex.services.adbc.query.QueryDone;
import com.raldemex.services.adbc.query.QueryStatus;
import com.raldemex.services.event.IEventServiceChannel;
import com.raldemex.util.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Event helper class for starting a query
 */
public class StartQuery
{
	private static final Logger logger = Logger.getLogger(StartQuery.class);
	private DataService dataService;
	private String serviceId;
	private long databaseId;
	private IQuery query;
	private Map<String, String> extraParams;

	// variables for starting the query
	private Long messageId = -1L;
	private final Object messageIdLock = new Object();
	/**
	 * A playToTime of zero or below means no time limit; start() and sendGetNextBatch() then send
	 * a runUntilTime of 0.0.
	 */
	private Double playToTime = -1.0;
	private IEventServiceChannel statusReplyChannel, controlReplyChannel;

	/**
	 * Stays null until the QueryDone event for this query's messageId arrives.
	 */
	private QueryDone queryDone = null;

	/**
	 * Constructor
	 * @param dataService - the DataService instance for the service that is starting the query
	 * @param query - the IQuery which is being run
	 * @param extraParams - a map of extra parameters sent with the query
	 */
	public StartQuery(IDataService dataService, IQuery query, Map<String,String> extraParams)
	{
		assert dataService!=null;
		this.dataService = (DataService)dataService;
		this.serviceId = query.getServiceId();
		this.databaseId = query.getDatabaseId();
		this.query = query;
		this.extraParams = extraParams;
	}

	/**
	 * Start the actual query.
	 * @return true if the start query event could be sent, false otherwise
	 * @throws ADBCServiceException
	 */
	public boolean start() throws ADBCServiceException
	{
		// A query that is already running is not started twice; the caller gets false and no event
		// is sent.
		if (query.getState() == IQuery.STATE.RUNNING){
			return false;
		}
		// The channels and listeners are only registered when an event can actually be sent, so a
		// failed start leaves no subscriptions behind.
		if (dataService != null && dataService.isConnected())
		{
			// add the channels to listen on
			statusReplyChannel = dataService.getEventService().addChannel(serviceId + ".Status", null);
			controlReplyChannel = dataService.getEventService().addChannel(serviceId + ".Control", null);

			// add the listeners for status channel and control channel
			statusReplyChannel.addEventListener(new StatusEventListener(), Constants.EVENTTYPE_QUERY_STATUS);
			controlReplyChannel.addEventListener(new BatchDoneEventListener(), Constants.EVENTTYPE_BATCH_DONE);
			controlReplyChannel.addEventListener(new QueryDoneEventListener(), Constants.EVENTTYPE_QUERY_DONE);

			// assign a new messageId to this query if we have atomically/safely obtained one
			synchronized (messageIdLock)
			{
				// The Long wrapper is reassigned inside its own lock, so later blocks synchronize
				// on the new object, not the one locked here.
				messageId = DataService.getNextMessageId();
			}

			// Create and send the query event to ADBC. If it is a named query, the
			// query string is the name of the stored procedure or RPC, otherwise,
			// the query is the actual SQL statement.
			Event startQueryEvent = new Event(Constants.EVENTTYPE_START_QUERY);
			startQueryEvent.setField("messageId", messageId);
			startQueryEvent.setField("serviceId", serviceId);
			startQueryEvent.setField("databaseId", databaseId);
			startQueryEvent.setField("query", query.getQueryString());
			startQueryEvent.setField("namedQuery", query.isNamedQuery());
			// Parameters are only sent for named queries; other queries send an empty map so the
			// field is never null.
			startQueryEvent.setField("namedQueryparameters", query.isNamedQuery() ? query.getParameters() : new HashMap<String,String>());
			startQueryEvent.setField("returnType",  query.getReturnType().toString());
			startQueryEvent.setField("eventType", query.getEventType());
			startQueryEvent.setField("backtest", query.getBacktest());
			startQueryEvent.setField("statusFrequency", query.getStatusFrequency());
			startQueryEvent.setField("batchSize", query.getRowLimit());
			startQueryEvent.setField("batchSizeIncludesTimeEvents", false);
			startQueryEvent.setField("backtestSpeed", query.getPlaySpeed());
			startQueryEvent.setField("timeColumn", query.getTimeColumn());
			startQueryEvent.setField("preparedQueryId", query.getPreparedQueryId());
			// Input parameters only count when a prepared query id above zero is set; otherwise an
			// empty vector is sent.
			startQueryEvent.setField("inputParameters", query.getPreparedQueryId() > 0 ? query.getInputParameters() : new Vector<String>());
			startQueryEvent.setField("extraParams", extraParams);
			
			// With a play-to time the run is bounded by time, so batchSize is overwritten with 0
			// after being set from the row limit above.
			if (playToTime > 0)
			{
				startQueryEvent.setField("runUntilTime", playToTime);
				startQueryEvent.setField("batchSize", 0L);
			}
			else
			{
				startQueryEvent.setField("runUntilTime", 0.0);
			}

			if (logger.debugEnabled())logger.debug("startQueryEvent = " + startQueryEvent.getText());

			dataService.sendEvent(startQueryEvent);
			return true;
		}
		else
		{
			logger.error("StartQuery.start() - No connection to ADBC or correlator");
			return false;
		}
	}

	/**
	 * Resume running the query using the currently set batchSize, playToTime, playSpeed.
	 * @return true if able to resume, false if unable to resume
	 */
	public boolean resume()
	{
		// The state is set to RUNNING before the request goes out, so the BatchDoneEventListener
		// keeps asking for further batches.
		query.setState(IQuery.STATE.RUNNING);
		// -1 tells sendGetNextBatch to use the query's row limit as the batch size.
		sendGetNextBatch(-1L);
		return true;
	}

	/**
	 * Step through the query.  Will run a batch with an eventLimit of 1.
	 * @return true if able to step, false if unable to
	 */
	public boolean step()
	{
		// Only an idle query needs new channels, listeners and a messageId; a paused query keeps
		// the ones it already has.
		if (query.getState() == IQuery.STATE.IDLE) {
			// add the channels to listen on
            statusReplyChannel = dataService.getEventService().addChannel(serviceId + ".Status", null);
            controlReplyChannel = dataService.getEventService().addChannel(serviceId + ".Control", null);

            // add the listeners for status channel and control channel
            statusReplyChannel.addEventListener(new StatusEventListener(), Constants.EVENTTYPE_QUERY_STATUS);
            controlReplyChannel.addEventListener(new BatchDoneEventListener(), Constants.EVENTTYPE_BATCH_DONE);
            controlReplyChannel.addEventListener(new QueryDoneEventListener(), Constants.EVENTTYPE_QUERY_DONE);

            // assign a new messageId to this query if we have atomically/safely obtained one
            synchronized (messageIdLock)
            {
                messageId = DataService.getNextMessageId();
            }
		}
		// PAUSED stops the BatchDoneEventListener from requesting another batch once this
		// single-event batch is done.
		query.setState(IQuery.STATE.PAUSED);
		query.setPlayToTime(-1);
		sendGetNextBatch(1);

		return true;
	}

	/**
	 * Convenience method for sending a getNextBatch event to ADBC
	 * @param newBatchSize - the new batchSize.
	 */
	private void sendGetNextBatch(long newBatchSize)
	{
		Event getNextBatchEvent = new Event(Constants.EVENTTYPE_GET_NEXT_BATCH);
		getNextBatchEvent.setField("messageId", messageId);
		getNextBatchEvent.setField("serviceId", serviceId);
		// -1 is a sentinel for "use the query's row limit"; for example, resume() with a row limit
		// of 500 sends 500, and step() sends 1.
		getNextBatchEvent.setField("batchSize", newBatchSize==-1L ? query.getRowLimit() : newBatchSize);
		getNextBatchEvent.setField("backtestSpeed", query.getPlaySpeed());
		getNextBatchEvent.setField("statusFrequency", query.getStatusFrequency());
		if (this.playToTime>0)
		{
			getNextBatchEvent.setField("runUntilTime", this.playToTime);
		}
		else
		{
			getNextBatchEvent.setField("runUntilTime", 0.0);
		}
		dataService.sendEvent(getNextBatchEvent);
	}

	/**
	 * Get the messageId associated with this running query.
	 * @return the messageId, guaranteed to be an atomic value with minimal blocking
	 */
	public long getMessageId()
	{
		synchronized (messageIdLock)
		{
			return messageId;
		}
	}

	public void setPlayToTime(double playToTime)
	{
		this.playToTime = playToTime;
	}

/* ************************* Event handlers ******************************* */

	/**
	 * EventListener for receiving query status events.  Handles event and performs any
	 * necessary callbacks to the controller
	 */
	private class StatusEventListener extends EventListenerAdapter
	{
		@Override
		public void handleEvent(Event event)
		{
			// Fields are read through dataService.getField with the expected type, and the results
			// are cast to match.
			Long msgId = (Long)dataService.getField("messageId", event, Long.class);

			// check if we received an event for the same query, if not, just drop the message event
			if (!(msgId.longValue() == messageId.longValue() && messageId != -1L))
			{
				return;
			}

			Long eventCount = (Long)dataService.getField("eventCount", event, Long.class);
			Double lastEventTime = (Double)dataService.getField("lastEventTime", event, Double.class);
			QueryStatus queryStatus = new QueryStatus(eventCount, lastEventTime);
			// propagate the event back through the query
			( (AbstractQuery)query).fireQueryStatusEvent(queryStatus);
		}
	}

	/**
	 * EventListener for receiving batchDone events.  Handles event and performs any
	 * necessary callbacks to the controller
	 */
	private class BatchDoneEventListener extends EventListenerAdapter
	{
		@Override
		public void handleEvent(Event event)
		{
			Long msgId = (Long)dataService.getField("messageId", event, Long.class);
			// Unlike the other listeners, this one also checks for a missing messageId before
			// unboxing it.
			if (!(msgId != null && msgId.longValue() == messageId.longValue() && messageId != -1L))
			{
				return;
			}
			String reason = (String)dataService.getField("reason", event, String.class);
			Long eventCount = (Long)dataService.getField("eventCount", event, Long.class);
			Double lastEventTime = (Double)dataService.getField("lastEventTime", event, Double.class);
			String lastEvent = (String)dataService.getField("lastEvent", event, String.class);
			Map<String,String> extraParams = (Map<String, String>)dataService.getField("extraParams", event, Map.class);

			QueryStatus batchDone = new QueryStatus(reason, eventCount, lastEventTime, lastEvent, extraParams);
			((AbstractQuery)query).fireQueryStatusEvent(batchDone);

			// check if we need to trigger another getNextBatch
			if (reason.equals(QueryStatus.REASON.TIME_LIMIT.toString()))
			{
				query.setState(IQuery.STATE.PAUSED);
			}
			else if (reason.equals(QueryStatus.REASON.INVALID_GET_NEXT_BATCH.toString()) ||
					reason.equals(QueryStatus.REASON.PAUSED.toString()) ||
					query.getState()==IQuery.STATE.PAUSED)
			{
				return;
			}
			else
			{
				// Any other reason, such as an event limit, fetches the next batch at once using
				// the row limit, as long as the query is running.
				sendGetNextBatch(-1);
			}
		}

	}

	/**
	 * EventListener for receiving query done events.  Handles event and performs any
	 * necessary callbacks to the controller.  Also performs the necessary cleanup (remove
	 * event subscriptions)
	 */
	private class QueryDoneEventListener extends EventListenerAdapter
	{
		@Override
		public void handleEvent(Event event)
		{
			Long msgId = (Long)dataService.getField("messageId", event, Long.class);
			if (!(msgId.longValue() == messageId.longValue() && messageId != -1L))
			{
				return;
			}

			// reset this message ID
			synchronized (messageIdLock)
			{
				// Resetting to -1 makes all listeners ignore any events for this query that arrive
				// later.
				messageId = -1L;
			}
			// when we know we are done, server no longer handling query
			query.setState(IQuery.STATE.IDLE);

			// unregister the 2 channels we had created to listen on
			dataService.getEventService().removeChannel(statusReplyChannel.getName());
			dataService.getEventService().removeChannel(controlReplyChannel.getName());

			String errorMsg = (String)dataService.getField("errorMessage", event, String.class);
			Long totalEventCount = (Long)dataService.getField("eventCount", event, Long.class);
			// The event's own time is used, which in backtest mode may be simulated time.
			double timeStamp = event.getTime();
			queryDone = new QueryDone(errorMsg, totalEventCount, timeStamp);

			((AbstractQuery)query).fireQueryDoneEvent(queryDone);
		}
	}
}
