/*
 * Starts and stops the DataLayer and lets each thread open or close its own session on it. startup
 * checks that the default connection exists, then creates the Engine and a new UID. stop closes
 * each connection factory and drops the config and the engine. Sessions can be activated only
 * while _initialized is true, and Security allows every operation until setSecurity replaces it.
 */
package org.norrodor.datalayer;

import org.norrodor.businesslayer.kernel.services.record.KernelFields;
import org.norrodor.businesslayer.kernel.services.record.businesslogic.BusinessLogicOperation;
import org.norrodor.datalayer.kernel.services.connection.KernelConnectionFactory;

/**
 * Definición del Sistema de la DataLayer. Permite arrancar/detener el sistema y activar/desactivar
 * las variables de SESIÓN en el hilo actual
 */
public class DLSystem {
	private DLConfig _config;
	private Engine _engine;
	private String _uid;
	private boolean _initialized = false;

	/**
	 * Until the application gives its own policy, every operation is authorized.
	 */
	private Security _security = new Security() {
		public boolean isAccessAuthorized(KernelFields kernelFields, BusinessLogicOperation operation) {
			return true;
		}
	};

	public synchronized void startup(DLConfig config) {
		if (config.getDefaultConnectionName() == null) {
			throw new RuntimeException("La configuración no tiene conexión por defecto");
		}
		// Called only for its check, which throws if the default name has no connection. It runs
		// before any field is set, so a failed startup changes nothing.
		config.getConnection(config.getDefaultConnectionName());
		_config = config;
		_engine = new Engine();
		_uid = new java.rmi.server.UID().toString();

		DLSession.getLogger().debug("La DataLayer ha arrancado");

		// The flag is set last, so activation is refused until the config and engine are in place.
		_initialized = true;
	}

	public synchronized void stop() {
		// Closes the factories in the order they were added to the config.
		for (KernelConnectionFactory kernelConnectionFactory : _config.getConnections().values()) {
			kernelConnectionFactory.close();
		}
		_config = null;
		_engine = null;

		DLSession.getLogger().debug("La DataLayer ha sido detenida");

		_initialized = false;
	}

	public void setSecurity(Security security) {
		_security = security;
	}

	/**
	 * Startup must have run first.
	 */
	public void activateSessionInThread() {
		if (!_initialized) {
			throw new RuntimeException("La DataLayer no ha sido arrancada");
		}
		// Each call gives the current thread a new session with its own connections and
		// transaction.
		DLSession.activate(this);
	}

	public void deactivateSessionInThread() {
		DLSession.deactivate();
	}

	DLConfig getConfig() {
		return _config;
	}

	Engine getEngine() {
		return _engine;
	}

	Security getSecurity() {
		return _security;
	}

	String getUID() {
		return _uid;
	}
}
