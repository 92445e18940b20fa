package org.norrodor.common;

/**
 * Conversiones entre tipos básicos.
 */
public class Convert {

  private Convert() {
    // no hace falta
  }

  /**
   * Obtiene un boolean de un Boolean, de un Number (distinto de 0 es true) o de un String ("true"
   * sin importar mayúsculas, o "1", es true). Un null o cualquier otra cosa da false.
   */
  public static boolean getBooleanFromObject(Object value) {
    if (value == null)
      return false;
    if (value instanceof Boolean)
      return ((Boolean) value).booleanValue();
    if (value instanceof Number)
      return ((Number) value).doubleValue() != 0;
    if (value instanceof String) {
      String s = ((String) value).trim();
      return s.equalsIgnoreCase("true") || s.equals("1");
    }
    return false;
  }
}
