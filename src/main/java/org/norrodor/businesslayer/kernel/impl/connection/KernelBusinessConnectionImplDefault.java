/*
 * Runs SELECT statements, including UNIONs of several branches, against business entities rather
 * than database tables. Each branch names a table and one of its query methods, which is called by
 * reflection on the table's persistence object. Each returned row is read into a full record by
 * primary key, and the requested columns are projected from it. Parsing goes through a
 * per-instance cache. Column names and types come from the first branch and are checked against
 * every other branch. Rows from all branches are then gathered and optionally sorted on one
 * column. They are finally wrapped in a raw-data pageable record set and handed to the data-layer
 * connection.
 */
package org.norrodor.businesslayer.kernel.impl.connection;

import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.norrodor.businesslayer.BLSession;
import org.norrodor.businesslayer.Record;
import org.norrodor.businesslayer.dictionary.DefColumn;
import org.norrodor.businesslayer.dictionary.DefColumns;
import org.norrodor.businesslayer.dictionary.DefTable;
import org.norrodor.businesslayer.kernel.services.connection.KernelBusinessConnection;
import org.norrodor.businesslayer.kernel.services.persistence.KernelPersistence;
import org.norrodor.businesslayer.kernel.services.persistence.Query;
import org.norrodor.common.parser.sql.Column;
import org.norrodor.common.parser.sql.ColumnType;
import org.norrodor.common.parser.sql.SQL;
import org.norrodor.common.parser.sql.SQLParser;
import org.norrodor.common.parser.sql.Select;
import org.norrodor.common.parser.sql.SimpleSelect;
import org.norrodor.datalayer.DLConvert;
import org.norrodor.datalayer.DLSession;
import org.norrodor.datalayer.DataType;
import org.norrodor.datalayer.Messages;
import org.norrodor.datalayer.PageableRecordSet;
import org.norrodor.datalayer.Parameters;
import org.norrodor.datalayer.RecordSet;
import org.norrodor.datalayer.kernel.impl.connection.ComparatorImplRows;
import org.norrodor.datalayer.kernel.impl.connection.KernelPageableRecordSetImplRawData;

public class KernelBusinessConnectionImplDefault implements KernelBusinessConnection{


  /**
   * Maps the exact command text to its parsed SQL. executePageableQuery writes an alias and a data
   * type onto the parsed columns, so a cached statement keeps those values from earlier calls.
   */
  Map<String,SQL> sqlCache=new HashMap<String,SQL>();

  @Override
  public RecordSet executeQuery(String command, Parameters parameters) {
    // Passes Integer.MAX_VALUE as the page size, so the whole result is asked for as a single
    // page.
    return executePageableQuery(command, parameters,Integer.MAX_VALUE);
  }


