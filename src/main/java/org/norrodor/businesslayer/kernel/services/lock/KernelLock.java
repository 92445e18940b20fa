package org.norrodor.businesslayer.kernel.services.lock;

import org.norrodor.businesslayer.LockException;

/**
 * Locks are identified by category, type and instance; unlock takes the same three.
 */
public interface KernelLock {

	// Realiza un lock
	public abstract void lock(String category, String type, String instance, long timeout) throws LockException;
	public abstract void unlock(String category, String type, String instance) throws LockException;
	public abstract void unlockFiltering(String dlsystemUID, String dlsessionUID, int duration);

}
