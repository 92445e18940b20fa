/*
 * Contract for getting the next long value of a named sequence, further keyed by partitioner
 * strings.
 */
package org.norrodor.businesslayer.kernel.services.sequence;

import java.util.List;

import org.norrodor.businesslayer.SequenceException;

public interface KernelSequence {
    void init();

    long getNextValue(String sequenceName, List<String> partitioners) throws SequenceException;
}
