/*
 * Holds per-thread session state in a ThreadLocal and exposes it through static accessors, plus
 * two factories that rely on the business dictionary. BLSystem fills the slot through activate and
 * clears it through deactivate. Every other method reads the slot, so each needs an active session
 * in the calling thread. createRecord builds a Record by reflection from the table's configured
 * class. createValue turns a raw value into the typed value a column expects, applying case
 * forcing and decimal rounding.
 */
package org.norrodor.businesslayer;

import java.lang.reflect.Constructor;
import java.text.DecimalFormat;
import java.text.ParsePosition;

import org.norrodor.businesslayer.dictionary.BusinessDictionary;
import org.norrodor.businesslayer.dictionary.DefColumn;
import org.norrodor.businesslayer.dictionary.DefTable;
import org.norrodor.businesslayer.dictionary.ForceCase;
import org.norrodor.businesslayer.kernel.ThreadSessionState;
import org.norrodor.datalayer.DLConvert;
import org.norrodor.datalayer.DataType;
import org.norrodor.datalayer.MetaType;

/**
 * Esta clase mantiene las variables de Estado y las de Sesión.
 */
public class BLSession {
  /**
   * Private constructor: the class is used only through its static members.
   */
  private BLSession() {
  }

  /**
   * One slot per thread; a thread that never called activate, or that called deactivate, reads
   * null here.
   */
  private static ThreadLocal<ThreadSessionState> _local = new ThreadLocal();

  /**
   * Package-private, so only code in this package, such as BLSystem, can install the state for the
   * current thread.
   */
  static void activate(ThreadSessionState pThreadSessionState) {
    _local.set(pThreadSessionState);
  }

  static void deactivate() {
    // Setting null leaves the slot empty, so later reads in this thread return null.
    _local.set(null);
  }

  /**
   * Returns null when no session is active in this thread. Every accessor below dereferences the
   * result, so in that case they fail with a NullPointerException.
   */
  public static ThreadSessionState privateInternalState() { //No debe ser usado desde fuera de la Business
    return (_local.get());
  }

  public static BusinessDictionary getDictionary() {
    return (privateInternalState().getBusinessDictionary());
  }

  /**
   * Crea una instancia de una clase Record dado su nombre de tabla definido en el diccionario
   */
  public static Record createRecord(String pTableName) {
    //Obtener el FQCN de la clase entidad
    DefTable defTable = privateInternalState().getBusinessDictionary().getDefTables().getDefTable(pTableName);
    // Unknown table names are rejected before any reflection is attempted.
    if (defTable == null)
      throw (new RuntimeException("No existe la tabla en el diccionario:" + pTableName));

    //Obtener la clase
    Class recordClazz;
    try {
      recordClazz = Class.forName(defTable.getRecordFQCN());
    } catch (ClassNotFoundException ex) {
      throw (new RuntimeException("No existe la FQCN '" + defTable.getRecordFQCN() + "' de la tabla '" + pTableName + "'"));
    }

    //Obtener el constructor
    Constructor constructor;
    try {
      // Looks up a public constructor taking exactly one String, and the table name is passed to
      // it, so a Record class must expose that signature.
      constructor = recordClazz.getConstructor(new Class[]{String.class});
    } catch (SecurityException ex) {
      throw (new RuntimeException("De la FQCN '" + defTable.getRecordFQCN() + "' de la tabla '" + pTableName + "' no se tiene permisos para acceder al constructor con parámetro 'String' "));
    } catch (NoSuchMethodException ex) {
      throw (new RuntimeException("En la FQCN '" + defTable.getRecordFQCN() + "' de la tabla '" + pTableName + "' no existe un constructor que tenga como único parámetro un 'String'"));
    }

    //Crear una instancia
    Record record;
    try {
      // Any failure while constructing, including exceptions the constructor itself throws, is
      // wrapped with the cause kept.
      record = (Record) constructor.newInstance(new Object[]{pTableName});
    } catch (Exception ex) {
      throw (new RuntimeException("No existe la FQCN '" + defTable.getRecordFQCN() + "' de la tabla '" + pTableName + "' no se ha podido crear la instancia", ex));
    }

    return (record);
  }

