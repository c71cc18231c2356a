package com.raldemex.services.adbc;

import com.raldemex.services.adbc.query.QueryException;

import java.beans.PropertyChangeListener;
import java.util.Map;

/**
 * A query used to request data from a data source.  A {@link IQuery} may be started, 
 * stopped, paused and resumed using the respective methods.  
 * <p> The {@link IQuery} may also register additional listeners for query status changed events
 * via {@link #addQueryListener(PropertyChangeListener)} or {@link #addQueryListener(String, PropertyChangeListener)}.
 * Registered listeners will receive a {@link QueryStatus} or {@link QueryDone} event specified as a 
 * {@link PropertyChangeEvent#getNewValue()} in the {@link PropertyChangeEvent}.
 * 
 */
public interface IQuery {

	/**
	 * Property name of the change event fired when a query status event is received.
	 * 
	 */
	public static final String PROPERTY_QUERY_STATUS_CHANGED = IDataService.class.getName() + ".QueryStatusChanged";
	
	/**
	 * Property name of the change event fired when a query done event is received.
	 * 
	 */
	public static final String PROPERTY_QUERY_DONE = IDataService.class.getName() + ".QueryDone";
	
	/** 
	 * Native display name
	 * @see RETURN_TYPE#getDisplayName()
	 */
	public static final String NATIVE_DISPLAY_NAME = "Native - Return events as stored in database";
	
	/** 
	 * Historical display name
	 * @see RETURN_TYPE#getDisplayName()
	 */
	public static final String HISTORICAL_DISPLAY_NAME = "Wrapped - Return events in container event";
	
	/** 
	 * Result Event display name
	 * @see RETURN_TYPE#getDisplayName()
	 */
	public static final String RESULT_EVENT_DISPLAY_NAME = "ResultEvent";
	
	/** 
	 * Hetero Result Event display name
	 * @see RETURN_TYPE#getDisplayName()
	 */
	public static final String RESULT_EVENT_HETERO_DISPLAY_NAME = "ResultEventHetero";

    /**
     * Start the {@link IQuery} executing.
     * 
     * @return  true if the start query command is sent successfully. 
     * @throws QueryException if there is an error starting the query.
     */
    public boolean start() throws QueryException;
    
    /**
     * Start or resume the {@link IQuery} executing and pause when playToTime is reached.
     * 
     * @param playToTime the playToTime in seconds of the query playback
     * @return true if the start query command is sent successfully. 
     * @throws QueryException if there is an error starting the query.
     */
    public boolean playTo(double playToTime) throws QueryException;
    
    /**
     * Stop the {@link IQuery} executing.
     * 
     * @return  true if the stop query command is sent successfully. 
     * @throws QueryException if there is an error stopping the query.
     */
    public boolean stop() throws QueryException;
    
    /**
     * Pause the {@link IQuery} executing.
     * 
     * @return  true if the pause query command is sent successfully. 
     * @throws QueryException if there is an error pausing the query.
     */
    public boolean pause() throws QueryException;
    
    /**
     * Resume the {@link IQuery} executing.
     * 
     * @return  true if the resume query command is sent successfully. 
     * @throws QueryException if there is an error resuming the query.
     */
    public boolean resume() throws QueryException;
    
    /**
     * Used to pull events one by one from the {@link IQuery} execution when there is one.
     * 
     * @return  true if the step query command is sent successfully. 
     * @throws QueryException if there is an error stepping the query.
     */
    public boolean step() throws QueryException;
    
    /**
     * Set the {@link RETURN_TYPE} for the {@link IQuery}.  This may only be specified when the {@link IQuery} is in the IDLE state.
     * @param returnType - the {@link RETURN_TYPE} desired.
     * @throws IllegalStateException thrown when the {@link IQuery} is not in an IDLE state.
     */
    public void setReturnType(RETURN_TYPE returnType) throws IllegalStateException;
    
    /**
     * Set the row limit for an {@link IQuery} query.
     * 
     * @param limit - the desired row limit.
     */
    public void setRowLimit(long limit) throws IllegalStateException;
    
    /**
     * Set the status frequency for the {@link IQuery}.  This may only be specified when the <b>Query</b> is in the IDLE state.
     * 
     * @param statusFrequency the frequency in seconds at which query status events are sent.
     * @throws IllegalStateException thrown when the <b>Query</b> is not in an IDLE state.
     */
    public void setStatusFrequency(float statusFrequency) throws IllegalStateException;
    
    /**
     * Set the speed at which the playback for this query should be simulated.  
     * 
     * @param playSpeed where 1.0 is normal speed,  0.5 is slow motion, 2.0 is double speed etc. -1.0 signals as fast as possible. 
     */
    public void setPlaySpeed(double playSpeed) throws IllegalStateException;

