package org.norrodor.datalayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Mensajes acumulados de una operación, en el orden en que se añadieron.
 */
public class Messages implements Iterable<Message> {
	private List<Message> _messages = new ArrayList<Message>();
	// Mientras estén activos, añadir un mensaje de ese nivel lanza una excepción.
	private boolean _forbiddenWarningLevel = false;
	private boolean _forbiddenErrorLevel = false;

	/**
	 * Añade un mensaje de nivel ERROR.
	 */
	public void addMessage(String text) {
		addMessage(text, MessageLevel.ERROR);
	}

	public void addMessage(String text, MessageLevel level) {
		if (level == MessageLevel.WARNING && _forbiddenWarningLevel)
			throw new RuntimeException("No se permite añadir mensajes de nivel WARNING:" + text);
		if (level == MessageLevel.ERROR && _forbiddenErrorLevel)
			throw new RuntimeException("No se permite añadir mensajes de nivel ERROR:" + text);
		_messages.add(new Message(text, level));
	}

	/**
	 * Añade todos los mensajes de other, con las mismas comprobaciones que addMessage.
	 */
	public void addMessages(Messages other) {
		for (Message message : other) {
			addMessage(message.getText(), message.getLevel());
		}
	}

	public void clear() {
		_messages.clear();
	}

	/**
	 * Nivel más grave de los mensajes, o null si no hay ninguno.
	 */
	public MessageLevel getMaxLevel() {
		MessageLevel maxLevel = null;
		for (Message message : _messages) {
			if (maxLevel == null || message.getLevel().compareTo(maxLevel) > 0)
				maxLevel = message.getLevel();
		}
		return maxLevel;
	}

	/**
	 * true si no hay ningún ERROR, y tampoco ningún WARNING salvo que allowWarnings.
	 */
	public boolean isSuccess(boolean allowWarnings) {
		MessageLevel maxLevel = getMaxLevel();
		if (maxLevel == MessageLevel.ERROR)
			return false;
		if (maxLevel == MessageLevel.WARNING)
			return allowWarnings;
		return true;
	}

	public boolean isForbiddenWarningLevel() {
		return _forbiddenWarningLevel;
	}

	public void setForbiddenWarningLevel(boolean forbiddenWarningLevel) {
		_forbiddenWarningLevel = forbiddenWarningLevel;
	}

	public boolean isForbiddenErrorLevel() {
		return _forbiddenErrorLevel;
	}

	public void setForbiddenErrorLevel(boolean forbiddenErrorLevel) {
		_forbiddenErrorLevel = forbiddenErrorLevel;
	}

	@Override
	public Iterator<Message> iterator() {
		return _messages.iterator();
	}

	/**
	 * Un mensaje por línea.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Message message : _messages) {
			if (sb.length() > 0)
				sb.append("\n");
			sb.append(message);
		}
		return sb.toString();
	}
}
