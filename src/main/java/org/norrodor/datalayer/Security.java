package org.norrodor.datalayer;

import org.norrodor.businesslayer.kernel.services.record.KernelFields;
import org.norrodor.businesslayer.kernel.services.record.businesslogic.BusinessLogicOperation;

/**
 * La política de acceso de la aplicación, que se entrega a DLSystem.setSecurity.
 */
public interface Security {
	boolean isAccessAuthorized(KernelFields kernelFields, BusinessLogicOperation operation);
}