    /**
     * Set the time at which query should pause, in seconds into playback.  -1 means disabled            
     * 
     * @param playToTime the time in seconds at which to pause.
     */
    public void setPlayToTime(double playToTime) throws IllegalStateException;
    
    /**
     * Set whether the {@link IQuery} should execute in back test mode or as live only. This may only be specified when the {@link IQuery} is in the IDLE state.
     * @param backtest whether the {@link IQuery} should execute in back test mode.
     * @throws IllegalStateException thrown when the <b>Query</b> is not in an IDLE state.
     */
    public void setBacktest(boolean backtest);
    
    /**
     * Adds a {@link PropertyChangeListener} to receive {@link QueryStatus} and
     * {@link QueryDone} events.
     * 
     * 
     * @param listener - the {@link PropertyChangeListener} to add
     * @throws NullPointerException when any parameter is null
     */
    public void addQueryListener(PropertyChangeListener listener);

    /**
     * Adds a {@link PropertyChangeListener} to receive {@link QueryStatus} and
     * {@link QueryDone} events when the propertyName is specified.
     * 
     * <p>The propertyName is specified to one of the following values:
     * <ul>
     * <li>{@link PROPERTY_QUERY_DONE}</li>
     * <li>{@link PROPERTY_QUERY_STATUS_CHANGED}</li>
     * </ul>
     * 
     * @param propertyName - the propertyName to listen for.  
     * @param listener - the {@link PropertyChangeListener} to add
     * @throws NullPointerException when any parameter is null
     */
    public void addQueryListener (String propertyName, PropertyChangeListener listener);
    
    /**
     * Removes a listener from the {@link IQuery}.
     *  
     * @param listener - the listener to remove.
     */
    public void removeQueryListener(PropertyChangeListener listener);
    
    /**
     * Removes a listener for the specified propertyName from the {@link IQuery}.
     *  
     * @param listener - the listener to remove.
     */
    public void removeQueryListener(String propertyName, PropertyChangeListener listener);
    
    /**
     * Gets the state of the {@link IQuery}: 
     * <ul>
     * <li>{@link STATE#RUNNING} - Denotes query is currently running or waiting to be executed</li>
     * <li>{@link STATE#PAUSED} - Denotes query is currently paused</li>
     * <li>{@link STATE#IDLE} - Denotes query is not currently running and not paused</li>
     * </ul>
     * 
     * @return {@link STATE} - State of the {@link IQuery}.
     */
    public STATE getState();
    
    /**
     * Sets the state of the {@link IQuery}: 
     * <ul>
     * <li>{@link STATE#RUNNING} - Denotes query is currently running or waiting to be executed</li>
     * <li>{@link STATE#PAUSED} - Denotes query is currently paused</li>
     * <li>{@link STATE#IDLE} - Denotes query is not currently running and not paused</li>
     * </ul>
     * 
     * @param state - State of the {@link IQuery}.
     */
    public void setState(STATE state);
    
    /**
     * Gets the Service id of the {@link ISubscriber} (e.g. ADBC, WAB)
     * that executed the {@link IQuery}.
     * 
     * @return String - the service identifier.
     */
    public String getServiceId();
    
    /**
     * Returns the database id of the {@link ISubscriber} instance.
     * 
     * @return long - The database id 
     */
    public long getDatabaseId();
    
    /**
     * The query string used when this query was created.
     * @return String - query string
     */
    public String getQueryString();
    
    /**
     * Return the {@link RETURN_TYPE} for the {@link IQuery}.
     * @return {@link RETURN_TYPE}
     */
    public RETURN_TYPE getReturnType();
    
    /**
     * Gets whether the {@link IQuery} execute in back test mode or as live only.
     * @return whether the {@link IQuery} should execute in back test mode.
     */
    public boolean getBacktest();
    
    /**
     * Gets the time at which query should pause.
     * 
     * @return time in seconds at which query should pause
     */
    public double getPlayToTime();
    
    /**
     * Gets the status frequency for the {@link IQuery}.
     * 
     * @return The frequency in seconds at which query status events are sent.
     */
    public double getStatusFrequency();

    /**
     * Gets the Row limit for the {@link IQuery}.
     * @return The row limit
     */
    public long getRowLimit();
    
    /**
     * Gets the speed at which the playback for this query should be simulated.
     * @return PlaySpeed where 1.0 is normal speed,  0.5 is slow motion, 2.0 is double speed etc. -1.0 signals as fast as possible. 
     */
    public double getPlaySpeed();
    
