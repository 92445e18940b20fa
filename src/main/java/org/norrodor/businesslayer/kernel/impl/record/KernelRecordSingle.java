/*
 * Drives one row of a dictionary table through a state machine: UNDEFINED or READ, then newRecord
 * to NEW, read to READ, edit to editable READ, save back to READ, delete to DELETED, and cancel
 * back to the state before editing. Each operation first clears the messages, then, unless
 * validations are disabled, runs the generic table validation and the validation business logic,
 * and only then calls the named business-logic hooks around the table's persistence object. The
 * current fields, the cancel snapshot, the state and the editing flag are shared by all operations
 * and are changed together only through changeState.
 */
package org.norrodor.businesslayer.kernel.impl.record;

import java.util.ArrayList;
import java.util.List;

import org.norrodor.businesslayer.BLSession;
import org.norrodor.businesslayer.RecordState;
import org.norrodor.businesslayer.dictionary.DefTable;
import org.norrodor.businesslayer.kernel.services.record.KernelFields;
import org.norrodor.businesslayer.kernel.services.record.KernelRecord;
import org.norrodor.businesslayer.kernel.services.record.businesslogic.BusinessLogicOperation;
import org.norrodor.datalayer.Messages;

public class KernelRecordSingle implements KernelRecord {
	
	private String _tableSource = null;
	private String _connection = null;
	private DefTable _defTable = null;
	private KernelFieldsSingle _fields = null;
	/**
	 * Snapshot that cancel restores: empty fields after newRecord, a deep clone after edit, and
	 * null after save, delete or cancel.
	 */
	private KernelFieldsSingle _cancelFields = null;
	private RecordState _recordState = null;
	private boolean _isEditing = false;
	private boolean _disableValidations = false;
	private Messages messages;
	/**
	 * Passed to Messages.isSuccess, so it decides whether warnings alone make a validation step
	 * fail; it is false until setAllowWarnings is called.
	 */
	private boolean allowWarnings;
	
	public KernelRecordSingle(String tableName, String connection, boolean disableValidations){
		if(tableName==null || tableName.trim().equals("")) throw new RuntimeException("El parámetro 'tableName' no puede estar vacio");
		if(connection==null || connection.trim().equals("")) throw new RuntimeException("El parámetro 'connection' no puede estar vacio");
		_tableSource = tableName;
		_connection = connection;
		_disableValidations = disableValidations;

		_defTable = BLSession.getDictionary().getDefTables().getDefTable(_tableSource);
		// The record starts with empty current and cancel fields, in UNDEFINED state and not
		// editing.
		changeState(new KernelFieldsSingle(_tableSource),new KernelFieldsSingle(_tableSource),RecordState.UNDEFINED, false);
		
	}
	
	public boolean newRecord(){
		if(_isEditing) throw new RuntimeException("No es posible hacer un New si se está editando");
		
	 	this.getMessages().clear();
		
		if(!_disableValidations){
			// A true result from the generic validation cancels the operation, and it returns
			// false with the state unchanged.
			boolean cancelValidate = RecordUtil.genericTableValidate(_defTable, _fields, messages, BusinessLogicOperation.NEW);
			if(cancelValidate) return false;
			
			RecordUtil.callValidateBusinessLogic(_fields, BusinessLogicOperation.NEW, messages);
			// Messages are checked only after both validation steps have run, so errors from
			// either one stop the operation.
			if(!messages.isSuccess(allowWarnings)) return false;
		}
		
		// The current fields object is kept, not replaced, so values set before newRecord survive;
		// cancel goes back to empty fields. Defaults and postNew run after the state change.
		changeState(_fields,new KernelFieldsSingle(_tableSource),RecordState.NEW, true);
		RecordUtil.setDefaultValues(_fields);
		RecordUtil.callBusinessLogic(_fields, "postNew", messages);
		// With pre-generated sequences the value is assigned here; otherwise save assigns it just
		// before the insert.
		if(_defTable.isPreGenerateSequence()) RecordUtil.setSequenceValue(_fields);
		// Defaults, postNew changes and the sequence value become originals, so a fresh record
		// shows no pending changes.
		_fields.setAllValuesAsOriginalValues();
		return true;
	}
	
