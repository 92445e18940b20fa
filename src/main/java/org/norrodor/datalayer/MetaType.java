package org.norrodor.datalayer;

/**
 * Familia a la que pertenece cada DataType.
 */
public enum MetaType {
	STRING,
	NATURAL,
	REAL,
	BOOLEAN,
	DATE,
	LOB
}
