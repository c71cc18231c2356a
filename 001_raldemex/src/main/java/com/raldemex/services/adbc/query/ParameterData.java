package com.raldemex.services.adbc.query;

import java.util.Map;

/**
 * A parameter of a named query: its name, type, description, default value, the value to
 * run the query with, and extra adapter parameters.
 */
public class ParameterData
{
	private String name;
	private String type;
	private String description;
	private String defaultValue;
	private String value;
	private Map<String, String> extraParams;

	/**
	 * No argument is checked, so any may be null. The map is kept as given, not copied.
	 */
	public ParameterData(String name, String type, String description, String defaultValue, String value, Map<String, String> extraParams)
	{
		this.name = name;
		this.type = type;
		this.description = description;
		this.defaultValue = defaultValue;
		this.value = value;
		this.extraParams = extraParams;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}
}
