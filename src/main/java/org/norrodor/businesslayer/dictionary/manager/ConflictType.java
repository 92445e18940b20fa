package org.norrodor.businesslayer.dictionary.manager;

/**
 * Representa los distintos tipos conflicto entre la definicion de las tablas (metadatos) y las tablas de la base de datos
 * 
 */
public enum ConflictType {

	NOT_EXISTS_TABLE_IN_DB,
	NOT_EXISTS_TABLE_IN_DICTIONARY,
	NOT_EXISTS_COLUMN_IN_DB,
	NOT_EXISTS_COLUMN_IN_DICTIONARY,
	DIFFERENT_TYPES_IN_COLUMN,
	NOT_EXISTS_SCHEMA_INFORMATION;

	// Muestra en castellano el tipo de conflicto
	public String toString () {
		// A constant with no case here makes toString throw, which also breaks string
		// concatenation of it, including the error texts in Conflict. Enum.valueOf still matches
		// the constant names, not these labels.
		switch (this) {
			case NOT_EXISTS_TABLE_IN_DB:
				return "No existe tabla en DB";
			case NOT_EXISTS_COLUMN_IN_DB:
				return "No existe columna en DB";
			case NOT_EXISTS_TABLE_IN_DICTIONARY:
				return "No existe tabla en diccionario";
			case NOT_EXISTS_COLUMN_IN_DICTIONARY:
				return "No existe columna en diccionario";
			case DIFFERENT_TYPES_IN_COLUMN:
				return "Tipos diferentes en DB y diccionario";
			case NOT_EXISTS_SCHEMA_INFORMATION:
				return "No existe información de la conexión";
			default:
				throw new RuntimeException ("El tipo de conflicto es desconocido:" + this);
		}
	}

}
