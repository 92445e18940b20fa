/*
 * Checks how the dictionary rows written in define() are merged into the bundled dictionary, both
 * for DL_User and for a test table. It also checks that a rule which fails to compile stops a
 * fresh build. A second test replaces the running dictionary with one put together in code. Its
 * table takes numbers from a sequence that has no BL_Sequence row, and two records are saved
 * through it.
 */
package org.norrodor.businesslayer;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.norrodor.businesslayer.dictionary.BusinessDictionary;
import org.norrodor.businesslayer.dictionary.BusinessDictionaryFactory;
import org.norrodor.businesslayer.dictionary.DefColumn;
import org.norrodor.businesslayer.dictionary.DefColumns;
import org.norrodor.businesslayer.dictionary.DefMasterDetail;
import org.norrodor.businesslayer.dictionary.DefTable;
import org.norrodor.businesslayer.dictionary.DefTables;
import org.norrodor.businesslayer.dictionary.ForceCase;
import org.norrodor.businesslayer.dictionary.JavaScriptRules;
import org.norrodor.businesslayer.dictionary.Required;
import org.norrodor.businesslayer.dictionary.SQLRules;
import org.norrodor.businesslayer.kernel.KernelSession;
import org.norrodor.businesslayer.kernel.impl.persistence.KernelPersistenceImplSingleJDBC;
import org.norrodor.businesslayer.kernel.services.record.businesslogic.BusinessLogic;
import org.norrodor.datalayer.DataType;
import org.norrodor.datalayer.Messages;

/**
 * The dictionary built from the database over the bundled one, and the one built in code.
 */
class DictionaryTest extends DataBaseTest {

  @Override
  protected void define() {
    // DL_User already exists in the bundled dictionary, so these rows change it rather than define
    // it.
    insert("BL_DefTable", "TableName", "DL_User", "ConnectionName", "DICTIONARY");
    column("DL_User", "Password", 0, DataType.DT_STRING, false, "Length", 200);
    column("DL_User", "Nick", 1, DataType.DT_STRING, false, "Virtual", true);
    insert("BL_DefTable", "TableName", "TstOrder");
    column("TstOrder", "OrderID", 0, DataType.DT_INT, true);
    // DependColumns is a single comma-separated string; the test expects it split and trimmed into
    // OrderID and Kind.
    insert("BL_DefMasterDetail", "TableNameMaster", "TstOrder", "TableNameDetail", "TstLine",
        "Sql", "SELECT * FROM TstLine WHERE OrderID=?", "DependColumns", "OrderID, Kind");
  }

  @Test
  void databaseRowsAreMergedIntoTheBundledDictionary() {
    DefTable user = BLSession.getDictionary().getDefTables().getDefTable("DL_User");
    // Row indexes are not taken as given: Nick, written at 1, ends at 3, and Password, written at
    // 0, ends at 1.
    assertEquals(3, user.getDefColumns().getDefColumn("Nick").getColumnIndex());
    assertTrue(user.getDefColumns().getDefColumn("Nick").isVirtual());
    assertEquals(1, user.getDefColumns().getDefColumn("Password").getColumnIndex());
    // The Length of 200 from the row is on the column found at index 1.
    assertEquals(200, user.getDefColumns().getDefColumn(1).getLength());
    // The bundled business logic is kept for DL_User, and the added rows give it no master-detail
    // links.
    assertEquals("BusinessLogicImplDL_User", user.getBusinessLogic().getClass().getSimpleName());
    assertTrue(user.getDefMasterDetails().isEmpty());

    DefMasterDetail detail = BLSession.getDictionary().getDefTables().getDefTable("TstOrder").getDefMasterDetails().getDefMasterDetail("TstLine");
    assertEquals("SELECT * FROM TstLine WHERE OrderID=?", detail.getSql());
    assertEquals(Arrays.asList("OrderID", "Kind"), detail.getDependColumns());

    // This row is written after the running dictionary was built, so only the next build sees it
    // and must fail; the message names the rule by table and RuleIndex.
    insert("BL_DefJavaScriptRule", "TableName", "TstOrder", "RuleIndex", 0, "SourceCode", "return (;", "Severity", 2);
    RuntimeException ex = assertThrows(RuntimeException.class, BusinessDictionaryFactory::createDictionaryFromDB);
    assertTrue(ex.getMessage().startsWith("Falló al compilar la regla TstOrder.0"), ex.getMessage());
  }

  @Test
  void aDictionaryBuiltInCodeNumbersFromMemory() throws Exception {
    update("DROP TABLE IF EXISTS TstNumbered");
    update("CREATE TABLE TstNumbered (ID INT PRIMARY KEY, Name VARCHAR(20))");
    // Every part the table needs is set by hand, since nothing is read from BL_Def rows here.
    BusinessDictionary dictionary = BusinessDictionaryFactory.createDictionarySimple();
    DefTable table = new DefTable();
    table.setTableName("TstNumbered");
    table.setConnectionName(null);
    table.setRecordFQCN(Record.class.getName());
    BusinessLogic businessLogic = new BusinessLogic();
    businessLogic.setKernelSession(new KernelSession());
    table.setBusinessLogic(businessLogic);
    table.setKernelPersistence(new KernelPersistenceImplSingleJDBC());
    table.setJavaScriptRules(new JavaScriptRules());
    table.setSQLRules(new SQLRules());
    // NUMBERED has no BL_Sequence row, because setup empties that table; pre-generation puts each
    // value into ID when the record is created.
    table.setSequenceName("NUMBERED");
    table.setSequenceDestinationColumn("ID");
    table.setPreGenerateSequence(true);
    table.setSequencePartitionersColumns(new ArrayList<String>());
    table.setDefColumns(new DefColumns());
    String[] names = {"ID", "Name"};
    for (int i = 0; i < names.length; i++) {
      DefColumn column = new DefColumn();
      column.setTableName("TstNumbered");
      column.setColumnName(names[i]);
      column.setColumnIndex(i);
      column.setDataType(i == 0 ? DataType.DT_INT : DataType.DT_STRING);
      column.setPrimaryKey(i == 0);
      column.setRequired(Required.OPTIONAL);
      column.setForceCase(ForceCase.NO_FORCE);
      table.getDefColumns().addDefColumn(column);
    }
    dictionary.setDefTables(new DefTables());
    dictionary.getDefTables().addDefTable(table);
    // Activating again gives this thread a session on the replaced dictionary.
    blSystem.setDictionary(dictionary);
    blSystem.activateSessionInThread();

    // Names are saved in order: the first record gets ID 0 and the second ID 1, which is why ID 1
    // reads back as "Name" and the next value asked for is 2.
    for (String name : names) {
      Record record = newRecord("TstNumbered");
      record.getFields().setValue("Name", name);
      assertTrue(record.save(new Messages(), false));
    }
    assertEquals("Name", read("TstNumbered", 1).getFields().getValue("Name"));
    assertEquals(2, BLSession.getSequence().getNextValue("NUMBERED"));
    // Asking this sequence for a value with a partition value throws.
    assertThrows(RuntimeException.class, () -> BLSession.getSequence().getNextValue("NUMBERED", "2026"));
  }
}
