package org.norrodor.businesslayer.kernel.services.persistence;

import org.norrodor.businesslayer.kernel.services.record.KernelFields;

/**
 * Each operation acts on fields using the given connection.
 */
public interface KernelPersistence {
	public boolean read(KernelFields fields, String connection);
	public void insert(KernelFields fields, String connection);
	public boolean update(KernelFields fields, String connection);
	public boolean delete(KernelFields fields, String connection);
}
