/*
 * Describes one mismatch between the dictionary metadata and the actual database tables, and can
 * both render a Spanish message for it and try to resolve it. Instances are normally built through
 * the static factories, each of which fixes the ConflictType and fills only the name and type
 * slots that type needs, leaving the rest null. getMessage and solve both switch on the same type
 * and read only the slots the matching factory fills, so the factories and these two switches have
 * to be changed together. solve reaches the dictionary through the static BLSession accessor and
 * hands the actual work to BusinessDictionaryManager.
 */
package org.norrodor.businesslayer.dictionary.manager;

import org.norrodor.businesslayer.BLSession;
import org.norrodor.datalayer.DataType;

/**
 * Representa un conflicto entre el diccionario (metadatos) y las tablas de la
 * base de datos
 * 
 */
public class Conflict {

	/**
	 * Selects which message getMessage builds and which action solve runs; a null value makes both
	 * switches throw NullPointerException before any case is reached.
	 */
	private ConflictType	conflictType				= null;

	/**
	 * Dictionary-side values. Every factory copies the connection, table and column names it
	 * receives into both this group and the database group, so the two groups differ only in the
	 * data types of a DIFFERENT_TYPES_IN_COLUMN conflict.
	 */
	private String			dictionaryConnectionName	= null;
	private String			dictionaryTableName			= null;
	private String			dictionaryColumnName		= null;
	private DataType		dictionaryDataType			= null;

	/**
	 * Database-side values; only the DIFFERENT_TYPES_IN_COLUMN factory stores a type here that can
	 * differ from the dictionary type.
	 */
	private String			dataBaseConnectionName		= null;
	private String			dataBaseTableName			= null;
	private String			dataBaseColumnName			= null;
	private DataType		dataBaseDataType			= null;

	/**
	 * Stores every argument as given, with no null checks; the static factories are the usual way
	 * in because they choose the right combination of filled and null slots for each type.
	 */
	public Conflict (ConflictType conflictType, String dictionaryConnectionName, String dictionaryTableName, String dictionaryColumnName,
					DataType dictionaryDataType, String dataBaseConnectionName, String dataBaseTableName, String dataBaseColumnName,
					DataType dataBaseDataType) {
		super ();
		this.conflictType = conflictType;

		this.dictionaryConnectionName = dictionaryConnectionName;
		this.dictionaryTableName = dictionaryTableName;
		this.dictionaryColumnName = dictionaryColumnName;
		this.dictionaryDataType = dictionaryDataType;

		this.dataBaseConnectionName = dataBaseConnectionName;
		this.dataBaseTableName = dataBaseTableName;
		this.dataBaseColumnName = dataBaseColumnName;
		this.dataBaseDataType = dataBaseDataType;
	}

	/**
	 * Builds the Spanish text by string concatenation from the slots the current type needs, so a
	 * slot left null shows up as the word null.
	 */
	public String getMessage () {
		String message;
		switch (conflictType) {
			case NOT_EXISTS_TABLE_IN_DB:
				message = "La tabla '" + dictionaryTableName + "' no existe en la base de datos de la conexión '" + dictionaryConnectionName + "'";
				break;

			case NOT_EXISTS_TABLE_IN_DICTIONARY:
				message = "La tabla '" + dataBaseTableName + "' de la conexión '" + dataBaseConnectionName + "' no existe en el diccionario";
				break;
			case NOT_EXISTS_COLUMN_IN_DB:
				message = "En la tabla '" + dictionaryTableName + "' no existe la columna '" + dictionaryColumnName + "' en la base de datos";
				break;

			case NOT_EXISTS_COLUMN_IN_DICTIONARY:
				message = "En la tabla '" + dataBaseTableName + "' no existe la columna '" + dataBaseColumnName + "' en el diccionario";
				break;

			// For table CLIENTE and column NOMBRE this yields "La columna 'CLIENTE.NOMBRE' tiene
			// el tipo '...'", with each DataType shown through its string form.
			case DIFFERENT_TYPES_IN_COLUMN:
				message = "La columna '" + dictionaryTableName + "." + dictionaryColumnName + "' tiene el tipo '" + dictionaryDataType +
									"' en el diccionario y el tipo '" + dataBaseDataType + "' en la base de datos";
				break;

			// Uses only the database connection name, the single slot the schema factory fills
			// besides its dictionary copy.
			case NOT_EXISTS_SCHEMA_INFORMATION:
				message = "No existe información sobre la conexión " + dataBaseConnectionName;
				break;
			// Reached only if ConflictType gains a constant this switch does not list; solve keeps
			// the same guard.
			default:
				throw new RuntimeException("El tipo de conflicto es desconocido:" + conflictType);
		}

		return message;
	}

	public String getDictionaryConnectionName () {
		return dictionaryConnectionName;
	}

	public void setDictionaryConnectionName (String dictionaryConnectionName) {
		this.dictionaryConnectionName = dictionaryConnectionName;
	}

	public String getDictionaryTableName () {
		return dictionaryTableName;
	}

	public void setDictionaryTableName (String dictionaryTableName) {
		this.dictionaryTableName = dictionaryTableName;
	}

	public String getDictionaryColumnName () {
		return dictionaryColumnName;
	}

	public void setDictionaryColumnName (String dictionaryColumnName) {
		this.dictionaryColumnName = dictionaryColumnName;
	}

	public DataType getDictionaryDataType () {
		return dictionaryDataType;
	}

