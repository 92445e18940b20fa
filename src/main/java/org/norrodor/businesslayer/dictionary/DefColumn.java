/*
 * Holds one column definition as a mutable bean with no checks in its setters.
 * BusinessDictionaryFactory fills it in two ways: recordSetToBean copies the primitive and String
 * properties by name from a BL_DefColumn row, and explicit setters supply the typed fields it
 * cannot copy.
 */
package org.norrodor.businesslayer.dictionary;

import java.util.List;
import java.util.regex.Pattern;

import org.norrodor.datalayer.DataType;

public class DefColumn {
	private String _tableName;

	private String _columnName;

	/**
	 * Has to match the column's position in its DefColumns; addDefColumn throws otherwise.
	 */
	private int _columnIndex;

	/**
	 * Decoded from the row's integer DataType code; its metatype decides whether min and max
	 * values are read.
	 */
	private DataType _dataType;

	/**
	 * Primitive properties keep false or 0 when the row lacks the column or holds null for it.
	 */
	private boolean _primaryKey;

	private int _length;

	private int _decimals;

	private boolean _virtual;

	private String _defaultValue;
	
	private String _sqlSearch;

	private String _sqlDescription;
	
	private boolean _useBusinessConnection;

	/**
	 * Filled from the row's comma-separated DependColumns string.
	 */
	private List<String> _dependColumns;

	/**
	 * Set by no code here; recordSetToBean never copies it, because it is neither primitive,
	 * String nor Date.
	 */
	private DefFilter _filter;

	/**
	 * Decoded from the row's integer Required code.
	 */
	private Required _required;

	private boolean _forbiddenZero;

	private boolean _forbiddenNegative;

	/**
	 * Decoded from the row's integer ForceCase code.
	 */
	private ForceCase _forceCase;

	private boolean _readOnlyAtInsert;

	private boolean _readOnlyAtUpdate;

	private String _caption;

	private String _comment;

	/**
	 * Set only for NATURAL and REAL data types, after conversion by DLConvert; null otherwise.
	 */
	private Number _maxValue;

	private Number _minValue;

	/**
	 * Compiled at load time from the row's Pattern text; null when the row has none.
	 */
	private Pattern _pattern;

	private boolean _multivalue;

	/**
	 * Plain int like the other primitives, so it stays 0 when the row does not supply it.
	 */
	private int _minMultiplicity;

	private int _maxMultiplicity;

	/**
	 * Strings such as this one are copied from the row and set to null when the row value is null.
	 */
	private String _sqlGetAllMultivalues;

	private String _sqlInsertSingleMultivalue;

	private String _sqlDeleteSingleMultivalue;

	public void setTableName(String tableName) {
		this._tableName = tableName;
	}

	public String getTableName() {
		return _tableName;
	}

	public void setColumnName(String columnName) {
		this._columnName = columnName;
	}

	public String getColumnName() {
		return _columnName;
	}

	/**
	 * Changing this after the column is in a DefColumns does not update that map's position list.
	 */
	public void setColumnIndex(int columnIndex) {
		this._columnIndex = columnIndex;
	}

	public int getColumnIndex() {
		return _columnIndex;
	}

	public void setDataType(DataType dataType) {
		this._dataType = dataType;
	}

	public DataType getDataType() {
		return _dataType;
	}

	public void setPrimaryKey(boolean primaryKey) {
		this._primaryKey = primaryKey;
	}

	public boolean isPrimaryKey() {
		return _primaryKey;
	}

	public void setLength(int length) {
		this._length = length;
	}

	public int getLength() {
		return _length;
	}

	public void setDecimals(int decimals) {
		this._decimals = decimals;
	}

	public int getDecimals() {
		return _decimals;
	}

	public void setVirtual(boolean virtual) {
		this._virtual = virtual;
	}

	public boolean isVirtual() {
		return _virtual;
	}

	public void setDefaultValue(String defaultValue) {
		this._defaultValue = defaultValue;
	}

	public String getDefaultValue() {
		return _defaultValue;
	}
	
	public void setSqlSearch(String sqlSearch) {
		this._sqlSearch = sqlSearch;
	}

