package org.norrodor.datalayer;

/**
 * Un mensaje para el usuario con su nivel.
 */
public class Message {
	private String _text;
	private MessageLevel _level;

	public Message(String text, MessageLevel level) {
		_text = text;
		_level = level;
	}

	public String getText() {
		return _text;
	}

	public MessageLevel getLevel() {
		return _level;
	}

	@Override
	public String toString() {
		return _level + ": " + _text;
	}
}
