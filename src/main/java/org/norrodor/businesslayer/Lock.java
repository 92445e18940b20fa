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

    public void lock(String focCod, String surrogateKey, String user, long timeout) throws LockException
    {
        _kernelLock.lock(focCod, surrogateKey, user, timeout);
    }

    public void unlock(String focCod, String surrogateKey, String user) throws LockException
    {
        _kernelLock.unlock(focCod, surrogateKey, user);
    }

    public void unlockFiltering(String focCod, String user, int mode)
    {
        _kernelLock.unlockFiltering(focCod, user, mode);
    }
}
