package org.norrodor.datalayer;

import java.math.BigDecimal;

/**
 * Tipos de datos de la DataLayer. BL_DefColumn.DataType guarda la posición de la constante, así que
 * el orden de declaración no debe cambiar.
 */
public enum DataType {
	DT_STRING(MetaType.STRING, String.class),
	DT_INT(MetaType.NATURAL, Integer.class),
	DT_LONG(MetaType.NATURAL, Long.class),
	DT_FLOAT(MetaType.REAL, Float.class),
	DT_DOUBLE(MetaType.REAL, Double.class),
	DT_BIGDECIMAL(MetaType.REAL, BigDecimal.class),
	DT_BOOLEAN(MetaType.BOOLEAN, Boolean.class),
	DT_DATE(MetaType.DATE, DLDate.class),
	DT_DATETIME(MetaType.DATE, DLDateTime.class),
	DT_BLOB(MetaType.LOB, Blob.class),
	DT_CLOB(MetaType.LOB, Clob.class);

	private MetaType _metaType;
	private Class _javaType;

	DataType(MetaType metaType, Class javaType) {
		_metaType = metaType;
		_javaType = javaType;
	}

	public MetaType getMetaType() {
		return _metaType;
	}

	/**
	 * Clase Java de los valores de este tipo.
	 */
	public Class toJavaTypeFromDataType() {
		return _javaType;
	}

	/**
	 * Por posición de declaración, de 0 (DT_STRING) a 10 (DT_CLOB).
	 */
	public static DataType toDataTypeFromInt(int intDataType) {
		return DataType.values()[intDataType];
	}
}
