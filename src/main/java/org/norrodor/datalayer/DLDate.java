package org.norrodor.datalayer;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Fecha sin hora: el constructor deja la hora a 00:00:00.000 en la zona horaria por defecto.
 */
public class DLDate extends Date {

	public DLDate(Date date) {
		super(truncate(date.getTime()));
	}

	private static long truncate(long time) {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(time);
		gc.set(Calendar.HOUR_OF_DAY, 0);
		gc.set(Calendar.MINUTE, 0);
		gc.set(Calendar.SECOND, 0);
		gc.set(Calendar.MILLISECOND, 0);
		return gc.getTimeInMillis();
	}
}
