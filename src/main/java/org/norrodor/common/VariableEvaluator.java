package org.norrodor.common;

/**
 * Da el valor de las variables ${nombre} de una expresión para MiscUtil.evaluateExpression.
 * El contexto es un objeto libre que la subclase puede leer con getContext().
 */
public abstract class VariableEvaluator {

  private Object _context;

  public VariableEvaluator() {
    this(null);
  }

  public VariableEvaluator(Object context) {
    _context = context;
  }

  public Object getContext() {
    return _context;
  }

  /**
   * Valor de la variable como texto; null se sustituye por "".
   */
  public abstract String getVariableValue(String variableName);
}
