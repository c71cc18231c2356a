package com.raldemex.services.adbc;

/**
 * A database that can be opened for querying.
 */
public interface IDatabase
{
	/** @return the full name (the database URL) */
	public String getFullName();
}
