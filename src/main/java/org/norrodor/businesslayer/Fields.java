/*
 * Wraps a record's KernelFields: reads, lookups and clearing pass straight through, and values are
 * converted on the way in. Both setValue overloads look up the column definition and convert the
 * incoming value to the column's DataType with DLConvert before storing it, so the kernel receives
 * typed values. Multivalue columns take a List and receive a new list of converted elements.
 */
package org.norrodor.businesslayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.norrodor.businesslayer.dictionary.DefColumn;
import org.norrodor.businesslayer.kernel.services.record.KernelFields;
import org.norrodor.datalayer.DLConvert;
import org.norrodor.datalayer.DataType;

/**
 * Objeto que contiene todos los campos de un Record
 */
public class Fields {

  private KernelFields _kernelFields;

  Fields(KernelFields pKernelFields) {
    _kernelFields = pKernelFields;
  }

  KernelFields getKernelFields() {
    return (_kernelFields);
  }

  /**
   * Lets the package swap the underlying field store; all later calls go to the new one.
   */
  void setKernelFields(KernelFields pKernelFields) {
    _kernelFields = pKernelFields;
  }

  public Object getValue(String pFieldName) {
    return (_kernelFields.getValue(pFieldName));
  }

  public Object getValue(int pFieldIndex) {
    return (_kernelFields.getValue(pFieldIndex));
  }

  public Object getDescription(String pFieldName) {
    return (_kernelFields.getDescription(pFieldName));
  }

  public Object getDescription(int pFieldIndex) {
    return (_kernelFields.getDescription(pFieldIndex));
  }

  public Object getOriginalValue(String pFieldName) {
    return (_kernelFields.getOriginalValue(pFieldName));
  }

  public Object getOriginalValue(int pFieldIndex) {
    return (_kernelFields.getOriginalValue(pFieldIndex));
  }

  public void setValue(String pFieldName, Object value) {
    DefColumn defColumn = _kernelFields.getDefColumn(pFieldName);
    // Unknown names are rejected here, with the table name in the message, before any conversion.
    if (defColumn == null)
      throw (new RuntimeException("No existe el nombre del campo '" + pFieldName + "' en la tabla '" + _kernelFields.getTableName() + "'"));

    DataType dataType = defColumn.getDataType();

    Object realValue;
    if (defColumn.isMultivalue()) {
      // A multivalue column expects a List. Each element is converted on its own and the caller's
      // list is not stored, so a two-element input yields a new two-element list of converted
      // values.
      List legacyValues = (List) value;
      List<Object> realValues = new ArrayList();
      Iterator it = legacyValues.iterator();
      while (it.hasNext()) {
        Object legacyValue = it.next();
        realValues.add(DLConvert.getObjectFromLegacyObject(legacyValue, dataType));
      }
      realValue = realValues;
    } else {
      realValue = DLConvert.getObjectFromLegacyObject(value, dataType);
    }

    _kernelFields.setValue(pFieldName, realValue);
  }

  public void setValue(int pFieldIndex, Object value) {
    // Same conversion as the name-based setter, with the column found by position.
    DefColumn defColumn = _kernelFields.getDefColumn(pFieldIndex);
    DataType dataType = defColumn.getDataType();

    Object realValue;
    if (defColumn.isMultivalue()) {
      List legacyValues = (List) value;
      List<Object> realValues = new ArrayList();
      Iterator it = legacyValues.iterator();
      while (it.hasNext()) {
        Object legacyValue = it.next();
        realValues.add(DLConvert.getObjectFromLegacyObject(legacyValue, dataType));
      }
      realValue = realValues;
    } else {
      realValue = DLConvert.getObjectFromLegacyObject(value, dataType);
    }

    _kernelFields.setValue(pFieldIndex, realValue);
  }

  public Iterator getFieldNames() {
    return (_kernelFields.getFieldNames());
  }

  public int getIndex(String fieldName) {
    return (_kernelFields.getIndex(fieldName));
  }

  public String getName(int fieldIndex) {
    return (_kernelFields.getName(fieldIndex));
  }

  public int size() {
    return (_kernelFields.size());
  }

  public DefColumn getDefColumn(String pFieldName) {
    return (_kernelFields.getDefColumn(pFieldName));
  }

  public DefColumn getDefColumn(int pFieldIndex) {
    return (_kernelFields.getDefColumn(pFieldIndex));
  }

  public void clearField(String pFieldName) {
    _kernelFields.clearField(pFieldName);
  }

  public void clearField(int pFieldIndex) {
    _kernelFields.clearField(pFieldIndex);
  }

  /**
   * Clears by position from 0 to size()-1, re-reading size() on each pass.
   */
  public void clearAllFields() {
    for (int i = 0; i < size(); i++) {
      clearField(i);
    }
  }
}
