/*
 * Ordered list of SQL rules. addSQLRule appends and getSQLRule reads by zero-based position.
 */
package org.norrodor.businesslayer.dictionary;

import java.util.ArrayList;

public class SQLRules extends ArrayList<SQLRule> {

	public SQLRules() {

	}
	public void addSQLRule(SQLRule sqlRule) {
		add(sqlRule);
	}
	public SQLRule getSQLRule(int index) {
		return get(index);
	}
}
