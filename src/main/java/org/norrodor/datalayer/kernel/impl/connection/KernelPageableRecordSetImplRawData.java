/*
 * Keeps column names, types and rows in lists in memory and serves them through a cursor that
 * moves within one page at a time. The page size starts at Integer.MAX_VALUE. setPage picks the
 * page and rewinds the cursor, next advances the cursor, and getObject reads the current row.
 */
package org.norrodor.datalayer.kernel.impl.connection;

import java.util.ArrayList;
import java.util.List;

import org.norrodor.datalayer.DataType;
import org.norrodor.datalayer.kernel.services.connection.KernelPageableRecordSet;

/**
 * Filas guardadas en memoria. Sin setPageSize todas caben en una sola página.
 */
public class KernelPageableRecordSetImplRawData implements KernelPageableRecordSet {
	private List<String> _columnNames = new ArrayList<String>();
	private List<DataType> _dataTypes = new ArrayList<DataType>();
	private List<List<Object>> _rows = new ArrayList<List<Object>>();
	private int _pageSize = Integer.MAX_VALUE;
	private int _page = 0;
	// Posición dentro de la página actual; -1 antes de la primera fila
	private int _position = -1;

	public void addColumn(String columnName, DataType dataType) {
		_columnNames.add(columnName);
		_dataTypes.add(dataType);
	}

	public void addRow(List row) {
		if (row.size() != _columnNames.size()) {
			throw new RuntimeException("La fila tiene " + row.size() + " valores y hay " + _columnNames.size() + " columnas");
		}
		_rows.add(row);
	}

	public void setRows(List<List<Object>> rows) {
		_rows = new ArrayList<List<Object>>();
		for (int i = 0; i < rows.size(); i++) {
			addRow(rows.get(i));
		}
	}

	public void setPageSize(int pageSize) {
		if (pageSize <= 0) {
			throw new RuntimeException("El tamaño de la página debe ser mayor que 0:" + pageSize);
		}
		_pageSize = pageSize;
	}

	public int getPageCount() {
		// Ceiling division is done in long so that a pageSize of Integer.MAX_VALUE doesn't
		// overflow. For example, 5 rows with size 2 give (5+2-1)/2 = 3 pages, and 0 rows give 0
		// pages.
		return (int) ((_rows.size() + (long) _pageSize - 1) / _pageSize);
	}

	public void setPage(int page) {
		// Page 0 is always accepted, so an empty set can still be rewound.
		if (page < 0 || (page > 0 && page >= getPageCount())) {
			throw new RuntimeException("La página no existe:" + page + " de " + getPageCount());
		}
		_page = page;
		_position = -1;
	}

	public boolean next() {
		// next stops at the page size or at the last row. With 5 rows, size 2 and page 2, the
		// first call reaches row 4 and the second stops at row index 5.
		if (_position + 1 >= _pageSize || getRowIndex(_position + 1) >= _rows.size()) {
			return false;
		}
		_position++;
		return true;
	}

	public void close() {
	}

	public int getColumnCount() {
		return _columnNames.size();
	}

	public String getColumnName(int columnIndex) {
		return _columnNames.get(columnIndex);
	}

	public DataType getDataType(int columnIndex) {
		return _dataTypes.get(columnIndex);
	}

	public Object getObject(int columnIndex) {
		if (_position < 0) {
			throw new RuntimeException("No hay fila actual: se debe llamar antes a next()");
		}
		return _rows.get((int) getRowIndex(_position)).get(columnIndex);
	}

	private long getRowIndex(int position) {
		return (long) _page * _pageSize + position;
	}
}