    /**
     * Indicates if this query is stored against a named query.
     * @return true if this query was created from a named query
     */
    public boolean isNamedQuery();
    
    /** Gets the parameters of the named query used to create this query.
     * @return map of parameter names to values, or null if not a named query
     */
    public Map<String,String> getParameters();
    
    /** Gets vendor-specific extra params for the query
     * @return May be null if none were specified.
     */
    public Map<String,String> getExtraParams();
    
	/**
	 * Enumeration representing the state of the query
	 *
	 */
	public enum STATE {
		/**
		 * getState reports RUNNING both while a query executes and while it is still waiting to be
		 * executed; only IDLE accepts the setters that check state.
		 */
		RUNNING,
		PAUSED,
		IDLE
	}
	/**
	 * Enumeration representing the TYPE of return type of the query
	 * <p> Default is ResultEvent
	 * 
	 */
	public enum RETURN_TYPE {
		/**
		 * Each constant keeps the display name passed in, so getDisplayName and displayNameToType
		 * both depend on the four display name constants staying distinct.
		 */
		Native(NATIVE_DISPLAY_NAME), 
		Historical(HISTORICAL_DISPLAY_NAME),
		/**
		 * Declaration order fixes ordinal() and values() order, so add new constants at the end
		 * unless callers are checked.
		 */
		ResultEvent(RESULT_EVENT_DISPLAY_NAME),ResultEventHetero(RESULT_EVENT_HETERO_DISPLAY_NAME);
		
		
		/**
		 * Set once by the constructor and never reassigned afterwards.
		 */
		private String displayName;
		
		private RETURN_TYPE(String displayName) {
			this.displayName =  displayName;
		}
		
		/**
		 * Returns the displayName associated with the RETURN_TYPE.
		 * 
		 * @return the displayName
		 */
		public String getDisplayName() {
			return displayName;
		}

		/**
		 * Maps a display name back to its constant by exact, case-sensitive string match. Any
		 * unknown name, or null, gives Native; null is safe here because the constant is the
		 * receiver of equals.
		 */
		public static RETURN_TYPE displayNameToType(String displayName ) {
			// Each match is exact, so "native - return events as stored in database" falls through
			// to the Native default rather than being matched.
			if ( NATIVE_DISPLAY_NAME.equals(displayName))
				return Native;
			else if ( HISTORICAL_DISPLAY_NAME.equals(displayName))
				return Historical;
			else if (RESULT_EVENT_DISPLAY_NAME.equals(displayName))
				return ResultEvent;
			else if (RESULT_EVENT_HETERO_DISPLAY_NAME.equals(displayName))
				return ResultEventHetero;
			else
				// default
				return Native;
		}
	}
	
	/**
	 * Enumeration representing the speed ratio of the query.
	 * speed of 1.0 plays back queries at the same speed as the source (i.e. one minute of events takes one minute).
	 * speed of 2.0 plays back queries twice as fast as the source (i.e one minute of events takes thirty seconds).
	 * speed of 0.5 plays back queries half as fast as the source (i.e. one minute of events takes two minute).
	 * <p> Default is NORMAL
	 * 
	 */
	public enum SPEED_TYPE {
		/**
		 * Speeds are the ratio of playback speed to source speed; -1.0 is a marker for as fast as
		 * possible, not a reverse speed. Declaration order fixes values() order.
		 */
		FASTEST(-1.0f),HALF(0.5f), NORMAL(1.0f), DOUBLE(2.0f), TEN_X(10.0f), HUNDRED_X(100.0f), TWO_HUNDRED_X(200.0f),
		THREE_HUNDRED_X(300.0f), FOUR_HUNDRED_X(400.0f), FIVE_HUNDRED_X(500.0f);
		
		/**
		 * These labels are what getDisplayName returns and what getType(String) matches on, so
		 * changing one changes which strings parse back to a constant.
		 */
		private static final String FATEST_STR = "As Fast As Possible" ;
		private static final String HALF_STR = "Half Speed" ;
		private static final String NORMAL_STR = "Normal Speed" ;
		private static final String DOUBLE_STR = "Double Speed" ;
		private static final String TEN_X_STR = "10x";
		private static final String HUNDRED_X_STR = "100x";
		private static final String TWO_HUNDRED_X_STR = "200x";
		private static final String THREE_HUNDRED_X_STR = "300x";
		private static final String FOUR_HUNDRED_X_STR = "400x";
		private static final String FIVE_HUNDRED_X_STR = "500x";
		
		/**
		 * Stored as double but built from float; every value listed is exactly representable in
		 * both, so 0.5f widens to exactly 0.5 and the == tests in getType(double) can match.
		 */
		private double speed;
		
