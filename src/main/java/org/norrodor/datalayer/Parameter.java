package org.norrodor.datalayer;

/**
 * Parámetro de una sentencia SQL: el valor y su tipo.
 */
public class Parameter {
	private Object _value;
	private DataType _dataType;

	public Parameter(Object value, DataType dataType) {
		_value = value;
		_dataType = dataType;
	}

	public Object getValue() {
		return _value;
	}

	public DataType getDataType() {
		return _dataType;
	}

	@Override
	public String toString() {
		return _dataType + ":" + _value;
	}
}
