/*
 * Takes TstProduct, defined only through BL_DefTable, BL_DefColumn and rule rows, through
 * creating, saving, reading, editing, cancelling and deleting. It checks each field check and rule
 * that applies on save. define() gives the table a sequence starting at 100, a description lookup
 * into TstCategory, a multivalue Tags column kept in TstProductTag, one JavaScript rule and one
 * SQL rule. Each test starts with the single category F and no products, so the first product gets
 * Code 100. Other tests cover denied access, index upkeep in the dictionary tables, value
 * conversion and the kernel session.
 */
package org.norrodor.businesslayer;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.norrodor.businesslayer.kernel.KernelSession;
import org.norrodor.businesslayer.kernel.services.record.KernelRecord;
import org.norrodor.datalayer.DLSession;
import org.norrodor.datalayer.DataType;
import org.norrodor.datalayer.Messages;
import org.norrodor.datalayer.RecordSet;
import org.norrodor.datalayer.TransactionState;

/**
 * An application table defined by BL_Def* rows, taken through every record job.
 */
class RecordTest extends DataBaseTest {

  @Override
  protected void define() {
    // Dropped and recreated every time, since one test drops TstProductTag and others leave
    // products behind.
    update("DROP TABLE IF EXISTS TstProduct");
    update("DROP TABLE IF EXISTS TstProductTag");
    update("DROP TABLE IF EXISTS TstCategory");
    update("CREATE TABLE TstCategory (CategoryID VARCHAR(10) PRIMARY KEY, Name VARCHAR(50))");
    update("CREATE TABLE TstProduct (Code INT PRIMARY KEY, Name VARCHAR(20), Price DECIMAL(10,2), CategoryID VARCHAR(10), Stock INT, Ref VARCHAR(10))");
    update("CREATE TABLE TstProductTag (Code INT, Tag VARCHAR(10), PRIMARY KEY (Code, Tag))");
    insert("TstCategory", "CategoryID", "F", "Name", "Furniture");
    // MinValue 100 is where PRODUCT starts, so the first product gets Code 100.
    insert("BL_Sequence", "CodSequence", "PRODUCT", "MinValue", 100);
    insert("BL_DefTable", "TableName", "TstProduct", "SequenceName", "PRODUCT", "SequenceDestinationColumn", "Code", "PreGenerateSequence", true);
    column("TstProduct", "Code", 0, DataType.DT_INT, true, "Length", 3);
    // The tests show Name forced to upper case, refused when null, and refused past 20 characters.
    column("TstProduct", "Name", 1, DataType.DT_STRING, false, "Length", 20, "Required", 2, "ForceCase", 1);
    // Here Length counts integer digits, so 1234.5, with 4 of them, is refused; Decimals 2 rounds
    // 12.346 to 12.35.
    column("TstProduct", "Price", 2, DataType.DT_BIGDECIMAL, false, "Decimals", 2, "Length", 3);
    column("TstProduct", "CategoryID", 3, DataType.DT_STRING, false, "SqlDescription", "SELECT Name FROM TstCategory WHERE CategoryID=?");
    // A new product starts with Stock 10, and values of -1 and 501 are refused.
    column("TstProduct", "Stock", 4, DataType.DT_INT, false, "DefaultValue", "10", "ForbiddenNegative", true, "MaxValue", "500");
    column("TstProduct", "Ref", 5, DataType.DT_STRING, false, "Pattern", "[A-Z]{2}[0-9]*", "ReadOnlyAtUpdate", true);
    // Tags is kept in TstProductTag through its own statements; the insert and delete statements
    // take Tag first and Code second.
    column("TstProduct", "Tags", 6, DataType.DT_STRING, false, "Multivalue", true, "MaxMultiplicity", 2,
        "SqlGetAllMultivalues", "SELECT Tag FROM TstProductTag WHERE Code=? ORDER BY Tag",
        "SqlInsertSingleMultivalue", "INSERT INTO TstProductTag (Tag, Code) VALUES (?, ?)",
        "SqlDeleteSingleMultivalue", "DELETE FROM TstProductTag WHERE Tag=? AND Code=?");
    // Checked on insert and on update; the message fills ${Name} and ${Price} from the record, so
    // a price of -2 for STOOL reads El precio de STOOL no puede ser -2.
    insert("BL_DefJavaScriptRule", "TableName", "TstProduct", "RuleIndex", 0, "SourceCode", "return Price == null || Price >= 0;",
        "UserMessage", "El precio de ${Name} no puede ser ${Price}", "ValidateInInsert", true, "ValidateInUpdate", true, "Severity", 2);
    // Checked on insert only: a product whose Name matches a stored one is refused.
    insert("BL_DefSQLRule", "TableName", "TstProduct", "RuleIndex", 0, "SQLSelect", "SELECT Code FROM TstProduct WHERE Name=?",
        "DependColumns", "Name", "UserMessage", "Ya existe ${Name}", "ValidateInInsert", true, "Severity", 2);
  }

