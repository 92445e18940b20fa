package org.norrodor.datalayer;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.norrodor.datalayer.kernel.services.connection.KernelConnection;
import org.norrodor.datalayer.kernel.services.connection.KernelPageableRecordSet;
import org.norrodor.datalayer.kernel.services.connection.KernelRecordSet;

/**
 * Las conexiones de una sesión. Una orden puede empezar por "(nombre)" para elegir la conexión;
 * sin prefijo, o con "()", va a la de por defecto. Cada conexión se abre la primera vez que se usa
 * y queda abierta hasta que se desactiva la sesión.
 */
public class DLConnection {
	private DLConfig _config;
	private Transaction _transaction;
	private Map<String, KernelConnection> _kernelConnections = new HashMap<String, KernelConnection>();

	DLConnection(DLConfig config) {
		_config = config;
	}

	void setTransaction(Transaction transaction) {
		_transaction = transaction;
	}

	public String getDefaultConnectionName() {
		return _config.getDefaultConnectionName();
	}

	public RecordSet executeQuery(String sql, Parameters parameters) {
		return new RecordSet(getKernelConnection(sql).executeQuery(getRealCommand(sql), parameters));
	}

	public RecordSet executeQuery(String sql, Object value, DataType dataType) {
		return executeQuery(sql, new Parameters(value, dataType));
	}

	public RecordSet executeQuery(KernelRecordSet kernelRecordSet) {
		return new RecordSet(kernelRecordSet);
	}

	public PageableRecordSet executePageableQuery(KernelPageableRecordSet kernelPageableRecordSet) {
		return new PageableRecordSet(kernelPageableRecordSet);
	}

	/**
	 * Devuelve el número de filas modificadas.
	 */
	public int executeUpdate(String sql, Parameters parameters) {
		return getKernelConnection(sql).executeUpdate(getRealCommand(sql), parameters);
	}

	Collection<KernelConnection> getOpenKernelConnections() {
		return _kernelConnections.values();
	}

	void close() {
		for (Map.Entry<String, KernelConnection> entry : _kernelConnections.entrySet()) {
			_config.getConnection(entry.getKey()).freeKernelConnection(entry.getValue());
		}
		_kernelConnections.clear();
	}

	/**
	 * A connection opened while a transaction is open joins it.
	 */
	private KernelConnection getKernelConnection(String sql) {
		String connectionName = getDefaultConnectionName();
		String trimSql = sql.trim();
		if (trimSql.startsWith("(") && trimSql.substring(1, trimSql.indexOf(")")).trim().length() > 0) {
			connectionName = trimSql.substring(1, trimSql.indexOf(")")).trim();
		}
		KernelConnection kernelConnection = _kernelConnections.get(connectionName);
		if (kernelConnection == null) {
			kernelConnection = _config.getConnection(connectionName).getKernelConnection();
			if (_transaction.getState() != TransactionState.NO_TRANSACTION) {
				kernelConnection.begin();
			}
			_kernelConnections.put(connectionName, kernelConnection);
		}
		return kernelConnection;
	}

	private String getRealCommand(String sql) {
		String trimSql = sql.trim();
		return trimSql.startsWith("(") ? trimSql.substring(trimSql.indexOf(")") + 1).trim() : trimSql;
	}
}
