package org.norrodor.datalayer.kernel.services.connection;

import org.norrodor.datalayer.DataType;

/**
 * Filas de una consulta de la DataLayer. Los índices de columna empiezan en 0, y cada valor llega
 * ya convertido al tipo de su columna.
 */
public interface KernelRecordSet {
	boolean next();
	void close();
	int getColumnCount();
	String getColumnName(int columnIndex);
	DataType getDataType(int columnIndex);
	Object getObject(int columnIndex);
}