  /**
   * CategoryID F is the only category inserted, so the description check passes unless a test
   * changes the value.
   */
  private Record newProduct(String name, Object price) {
    Record product = newRecord("TstProduct");
    product.getFields().setValue("Name", name);
    product.getFields().setValue("Price", price);
    product.getFields().setValue("CategoryID", "F");
    return product;
  }

  @Test
  void newSaveReadEditCancelDelete() {
    Record product = newProduct("chair", "12.5");
    assertEquals(RecordState.NEW, product.getState());
    // Stock and Code are filled when the record is created, before any save.
    assertEquals(10, product.getFields().getValue("Stock"));
    assertEquals(100, product.getFields().getValue("Code"));
    Messages messages = new Messages();
    assertTrue(product.save(messages, false), messages.toString());

    Record read = read("TstProduct", 100);
    assertEquals("CHAIR", read.getFields().getValue("Name"));
    // compareTo ignores scale, so the stored 12.50 equals the 12.5 given as a string.
    assertEquals(0, new BigDecimal("12.50").compareTo((BigDecimal) read.getFields().getValue("Price")));
    // The description comes from CategoryID's SqlDescription lookup.
    assertEquals("Furniture", read.getFields().getDescription("CategoryID"));

    assertTrue(read.edit(messages, false));
    read.getFields().setValue("Stock", 3);
    assertTrue(read.save(messages, false), messages.toString());
    assertEquals(3, read(("TstProduct"), 100).getFields().getValue("Stock"));

    assertTrue(read.edit(messages, false));
    read.getFields().setValue("Stock", 7);
    // cancel restores the value last saved, 3, and ends editing.
    read.cancel(messages);
    assertEquals(3, read.getFields().getValue("Stock"));
    assertFalse(read.isEditing());

    // A record must be in edit before it can be deleted.
    assertTrue(read.edit(messages, false));
    assertTrue(read.delete(messages, false), messages.toString());
    assertEquals(RecordState.DELETED, read.getState());
    assertNull(read("TstProduct", 100));
  }

  @Test
  void aNewRecordCanBeCancelledAgain() {
    Record product = BLSession.createRecord("TstProduct");
    Messages messages = new Messages();
    // Runs twice to show that a cancelled new record can start again; each cancel returns it to
    // UNDEFINED.
    for (int i = 0; i < 2; i++) {
      assertTrue(product.newRecord(messages, false), messages.toString());
      product.cancel(messages);
      assertEquals(RecordState.UNDEFINED, product.getState());
    }
    product.getFields().setValue("Name", "sofa");
    // After cancel, setValue still forces case, and the value is the one getOriginalValue reports.
    assertEquals("SOFA", product.getFields().getOriginalValue("Name"));
  }

  @Test
  void aSaveOrDeleteThatFailsInTheDatabaseUndoesItsOwnTransaction() {
    Record product = newProduct("rack", 1);
    // Two equal tags break TstProductTag's key (Code, Tag), so the save fails in the database
    // rather than in a field check.
    product.getFields().setValue("Tags", Arrays.asList("x", "x"));
    assertThrows(RuntimeException.class, () -> product.save(new Messages(), false));
    // The failure leaves no transaction open, and the product row goes with it.
    assertEquals(TransactionState.NO_TRANSACTION, DLSession.getTransaction().getState());
    assertNull(read("TstProduct", 100));

    product.getFields().setValue("Tags", Arrays.asList("x"));
    // The same record, still new, saves once its tags are distinct.
    assertTrue(product.save(new Messages(), false));
    Record read = read("TstProduct", 100);
    assertTrue(read.edit(new Messages(), false));
    // Without the tag table the delete fails partway through and must still close its transaction.
    update("DROP TABLE TstProductTag");
    assertThrows(RuntimeException.class, () -> read.delete(new Messages(), false));
    assertEquals(TransactionState.NO_TRANSACTION, DLSession.getTransaction().getState());
  }

