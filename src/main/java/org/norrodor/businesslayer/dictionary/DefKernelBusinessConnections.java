/*
 * Ordered map of connection entries keyed by name, with a default connection name stored apart and
 * never checked against the keys.
 */
package org.norrodor.businesslayer.dictionary;

import java.util.LinkedHashMap;

public class DefKernelBusinessConnections extends LinkedHashMap<String, DefKernelBusinessConnection> {
	private String _defaultConnectionName;

	public DefKernelBusinessConnections() {
	}

	public String getDefaultConnectionName() {
		return _defaultConnectionName;
	}

	public void setDefaultConnectionName(String defaultConnectionName) {
		_defaultConnectionName = defaultConnectionName;
	}

	public DefKernelBusinessConnection getDefKernelBusinessConnection(String connectionName) {
		return get(connectionName);
	}

	/**
	 * Keys by getName(). A repeated name replaces the earlier entry, which keeps its original
	 * place in iteration order.
	 */
	public void addDefKernelBusinessConnection(DefKernelBusinessConnection defKernelBusinessConnection) {
		put(defKernelBusinessConnection.getName(), defKernelBusinessConnection);
	}

}