	public void setDictionaryDataType (DataType dictionaryDataType) {
		this.dictionaryDataType = dictionaryDataType;
	}

	public String getDataBaseConnectionName () {
		return dataBaseConnectionName;
	}

	public void setDataBaseConnectionName (String dataBaseConnectionName) {
		this.dataBaseConnectionName = dataBaseConnectionName;
	}

	public String getDataBaseTableName () {
		return dataBaseTableName;
	}

	public void setDataBaseTableName (String dataBaseTableName) {
		this.dataBaseTableName = dataBaseTableName;
	}

	public String getDataBaseColumnName () {
		return dataBaseColumnName;
	}

	public void setDataBaseColumnName (String dataBaseColumnName) {
		this.dataBaseColumnName = dataBaseColumnName;
	}

	public DataType getDataBaseDataType () {
		return dataBaseDataType;
	}

	public void setDataBaseDataType (DataType dataBaseDataType) {
		this.dataBaseDataType = dataBaseDataType;
	}

	public ConflictType getConflictType () {
		return conflictType;
	}

	public void setConflictType (ConflictType conflictType) {
		this.conflictType = conflictType;
	}

	/**
	 * Applies the repair matching the type by delegating to BusinessDictionaryManager; the table
	 * and column definitions needed for database-side repairs are looked up by name in the session
	 * dictionary when solve runs, not stored in the conflict.
	 */
	public void solve () {
		switch (conflictType) {
			case NOT_EXISTS_COLUMN_IN_DB:
				BusinessDictionaryManager.addMySQLColumnFromDictionary (BLSession.getDictionary ().getDefTables ().getDefTable (dictionaryTableName)
								.getDefColumns ().getDefColumn (dictionaryColumnName));
				break;
			case NOT_EXISTS_COLUMN_IN_DICTIONARY:
				BusinessDictionaryManager.generateDictionaryColumn (dataBaseTableName, dataBaseColumnName);
				break;
			// Passes only the dictionary table and column names; the two stored data types are not
			// handed to the update call.
			case DIFFERENT_TYPES_IN_COLUMN:
				BusinessDictionaryManager.updateDictionaryColumn (dictionaryTableName, dictionaryColumnName);
				break;
			case NOT_EXISTS_TABLE_IN_DB:
				BusinessDictionaryManager.createMySQLTableFromDictionary (BLSession.getDictionary ().getDefTables ().getDefTable (dictionaryTableName));
				break;
			case NOT_EXISTS_TABLE_IN_DICTIONARY:
				BusinessDictionaryManager.generateDictionaryTable (dataBaseConnectionName, dataBaseTableName);
				break;
			// No repair is attempted for a connection lacking schema information; solve simply
			// returns.
			case NOT_EXISTS_SCHEMA_INFORMATION:
				break;
			default:
				throw new RuntimeException("El tipo de conflicto es desconocido:" + conflictType);
		}
	}

	/**
	 * The connection and table names go into both groups; column and type slots stay null.
	 */
	public static Conflict createConclictNotExistsTableInDb (String dictionaryConnectionName, String dictionaryTableName) {
		return new Conflict (ConflictType.NOT_EXISTS_TABLE_IN_DB, dictionaryConnectionName, dictionaryTableName, null, null,
						dictionaryConnectionName, dictionaryTableName, null, null);
	}

	public static Conflict createConclictNotExistsTableInDictionary (String dataBaseConnectionName, String dataBaseTableName) {
		return new Conflict (ConflictType.NOT_EXISTS_TABLE_IN_DICTIONARY, dataBaseConnectionName, dataBaseTableName, null, null,
						dataBaseConnectionName, dataBaseTableName, null, null);
	}

	/**
	 * Column conflicts carry no connection name, so both connection slots stay null.
	 */
	public static Conflict createConclictNotExistsColumnInDb (String dictionaryTableName, String dictionaryColumnName) {
		return new Conflict (ConflictType.NOT_EXISTS_COLUMN_IN_DB, null, dictionaryTableName, dictionaryColumnName, null, null,
						dictionaryTableName, dictionaryColumnName, null);
	}

	public static Conflict createConclictNotExistsColumnInDictionary (String dataBaseTableName, String dataBaseColumnName) {
		return new Conflict (ConflictType.NOT_EXISTS_COLUMN_IN_DICTIONARY, null, dataBaseTableName, dataBaseColumnName, null, null,
						dataBaseTableName, dataBaseColumnName, null);
	}

	/**
	 * The only factory that sets data types: the dictionary type and the database type go into
	 * their own groups while table and column names are shared.
	 */
	public static Conflict createConclictDifferentTypesInColumn (String dictionaryTableName, String dictionaryColumnName, DataType dictionaryDataType, DataType dataBaseDataType) {
		return new Conflict (ConflictType.DIFFERENT_TYPES_IN_COLUMN, null, dictionaryTableName, dictionaryColumnName,
						dictionaryDataType, null, dictionaryTableName, dictionaryColumnName, dataBaseDataType);
	}

	/**
	 * Only the connection name is set, which is all getMessage uses for this type.
	 */
	public static Conflict createConclictNotExistsSchemaInformation (String dataBaseConnectionName) {
		return new Conflict (ConflictType.NOT_EXISTS_SCHEMA_INFORMATION, dataBaseConnectionName, null, null, null,
						dataBaseConnectionName, null, null, null);
	}

}
