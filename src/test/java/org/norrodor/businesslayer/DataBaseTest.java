/*
 * Sets up each test in a fixed order. The data layer starts once and stays up for every later
 * test. Each test then reloads schema.sql and empties the framework tables. The subclass writes
 * its rows in define(), and only after that is the business dictionary built from those rows. The
 * static SQL helpers go through the connection of the current thread's data-layer session, so they
 * work only between startSessions and stopSessions or inside inOtherSession. insert and column
 * turn name, value pairs into rows, while newRecord and read drive records through the business
 * session.
 */
package org.norrodor.businesslayer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.norrodor.businesslayer.dictionary.BusinessDictionaryFactory;
import org.norrodor.datalayer.DLConfig;
import org.norrodor.datalayer.DLSession;
import org.norrodor.datalayer.DLSystem;
import org.norrodor.datalayer.DataType;
import org.norrodor.datalayer.Messages;
import org.norrodor.datalayer.Parameters;
import org.norrodor.datalayer.RecordSet;
import org.norrodor.datalayer.kernel.impl.connection.jdbc.KernelConnectionFactoryImplJDBC;

/**
 * Starts the data layer on MariaDB (NORRODOR_DB_URL, NORRODOR_DB_USER, NORRODOR_DB_PASSWORD; this
 * machine's test database by default) with the shipped schema and empty framework tables; each
 * test class then writes its own dictionary rows in define() and gets a business session on the
 * dictionary built from the database.
 */
public abstract class DataBaseTest {
  /**
   * Static, so the data layer is started once per JVM and shared by every test class; a test that
   * changes it, such as its security, must put it back.
   */
  protected static DLSystem dlSystem;
  /**
   * Rebuilt for each test, because its dictionary comes from that test's define() rows.
   */
  protected BLSystem blSystem;

  protected abstract void define();

  @BeforeEach
  void startSessions() throws Exception {
    if (dlSystem == null) {
      String url = env("NORRODOR_DB_URL", "jdbc:mariadb://localhost:3306/test");
      DLConfig config = new DLConfig();
      config.addConnection("DEFAULT", new KernelConnectionFactoryImplJDBC(url, env("NORRODOR_DB_USER", "root"), env("NORRODOR_DB_PASSWORD", "")));
      // DICTIONARY reuses the DEFAULT factory, so both names reach the same database.
      config.addConnection("DICTIONARY", config.getConnection("DEFAULT"));
      config.setDefaultConnectionName("DEFAULT");
      // Backtick escaping matches the quotes that insert puts around column names.
      config.setValue("DL.DataBase.ColumnEscapeCharacter", "`", DataType.DT_STRING);
      dlSystem = new DLSystem();
      dlSystem.startup(config);
    }
    // Sessions belong to a thread, so this runs for every test, not only the first.
    dlSystem.activateSessionInThread();
    try (InputStream is = BusinessDictionaryFactory.class.getResourceAsStream("schema.sql")) {
      // Text from -- to the end of each line is dropped and the rest is split on ';', so no
      // statement may hold either one inside a literal.
      for (String statement : new String(is.readAllBytes(), StandardCharsets.UTF_8).replaceAll("--.*", "").split(";")) {
        if (!statement.isBlank())
          update(statement);
      }
    }
    // Empties the framework tables so that rows left by an earlier test cannot reach this test's
    // dictionary.
    for (String table : new String[]{"BL_DefTable", "BL_DefColumn", "BL_DefJavaScriptRule", "BL_DefSQLRule", "BL_DefMasterDetail", "BL_Sequence", "BL_SequenceValues", "BL_LOCK", "DL_User"})
      update("DELETE FROM " + table);
    // define() must run before the dictionary is read, since createDictionaryFromDB builds it from
    // the rows define() writes.
    define();
    blSystem = new BLSystem();
    blSystem.startup(BusinessDictionaryFactory.createDictionaryFromDB());
    blSystem.activateSessionInThread();
  }

  @AfterEach
  void stopSessions() {
    // Closed in the reverse order of opening.
    blSystem.deactivateSessionInThread();
    dlSystem.deactivateSessionInThread();
  }

