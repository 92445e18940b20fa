/*
 * Gives the validate hook its own parameter type. It adds no state and passes every argument to
 * the parent constructor.
 */
package org.norrodor.businesslayer.kernel.services.record.businesslogic;

import org.norrodor.businesslayer.kernel.services.record.KernelFields;
import org.norrodor.datalayer.Messages;

public class BusinessLogicContextValidate extends BusinessLogicContext {
    public BusinessLogicContextValidate(KernelFields kernelFields, BusinessLogicOperation operation, Messages messages) {
        super(kernelFields, operation, messages);
    }
}