  @Test
  void savesThatBreakFieldChecksOrRulesAreRefused() {
    Messages messages = new Messages();
    assertTrue(newProduct("table", 5).save(messages, false));

    // Each case gives a name, a price, and text the refusal must contain; the second "table" is
    // refused by the SQL rule after upper-casing.
    Object[][] cases = {
      {"a name longer than twenty", 1, "longitud"},
      {null, 1, "obligatorio"},
      {"stool", -2, "El precio de STOOL no puede ser -2"},
      {"table", 1, "Ya existe TABLE"},
    };
    for (Object[] c : cases) {
      Record product = newProduct((String) c[0], c[1]);
      messages = new Messages();
      assertFalse(product.save(messages, false), String.valueOf(c[0]));
      assertTrue(messages.toString().contains((String) c[2]), messages.toString());
    }
    // Each case gives a column, a value, and text the refusal must contain; the product is
    // otherwise valid.
    Object[][] fieldCases = {
      {"CategoryID", "X", "lista de valores"},
      {"Stock", -1, "negativo"},
      {"Stock", 501, "superior a 500"},
      {"Price", "1234.5", "3 dígitos enteros"},
      {"Ref", "ab1", "formato adecuado"},
      {"Tags", Arrays.asList("a", "b", "c"), "más de 2 valores"},
    };
    for (Object[] c : fieldCases) {
      Record product = newProduct("bench", 1);
      product.getFields().setValue((String) c[0], c[1]);
      messages = new Messages();
      assertFalse(product.save(messages, false), (String) c[0]);
      assertTrue(messages.toString().contains((String) c[2]), messages.toString());
    }
    Record negative = newProduct("bench", 1);
    // An explicit Code replaces the generated one and a negative key is accepted; the count of 2
    // shows that no refused save wrote a row.
    negative.getFields().setValue("Code", -100);
    assertTrue(negative.save(messages = new Messages(), false), messages.toString());
    RecordSet rst = query("SELECT COUNT(*) FROM TstProduct");
    rst.next();
    assertEquals(2, rst.getInt(0));
  }

  @Test
  void multivalueColumnsAreWrittenAndReadThroughTheirOwnSQL() {
    Record product = newProduct("shelf", 1);
    // The tags are written through SqlInsertSingleMultivalue, one row each.
    product.getFields().setValue("Tags", Arrays.asList("wood", "big"));
    product.getFields().setValue("Ref", "SH1");
    Messages messages = new Messages();
    assertTrue(product.save(messages, false), messages.toString());
    Record read = read("TstProduct", 100);
    // Read back through SqlGetAllMultivalues, whose ORDER BY Tag puts big before wood.
    assertEquals(Arrays.asList("big", "wood"), read.getFields().getValue("Tags"));

    assertTrue(read.edit(messages, false));
    read.getFields().setValue("Tags", Arrays.asList("big", "oak"));
    assertTrue(read.save(messages, false), messages.toString());
    assertEquals(Arrays.asList("big", "oak"), read("TstProduct", 100).getFields().getValue("Tags"));

    assertTrue(read.edit(messages, false));
    // Ref is read-only on update, so changing it on an edited record is refused.
    read.getFields().setValue("Ref", "XX2");
    assertFalse(read.save(messages, false));
    assertTrue(messages.toString().contains("no se permite modificar en la actualización"), messages.toString());
  }

  @Test
  void refusedWhenTheApplicationDeniesAccess() {
    assertTrue(newProduct("lamp", 1).save(new Messages(), false));
    Record edited = read("TstProduct", 100);
    assertTrue(edited.edit(new Messages(), false));
    edited.getFields().setValue("Stock", 1);
    // dlSystem is shared by all tests, so denying everything here must be undone in finally.
    dlSystem.setSecurity((fields, operation) -> false);
    try {
      Messages messages = new Messages();
      assertFalse(edited.save(messages, false));
      assertEquals("ERROR: No tiene permisos para guardar los datos", messages.toString());
      messages = new Messages();
      assertFalse(edited.delete(messages, false));
      assertEquals("ERROR: No tiene permisos para borrar los datos", messages.toString());

      Record product = BLSession.createRecord("TstProduct");
      product.getFields().setValue("Code", 100);
      messages = new Messages();
      // A refused read also clears the fields, including the key set just before it.
      assertFalse(product.read(messages, false));
      assertTrue(messages.toString().contains("No tiene permisos para leer los datos"));
      assertNull(product.getFields().getValue("Code"));
      assertNull(product.getFields().getValue("Name"));
    } finally {
      dlSystem.setSecurity((fields, operation) -> true);
    }
    // Stock is still 10, showing that the refused save wrote nothing.
    assertEquals(10, read("TstProduct", 100).getFields().getValue("Stock"));
  }

