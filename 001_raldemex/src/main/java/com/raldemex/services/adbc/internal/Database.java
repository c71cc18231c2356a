package com.raldemex.services.adbc.internal;

import com.raldemex.services.adbc.IDatabase;

import java.util.Map;

/**
 * <p>
 * Instances of this class represent a specific database which it is possible to open
 * for querying.
 * 
 */
public class Database implements IDatabase
{

	/**
	 * One entry of a Databases event. shortName and fullName map to the shortName and dbUrl fields
	 * of that event type.
	 */
	private String shortName;
	private String fullName;
	private Map<String, String> extraParams;
	private String description;

	public Database(String shortName, String fullName, String description, Map<String, String> extraParams)
	{
		this.shortName = shortName;
		this.fullName = fullName;
		this.description = description;
		// The map is stored as given, not copied; getExtraParams returns that same object, so
		// edits made through either reference are shared.
		this.extraParams = extraParams;
	}


	public String getDescription()
	{
		return this.description;
	}


	public Map<String, String> getExtraParams()
	{
		return extraParams;
	}


	public String getShortName()
	{
		return this.shortName;
	}

	public String getFullName()
	{
		return this.fullName;
	}
}