  @Override
  public PageableRecordSet executePageableQuery(String command, Parameters parameters, int pageSize) {

    try {
      SQL sql = parseSQL(command);

      // Only a Select may pass, and a UNION counts as a Select. The message puts the command
      // directly after the text with no space.
      if(! (sql instanceof Select))
        throw new RuntimeException("La orden no es una SELECT"+command);

      Select select=(Select) sql;


      //Se determinan las columnas de la respues
      List<Column> responseColumns=new ArrayList<Column>();
      // The column count comes from the first branch, and later branches are read by the same
      // position. A branch with fewer columns fails with an index error at the lookup below, not
      // with the UNION message.
      int numColumns=select.getSimpleSelect().get(0).getColumns().size();
      for(int columnIndex=0;columnIndex<numColumns;columnIndex++) {
        //Se obtiene la primera de todas las tablas para la columna
        Column column=select.getSimpleSelect().get(0).getColumns().get(columnIndex);
        // An unknown table name gives null here. getDataTypeFromSelectColumn then throws
        // IllegalArgumentException before the clearer check further down is reached.
        DefTable defTable=BLSession.getDictionary().getDefTables().getDefTable(select.getSimpleSelect().get(0).getTable().getName());
        // The existing response columns are passed in so the name is made unique. For example, two
        // plain columns both called price become "price" and "price1".
        String columnName=getNameFromSelectColumn(responseColumns,column);

        DataType dataType=getDataTypeFromSelectColumn(defTable,column);

        column.setAlias(columnName);
        column.setDataType(dataType);


        responseColumns.add(column);

        //Se calcula la que el datatype es igual en todas las demás rows de la union
        for(int i=0;i<select.getSimpleSelect().size();i++) {
          Column nextColumn=select.getSimpleSelect().get(i).getColumns().get(columnIndex);

          DefTable nextDefTable=BLSession.getDictionary().getDefTables().getDefTable(select.getSimpleSelect().get(i).getTable().getName());
          if(dataType!=getDataTypeFromSelectColumn(nextDefTable, nextColumn)) {
            throw new RuntimeException("La columna "+column+" no es compatible con "+nextColumn+" en la UNION de la SQL:"+command);

          }

        }
      }





      // Rows from every branch go into one list in memory before any sorting or paging.
      List<List<Object>> respuestaTotal=new ArrayList<List<Object>>();
      int parameterCount=0;
      for(int selectIndex=0;selectIndex<select.getSimpleSelect().size();selectIndex++) {

        SimpleSelect simpleSelect=select.getSimpleSelect().get(selectIndex);

        String tableName=simpleSelect.getTable().getName();
        // The sub-name after the table name chooses the query method on the table's persistence
        // object.
        String queryName=simpleSelect.getTable().getSubName();

        DefTable defTable=BLSession.getDictionary().getDefTables().getDefTable(tableName);
        if(defTable==null)
          throw new RuntimeException("No existe la tabla en el diccionario con nombre:"+tableName);

        List<Column>columns=simpleSelect.getColumns();

        // Filtering is left to the query method, so a WHERE clause in any branch rejects the whole
        // command.
        if(simpleSelect.getWhere()!=null)
          throw new RuntimeException("No se permite Where en la SQL:"+command);



        Method method = getQueryMethod(defTable,queryName);

        Parameters queryParameters=new Parameters();

        // Parameters are taken by position, one per declared parameter of the method. The counter
        // goes on across the branches, so each branch reads the parameters after the previous one's.
        for(int i=0;i<method.getParameterTypes().length;i++) {
          queryParameters.add(parameters.getParameter(parameterCount));
          parameterCount++;
        }

        // The query method's rows are used only for their primary-key columns; getRecord loads
        // everything else.
        RecordSet rstPK=executeQuery(defTable,method,queryParameters);

        while(rstPK.next()) {
          // getRecord gives null when the read fails, and such rows are dropped with no error.
          Record record=getRecord(defTable,rstPK);
          if(record!=null) {
            List<Object> row=new ArrayList<Object>();
            // Values are taken through this branch's own columns. The names and types in the
            // result still come from the first branch.
            for(int i=0;i<columns.size();i++) {
              Column column=columns.get(i);
              Object data=getDataFromRecord(record,column);
              row.add(data);
            }
            respuestaTotal.add(row);
          }
        }

      }

      // An empty ORDER BY list is treated like none. The one allowed name is matched by
      // ComparatorImplRows against responseColumns, and Collections.sort keeps rows with equal
      // keys in their original order.
      if(select.getOrderBy()!=null &&  select.getOrderBy().size()!=0) {
        if(select.getOrderBy().size()!=1)
          throw new RuntimeException("Solo se permite una columna en el Order By:"+command);

        Collections.sort(respuestaTotal, new ComparatorImplRows(select.getOrderBy().get(0).getName(), responseColumns));
      }



      KernelPageableRecordSetImplRawData kernelPageableRecordSetImplRawData=new KernelPageableRecordSetImplRawData();
      // The page size passed in by the caller goes to the raw-data set unchanged.
      kernelPageableRecordSetImplRawData.setPageSize(pageSize);
      
      for(int i=0;i<responseColumns.size();i++) {
        Column column=responseColumns.get(i);
        String columnName=column.getAlias();
        DataType dataType=column.getDataType();
        kernelPageableRecordSetImplRawData.addColumn(columnName, dataType);
      }
      kernelPageableRecordSetImplRawData.setRows(respuestaTotal);
      // The result set is made by the data-layer connection from the raw columns and rows, not by
      // this class.
      return DLSession.getConnection().executePageableQuery(kernelPageableRecordSetImplRawData);
    }
    catch(RuntimeException rex) {
      // Unchecked exceptions pass through unchanged. Checked ones are wrapped below with their
      // message kept.
      throw rex;
    }
    catch(Exception ex) {
      throw new RuntimeException(ex.getMessage(),ex);
    }
  }

