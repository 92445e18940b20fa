package org.norrodor.common;

import java.util.Collection;

/**
 * Utilidades de String.
 */
public class StringUtil {

  private StringUtil() {
    // no hace falta
  }

  /**
   * Convierte un objeto a String. Un null da "".
   */
  public static String cnvString(Object value) {
    if (value == null)
      return "";
    return value.toString();
  }

  /**
   * Añade a la colección cada trozo de 'text' separado por 'separator' (literal, no es una
   * expresión regular), quitando espacios y saltando los trozos vacíos. Un texto null no añade nada.
   * Ejemplo: " a, ,b " con "," añade "a" y "b".
   */
  public static void getCollectionFromTrimString(Collection<String> collection, String text, String separator) {
    if (separator == null || separator.length() == 0)
      throw new RuntimeException("El parámetro 'separator' no puede ser null ni vacío");
    if (text == null)
      return;

    int start = 0;
    while (start <= text.length()) {
      int end = text.indexOf(separator, start);
      if (end == -1)
        end = text.length();
      String piece = text.substring(start, end).trim();
      if (piece.length() != 0)
        collection.add(piece);
      start = end + separator.length();
    }
  }
}
