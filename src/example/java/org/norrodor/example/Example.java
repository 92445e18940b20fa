/*
 * Starts the data layer on a JDBC connection taken from environment variables, rebuilds the
 * shipped dictionary schema plus the example's own tables and dictionary rows, then starts the
 * business layer from that dictionary and drives it. The order is fixed: a data-layer session must
 * be active in the thread before any sql call, and every dictionary row must be written before
 * BLSystem.startup reads them. The business session must then be active before BLSession is used.
 * After exercising records, sequences, locks, business queries, master-detail and a dictionary
 * conflict, it stops both layers in reverse order.
 */
package org.norrodor.example;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.norrodor.businesslayer.BLSession;
import org.norrodor.businesslayer.BLSystem;
import org.norrodor.businesslayer.Record;
import org.norrodor.businesslayer.dictionary.BusinessDictionaryFactory;
import org.norrodor.businesslayer.dictionary.manager.Conflict;
import org.norrodor.businesslayer.kernel.impl.persistence.KernelPersistenceImplSingleJDBC;
import org.norrodor.businesslayer.kernel.services.persistence.Query;
import org.norrodor.datalayer.DLConfig;
import org.norrodor.datalayer.DLSession;
import org.norrodor.datalayer.DLSystem;
import org.norrodor.datalayer.DataType;
import org.norrodor.datalayer.Messages;
import org.norrodor.datalayer.PageableRecordSet;
import org.norrodor.datalayer.Parameters;
import org.norrodor.datalayer.RecordSet;
import org.norrodor.datalayer.kernel.impl.connection.jdbc.KernelConnectionFactoryImplJDBC;

/**
 * Starts the data and business layers on MariaDB (NORRODOR_DB_URL, NORRODOR_DB_USER,
 * NORRODOR_DB_PASSWORD; this machine's test database by default), defines two tables of its own in
 * the dictionary tables, and goes through the jobs.
 */
public class Example {

  /** The persistence of ExProduct, with one business query. */
  public static class ProductPersistence extends KernelPersistenceImplSingleJDBC {
    /**
     * Reached from SQL as the pseudo-table ExProduct.inCategory, in the pageable query of main
     * whose only Parameters carry "G".
     */
    @Query
    public RecordSet inCategory(String categoryID) {
      // The category is bound as one DT_STRING parameter through this executeQuery overload.
      return DLSession.getConnection().executeQuery("SELECT Code FROM ExProduct WHERE CategoryID=?", categoryID, DataType.DT_STRING);
    }

    @Query
    public RecordSet expensive() {
      // The threshold is fixed at 10, bound as DT_INT because parameters() types an Integer that
      // way; a Price of 14 matches it and 10 itself does not.
      return DLSession.getConnection().executeQuery("SELECT Code FROM ExProduct WHERE Price>?", parameters(10));
    }
  }

