package org.norrodor.common;

import java.util.List;

/**
 * Utilidades varias.
 */
public class MiscUtil {

  private MiscUtil() {
    // no hace falta
  }

  /**
   * equals que admite null: dos null son iguales.
   */
  public static boolean isEqualObject(Object a, Object b) {
    if (a == null)
      return b == null;
    return a.equals(b);
  }

  /**
   * Compara dos listas con equals. Añade a 'onlyInList' los elementos de 'list' que no están en
   * 'originalList', a 'onlyInOriginal' los de 'originalList' que no están en 'list' y a 'inBoth' los
   * de 'list' que están en las dos.
   */
  public static void compareLists(List list, List originalList, List onlyInList, List onlyInOriginal, List inBoth) {
    for (int i = 0; i < list.size(); i++) {
      Object element = list.get(i);
      if (originalList.contains(element))
        inBoth.add(element);
      else
        onlyInList.add(element);
    }
    for (int i = 0; i < originalList.size(); i++) {
      Object element = originalList.get(i);
      if (!list.contains(element))
        onlyInOriginal.add(element);
    }
  }

  /**
   * Sustituye cada ${nombre} de la expresión por evaluator.getVariableValue(nombre); un valor null
   * se sustituye por "". Una expresión null retorna null. Un "${" sin cerrar se deja tal cual.
   * Ejemplo: "Hola ${usuario}" con usuario=Ana da "Hola Ana".
   */
  public static String evaluateExpression(String expression, VariableEvaluator evaluator) {
    if (expression == null)
      return null;

    StringBuilder sb = new StringBuilder();
    int index = 0;
    while (true) {
      int start = expression.indexOf("${", index);
      if (start == -1)
        break;
      int end = expression.indexOf('}', start + 2);
      if (end == -1)
        break;
      sb.append(expression, index, start);
      String value = evaluator.getVariableValue(expression.substring(start + 2, end));
      if (value != null)
        sb.append(value);
      index = end + 1;
    }
    sb.append(expression.substring(index));
    return sb.toString();
  }
}
