/*
 * Hands out the next number of named sequences kept in a database, with one current value per
 * sequence and per set of up to three partitioner strings. Each definition (minimum, maximum,
 * cyclic flag) is read from the sequence table on first use of a name and cached in
 * _sequencesInfo; values live in the values table. getNextValue pads the partitioners with "*",
 * locks and reads the current row, then updates it or inserts the minimum, inside a transaction it
 * opens and closes itself only when the caller has none.
 */
package org.norrodor.businesslayer.kernel.impl.sequence;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.norrodor.businesslayer.SequenceException;
import org.norrodor.businesslayer.kernel.services.sequence.KernelSequence;
import org.norrodor.datalayer.DLConvert;
import org.norrodor.datalayer.DLSession;
import org.norrodor.datalayer.DataType;
import org.norrodor.datalayer.Parameters;
import org.norrodor.datalayer.RecordSet;
import org.norrodor.datalayer.TransactionState;

public final class KernelSequenceImplDB implements KernelSequence {

	// Nombre de la connexion para abrir la tabla sequence
	String _connectionName;

	/**
	 * Nombre de la tabla donde se almacena toda la informacion de las secuencias
	 */
	private String _sequenceTableName;

	/**
	 * Nombre de la tabla donde se almacenan los valores actuales de las
	 * sequencias
	 */
	private String _sequenceValuesTableName;

	// Diccionario con la informacion de cada secuencia, por nombre
	Map<String, SequenceInfo> _sequencesInfo;

	/**
	 * Table and connection names may be changed through the setters; definitions already cached in
	 * _sequencesInfo stay as they were loaded.
	 */
	public KernelSequenceImplDB() {
		_sequencesInfo = new HashMap<String, SequenceInfo>();
		_connectionName = "DICTIONARY";
		setSequenceTableName("BL_Sequence");
		setSequenceValuesTableName("BL_SequenceValues");
	}

	/**
	 * Nothing to prepare: definitions load lazily per name in getNextValue.
	 */
	public void init() {
	}