  private static String env(String name, String defaultValue) {
    return System.getenv(name) == null ? defaultValue : System.getenv(name);
  }

  /**
   * Returns the affected row count, as reported by the current thread's connection.
   */
  protected static int update(String sql, Object... values) {
    return DLSession.getConnection().executeUpdate(sql, parameters(values));
  }

  protected static RecordSet query(String sql, Object... values) {
    return DLSession.getConnection().executeQuery(sql, parameters(values));
  }

  /**
   * Maps Integer to DT_INT, Boolean to DT_BOOLEAN, and everything else, null included, to
   * DT_STRING.
   */
  private static Parameters parameters(Object... values) {
    Parameters parameters = new Parameters();
    for (Object value : values)
      parameters.addParameter(value, value instanceof Integer ? DataType.DT_INT : value instanceof Boolean ? DataType.DT_BOOLEAN : DataType.DT_STRING);
    return parameters;
  }

  /** Inserts a row given as column, value, column, value... */
  protected static void insert(String table, Object... columnsAndValues) {
    StringBuilder columns = new StringBuilder();
    StringBuilder marks = new StringBuilder();
    // Example: insert("T", "A", 1, "B", "x") builds INSERT INTO T (`A`,`B`) VALUES (?,?) with
    // values 1 and "x"; an odd number of arguments fails at i + 1.
    Object[] values = new Object[columnsAndValues.length / 2];
    for (int i = 0; i < columnsAndValues.length; i += 2) {
      columns.append(i == 0 ? "`" : ",`").append(columnsAndValues[i]).append("`");
      marks.append(i == 0 ? "?" : ",?");
      values[i / 2] = columnsAndValues[i + 1];
    }
    update("INSERT INTO " + table + " (" + columns + ") VALUES (" + marks + ")", values);
  }

  /** A BL_DefColumn row; extra holds more column, value pairs. */
  protected static void column(String table, String name, int index, DataType dataType, boolean primaryKey, Object... extra) {
    // Six fixed pairs fill the first 12 slots; DataType is stored as its ordinal and Caption
    // repeats the column name.
    Object[] row = new Object[12 + extra.length];
    Object[] fixed = {"TableName", table, "ColumnName", name, "ColumnIndex", index, "DataType", dataType.ordinal(), "PrimaryKey", primaryKey, "Caption", name};
    System.arraycopy(fixed, 0, row, 0, 12);
    System.arraycopy(extra, 0, row, 12, extra.length);
    insert("BL_DefColumn", row);
  }

  protected static Record newRecord(String table) {
    Record record = BLSession.createRecord(table);
    Messages messages = new Messages();
    // Fails the test with the collected messages when the record refuses to start a new row.
    if (!record.newRecord(messages, false))
      throw new AssertionError(messages.toString());
    return record;
  }

  protected static Record read(String table, Object... key) {
    Record record = BLSession.createRecord(table);
    int k = 0;
    // Key values are taken in column order and given only to primary-key fields, so key must list
    // them in that order.
    for (int i = 0; i < record.getFields().size(); i++)
      if (record.getFields().getDefColumn(i).isPrimaryKey())
        record.getFields().setValue(i, key[k++]);
    Messages messages = new Messages();
    // A failed read yields null, which tests use to check that a row is gone.
    return record.read(messages, false) ? record : null;
  }

  /** Runs the task in another thread with sessions of its own, and gives back what it threw. */
  protected Throwable inOtherSession(Runnable task) throws InterruptedException {
    AtomicReference<Throwable> thrown = new AtomicReference<>();
    // The new thread activates sessions of its own, since sessions belong to a thread, and
    // releases them even if the task throws.
    Thread thread = new Thread(() -> {
      dlSystem.activateSessionInThread();
      blSystem.activateSessionInThread();
      try {
        task.run();
      } catch (Throwable t) {
        thrown.set(t);
      } finally {
        blSystem.deactivateSessionInThread();
        dlSystem.deactivateSessionInThread();
      }
    });
    thread.start();
    // join waits for the task, so whatever it wrote is visible to the caller; null means the task
    // ran without throwing.
    thread.join();
    return thrown.get();
  }
}
