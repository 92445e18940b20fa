package org.norrodor.datalayer;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.LinkedHashMap;

import org.junit.jupiter.api.Test;

class EngineTest {

	private static String source(Engine engine, String body) {
		LinkedHashMap<String, Class> parameters = new LinkedHashMap<String, Class>();
		parameters.put("fields", Object.class);
		parameters.put("Price", Integer.class);
		return engine.getFunctionHeader("rule", parameters) + "\n" + body + "\n" + engine.getFunctionTail("validate");
	}

	@Test
	void ruleReturnsBoolean() {
		Engine engine = new Engine();
		Function function = engine.compile(source(engine, "return Price >= 0;"), "rule");
		assertEquals(Boolean.TRUE, function.execute(Arrays.asList(new Object(), 5)));
		assertEquals(Boolean.FALSE, function.execute(Arrays.asList(new Object(), -1)));
	}

	@Test
	void syntaxErrorThrows() {
		Engine engine = new Engine();
		assertThrows(RuntimeException.class, () -> engine.compile(source(engine, "return Price >= ;"), "rule"));
	}
}
