/*
 * Maps column names to definitions in insertion order and keeps a parallel list of names so
 * columns can also be fetched by position. put and putAll both route through addDefColumn, so each
 * insertion is checked against the index rule.
 */
package org.norrodor.businesslayer.dictionary;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class DefColumns extends LinkedHashMap<String, DefColumn> {
	/**
	 * Entry i holds the name of the column whose index is i.
	 */
	private ArrayList<String> _indexColumns = new ArrayList<String>();

	public void addDefColumn(DefColumn defColumn) {
		int index;
		// A new name must carry the next free index; a name already present must keep its stored
		// index. With two columns stored, a new one must have index 2.
		if (this.get(defColumn.getColumnName()) == null) {
			index = size();
			_indexColumns.add(index, defColumn.getColumnName());
		}
		else {
			index = this.get(defColumn.getColumnName()).getColumnIndex();
		}

		if (index != defColumn.getColumnIndex()) {
			throw new RuntimeException(
					"El índice calculado no coincide con el de la columna:"
							+ index + "," + defColumn.getColumnIndex()
							+ " en la columna:" + defColumn.getTableName()
							+ "." + defColumn.getColumnName());
		}

		super.put(defColumn.getColumnName(), defColumn);
	}

	@Override
	public DefColumn put(String key, DefColumn defColumn) {
		// The key must equal the column's own name, or the map and the position list would
		// disagree.
		if (!key.equals(defColumn.getColumnName())) {
			throw new RuntimeException(
					"El nombre de la clave y la de la columna no son iguales:'"
							+ key + "','" + defColumn.getColumnName()
							+ "' en la tabla:" + defColumn.getTableName());
		}

		addDefColumn(defColumn);

		return defColumn;
	}

	@Override
	public void putAll(Map<? extends String, ? extends DefColumn> defColumns) {
		Iterator<? extends String> it = defColumns.keySet().iterator();

		while (it.hasNext()) {
			String key = it.next();
			DefColumn defColumn = defColumns.get(key);
			put(key, defColumn);
		}
	}

	public DefColumn getDefColumn(String name) {
		return get(name);
	}

	/**
	 * An index outside the list makes ArrayList throw IndexOutOfBoundsException.
	 */
	public DefColumn getDefColumn(int columnIndex) {
		return get(_indexColumns.get(columnIndex));
	}
}
