package org.norrodor.common.parser.sql;

import java.util.List;

/**
 * Una SELECT: las ramas de la UNION en orden (al menos una) y las columnas del ORDER BY.
 */
public class Select extends SQL {
  private List<SimpleSelect> _simpleSelect;
  private List<Column> _orderBy;

  Select(List<SimpleSelect> simpleSelect, List<Column> orderBy) {
    _simpleSelect = simpleSelect;
    _orderBy = orderBy;
  }

  public List<SimpleSelect> getSimpleSelect() {
    return _simpleSelect;
  }

  /**
   * Columnas del ORDER BY; lista vacía si no hay ORDER BY.
   */
  public List<Column> getOrderBy() {
    return _orderBy;
  }
}
