package org.norrodor.datalayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Las variables de sesión de la DataLayer, como BLSession las de la BusinessLayer. Cada hilo ve
 * solo la sesión que DLSystem activó en él.
 */
public class DLSession {
	private static ThreadLocal<DLSession> _local = new ThreadLocal<DLSession>();

	private static Logger _logger = LoggerFactory.getLogger("org.norrodor");

	private DLSystem _system;
	private String _uid = new java.rmi.server.UID().toString();
	private DLConnection _connection;
	private Transaction _transaction;

	private DLSession(DLSystem system) {
		_system = system;
		_connection = new DLConnection(system.getConfig());
		_transaction = new Transaction(_connection);
		_connection.setTransaction(_transaction);
	}

	static void activate(DLSystem system) {
		_local.set(new DLSession(system));
	}

	/**
	 * Closes the session's connections; what was not committed is discarded.
	 */
	static void deactivate() {
		DLSession session = _local.get();
		if (session != null) {
			session._connection.close();
		}
		_local.set(null);
	}

	private static DLSession getSession() {
		DLSession session = _local.get();
		if (session == null) {
			throw new RuntimeException("No hay ninguna sesión de la DataLayer activa en este hilo");
		}
		return session;
	}

	public static DLConnection getConnection() {
		return getSession()._connection;
	}

	public static Transaction getTransaction() {
		return getSession()._transaction;
	}

	public static Security getSecurity() {
		return getSession()._system.getSecurity();
	}

	public static DLConfig getConfig() {
		return getSession()._system.getConfig();
	}

	public static Engine getEngine() {
		return getSession()._system.getEngine();
	}

	public static Logger getLogger() {
		return _logger;
	}

	/**
	 * Identificador de esta sesión.
	 */
	public static String getUID() {
		return getSession()._uid;
	}

	/**
	 * Identificador de la DataLayer arrancada.
	 */
	public static String getDataLayerUID() {
		return getSession()._system.getUID();
	}
}
