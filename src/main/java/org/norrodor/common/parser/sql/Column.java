package org.norrodor.common.parser.sql;

import org.norrodor.datalayer.DataType;

/**
 * Una columna de una SELECT: un nombre de columna (con subnombre opcional tras un punto), un número
 * entero, un literal, un boolean o null. El alias y el DataType los asigna quien la usa.
 */
public class Column {
  private ColumnType _type;
  private String _name;
  private String _subName;
  private Integer _integer;
  private String _literal;
  private Boolean _boolean;
  private String _alias;
  private DataType _dataType;

  private Column(ColumnType type) {
    _type = type;
  }

  static Column createColumnName(String name, String subName) {
    Column column = new Column(ColumnType.ColumnName);
    column._name = name;
    column._subName = subName;
    return column;
  }

  static Column createNumber(Integer value) {
    Column column = new Column(ColumnType.Number);
    column._integer = value;
    return column;
  }

  static Column createLiteral(String value) {
    Column column = new Column(ColumnType.Literal);
    column._literal = value;
    return column;
  }

  static Column createBoolean(Boolean value) {
    Column column = new Column(ColumnType.Boolean);
    column._boolean = value;
    return column;
  }

  static Column createNull() {
    return new Column(ColumnType.Null);
  }

  public ColumnType getType() {
    return _type;
  }

  /**
   * Nombre de la columna (solo ColumnName). En "Price.Description" es Price.
   */
  public String getName() {
    return _name;
  }

  /**
   * Palabra tras el punto (solo ColumnName). En "Price.Description" es Description; null si no hay punto.
   */
  public String getSubName() {
    return _subName;
  }

  public Integer getInteger() {
    return _integer;
  }

  public String getLiteral() {
    return _literal;
  }

  public Boolean getBoolean() {
    return _boolean;
  }

  public String getAlias() {
    return _alias;
  }

  public void setAlias(String alias) {
    _alias = alias;
  }

  public DataType getDataType() {
    return _dataType;
  }

  public void setDataType(DataType dataType) {
    _dataType = dataType;
  }

  /**
   * La columna tal como se escribe en SQL. Ejemplo: Price.Description, 'abc', 12, true o null.
   */
  public String toString() {
    switch (_type) {
      case ColumnName:
        return _subName == null ? _name : _name + "." + _subName;
      case Number:
        return String.valueOf(_integer);
      case Literal:
        return "'" + _literal.replace("'", "''") + "'";
      case Boolean:
        return String.valueOf(_boolean);
      default:
        return "null";
    }
  }
}
