package org.norrodor.businesslayer.dictionary.manager;

import java.util.ArrayList;

/**
 * Gestiona una lista de conflictos entre el diccionario y las tablas de la base de datos
 * 
 */
public class Conflicts extends ArrayList<Conflict> {

	/**
	 * Same as add. Duplicates and nulls are kept, as ArrayList allows.
	 */
	public void addConclict (Conflict conflict) {
		this.add (conflict);
	}

	Conflict getConflict (int i) {
		return this.get (i);
	}

}
