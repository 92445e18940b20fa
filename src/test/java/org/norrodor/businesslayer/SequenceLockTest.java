/*
 * Checks the session's numbering sequences and record locks against two sequences that the define
 * step seeds in the database. The sequence test walks through the per-partitioner counters, the
 * limit, wrap-around and rejected inputs. The lock test alternates between this session and
 * another session on the same key, so later steps depend on the locks taken and released by
 * earlier ones.
 */
package org.norrodor.businesslayer;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The session's sequence (BL_Sequence, BL_SequenceValues) and lock (BL_LOCK).
 */
class SequenceLockTest extends DataBaseTest {

  @Override
  protected void define() {
    // INVOICE allows only 1 and 2 and does not wrap, so a third value for the same partitioner
    // must fail.
    insert("BL_Sequence", "CodSequence", "INVOICE", "MinValue", 1, "MaxValue", 2, "Cyclic", false);
    // ROUND is cyclic, so after 6 it starts again at 5.
    insert("BL_Sequence", "CodSequence", "ROUND", "MinValue", 5, "MaxValue", 6, "Cyclic", true);
  }

  @Test
  void numbersStartAtTheMinimumForEachPartitionerAndStopAtTheMaximum() throws Exception {
    Sequence sequence = BLSession.getSequence();
    assertEquals(1, sequence.getNextValue("INVOICE", "2026"));
    assertEquals(2, sequence.getNextValue("INVOICE", "2026"));
    // A list partitioner keeps its own counter, separate from "2026" alone, so it restarts at the
    // minimum.
    assertEquals(1, sequence.getNextValue("INVOICE", Arrays.asList("2026", "B")));
    // The "2026" counter already handed out 2, the maximum of a non-cyclic sequence, so the next
    // call throws.
    assertThrows(SequenceException.class, () -> sequence.getNextValue("INVOICE", "2026"));
    assertEquals(5, sequence.getNextValue("ROUND"));
    assertEquals(6, sequence.getNextValue("ROUND"));
    assertEquals(5, sequence.getNextValue("ROUND"));
    // The "*" partitioner and a sequence that was never defined are both refused.
    assertThrows(RuntimeException.class, () -> sequence.getNextValue("INVOICE", "*"));
    assertThrows(RuntimeException.class, () -> sequence.getNextValue("MISSING"));
  }

  @Test
  void aLockIsRefusedToAnotherSessionUntilItIsUnlocked() throws Exception {
    Lock lock = BLSession.getLock();
    lock.lock("Invoice", "Record", "42", 0);
    // Both a timed lock and an unlock from the other session fail while this session holds the
    // record; lockOrUnlock wraps the LockException, so the test checks the cause.
    assertTrue(inOtherSession(() -> lockOrUnlock(true, 100)).getCause() instanceof LockException);
    assertTrue(inOtherSession(() -> lockOrUnlock(false, 0)).getCause() instanceof LockException);

    lock.unlock("Invoice", "Record", "42");
    assertNull(inOtherSession(() -> lockOrUnlock(true, 0)));
    // The other session locked the record at the previous step and still holds it, so this session
    // is now refused.
    assertThrows(LockException.class, () -> lock.lock("Invoice", "Record", "42", 0));
    // The lock on the next line succeeds only after this call with null filters clears the record
    // the other session left behind.
    lock.unlockFiltering(null, null, 0);
    lock.lock("Invoice", "Record", "42", 0);
  }

  private static void lockOrUnlock(boolean lock, long timeout) {
    try {
      if (lock)
        BLSession.getLock().lock("Invoice", "Record", "42", timeout);
      else
        BLSession.getLock().unlock("Invoice", "Record", "42");
    } catch (LockException ex) {
      // The checked LockException is wrapped so that the call fits a lambda that cannot throw it.
      throw new RuntimeException(ex);
    }
  }
}
