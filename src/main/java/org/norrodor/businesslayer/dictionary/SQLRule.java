/*
 * Plain holder for one rule given as SQL select text. It holds whether it uses the business
 * connection, the columns it depends on, a user message, a severity, one flag per operation named
 * in the setters (new, read, insert, update, delete), a table name, a disabled flag and its
 * position in an SQLRules list. DefTable.append renumbers that position when appending rules from
 * another table.
 */
package org.norrodor.businesslayer.dictionary;

import java.util.List;

public class SQLRule {
	private String _sqlSelect;
	private boolean _useBusinessConnection;
	/**
	 * The setter keeps the caller's list itself, so later changes to that list show through here.
	 */
	private List<String> _dependColumns;
	private String _userMessage;
	private boolean _validateInNew;
	private boolean _validateInRead;
	private boolean _validateInInsert;
	private boolean _validateInUpdate;
	private boolean _validateInDelete;
	/**
	 * Has no default and stays null until set.
	 */
	private Severity _severity;
	private String _tableName;
	/**
	 * Zero-based position in the owning list, set by DefTable.append to the list size before the
	 * rule is added.
	 */
	private int _ruleIndex;
	/**
	 * Starts false explicitly, the same value a boolean field would get by default.
	 */
	private boolean disabled=false;
	
	public SQLRule() {

	}
	
	public String getTableName() {
		return _tableName;
	}

	public void setTableName(String tableName) {
		_tableName = tableName;
	}

	public int getRuleIndex() {
		return _ruleIndex;
	}

	public void setRuleIndex(int ruleIndex) {
		_ruleIndex = ruleIndex;
	}

	public void setDependColumns(List<String> dependColumns) {
		_dependColumns=dependColumns;
	}
	public List<String> getDependColumns() {
		return _dependColumns;
	}

	public void setSQLSelect(String sqlSelect) {
		_sqlSelect=sqlSelect;
	}
	public String getSQLSelect() {
		return _sqlSelect;
	}

	public boolean isUseBusinessConnection() {
		return _useBusinessConnection;
	}

	public void setUseBusinessConnection(boolean useBusinessConnection) {
		_useBusinessConnection = useBusinessConnection;
	}

	public void setUserMessage(String userMessage) {
		_userMessage=userMessage;
	}
	public String getUserMessage() {
		return _userMessage;
	}

	public void setValidateInInsert(boolean validateInInsert) {
		_validateInInsert=validateInInsert;
	}
	public boolean isValidateInInsert() {
		return _validateInInsert;
	}

	public void setValidateInUpdate(boolean validateInUpdate) {
		_validateInUpdate=validateInUpdate;
	}
	public boolean isValidateInUpdate() {
		return _validateInUpdate;
	}

	public void setValidateInDelete(boolean validateInDelete) {
		_validateInDelete=validateInDelete;
	}
	public boolean isValidateInDelete() {
		return _validateInDelete;
	}

	public void setValidateInNew(boolean validateInNew) {
		_validateInNew=validateInNew;
	}
	public boolean isValidateInNew() {
		return _validateInNew;
	}

	public void setValidateInRead(boolean validateInRead) {
		_validateInRead=validateInRead;
	}
	public boolean isValidateInRead() {
		return _validateInRead;
	}

	public Severity getSeverity() {
		return _severity;
	}

	public void setSeverity(Severity severity) {
		_severity = severity;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

}
