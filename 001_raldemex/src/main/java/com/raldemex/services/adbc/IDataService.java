package com.raldemex.services.adbc;

import com.raldemex.event.Event;
import com.raldemex.services.event.IEventService;

import java.beans.PropertyChangeListener;
import java.util.Map;

/**
 * Client of the correlator's database adapter (ADBC) service: lists data sources, databases
 * and named queries, and opens databases for querying.
 * <p>
 * Listeners are told of {@link #PROPERTY_CORRELATOR_CONNECTION} and {@link #PROPERTY_ADBC_READY}
 * changes; the new value is a Boolean.
 * 
 * @see DataServiceFactory
 * @see IQuery
 */
public interface IDataService
{
	/**
	 * Name of the system property (and, for the query player, environment variable) giving the
	 * request/response timeout in milliseconds. The default is 5000.
	 */
	public static final String PROP_REQUEST_RESPONSE_TIMEOUT_MS = "ADBC_REQUEST_RESPONSE_TIMEOUT_MS";

	/** Property change fired when the adapter becomes ready or stops being ready. */
	public static final String PROPERTY_ADBC_READY = IDataService.class.getName() + ".ADBCReady";

	/** Property change fired when the connection to the correlator is made or lost. */
	public static final String PROPERTY_CORRELATOR_CONNECTION = IDataService.class.getName() + ".CorrelatorConnection";

	/** @return the configuration of this service */
	public Map<String, Object> getConfig();

	/** @return the event service used as transport */
	public IEventService getEventService();

	/**
	 * @param event the event to send
	 * @return true if the event was sent
	 */
	public boolean sendEvent(Event event);

	/** @return true if connected to the correlator */
	public boolean isConnected();

	/** @return true once the adapter has answered, i.e. requests can be made */
	public boolean isDataServiceReady();

	/** @return true if the correlator runs with an external clock */
	public boolean isXClockSpecified();

	/** @return the known data sources */
	public IDataSource[] getDataSources();

	/** @return the service ids of the known data sources */
	public String[] getServiceIds();

	/**
	 * @param seconds the time to send to the adapter
	 * @return true if the time event was sent
	 */
	public boolean sendTimeEvent(double seconds);

	/**
	 * @param period the throttle period
	 * @return true if the correlator has the event type loaded and the event was sent
	 */
	public boolean setThrottlePeriod(double period);

	/**
	 * @param serviceId the data source's service id
	 * @param databaseLocation the database location
	 * @param userName the user name
	 * @param password the password
	 * @param extraParams extra adapter parameters
	 * @return the databases, empty if the service id is unknown or there is no connection
	 * @throws ADBCServiceException if serviceId is empty or the adapter reports an error
	 */
	public IDatabase[] getDatabases(String serviceId, String databaseLocation, String userName, String password, Map<String, String> extraParams)
		throws ADBCServiceException;

	/**
	 * @param serviceId the data source's service id
	 * @param extraParams extra adapter parameters
	 * @return the databases, empty if the service id is unknown or there is no connection
	 * @throws ADBCServiceException if serviceId is empty or the adapter reports an error
	 */
	public IDatabase[] getDatabases(String serviceId, Map<String, String> extraParams) throws ADBCServiceException;

	/**
	 * @param serviceId the data source's service id
	 * @param extraParams extra adapter parameters
	 * @return the named queries, empty if the service id is unknown or there is no connection
	 * @throws ADBCServiceException if serviceId is empty or the adapter reports an error
	 */
	public IADBCNamedQuery[] getNamedQueries(String serviceId, Map<String, String> extraParams) throws ADBCServiceException;

	/**
	 * @param serviceId the data source's service id
	 * @param databaseName the database to open
	 * @param userName the user name
	 * @param password the password
	 * @param extraParams extra adapter parameters
	 * @return the database id, or -1 if the service id is unknown or there is no connection
	 * @throws ADBCServiceException if an argument is missing or the adapter reports an error
	 */
	public long openDatabase(String serviceId, String databaseName, String userName, String password, Map<String, String> extraParams)
		throws ADBCServiceException;

	/**
	 * Listeners receive the PROPERTY_ constants as property names; the new value is a Boolean.
	 */
	public void addListener(PropertyChangeListener listener);

	/**
	 * propertyName should be PROPERTY_ADBC_READY or PROPERTY_CORRELATOR_CONNECTION.
	 */
	public void addListener(String propertyName, PropertyChangeListener listener);

	public void removeListener(PropertyChangeListener listener);

	public void removeListener(String propertyName, PropertyChangeListener listener);

	/**
	 * Shut down this service.
	 */
	public void destroy();

	/** @return true once destroyed */
	public boolean isDestroyed();

	/** @return the version of this client */
	public String getVersion();
}
