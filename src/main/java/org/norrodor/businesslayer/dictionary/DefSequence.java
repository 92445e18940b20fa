package org.norrodor.businesslayer.dictionary;

import java.util.HashMap;
import java.util.Map;

/**
 * Clase del KernelSequence que BLSystem instancia en cada sesión, y los parámetros que le carga.
 */
public class DefSequence {
	private String _fqcn;
	/**
	 * Starts as an empty map, like DefKernelBusinessConnection's.
	 */
	private Map<String, Object> _parameters=new HashMap<String, Object>();

	public DefSequence() {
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
