package org.norrodor.businesslayer.kernel.services.persistence;

import org.norrodor.businesslayer.kernel.services.record.KernelFields;

/**
 * Each operation acts on kf using the given name.
 */
public interface KernelPersistence {
	public boolean read(KernelFields kf, String name);
	public void insert(KernelFields kf, String name);
	public boolean update(KernelFields kf, String name);
	public boolean delete(KernelFields kf, String name);
}
