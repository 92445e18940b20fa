/*
 * Tests two business-layer features against a database that define prepares. The first is detail
 * records created in memory under a master record and read back with SQL through
 * executeQueryDetail. The second is queries whose FROM names a @Query method of a table's
 * persistence class, such as TstCity.byCountry. The last test lists query shapes that must be
 * refused.
 */
package org.norrodor.businesslayer;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.norrodor.businesslayer.kernel.impl.persistence.KernelPersistenceImplSingleJDBC;
import org.norrodor.businesslayer.kernel.services.persistence.Query;
import org.norrodor.datalayer.DLSession;
import org.norrodor.datalayer.DataType;
import org.norrodor.datalayer.Messages;
import org.norrodor.datalayer.PageableRecordSet;
import org.norrodor.datalayer.Parameters;
import org.norrodor.datalayer.RecordSet;

/**
 * Detail records of a master record, and business queries over @Query persistence methods.
 */
class BusinessQueryTest extends DataBaseTest {

  /** The application's persistence for TstCity. */
  public static class CityPersistence extends KernelPersistenceImplSingleJDBC {
    /**
     * byCountry takes its country from the caller's parameters, while big binds its own threshold
     * of 1000000.
     */
    @Query
    public RecordSet byCountry(String country) {
      return DLSession.getConnection().executeQuery("SELECT CityID FROM TstCity WHERE Country=?", country, DataType.DT_STRING);
    }

    @Query
    public RecordSet big() {
      return DLSession.getConnection().executeQuery("SELECT CityID FROM TstCity WHERE Population>?", 1000000, DataType.DT_INT);
    }

    public RecordSet hidden() {
      return big();
    }
  }

  @Override
  protected void define() {
    // Tables are dropped first so that the CREATE statements never meet leftover tables.
    for (String table : new String[]{"TstCity", "TstOrder", "TstLine", "TstType"})
      update("DROP TABLE IF EXISTS " + table);
    update("CREATE TABLE TstCity (CityID INT PRIMARY KEY, Name VARCHAR(20), Country VARCHAR(2), Population INT)");
    for (Object[] city : new Object[][]{{1, "Madrid", "ES", 3000000}, {2, "Vigo", "ES", 300000}, {3, "Paris", "FR", 2000000}, {4, "Lyon", "FR", 500000}})
      update("INSERT INTO TstCity VALUES (?,?,?,?)", city);
    update("CREATE TABLE TstType (TypeID INT PRIMARY KEY, Name VARCHAR(20))");
    insert("TstType", "TypeID", 1, "Name", "Box");
    insert("TstType", "TypeID", 2, "Name", "Bag");
    insert("BL_DefTable", "TableName", "TstCity", "PersistenceFQCN", CityPersistence.class.getName());
    // The flag is true only for each table's ID column.
    column("TstCity", "CityID", 0, DataType.DT_INT, true);
    column("TstCity", "Name", 1, DataType.DT_STRING, false);
    column("TstCity", "Country", 2, DataType.DT_STRING, false);
    column("TstCity", "Population", 3, DataType.DT_INT, false);
    insert("BL_DefTable", "TableName", "TstOrder");
    column("TstOrder", "OrderID", 0, DataType.DT_INT, true);
    insert("BL_DefTable", "TableName", "TstLine");
    column("TstLine", "LineID", 0, DataType.DT_INT, true);
    column("TstLine", "Code", 1, DataType.DT_STRING, false);
    // This description query is what makes TypeID.Description resolve to Box or Bag in the detail
    // test.
    column("TstLine", "TypeID", 2, DataType.DT_INT, false, "SqlDescription", "SELECT Name FROM TstType WHERE TypeID=?");
  }

