/*
 * Answers queries over the tables that its factory loaded from XML by matching the SQL against one
 * regular expression. It filters a shared table while holding that table's lock, sorts the copied
 * rows, and returns them as a new in-memory record set. Writes always throw, and the transaction
 * calls do nothing.
 */
package org.norrodor.datalayer.kernel.impl.connection.xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.norrodor.common.MiscUtil;
import org.norrodor.datalayer.DLConvert;
import org.norrodor.datalayer.Parameters;
import org.norrodor.datalayer.kernel.impl.connection.ComparatorImplRows;
import org.norrodor.datalayer.kernel.impl.connection.KernelPageableRecordSetImplRawData;
import org.norrodor.datalayer.kernel.services.connection.KernelConnection;
import org.norrodor.datalayer.kernel.services.connection.KernelRecordSet;

/**
 * Responde SELECT * FROM T [WHERE Col=?] [ORDER BY Col] sobre las tablas de su factoría.
 */
class KernelConnectionImplXML implements KernelConnection {
	/**
	 * Group 1 is the table, group 2 the optional WHERE column, and group 3 the optional ORDER BY
	 * column. Keywords ignore case, and matches() requires the whole string to fit.
	 */
	private static Pattern sqlPattern = Pattern.compile("\\s*SELECT\\s+\\*\\s+FROM\\s+(\\w+)(?:\\s+WHERE\\s+(\\w+)\\s*=\\s*\\?)?(?:\\s+ORDER\\s+BY\\s+(\\w+))?\\s*", Pattern.CASE_INSENSITIVE);

	private Map<String, KernelPageableRecordSetImplRawData> _tables;

	KernelConnectionImplXML(Map<String, KernelPageableRecordSetImplRawData> tables) {
		_tables = tables;
	}

	public KernelRecordSet executeQuery(String sql, Parameters parameters) {
		Matcher matcher = sqlPattern.matcher(sql);
		if (!matcher.matches()) {
			throw new RuntimeException("La conexión XML solo admite SELECT * FROM T [WHERE Col=?] [ORDER BY Col]:" + sql);
		}
		// Table names are looked up case-sensitively, unlike column names.
		KernelPageableRecordSetImplRawData table = _tables.get(matcher.group(1));
		if (table == null) {
			throw new RuntimeException("No existe la tabla en el XML:" + matcher.group(1));
		}
		int whereIndex = matcher.group(2) == null ? -1 : getColumnIndex(table, matcher.group(2));
		int orderIndex = matcher.group(3) == null ? -1 : getColumnIndex(table, matcher.group(3));
		Object whereValue = null;
		if (whereIndex >= 0) {
			// Only the first parameter is read, and it is converted to the column's type before
			// the comparison.
			whereValue = DLConvert.getObjectFromLegacyObject(parameters.getParameter(0).getValue(), table.getDataType(whereIndex));
		}

		List<List<Object>> rows = new ArrayList<List<Object>>();
		// The table is shared by every connection of the factory, so its cursor is used by one at a time
		synchronized (table) {
			table.setPage(0);
			while (table.next()) {
				// A null parameter matches no row, not even rows whose value is null.
				if (whereIndex < 0 || (whereValue != null && MiscUtil.isEqualObject(whereValue, table.getObject(whereIndex)))) {
					List<Object> row = new ArrayList<Object>();
					for (int i = 0; i < table.getColumnCount(); i++) {
						row.add(table.getObject(i));
					}
					rows.add(row);
				}
			}
		}
		if (orderIndex >= 0) {
			// Nulls sort first. Collections.sort is stable, so rows with equal keys keep their XML
			// order.
			Collections.sort(rows, new ComparatorImplRows(orderIndex));
		}

		// A new record set owns copies of the matching rows, so the caller's cursor is separate
		// from the shared table.
		KernelPageableRecordSetImplRawData result = new KernelPageableRecordSetImplRawData();
		for (int i = 0; i < table.getColumnCount(); i++) {
			result.addColumn(table.getColumnName(i), table.getDataType(i));
		}
		result.setRows(rows);
		return result;
	}

	private int getColumnIndex(KernelPageableRecordSetImplRawData table, String columnName) {
		for (int i = 0; i < table.getColumnCount(); i++) {
			if (table.getColumnName(i).equalsIgnoreCase(columnName)) {
				return i;
			}
		}
		throw new RuntimeException("No existe la columna en el XML:" + columnName);
	}

	public int executeUpdate(String sql, Parameters parameters) {
		throw new RuntimeException("La conexión XML es de solo lectura:" + sql);
	}

	public void begin() {
	}

	public void commit() {
	}

	public void rollback() {
	}

	public void close() {
	}
}
