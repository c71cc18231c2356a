package com.raldemex.services.adbc;

import com.raldemex.services.adbc.internal.DataService;

import java.beans.PropertyChangeListener;
import java.util.Map;

/**
 * Use the class methods in this factory class to create an {@link IDataService}.
 */
public class DataServiceFactory
{
	/**
	 * Only the static method is used, so the class cannot be instantiated.
	 */
	private DataServiceFactory()
	{
	}

	/**
	 * Create a data service connected to the correlator at the given host and port.
	 * 
	 * @param correlator_hostname the correlator host
	 * @param correlator_port the correlator port
	 * @param dataServiceConfig configuration, or null for defaults
	 * @param listener notified of connection and readiness changes; may be null
	 * @return IDataService
	 */
	public static IDataService createADBCService(String correlator_hostname, int correlator_port,
			Map<String, Object> dataServiceConfig, PropertyChangeListener listener)
	{
		// Each call builds a new service, so call destroy on it when it is no longer needed.
		return new DataService(correlator_hostname, correlator_port, dataServiceConfig, listener);
	}
}
