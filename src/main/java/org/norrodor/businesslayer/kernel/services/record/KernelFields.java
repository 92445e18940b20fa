/*
 * Declares access to one record's fields for a named table: current and original values,
 * descriptions, column definitions and clearing. Most of these come in pairs, one keyed by field
 * name and one by position. getFieldNames, getIndex, getName and size describe the field set.
 */
package org.norrodor.businesslayer.kernel.services.record;

import java.util.Iterator;

import org.norrodor.businesslayer.dictionary.DefColumn;

public interface KernelFields {

    //get metadata information
    String getTableName();

    //get
    Object getValue(String fieldName);
    Object getValue(int fieldIndex);

    //get
    Object getOriginalValue(String fieldName);
    Object getOriginalValue(int fieldIndex);

    //set
    void setValue(String fieldName, Object value);
    void setValue(int fieldIndex, Object value);

    //get description field
    Object getDescription(String fieldName);
    Object getDescription(int fieldIndex);

    //field info
    Iterator getFieldNames();
    /**
     * Pairs with getName to convert between the name form and the index form used by the other
     * methods.
     */
    int getIndex(String fieldName);
    String getName(int fieldIndex);
    int size();
    DefColumn getDefColumn(String fieldName);
    DefColumn getDefColumn(int fieldIndex);

    //clear field
    void clearField(String fieldName);
    void clearField(int fieldIndex);
}
