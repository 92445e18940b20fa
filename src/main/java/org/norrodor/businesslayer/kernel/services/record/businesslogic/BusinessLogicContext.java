/*
 * Bundles what a business logic hook receives: the record's fields, the operation and the
 * messages. The three references are set once in the constructor and have no setters.
 */
package org.norrodor.businesslayer.kernel.services.record.businesslogic;

import org.norrodor.businesslayer.kernel.services.record.KernelFields;
import org.norrodor.datalayer.Messages;

public class BusinessLogicContext {
    private KernelFields _kernelFields;
    private BusinessLogicOperation _operation;
    private Messages _messages;
    
    
    /**
     * Arguments are stored as given, with no null checks, so each getter returns exactly what was
     * passed here.
     */
    public BusinessLogicContext(KernelFields kernelFields, BusinessLogicOperation operation, Messages messages) {
        _kernelFields = kernelFields;
        _operation = operation;
        _messages = messages;
    }

    public KernelFields getFields() {
        return _kernelFields;
    }

    public BusinessLogicOperation getOperation() {
        return _operation;
    }

    public Messages getMessages() {
        return _messages;
    }
}
