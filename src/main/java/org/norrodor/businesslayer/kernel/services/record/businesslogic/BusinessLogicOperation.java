/*
 * Names the record action that a context was created for.
 */
package org.norrodor.businesslayer.kernel.services.record.businesslogic;

public enum BusinessLogicOperation {
    READ,
    INSERT,
    UPDATE,
    DELETE,
    NEW,
    EDIT,
    CANCEL_EDIT,
    CANCEL_NEW,
}
