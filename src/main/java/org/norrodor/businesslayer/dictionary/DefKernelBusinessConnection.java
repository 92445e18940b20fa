/*
 * Plain holder for one named connection: a name, a class-name string and a map of parameters.
 * DefKernelBusinessConnections keys these by name.
 */
package org.norrodor.businesslayer.dictionary;

import java.util.HashMap;
import java.util.Map;

public class DefKernelBusinessConnection {
	private String _name;
	private String _fqcn;
	private Map<String, Object> _parameters=new HashMap<String, Object>();
	public DefKernelBusinessConnection() {
		
	}
	/**
	 * Keeps the caller's map itself in place of the empty default, so a null map leaves the
	 * parameters null.
	 */
	public DefKernelBusinessConnection(String name, String fqcn, Map<String, Object> parameters) {
		_name=name;
		_fqcn=fqcn;
		_parameters=parameters;
	}
	public String getName() {
		return _name;
	}
	public void setName(String name) {
		_name = name;
	}
	public String getFQCN() {
		return _fqcn;
	}
	public void setFQCN(String fqcn) {
		_fqcn = fqcn;
	}
	public Map<String, Object> getParameters() {
		return _parameters;
	}
	public void setParameters(Map<String, Object> parameters) {
		_parameters = parameters;
	}

}
