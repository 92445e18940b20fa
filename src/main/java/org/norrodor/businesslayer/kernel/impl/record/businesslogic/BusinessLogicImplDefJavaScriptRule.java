/*
 * Keeps each table's rule positions in the JavaScript rule dictionary table contiguous. validate
 * rejects a position more than one past the highest. preInsert fills in or clamps the position and
 * shifts existing rows at or above it up by one. postDelete shifts rows at or above the removed
 * position down by one. Rows are opened for editing by table name and position, so only the rows
 * that move are touched.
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

public class BusinessLogicImplDefJavaScriptRule extends BusinessLogic {
    /**
     * Position column, concatenated into every query below.
     */
    private String dictionaryColumn="RuleIndex";
    private String dictionaryTable ="BL_DefJavaScriptRule";

	/**
	 * Example: with positions 0 to 3, a requested 5 adds the message, while 4 or a missing value
	 * passes.
	 */
	public void validate(BusinessLogicContextValidate blv) {
		// Calcular el máximo índice actual.
		int indiceMaximo=getMaxIndex((String)blv.getFields().getValue("TableName"));
		Integer newColumnIndex=(Integer)blv.getFields().getValue(dictionaryColumn);
		if (newColumnIndex!=null && (newColumnIndex>(indiceMaximo+1)))
			blv.getMessages().addMessage("No puede haber saltos en el índice");			
	}
	
	/**
	 * A missing or too large position becomes max+1, so with no rows yet the first rule gets 0; an
	 * occupied position triggers incRows to open that slot.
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
	 * Reads original values, which still hold the deleted row's table and position.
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
	 * The last row of the ascending scan is the highest position, or -1 when the table has no
	 * rules.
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
			// Example: positions 0, 1 and 2 with initialIndex 1 save 2 as 3 first, then 1 as 2;
			// position 0 is never opened.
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

		// Ascending order moves each row into the slot just vacated: removing 1 from 0 to 3 saves
		// 2 as 1, then 3 as 2.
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
