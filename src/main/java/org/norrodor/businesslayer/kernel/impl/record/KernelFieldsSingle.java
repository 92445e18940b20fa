package org.norrodor.businesslayer.kernel.impl.record;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.norrodor.businesslayer.BLSession;
import org.norrodor.businesslayer.dictionary.DefColumn;
import org.norrodor.businesslayer.dictionary.DefTable;
import org.norrodor.businesslayer.kernel.services.record.KernelFields;
import org.norrodor.datalayer.Blob;
import org.norrodor.datalayer.Clob;
import org.norrodor.datalayer.DLDate;
import org.norrodor.datalayer.DLDateTime;
import org.norrodor.datalayer.DLSession;
import org.norrodor.datalayer.Parameters;
import org.norrodor.datalayer.RecordSet;

/**
 * Field values of one row of a dictionary table, indexed by column index. Each slot keeps a
 * current value and an original value; multivalue columns hold an ArrayList in both.
 */
public class KernelFieldsSingle implements KernelFields, Cloneable {
	
	private String _tableName = null;
	private Object[] _values = null;
	private Object[] _originalValues = null;
	private boolean[] _hasOriginalValue = null;
	private Descriptions _descriptions = null;
	private DefTable _defTable = null;
	private int _size = 0;

	public KernelFieldsSingle(String tableName) {
		_tableName = tableName;
		_defTable = BLSession.getDictionary().getDefTables().getDefTable(_tableName);
		_size = _defTable.getDefColumns().size();
		_values = new Object[_size];
		_originalValues = new Object[_size];
		_hasOriginalValue = new boolean[_size];
		_descriptions = new Descriptions(this);
		
		// Multivalue slots start as empty lists, never null, because clearField and the save loop
		// cast them to ArrayList and use them without a null check.
		for(int i=0;i<_defTable.getDefColumns().size();i++){
			if(_defTable.getDefColumns().getDefColumn(i).isMultivalue()){

				_values[i] = new ArrayList();
				_originalValues[i] = new ArrayList();
			}else{
				_values[i] = null;
				_originalValues[i] = null;
			}
			_hasOriginalValue[i] = false;
		}
		
	}
	
	public String getTableName() {
		return _tableName;
	}
	
	/** Devuelve el valor existente en el campo ya sea multivalor o monovalor */
	public Object getValue(String fieldName) {
		return _values[this.getIndexFromFieldName(fieldName)];
	}
	
	/** Devuelve el valor existente en el campo ya sea multivalor o monovalor */
	public Object getValue(int fieldIndex) {
		return _values[fieldIndex];
	}
	
	/** Devuelve la descripci\u00f3n de los datos.
	 * Si el campo es multivalor devuelve un <code>Map<Object,String></code> con clave=Valor y Valor=Descripcion
	 * Si el campo es monovalor devuelve un String con su descripcion
	 */
	public Object getDescription(String fieldName){
		return this.getDescription(this.getIndexFromFieldName(fieldName));
	}
	
	/** Devuelve la descripci\u00f3n de los datos.
	 * Si el campo es multivalor devuelve un <code>Map<Object,String></code> con clave=Valor y Valor=Descripcion
	 * Si el campo es monovalor devuelve un String con su descripcion
	 */
	public Object getDescription(int fieldIndex){
		return _descriptions.getDescription(fieldIndex);
	}

	/** Devuelve el valor original. En un registro nuevo los campos devolver\u00e1n siempre su valor por defecto 
	 * Si es multivalor devuelve un <code>ArrayList<Object></code> con los valores originales*/
	public Object getOriginalValue(String fieldName){
		return _originalValues[this.getIndexFromFieldName(fieldName)];
	}
	
	/** Devuelve el valor original. En un registro nuevo los campos devolver\u00e1n siempre su valor por defecto 
	 * Si es multivalor devuelve un <code>ArrayList<Object></code> con los valores originales*/
	public Object getOriginalValue(int fieldIndex){
		return _originalValues[fieldIndex];
	}
	
	public void setValue(String fieldName, Object value) {
		int fieldIndex = this.getIndexFromFieldName(fieldName);
		this.setValue(fieldIndex, value);
	}
	
	/**
	 * The stored value goes through RecordUtil.transformValue for the column. The original, the
	 * transformed value too, is recorded only on the first set after construction or clearField;
	 * later sets change only the current value.
	 */
	public void setValue(int fieldIndex, Object value) {
		_values[fieldIndex] = RecordUtil.transformValue(this.getDefColumn(fieldIndex), value);
		if(!_hasOriginalValue[fieldIndex]){
			_hasOriginalValue[fieldIndex] = true;
			_originalValues[fieldIndex] = _values[fieldIndex];
		}
	}
	
	public void clearField(String fieldName){
		int fieldIndex = this.getIndexFromFieldName(fieldName);
		this.clearField(fieldIndex);
	}
	
