/*
 * Describes one table: its name, connection, class names, sequence settings, texts, columns,
 * JavaScript and SQL rules and master-detail links, mostly as plain properties. append merges a
 * second description into this one. Non-blank strings and non-empty partition lists overwrite,
 * columns are added or replaced by name while keeping their positions, and rules are appended
 * after the existing ones with new indexes. setConnectionName replaces a null or blank name with
 * the default from DLSession.
 */
package org.norrodor.businesslayer.dictionary;

import java.util.ArrayList;

import org.norrodor.businesslayer.kernel.services.persistence.KernelPersistence;
import org.norrodor.businesslayer.kernel.services.record.businesslogic.BusinessLogic;
import org.norrodor.datalayer.DLSession;

public class DefTable {
	private String _tableName;
	private String _connectionName;
	private boolean _virtual;
	private String _recordFQCN;
	private String _businessLogicFQCN;
	private String _kernelPersistenceFQCN;
	private String _sequenceName;
	private String _sequenceDestinationColumn;
	private ArrayList<String> _sequencePartitionersColumns; 
	private String _caption;
	private String _description;
	private BusinessLogic _businessLogic;
	private KernelPersistence _kernelPersistence;
	private JavaScriptRules _javaScriptRules;
	private SQLRules _sqlRules;
	private DefMasterDetails _defMasterDetails;
	private DefColumns _defColumns;
	private boolean _preGenerateSequence;
	
	public DefTable() {
		
	}
	
	public void setTableName(String tableName) {
		_tableName=tableName;
	}
	public String getTableName() {
		return _tableName;
	}

	public void setVirtual(boolean virtual) {
		_virtual=virtual;
	}
	public boolean isVirtual() {
		return _virtual;
	}

	public void setRecordFQCN(String recordFQCN) {
		_recordFQCN=recordFQCN;
	}
	public String getRecordFQCN() {
		return _recordFQCN;
	}

	public void setBusinessLogicFQCN(String businessLogicFQCN) {
		_businessLogicFQCN=businessLogicFQCN;
	}
	public String getBusinessLogicFQCN() {
		return _businessLogicFQCN;
	}

	public void setPersistenceFQCN(String persistenceFQCN) {
		_kernelPersistenceFQCN=persistenceFQCN;
	}
	public String getPersistenceFQCN() {
		return _kernelPersistenceFQCN;
	}

	public void setSequenceName(String sequenceName) {
		_sequenceName=sequenceName;
	}
	public String getSequenceName() {
		return _sequenceName;
	}

	public void setSequenceDestinationColumn(String sequenceDestinationColumn) {
		_sequenceDestinationColumn=sequenceDestinationColumn;
	}
	public String getSequenceDestinationColumn() {
		return _sequenceDestinationColumn;
	}


	public void setCaption(String caption) {
		_caption=caption;
	}
	public String getCaption() {
		return _caption;
	}

	public void setDescription(String description) {
		_description=description;
	}
	public String getDescription() {
		return _description;
	}
	
	public void setDefColumns(DefColumns defColumns) {
		_defColumns=defColumns;
	}
	public DefColumns getDefColumns() {
		return _defColumns;
	}


    public void setBusinessLogic(BusinessLogic businessLogic) {
    	_businessLogic=businessLogic;
    }
    public BusinessLogic getBusinessLogic() {
    	return _businessLogic;
    }

	public void setKernelPersistence(KernelPersistence kernelPersistence) {
		_kernelPersistence=kernelPersistence;
	}
	public KernelPersistence getKernelPersistence() {
		return _kernelPersistence;
	}
	
	public void setJavaScriptRules(JavaScriptRules javaScriptRules) {
		_javaScriptRules=javaScriptRules;
	}
	public JavaScriptRules getJavaScriptRules() {
		return _javaScriptRules;
	}
	
	public void setSQLRules(SQLRules sqlRules) {
		_sqlRules=sqlRules;
	}
	public SQLRules getSQLRules() {
		return _sqlRules;
	}
	
	public String getConnectionName() {
		return _connectionName;
	}

	/**
	 * Null, empty or whitespace-only names fall back to
	 * DLSession.getConnection().getDefaultConnectionName(), so the field then holds that default
	 * rather than the blank input. Other names are stored untrimmed.
	 */
	public void setConnectionName(String connectionName) {
		if (connectionName==null || connectionName.trim().equals("")) {
			_connectionName = DLSession.getConnection().getDefaultConnectionName();
		}
		else {
			_connectionName = connectionName;
		}
	}

	public ArrayList<String> getSequencePartitionersColumns() {
		return _sequencePartitionersColumns;
	}

	public void setSequencePartitionersColumns(ArrayList<String> sequencePartitionersColumns) {
		_sequencePartitionersColumns = sequencePartitionersColumns;
	}

	public boolean isPreGenerateSequence() {
		return _preGenerateSequence;
	}

