/*
 * Ordered map of table descriptions keyed by table name. Adding a name already present replaces
 * that entry.
 */
package org.norrodor.businesslayer.dictionary;

import java.util.LinkedHashMap;

public class DefTables extends LinkedHashMap<String, DefTable> {

	public DefTables() {

	}
	public void addDefTable(DefTable defTable) {
		super.put(defTable.getTableName(),defTable);
	}
	public DefTable getDefTable(String tableName) {
		return get(tableName);
	}
}
