/*
 * Runs a query without blocking. start registers listeners on "<serviceId>.Status" and
 * "<serviceId>.Control", sends the start request and returns. The listeners keep only events whose
 * message id matches the current run, pass status and batch progress to the query's listeners, and
 * ask for the next batch when a batch ends normally. On query done they reset the id to -1, mark
 * the query idle and drop both channels. resume and step drive paging by hand with get-next-batch
 * requests that reuse the same id. messageId is shared between the sending methods and the
 * listener threads; writes and getMessageId go through messageIdLock.
 */
package com.raldemex.services.adbc.internal.eventHelper;

import com.raldemex.event.Event;
import com.raldemex.event.EventListenerAdapter;
import com.raldemex.services.adbc.ADBCServiceException;
import com.raldemex.services.adbc.IDataService;
import com.raldemex.services.adbc.IQuery;
import com.raldemex.services.adbc.IQuery.STATE;
import com.raldemex.services.adbc.internal.AbstractQuery;
import com.raldemex.services.adbc.internal.Constants;
import com.raldemex.services.adbc.internal.DataService;
import com.raldemex.services.adbc.query.Query;
import com.raldemex.services.adbc.query.QueryDone;
import com.raldemex.services.adbc.query.QueryStatus;
import com.raldemex.services.adbc.query.QueryStatus.REASON;
import com.raldemex.services.event.IEventServiceChannel;
import com.raldemex.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is used to send the StartQuery event and to handle the QueryStatus,
 * BatchDone and QueryDone events for the query. Status and done notifications
 * are passed on to the query's listeners.
 * 
 */
public class StartQuery {
	private static final Logger logger = Logger.getLogger(StartQuery.class);
	private DataService dataService;
	private String serviceId;
	private long databaseId;
	private IQuery query;
	/**
	 * -1 marks "no run in progress"; every listener ignores incoming events while it holds this
	 * value.
	 */
	private Long messageId = -1L;
	private final Object messageIdLock = new Object();
	/**
	 * Only a positive value is sent as runUntilTime; -1.0 or any value of zero or below sends 0.0.
	 */
	private Double playToTime = -1.0;
	private IEventServiceChannel statusReplyChannel;
	private IEventServiceChannel controlReplyChannel;
	private QueryDone queryDone = null;
	private Map<String, String> extraParams;

	/**
	 * Constructor for the StartQuery
	 * 
	 * @param dataService
	 * @param query
	 */
	public StartQuery(IDataService dataService, IQuery query, Map<String, String> extraParams) {
		assert dataService != null;
		this.dataService = (DataService) dataService;
		this.serviceId = query.getServiceId();
		this.databaseId = query.getDatabaseId();
		this.query = query;
		this.extraParams = extraParams;
	}