	public String getSqlSearch() {
		return _sqlSearch;
	}
	
	public void setSqlDescription(String sqlDescription) {
		this._sqlDescription = sqlDescription;
	}

	public String getSqlDescription() {
		return _sqlDescription;
	}

	public boolean isUseBusinessConnection() {
		return _useBusinessConnection;
	}

	public void setUseBusinessConnection(boolean useBusinessConnection) {
		this._useBusinessConnection = useBusinessConnection;
	}

	public void setDependColumns(List<String> dependColumns) {
		this._dependColumns = dependColumns;
	}

	public List<String> getDependColumns() {
		return _dependColumns;
	}

	public void setFilter(DefFilter filter) {
		this._filter = filter;
	}

	public DefFilter getFilter() {
		return _filter;
	}

	public void setRequired(Required required) {
		this._required = required;
	}

	public Required getRequired() {
		return _required;
	}

	public void setForbiddenZero(boolean forbiddenZero) {
		this._forbiddenZero = forbiddenZero;
	}

	public boolean isForbiddenZero() {
		return _forbiddenZero;
	}

	public void setForbiddenNegative(boolean forbiddenNegative) {
		this._forbiddenNegative = forbiddenNegative;
	}

	public boolean isForbiddenNegative() {
		return _forbiddenNegative;
	}

	public void setForceCase(ForceCase forceCase) {
		this._forceCase = forceCase;
	}

	public ForceCase getForceCase() {
		return _forceCase;
	}

	public void setReadOnlyAtInsert(boolean readOnlyAtInsert) {
		this._readOnlyAtInsert = readOnlyAtInsert;
	}

	public boolean isReadOnlyAtInsert() {
		return _readOnlyAtInsert;
	}

	public void setReadOnlyAtUpdate(boolean readOnlyAtUpdate) {
		this._readOnlyAtUpdate = readOnlyAtUpdate;
	}

	public boolean isReadOnlyAtUpdate() {
		return _readOnlyAtUpdate;
	}

	public void setCaption(String caption) {
		this._caption = caption;
	}

	public String getCaption() {
		return _caption;
	}

	public void setComment(String comment) {
		this._comment = comment;
	}

	public String getComment() {
		return _comment;
	}

	public void setMaxValue(Number maxValue) {
		this._maxValue = maxValue;
	}

	public Number getMaxValue() {
		return _maxValue;
	}

	public void setMinValue(Number minValue) {
		this._minValue = minValue;
	}

	public Number getMinValue() {
		return _minValue;
	}

	public Pattern getPattern() {
		return _pattern;
	}

	public void setPattern(Pattern pattern) {
		this._pattern = pattern;
	}

	public boolean isMultivalue() {
		return _multivalue;
	}

	public void setMultivalue(boolean multivalue) {
		this._multivalue = multivalue;
	}

	public int getMinMultiplicity() {
		return _minMultiplicity;
	}

	public void setMinMultiplicity(int minMultiplicity) {
		this._minMultiplicity = minMultiplicity;
	}

	public int getMaxMultiplicity() {
		return _maxMultiplicity;
	}

	public void setMaxMultiplicity(int maxMultiplicity) {
		this._maxMultiplicity = maxMultiplicity;
	}

	public String getSqlGetAllMultivalues() {
		return _sqlGetAllMultivalues;
	}

	public void setSqlGetAllMultivalues(String sqlGetAllMultivalue) {
		this._sqlGetAllMultivalues = sqlGetAllMultivalue;
	}

	public String getSqlInsertSingleMultivalue() {
		return _sqlInsertSingleMultivalue;
	}

	public void setSqlInsertSingleMultivalue(String sqlInsertSingleMultivalue) {
		this._sqlInsertSingleMultivalue = sqlInsertSingleMultivalue;
	}

	public String getSqlDeleteSingleMultivalue() {
		return _sqlDeleteSingleMultivalue;
	}

	public void setSqlDeleteSingleMultivalue(String sqlDeleteSingleMultivalue) {
		this._sqlDeleteSingleMultivalue = sqlDeleteSingleMultivalue;
	}
}