	public boolean read(){
		if(_isEditing) throw new RuntimeException("No es posible hacer un Read si se está editando");
		
	 	this.getMessages().clear();
		
		if(!_disableValidations){
			boolean cancelValidate = RecordUtil.genericTableValidate(_defTable, _fields, messages, BusinessLogicOperation.READ);
			if(cancelValidate) return false;
			
			RecordUtil.callValidateBusinessLogic(_fields, BusinessLogicOperation.READ, messages);
			if(!messages.isSuccess(allowWarnings)) return false;
		}
		
		RecordUtil.callBusinessLogic(_fields, "preRead", messages);
		// The persistence object is looked up through the dictionary on every call and works on
		// the current fields. A false result leaves the state untouched and returns false with a
		// message.
		boolean existsData = BLSession.getDictionary().getDefTables().getDefTable(_tableSource).getKernelPersistence().read(_fields, _connection);
		if(!existsData){
			messages.addMessage("No se han leido los datos.Comprueba que la fila no haya sido borrada o modificada.");
			return false;
		}
		// Originals are fixed before postRead, so any value postRead changes already differs from
		// its original.
		_fields.setAllValuesAsOriginalValues();
		RecordUtil.callBusinessLogic(_fields, "postRead", messages);
		changeState(_fields,_cancelFields,RecordState.READ, false);
		return true;
	}
	
	public boolean save(){
		if(!_isEditing) throw new RuntimeException("Para guardar el Record debe estar en modo de Edición");

	 	this.getMessages().clear();
		
		// NEW leads to an insert and READ to an update; any other state is rejected even while
		// editing.
		if(_recordState == RecordState.NEW){

			if(!_disableValidations){
				boolean cancelValidate = RecordUtil.genericTableValidate(_defTable, _fields, messages, BusinessLogicOperation.INSERT);
				if(cancelValidate) return false;
				
				RecordUtil.callValidateBusinessLogic(_fields, BusinessLogicOperation.INSERT, messages);
				if(!messages.isSuccess(allowWarnings)) return false;
			}
			
			RecordUtil.callBusinessLogic(_fields, "preInsert", messages);
			// Without pre-generation, the sequence is set after preInsert, so preInsert cannot see
			// it.
			if(!_defTable.isPreGenerateSequence()) RecordUtil.setSequenceValue(_fields);
			BLSession.getDictionary().getDefTables().getDefTable(_tableSource).getKernelPersistence().insert(_fields, _connection);
			_fields.setAllValuesAsOriginalValues();
			RecordUtil.callBusinessLogic(_fields, "postInsert", messages);
		}else
		if(_recordState == RecordState.READ){

			if(!_disableValidations){
				boolean cancelValidate = RecordUtil.genericTableValidate(_defTable, _fields, messages, BusinessLogicOperation.UPDATE);
				if(cancelValidate) return false;
				
				RecordUtil.callValidateBusinessLogic(_fields, BusinessLogicOperation.UPDATE, messages);
				if(!messages.isSuccess(allowWarnings)) return false;
			}
			
			RecordUtil.callBusinessLogic(_fields, "preUpdate", messages);
			boolean success = BLSession.getDictionary().getDefTables().getDefTable(_tableSource).getKernelPersistence().update(_fields, _connection);
			if(!success) messages.addMessage("Los datos no han podido ser actualizados ya que previamente han sido modificados/borrados");
			_fields.setAllValuesAsOriginalValues();
			RecordUtil.callBusinessLogic(_fields, "postUpdate", messages);
		}else{
			throw new RuntimeException("Es estado del Record no permite hacer un Save:"+_recordState);
		}
		// Rebuilds each field so that its current value is also its original. clearField resets
		// the original flag, so the following setValue records the value again as the original.
		for(int i=0;i<_fields.size();i++){

			Object value = null;
			if(_defTable.getDefColumns().getDefColumn(i).isMultivalue()){

				// Multivalue lists are copied first because clearField empties the stored list in
				// place, and that list is the same object returned by getValue.
				List<Object> newValue = new ArrayList<Object>();
				List<Object> listValues = (List<Object>)_fields.getValue(i);
				for(int j=0;j<listValues.size();j++){
					newValue.add(listValues.get(j));
				}
				value = newValue;
			}else{
				value = _fields.getValue(i);
			}
			// Vuelve a dejar los valores actuales como valores originales
			_fields.clearField(i);
			_fields.setValue(i, value);
		}
		// Editing ends with no cancel snapshot, and the state is READ after both insert and
		// update.
		changeState(_fields,null,RecordState.READ, false);
		return true;
	}
	
