package com.raldemex.services.adbc.internal;

import com.raldemex.services.adbc.ADBCServiceException;
import com.raldemex.services.adbc.IDataService;
import com.raldemex.services.adbc.IQuery;
import com.raldemex.services.adbc.internal.eventHelper.PauseQuery;
import com.raldemex.services.adbc.internal.eventHelper.StartQuery;
import com.raldemex.services.adbc.internal.eventHelper.StopQuery;
import com.raldemex.services.adbc.query.QueryDone;
import com.raldemex.services.adbc.query.QueryException;
import com.raldemex.services.adbc.query.QueryStatus;
import com.raldemex.util.Logger;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Map;
import java.util.Vector;

/** Base class for all IQueries that the DataService knows about.
 * 
 */
public abstract class AbstractQuery implements IQuery{
	
	private static final Logger LOGGER = Logger.getLogger(AbstractQuery.class);
	
	protected DataService dataService;
	protected STATE state;
	private String serviceId;
    private long databaseId;
    /**
     * This stays at -1 until start() returns a message id. Until then, stop and pause requests
     * carry -1.
     */
    private Long messageId = -1L;
    
    private String name;
    private String description;
    /**
     * Queries are backtests by default. This can only be changed while IDLE.
     */
    private boolean backtest = true;
    private double statusFrequency = 2; //By default update status every 2 seconds
    private double playSpeed = 1.0; //By default play at the speed that the data service sends it at
    private StartQuery startQuery = null;
    /**
     * A value of -1 means no target time.
     */
    private double playToTime = -1;
    private RETURN_TYPE returnType = RETURN_TYPE.ResultEvent;
    private Map<String, String> extraParams;
    private long rowLimit;
    /**
     * This remains 0 unless changed elsewhere.
     */
    private long preparedQueryId = 0;
    /**
     * This stays null unless assigned elsewhere, so getInputParameters() returns null by default.
     */
    private Vector<String> inputParameters; 
    private String eventType = "";
    private String timeColumn = "";
    
    private PropertyChangeSupport propertyChangeSupport;
    
	/**
	 * Construct a new Query 
	 * @param dataService The Main DataService associated with this Adapter
	 * @param serviceId The UUID of the service that made the query
	 * @param queryId The queryId used by the data service
	 * @param name The name of the Query
	 * @param description A description of the Query
	 * @param eventType the value to fill in the type column of generated events
	 * @param timeColumn the column to read event time from
	 * @param extraParams Key/Value Pairs sent by the underlying adapter
	 */
    public AbstractQuery(IDataService dataService, String serviceId, long queryId, String name,
			String description, String eventType, String timeColumn, Map<String, String> extraParams) {
		assert(dataService != null);
		// The cast requires the concrete DataService class. Any other IDataService implementation
		// causes a ClassCastException here.
		this.dataService = (DataService)dataService;
		this.serviceId = serviceId;
		this.databaseId = queryId;
		this.name = name;
		this.description = description;
		this.extraParams = extraParams;
		this.eventType = eventType;
		this.timeColumn = timeColumn;
		state = STATE.IDLE;
		propertyChangeSupport = new PropertyChangeSupport(this);
		
	}
    
	/**
	 * @see com.raldemex.services.adbc.IQuery#getName()
	 */
    public String getName() {
 		return name;
 	}
    
    /**
	 * @see com.raldemex.services.adbc.IQuery#getDescription()
     */
	public String getDescription() {
		return description;
	}
	 
	/**
	 * @see com.raldemex.services.adbc.IQuery#getDatabaseId()
	 */
	public long getDatabaseId() {
		return databaseId;
	}

	/**
	 * @see com.raldemex.services.adbc.IQuery#isBacktest()
	 */
	public boolean isBacktest() {
		return backtest;
	}

	/**
	 * @see com.raldemex.services.adbc.IQuery#getState()
	 */
	public synchronized STATE getState() {
		return state;
	}

	public synchronized void setState(STATE state) {
		this.state = state;
	}

	/**
	 * @throws IllegalStateException 
	 * @see com.raldemex.services.adbc.IQuery#setReturnType(com.raldemex.services.adbc.IQuery.RETURN_TYPE)
	 */
	public void setReturnType(RETURN_TYPE returnType) throws IllegalStateException {
		// The read of state here is not synchronized, unlike getState().
		if(state == STATE.IDLE) {
			this.returnType = returnType; 
		}
		else {
			throw new IllegalStateException("Setting returnType for Query : "+ name + " failed.  ReturnType cannot be set after Query has been started");
		}
	}

	/**
	 * @throws IllegalStateException 
	 * @see com.raldemex.services.adbc.IQuery#setStatusFrequency(float)
	 */
	public void setStatusFrequency(float statusFrequency) throws IllegalStateException {
		// The float argument is widened to double for storage.
		if(state == STATE.IDLE) {
			this.statusFrequency = statusFrequency; 
		}
		else {
			throw new IllegalStateException("Setting statusFreqneucy for Query : "+ name + " failed.  StatusFrequency cannot be set after Query has been started");
		}

	}

