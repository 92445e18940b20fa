package org.norrodor.datalayer.kernel.services.connection;

import org.norrodor.datalayer.Parameters;

/**
 * Una conexión física con su origen de datos. begin y commit, o rollback, delimitan una transacción
 * de la sesión.
 */
public interface KernelConnection {
	KernelRecordSet executeQuery(String sql, Parameters parameters);
	int executeUpdate(String sql, Parameters parameters);
	void begin();
	void commit();
	void rollback();
	void close();
}