	/**
	 * A multivalue list is emptied in place, so any caller still holding that list sees it become
	 * empty. Callers that need the old contents must copy them first.
	 */
	public void clearField(int fieldIndex){
		if(_defTable.getDefColumns().getDefColumn(fieldIndex).isMultivalue()){
			((ArrayList)_values[fieldIndex]).clear();
			((ArrayList)_originalValues[fieldIndex]).clear();
			_hasOriginalValue[fieldIndex] = false;
		}else{
			_values[fieldIndex] = null;
			_originalValues[fieldIndex] = null;
			_hasOriginalValue[fieldIndex] = false;
		}
	}
	
	/**
	 * Originals are copies made by cloneValue, so later in-place edits to multivalue lists do not
	 * change them. Every field counts as having an original afterwards, even fields that were
	 * never set.
	 */
	public void setAllValuesAsOriginalValues(){
		for(int i=0;i<_values.length;i++){
			_originalValues[i] = this.cloneValue(_values[i]);
			_hasOriginalValue[i] = true;
		}
	}
	
	/**
	 * Devuelve un Iterator con todos los nombres de los campos
	 */
	public Iterator getFieldNames(){
		return _defTable.getDefColumns().keySet().iterator();
	}
	
	/**
	 * Devuelve el \u00edndice de un campo, si no est\u00e1 incluido dicho campo se ocasionar\u00e1 una excepci\u00f3n
	 */
	public int getIndex(String fieldName){
		return this.getIndexFromFieldName(fieldName);
	}
	
	/**
	 * Obtiene el nombre de un campo a partir de su \u00edndice. No incluye el nombre de la tabla,
	 * es solamente el nombre de la columna.
	 */
	public String getName(int fieldIndex){
		return _defTable.getDefColumns().getDefColumn(fieldIndex).getColumnName();
	}
	
	/**
	 * Obtiene el n\u00famero de campos que tiene el registro
	 */
	public int size(){
		return _defTable.getDefColumns().size();
	}
	
	/**
	 * Obtiene el DefColumn de un campo a partir de su nombre.
	 */
	public DefColumn getDefColumn(String fieldName){
		DefColumn defColumn = _defTable.getDefColumns().getDefColumn(fieldName);
		if(defColumn == null) throw new RuntimeException("No existe la la columna:"+fieldName);
		return defColumn;
	}
	
	/**
	 * Obtiene el DefColumn de un campo a partir de su index.
	 */
	public DefColumn getDefColumn(int fieldIndex){
		return _defTable.getDefColumns().getDefColumn(fieldIndex);
	}
	
	/**
	 * Obtiene el \u00edndice correspondiente al nombre del campo.
	 * Permite indicar el nombre de la tabla en el nombre del campo o,
	 * lo que es lo mismo, el nombre completo de la columna.
	 */
	private int getIndexFromFieldName(String fieldName){
		String realFieldName = null; 
		if(fieldName.startsWith(_tableName+"."))
			realFieldName = fieldName.substring(fieldName.indexOf(".")+1);
		else
			realFieldName = fieldName;
		DefColumn defColumn = _defTable.getDefColumns().getDefColumn(realFieldName);
		if(defColumn == null) throw new RuntimeException("En el diccionario no est\u00e1 definido el campo '"+fieldName+"' en la tabla '"+_tableName+"'");
		return defColumn.getColumnIndex();
	}
	
	
	/**
	 * Implementa el interface Clonen para poder hacer:<br>
	 * <code>KernelFieldsSingle myKernelFieldsSingle = (KernelFieldsSingle)currentKernelFieldsSingle.clone();</code>
	 */
	public Object clone(){
		KernelFieldsSingle singleFields = new KernelFieldsSingle(_tableName);
		for(int i=0;i<_values.length;i++){
			singleFields._values[i] = this.cloneValue(_values[i]);
			singleFields._originalValues[i] = this.cloneValue(_originalValues[i]);
			singleFields._hasOriginalValue[i] = _hasOriginalValue[i];
		}
		return singleFields;
	}
	
	/**
	 * Clona un Objeto con independencia de que sea multivalor o monovalor
	 */
	private Object cloneValue(Object obj){
		Object newObj = null;
		if(obj!=null){
			Class clazz = obj.getClass();
			if(clazz == Boolean.class)
				newObj = obj;
			else
			if(clazz == Byte.class)
				newObj = obj;
			else
			if(clazz == Short.class)
				newObj = obj;
			else
			if(clazz == Integer.class)
				newObj = obj;
			else
			if(clazz == Long.class)
				newObj = obj;
			else
			if(clazz == Float.class)
				newObj = obj;
			else
			if(clazz == Double.class)
				newObj = obj;
			else
			if(clazz == BigDecimal.class)
				newObj = obj;
			else
			if(clazz == String.class)
				newObj = obj;
			else
			if(clazz == Date.class)
				newObj = obj;
			else
			if(clazz == DLDate.class)
				newObj = obj;
			else
			if(clazz == DLDateTime.class)
				newObj = obj;
			else
			if(clazz == Clob.class)
				newObj = obj;
			else
			if(clazz == Blob.class)
				newObj = obj;
			else
			if(clazz == ArrayList.class){
				ArrayList<Object> values = (ArrayList)obj;
				ArrayList<Object> newValues = new ArrayList<Object>();
				for(int i=0;i<values.size();i++){
					newValues.add(this.cloneValue(values.get(i)));
				}
				newObj = newValues;
			}else{
				throw new RuntimeException("Clase fuera de rango "+clazz.getName());
			}
		}
		return newObj;
	}
	
	
	/**
	 * Esta clase guarda todo lo referente a las descripciones
	 * guardando cache. Cada vez que es accedido
	 * se comprueba que la parte del code NO ha cambiado, en tal caso vuelve a insertar
	 * en cache.
	 */
	private class Descriptions{