	/**
	 * @throws IllegalStateException 
	 * @see com.raldemex.services.adbc.IQuery#setPlaySpeed(double)
	 */
	public void setPlaySpeed(double backtestSpeed) throws IllegalStateException {

		// Unlike the return type, backtest and status frequency, this can be changed at any time,
		// including after the query has started.
		this.playSpeed = backtestSpeed; 

	}
	
	/**
	 * @throws IllegalStateException 
	 * @see com.raldemex.services.adbc.IQuery#setRowLimit(long)
	 */
	public void setRowLimit(long limit) throws IllegalStateException {
		this.rowLimit = limit; 
	}

	/**
	 * @see com.raldemex.services.adbc.IQuery#setBacktest(boolean)
	 */
	public void setBacktest(boolean backtest) throws IllegalStateException {
		if(state == STATE.IDLE) {
			this.backtest = backtest;
		}
		else {
			throw new IllegalStateException("Setting backtest for Query : "+ name + " failed.  Backtest cannot be set after Query has been started");
		}
	}

	/**
	 * @see com.raldemex.services.adbc.IQuery#setPlayToTime(double)
	 */
	public void setPlayToTime(double playToTime) throws IllegalStateException {
		this.playToTime = playToTime;
	}

	/**
	 * @see com.raldemex.services.adbc.IQuery#addQueryListener(PropertyChangeListener)
	 */
	public void addQueryListener(PropertyChangeListener listener) {
		
		// A null listener is rejected with an exception, whereas removeQueryListener silently
		// ignores null.
		if (null != listener) {
			propertyChangeSupport.addPropertyChangeListener(listener);
		} else {
			throw new NullPointerException("AbstractQuery.addQueryStatusListener(): The listener parameter must be non-null.");
		}
		
	}
	
	/**
	 * @see com.raldemex.services.adbc.IQuery#addQueryListener(String, PropertyChangeListener)
	 */
	public void addQueryListener(String propertyName, PropertyChangeListener listener) {
		
		if (null != listener && propertyName!=null) {
			propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
		} else {
			throw new NullPointerException("AbstractQuery.addQueryStatusListener(): The propertyName and listener parameter must be non-null.");		}
		
	}

	public void removeQueryListener(PropertyChangeListener listener) {
		// A null listener or property name is ignored without an error.
		if (null != listener) {
			propertyChangeSupport.removePropertyChangeListener(listener);
		}
	}
	
	public void removeQueryListener(String propertyName, PropertyChangeListener listener) {
		if (null != listener && propertyName!=null) {
			propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
		}
	}

	/**
	 * @see com.raldemex.services.adbc.IQuery#getServiceId()
	 */
	public String getServiceId() {
		return serviceId;
	}

	/**
	 * @see com.raldemex.services.adbc.IQuery#getReturnType()
	 */
	public RETURN_TYPE getReturnType() {
		return returnType;
	}

	/**
	 * @see com.raldemex.services.adbc.IQuery#getBacktest()
	 */
	public boolean getBacktest() {
		return backtest;
	}
	
	/**
	 * @see com.raldemex.services.adbc.IQuery#getPlayToTime()
	 */
	public double getPlayToTime() {
		return playToTime;
	}
	
	/**
	 * @see IQuery#getStatusFrequency()
	 */
	public double getStatusFrequency(){
		return statusFrequency;
	}
	/**
	 * @see com.raldemex.services.adbc.IQuery#getRowLimit()
	 */
	public long getRowLimit(){
		return rowLimit;
	}

	/**
	 *  @see IQuery#getPlaySpeed()
	 */
	public double getPlaySpeed(){
		return playSpeed;
	}
	
	public long getPreparedQueryId() {
		return preparedQueryId;
	}
	public Vector<String> getInputParameters() {
		return inputParameters;
	}

	public String getEventType() {
		return eventType;
	}

	public String getTimeColumn() {
		return timeColumn;
	}

	public Map<String, String> getExtraParams() {
		return extraParams;
	}

	/**
	 * @see IQuery#start()
	 */
	public boolean start() throws QueryException{
		// Only an IDLE query can be started. Any other state returns false without throwing.
		if(state != STATE.IDLE) {
			if(LOGGER.debugEnabled()) {
				LOGGER.debug("AbstractQuery.start() - Query has already been started!");
			}
			return false;
		}
		
		//The -1 here just means to play whenever we get a response
		return playTo(-1);
	}
	
	/**
	 * @see IQuery#stop()
	 */
	public boolean stop()  throws QueryException{
		// Stopping an IDLE query is a no-op that returns false.
		if (state == STATE.IDLE) {
			if(LOGGER.debugEnabled()) {
				LOGGER.debug("AbstractQuery.stop() - Query hasn't been started!");
			}
			return false;
		} 
		
		StopQuery stopQuery = new StopQuery(dataService, messageId, serviceId);
		
		try {
			// The state is set to IDLE before the stop request is sent. If stopQuery.stop()
			// throws, the query still reports IDLE.
			state = STATE.IDLE;
			stopQuery.stop();
			return true;
		} catch (ADBCServiceException e) {
			throw new QueryException(e);
		}
	}
	
