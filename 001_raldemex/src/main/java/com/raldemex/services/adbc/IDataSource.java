package com.raldemex.services.adbc;

/**
 * A data source offered by the database adapter.
 */
public interface IDataSource
{
	/**
	 * The id that the IDataService methods take as serviceId.
	 */
	public String getServiceId();
}
