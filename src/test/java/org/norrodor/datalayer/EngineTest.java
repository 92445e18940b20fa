/*
 * Checks that the Engine rejects a script that fails to compile.
 */
package org.norrodor.datalayer;

import static org.junit.jupiter.api.Assertions.*;

import java.util.LinkedHashMap;

import org.junit.jupiter.api.Test;

class EngineTest {

	private static String source(Engine engine, String body) {
		LinkedHashMap<String, Class> parameters = new LinkedHashMap<String, Class>();
		parameters.put("fields", Object.class);
		parameters.put("Price", Integer.class);
		// The source consists of the header for the function "rule" with its two parameters, then
		// the body, then the tail.
		return engine.getFunctionHeader("rule", parameters) + "\n" + body + "\n" + engine.getFunctionTail("validate");
	}

	@Test
	void syntaxErrorThrows() {
		Engine engine = new Engine();
		// The comparison has no right-hand operand, so compile must throw.
		assertThrows(RuntimeException.class, () -> engine.compile(source(engine, "return Price >= ;"), "rule"));
	}
}
