package org.norrodor.datalayer;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Motor de JavaScript (Rhino) para las reglas. Cada función compilada tiene su propio ámbito, que
 * hereda de un ámbito compartido y sellado con los objetos estándar.
 */
public class Engine {
	private static final ScriptableObject _sharedScope = createSharedScope();

	public Engine() {
	}

	/**
	 * Cabecera "function NAME(p1, p2, ...) {" con los parámetros en el orden del mapa. Las clases
	 * son solo informativas.
	 */
	public String getFunctionHeader(String functionName, LinkedHashMap<String, Class> formalParameters) {
		StringBuilder sb = new StringBuilder();
		sb.append("function ").append(functionName).append("(");
		Iterator<String> it = formalParameters.keySet().iterator();
		while (it.hasNext()) {
			sb.append(it.next());
			if (it.hasNext())
				sb.append(", ");
		}
		sb.append(") {");
		return sb.toString();
	}

	/**
	 * Cierre de la función, sea cual sea su tipo.
	 */
	public String getFunctionTail(String functionKind) {
		return "}";
	}

	/**
	 * Compila sourceCode en un ámbito propio y devuelve la función functionName que define.
	 */
	public Function compile(String sourceCode, String functionName) {
		Context cx = enterContext();
		try {
			Scriptable scope = cx.newObject(_sharedScope);
			scope.setPrototype(_sharedScope);
			scope.setParentScope(null);

			try {
				cx.evaluateString(scope, sourceCode, functionName, 1, null);
			} catch (RuntimeException ex) {
				throw new RuntimeException("Error al compilar la función " + functionName + ":" + ex.getMessage(), ex);
			}

			Object function = scope.get(functionName, scope);
			if (!(function instanceof org.mozilla.javascript.Function))
				throw new RuntimeException("El código no define la función " + functionName);

			return new Function(scope, (org.mozilla.javascript.Function) function);
		} finally {
			Context.exit();
		}
	}

	/**
	 * Entra en un Context de Rhino en modo interpretado (optimización -1) y con ES6. Quien lo llame
	 * debe hacer Context.exit().
	 */
	static Context enterContext() {
		Context cx = Context.enter();
		cx.setInterpretedMode(true);
		cx.setLanguageVersion(Context.VERSION_ES6);
		return cx;
	}

	private static ScriptableObject createSharedScope() {
		Context cx = enterContext();
		try {
			return cx.initStandardObjects(null, true);
		} finally {
			Context.exit();
		}
	}
}
