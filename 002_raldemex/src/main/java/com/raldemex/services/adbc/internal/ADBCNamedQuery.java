/*
 * Holds a named query's name, description, parameter list and extra parameters exactly as passed
 * to the constructor, with read accessors and one method to append parameters.
 */
package com.raldemex.services.adbc.internal;

import com.raldemex.services.adbc.IADBCNamedQuery;
import com.raldemex.services.adbc.query.ParameterData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ADBCNamedQuery implements IADBCNamedQuery {
	
	private String name;
	private String description;
	private List<ParameterData> parameters;
    private Map<String,String> extraParams;
	
    public ADBCNamedQuery(String name, String description,
			List<ParameterData> list, Map<String,String> extraParams) {
		this.name = name;
		this.description = description;
		// A null list is replaced by an empty ArrayList, so addParameterData and getParamterData
		// never meet null.
		if ( list == null ) {
			parameters = new ArrayList<ParameterData>();
		} else {
			parameters = list;
		}
		this.extraParams = extraParams;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public List<ParameterData> getParamterData() {
		synchronized (parameters ) {
			return parameters;
		}
	}

	@Override
	public void addParameterData(ParameterData paramData) {
		// Locks on the list itself, the same monitor getParamterData takes.
		synchronized (parameters ) {
			parameters.add(paramData);
		}
	}

    @Override
    public Map<String, String> getExtraParams() {
        return extraParams;
    }
    
}
