/*
 * Maintains gap-free rule positions per table in the SQL rule dictionary table. Validation refuses
 * positions beyond one past the current maximum. The insert hook assigns or clamps the position
 * and pushes occupied positions up by one, and the delete hook pulls later positions down by one.
 * Each helper rereads positions from the database, and rows are edited by their table name and
 * position key.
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

public class BusinessLogicImplDefSQLRule extends BusinessLogic {
    /**
     * Name of the position column, also concatenated into the queries.
     */
    private String dictionaryColumn="RuleIndex";
    private String dictionaryTable ="BL_DefSQLRule";

	/**
	 * Only a non-null value above max+1 is refused; with highest position 2, a 4 is refused and a
	 * 3 accepted.
	 */
	public void validate(BusinessLogicContextValidate blv) {
		// Calcular el máximo índice actual.
		int indiceMaximo=getMaxIndex((String)blv.getFields().getValue("TableName"));
		Integer newColumnIndex=(Integer)blv.getFields().getValue(dictionaryColumn);
		if (newColumnIndex!=null && (newColumnIndex>(indiceMaximo+1)))
			blv.getMessages().addMessage("No puede haber saltos en el índice");			
	}
	
	/**
	 * Example: with rules at 0 and 1, a missing value or a 7 becomes 2 and nothing shifts; asking
	 * for 0 keeps 0, moving the old 1 to 2 and then the old 0 to 1.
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
	 * The original field values locate the slot left empty by the delete.
	 */
	public void postDelete(BusinessLogicContext bl) {
		decRows((String)bl.getFields().getOriginalValue("TableName"), (Integer)bl.getFields().getOriginalValue(dictionaryColumn));
	}
	
	/**
	 * Any matching row means the position is taken.
	 */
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
	 * Starts at -1 so that an empty table makes max+1 equal 0.
	 */
	private int getMaxIndex(String tableName) {
		RecordSet rst=DLSession.getConnection().executeQuery("(DICTIONARY)SELECT "+dictionaryColumn+" FROM  "+dictionaryTable+"  WHERE TableName=? Order By "+dictionaryColumn+"",tableName,DataType.DT_STRING);
		int index=-1;
		while (rst.next())
		   index=rst.getInt(0);
		return index;
	}

	private void incRows(String tableName, int initialIndex) {
		List<Integer> indexes=new ArrayList<Integer>();
		RecordSet rst=DLSession.getConnection().executeQuery("(DICTIONARY)SELECT "+dictionaryColumn+" FROM  "+dictionaryTable+"  WHERE TableName=? Order By "+dictionaryColumn+"",tableName,DataType.DT_STRING);
		while (rst.next())
		   indexes.add(rst.getInt(0));
		// El bucle es hacia atrás para evitar problemas (repeated key) durante la actualización.
		for (int i=indexes.size()-1;i>=0;i--) {
			// Rows below initialIndex are skipped without being opened; the rest move up, starting
			// from the highest.
			int index=indexes.get(i);
			if (index>=initialIndex) {
		        KernelRecord record=getKernelSession().createReadEditKernelRecord(dictionaryTable, tableName, index);
		        record.getKernelFields().setValue(dictionaryColumn, index+1);
		        record.save();
		    }
		}                
	}

	private void decRows(String tableName, int initialIndex) {
		List<Integer> indexes=new ArrayList<Integer>();
		RecordSet rst=DLSession.getConnection().executeQuery("(DICTIONARY)SELECT "+dictionaryColumn+" FROM  "+dictionaryTable+"  WHERE TableName=? Order By "+dictionaryColumn+"",tableName,DataType.DT_STRING);
		while (rst.next())
		   indexes.add(rst.getInt(0));

		// Walking upward, each row drops into the slot freed just before it: after 0 is removed, 1
		// becomes 0 and then 2 becomes 1.
		for (int i=0;i<indexes.size();i++) {
			int index=indexes.get(i);
			if (index>=initialIndex) {
		        KernelRecord record=getKernelSession().createReadEditKernelRecord(dictionaryTable, tableName, index);
		        record.getKernelFields().setValue(dictionaryColumn, index-1);
		        record.save();
		    } 
		}                
	}
}
