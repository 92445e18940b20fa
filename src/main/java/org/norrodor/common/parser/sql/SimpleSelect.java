package org.norrodor.common.parser.sql;

import java.util.List;

/**
 * Una rama de la SELECT: SELECT columnas FROM tabla [WHERE condición].
 */
public class SimpleSelect {
  private List<Column> _columns;
  private Table _table;
  private String _where;

  SimpleSelect(List<Column> columns, Table table, String where) {
    _columns = columns;
    _table = table;
    _where = where;
  }

  public List<Column> getColumns() {
    return _columns;
  }

  public Table getTable() {
    return _table;
  }

  /**
   * Texto de la condición del WHERE; null si no hay WHERE.
   */
  public String getWhere() {
    return _where;
  }
}