	/**
	 * This method sends the STARTQUERY request without waiting for the query to finish
	 * 
	 * @return false if the query is already running or there is no connection
	 * @throws ADBCServiceException
	 */
	public boolean start() throws ADBCServiceException {
		// A running query is not restarted; nothing is sent and no channels are added.
		if (query.getState() == STATE.RUNNING) {
			return false;
		}
		if (dataService != null && dataService.isConnected()) {

			// Add channels for receiving the status updates and finally the query done event
			statusReplyChannel = dataService.getEventService().addChannel(serviceId + ".Status", null);
			controlReplyChannel = dataService.getEventService().addChannel(serviceId + ".Control", null);

			statusReplyChannel.addEventListener(new StatusEventListener(), Constants.EVENTTYPE_QUERY_STATUS);
			controlReplyChannel.addEventListener(new BatchDoneEventListener(), Constants.EVENTTYPE_BATCH_DONE);
			controlReplyChannel.addEventListener(new QueryDoneEventListener(), Constants.EVENTTYPE_QUERY_DONE);
			// Send the StartQuery event
			synchronized (messageIdLock) {
				// A new id per run means events still carrying an earlier run's id fail the
				// listeners' match and are dropped.
				messageId = DataService.getNextMessageId();
			}
			Event startQueryEvent = new Event(Constants.EVENTTYPE_START_QUERY);
			startQueryEvent.setField("messageId", messageId);
			startQueryEvent.setField("serviceId", serviceId);
			startQueryEvent.setField("databaseId", databaseId);
			startQueryEvent.setField("query", query.getQueryString());
			// Parameters travel only with named queries; any other query sends an empty map.
			startQueryEvent.setField("parameters", query.isNamedQuery() ? query.getParameters() : new HashMap<String, String>());
			startQueryEvent.setField("namedQuery", query.isNamedQuery());
			startQueryEvent.setField("returnType", query.getReturnType().toString());
			startQueryEvent.setField("backtest", query.getBacktest());
			startQueryEvent.setField("statusFrequency", query.getStatusFrequency());
			startQueryEvent.setField("batchSize", query.getRowLimit());
			startQueryEvent.setField("batchSizeIncludesTimeEvents", false);
			startQueryEvent.setField("backtestSpeed", query.getPlaySpeed());
			startQueryEvent.setField("extraParams",extraParams);
			// A play-to time replaces the row-limit batch size set above. For example, playToTime
			// 120.5 sends runUntilTime 120.5 and batchSize 0, while playToTime -1.0 sends
			// runUntilTime 0.0 and batchSize equal to getRowLimit().
			if (playToTime > 0.0) {
				startQueryEvent.setField("runUntilTime", playToTime);
				startQueryEvent.setField("batchSize", 0L);
			} else {
				startQueryEvent.setField("runUntilTime", 0.0);
			}
			// If transforms are being used set the transform name and transform parameter
			if(query instanceof Query){
				startQueryEvent.setField("transform", ((Query) query).getTransformName());
				startQueryEvent.setField("transformParameters", ((Query) query).getTransformParameters());
			}

			// The check avoids building the event text when debug logging is off.
			if (logger.debugEnabled()) {
				logger.debug("startQueryEvent = " + startQueryEvent.getText());
			}
			dataService.sendEvent(startQueryEvent);
			return true;
		} else {
			logger.error("StartQuery.start() - No connection to ADBC or correlator");
			return false;
		}
	}

	/**
	 * Marks the query running and asks for a batch the size of the row limit, reusing the current
	 * messageId. It adds no channels or listeners, so replies reach this object only through those
	 * set up by start or step.
	 */
	public boolean resume() {
		this.query.setState(STATE.RUNNING);
		sendGetNextBatch(-1L);
		return true;
	}

	public boolean step() {
		// From idle, step sets up channels, listeners and a new message id the same way start
		// does, but sends no start request. It then marks the query paused, which stops
		// BatchDoneEventListener from requesting further batches. It also clears the query's own
		// play-to time, leaves this object's playToTime unchanged, and asks for exactly one row.
		if (this.query.getState() == STATE.IDLE) {
			// Add channels for receiving the status updates and finally the query done event
			this.statusReplyChannel = this.dataService.getEventService().addChannel(this.serviceId + ".Status", null);
			this.controlReplyChannel = this.dataService.getEventService().addChannel(this.serviceId + ".Control", null);

			this.statusReplyChannel.addEventListener(new StatusEventListener(), Constants.EVENTTYPE_QUERY_STATUS);
			this.controlReplyChannel.addEventListener(new BatchDoneEventListener(), Constants.EVENTTYPE_BATCH_DONE);
			this.controlReplyChannel.addEventListener(new QueryDoneEventListener(), Constants.EVENTTYPE_QUERY_DONE);
			synchronized (messageIdLock) {
				messageId = DataService.getNextMessageId();
			}
		}
		this.query.setState(STATE.PAUSED);
		this.query.setPlayToTime(-1.0);
		sendGetNextBatch(1);
		return true;

	}

	/**
	 * A batch size of -1 selects the query's row limit. For example, resume sends getRowLimit()
	 * and step sends 1.
	 */
	private void sendGetNextBatch(long newBatchSize) {
		Event getNextBatchEvent = new Event(Constants.EVENTTYPE_GET_NEXT_BATCH);
		getNextBatchEvent.setField("messageId", messageId);
		getNextBatchEvent.setField("serviceId", serviceId);
		getNextBatchEvent.setField("batchSize", newBatchSize == -1L ? query.getRowLimit() : newBatchSize);
		getNextBatchEvent.setField("backtestSpeed", query.getPlaySpeed());
		getNextBatchEvent.setField("statusFrequency", query.getStatusFrequency());
		// Uses the same runUntilTime rule as start.
		if (playToTime > 0.0) {
			getNextBatchEvent.setField("runUntilTime", playToTime);
		} else {
			getNextBatchEvent.setField("runUntilTime", 0.0);
		}
		dataService.sendEvent(getNextBatchEvent);

	}

