package com.raldemex.services.adbc;

import java.util.Map;

/**
 * A data source offered by the database adapter.
 */
public interface IDataSource
{
	public String getName();

	public String getServiceId();

	public Map<String, String> getExtraParams();
}
