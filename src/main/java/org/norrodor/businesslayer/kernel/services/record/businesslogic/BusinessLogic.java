/*
 * Provides record lifecycle hooks as empty methods, so a subclass overrides only the events it
 * needs. Most hooks receive a context holding the fields, the operation and the messages, while
 * validate receives the validate subtype. The session is set separately through its setter and is
 * null until then.
 */
package org.norrodor.businesslayer.kernel.services.record.businesslogic;

import org.norrodor.businesslayer.kernel.KernelSession;

@SuppressWarnings("UnusedParameters")
public class BusinessLogic {
    public void postNew(BusinessLogicContext context) {
    }

    public void preRead(BusinessLogicContext context) {
    }

    public void postRead(BusinessLogicContext context) {
    }

    public void preInsert(BusinessLogicContext context) {
    }

    public void postInsert(BusinessLogicContext context) {
    }

    public void preUpdate(BusinessLogicContext context) {
    }

    public void postUpdate(BusinessLogicContext context) {
    }

    public void preDelete(BusinessLogicContext context) {
    }

    public void postDelete(BusinessLogicContext context) {
    }

    public void preEdit(BusinessLogicContext context) {
    }

    public void preCancel(BusinessLogicContext context) {
    }

    public void validate(BusinessLogicContextValidate context) {
    }

    /**
     * No hook in this class reads it, so it matters only to subclasses that call getKernelSession.
     */
    private KernelSession kernelSession;

    public KernelSession getKernelSession() {
        return kernelSession;
    }

    public void setKernelSession(KernelSession kernelSession) {
        this.kernelSession = kernelSession;
    }
}
