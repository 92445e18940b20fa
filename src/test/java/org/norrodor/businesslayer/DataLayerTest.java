package org.norrodor.businesslayer;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.norrodor.datalayer.DLSession;
import org.norrodor.datalayer.RecordSet;
import org.norrodor.datalayer.TransactionState;

/**
 * The data layer's connections, named by a "(name)" prefix, and a transaction over both.
 */
class DataLayerTest extends DataBaseTest {

  @Override
  protected void define() {
    update("DROP TABLE IF EXISTS TstNote");
    update("CREATE TABLE TstNote (ID INT PRIMARY KEY, Text VARCHAR(20))");
  }

  private int count() {
    RecordSet rst = query("SELECT COUNT(*) FROM TstNote");
    rst.next();
    return rst.getInt(0);
  }

  @Test
  void aTransactionSpansEveryConnectionUntilCommit() throws Exception {
    DLSession.getTransaction().begin();
    assertEquals(1, update("(DEFAULT) INSERT INTO TstNote VALUES (?, ?)", 1, "one"));
    assertEquals(1, update("(DICTIONARY)INSERT INTO TstNote VALUES (?, ?)", 2, "two"));
    RecordSet rst = query("(DICTIONARY)SELECT Text FROM TstNote WHERE ID=?", 2);
    assertTrue(rst.next());
    assertEquals("two", rst.getString("text"));

    int[] seen = new int[1];
    assertNull(inOtherSession(() -> seen[0] = count()));
    assertEquals(0, seen[0]);

    DLSession.getTransaction().commit();
    assertEquals(TransactionState.NO_TRANSACTION, DLSession.getTransaction().getState());
    assertNull(inOtherSession(() -> seen[0] = count()));
    assertEquals(2, seen[0]);
  }

  @Test
  void anUnknownConnectionIsRefused() {
    RuntimeException ex = assertThrows(RuntimeException.class, () -> query("(NOWHERE)SELECT 1"));
    assertTrue(ex.getMessage().contains("NOWHERE"));
  }
}
