package com.raldemex.services.adbc.query;

import com.raldemex.services.adbc.IDataService;
import com.raldemex.services.adbc.internal.AbstractQuery;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base implementation of an IQuery
 */
public class Query extends AbstractQuery
{
	private String queryString;
	private Map<String, String> parameters;
	private String transformName;
	private Map<String, String> transformParameters;

	/**
	 * Constructor
	 * 
	 * @param dataService
	 *            - the DataService instance associated with this query
	 * @param serviceId
	 *            - the serviceId of the ADBC instance associated with this query
	 * @param databaseId
	 *            - the ID of the database on which to execute this query
	 * @param name
	 *            - the name of the SQL query to be executed
	 * @param description
	 *            - the description of this query
	 * @param queryString
	 *            - the query string to be executed
	 * @param eventType
	 *            - the event type (optional if being used with
	 *            'extends').eventType of the events that should be generated
	 * @param timeColumn
	 *            - the value of the name of the time column of query results
	 *            (defaults to eventTime)
	 * @param extraParams
	 *            - extra params to be provided to ADBC
	 */
	public Query(IDataService dataService, String serviceId, long databaseId,
			String name, String description, String queryString, String eventType, 
			String timeColumn, Map<String,String> extraParams)
	{
		// The parameters field stays null until setParameters is called.
		super(dataService, serviceId, databaseId, name, description, eventType, timeColumn, extraParams);
		this.queryString = queryString;
		// initialize transform-related attributes
		this.transformParameters = new LinkedHashMap<String, String>();
		this.transformName = "";
	}

	public void setParameters(Map<String, String> parameters)
	{
		// The map is stored as given, not copied, so later changes by the caller show through.
		this.parameters = parameters;
	}

	@Override
	public String getQueryString()
	{
		return queryString;
	}

	public void setTransformName(String transformName)
	{
		this.transformName = transformName;
	}

	public void setTransformParameters(Map<String, String> transformParameters)
	{
		// The map is stored as given; passing null replaces the empty default with null.
		this.transformParameters = transformParameters;
	}

	public String getTransformName()
	{
		return this.transformName;
	}

	public Map<String, String> getTransformParameters()
	{
		return this.transformParameters;
	}
}
