package com.raldemex.services.adbc.query;

/**
 * A name/value pair of a query configuration (extra or transform parameters), filled in from the
 * file by {@link com.raldemex.services.adbc.queryconfig.DataPlayer}.
 */
public class Parameter
{
	/**
	 * There are no setters, so both values stay null unless the file supplies them.
	 */
	private String name;
	private String value;

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}
}
