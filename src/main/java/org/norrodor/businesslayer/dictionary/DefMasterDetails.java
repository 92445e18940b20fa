/*
 * Ordered map of master-detail links keyed by detail table name, all sharing one master table.
 */
package org.norrodor.businesslayer.dictionary;

import java.util.LinkedHashMap;

public class DefMasterDetails extends LinkedHashMap<String, DefMasterDetail> {
	private String _tableNameMaster=null;
	
	public DefMasterDetails() {
		
	}
	
	public void addDefMasterDetail(DefMasterDetail defMasterDetail) {
		// The first link with a non-null master fixes the master name. Later links are compared
		// ignoring case, so ORDERS matches orders, and a mismatch throws before the link is
		// stored.
		if (_tableNameMaster==null) {
			_tableNameMaster=defMasterDetail.getTableNameMaster();
		}
		else {
			if (!_tableNameMaster.equalsIgnoreCase(defMasterDetail.getTableNameMaster())) {
				throw new RuntimeException("Las tablas maestro deben pertencer todas a la misma tabla:"+_tableNameMaster+" "+defMasterDetail.getTableNameMaster());
			}
		}
		put(defMasterDetail.getTableNameDetail(), defMasterDetail);
	}
	public DefMasterDetail getDefMasterDetail(String tableNameDetail) {
		return get(tableNameDetail);
	}
	
}
