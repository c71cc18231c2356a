package com.raldemex.services.adbc;

import java.util.Map;

/**
 * A database that can be opened for querying.
 */
public interface IDatabase
{
	public String getShortName();

	/** @return the full name (the database URL) */
	public String getFullName();

	public String getDescription();

	public Map<String, String> getExtraParams();
}
