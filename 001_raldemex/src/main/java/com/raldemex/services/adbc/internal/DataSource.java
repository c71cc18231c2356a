/*
 * Holds one data source's name, service id and extra parameters exactly as passed to the
 * constructor, exposing them through the IDataSource getters. The map is stored and returned as
 * the same reference.
 */
package com.raldemex.services.adbc.internal;

import com.raldemex.services.adbc.IDataSource;

import java.util.Map;

public class DataSource implements IDataSource
{
	private String name;
	private String serviceId;
	private Map<String, String> extraParams;
	
	public DataSource(String name, String serviceId, Map<String, String> extraParams)
	{
		this.name = name;
		this.serviceId = serviceId;
		this.extraParams = extraParams;
	}

	public Map<String, String> getExtraParams()
	{
		return this.extraParams;
	}

	public String getName()
	{
		return this.name;
	}

	public String getServiceId()
	{
		return this.serviceId;
	}
}