  /**
   * Resolves one select column against a loaded record. For a multivalue field, each element is
   * turned into text and joined with commas, so values 3 and 7 give "3,7". A Description looks up
   * each value in the field's description map, and a value with no entry adds the text "null".
   * Constant columns return their own value, and Number gives getInteger.
   */
  private Object getDataFromRecord(Record record, Column column) {
    Object data;
    if(column.getType()==ColumnType.ColumnName) {
      DefColumn defColumn=record.getFields().getDefColumn(column.getName());
      // The multivalue flag comes from the record's own field definitions, not from the dictionary
      // table used for typing.
      if(defColumn.isMultivalue()) {
        //El campo es multivalor
        if("Value".equalsIgnoreCase(column.getSubName()) || column.getSubName()==null) {
          //No tiene modificador
          ArrayList values=(ArrayList)record.getFields().getValue(column.getName());
          StringBuilder sb=new StringBuilder();
          for(int j=0;j<values.size();j++) {
            if(j>0)
              sb.append(",");
            sb.append(DLConvert.getUserStringFromObject(values.get(j), defColumn.getDataType()));
          }
          data=sb.toString();
        }
        else if("OriginalValue".equalsIgnoreCase(column.getSubName())) {
          ArrayList values=(ArrayList)record.getFields().getOriginalValue(column.getName());
          StringBuilder sb=new StringBuilder();
          for(int j=0;j<values.size();j++) {
            if(j>0)
              sb.append(",");
            sb.append(DLConvert.getUserStringFromObject(values.get(j), defColumn.getDataType()));
          }
          data=sb.toString();
        }
        else if("Description".equalsIgnoreCase(column.getSubName())) {
          ArrayList values=(ArrayList)record.getFields().getValue(column.getName());
          Map descriptions=(Map)record.getFields().getDescription(column.getName());

          StringBuilder sb=new StringBuilder();
          for(int j=0;j<values.size();j++) {
            if(j>0)
              sb.append(",");
            sb.append(descriptions.get(values.get(j)));
          }
          data=sb.toString();
        }
        else
          throw new RuntimeException("El modificador del campo "+column.getName()+" no es válido "+column.getSubName());
      }
      else {
        //El campo no es multivalor
        if("Value".equalsIgnoreCase(column.getSubName()) || column.getSubName()==null) {
          data=record.getFields().getValue(column.getName());
        }
        else if("OriginalValue".equalsIgnoreCase(column.getSubName())) {
          data=record.getFields().getOriginalValue(column.getName());
        }
        else if("Description".equalsIgnoreCase(column.getSubName())) {
          data=record.getFields().getDescription(column.getName());
        }
        else
          throw new RuntimeException("El modificador del campo "+column.getName()+" no es válido "+column.getSubName());
      }
    }
    else if(column.getType()==ColumnType.Number) {
      data=column.getInteger();
    }
    else if(column.getType()==ColumnType.Literal) {
      data=column.getLiteral();
    }
    else if(column.getType()==ColumnType.Boolean) {
      data=column.getBoolean();
    }
    else if(column.getType()==ColumnType.Null) {
      data=null;
    }
    else
      throw new RuntimeException("El tipo de la columna no es válido:"+column.getType()+" en la columna "+column.getName());
    return data;
  }


