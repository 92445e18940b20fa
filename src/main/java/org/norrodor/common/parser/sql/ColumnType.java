package org.norrodor.common.parser.sql;

/**
 * Tipos de columna de una SELECT.
 */
public enum ColumnType {
  ColumnName,
  Number,
  Literal,
  Boolean,
  Null
}
