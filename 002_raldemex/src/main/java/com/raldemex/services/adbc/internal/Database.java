/*
 * Holds a database's short name, full name, description and extra parameters, set once in the
 * constructor and returned unchanged by the IDatabase getters.
 */
package com.raldemex.services.adbc.internal;

import com.raldemex.services.adbc.IDatabase;

import java.util.Map;

public class Database implements IDatabase
{
    private String shortName;
    private String fullName;
    private String description;
    private Map<String, String> extraParams;
    
    /**
     * Stores the caller's map reference itself rather than a copy, so later changes to that map
     * show through getExtraParams; no argument is checked for null.
     */
    public Database(String shortName, String fullName, String description, Map<String, String> extraParams)
    {
        this.shortName = shortName;
        this.fullName = fullName;
        this.description = description;
        this.extraParams = extraParams;
    }
    
    public String getDescription()
    {
        return description;
    }

    public Map<String, String> getExtraParams()
    {
        return extraParams;
    }

    public String getShortName()
    {
        return shortName;
    }

    public String getFullName()
    {
        return fullName;
    }

}
