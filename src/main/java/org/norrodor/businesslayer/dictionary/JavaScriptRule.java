/*
 * Plain holder for one rule backed by a Function. It holds a description, a user message, a
 * severity, one flag per operation named in the setters (new, read, insert, update, delete), a
 * client-execution flag, a disabled flag and its position in a JavaScriptRules list.
 * DefTable.append rewrites that position when it appends rules from another table.
 */
package org.norrodor.businesslayer.dictionary;

import org.norrodor.datalayer.Function;

public class JavaScriptRule {
	private String _description;
	private Function _function;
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
	/**
	 * Explicitly false. The validate flags and disabled also start false as boolean defaults.
	 */
	private boolean _executeInClient=false;
	/**
	 * Position of the rule in its list. DefTable.append sets it to the list size just before
	 * adding, so appended rules continue the numbering.
	 */
	private int _ruleIndex;
	private boolean disabled;

	public JavaScriptRule() {
		
	}

	public int getRuleIndex() {
		return _ruleIndex;
	}

	public void setRuleIndex(int ruleIndex) {
		_ruleIndex = ruleIndex;
	}

	public void setDescription(String description) {
		_description=description;
	}
	public String getDescription() {
		return _description;
	}

	public void setFunction(Function function) {
		_function=function;
	}
	public Function getFunction() {
		return _function;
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

	public void setSeverity(Severity severity) {
		_severity=severity;
	}
	public Severity getSeverity() {
		return _severity;
	}
	public boolean isExecuteInClient() {
		return _executeInClient;
	}
	public void setExecuteInClient(boolean executeInClient) {
		_executeInClient = executeInClient;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

}