	public long getMessageId() {
		synchronized (messageIdLock) {
			return messageId;
		}
	}

	/**
	 * 
	 * The method sets the time upto which the query should be played to
	 * 
	 * @param playToTime
	 */
	public void setPlayToTime(double playToTime) {
		// The new value is used by the next start or get-next-batch request built after this call.
		this.playToTime = playToTime;
	}

	/**
	 * 
	 * The event listener class for QueryStatus events
	 * 
	 */
	private class StatusEventListener extends EventListenerAdapter {

		@Override
		public void handleEvent(Event event) {
			Long msgId = (Long) dataService.getField("messageId", event, Long.class);
			// Events for other runs, or arriving when no run is active, are ignored.
			if (msgId.longValue() != messageId.longValue() || messageId == -1) {
				// Message for some other query ignore
				return;
			}
			Long eventCount = (Long) dataService.getField("eventCount", event,
					Long.class);
			Double lastEventTime = (Double) dataService.getField("lastEventTime", event,
					Double.class);
			QueryStatus queryStatus = new QueryStatus(eventCount.longValue(), lastEventTime.doubleValue());
			((AbstractQuery) query).fireQueryStatusEvent(queryStatus);
		}
	}

	private class BatchDoneEventListener extends EventListenerAdapter {

		@Override
		public void handleEvent(Event event) {
			Long msgId = (Long) dataService.getField("messageId", event, Long.class);
			// This listener also drops events that lack a messageId field.
			if (msgId == null || msgId.longValue() != messageId.longValue() || messageId == -1) {
				// Message for some other query ignore
				return;
			}

			String reason = (String) dataService.getField("reason", event, String.class);
			Long eventCount = (Long) dataService.getField("eventCount", event,
					Long.class);
			Double lastEventTime = (Double) dataService.getField("lastEventTime", event,
					Double.class);
			String lastEvent = (String) dataService.getField("lastEvent", event, String.class);
			@SuppressWarnings("unchecked")
			Map<String, String> extraParams = (Map<String, String>) dataService.getField("extraParams", event,
					Map.class);
			QueryStatus batchDone = new QueryStatus(
					reason, eventCount.longValue(), lastEventTime.doubleValue(),
					lastEvent, extraParams);
			((AbstractQuery) query).fireQueryStatusEvent(batchDone);

			// When the time limit is reached, the query pauses and no further batch is requested.
			// Otherwise the next batch is requested unless the reason is an invalid get-next-batch
			// or a pause, or the query is already paused (as after step).
			if (reason.equals(REASON.TIME_LIMIT.toString())) {
				query.setState(STATE.PAUSED);
			} else {
				if ((!reason.equals(REASON.INVALID_GET_NEXT_BATCH.toString()))
						&& (!reason.equals(REASON.PAUSED.toString()))
						&& query.getState() != STATE.PAUSED) {
					sendGetNextBatch(-1L);
				}
			}
		}
	}

	private class QueryDoneEventListener extends EventListenerAdapter {

		@Override
		public void handleEvent(Event event) {
			Long msgId = (Long) dataService.getField("messageId", event, Long.class);
			if (msgId.longValue() != messageId.longValue() || messageId == -1) {
				// Message for some other query ignore
				return;
			}

			// Resetting the id under the lock makes any later event for this run fail the match,
			// and getMessageId then reports -1.
			synchronized (messageIdLock) {
				messageId = -1L;
			}
			query.setState(STATE.IDLE);
			// Both channels are removed; a later start or step from idle adds fresh ones.
			dataService.getEventService().removeChannel(statusReplyChannel.getName());
			dataService.getEventService().removeChannel(controlReplyChannel.getName());

			String errorMsg = (String) dataService.getField("errorMessage", event, String.class);
			Long totalEventCount = (Long) dataService.getField("eventCount", event,
					Long.class);

			// The done time comes from the event's own timestamp.
			double timeStamp = event.getTime();

			queryDone = new QueryDone(errorMsg, totalEventCount, timeStamp);
			((AbstractQuery) query).fireQueryDoneEvent(queryDone);
		}
	}
}
