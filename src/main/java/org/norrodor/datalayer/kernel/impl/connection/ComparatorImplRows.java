package org.norrodor.datalayer.kernel.impl.connection;

import java.util.Comparator;
import java.util.List;

import org.norrodor.common.parser.sql.Column;

/**
 * Ordena filas por la columna cuyo alias es el nombre dado, ignorando mayúsculas. Los null van
 * primero.
 */
public class ComparatorImplRows implements Comparator<List<Object>> {
	private int _columnIndex = -1;

	public ComparatorImplRows(String columnName, List<Column> columns) {
		for (int i = 0; i < columns.size(); i++) {
			if (columns.get(i).getAlias().equalsIgnoreCase(columnName)) {
				_columnIndex = i;
				break;
			}
		}
		if (_columnIndex == -1) {
			throw new RuntimeException("No existe la columna '" + columnName + "' por la que ordenar");
		}
	}

	/**
	 * Ordena por la columna de esa posición.
	 */
	public ComparatorImplRows(int columnIndex) {
		_columnIndex = columnIndex;
	}

	public int compare(List<Object> row1, List<Object> row2) {
		Object value1 = row1.get(_columnIndex);
		Object value2 = row2.get(_columnIndex);
		if (value1 == null || value2 == null) {
			return value1 == null ? (value2 == null ? 0 : -1) : 1;
		}
		return ((Comparable<Object>) value1).compareTo(value2);
	}
}
