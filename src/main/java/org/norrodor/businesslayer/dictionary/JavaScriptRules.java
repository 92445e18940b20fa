/*
 * Ordered list of JavaScript rules. addJavaScriptRule appends at the end and getJavaScriptRule
 * reads by zero-based position.
 */
package org.norrodor.businesslayer.dictionary;

import java.util.ArrayList;

public class JavaScriptRules extends ArrayList<JavaScriptRule> {

	public JavaScriptRules() {

	}
	public void addJavaScriptRule(JavaScriptRule javaScriptRule) {
		add(javaScriptRule);
	}
	public JavaScriptRule getJavaScriptRule(int index) {
		return get(index);
	}
}
