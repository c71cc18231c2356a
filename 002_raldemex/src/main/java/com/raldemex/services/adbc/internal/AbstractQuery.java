/*
 * Base query that keeps its playback settings and an IDLE, RUNNING or PAUSED state, and turns
 * start, stop, pause, resume, playTo and step into command objects sent through the DataService.
 * playTo builds a StartQuery when the query is IDLE and keeps it so that later resume, playTo and
 * step calls reuse it. The message id from that StartQuery is stored and handed to StopQuery and
 * PauseQuery so those commands refer to the same running query. Return type, status frequency and
 * backtest can only be set while IDLE. Listeners live in a PropertyChangeSupport, and the two fire
 * methods publish events under IQuery's two property names.
 */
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

/**
 * <p>Provides an implementation of a query.</p>
 *
 */
public abstract class AbstractQuery implements IQuery {
    
	private static final Logger LOGGER = Logger.getLogger(AbstractQuery.class);

	protected DataService dataService;
    protected IQuery.STATE state;
    private String serviceId; 
    private long databaseId;
    /**
     * Stays -1 until a StartQuery has been started; stop and pause send whatever value is held
     * here.
     */
    private Long messageId = (long) -1;
    private String name;
    private String description;
    /**
     * Defaults: backtest on, status every 2 seconds, normal speed 1.0, and a playToTime of -1,
     * which means no pause time.
     */
    private boolean backtest = true;
    private double statusFrequency = 2;
    private double playSpeed = 1.0;
    /**
     * Created by playTo from IDLE or lazily by step, then reused by resume, playTo and step.
     */
    private StartQuery startQuery = null;
    private double playToTime = -1;
    private IQuery.RETURN_TYPE returnType = IQuery.RETURN_TYPE.ResultEvent;
    private Map<String,String> extraParams;
    /**
     * Left at 0 unless setRowLimit is called.
     */
    private long rowLimit;
	
	private PropertyChangeSupport propertyChangeSupport;
	
    public AbstractQuery( IDataService dataService, String serviceId, long databaseId, String name, String description, Map<String,String> extraParams) {
    	super();
   		// Only checked when the JVM runs with assertions enabled.
   		assert(dataService != null);
    	// The cast means any IDataService that is not a DataService fails here with
    	// ClassCastException.
    	this.dataService = (DataService)dataService;
    	this.serviceId = serviceId;
        this.databaseId =  databaseId;
        this.name = name;
        this.description = description;
        this.extraParams = extraParams;
        state = STATE.IDLE; 
        
    	// Events carry this query as their source.
    	propertyChangeSupport = new PropertyChangeSupport(this);
    }
    
    public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/* (non-Javadoc)
	 * @see com.raldemex.services.adbc.IQuery#getDatabaseId()
	 */
	public long getDatabaseId() {
		return databaseId;
	}
	
 	public boolean isBacktest() {
		return backtest;
	}
   
    /* (non-Javadoc)
	 * @see com.raldemex.services.adbc.IQuery#getState()
	 */
    public synchronized STATE getState() {
        return state;
    }
  
    /* (non-Javadoc)
	 * @see com.raldemex.services.adbc.IQuery#setState(com.raldemex.services.adbc.IQuery.STATE)
	 */
    public synchronized void setState( STATE state ) {
    	this.state = state;
    }

    public void setReturnType( IQuery.RETURN_TYPE returnType) throws IllegalStateException {
    	// Once start or playTo has moved the query out of IDLE, this throws instead of changing
    	// the return type.
    	if (state == STATE.IDLE ) {
    		this.returnType = returnType;
    	} else
    		throw new IllegalStateException("Setting returnType for Query : "+name+" failed.  ReturnType cannot be set after Query has been started");
	}
    
