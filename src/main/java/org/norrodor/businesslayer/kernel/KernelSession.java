/*
 * Creates KernelRecord objects for a table defined in the session dictionary, in stages that build
 * on one another: a plain record, a record read by primary key, and a read record switched to
 * editing. createNewKernelRecord instead calls newRecord on the plain record. Each stage checks
 * the boolean result of the record call and turns a false into a RuntimeException carrying the
 * record's messages.
 */
package org.norrodor.businesslayer.kernel;

import org.norrodor.businesslayer.BLSession;
import org.norrodor.businesslayer.dictionary.DefColumn;
import org.norrodor.businesslayer.dictionary.DefColumns;
import org.norrodor.businesslayer.dictionary.DefTable;
import org.norrodor.businesslayer.kernel.impl.record.KernelRecordSingle;
import org.norrodor.businesslayer.kernel.services.record.KernelRecord;

/**
 * Contiene funciones a nivel de sesión
 * 
 */
public class KernelSession {

	public KernelRecord createKernelRecord (String tableName) {
		// A name that is null, empty or only whitespace is rejected before the dictionary is
		// consulted.
		if (tableName == null || tableName.trim ().equals ("")) {
			throw new RuntimeException ("El parametro 'tableName' no puede estar vacio");
		}
		// The dictionary definition supplies the table and connection names used to build the
		// record.
		DefTable defTable =  BLSession.getDictionary ().getDefTables ().getDefTable (tableName);
		return new KernelRecordSingle (defTable.getTableName(),defTable.getConnectionName(),true);
	}

	public KernelRecord createNewKernelRecord (String tableName) {
		KernelRecord kernelRecord = createKernelRecord (tableName);
		if (!kernelRecord.newRecord ()) {
			throw new RuntimeException ("No se ha podido leer el Record:" + kernelRecord.getMessages ());
		}
		return kernelRecord;
	}

	public KernelRecord createReadKernelRecord (String tableName, Object... primaryKeys) {

		KernelRecord kernelRecord = createKernelRecord (tableName);
		DefTable defTable = BLSession.getDictionary ().getDefTables ().getDefTable (tableName);
		DefColumns defColumns = defTable.getDefColumns ();

		// Key values are matched to key columns by position, in the order the columns appear in
		// the dictionary definition. With key columns A and B and the argument list (1), A
		// receives 1 and the loop then throws on B; arguments beyond the number of key columns are
		// ignored.
		int numPK = 0;

		for (int i = 0; i < defColumns.size (); i++) {
			DefColumn defColumn = defColumns.getDefColumn (i);
			if (defColumn.isPrimaryKey ()) {

				if (numPK >= primaryKeys.length) {
					throw new RuntimeException ("No existe la clave primaria de " + tableName + " " + defColumn.getColumnName ());
				}

				kernelRecord.getKernelFields ().setValue (defColumn.getColumnName (),primaryKeys[numPK]);

				numPK++;
			}
		}

		// The read runs only after every key column has received a value.
		if (!kernelRecord.read ()) {
			throw new RuntimeException ("No se ha podido leer el Record:" + kernelRecord.getMessages ());
		}
		return kernelRecord;
	}
	
	
	/**
	 * Builds on createReadKernelRecord, so it inherits its key checks and read failure, then
	 * additionally requires edit to succeed.
	 */
	public KernelRecord createReadEditKernelRecord (String tableName, Object... primaryKeys) {
		
		KernelRecord kernelRecord = createReadKernelRecord(tableName, primaryKeys);
		
		if (!kernelRecord.edit ()) {
			throw new RuntimeException ("No se ha podido editar el Record:" + kernelRecord.getMessages ());
		}
		
		return kernelRecord;

	}

}
