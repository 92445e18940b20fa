/*
 * Checks how Messages tracks its highest level, how it judges success and how it rejects messages
 * at forbidden levels.
 */
package org.norrodor.datalayer;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MessagesTest {

	@Test
	void successAndMaxLevel() {
		Messages messages = new Messages();
		assertNull(messages.getMaxLevel());
		messages.addMessage("info", MessageLevel.INFO);
		// With only INFO the result is success; the flag passed to isSuccess decides whether
		// warnings still count as success.
		assertTrue(messages.isSuccess(false));
		messages.addMessage("aviso", MessageLevel.WARNING);
		assertEquals(MessageLevel.WARNING, messages.getMaxLevel());
		assertFalse(messages.isSuccess(false));
		assertTrue(messages.isSuccess(true));
		// addMessage without a level records an ERROR.
		messages.addMessage("error");
		assertEquals(MessageLevel.ERROR, messages.getMaxLevel());
		assertFalse(messages.isSuccess(true));
	}

	@Test
	void forbiddenLevelsThrow() {
		Messages messages = new Messages();
		messages.setForbiddenWarningLevel(true);
		messages.setForbiddenErrorLevel(true);
		messages.addMessage("info", MessageLevel.INFO);
		// Once WARNING and ERROR are forbidden, adding at those levels throws, including when they
		// arrive by merging another Messages.
		assertThrows(RuntimeException.class, () -> messages.addMessage("aviso", MessageLevel.WARNING));
		assertThrows(RuntimeException.class, () -> messages.addMessage("error"));
		Messages other = new Messages();
		other.addMessage("error");
		assertThrows(RuntimeException.class, () -> messages.addMessages(other));
		// Rejected messages are not stored, so only the INFO entry is printed.
		assertEquals("INFO: info", messages.toString());
	}
}
