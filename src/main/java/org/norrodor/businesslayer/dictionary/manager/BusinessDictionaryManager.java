/*
 * Builds MySQL DDL from DefTable and DefColumn, or builds BL_DefTable and BL_DefColumn rows from
 * information_schema.COLUMNS. getMySQLType maps DataType to a column type, and
 * getDataTypeFromMySQL maps DATA_TYPE the other way. Statements go to a chosen connection through
 * a "(name)" prefix on the SQL text. Dictionary rows are written through Records whose helpers
 * throw RuntimeException with the collected messages when newRecord, read, edit or save fails.
 * Every method needs active DLSession and BLSession state in the thread.
 */
package org.norrodor.businesslayer.dictionary.manager;

import org.norrodor.businesslayer.BLSession;
import org.norrodor.businesslayer.Record;
import org.norrodor.businesslayer.dictionary.DefColumn;
import org.norrodor.businesslayer.dictionary.DefTable;
import org.norrodor.datalayer.DLSession;
import org.norrodor.datalayer.DataType;
import org.norrodor.datalayer.Messages;
import org.norrodor.datalayer.Parameters;
import org.norrodor.datalayer.RecordSet;

/**
 * Repara los conflictos entre el diccionario y la base de datos (MySQL/MariaDB): crea en la base de
 * datos lo que define el diccionario, o escribe en BL_DefTable y BL_DefColumn, con los propios
 * Records de la BusinessLayer, lo que la base de datos tiene.
 */
public class BusinessDictionaryManager {

	/**
	 * Only static methods; no instances.
	 */
	private BusinessDictionaryManager() {
	}

	/**
	 * Virtual and multivalue columns have no column of their own in the table.
	 */
	public static void createMySQLTableFromDictionary(DefTable defTable) {
		// Columns and key columns follow dictionary order. A Code INT key with Name VARCHAR(30)
		// gives "`Code` INT, `Name` VARCHAR(30), PRIMARY KEY (`Code`)".
		StringBuilder columns = new StringBuilder();
		StringBuilder primaryKey = new StringBuilder();
		for (int i = 0; i < defTable.getDefColumns().size(); i++) {
			DefColumn defColumn = defTable.getDefColumns().getDefColumn(i);
			if (!defColumn.isVirtual() && !defColumn.isMultivalue()) {
				columns.append(columns.length() == 0 ? "" : ", ").append("`" + defColumn.getColumnName() + "` " + getMySQLType(defColumn));
				if (defColumn.isPrimaryKey()) {
					primaryKey.append(primaryKey.length() == 0 ? "" : ", ").append("`" + defColumn.getColumnName() + "`");
				}
			}
		}
		// With no key column no PRIMARY KEY clause is written.
		if (primaryKey.length() != 0) {
			columns.append(", PRIMARY KEY (" + primaryKey + ")");
		}
		// The "(connection)" prefix runs the DDL on the table's own connection. Column names are
		// backtick-quoted and the table name is not.
		DLSession.getConnection().executeUpdate("(" + defTable.getConnectionName() + ")CREATE TABLE " + defTable.getTableName() + " (" + columns + ")", new Parameters());
	}

	public static void addMySQLColumnFromDictionary(DefColumn defColumn) {
		// The table's connection and name come from the session dictionary, so the column's table
		// must be defined there.
		DefTable defTable = BLSession.getDictionary().getDefTables().getDefTable(defColumn.getTableName());
		DLSession.getConnection().executeUpdate("(" + defTable.getConnectionName() + ")ALTER TABLE " + defTable.getTableName() + " ADD COLUMN `" + defColumn.getColumnName() + "` " + getMySQLType(defColumn), new Parameters());
	}

	/**
	 * The BL_DefTable row is saved before its columns, each of which goes through
	 * insertDictionaryColumn with Caption equal to its name.
	 */
	public static void generateDictionaryTable(String connectionName, String tableName) {
		Record record = createNewRecord("BL_DefTable");
		record.getFields().setValue("TableName", tableName);
		record.getFields().setValue("ConnectionName", connectionName);
		record.getFields().setValue("Caption", tableName);
		save(record);

		// A null column name selects every column of the table, in ORDINAL_POSITION order.
		RecordSet rst = getDataBaseColumns(connectionName, tableName, null);
		while (rst.next()) {
			insertDictionaryColumn(tableName, rst);
		}
		rst.close();
	}

