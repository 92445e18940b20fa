package org.norrodor.datalayer;

import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * Función JavaScript compilada por Engine.
 */
public class Function {
	private Scriptable _scope;
	private org.mozilla.javascript.Function _function;

	Function(Scriptable scope, org.mozilla.javascript.Function function) {
		_scope = scope;
		_function = function;
	}

	/**
	 * Ejecuta la función con los argumentos y devuelve un valor Java: Boolean, String, Double (los
	 * números), el objeto Java envuelto, o null para undefined y null.
	 */
	public Object execute(List<Object> arguments) {
		Context cx = Engine.enterContext();
		try {
			Object[] args = new Object[arguments.size()];
			for (int i = 0; i < args.length; i++) {
				args[i] = Context.javaToJS(arguments.get(i), _scope, cx);
			}

			Object result = _function.call(cx, _scope, _scope, args);

			if (result == null || result instanceof Undefined)
				return null;
			if (result instanceof Wrapper)
				return ((Wrapper) result).unwrap();
			if (result instanceof Boolean)
				return result;
			if (result instanceof CharSequence)
				return result.toString();
			if (result instanceof Number)
				return ((Number) result).doubleValue();
			return Context.jsToJava(result, Object.class);
		} finally {
			Context.exit();
		}
	}
}
