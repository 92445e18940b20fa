/*
 * Keeps each table's column positions in the column dictionary table numbered without gaps.
 * Validation rejects a position more than one past the current highest. Before an insert, the
 * position is filled in or clamped, and rows at or above it move up by one. After a delete, rows
 * at or above the freed position move down by one. Every hook rereads positions from the database,
 * so the two name fields are the only shared state.
 */
package org.norrodor.businesslayer.kernel.impl.record.businesslogic;

import java.util.ArrayList;
import java.util.List;

import org.norrodor.businesslayer.kernel.services.record.KernelRecord;
import org.norrodor.businesslayer.kernel.services.record.businesslogic.BusinessLogic;
import org.norrodor.businesslayer.kernel.services.record.businesslogic.BusinessLogicContext;
import org.norrodor.businesslayer.kernel.services.record.businesslogic.BusinessLogicContextValidate;
import org.norrodor.datalayer.DLSession;
import org.norrodor.datalayer.DataType;
import org.norrodor.datalayer.Parameters;
import org.norrodor.datalayer.RecordSet;

// Intercala las distintas columnas en el
// <<preInsert>>
// Evita que haya ''agujeros'' numéricos.
public class BusinessLogicImplDefColumn extends BusinessLogic {
    /**
     * Column holding the position; it and the table name are concatenated into every query below.
     */
    private String dictionaryColumn="ColumnIndex";
    private String dictionaryTable ="BL_DefColumn";

	/**
	 * A null position passes here because preInsert assigns one; with positions 0 to 2, asking for
	 * 4 adds the message while 3 does not.
	 */
	public void validate(BusinessLogicContextValidate blv) {
		// Calcular el máximo índice actual.
		int indiceMaximo=getMaxIndex((String)blv.getFields().getValue("TableName"));
		Integer newColumnIndex=(Integer)blv.getFields().getValue(dictionaryColumn);
		if (newColumnIndex!=null && (newColumnIndex>(indiceMaximo+1)))
			blv.getMessages().addMessage("No puede haber saltos en el índice");			
	}
	
	/**
	 * Example: with positions 0, 1 and 2, a null or a 5 becomes 3, while a 1 is kept, and because
	 * 1 exists the old 1 and 2 move to 2 and 3.
	 */
	public void preInsert(BusinessLogicContext bl) {

		// Calcular el máximo índice actual.
		int indiceMaximo=getMaxIndex((String)bl.getFields().getValue("TableName"));
		Integer newColumnIndex=(Integer)bl.getFields().getValue(dictionaryColumn);
		if (newColumnIndex==null) {
			bl.getFields().setValue(dictionaryColumn, indiceMaximo+1);
		} else {
			if (newColumnIndex>(indiceMaximo+1))
			       bl.getFields().setValue(dictionaryColumn, indiceMaximo+1); 
		}

		// Integridad:
		if (existsIndex((String)bl.getFields().getValue("TableName"), (Integer)bl.getFields().getValue(dictionaryColumn)))
			incRows((String)bl.getFields().getValue("TableName"), (Integer)bl.getFields().getValue(dictionaryColumn));
				
	}

	/**
	 * Original values are used because they give the position the deleted row occupied.
	 */
	public void postDelete(BusinessLogicContext bl) {
		decRows((String)bl.getFields().getOriginalValue("TableName"), (Integer)bl.getFields().getOriginalValue(dictionaryColumn));
	}
	
	private boolean existsIndex(String tableName, int index) {
		Parameters parameters=new Parameters();
		parameters.addParameter(tableName, DataType.DT_STRING);
		parameters.addParameter(index, DataType.DT_INT);

		RecordSet rst=DLSession.getConnection().executeQuery("(DICTIONARY)SELECT * FROM "+dictionaryTable+" WHERE TableName=? AND "+dictionaryColumn+"=?",parameters);
		if (rst.next())
		   return true;
		else
		   return false;
	}

	/**
	 * Rows arrive in ascending order, so the last one read is the highest; with no rows, -1 is
	 * returned and the first insert gets position 0.
	 */
	private int getMaxIndex(String tableName) {
		RecordSet rst=DLSession.getConnection().executeQuery("(DICTIONARY)SELECT "+dictionaryColumn+" FROM  "+dictionaryTable+"  WHERE TableName=? Order By "+dictionaryColumn+"",tableName,DataType.DT_STRING);
		int index=-1;
		while (rst.next())
		   index=rst.getInt(0);
		return index;
	}
	
	/**
	 * Rows are keyed by column name, so every row is opened for editing to read its current
	 * position; rows below initialIndex are cancelled unchanged.
	 */
	private void incRows(String tableName, int initialIndex) {
		List<String> columnNames=new ArrayList<String>();
		RecordSet rst=DLSession.getConnection().executeQuery("(DICTIONARY)SELECT ColumnName,"+dictionaryColumn+" FROM  "+dictionaryTable+"  WHERE TableName=? Order By "+dictionaryColumn+"",tableName,DataType.DT_STRING);
		while (rst.next())
		   columnNames.add(rst.getString(0));
		// El bucle es hacia atrás para evitar problemas (repeated key) durante la actualización.
		for (int i=columnNames.size()-1;i>=0;i--) {
			String columnName=columnNames.get(i);
		    KernelRecord record=getKernelSession().createReadEditKernelRecord(dictionaryTable, tableName, columnName);
		    int index=(Integer)record.getKernelFields().getValue(dictionaryColumn);
		    if (index>=initialIndex) {
		        record.getKernelFields().setValue(dictionaryColumn, index+1);
		        record.save();
		    } else {
		    	record.cancel();
		    }
		}                
	}

	private void decRows(String tableName, int initialIndex) {
		List<String> columnNames=new ArrayList<String>();
		RecordSet rst=DLSession.getConnection().executeQuery("(DICTIONARY)SELECT ColumnName,"+dictionaryColumn+" FROM  "+dictionaryTable+"  WHERE TableName=? Order By "+dictionaryColumn+"",tableName,DataType.DT_STRING);
		while (rst.next())
		   columnNames.add(rst.getString(0));

		// Ascending order frees the lower slot first: after position 1 is deleted from 0 to 3, row
		// 2 becomes 1 before row 3 becomes 2.
		for (int i=0;i<columnNames.size();i++) {
			String columnName=columnNames.get(i);
		    KernelRecord record=getKernelSession().createReadEditKernelRecord(dictionaryTable, tableName, columnName);
		    int index=(Integer)record.getKernelFields().getValue(dictionaryColumn);
		    if (index>=initialIndex) {
		        record.getKernelFields().setValue(dictionaryColumn, index-1);
		        record.save();
		    } else {
		    	record.cancel();
		    }
		}                
	}
}