	/**
	 * The new BL_DefColumn row goes after the table's last column.
	 */
	public static void generateDictionaryColumn(String tableName, String columnName) {
		// getDataBaseColumn has already moved rst onto the row, so no next() is needed here.
		RecordSet rst = getDataBaseColumn(tableName, columnName);
		insertDictionaryColumn(tableName, rst);
		rst.close();
	}

	/**
	 * Only the type, the length and the decimals are taken from the database.
	 */
	public static void updateDictionaryColumn(String tableName, String columnName) {
		RecordSet rst = getDataBaseColumn(tableName, columnName);
		Messages messages = new Messages();
		Record record = BLSession.createRecord("BL_DefColumn");
		record.getFields().setValue("TableName", tableName);
		record.getFields().setValue("ColumnName", columnName);
		// edit is tried only after read succeeds. Either failing throws with the messages gathered
		// so far.
		if (!record.read(messages, false) || !record.edit(messages, false)) {
			throw new RuntimeException("No se ha podido leer la columna del diccionario " + tableName + "." + columnName + ":" + messages);
		}
		// Caption, PrimaryKey and the other columns of the existing row are left as they were.
		setColumnType(record, rst);
		rst.close();
		save(record);
	}

	private static void insertDictionaryColumn(String tableName, RecordSet rst) {
		Record record = createNewRecord("BL_DefColumn");
		record.getFields().setValue("TableName", tableName);
		record.getFields().setValue("ColumnName", rst.getString("COLUMN_NAME"));
		record.getFields().setValue("Caption", rst.getString("COLUMN_NAME"));
		// True only for COLUMN_KEY "PRI"; "UNI", "MUL" or empty give false.
		record.getFields().setValue("PrimaryKey", "PRI".equals(rst.getString("COLUMN_KEY")));
		setColumnType(record, rst);
		save(record);
	}

	private static void setColumnType(Record record, RecordSet rst) {
		// Lower-casing lets the comparisons below match whatever case information_schema returns.
		String dataType = rst.getString("DATA_TYPE").toLowerCase();
		DataType realDataType = getDataTypeFromMySQL(dataType, rst.getString("COLUMN_TYPE").toLowerCase());
		int length = 0;
		int decimals = 0;
		// Character types take CHARACTER_MAXIMUM_LENGTH. DECIMAL(9,2) gives Decimals 2 and Length
		// 9-2=7, which getMySQLType turns back into DECIMAL(9,2). Every other type keeps 0 and 0.
		if (dataType.equals("varchar") || dataType.equals("char")) {
			length = rst.getInt("CHARACTER_MAXIMUM_LENGTH");
		} else if (realDataType == DataType.DT_BIGDECIMAL) {
			decimals = rst.getInt("NUMERIC_SCALE");
			length = rst.getInt("NUMERIC_PRECISION") - decimals;
		}
		// The type is stored as its ordinal, so the stored numbers depend on the order of the
		// DataType constants.
		record.getFields().setValue("DataType", realDataType.ordinal());
		record.getFields().setValue("Length", length);
		record.getFields().setValue("Decimals", decimals);
	}

	private static RecordSet getDataBaseColumns(String connectionName, String tableName, String columnName) {
		Parameters parameters = new Parameters(tableName, DataType.DT_STRING);
		// DATABASE() limits the search to the current schema of the connection named in the
		// prefix.
		String sql = "(" + connectionName + ")SELECT COLUMN_NAME, DATA_TYPE, COLUMN_TYPE, CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION, NUMERIC_SCALE, COLUMN_KEY"
				+ " FROM information_schema.COLUMNS WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME=?";
		if (columnName != null) {
			sql += " AND COLUMN_NAME=?";
			parameters.addParameter(columnName, DataType.DT_STRING);
		}
		return DLSession.getConnection().executeQuery(sql + " ORDER BY ORDINAL_POSITION", parameters);
	}

