package com.raldemex.services.adbc.query;

/**
 * A name/value pair of a query configuration (extra or transform parameters).
 */
public class Parameter
{
	private String name;
	private String value;

	public Parameter(String name, String value)
	{
		this.name = name;
		this.value = value;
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