    public void setStatusFrequency(float statusFrequency) throws IllegalStateException {
    	if (state == STATE.IDLE ) {
    		this.statusFrequency = statusFrequency;
    	} else
    		throw new IllegalStateException("Setting statusFreqneucy for Query : "+name+" failed.  StatusFrequency cannot be set after Query has been started");
	}
    
    public void setPlaySpeed(double backtestSpeed) throws IllegalStateException {
    	// No state check here, so the speed can change in any state.
    	playSpeed = backtestSpeed;
	}
    
    public void setRowLimit(long limit) throws IllegalStateException {
    	rowLimit = limit;
	}
    
    public void setBacktest(boolean backtest) throws IllegalStateException {
    	
    	if (state == STATE.IDLE ) {
    		this.backtest = backtest;
    	} else {
    		throw new IllegalStateException("Setting backtest for Query : "+name+" failed.  Backtest cannot be set after Query has been started");
    	}
	}
    
    public void setPlayToTime( double playToTime) throws IllegalStateException {
    	this.playToTime = playToTime;
    }

    public void addQueryListener(PropertyChangeListener listener) {
		// A null listener is rejected with NullPointerException, while the remove methods silently
		// ignore null.
		if ( null != listener ) {
			propertyChangeSupport.addPropertyChangeListener(listener);
		} else {
			throw new NullPointerException("AbstractQuery.addQueryStatusListener(): The listener parameter must be non-null.");
		}
	}
    
    public void addQueryListener (String propertyName, PropertyChangeListener listener) {
		if ( null != listener && propertyName != null ) {
			propertyChangeSupport.addPropertyChangeListener(propertyName,listener);
		} else {
			throw new NullPointerException("AbstractQuery.addQueryStatusListener(): The propertyName and listener parameter must be non-null.");
		}
	 }
 	    
 	 
    public void removeQueryListener(PropertyChangeListener listener) {
		if ( null != listener ) {
			propertyChangeSupport.removePropertyChangeListener(listener);
		}
	}
    public void removeQueryListener(String propertyName, PropertyChangeListener listener) {
		if ( null != listener && propertyName != null ) {
			propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
		}
	}
    
    public String getServiceId() {
    	return serviceId;
    }
    
    public IQuery.RETURN_TYPE getReturnType() {
    	return returnType;
    }
    
    public boolean getBacktest() {
    	return backtest;
    }
    
    public double getPlayToTime() {
    	return playToTime;
    }
    
    public double getStatusFrequency() {
    	return statusFrequency;
    }
    
    public long getRowLimit() {
    	return rowLimit;
    }

	public double getPlaySpeed() {
		return playSpeed;
	}
	
	public Map<String,String> getExtraParams() {
	    return extraParams;
	}
	
	/**
	 * Start the query.
	 */
	public boolean start() throws QueryException {
        // start works only from IDLE and hands off to playTo(-1), which builds a fresh StartQuery
        // and starts it with no pause time.
        if (state != STATE.IDLE) {
        	if (LOGGER.debugEnabled())
	           LOGGER.debug("AbstractQuery.start() - Query has already been started!");
            return false;
        }
        return playTo(-1);
	}

	/**
	 * Stop the query.
	 */
	public boolean stop() throws QueryException {
        if (state == STATE.IDLE) {
        	if (LOGGER.debugEnabled())
	           LOGGER.debug("AbstractQuery.stop() - Query hasn't been started!");
            return false;
        }
        
        StopQuery stopQuery = new StopQuery( dataService, messageId, serviceId );
        try {
            // State is set to IDLE before the command is sent, so it stays IDLE even if stop()
            // throws.
            state = STATE.IDLE;
            stopQuery.stop();
            return true;
        } catch (ADBCServiceException e) {
            throw new QueryException(e);
        }
	}