	public boolean delete(){
		if(!_isEditing) throw new RuntimeException("Para borrar el Record debe estar en modo de Edición");
		// delete is reached only through edit, since edit is the only way to be editing in READ
		// state.
		if(_recordState != RecordState.READ) throw new RuntimeException("Para borrar el Record debe estar en estado READ");

	 	this.getMessages().clear();

		if(!_disableValidations){
			boolean cancelValidate = RecordUtil.genericTableValidate(_defTable, _fields, messages, BusinessLogicOperation.DELETE);
			if(cancelValidate) return false;
			
			RecordUtil.callValidateBusinessLogic(_fields, BusinessLogicOperation.DELETE, messages);
			if(!messages.isSuccess(allowWarnings)) return false;
		}
		
		RecordUtil.callBusinessLogic(_fields, "preDelete", messages);
		boolean success = BLSession.getDictionary().getDefTables().getDefTable(_tableSource).getKernelPersistence().delete(_fields, _connection);
		if(!success) messages.addMessage("Los datos no han podido ser borrados puesto que ya han sido borrados con anterioridad");
		RecordUtil.callBusinessLogic(_fields, "postDelete", messages);
		// A DELETED record cannot be edited, because edit requires READ, but newRecord and read
		// are still allowed since they check only the editing flag.
		changeState(_fields,null,RecordState.DELETED, false);
		return true;
	}
	
	public boolean edit(){
		if(_isEditing) throw new RuntimeException("No es posible Editar el Record si YA se está editando");
		if(_recordState != RecordState.READ) throw new RuntimeException("El Record debe haber sido leido para poder ser editado");

	 	this.getMessages().clear();

		if(!_disableValidations){
			boolean cancelValidate = RecordUtil.genericTableValidate(_defTable, _fields, messages, BusinessLogicOperation.EDIT);
			if(cancelValidate) return false;
			
			RecordUtil.callValidateBusinessLogic(_fields, BusinessLogicOperation.EDIT, messages);
			if(!messages.isSuccess(allowWarnings)) return false;
		}
		
		RecordUtil.callBusinessLogic(_fields, "preEdit", messages);
		// clone copies each value and each multivalue list element by element, so later edits to
		// the current fields leave the snapshot unchanged.
		changeState(_fields,(KernelFieldsSingle)_fields.clone(),_recordState, true);
		return true;
	}
	
	public void cancel(){
		if(!_isEditing) throw new RuntimeException("No es posible cancelar el Record si no se está editando");
		
	 	this.getMessages().clear();
		
		if(_recordState == RecordState.NEW){
			RecordUtil.callBusinessLogic(_fields, "preCancelNew", messages);
		}else
			if(_recordState == RecordState.READ){
				RecordUtil.callBusinessLogic(_fields, "preCancelEdit", messages);
			}else{
				throw new RuntimeException("El estado no es válido para hacer un Cancel:"+_recordState);
			}
		
		// Cancelling a new record returns to UNDEFINED with the empty fields made by newRecord.
		// Cancelling an edit returns to READ with the clone taken by edit.
		RecordState newRecordState = null;
		if(_recordState == RecordState.NEW){
			newRecordState = RecordState.UNDEFINED;
		}else
			if(_recordState == RecordState.READ){
				newRecordState = RecordState.READ;
			}else{
				throw new RuntimeException("El estado no es válido para hacer un Cancel:"+_recordState);
			}
		changeState(_cancelFields,null,newRecordState, false);
	}
	
	public KernelFields getKernelFields(){
		return _fields;
	}
	
	public RecordState getState(){
		return _recordState;
	}

	public String getName() {
		return _tableSource;
	}

	public boolean isEditing() {
		return _isEditing;
	}

	/**
	 * The only place the four state fields are written, which keeps the fields, snapshot, state
	 * and editing flag consistent with each other.
	 */
	private void changeState(KernelFieldsSingle fields, KernelFieldsSingle cancelFields, RecordState recordState, boolean isEditing) {
		_fields = fields;
		_cancelFields = cancelFields;
		_recordState = recordState;
		_isEditing = isEditing;
	}
	
	public Messages getMessages() {
		// Created lazily. Each operation calls this before it reads the messages field directly,
		// so that field is non-null from then on.
		if(messages == null) messages = new Messages();
		return messages;
	}

	public void setMessages(Messages messages) {
		this.messages = messages;
	}

	public boolean isAllowWarnings() {
		return allowWarnings;
	}

	public void setAllowWarnings(boolean allowWarnings) {
		this.allowWarnings = allowWarnings;
	}
	
}