	public void setPreGenerateSequence(boolean preGenerateSequence) {
		_preGenerateSequence = preGenerateSequence;
	}
	
	public DefMasterDetails getDefMasterDetails() {
		return _defMasterDetails;
	}
	
	public void setDefMasterDetails(DefMasterDetails defMasterDetails) {
		_defMasterDetails=defMasterDetails;
	}

	/**
	 * Overlays defTable onto this one in place. The table name, the virtual and pre-generate
	 * flags, the master-detail links and the business logic and persistence objects are not taken.
	 * Because blank values are skipped, a blank value in defTable never clears a value set here.
	 */
	void append(DefTable defTable) {
		// Es posible añadir tanto objetos constantes, como la descripción, como colecciones:
		if (!isEmpty(defTable.getConnectionName())) {
			setConnectionName(defTable.getConnectionName());
		}
		if (!isEmpty(defTable.getRecordFQCN())) {
			setRecordFQCN(defTable.getRecordFQCN());
		}
		if (!isEmpty(defTable.getBusinessLogicFQCN())) {
			setBusinessLogicFQCN(defTable.getBusinessLogicFQCN());
		}
		if (!isEmpty(defTable.getPersistenceFQCN())) {
			setPersistenceFQCN(defTable.getPersistenceFQCN());
		}
		if (!isEmpty(defTable.getSequenceName())) {
			setSequenceName(defTable.getSequenceName());
		}
		if (!isEmpty(defTable.getSequenceDestinationColumn())) {
			setSequenceDestinationColumn(defTable.getSequenceDestinationColumn());
		}
		// Takes the list reference itself, and only when it has at least one entry. An empty list
		// leaves the current one in place.
		if (defTable.getSequencePartitionersColumns()!=null && !defTable.getSequencePartitionersColumns().isEmpty()) {
			setSequencePartitionersColumns(defTable.getSequencePartitionersColumns());
		}
		if (!isEmpty(defTable.getCaption())) {
			setCaption(defTable.getCaption());
		}
		if (!isEmpty(defTable.getDescription())) {
			setDescription(defTable.getDescription());
		}
		// isEmpty treats only null and blank strings as empty, so a non-null but empty column
		// collection passes and the loop runs zero times. The same holds for both rule
		// collections.
		if (!isEmpty(defTable.getDefColumns())) {
			for(int i=0;i<defTable.getDefColumns().size();i++) {
				DefColumn defColumn=defTable.getDefColumns().getDefColumn(i);
				// Si se trata de una nueva (no se repite el nombre de la columna), se añade como nueva
				if (!getDefColumns().containsKey(defColumn.getColumnName())) {
					// New columns go at the end: with 4 columns already present, the incoming one
					// gets index 4 before it is added. The incoming column object itself is
					// changed and stored.
					defColumn.setColumnIndex(getDefColumns().size());
					getDefColumns().addDefColumn(defColumn);
				}
				else {
					// Si no, se machaca la existente, en su misma posición:
					defColumn.setColumnIndex(getDefColumns().getDefColumn(defColumn.getColumnName()).getColumnIndex());
					// Replacing under the same name keeps the slot: if AMOUNT had index 2, the
					// incoming AMOUNT gets index 2 and takes its place.
					getDefColumns().put(defColumn.getColumnName(), defColumn);
				}
			}
		}
		if (!isEmpty(defTable.getJavaScriptRules())) {
			for(int i=0;i<defTable.getJavaScriptRules().size();i++) {
				// Each rule is numbered by the list size before it is added. With 3 rules here and
				// 2 incoming, they get indexes 3 and 4. The incoming objects themselves are
				// renumbered and added.
				JavaScriptRule javaScriptRule=defTable.getJavaScriptRules().getJavaScriptRule(i);
				// Se añade al final de las reglas existentes:
				javaScriptRule.setRuleIndex(getJavaScriptRules().size());
				getJavaScriptRules().addJavaScriptRule(javaScriptRule);
			}
		}
		if (!isEmpty(defTable.getSQLRules())) {
			for(int i=0;i<defTable.getSQLRules().size();i++) {
				SQLRule sqlRule=defTable.getSQLRules().getSQLRule(i);
				// Se añade al final de las reglas existentes:
				sqlRule.setRuleIndex(getSQLRules().size());
				// Numbered as for the JavaScript rules. SQL rules of the two tables are never
				// matched by content, only appended.
				getSQLRules().addSQLRule(sqlRule);
			}
		}
	}

	/**
	 * Returns true for null and for strings that are empty after trimming. Any other object,
	 * including an empty collection, counts as non-empty.
	 */
	private boolean isEmpty(Object obj) {
		if (obj==null) {
			return true;
		}
		if (obj instanceof String) {
			String s = (String)obj;
			if (s.trim().equals("")) {
				return true;
			}
		}
		
		return false;
	}

}
