/*
 * Wraps a KernelSequence and forwards each next-value request to it, turning no partitioner, one
 * partitioner or a given list into the list the kernel takes.
 */
package org.norrodor.businesslayer;

import java.util.ArrayList;
import java.util.List;

import org.norrodor.businesslayer.kernel.services.sequence.KernelSequence;

public class Sequence
{
    KernelSequence _kernelSequence;
    
    Sequence(KernelSequence kernelSequence)
    {
        // Rejected at construction so no later getNextValue call can dereference a null kernel.
        if (kernelSequence == null)
        { // Null
            throw new RuntimeException("El parámetro 'kernelSequence' no puede ser null");
        }
        
        _kernelSequence = kernelSequence;
    }
    
    public long getNextValue(String sequenceName) throws SequenceException
    {
        // With no partitioner the kernel is passed an empty list rather than null.
        ArrayList<String>partitioner = new ArrayList<String>();
        return _kernelSequence.getNextValue(sequenceName, partitioner);
    }

    public long getNextValue(String sequenceName, String partitioner) throws SequenceException
    {
        ArrayList<String>partitioners = new ArrayList<String>();
        partitioners.add(partitioner);
        
        return _kernelSequence.getNextValue(sequenceName, partitioners);
    }
    
    public long getNextValue(String sequenceName, List<String>partitioners) throws SequenceException
    {
        return _kernelSequence.getNextValue(sequenceName, partitioners);
    }
}