  public static void main(String[] args) throws Exception {
    // Each connection setting falls back to a local default only when its variable is absent;
    // getOrDefault uses a variable that is set to an empty value as is.
    String url = System.getenv().getOrDefault("NORRODOR_DB_URL", "jdbc:mariadb://localhost:3306/test");
    DLConfig config = new DLConfig();
    config.addConnection("DEFAULT", new KernelConnectionFactoryImplJDBC(url, System.getenv().getOrDefault("NORRODOR_DB_USER", "root"), System.getenv().getOrDefault("NORRODOR_DB_PASSWORD", "")));
    // DICTIONARY reuses the DEFAULT factory, so the BL_ tables and the example tables share one
    // database and the plain sql() calls can write both.
    config.addConnection("DICTIONARY", config.getConnection("DEFAULT"));
    config.setDefaultConnectionName("DEFAULT");
    // Backtick is MariaDB's identifier quote, the same one BusinessDictionaryManager puts around
    // column names.
    config.setValue("DL.DataBase.ColumnEscapeCharacter", "`", DataType.DT_STRING);
    DLSystem dlSystem = new DLSystem();
    dlSystem.startup(config);
    // sql() goes through DLSession.getConnection(), so this activation must come before any
    // statement below.
    dlSystem.activateSessionInThread();

    // The shipped schema, then the example's own tables and dictionary rows
    try (InputStream is = BusinessDictionaryFactory.class.getResourceAsStream("schema.sql")) {
      // "--.*" cuts from any double dash to the end of its line, then every semicolon splits a
      // statement. The script must therefore have neither inside a string literal. Blank pieces,
      // such as the one after the last semicolon, are skipped.
      for (String statement : new String(is.readAllBytes(), StandardCharsets.UTF_8).replaceAll("--.*", "").split(";"))
        if (!statement.isBlank())
          sql(statement);
    }
    // Dropping the example tables and emptying the dictionary tables, BL_LOCK included, lets a
    // rerun start from the same state whatever an earlier run left.
    for (String table : new String[]{"ExProduct", "ExCategory", "ExLine"})
      sql("DROP TABLE IF EXISTS " + table);
    for (String table : new String[]{"BL_DefTable", "BL_DefColumn", "BL_DefJavaScriptRule", "BL_DefSQLRule", "BL_DefMasterDetail", "BL_Sequence", "BL_SequenceValues", "BL_LOCK"})
      sql("DELETE FROM " + table);
    sql("CREATE TABLE ExCategory (CategoryID VARCHAR(5) PRIMARY KEY, Name VARCHAR(30))");
    // Each Object[] row is passed whole as the varargs array of sql, so its elements bind to the ?
    // marks in order.
    for (Object[] row : new Object[][]{{"T", "Tools"}, {"G", "Garden"}})
      sql("INSERT INTO ExCategory VALUES (?,?)", row);
    sql("CREATE TABLE ExProduct (Code INT PRIMARY KEY, Name VARCHAR(30), Price DECIMAL(9,2), CategoryID VARCHAR(5), Stock INT, Notes VARCHAR(50))");
    sql("CREATE TABLE ExLine (LineID INT PRIMARY KEY, ProductCode INT, Quantity INT)");
    // The PRODUCT sequence row has to exist before ExProduct's BL_DefTable row names it.
    sql("INSERT INTO BL_Sequence VALUES (?,?,?,?,?)", "PRODUCT", "Product codes", 1, 0, 0);
    // ExProduct gets ProductPersistence and takes its Code from sequence PRODUCT. ExLine has
    // neither, so its LineID is set by hand further down. The nulls bind as DT_STRING.
    for (Object[] row : new Object[][]{{"ExProduct", ProductPersistence.class.getName(), "PRODUCT", "Code"}, {"ExLine", null, null, null}})
      sql("INSERT INTO BL_DefTable (TableName, PersistenceFQCN, SequenceName, SequenceDestinationColumn) VALUES (?,?,?,?)", row);
    // Each row fills the eleven listed BL_DefColumn columns in order. DataType holds DataType
    // ordinals, as BusinessDictionaryManager also writes them. CategoryID and Stock are the only
    // columns given a DefaultValue, and the SqlDescription queries feed CategoryID.Description and
    // ProductCode.Description. Notes is left out here on purpose; the conflict near the end is
    // about it.
    for (Object[] row : new Object[][]{
        {"ExProduct", "Code", 0, 1, 1, 0, 0, 0, null, null, "Code"},
        {"ExProduct", "Name", 1, 0, 0, 30, 0, 2, null, null, "Name"},
        {"ExProduct", "Price", 2, 5, 0, 7, 2, 0, null, null, "Price"},
        {"ExProduct", "CategoryID", 3, 0, 0, 5, 0, 0, "T", "SELECT Name FROM ExCategory WHERE CategoryID=?", "Category"},
        {"ExProduct", "Stock", 4, 1, 0, 0, 0, 0, "0", null, "Stock"},
        {"ExLine", "LineID", 0, 1, 1, 0, 0, 0, null, null, "Line"},
        {"ExLine", "ProductCode", 1, 1, 0, 0, 0, 0, null, "SELECT Name FROM ExProduct WHERE Code=?", "Product"},
        {"ExLine", "Quantity", 2, 1, 0, 0, 0, 0, null, null, "Quantity"}})
      sql("INSERT INTO BL_DefColumn (TableName, ColumnName, ColumnIndex, DataType, PrimaryKey, Length, Decimals, Required, DefaultValue, SqlDescription, Caption) VALUES (?,?,?,?,?,?,?,?,?,?,?)", row);
    // Flags 1,1 make this rule check both inserts and updates. A negative Price fails it, and
    // ${Name} and ${Price} in the message are placeholders of the MiscUtil.evaluateExpression
    // form.
    sql("INSERT INTO BL_DefJavaScriptRule (TableName, RuleIndex, SourceCode, UserMessage, ValidateInInsert, ValidateInUpdate, Severity) VALUES (?,?,?,?,?,?,?)",
        "ExProduct", 0, "return Price == null || Price >= 0;", "The price of ${Name} cannot be ${Price}", 1, 1, 2);
    // Only ValidateInInsert is set, so this rule runs on inserts alone, with Name as the column it
    // depends on. The second Hammer saved below repeats an existing Name.
    sql("INSERT INTO BL_DefSQLRule (TableName, RuleIndex, SQLSelect, DependColumns, UserMessage, ValidateInInsert, Severity) VALUES (?,?,?,?,?,?,?)",
        "ExProduct", 0, "SELECT Code FROM ExProduct WHERE Name=?", "Name", "There is already a product ${Name}", 1, 2);

    BLSystem blSystem = new BLSystem();
    // The dictionary is read from the BL_ tables at this point, after all the rows above are in
    // place.
    blSystem.startup(BusinessDictionaryFactory.createDictionaryFromDB());
    blSystem.activateSessionInThread();
    System.out.println("Dictionary: " + BLSession.getDictionary().getDefTables().keySet());

    Messages messages = new Messages();
    Record product = BLSession.createRecord("ExProduct");
    System.out.println("new: " + product.newRecord(messages, false) + " defaults Category=" + product.getFields().getValue("CategoryID") + " Stock=" + product.getFields().getValue("Stock"));
    product.getFields().setValue("Name", "Hammer");
    product.getFields().setValue("Price", "12.50");
    // Code is never set by hand; it is PRODUCT's sequence destination column, so its value is read
    // back after the save.
    System.out.println("save: " + product.save(messages, false) + " Code from the sequence=" + product.getFields().getValue("Code"));

    Record read = BLSession.createRecord("ExProduct");
    // Only the primary key Code is filled before read.
    read.getFields().setValue("Code", product.getFields().getValue("Code"));
    // getDescription shows the text behind CategoryID, the one CategoryID's SqlDescription query
    // looks up, instead of the raw id.
    System.out.println("read: " + read.read(messages, false) + " Name=" + read.getFields().getValue("Name") + " Category=" + read.getFields().getDescription("CategoryID"));
    read.edit(messages, false);
    // -3 breaks the JavaScript rule, so the next save returns false and its text lands in
    // messages, which keeps collecting across these calls.
    read.getFields().setValue("Price", -3);
    System.out.println("edit, save with a negative price: " + read.save(messages, false) + " " + messages);
    read.getFields().setValue("Price", 14);
    System.out.println("save with 14: " + read.save(messages, false) + " Price=" + read.getFields().getValue("Price"));

    Record copy = BLSession.createRecord("ExProduct");
    copy.newRecord(messages, false);
    copy.getFields().setValue("Name", "Hammer");
    // A fresh Messages makes the printout show only the second Hammer's outcome, not the earlier
    // price message.
    messages = new Messages();
    System.out.println("save of a second Hammer: " + copy.save(messages, false) + " " + messages);
    // The refused copy is cancelled before the next record is created.
    copy.cancel(messages);

    Record rake = BLSession.createRecord("ExProduct");
    rake.newRecord(messages, false);
    rake.getFields().setValue("Name", "Rake");
    rake.getFields().setValue("CategoryID", "G");
    rake.save(messages, false);
    // Drawing a value here advances PRODUCT after the codes used by Hammer and Rake.
    System.out.println("next sequence number for PRODUCT: " + BLSession.getSequence().getNextValue("PRODUCT"));

    // The lock is keyed by category, type and instance, with a timeout of 0. unlock must pass the
    // same three strings.
    BLSession.getLock().lock("ExProduct", "Record", "1", 0);
    System.out.println("lock taken on ExProduct 1, then released");
    BLSession.getLock().unlock("ExProduct", "Record", "1");

    // ExProduct.inCategory and ExProduct.expensive name ProductPersistence's queries.
    // CategoryID.Description is read back as CategoryID_Description, and the last argument of 1 is
    // printed as the page size.
    PageableRecordSet rst = BLSession.getConnection().executePageableQuery("SELECT Name, Price, CategoryID.Description FROM ExProduct.inCategory UNION SELECT Name, Price, CategoryID.Description FROM ExProduct.expensive ORDER BY Name", new Parameters("G", DataType.DT_STRING), 1);
    System.out.println("business query, " + rst.getPageCount() + " pages of 1:");
    for (int page = 0; page < rst.getPageCount(); page++) {
      // Pages are indexed from 0 up to getPageCount() minus one.
      rst.setPage(page);
      while (rst.next())
        System.out.println("  page " + page + ": " + rst.getString("Name") + " " + rst.getString("Price") + " " + rst.getString("CategoryID_Description"));
    }

    Record master = BLSession.createRecord("ExProduct");
    for (int i = 1; i <= 2; i++) {
      // Each line is created through master and gets LineID i and Quantity 5·i, so 5 and 10. Its
      // ProductCode is Hammer's Code.
      Record line = master.createRecord("ExLine");
      line.newRecord(messages, false);
      line.getFields().setValue("LineID", i);
      line.getFields().setValue("ProductCode", product.getFields().getValue("Code"));
      line.getFields().setValue("Quantity", i * 5);
    }
    // ProductCode.Description uses ExLine.ProductCode's SqlDescription, which selects the
    // product's Name.
    RecordSet lines = master.executeQueryDetail("SELECT LineID, ProductCode.Description, Quantity FROM ExLine");
    while (lines.next())
      System.out.println("detail line " + lines.getInt(0) + ": " + lines.getString(1) + " x" + lines.getInt(2));

    // Notes exists in the ExProduct table but has no BL_DefColumn row; the query after solve reads
    // back the row that solving should have written.
    Conflict conflict = Conflict.createConclictNotExistsColumnInDictionary("ExProduct", "Notes");
    System.out.println("conflict: " + conflict.getMessage());
    conflict.solve();
    RecordSet notes = DLSession.getConnection().executeQuery("SELECT ColumnIndex, DataType, Length FROM BL_DefColumn WHERE TableName=? AND ColumnName=?", parameters("ExProduct", "Notes"));
    notes.next();
    System.out.println("solved: BL_DefColumn ExProduct.Notes index=" + notes.getInt(0) + " DataType=" + notes.getInt(1) + " Length=" + notes.getInt(2));

    // read is put back into edit before delete, as before the earlier saves.
    read.edit(messages, false);
    System.out.println("delete: " + read.delete(messages, false) + " state=" + read.getState());

    // The business layer stops first because its session sits on top of the data-layer session.
    blSystem.deactivateSessionInThread();
    blSystem.stop();
    dlSystem.deactivateSessionInThread();
    dlSystem.stop();
  }

  /**
   * Runs on the default connection, with each value typed by parameters().
   */
  private static void sql(String sql, Object... values) {
    DLSession.getConnection().executeUpdate(sql, parameters(values));
  }

  /** Integer as DT_INT, Boolean as DT_BOOLEAN, anything else (null included) as DT_STRING. */
  private static Parameters parameters(Object... values) {
    Parameters parameters = new Parameters();
    for (Object value : values)
      parameters.addParameter(value, value instanceof Integer ? DataType.DT_INT : value instanceof Boolean ? DataType.DT_BOOLEAN : DataType.DT_STRING);
    return parameters;
  }
}
