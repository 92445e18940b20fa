package org.norrodor.common.parser.sql;

/**
 * La tabla del FROM. En "FROM Customer.byCountry" el nombre es Customer y el subnombre byCountry
 * (el nombre de un método de persistencia); el subnombre es null si no hay punto.
 */
public class Table {
  private String _name;
  private String _subName;

  Table(String name, String subName) {
    _name = name;
    _subName = subName;
  }

  public String getName() {
    return _name;
  }

  public String getSubName() {
    return _subName;
  }
}