  /**
   * Turns each Parameters entry into its raw value, in order, and invokes the method on the
   * table's persistence object. The argument count has already been matched to the method's
   * parameter count by the caller.
   */
  private RecordSet executeQuery(DefTable defTable, Method method,Parameters parameters) {
    try {
      KernelPersistence kernelPersistence= defTable.getKernelPersistence();

      ArrayList<Object> args = new ArrayList<Object>(); 
      for(int i=0;i<parameters.size();i++) {
        args.add(parameters.getParameter(i).getValue());
      }

      return (RecordSet) method.invoke(kernelPersistence, args.toArray());
    }
    catch(InvocationTargetException itex) {
      // A failure inside the query method comes wrapped in InvocationTargetException. It is
      // unwrapped so callers see the original runtime exception, and checked causes are wrapped
      // once in RuntimeException.
      Throwable throwable=itex.getCause();
      if(throwable==null)
        throw new RuntimeException(itex);
      else {
        if(throwable instanceof RuntimeException)  
          throw (RuntimeException)throwable;
        throw new RuntimeException(throwable);
      }
    }
    catch(RuntimeException rex) {
      throw rex;
    }
    catch(Exception ex) {
      throw new RuntimeException(ex);
    }
  }



  private Method getQueryMethod(DefTable defTable, String queryName) {
    KernelPersistence kernelPersistence= defTable.getKernelPersistence();
    Method method = null;
    Method[] methods = kernelPersistence.getClass().getMethods();
    for (int i=0; i<methods.length;i++) {
      if(methods[i].getName().equals(queryName)){ 
        method = methods[i];
        break;
      }
    }

    if (method == null) {
      throw new RuntimeException("No existe la query " + queryName+ " para la tabla:" + defTable.getTableName());
    }

    if (method.getAnnotation(Query.class)==null) {
      throw new RuntimeException("El método " + queryName+ " para la tabla:" + defTable.getTableName() + " no tiene la anotación " + Query.class.getName());
    }
    if (!RecordSet.class.isAssignableFrom(method.getReturnType())) {
      throw new RuntimeException("El método " + queryName+ " para la tabla:" + defTable.getTableName() + " debe retornar un RecordSet pero retorna" + method.getReturnType());
    }   

    return method; 

  }

  /**
   * Copies only the primary-key columns of the current row into a new record of the table, then
   * reads the rest of the record. The Messages object filled by read is not kept, so the cause of
   * a failed read is lost.
   */
  private Record getRecord(DefTable defTable, RecordSet recordSet) {

    Record record=BLSession.createRecord(defTable.getTableName());
    DefColumns defColumns=defTable.getDefColumns();
    for(int i=0;i<defColumns.size();i++) {
      DefColumn defColumn=defColumns.getDefColumn(i);
      if(defColumn.isPrimaryKey()) {
        record.getFields().setValue(defColumn.getColumnName(), recordSet.getObject(defColumn.getColumnName()));
      }
    }

    boolean success=record.read(new Messages(),true);
    if(success){
      return record;
    }

    return null;
  }

  /**
   * A successful parse is cached. A failed parse is not cached, so the same bad command is parsed
   * again on each call, and checked parser exceptions become RuntimeException.
   */
  private SQL parseSQL(String command) {

    SQL sql=sqlCache.get(command);
    if(sql==null) {
      SQLParser sqlParser=new SQLParser(new StringReader(command));
      try {
        sql=sqlParser.parse();
      }
      catch(RuntimeException rex) {
        throw rex;
      }
      catch(Exception ex) {
        throw new RuntimeException(ex);
      }
      sqlCache.put(command, sql);
    }
    return sql;
  }

