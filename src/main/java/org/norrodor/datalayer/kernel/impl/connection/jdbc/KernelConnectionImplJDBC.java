/*
 * Runs SQL through PreparedStatements on one JDBC connection. executeQuery copies the whole result
 * into an in-memory record set, mapping each column's SQL type to a DataType and converting each
 * value to that type. prepare binds the parameters by position. begin switches off auto-commit,
 * and commit or rollback switches it back on, so outside a transaction each statement commits on
 * its own.
 */
package org.norrodor.datalayer.kernel.impl.connection.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.norrodor.datalayer.Blob;
import org.norrodor.datalayer.Clob;
import org.norrodor.datalayer.DLConvert;
import org.norrodor.datalayer.DataType;
import org.norrodor.datalayer.Parameter;
import org.norrodor.datalayer.Parameters;
import org.norrodor.datalayer.kernel.impl.connection.KernelPageableRecordSetImplRawData;
import org.norrodor.datalayer.kernel.services.connection.KernelConnection;
import org.norrodor.datalayer.kernel.services.connection.KernelRecordSet;

/**
 * Una conexión JDBC. Las consultas se leen enteras a memoria, así que sus record sets no retienen la
 * conexión.
 */
class KernelConnectionImplJDBC implements KernelConnection {
	private Connection _connection;

	KernelConnectionImplJDBC(Connection connection) {
		_connection = connection;
	}

	public KernelRecordSet executeQuery(String sql, Parameters parameters) {
		// Try-with-resources closes the statement and the result set before returning; the rows
		// already copied stay usable.
		try (PreparedStatement ps = prepare(sql, parameters); ResultSet rs = ps.executeQuery()) {
			KernelPageableRecordSetImplRawData kernelRecordSet = new KernelPageableRecordSetImplRawData();
			ResultSetMetaData metaData = rs.getMetaData();
			for (int i = 1; i <= metaData.getColumnCount(); i++) {
				// JDBC columns are numbered from 1 and record-set columns from 0. The label is
				// used so that a column alias becomes the column name.
				kernelRecordSet.addColumn(metaData.getColumnLabel(i), getDataType(metaData.getColumnType(i)));
			}
			while (rs.next()) {
				List<Object> row = new ArrayList<Object>();
				for (int i = 1; i <= metaData.getColumnCount(); i++) {
					DataType dataType = kernelRecordSet.getDataType(i - 1);
					// Binary columns are read with getBytes so that the value is a plain byte
					// array, not whatever getObject would return.
					Object value = dataType == DataType.DT_BLOB ? rs.getBytes(i) : rs.getObject(i);
					row.add(DLConvert.getObjectFromLegacyObject(value, dataType));
				}
				kernelRecordSet.addRow(row);
			}
			return kernelRecordSet;
		} catch (SQLException ex) {
			throw new RuntimeException("Falló la consulta:" + sql + " " + parameters, ex);
		}
	}

	public int executeUpdate(String sql, Parameters parameters) {
		try (PreparedStatement ps = prepare(sql, parameters)) {
			// Returns the row count that the driver reports for the statement.
			return ps.executeUpdate();
		} catch (SQLException ex) {
			throw new RuntimeException("Falló la actualización:" + sql + " " + parameters, ex);
		}
	}

	public void begin() {
		try {
			_connection.setAutoCommit(false);
		} catch (SQLException ex) {
			throw new RuntimeException("No ha sido posible empezar la transacción", ex);
		}
	}

	public void commit() {
		try {
			_connection.commit();
			// Auto-commit is restored only after the commit succeeds; if commit throws, the
			// connection stays in manual mode.
			_connection.setAutoCommit(true);
		} catch (SQLException ex) {
			throw new RuntimeException("No ha sido posible hacer commit de la transacción", ex);
		}
	}

	public void rollback() {
		try {
			_connection.rollback();
			_connection.setAutoCommit(true);
		} catch (SQLException ex) {
			throw new RuntimeException("No ha sido posible deshacer la transacción", ex);
		}
	}

	/**
	 * Lo que no se haya confirmado con commit se descarta.
	 */
	public void close() {
		try {
			_connection.close();
		} catch (SQLException ex) {
			throw new RuntimeException("No ha sido posible cerrar la conexión", ex);
		}
	}

	private PreparedStatement prepare(String sql, Parameters parameters) throws SQLException {
		PreparedStatement ps = _connection.prepareStatement(sql);
		// A null Parameters binds nothing; parameter i goes to placeholder i+1.
		for (int i = 0; parameters != null && i < parameters.size(); i++) {
			Parameter parameter = parameters.getParameter(i);
			Object value = DLConvert.getObjectFromLegacyObject(parameter.getValue(), parameter.getDataType());
			if (value == null) {
				// A null value still needs an SQL type, which is taken from the parameter's
				// DataType.
				ps.setNull(i + 1, getSqlType(parameter.getDataType()));
			} else if (value instanceof java.util.Date) {
				// Any java.util.Date, including a DT_DATE value, is sent as a Timestamp, which
				// keeps the time part.
				ps.setTimestamp(i + 1, new Timestamp(((java.util.Date) value).getTime()));
			} else if (value instanceof Blob) {
				ps.setBytes(i + 1, ((Blob) value).getBytes());
			} else if (value instanceof Clob) {
				ps.setString(i + 1, ((Clob) value).getText());
			} else {
				ps.setObject(i + 1, value);
			}
		}
		return ps;
	}

	private static DataType getDataType(int sqlType) {
		switch (sqlType) {
			case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT:
				return DataType.DT_INT;
			case Types.BIGINT:
				return DataType.DT_LONG;
			case Types.REAL: case Types.FLOAT:
				return DataType.DT_FLOAT;
			case Types.DOUBLE:
				return DataType.DT_DOUBLE;
			case Types.DECIMAL: case Types.NUMERIC:
				return DataType.DT_BIGDECIMAL;
			case Types.BIT: case Types.BOOLEAN:
				return DataType.DT_BOOLEAN;
			case Types.DATE:
				return DataType.DT_DATE;
			// TIME maps to DT_DATETIME, so getSqlType would send such values back as TIMESTAMP.
			case Types.TIMESTAMP: case Types.TIME:
				return DataType.DT_DATETIME;
			case Types.BLOB: case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY:
				return DataType.DT_BLOB;
			case Types.CLOB:
				return DataType.DT_CLOB;
			default:
				// VARCHAR, CHAR and every other type not listed are read as DT_STRING.
				return DataType.DT_STRING;
		}
	}

	private static int getSqlType(DataType dataType) {
		switch (dataType) {
			case DT_INT: return Types.INTEGER;
			case DT_LONG: return Types.BIGINT;
			case DT_FLOAT: return Types.REAL;
			case DT_DOUBLE: return Types.DOUBLE;
			case DT_BIGDECIMAL: return Types.DECIMAL;
			case DT_BOOLEAN: return Types.BOOLEAN;
			case DT_DATE: return Types.DATE;
			case DT_DATETIME: return Types.TIMESTAMP;
			case DT_BLOB: return Types.BLOB;
			// DT_STRING, DT_CLOB and any other type not listed bind their nulls as VARCHAR.
			default: return Types.VARCHAR;
		}
	}
}
