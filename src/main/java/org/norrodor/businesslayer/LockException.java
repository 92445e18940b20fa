/*
 * Checked exception that carries only a text message.
 */
package org.norrodor.businesslayer;

public class LockException extends Exception {
  public LockException(String msg) {
    super(msg);
  }
}
