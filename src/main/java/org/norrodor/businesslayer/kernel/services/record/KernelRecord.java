package org.norrodor.businesslayer.kernel.services.record;

import org.norrodor.businesslayer.RecordState;
import org.norrodor.datalayer.Messages;

/**
 * Row operations report their outcome as a boolean instead of throwing; the Messages object
 * exchanged through getMessages and setMessages carries the details.
 */
public interface KernelRecord {

    //new row
    boolean newRecord();

    //retrieve one row
    boolean read();

    //save row
    boolean save();

    //remove one row
    boolean delete();

    //edit
    boolean edit();

    //cancel edit
    void cancel();

    //getKernelFields
    KernelFields getKernelFields();

    //getState
    RecordState getState();

    //getName
    String getName();

    //isEditing
    boolean isEditing();

    //getMessages
    Messages getMessages();

    //setMessages
    void setMessages(Messages messages);

    //isAllowWarnings
    boolean isAllowWarnings();

    //setAllowWarnings
    void setAllowWarnings(boolean value);
}