	/**
	 * @see IQuery#pause()
	 */
	public boolean pause() throws QueryException {
		// Only a RUNNING query can be paused.
		if (state != STATE.RUNNING) {
			if(LOGGER.debugEnabled()) {
				LOGGER.debug("AbstractQuery.pause() - Query hasn't been started!");
			}
			return false;
		} 
		
		PauseQuery pauseQuery = new PauseQuery(dataService, messageId, serviceId);

		try {
			// The state is set to PAUSED before the pause request is sent. A failed pause still
			// leaves the query PAUSED.
			state = STATE.PAUSED;
			pauseQuery.pause();
			return true;
		} catch (ADBCServiceException e) {
			throw new QueryException(e);
		}
	}

	/**
	 * @see IQuery#resume()
	 */
	public boolean resume() throws QueryException{
		// Only a PAUSED query can be resumed.
		if (state != STATE.PAUSED) {
			if(LOGGER.debugEnabled()) {
				LOGGER.debug("AbstractQuery.resume() - Query hasn't been paused!");
			}
			return false;
		} 
		
		// The state becomes RUNNING once the resume request has been sent. With no StartQuery this
		// still returns true.
		if(startQuery != null) {
			// Clearing the target time means the resumed query plays on with no stop time.
			startQuery.setPlayToTime(-1);
			startQuery.resume();
		}
		
		state = STATE.RUNNING;
		return true;
	}
	

	/**
	 * @see IQuery#playTo(double)
	 */
	public boolean playTo(double playToTime) throws QueryException{
		boolean newQuery = false;
		
		// Only an IDLE query gets a new StartQuery. From RUNNING or PAUSED the existing one is
		// reused, so newQuery stays false.
		if(state == STATE.IDLE) {
			//If this is a new query, create the startQuery object and start the query
			startQuery = new StartQuery(dataService, this, getExtraParams());
			newQuery = true;
		} 
		
		if(startQuery != null) {
			//If they have given us a playToTime, set it			
			try {
				// A value of zero or below counts as no target time. In that case the query is
				// started again even if it already exists, rather than resumed.
				if (playToTime > 0) {
					startQuery.setPlayToTime(playToTime);
					//If this is a preexisting query, then resume it
					if(!newQuery) {
						startQuery.resume();
					} else {
						//Otherwise start it
						startQuery.start();
						// The message id is kept only after a start. It identifies this run to the
						// later StopQuery and PauseQuery.
						messageId = startQuery.getMessageId();
					}
				} else {
					//If they didnt give us a playTo time then just start 
					//The query
					startQuery.start();
					messageId = startQuery.getMessageId();
				}

				// The state becomes RUNNING only after the start or resume call has returned
				// without an exception. If that call fails, the state is left as it was.
				state = STATE.RUNNING;
				return true;
			} catch (ADBCServiceException e) {
				throw new QueryException(e);
			} 	
		}
		// This is reached only when the query was not IDLE and start() has never created a
		// StartQuery, for example after step() was never called.
		return false;
	}

	/**
	 * @see IQuery#step()
	 */
	public boolean step() throws QueryException {
		
		// A StartQuery is created even from IDLE, and the state is left unchanged. A later start()
		// therefore still sees IDLE and replaces this object with a new one.
		if(startQuery == null) {
			startQuery = new StartQuery(dataService, this, getExtraParams());
		}

		
		startQuery.setPlayToTime(-1);
		
		startQuery.step();
		
		return true;
		
	}

	/**
	 *@see IQuery#isNamedQuery() 
	 */
	public boolean isNamedQuery(){
		// The base class reports an unnamed query. Subclasses may override this.
		return false; 
	}
	
	/**
	 *@see IQuery#getParameters() 
	 */
	@Override
	
	public Map<String, String> getParameters(){
		// The base class has no parameters and returns null rather than an empty map.
		return null; 
	}

	/**
	* Notify listeners that we have changed state.
	* @param queryStatus The new status of the query that has changed
	*/	
	public void fireQueryStatusEvent(QueryStatus queryStatus)
	{
		// An old value of null means the event always fires, because PropertyChangeSupport skips
		// an event only when the old and new values are equal and non-null.
		propertyChangeSupport.firePropertyChange(PROPERTY_QUERY_STATUS_CHANGED, null, queryStatus);
	}
	
	/**
	* Notify listeners that the query has finished
	* @param queryDone The status object to send
	*/
	public void fireQueryDoneEvent(QueryDone queryDone)
	{
		// This uses the same null old value as the status event, so every QueryDone reaches the
		// listeners.
		propertyChangeSupport.firePropertyChange(PROPERTY_QUERY_DONE, null, queryDone);
	}
}
