/*
 * Registry of named connections built on HashMap; adding under an existing name replaces the old
 * entry, and looking up an unknown name throws instead of returning null.
 */
package org.norrodor.businesslayer.kernel.services.connection;

import java.util.HashMap;

public class KernelBusinessConnections extends HashMap<String, KernelBusinessConnection> {
	public void addKernelBusinessConnection(String name, KernelBusinessConnection kernelBusinessConnection) {
		put(name,kernelBusinessConnection); 
	}
	public KernelBusinessConnection getKernelBusinessConnection(String name) {
		KernelBusinessConnection kernelBusinessConnection = get(name);
		if (kernelBusinessConnection==null){
			throw new RuntimeException("En la Business Layer, no existe la conexi\u00f3n:"+name);
		}
		return kernelBusinessConnection;
	}
}
