package org.norrodor.datalayer.kernel.services.connection;

/**
 * Entrega las KernelConnection de un origen de datos.
 */
public interface KernelConnectionFactory {
	KernelConnection getKernelConnection();
	void freeKernelConnection(KernelConnection kernelConnection);
	void close();
}