  /**
   * Value and OriginalValue keep the dictionary column's type, and Description is always text.
   * Constants map to INT, STRING or BOOLEAN. Unknown columns or modifiers throw, and so do null
   * arguments.
   */
  private DataType getDataTypeFromSelectColumn(DefTable defTable,Column column) {
    if(defTable==null)
      throw new IllegalArgumentException("El argumento 'defTable' no puede ser null");

    if(column==null)
      throw new IllegalArgumentException("El argumento 'column' no puede ser null");


    DataType dataType;
    if(column.getType()==ColumnType.ColumnName) {
      DefColumn defColumn=defTable.getDefColumns().getDefColumn(column.getName());
      if(defColumn==null)
        throw new RuntimeException("No existe la columna:"+column.getName()+" en la entidad de negocio "+defTable.getTableName());

      if("Value".equalsIgnoreCase(column.getSubName()) || column.getSubName()==null) {
        dataType = defColumn.getDataType();
      }
      else if("OriginalValue".equalsIgnoreCase(column.getSubName())) {
        dataType = defColumn.getDataType();
      }
      else if("Description".equalsIgnoreCase(column.getSubName())) {
        dataType = DataType.DT_STRING;
      }
      else
        throw new RuntimeException("El modificador del campo "+column.getName()+" no es válido "+column.getSubName());
    }
    else if(column.getType()==ColumnType.Number) {
      dataType=DataType.DT_INT;
    }
    else if(column.getType()==ColumnType.Literal) {
      dataType=DataType.DT_STRING;
    }
    else if(column.getType()==ColumnType.Boolean) {
      dataType=DataType.DT_BOOLEAN;
    }
    else if(column.getType()==ColumnType.Null) {
      ///TODO: Determinar que tipo de datatype genérico podemos retornar
      dataType=DataType.DT_STRING;
    }
    else
      throw new RuntimeException("El tipo de la columna no es válido:"+column.getType()+" en la columna "+column.getName());
    return dataType;
  }

  /**
   * Value or no modifier uses the bare name, and the other modifiers add "_OriginalValue" or
   * "_Description". Every constant is named "expr". On a clash, the lowest free number is added,
   * so three literals become expr, expr1 and expr2.
   */
  private String getNameFromSelectColumn(List<Column> columns,Column column) {
    String columnName;
    if(column.getType()==ColumnType.ColumnName) {  
      if("Value".equalsIgnoreCase(column.getSubName()) || column.getSubName()==null) {
        columnName=column.getName();
      }
      else if("OriginalValue".equalsIgnoreCase(column.getSubName())) {
        columnName=column.getName()+"_OriginalValue";
      }
      else if("Description".equalsIgnoreCase(column.getSubName())) {
        columnName=column.getName()+"_Description";
      }
      else
        throw new RuntimeException("El modificador del campo "+column.getName()+" no es válido "+column.getSubName());
    }
    else if(column.getType()==ColumnType.Number) {
      columnName="expr";
    }
    else if(column.getType()==ColumnType.Literal) {
      columnName="expr";
    }
    else if(column.getType()==ColumnType.Boolean) {
      columnName="expr";
    }
    else if(column.getType()==ColumnType.Null) {
      columnName="expr";
    }  
    else
      throw new RuntimeException("El tipo de la columna no es válido:"+column.getType()+" en la columna "+column.getName());

    // The suffix counter starts at one and climbs until a free name is found. Names taken later
    // are not reserved, so the search repeats for each column.
    if(existsAlias(columns,columnName)) {//Debe ser único
      int i=1;
      while(existsAlias(columns,columnName+""+i)) {
        i++;
      }
      columnName+=""+i;
    }
    return columnName;
  }

  /**
   * The comparison ignores case, so "Price" already taken makes "price" become "price1". Every
   * column in the list must already have an alias.
   */
  private boolean existsAlias(List<Column> columns, String alias) {
    for(int i=0;i<columns.size();i++) {
      Column column=columns.get(i);
      if(column.getAlias().equalsIgnoreCase(alias))
        return true;
    }
    return false;
  }

}