  /**
   * Expects "TABLE.COLUMN" with exactly one dot. For example, "CLIENTE.NOMBRE" splits into table
   * CLIENTE and column NOMBRE, while "NOMBRE" or "A.B.C" is rejected. The value is first converted
   * to the column's DataType, then string case and float, double or BigDecimal precision are
   * applied.
   */
  public static Object createValue(Object value, String pFieldName) {
    //Validar el nombre de la columna
    String[] fieldNameParts = pFieldName.split("\\.");
    if (fieldNameParts.length != 2)
      throw (new RuntimeException("El nombre del campo no es válido:" + pFieldName));

    if (!getDictionary().getDefTables().containsKey(fieldNameParts[0]))
      throw (new RuntimeException("El nombre de la tabla no es válido:" + pFieldName));

    DefTable defTable = getDictionary().getDefTables().getDefTable(fieldNameParts[0]);
    if (!defTable.getDefColumns().containsKey(fieldNameParts[1]))
      throw (new RuntimeException("El nombre de la columna no es válido:" + pFieldName));

    DefColumn defColumn = defTable.getDefColumns().getDefColumn(fieldNameParts[1]);
    Object newValue = DLConvert.getObjectFromLegacyObject(value, defColumn.getDataType());

    // Case forcing applies only to string columns with a non-null value; NO_FORCE leaves the text
    // unchanged.
    if ((defColumn.getDataType().getMetaType() == MetaType.STRING) && (newValue != null) && (defColumn.getForceCase() != ForceCase.NO_FORCE)) {
      if (defColumn.getForceCase() == ForceCase.UPPER_CASE)
        newValue = ((String) newValue).toUpperCase();
      else if (defColumn.getForceCase() == ForceCase.LOWER_CASE)
        newValue = ((String) newValue).toLowerCase();
    }

    //Controlar el número de decimales de los valores
    if ((defColumn.getDataType() == DataType.DT_FLOAT) && (defColumn.getDecimals() > 0) && (newValue != null)) {
      // Rounds to the column's decimal count by formatting and parsing back with the same
      // formatter, so locale separators round-trip. For example, 3.14159 with 2 decimals formats
      // as "3.14" and becomes 3.14f. Columns with 0 decimals skip this step.
      DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();
      df.setMaximumFractionDigits(defColumn.getDecimals());
      String stringValue = df.format(newValue);
      try {
        newValue = df.parse(stringValue).floatValue();
      } catch (Exception ex) {
        throw (new RuntimeException("Se ha producido un error al reparsear el String:" + stringValue, ex));
      }
    }
    if ((defColumn.getDataType() == DataType.DT_DOUBLE) && (defColumn.getDecimals() > 0) && (newValue != null)) {
      DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();
      df.setMaximumFractionDigits(defColumn.getDecimals());
      String stringValue = df.format(newValue);
      try {
        newValue = df.parse(stringValue).doubleValue();
      } catch (Exception ex) {
        throw (new RuntimeException("Se ha producido un error al reparsear el String:" + stringValue, ex));
      }
    }
    if ((defColumn.getDataType() == DataType.DT_BIGDECIMAL) && (defColumn.getDecimals() > 0) && (newValue != null)) {
      DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();
      // With BigDecimal parsing enabled, the parsed Number is a BigDecimal, which keeps the
      // rounded value exact instead of passing it through double.
      df.setParseBigDecimal(true);
      df.setMaximumFractionDigits(defColumn.getDecimals());
      String stringValue = df.format(newValue);
      try {
        newValue = df.parse(stringValue, new ParsePosition(0));
      } catch (Exception ex) {
        throw (new RuntimeException("Se ha producido un error al reparsear el String:" + stringValue, ex));
      }
    }

    //Devolver el valor
    return (newValue);
  }

  public static Sequence getSequence() {
    return (privateInternalState().getSequence());
  }

  public static Lock getLock() {
    return (privateInternalState().getLock());
  }

  public static Connection getConnection() {
    return (privateInternalState().getConnection());
  }
}
