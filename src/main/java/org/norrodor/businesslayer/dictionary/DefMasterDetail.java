/*
 * Plain holder for one master-detail link: the master and detail table names, an SQL text and a
 * list of column names. DefMasterDetails groups these by detail table name under a single shared
 * master.
 */
package org.norrodor.businesslayer.dictionary;

import java.util.List;

public class DefMasterDetail {
	private String _tableNameMaster;
	private String _tableNameDetail;
	private String _sql;
	private List<String> _dependColumns;

	public DefMasterDetail() {
	}

	public String getTableNameMaster() {
		return _tableNameMaster;
	}

	public void setTableNameMaster(String tableNameMaster) {
		_tableNameMaster = tableNameMaster;
	}

	public String getTableNameDetail() {
		return _tableNameDetail;
	}

	public void setTableNameDetail(String tableNameDetail) {
		_tableNameDetail = tableNameDetail;
	}

	public String getSql() {
		return _sql;
	}

	public void setSql(String sql) {
		_sql = sql;
	}

	public List<String> getDependColumns() {
		return _dependColumns;
	}

	public void setDependColumns(List<String> dependColumns) {
		_dependColumns = dependColumns;
	}

}
