/*
 * Keeps named connection factories, the default connection name, and named values together with
 * their DataType. Each value is converted to its type when it is stored, and looking up an unknown
 * connection throws instead of returning null.
 */
package org.norrodor.datalayer;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.norrodor.datalayer.kernel.services.connection.KernelConnectionFactory;

/**
 * Configuración de la DataLayer: las conexiones por nombre, cuál es la de por defecto, y valores con
 * su tipo.
 */
public class DLConfig {
	/**
	 * LinkedHashMap keeps the order in which connections were added, and adding a name that
	 * already exists replaces its factory.
	 */
	private Map<String, KernelConnectionFactory> _connections = new LinkedHashMap<String, KernelConnectionFactory>();
	private String _defaultConnectionName;
	private Map<String, Object> _values = new HashMap<String, Object>();
	private Map<String, DataType> _dataTypes = new HashMap<String, DataType>();

	public void addConnection(String name, KernelConnectionFactory kernelConnectionFactory) {
		_connections.put(name, kernelConnectionFactory);
	}

	public KernelConnectionFactory getConnection(String name) {
		KernelConnectionFactory kernelConnectionFactory = _connections.get(name);
		if (kernelConnectionFactory == null) {
			throw new RuntimeException("En la DataLayer, no existe la conexión:" + name);
		}
		return kernelConnectionFactory;
	}

	Map<String, KernelConnectionFactory> getConnections() {
		return _connections;
	}

	public String getDefaultConnectionName() {
		return _defaultConnectionName;
	}

	public void setDefaultConnectionName(String defaultConnectionName) {
		_defaultConnectionName = defaultConnectionName;
	}

	/**
	 * El valor se guarda convertido a su tipo.
	 */
	public void setValue(String name, Object value, DataType dataType) {
		// The conversion runs before either map changes, so a value that fails to convert throws
		// and leaves the previous value and type for that name.
		_values.put(name, DLConvert.getObjectFromLegacyObject(value, dataType));
		_dataTypes.put(name, dataType);
	}

	public Object getValue(String name) {
		return _values.get(name);
	}

	public Object getValue(String name, Object defaultValue) {
		// containsKey tells a stored null apart from a missing name, so a value set to null
		// returns null here, not defaultValue.
		return _values.containsKey(name) ? _values.get(name) : defaultValue;
	}

	public DataType getDataType(String name) {
		return _dataTypes.get(name);
	}
}