	/**
	 * Pause the query.
	 */
	public boolean pause() throws QueryException {
        if (state != STATE.RUNNING) {
        	if (LOGGER.debugEnabled())
	           LOGGER.debug("AbstractQuery.pause() - Query hasn't been started!");
            return false;
        }
        
        PauseQuery pauseQuery = new PauseQuery( dataService, messageId, serviceId );
        try {
            // State becomes PAUSED before the command is sent, so a failing pause() still leaves
            // it PAUSED.
            state = STATE.PAUSED;
            pauseQuery.pause();
            return true;
        } catch (ADBCServiceException e) {
            throw new QueryException(e);
        }
	}

	/**
	 * Resume the query.
	 */
	public boolean resume() throws QueryException {
        if (state != STATE.PAUSED) {
        	if (LOGGER.debugEnabled())
	           LOGGER.debug("AbstractQuery.resume() - Query hasn't been paused!");
            return false;
        }
        
        
        // State becomes RUNNING once the resume command is sent.
        if (startQuery != null) {
        	// Clears any earlier pause time so the resumed query plays on instead of stopping
        	// again at that point.
        	startQuery.setPlayToTime( -1 );
        	startQuery.resume();
        	state = STATE.RUNNING;
        }
		
		return true;
	}

	/**
	 * Play the Query to the specified time
	 */
	public boolean playTo(double playToTime) throws QueryException {
		boolean newQuery = false;
		// From IDLE a new StartQuery is built; from PAUSED or RUNNING the existing one is reused.
		if ( state == STATE.IDLE )  {
			startQuery = new StartQuery(dataService, this, getExtraParams());
			newQuery = true;
		}
		
		if ( startQuery != null ) {
            try {
            	// Example: playTo(30) from IDLE sets 30, starts, stores the message id and goes
            	// RUNNING; a later playTo(60) while PAUSED sets 60 and resumes with the same
            	// message id. A time of 0 or less, as start passes, calls start() directly.
            	if ( playToTime > 0 ) {
                	startQuery.setPlayToTime(playToTime);
                	if ( ! newQuery )
                		startQuery.resume();
                	else {
                        startQuery.start();
                        messageId = startQuery.getMessageId();
                	}
                	
                } else {  
                    startQuery.start();
                    messageId = startQuery.getMessageId();
                }
            	// RUNNING is set only after the command goes out without error; an
            	// ADBCServiceException is wrapped in QueryException and the state is left as it
            	// was.
            	state = STATE.RUNNING;
                return true;
                
            } catch (ADBCServiceException e) {
                throw new QueryException(e);
            }
		}
		// Reached only when the query is not IDLE and no StartQuery exists yet, for example after
		// setState moved it out of IDLE without a start.
		return false;
	}
	
	/**
	 * Step the pull query for a single event
	 */
	
	public boolean step() throws QueryException{

		// step builds a StartQuery if none exists, whatever the state, and changes neither the
		// state nor messageId.
		if (startQuery == null) {
			startQuery = new StartQuery(dataService, this, getExtraParams());
		}
		// A pause time from an earlier playTo is cleared so it does not apply to this single step.
		startQuery.setPlayToTime(-1);
		startQuery.step();
		return true;
	}
	
	@Override
	public boolean isNamedQuery() {
	    // Always false here, with getParameters returning null; both are non-final, so a subclass
	    // can override them.
	    return false;
	}
	
	public Map<String,String> getParameters() {
	    return null;
	}
	
	// Fires a property change event carrying the query status
	public void fireQueryStatusEvent(QueryStatus queryStatus) {
		// With a null old value PropertyChangeSupport always fires, because it skips only when the
		// old and new values are equal and non-null.
		propertyChangeSupport.firePropertyChange(PROPERTY_QUERY_STATUS_CHANGED, null, queryStatus);
	}
	
	// Fires a property change event carrying the query done event
	public void fireQueryDoneEvent(QueryDone queryDone) {
		// Listeners registered without a property name get this as well as status events.
		propertyChangeSupport.firePropertyChange(PROPERTY_QUERY_DONE, null, queryDone);
	}
	
	
}
