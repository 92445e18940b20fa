/*
 * Opens a new JDBC connection from DriverManager for each request, using the stored URL, user and
 * password. It wraps that connection as a KernelConnection and closes it when it is freed. There
 * is no pool, so close has nothing to release.
 */
package org.norrodor.datalayer.kernel.impl.connection.jdbc;

import java.sql.DriverManager;
import java.sql.SQLException;

import org.norrodor.datalayer.kernel.services.connection.KernelConnection;
import org.norrodor.datalayer.kernel.services.connection.KernelConnectionFactory;

/**
 * Abre una conexión JDBC por cada KernelConnection que entrega y la cierra al liberarla.
 */
public class KernelConnectionFactoryImplJDBC implements KernelConnectionFactory {
	private String _url;
	private String _user;
	private String _password;

	public KernelConnectionFactoryImplJDBC(String url, String user, String password) {
		_url = url;
		_user = user;
		_password = password;
	}

	public KernelConnection getKernelConnection() {
		try {
			return new KernelConnectionImplJDBC(DriverManager.getConnection(_url, _user, _password));
		} catch (SQLException ex) {
			// A connection failure is rethrown unchecked, with the URL in the message and the
			// SQLException as its cause.
			throw new RuntimeException("No ha sido posible conectar con " + _url, ex);
		}
	}

	public void freeKernelConnection(KernelConnection kernelConnection) {
		kernelConnection.close();
	}

	public void close() {
	}
}