	public long getNextValue(String sequenceName, List<String> partitioners)
			throws SequenceException {
		if (sequenceName == null || sequenceName.trim().equals("")) {
			throw new RuntimeException(
					"El par\u00e1metro 'sequenceName' no sepuede ser null o ''");
		}
			
		String codSequence = sequenceName;

		// Miro si existe la secuencia en _sequencesInfo
		if (!_sequencesInfo.containsKey(sequenceName)) {
			// Loads and caches the definition, or throws if the name is absent; after this the map
			// holds an entry under exactly sequenceName.
			loadSequenceInfo(sequenceName);
		}
		long minValue = _sequencesInfo.get(sequenceName).getMinValue();
		long maxValue = _sequencesInfo.get(sequenceName).getMaxValue();
		boolean cyclic = _sequencesInfo.get(sequenceName).isCyclic();

		// More than three partitioners cannot fit the three key columns; this check runs after the
		// definition load, so an unknown name fails first.
		if (partitioners.size() > 3) {
			throw new RuntimeException(
					"Esta implementaci\u00f3n \u00fanicamente permite hasta 3 particionadores");
		}
		// El valor del particionador no puede ser null ni contener *
		for (int i=0;i<partitioners.size();i++){
			// "*" marks an unused partitioner column, so a supplied "*" is refused: otherwise
			// ["A","*"] and ["A"] would both map to row (A,*,*) and share one counter.
			if (partitioners.get(i)==null || partitioners.get(i).indexOf("*")>=0){
				throw new RuntimeException("El valor del particionador "+i+"-esimo no pueder contener '*' o null");
			}
		}
		// Missing positions become "*": for ["X"] the key is (X,*,*), and for an empty list it is
		// (*,*,*).
		String partitioner1 = "*";
		if (partitioners.size() >= 1) {
			partitioner1 = partitioners.get(0);
		}
		String partitioner2 = "*";
		if (partitioners.size() >= 2) {
			partitioner2 = partitioners.get(1);
		}
		String partitioner3 = "*";
		if (partitioners.size() >= 3) {
			partitioner3 = partitioners.get(2);
		}
		boolean newTransaction = false;
		boolean success = false;
		
		// Opens a transaction only when none is active. The finally block commits only that one, or
		// rolls it back when this method throws; a caller's transaction is left to the caller.
		if (DLSession.getTransaction().getState()==TransactionState.NO_TRANSACTION){
			DLSession.getTransaction().begin();
			newTransaction=true;
		}
		try{
			// obtengo el current value en BL_SequenceValues
			String sqlSelect = "SELECT CurrentValue FROM " + _sequenceValuesTableName
					+ " WHERE CodSequence=? AND Partitioner1=? AND Partitioner2=? AND Partitioner3=? ";

			Parameters parametersSelect = new Parameters();
			parametersSelect.addParameter(codSequence, DataType.DT_STRING);
			parametersSelect.addParameter(partitioner1, DataType.DT_STRING);
			parametersSelect.addParameter(partitioner2, DataType.DT_STRING);
			parametersSelect.addParameter(partitioner3, DataType.DT_STRING);
			
			// Intento hacer un SELECT For Update
			RecordSet rst;
			try{
				// FOR UPDATE locks the row so another transaction reading it waits until this one
				// ends; if the database rejects the clause, the plain SELECT runs instead, without
				// that lock.
				rst =DLSession.getConnection().executeQuery(sqlSelect + " FOR UPDATE", parametersSelect);
			}catch (Exception ex){// Si no va el FOR UPDATE lo intento sin él
				rst =DLSession.getConnection().executeQuery(sqlSelect, parametersSelect);
			}

			long nextValue;

			if (rst.next()) {
				// CurrentValue is stored as an ISO string and converted to a long; the record set
				// is closed before the UPDATE is issued.
				long currentValue = (Long) DLConvert.getObjectFromISOString(rst.getString("CurrentValue"), DataType.DT_LONG);
				rst.close();
				// A maximum of 0 or less skips this end check, and a null MaxValue becomes 0.
				// Example: min 1, max 3, current 3 gives 1 when cyclic and a SequenceException
				// otherwise; current 2 gives 3.
				if (currentValue == maxValue && maxValue > 0) {
					// Si es ciclica vuelvo al minValue
					if (cyclic) {
						nextValue = minValue;
					} else {
						throw new SequenceException(
								"Se ha llegado al final de la sequencia "
										+ sequenceName);
					}
				} else {
					nextValue = currentValue + 1;
				}
	
				// actualizo el valor en la tabla
				String sqlUpdate = "UPDATE " + _sequenceValuesTableName
				+ " SET CurrentValue=? WHERE CodSequence=? AND Partitioner1=? AND Partitioner2=? AND Partitioner3=?";
	
				Parameters parametersUpdate = new Parameters();
				parametersUpdate.addParameter(
						DLConvert.getISOStringFromObject(nextValue,DataType.DT_LONG), DataType.DT_STRING);
				parametersUpdate.addParameter(codSequence, DataType.DT_STRING);
				parametersUpdate.addParameter(partitioner1, DataType.DT_STRING);
				parametersUpdate.addParameter(partitioner2, DataType.DT_STRING);
				parametersUpdate.addParameter(partitioner3, DataType.DT_STRING);
				int result =DLSession.getConnection().executeUpdate(sqlUpdate,parametersUpdate);
				// Exactly one row must change; any other count throws and, when this call opened
				// the transaction, rolls it back.
				if (result!=1){
					throw new RuntimeException("El n\u00ba de filas actualizadas en la secuencia no es v\u00e1lida "+result+" "+sequenceName);
				}
			} else {
				// Al no encontrar nada, debo insertar el valor del minvalue
				rst.close();
				// No row yet for this key: the first value handed out is the minimum itself, not
				// minimum+1, and it is stored as the current value.
				nextValue = minValue;
				String sqlInsert = "INSERT INTO " + _sequenceValuesTableName
				+ " (CodSequence,Partitioner1,Partitioner2,Partitioner3,CurrentValue) VALUES (?,?,?,?,?)";
	
				Parameters parametersInsert = new Parameters();
				parametersInsert.addParameter(codSequence, DataType.DT_STRING);
				parametersInsert.addParameter(partitioner1, DataType.DT_STRING);
				parametersInsert.addParameter(partitioner2, DataType.DT_STRING);
				parametersInsert.addParameter(partitioner3, DataType.DT_STRING);
				parametersInsert.addParameter(DLConvert.getISOStringFromObject(nextValue,DataType.DT_LONG), DataType.DT_STRING);
								
				DLSession.getConnection().executeUpdate(sqlInsert,parametersInsert);
			}
	
			// Set only after the write, so every exception thrown inside the try,
			// SequenceException included, makes the finally block roll back a transaction this
			// call opened.
			success = true;
			return nextValue;
			
		}finally{
			if (newTransaction){
				if (success) DLSession.getTransaction().commit();
				else DLSession.getTransaction().rollback();
			}
		}

	}