  @Test
  void dictionaryRowsKeepTheirIndexesWhole() {
    // table, the column that names a row, its index column
    String[][] tables = {{"BL_DefColumn", "ColumnName", "ColumnIndex"}, {"BL_DefJavaScriptRule", "UserMessage", "RuleIndex"},
      {"BL_DefSQLRule", "UserMessage", "RuleIndex"}};
    // For each table, a row at index 0 goes first and pushes the others down, deleting it pulls
    // them back, and a row at an index past the end is refused.
    for (String[] table : tables) {
      String before = order(table);
      Record row = newRecord(table[0]);
      row.getFields().setValue("TableName", "TstProduct");
      row.getFields().setValue(table[1], "Weight");
      row.getFields().setValue(table[2], 0);
      Messages messages = new Messages();
      assertTrue(row.save(messages, false), messages.toString());
      assertEquals("Weight," + before, order(table));

      assertTrue(row.edit(messages, false));
      assertTrue(row.delete(messages, false), messages.toString());
      assertEquals(before, order(table));

      Record gap = newRecord(table[0]);
      gap.getFields().setValue("TableName", "TstProduct");
      gap.getFields().setValue(table[1], "Far");
      // TstProduct has columns 0 to 6 and one rule at 0, so index 9 leaves a gap in each table.
      gap.getFields().setValue(table[2], 9);
      assertFalse(gap.save(messages, false), table[0]);
      assertTrue(messages.toString().contains("saltos en el índice"));
    }
  }

  /**
   * Lists the rows of TstProduct in index order, joined by commas.
   */
  private String order(String[] table) {
    RecordSet rst = query("SELECT " + table[1] + " FROM " + table[0] + " WHERE TableName=? ORDER BY " + table[2], "TstProduct");
    StringBuilder sb = new StringBuilder();
    while (rst.next())
      sb.append(sb.length() == 0 ? "" : ",").append(rst.getString(0));
    return sb.toString();
  }

  @Test
  void createValueConvertsForcesCaseAndRounds() {
    assertEquals("CHAIR", BLSession.createValue("chair", "TstProduct.Name"));
    // 12.346 rounds to Price's two decimals.
    assertEquals(new BigDecimal("12.35"), BLSession.createValue("12.346", "TstProduct.Price"));
    // Text that is not a number cannot become an INT value.
    assertThrows(RuntimeException.class, () -> BLSession.createValue("many", "TstProduct.Stock"));
  }

  @Test
  void theKernelSessionCreatesReadsAndEditsKernelRecords() {
    KernelSession session = new KernelSession();
    KernelRecord created = session.createNewKernelRecord("TstProduct");
    created.getKernelFields().setValue("Name", "desk");
    created.getKernelFields().setValue("CategoryID", "F");
    assertTrue(created.save(), created.getMessages().toString());

    // Returned already in edit, so the change can be saved without calling edit.
    KernelRecord edited = session.createReadEditKernelRecord("TstProduct", 100);
    assertTrue(edited.isEditing());
    edited.getKernelFields().setValue("Stock", 4);
    assertTrue(edited.save(), edited.getMessages().toString());
    KernelRecord read = session.createReadKernelRecord("TstProduct", 100);
    assertEquals("DESK", read.getKernelFields().getValue("Name"));
    assertEquals(4, read.getKernelFields().getValue("Stock"));
    // A key with no row throws instead of returning a record.
    RuntimeException ex = assertThrows(RuntimeException.class, () -> session.createReadKernelRecord("TstProduct", 999));
    assertTrue(ex.getMessage().startsWith("No se ha podido leer el Record"), ex.getMessage());
  }

  @Test
  void readingAUserFillsItsPasswordConfirmation() {
    insert("DL_User", "UserID", "ana", "Password", "secret");
    // Reading a user fills PasswordConfirm from Password.
    assertEquals("secret", read("DL_User", "ana").getFields().getValue("PasswordConfirm"));
  }
}