		/**
		 * Takes float, so a new speed such as 0.1f would widen to 0.10000000149011612 and no
		 * longer equal a caller's 0.1 in getType(double).
		 */
		private SPEED_TYPE(float speed) {
			this.speed =  speed;
		}
		
		/**
		 * Returns the displayName associated with the SPEED_TYPE.
		 * 
		 * @return the displayName
		 */
		public String getDisplayName() {
			// NORMAL has no case of its own and is served by default, so a new constant without a
			// case here also shows "Normal Speed".
			switch(this) {
			case FASTEST:
				return FATEST_STR;
				
			case HALF:
				return HALF_STR;
	
			case DOUBLE:
				return DOUBLE_STR ;
			
			case TEN_X:
				return TEN_X_STR ;
			
			case HUNDRED_X:
				return HUNDRED_X_STR ;
			
			case TWO_HUNDRED_X:
				return TWO_HUNDRED_X_STR ;
			
			case THREE_HUNDRED_X:
				return THREE_HUNDRED_X_STR ;
			
			case FOUR_HUNDRED_X:
				return FOUR_HUNDRED_X_STR ;
			
			case FIVE_HUNDRED_X:
				return FIVE_HUNDRED_X_STR ;
				
			default:
				return NORMAL_STR ;
			}
		}
		
		/**
		 * Returns the value of the speed.
		 * @return the speed of the speed type
		 */
		public double getPlaySpeed() {
			return speed;
		}
		
		/**
		 * Exact floating-point comparison against each constant; any speed not listed, for example
		 * 1.5 or 3.0, returns NORMAL rather than failing.
		 */
		public static SPEED_TYPE getType(double speed) {
			if ( FASTEST.speed == speed )
				return FASTEST;
			else if ( HALF.speed == speed )
				return HALF;
			else if ( NORMAL.speed == speed )
				return NORMAL;
			else if ( DOUBLE.speed == speed )
				return DOUBLE;
			else if ( TEN_X.speed == speed )
				return TEN_X;
			else if ( HUNDRED_X.speed == speed )
				return HUNDRED_X;
			else if ( TWO_HUNDRED_X.speed == speed )
				return TWO_HUNDRED_X;
			else if ( THREE_HUNDRED_X.speed == speed )
				return THREE_HUNDRED_X;
			else if ( FOUR_HUNDRED_X.speed == speed )
				return FOUR_HUNDRED_X;
			else if ( FIVE_HUNDRED_X.speed == speed )
				return FIVE_HUNDRED_X;
			else
				// default
				return NORMAL;
		}
		
		/**
		 * Matches on the display labels, case-sensitive. An unknown label or null returns NORMAL,
		 * because each constant's label is the receiver of equals.
		 */
		public static SPEED_TYPE getType(String displayName) {
			if ( FASTEST.getDisplayName().equals(displayName))
				return FASTEST;
			else if ( HALF.getDisplayName().equals(displayName))
				return HALF;
			else if ( NORMAL.getDisplayName().equals(displayName))
				return NORMAL;
			else if ( DOUBLE.getDisplayName().equals(displayName))
				return DOUBLE;
			else if ( TEN_X.getDisplayName().equals(displayName))
				return TEN_X;
			else if ( HUNDRED_X.getDisplayName().equals(displayName))
				return HUNDRED_X;
			else if ( TWO_HUNDRED_X.getDisplayName().equals(displayName))
				return TWO_HUNDRED_X;
			else if ( THREE_HUNDRED_X.getDisplayName().equals(displayName))
				return THREE_HUNDRED_X;
			else if ( FOUR_HUNDRED_X.getDisplayName().equals(displayName))
				return FOUR_HUNDRED_X;
			else if ( FIVE_HUNDRED_X.getDisplayName().equals(displayName))
				return FIVE_HUNDRED_X;
			else
				// default
				return NORMAL;
		}
		
		/**
		 * Parses a speed given as a display label. getType(String) returns NORMAL for any unknown
		 * string, so "2.0" yields 1.0 here, not 2.0.
		 */
		public static double getSpeed(String speed) {
			// Null input is accepted, since getType(String) gives NORMAL for null.
			SPEED_TYPE speedType = getType(speed);
			if ( speedType == null) {
				try { 
					return Double.valueOf(speed);
				} catch ( NumberFormatException nfe) {
					// default
					return NORMAL.getPlaySpeed();
				}
			} else {
				// Returns the speed as a double, for example -1.0 for FASTEST.
				return speedType.getPlaySpeed();
			}
		}
	}
}
