package org.norrodor.datalayer;

import java.util.Date;

/**
 * Fecha con hora, a la precisión del segundo: los milisegundos se descartan.
 */
public class DLDateTime extends Date {

	public DLDateTime() {
		this(new Date());
	}

	public DLDateTime(Date date) {
		this(date.getTime());
	}

	public DLDateTime(long time) {
		super(time - Math.floorMod(time, 1000L));
	}
}
