package org.norrodor.datalayer;

import java.util.ArrayList;

/**
 * Lista ordenada de parámetros: el primero corresponde al primer '?' de la sentencia.
 * toString() los lista con el formato de ArrayList, p.ej. [DT_STRING:A, DT_INT:5].
 */
public class Parameters extends ArrayList<Parameter> {

	public Parameters() {
	}

	/**
	 * Lista con un solo parámetro.
	 */
	public Parameters(Object value, DataType dataType) {
		addParameter(value, dataType);
	}

	public void addParameter(Object value, DataType dataType) {
		add(new Parameter(value, dataType));
	}

	public Parameter getParameter(int index) {
		return get(index);
	}
}
