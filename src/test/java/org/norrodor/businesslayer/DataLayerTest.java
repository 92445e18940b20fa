/*
 * Checks that a statement prefixed with a connection name in parentheses runs on that connection.
 * It also checks that a transaction hides writes made on both connections from another thread's
 * session until commit. Finally, it checks that each thread gets sessions of its own over the same
 * tables. Both tests work on TstNote, which has one key column and one text column.
 */
package org.norrodor.businesslayer;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.norrodor.datalayer.DLSession;
import org.norrodor.datalayer.DataType;
import org.norrodor.datalayer.Messages;
import org.norrodor.datalayer.RecordSet;
import org.norrodor.datalayer.TransactionState;

/**
 * The data layer's connections, named by a "(name)" prefix, a transaction over both, and the
 * sessions of each thread.
 */
class DataLayerTest extends DataBaseTest {

  @Override
  protected void define() {
    update("DROP TABLE IF EXISTS TstNote");
    update("CREATE TABLE TstNote (ID INT PRIMARY KEY, Text VARCHAR(20))");
    insert("BL_DefTable", "TableName", "TstNote");
    column("TstNote", "ID", 0, DataType.DT_INT, true);
    column("TstNote", "Text", 1, DataType.DT_STRING, false);
  }

  private int count() {
    RecordSet rst = query("SELECT COUNT(*) FROM TstNote");
    rst.next();
    return rst.getInt(0);
  }

  @Test
  void aTransactionSpansEveryConnectionUntilCommit() throws Exception {
    // Both inserts below run inside this transaction, one written with a space after the prefix
    // and one without.
    DLSession.getTransaction().begin();
    assertEquals(1, update("(DEFAULT) INSERT INTO TstNote VALUES (?, ?)", 1, "one"));
    assertEquals(1, update("(DICTIONARY)INSERT INTO TstNote VALUES (?, ?)", 2, "two"));
    RecordSet rst = query("(DICTIONARY)SELECT Text FROM TstNote WHERE ID=?", 2);
    assertTrue(rst.next());
    // The column is looked up as "text" although it was created as Text.
    assertEquals("two", rst.getString("text"));

    int[] seen = new int[1];
    // The other thread has a session of its own, so it sees neither uncommitted row.
    assertNull(inOtherSession(() -> seen[0] = count()));
    assertEquals(0, seen[0]);

    DLSession.getTransaction().commit();
    // Commit ends the transaction, and only after that are both rows seen from outside.
    assertEquals(TransactionState.NO_TRANSACTION, DLSession.getTransaction().getState());
    assertNull(inOtherSession(() -> seen[0] = count()));
    assertEquals(2, seen[0]);
  }

  private static void saveAndRead(int id, String text) {
    Record note = newRecord("TstNote");
    note.getFields().setValue("ID", id);
    note.getFields().setValue("Text", text);
    Messages messages = new Messages();
    assertTrue(note.save(messages, false), messages.toString());
    assertEquals(text, read("TstNote", id).getFields().getValue("Text"));
  }

  @Test
  void eachThreadHasItsOwnSessions() throws Exception {
    String[] otherUID = new String[1];
    assertNull(inOtherSession(() -> {
      otherUID[0] = DLSession.getUID();
      saveAndRead(1, "other");
    }));
    // The UID differs from thread to thread, yet the row saved in the other thread is read back
    // here.
    assertNotEquals(otherUID[0], DLSession.getUID());
    saveAndRead(2, "main");
    assertEquals("other", read("TstNote", 1).getFields().getValue("Text"));
  }
}
