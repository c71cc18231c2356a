package com.raldemex.services.adbc.query;

import com.raldemex.services.adbc.IDataService;
import com.raldemex.services.adbc.internal.AbstractQuery;
import com.raldemex.util.Logger;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A query that runs a stored procedure or RPC by name; the name is sent as the query string and
 * the parameters go in a separate field.
 */
public class NamedQuery extends AbstractQuery {
	private static final Logger logger = Logger.getLogger(NamedQuery.class);
	private List<ParameterData> parameters;

	/**
	 * Constructor
	 * 
	 * @param dataService
	 *            - the DataService instance associated with this query
	 * @param serviceId
	 *            - the serviceId of the ADBC instance associated with this
	 *            query
	 * @param databaseId
	 *            - the ID of the database on which to execute this query
	 * @param name
	 *            - the name of the named query to be executed
	 * @param description
	 *            - the description of this query
	 * @param parameters
	 *            - optional parameters to this query
	 * @param eventType
	 *            - the event type (optional if being used with
	 *            'extends').eventType of the events that should be generated
	 * 
	 * @param timeColumn
	 *            - the value of the name of the time column of query results
	 *            (defaults to eventTime)
	 * @param extraParams
	 *            - extra params to be provided to ADBC
	 */
	public NamedQuery(IDataService dataService, String serviceId, long databaseId, String name, String description,
			List<ParameterData> parameters,	String eventType, String timeColumn, Map<String,String> extraParams) {
		super(dataService, serviceId, databaseId, name, description, eventType, timeColumn, extraParams);
		this.parameters = parameters;
	}

	@Override
	public String getQueryString() {
		// For a named query, StartQuery sends the name itself in the "query" field.
		return getName();
	}

	@Override
	public Map<String, String> getParameters() {
		// A LinkedHashMap keeps the parameters in list order. If a name appears twice, the later
		// value wins but the position of the first is kept.
		Map<String, String> parametersMap = new LinkedHashMap<>();
		// A null parameter list gives an empty map, never null.
		if (parameters!=null)
		{
			for (ParameterData pData : parameters)
			{
				parametersMap.put(pData.getName(), pData.getValue());
			}
		}
		return parametersMap;
	}

	@Override
	public boolean isNamedQuery() {
		// This makes StartQuery send the parameters and set the namedQuery flag.
		return true;
	}
}
