package com.raldemex.services.adbc.queryconfig;

import com.raldemex.services.adbc.IQuery;
import com.raldemex.services.adbc.query.Parameter;
import com.raldemex.services.adbc.query.ParameterData;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One query of a query configuration file, as read by {@link DataPlayer}:
 * <pre>
 * &lt;queryConfigs&gt;
 *   &lt;query name="..."&gt;
 *     &lt;description&gt;, &lt;serviceId&gt;, &lt;databaseName&gt;, &lt;databaseFullName&gt;,
 *     &lt;queryString&gt; (or &lt;namedQuery&gt;true&lt;/namedQuery&gt; and &lt;queryName&gt; with
 *     &lt;parameters&gt;&lt;parameterData name= type= description= defaultValue= value=/&gt;...&lt;/parameters&gt;),
 *     &lt;eventType&gt;, &lt;timeColumn&gt;, &lt;returnType&gt;Native&lt;/returnType&gt;,
 *     &lt;extraParameters&gt;&lt;parameter name= value=/&gt;...&lt;/extraParameters&gt;,
 *     &lt;transform&gt;, &lt;transformParameters&gt;&lt;parameter name= value=/&gt;...&lt;/transformParameters&gt;
 *   &lt;/query&gt;
 * &lt;/queryConfigs&gt;
 * </pre>
 * Every element is optional.
 */
public class QueryObject
{
	private String name;
	private String description;
	private String serviceId;
	private String databaseName;
	private String databaseFullName;
	private String queryString;
	/**
	 * Primitive field, so it is false when the file has no namedQuery element.
	 */
	private boolean namedQuery;
	private String queryName;
	/**
	 * Every element is optional, so the three lists can be null. Use getParameterMap for the extra
	 * and transform lists to get an empty map instead.
	 */
	private List<ParameterData> parameters;
	private String eventType;
	private String timeColumn;
	private IQuery.RETURN_TYPE returnType;
	private List<Parameter> extraParameters;
	private String transform;
	private List<Parameter> transformParameters;

	/**
	 * Turn a parameter list into a map of name to value, in list order.
	 * 
	 * @param parameters the parameters, may be null
	 * @return the map, empty for a null list
	 */
	public static Map<String, String> getParameterMap(List<Parameter> parameters)
	{
		// A LinkedHashMap keeps the list order. For a duplicate name the later value wins but
		// keeps the first position, e.g. [a=1, b=2, a=3] gives {a=3, b=2}.
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (null != parameters)
		{
			for (Parameter parameter : parameters)
			{
				map.put(parameter.getName(), parameter.getValue());
			}
		}
		return map;
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	public String getServiceId()
	{
		return serviceId;
	}

	public String getDatabaseName()
	{
		return databaseName;
	}

	public String getDatabaseFullName()
	{
		return databaseFullName;
	}

	public String getQueryString()
	{
		return queryString;
	}

	public boolean isNamedQuery()
	{
		return namedQuery;
	}

	public String getQueryName()
	{
		return queryName;
	}

	/**
	 * Returned as read from the file: null when the element is absent, and not copied.
	 */
	public List<ParameterData> getParameters()
	{
		return parameters;
	}

	public String getEventType()
	{
		return eventType;
	}

	public String getTimeColumn()
	{
		return timeColumn;
	}

	/** @return the return type, Native if the file gives none */
	public IQuery.RETURN_TYPE getReturnType()
	{
		return (null == returnType) ? IQuery.RETURN_TYPE.Native : returnType;
	}

	public List<Parameter> getExtraParameters()
	{
		return extraParameters;
	}

	/** @return the transform name, "" if the file gives none */
	public String getTransform()
	{
		return (null == transform) ? "" : transform;
	}

	public List<Parameter> getTransformParameters()
	{
		return transformParameters;
	}
}
