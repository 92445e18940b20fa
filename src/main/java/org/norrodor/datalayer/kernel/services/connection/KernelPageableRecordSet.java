package org.norrodor.datalayer.kernel.services.connection;

/**
 * Un KernelRecordSet cuyas filas se recorren por páginas. next recorre solo la página actual, que
 * empieza siendo la 0.
 */
public interface KernelPageableRecordSet extends KernelRecordSet {
	int getPageCount();
	void setPage(int page);
}