	/**
	 * The column of a table of the dictionary, on the table's connection, positioned on its row.
	 */
	private static RecordSet getDataBaseColumn(String tableName, String columnName) {
		DefTable defTable = BLSession.getDictionary().getDefTables().getDefTable(tableName);
		// Throws when the table is not in the dictionary or the database has no such column.
		if (defTable == null) {
			throw new RuntimeException("No existe la tabla en el diccionario:" + tableName);
		}
		RecordSet rst = getDataBaseColumns(defTable.getConnectionName(), tableName, columnName);
		if (!rst.next()) {
			throw new RuntimeException("No existe la columna en la base de datos:" + tableName + "." + columnName);
		}
		return rst;
	}

	private static Record createNewRecord(String tableName) {
		Messages messages = new Messages();
		Record record = BLSession.createRecord(tableName);
		// A failed newRecord throws instead of returning a record that is not new.
		if (!record.newRecord(messages, false)) {
			throw new RuntimeException("No se ha podido crear el registro de " + tableName + ":" + messages);
		}
		return record;
	}

	private static void save(Record record) {
		Messages messages = new Messages();
		if (!record.save(messages, false)) {
			throw new RuntimeException("No se ha podido guardar el registro de " + record.getName() + ":" + messages);
		}
	}

	/**
	 * A string with no length is a VARCHAR(255), and a BigDecimal with no length has 18 integer
	 * digits.
	 */
	private static String getMySQLType(DefColumn defColumn) {
		switch (defColumn.getDataType()) {
			case DT_STRING:
				// Length 30 gives VARCHAR(30); length 0 gives VARCHAR(255).
				return "VARCHAR(" + (defColumn.getLength() > 0 ? defColumn.getLength() : 255) + ")";
			case DT_INT:
				return "INT";
			case DT_LONG:
				return "BIGINT";
			case DT_FLOAT:
				return "FLOAT";
			case DT_DOUBLE:
				return "DOUBLE";
			case DT_BIGDECIMAL:
				// The precision is integer digits plus decimals: Length 7 with Decimals 2 gives
				// DECIMAL(9,2), and Length 0 with Decimals 2 gives DECIMAL(20,2).
				return "DECIMAL(" + ((defColumn.getLength() > 0 ? defColumn.getLength() : 18) + defColumn.getDecimals()) + "," + defColumn.getDecimals() + ")";
			case DT_BOOLEAN:
				return "BOOLEAN";
			case DT_DATE:
				return "DATE";
			case DT_DATETIME:
				return "DATETIME";
			case DT_BLOB:
				return "LONGBLOB";
			case DT_CLOB:
				return "LONGTEXT";
			default:
				// Any DataType outside these cases throws.
				throw new RuntimeException("El tipo de datos no es válido:" + defColumn.getDataType());
		}
	}

	private static DataType getDataTypeFromMySQL(String dataType, String columnType) {
		// Must come before the tinyint-to-DT_INT branch: tinyint(1) gives DT_BOOLEAN, and
		// tinyint(4) falls through to DT_INT.
		if (dataType.equals("tinyint") && columnType.startsWith("tinyint(1)")) {
			return DataType.DT_BOOLEAN;
		} else if (dataType.equals("int") || dataType.equals("integer") || dataType.equals("smallint") || dataType.equals("mediumint") || dataType.equals("tinyint")) {
			return DataType.DT_INT;
		} else if (dataType.equals("bigint")) {
			return DataType.DT_LONG;
		} else if (dataType.equals("float")) {
			return DataType.DT_FLOAT;
		} else if (dataType.equals("double")) {
			return DataType.DT_DOUBLE;
		} else if (dataType.equals("decimal")) {
			return DataType.DT_BIGDECIMAL;
		} else if (dataType.equals("date")) {
			return DataType.DT_DATE;
		} else if (dataType.equals("datetime") || dataType.equals("timestamp")) {
			return DataType.DT_DATETIME;
		} else if (dataType.endsWith("blob") || dataType.endsWith("binary")) {
			return DataType.DT_BLOB;
		} else if (dataType.equals("longtext")) {
			return DataType.DT_CLOB;
		} else {
			// varchar, char, text, enum and any other unlisted type all become DT_STRING.
			return DataType.DT_STRING;
		}
	}
}