  @Test
  void detailRecordsAreReadBackByTheDetailQuery() {
    Record order = BLSession.createRecord("TstOrder");
    for (int i = 1; i <= 2; i++) {
      // The lines are created under the order and never saved here; executeQueryDetail reads them
      // from the order.
      Record line = order.createRecord("TstLine");
      assertTrue(line.newRecord(new Messages(), false));
      line.getFields().setValue("LineID", 10 + i);
      line.getFields().setValue("Code", "L" + i);
      line.getFields().setValue("TypeID", i);
    }
    RecordSet rst = order.executeQueryDetail("SELECT Code, TypeID.Description FROM TstLine");
    assertTrue(rst.next());
    assertEquals("L1", rst.getString("Code"));
    // Index 1 is the second selected column, TypeID.Description.
    assertEquals("Box", rst.getString(1));
    assertTrue(rst.next());
    assertEquals("Bag", rst.getString("TypeID.Description"));
    assertFalse(rst.next());
    rst = order.executeQueryDetail("SELECT * FROM TstLine");
    for (int i = 1; i <= 2; i++) {
      assertTrue(rst.next());
      // INT columns come back as Integer, since Arrays.asList(11, "L1", 1) must equal the values
      // read.
      assertEquals(Arrays.asList(10 + i, "L" + i, i), Arrays.asList(rst.getObject(0), rst.getObject(1), rst.getObject(2)));
      assertEquals(i, rst.getInt("TypeID"));
    }
    assertFalse(rst.next());
    // Two queries are refused: one on a table that is not a detail of the order, and one with a
    // WHERE clause.
    assertThrows(RuntimeException.class, () -> order.executeQueryDetail("SELECT Code FROM TstOther"));
    assertThrows(RuntimeException.class, () -> order.executeQueryDetail("SELECT Code FROM TstLine WHERE Code='L1'"));
  }

  @Test
  void aUnionIsOrderedAndPaged() {
    // byCountry with ES gives Madrid and Vigo, and big gives Madrid and Paris. Both Madrid rows
    // stay because the literal column differs, and that unnamed literal is read under the name
    // expr.
    String sql = "SELECT Name, CityID, 'city' FROM TstCity.byCountry UNION SELECT Name, CityID, 'big' FROM TstCity.big ORDER BY Name";
    RecordSet rst = BLSession.getConnection().executeQuery(sql, new Parameters("ES", DataType.DT_STRING));
    StringBuilder sb = new StringBuilder();
    while (rst.next())
      sb.append(rst.getString("Name")).append(rst.getInt("CityID")).append(rst.getString("expr")).append(' ');
    assertEquals("Madrid1city Madrid1big Paris3big Vigo2city ", sb.toString());

    Parameters countries = new Parameters("ES", DataType.DT_STRING);
    countries.addParameter("FR", DataType.DT_STRING);
    // Each byCountry takes the next parameter in order, ES then FR, so all four cities come back.
    rst = BLSession.getConnection().executeQuery("SELECT Name FROM TstCity.byCountry UNION SELECT Name FROM TstCity.byCountry ORDER BY Name", countries);
    sb.setLength(0);
    while (rst.next())
      sb.append(rst.getString(0)).append(' ');
    assertEquals("Lyon Madrid Paris Vigo ", sb.toString());

    // Page size 3 over the same four rows gives (4+3-1)/3 = 2 pages, and page 1 holds only Vigo.
    PageableRecordSet page = BLSession.getConnection().executePageableQuery(sql, "ES", DataType.DT_STRING, 3);
    assertEquals(2, page.getPageCount());
    page.setPage(1);
    assertTrue(page.next());
    assertEquals("Vigo", page.getString(0));
    assertFalse(page.next());
  }

  @Test
  void queriesOutsideTheRulesAreRefused() {
    // In order, these are refused: a WHERE on a query source, a method without @Query, a missing
    // method, union branches with different columns, more than one ORDER BY column, and DESC.
    String[] refused = {
      "SELECT Name FROM TstCity.big WHERE Name='Vigo'",
      "SELECT Name FROM TstCity.hidden",
      "SELECT Name FROM TstCity.missing",
      "SELECT Name FROM TstCity.big UNION SELECT CityID FROM TstCity.big",
      "SELECT Name FROM TstCity.big ORDER BY Name, CityID",
      "SELECT Name FROM TstCity.big ORDER BY Name DESC",
    };
    for (String sql : refused)
      assertThrows(RuntimeException.class, () -> BLSession.getConnection().executeQuery(sql), sql);
  }
}
