package org.norrodor.datalayer;

import org.norrodor.datalayer.kernel.services.connection.KernelPageableRecordSet;

/**
 * Un RecordSet que se recorre por páginas: next avanza dentro de la página actual, la 0 al
 * principio, y setPage lleva a otra página (de 0 a getPageCount()-1).
 */
public class PageableRecordSet extends RecordSet {

	public PageableRecordSet(KernelPageableRecordSet kernelPageableRecordSet) {
		super(kernelPageableRecordSet);
	}

	public int getPageCount() {
		return ((KernelPageableRecordSet) _kernelRecordSet).getPageCount();
	}

	public void setPage(int page) {
		((KernelPageableRecordSet) _kernelRecordSet).setPage(page);
	}
}