		private Object[] _values = null;
		private Object[] _descriptions = null;
		private Object[] _valuesDependColumns = null;
		private KernelFields _kernelFields = null;
		
		public Descriptions(KernelFields kernelFields){
			_kernelFields = kernelFields;
			_values = new Object[kernelFields.size()];
			_descriptions = new Object[kernelFields.size()];
			_valuesDependColumns = new Object[kernelFields.size()];
		}
		
	    public Object getDescription(int fieldIndex){

	    	DefColumn defColumn = _kernelFields.getDefColumn(fieldIndex); 
	    	List valuesDependColumns = null;
	    	// Depend column values are gathered in dictionary order so they can be compared with
	    	// the list cached by generateDescription. Lists are equal only if every element
	    	// matches in the same order.
	    	if(defColumn.getDependColumns().size()>0){
	    		// Si hay algun valor de las columnas de las que depende ha cambiado, hay que volver a resolver la sql
	    		valuesDependColumns = new ArrayList();
	    		for(int i=0;i<defColumn.getDependColumns().size();i++){
	    			valuesDependColumns.add(_kernelFields.getValue(defColumn.getDependColumns().get(i)));
	    		}
	    	}
	    	
	    	Object description = null;
			// A null value gives an empty description and never runs a query or touches the cache.
			if(_kernelFields.getValue(fieldIndex)==null){
				description = "";
			}else{
				if(defColumn.getDependColumns().size()==0){
					// No hay columnas de las que dependa
					if(!_kernelFields.getValue(fieldIndex).equals(_values[fieldIndex]))
						this.generateDescription(fieldIndex);
				}else{
					// El campo es monovalor o multivalor y hay columnas de las que depende
					if(!_kernelFields.getValue(fieldIndex).equals(_values[fieldIndex])
						 || !valuesDependColumns.equals(_valuesDependColumns[fieldIndex])) {
							this.generateDescription(fieldIndex);
					}
					
				}
				description = _descriptions[fieldIndex];
			}
			return description;
	    }
		
		private void generateDescription(int fieldIndex){
			DefColumn defColumn = _kernelFields.getDefColumn(fieldIndex); 
	    	List valuesDependColumns = null;
	    	if(defColumn.getDependColumns().size()>0){
	    		// Si hay algun valor de las columnas de las que depende ha cambiado, hay que volver a resolver la sql
	    		valuesDependColumns = new ArrayList();
	    		for(int i=0;i<defColumn.getDependColumns().size();i++){
	    			valuesDependColumns.add(_kernelFields.getValue(defColumn.getDependColumns().get(i)));
	    		}
	    	}
			if(defColumn.isMultivalue()){
				// A LinkedHashMap keeps the query's row order. If a key repeats, the later
				// description replaces the earlier one but keeps the first position.
				Map<Object,String> descriptions = new LinkedHashMap<Object,String>();
				String sql = defColumn.getSqlSearch();
				if(sql==null || sql.trim().equals("")) throw new RuntimeException("En un multivalue la SQLSearch no puede estar vacia:"+defColumn.getTableName()+"."+defColumn.getColumnName());
		  		Parameters parameters = new Parameters();
				// The search SQL is bound only with the depend column values, which is why those
				// values are part of the cache key.
				RecordUtil.setParametersFromValueRecord(parameters, _kernelFields, defColumn.getDependColumns());
				RecordSet rst = DLSession.getConnection().executeQuery(sql, parameters);
				while(rst.next()){
					// Column 0 of each row is the value and column 1 its description.
					descriptions.put(rst.getObject(0),rst.getString(1));
				}
				rst.close();
				
				_values[fieldIndex] = _kernelFields.getValue(fieldIndex);
				_valuesDependColumns[fieldIndex] = valuesDependColumns;
				_descriptions[fieldIndex] = descriptions;
			}else{
				String description = RecordUtil.getDescriptionSingleValue(_kernelFields, fieldIndex, _kernelFields.getValue(fieldIndex));
				// A missing description is stored as an empty string, so monovalue fields never
				// return a null description.
				if(description == null) description = "";
				_values[fieldIndex] = _kernelFields.getValue(fieldIndex);
				_valuesDependColumns[fieldIndex] = valuesDependColumns;
				_descriptions[fieldIndex] = description;
			}
		}
		
		
	}

}
