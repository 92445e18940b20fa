/*
 * Holds text with equality by content and stores null as "", so size() is 0 and equals never
 * compares against null.
 */
package org.norrodor.datalayer;

/**
 * Valor de texto largo de una columna DT_CLOB.
 */
public class Clob {
	private String _text;

	public Clob(String text) {
		_text = text == null ? "" : text;
	}

	public String getText() {
		return _text;
	}

	public int size() {
		return _text.length();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Clob && _text.equals(((Clob) obj)._text);
	}

	@Override
	public int hashCode() {
		return _text.hashCode();
	}
}
