package org.norrodor.businesslayer;

import org.norrodor.businesslayer.kernel.services.lock.KernelLock;

/**
 * Bloqueos de la sesión; cada llamada pasa a su KernelLock, como Sequence hace con su
 * KernelSequence.
 */
public class Lock
{
    KernelLock _kernelLock;

    /**
     * Package-private, so a Lock can only be created from within this package; it fails fast on a
     * null kernel.
     */
    Lock(KernelLock kernelLock)
    {
        if (kernelLock == null)
        { // Null
            throw new RuntimeException("El parámetro 'kernelLock' no puede ser null");
        }

        _kernelLock = kernelLock;
    }

    public void lock(String category, String type, String instance, long timeout) throws LockException
    {
        _kernelLock.lock(category, type, instance, timeout);
    }

    public void unlock(String category, String type, String instance) throws LockException
    {
        _kernelLock.unlock(category, type, instance);
    }

    public void unlockFiltering(String dlsystemUID, String dlsessionUID, int duration)
    {
        _kernelLock.unlockFiltering(dlsystemUID, dlsessionUID, duration);
    }
}
