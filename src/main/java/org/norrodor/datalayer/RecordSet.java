package org.norrodor.datalayer;

import org.norrodor.datalayer.kernel.services.connection.KernelRecordSet;

/**
 * Recorre las filas de un KernelRecordSet. Las columnas se piden por su índice, desde 0, o por su
 * nombre, ignorando mayúsculas.
 */
public class RecordSet {
	KernelRecordSet _kernelRecordSet;

	public RecordSet(KernelRecordSet kernelRecordSet) {
		_kernelRecordSet = kernelRecordSet;
	}

	public boolean next() {
		return _kernelRecordSet.next();
	}

	public void close() {
		_kernelRecordSet.close();
	}

	public Object getObject(int columnIndex) {
		return _kernelRecordSet.getObject(columnIndex);
	}

	public Object getObject(String columnName) {
		return getObject(getColumnIndex(columnName));
	}

	/**
	 * Un valor que no es un String se da como su texto ISO; null sigue siendo null.
	 */
	public String getString(int columnIndex) {
		Object value = getObject(columnIndex);
		if (value == null || value instanceof String) {
			return (String) value;
		}
		for (DataType dataType : DataType.values()) {
			if (dataType.toJavaTypeFromDataType().isInstance(value)) {
				return DLConvert.getISOStringFromObject(value, dataType);
			}
		}
		return value.toString();
	}

	public String getString(String columnName) {
		return getString(getColumnIndex(columnName));
	}

	/**
	 * Null da 0, como en JDBC.
	 */
	public int getInt(int columnIndex) {
		Object value = getObject(columnIndex);
		if (value == null) {
			return 0;
		}
		return ((Integer) DLConvert.getObjectFromLegacyObject(value, DataType.DT_INT)).intValue();
	}

	public int getInt(String columnName) {
		return getInt(getColumnIndex(columnName));
	}

	public boolean existsColumnName(String columnName) {
		for (int i = 0; i < _kernelRecordSet.getColumnCount(); i++) {
			if (_kernelRecordSet.getColumnName(i).equalsIgnoreCase(columnName)) {
				return true;
			}
		}
		return false;
	}

	private int getColumnIndex(String columnName) {
		for (int i = 0; i < _kernelRecordSet.getColumnCount(); i++) {
			if (_kernelRecordSet.getColumnName(i).equalsIgnoreCase(columnName)) {
				return i;
			}
		}
		throw new RuntimeException("No existe la columna '" + columnName + "' en el RecordSet");
	}
}
