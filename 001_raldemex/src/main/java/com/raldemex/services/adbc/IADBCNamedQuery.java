package com.raldemex.services.adbc;

import com.raldemex.services.adbc.query.ParameterData;

import java.util.List;
import java.util.Map;

/**
 * A named query configured in the database adapter, with its parameters.
 */
public interface IADBCNamedQuery
{
	public String getName();

	public String getDescription();

	/** @return the parameters of the query, never null */
	public List<ParameterData> getParamterData();

	/**
	 * Adds one parameter to the query.
	 */
	public void addParameterData(ParameterData paramData);

	/**
	 * Extra adapter parameters for the query as a whole, as ParameterData holds them for one
	 * parameter.
	 */
	public Map<String, String> getExtraParams();
}
