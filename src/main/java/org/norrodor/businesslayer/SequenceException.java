/*
 * Checked exception with only a message, declared by Sequence's next-value calls.
 */
package org.norrodor.businesslayer;

public class SequenceException extends Exception
{
    public SequenceException(String msg)
    {
        super(msg);
    }
}
