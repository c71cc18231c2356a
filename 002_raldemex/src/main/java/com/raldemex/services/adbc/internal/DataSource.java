/*
 * Holds one data source's name, service id and extra parameters, set in the constructor and read
 * back through the IDataSource getters.
 */
package com.raldemex.services.adbc.internal;

import com.raldemex.services.adbc.IDataSource;

import java.util.Map;

public class DataSource implements IDataSource
{

    private String name;
    private String serviceId;
    private Map<String, String> extraParams;
    
    /**
     * Keeps the given map reference, not a copy; nulls are stored as is.
     */
    public DataSource(String name, String serviceId, Map<String, String> extraParams)
    {
        this.name = name;
        this.serviceId = serviceId;
        this.extraParams = extraParams;
    }
    
    public Map<String, String> getExtraParams()
    {
        return extraParams;
    }

    public String getName()
    {
        return name;
    }

    public String getServiceId()
    {
        return serviceId;
    }

}