	/**
	 * Carga la informacion de una secuencia dado su nombre
	 * 
	 * @param sequenceName
	 */
	private void loadSequenceInfo(String sequenceName) {
		// The definition query is prefixed with the connection name in parentheses, "(DICTIONARY)"
		// by default; the values-table statements in getNextValue carry no such prefix.
		RecordSet rst = DLSession.getConnection().executeQuery(
				"(" + _connectionName + ")" + "SELECT * FROM "
						+ _sequenceTableName + " WHERE CodSequence=?",
				sequenceName,DataType.DT_STRING);

		// An unknown name throws and nothing is cached, so the next call for that name queries the
		// table again.
		if (!rst.next()) {
			throw new RuntimeException("La secuencia '" + sequenceName
					+ "'no existe en la tabla:" + _sequenceTableName);
		}

		// Cargo un SequenceInfo
		SequenceInfo si = new SequenceInfo();
		Long minValue = (Long) DLConvert.getObjectFromISOString(rst.getString("MinValue"), DataType.DT_LONG);
		Long maxValue = (Long) DLConvert.getObjectFromISOString(rst.getString("MaxValue"), DataType.DT_LONG);
		Boolean cyclic = (Boolean) DLConvert.getObjectFromLegacyObject(rst.getObject("Cyclic"), DataType.DT_BOOLEAN);

		si.setName(rst.getString("CodSequence"));
		// Null columns default to minimum 0, maximum 0 (so getNextValue never reaches an end) and
		// non-cyclic.
		si.setMinValue(minValue==null?0L:minValue.longValue());
		si.setMaxValue(maxValue==null?0L:maxValue.longValue());
		si.setCyclic(cyclic==null?false:cyclic.booleanValue());
		si.setDescription(rst.getString("Description"));

		// The stored name must match the requested one exactly, case included, because
		// getNextValue looks the definition up by the requested string right after loading it.
		if (!sequenceName.equals(si.getName())) {
			throw new RuntimeException(
					"El nombre de la secuencia solicitada y retornada no es el mismo, se diferencias en las Mayusculas/Minusculas:'"
							+ sequenceName + "' y '" + si.getName() +"'");
		}
		
		_sequencesInfo.put(si.getName(), si);
		rst.close();
	}

	public String getConnectionName() {
		return _connectionName;
	}

	public void setConnectionName(String connectionName) {
		this._connectionName = connectionName;
	}

	public String getSequenceTableName() {
		return _sequenceTableName;
	}

	public void setSequenceTableName(String sequenceTableName) {
		this._sequenceTableName = sequenceTableName;
	}

	public String getSequenceValuesTableName() {
		return _sequenceValuesTableName;
	}

	public void setSequenceValuesTableName(String sequenceValuesTableName) {
		this._sequenceValuesTableName = sequenceValuesTableName;
	}

	// CLASE QUE ALMACENA LA INFORMACION DE UNA SECUENCIA.
	class SequenceInfo {
		/**
		 * One definition row; getNextValue reads only min, max and cyclic, and the name is the
		 * cache key.
		 */
		private String _name;
		private long _minValue;
		private long _maxValue;
		private boolean _cyclic;
		private String _description;

		public String getName() {
			return _name;
		}

		public void setName(String name) {
			this._name = name;
		}

		public long getMinValue() {
			return _minValue;
		}

		public void setMinValue(long minValue) {
			this._minValue = minValue;
		}

		public long getMaxValue() {
			return _maxValue;
		}

		public void setMaxValue(long maxValue) {
			this._maxValue = maxValue;
		}

		public boolean isCyclic() {
			return _cyclic;
		}

		public void setCyclic(boolean cyclic) {
			this._cyclic = cyclic;
		}

		public String getDescription() {
			return _description;
		}

		public void setDescription(String description) {
			this._description = description;
		}
	}
}
