/*
 * Parses SQL text into a Select that holds one or more simple selects joined by UNION, together
 * with an ORDER BY list that belongs to the whole statement. The tests cover the column kinds,
 * dotted names, the WHERE clause kept as text and the wording of syntax errors.
 */
package org.norrodor.common.parser.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.util.List;

import org.junit.jupiter.api.Test;

class SQLParserTest {

  private static Select parse(String sql) {
    // parse returns a general statement type, so the result is cast to Select.
    return (Select) new SQLParser(new StringReader(sql)).parse();
  }

  @Test
  void unionWithEveryColumnKindAndOrderBy() {
    // Dotted names split into name and subName, and the doubled quote in 'it''s' is unescaped in
    // the stored literal.
    Select select = parse("select Code, Price.Description, -12, 'it''s', TRUE, null FROM Product.byFamily"
        + " UNION ALL SELECT a, b, c, d, e, f FROM Other order by Code");

    assertEquals(2, select.getSimpleSelect().size());
    SimpleSelect first = select.getSimpleSelect().get(0);
    assertEquals("Product", first.getTable().getName());
    assertEquals("byFamily", first.getTable().getSubName());
    assertNull(first.getWhere());
    assertEquals("Other", select.getSimpleSelect().get(1).getTable().getName());
    // A table without a dot has a null subName.
    assertNull(select.getSimpleSelect().get(1).getTable().getSubName());

    List<Column> c = first.getColumns();
    assertEquals(6, c.size());
    assertEquals(ColumnType.ColumnName, c.get(0).getType());
    assertEquals("Code", c.get(0).getName());
    assertNull(c.get(0).getSubName());
    assertEquals("Price", c.get(1).getName());
    assertEquals("Description", c.get(1).getSubName());
    assertEquals(ColumnType.Number, c.get(2).getType());
    assertEquals(Integer.valueOf(-12), c.get(2).getInteger());
    assertEquals(ColumnType.Literal, c.get(3).getType());
    assertEquals("it's", c.get(3).getLiteral());
    assertEquals(Boolean.TRUE, c.get(4).getBoolean());
    assertEquals(ColumnType.Null, c.get(5).getType());
    // toString turns each column back into SQL: the literal's quote is doubled again and TRUE
    // prints as lowercase true.
    assertEquals("[Price.Description, -12, 'it''s', true, null]", c.subList(1, 6).toString());

    // ORDER BY is attached to the Select, not to the last simple select.
    assertEquals(1, select.getOrderBy().size());
    assertEquals("Code", select.getOrderBy().get(0).getName());
  }

  @Test
  void whereIsReported() {
    Select select = parse("SELECT a FROM T WHERE x = 'o''k' AND y > 2 UNION SELECT a FROM U");
    // The WHERE clause is returned as raw text, with its quotes still doubled, and it stops where
    // UNION begins.
    assertEquals("x = 'o''k' AND y > 2", select.getSimpleSelect().get(0).getWhere());
    assertTrue(select.getOrderBy().isEmpty());
  }

  @Test
  void syntaxErrorSaysWhatWasExpected() {
    // The error message names the expected token and the token actually found.
    RuntimeException ex = assertThrows(RuntimeException.class, () -> parse("SELECT a, b T"));
    assertTrue(ex.getMessage().contains("'FROM'"), ex.getMessage());
    assertTrue(ex.getMessage().contains("'T'"), ex.getMessage());
    ex = assertThrows(RuntimeException.class, () -> parse("SELECT a FROM T ORDER BY a DESC"));
    // DESC is not accepted after an ORDER BY column, and the message quotes it as the token found.
    assertTrue(ex.getMessage().contains("se encontró 'DESC'"), ex.getMessage());
  }
}
