package org.norrodor.businesslayer.kernel.services.lock;

import org.norrodor.businesslayer.LockException;

/**
 * Locks are identified by focCod, surrogateKey and user; unlock takes the same three.
 */
public interface KernelLock {

	// Realiza un lock
	public abstract void lock(String focCod, String surrogateKey,String user, long timeout) throws LockException;
	public abstract void unlock(String focCod, String surrogateKey,String user) throws LockException;
	public abstract void unlockFiltering(String focCod, String user, int mode);

}
