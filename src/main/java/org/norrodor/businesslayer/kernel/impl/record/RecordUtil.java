/*
 * Static helpers that a record's kernel fields pass through during its life cycle: filling
 * dictionary default values and sequence numbers, normalising values to a column's case and
 * decimal rules, dispatching named hooks and the validate hook to the table's business logic, and
 * running generic validation. Validation is staged in genericTableValidate: per-column checks run
 * first, then the table's JavaScript rules, then its SQL rules. Each stage adds to the shared
 * Messages and returns true when a CRITICAL failure cancels the rest. Column metadata comes from
 * each field's DefColumn and table metadata from the dictionary in BLSession, while lookups and
 * SQL rules run on the DLSession connection. Multivalue columns hold list values throughout, so
 * each helper branches on isMultivalue before touching a value.
 */
package org.norrodor.businesslayer.kernel.impl.record;

import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.norrodor.businesslayer.BLSession;
import org.norrodor.businesslayer.SequenceException;
import org.norrodor.businesslayer.dictionary.DefColumn;
import org.norrodor.businesslayer.dictionary.DefTable;
import org.norrodor.businesslayer.dictionary.DefTables;
import org.norrodor.businesslayer.dictionary.ForceCase;
import org.norrodor.businesslayer.dictionary.JavaScriptRule;
import org.norrodor.businesslayer.dictionary.JavaScriptRules;
import org.norrodor.businesslayer.dictionary.Required;
import org.norrodor.businesslayer.dictionary.SQLRule;
import org.norrodor.businesslayer.dictionary.SQLRules;
import org.norrodor.businesslayer.dictionary.Severity;
import org.norrodor.businesslayer.kernel.services.record.KernelFields;
import org.norrodor.businesslayer.kernel.services.record.businesslogic.BusinessLogic;
import org.norrodor.businesslayer.kernel.services.record.businesslogic.BusinessLogicContext;
import org.norrodor.businesslayer.kernel.services.record.businesslogic.BusinessLogicContextValidate;
import org.norrodor.businesslayer.kernel.services.record.businesslogic.BusinessLogicOperation;
import org.norrodor.common.MiscUtil;
import org.norrodor.common.StringUtil;
import org.norrodor.common.VariableEvaluator;
import org.norrodor.datalayer.Blob;
import org.norrodor.datalayer.Clob;
import org.norrodor.datalayer.DLConvert;
import org.norrodor.datalayer.DLSession;
import org.norrodor.datalayer.DataType;
import org.norrodor.datalayer.MessageLevel;
import org.norrodor.datalayer.Messages;
import org.norrodor.datalayer.MetaType;
import org.norrodor.datalayer.Parameters;
import org.norrodor.datalayer.RecordSet;

public class RecordUtil
{
  /**
   * Every member is static and the class keeps no state, so the private constructor only prevents
   * instances.
   */
  private RecordUtil()
  {
    // no hace falta
  }
  
  /**
   * Walks every field by index and overwrites its value with the column's dictionary default. A
   * field whose default resolves to null keeps whatever value it already had.
   */
  public static void setDefaultValues(KernelFields fields)
  {
    for (int i=0;i<fields.size();i++)
    {
      DefColumn defColumn=fields.getDefColumn(i);
      // The default is an expression whose variables are resolved through the callback below. The
      // resulting string is in ISO form so it can be parsed back into the column's type.
      String stringDefaultValue=MiscUtil.evaluateExpression(defColumn.getDefaultValue(),new VariableEvaluator()
      {
        public String getVariableValue(String variableName)
        {
          // Each variable name is looked up in the DLSession configuration and rendered as an ISO
          // string using that variable's own configured data type.
          return DLConvert.getISOStringFromObject(DLSession.getConfig().getValue(variableName),DLSession.getConfig().getDataType(variableName));
        }
      });
      // Parsing uses the column's data type, so a default such as "10" becomes a number for a
      // numeric column. A null result means there is no default to apply.
      Object defaultValue=DLConvert.getObjectFromISOString(stringDefaultValue,defColumn.getDataType());
      // Multivalue columns store lists, so a single default becomes a one-element list rather than
      // the bare object.
      if (defColumn.isMultivalue())
      {
        if (defaultValue!=null)
        {
          ArrayList<Object> values=new ArrayList<Object>();
          values.add(defaultValue);
          fields.setValue(i,values);
        }
      }
      else
      {
        if (defaultValue!=null)
        {
          fields.setValue(i,defaultValue);
        }
      }
    }
  }
  
  /**
   * Fills the table's sequence destination column with the next sequence number. Partitioner
   * values split the numbering, so each distinct combination of partitioner column values gets its
   * own run. It does nothing when the table has no sequence name.
   */
  public static void setSequenceValue(KernelFields fields)
  {
    DefTable defTable=BLSession.getDictionary().getDefTables().getDefTable(fields.getTableName());
    ArrayList<String> sequencePartitionersColumns=defTable.getSequencePartitionersColumns();
    ArrayList<String> partitioners=new ArrayList<String>();
    // A null or blank sequence name means the table is not sequenced, and the fields are left
    // untouched.
    if (defTable.getSequenceName()!=null && !defTable.getSequenceName().trim().equals(""))
    {
      for (int i=0;i<sequencePartitionersColumns.size();i++)
      {
        String columnName=sequencePartitionersColumns.get(i);
        // A partitioner must have a value, because its text form becomes part of the key the
        // sequence is drawn from.
        if (fields.getValue(columnName)==null)
          throw new RuntimeException("El valor de una columna que se usa como particionador en una sequencia no puede ser null.Tabla="+fields.getTableName()+" Columna="+columnName);
        // Partitioners are passed as strings in the order of the dictionary's column list.
        // Reordering that list would change which sequence key is used.
        partitioners.add(fields.getValue(columnName).toString());
      }
      long nextValue;
      try
      {
        // A SequenceException is turned into a RuntimeException, so callers never have to handle a
        // checked exception here.
        nextValue=BLSession.getSequence().getNextValue(defTable.getSequenceName(),partitioners);
      }
      catch (SequenceException ex)
      {
        throw new RuntimeException("No ha sido posible obtener el siguiente valor de la sequencia.Tabla="+defTable.getSequenceName());
      }
      // The raw long is converted through BLSession using the "table.column" key, so the stored
      // object matches the destination column's type.
      Object formattedValue=BLSession.createValue(nextValue,defTable.getTableName()+"."+defTable.getSequenceDestinationColumn());
      // As with defaults, a multivalue destination receives a one-element list holding the number.
      if (fields.getDefColumn(defTable.getSequenceDestinationColumn()).isMultivalue())
      {
        ArrayList<Object> values=new ArrayList<Object>();
        values.add(formattedValue);
        fields.setValue(defTable.getSequenceDestinationColumn(),values);
      }
      else
      {
        fields.setValue(defTable.getSequenceDestinationColumn(),formattedValue);
      }
    }
  }
  
  /**
   * Runs one named hook of the table's BusinessLogic. The name is matched case-insensitively, and
   * each hook gets a context carrying the fields, the matching operation and the messages. An
   * unknown name throws a RuntimeException.
   */
  public static void callBusinessLogic(KernelFields fields,String businessLogicName,Messages messages)
  {
    DefTables defTables=BLSession.getDictionary().getDefTables();
    
    // Both forbidden-level flags are saved and then forced to true for the hook's duration. The
    // finally block puts back whatever the caller had set.
    boolean isForbiddenWarningLevel=messages.isForbiddenWarningLevel();
    messages.setForbiddenWarningLevel(true);
    boolean isForbiddenErrorLevel=messages.isForbiddenErrorLevel();
    messages.setForbiddenErrorLevel(true);
    
    // The BusinessLogic comes from the dictionary entry of the table named by the fields, so
    // fields from different tables reach different implementations.
    BusinessLogic businessLogic=defTables.getDefTable(fields.getTableName()).getBusinessLogic();
    try
    {
      // Both preCancelNew and preCancelEdit end up in preCancel and differ only in the operation
      // passed: CANCEL_NEW or CANCEL_EDIT.
      if (businessLogicName.equalsIgnoreCase("postNew"))
        businessLogic.postNew(new BusinessLogicContext(fields,BusinessLogicOperation.NEW,messages));
      else if (businessLogicName.equalsIgnoreCase("preRead"))
        businessLogic.preRead(new BusinessLogicContext(fields,BusinessLogicOperation.READ,messages));
      else if (businessLogicName.equalsIgnoreCase("postRead"))
        businessLogic.postRead(new BusinessLogicContext(fields,BusinessLogicOperation.READ,messages));
      else if (businessLogicName.equalsIgnoreCase("preInsert"))
        businessLogic.preInsert(new BusinessLogicContext(fields,BusinessLogicOperation.INSERT,messages));
      else if (businessLogicName.equalsIgnoreCase("postInsert"))
        businessLogic.postInsert(new BusinessLogicContext(fields,BusinessLogicOperation.INSERT,messages));
      else if (businessLogicName.equalsIgnoreCase("preUpdate"))
        businessLogic.preUpdate(new BusinessLogicContext(fields,BusinessLogicOperation.UPDATE,messages));
      else if (businessLogicName.equalsIgnoreCase("postUpdate"))
        businessLogic.postUpdate(new BusinessLogicContext(fields,BusinessLogicOperation.UPDATE,messages));
      else if (businessLogicName.equalsIgnoreCase("preDelete"))
        businessLogic.preDelete(new BusinessLogicContext(fields,BusinessLogicOperation.DELETE,messages));
      else if (businessLogicName.equalsIgnoreCase("postDelete"))
        businessLogic.postDelete(new BusinessLogicContext(fields,BusinessLogicOperation.DELETE,messages));
      else if (businessLogicName.equalsIgnoreCase("preEdit"))
        businessLogic.preEdit(new BusinessLogicContext(fields,BusinessLogicOperation.EDIT,messages));
      else if (businessLogicName.equalsIgnoreCase("preCancelNew"))
        businessLogic.preCancel(new BusinessLogicContext(fields,BusinessLogicOperation.CANCEL_NEW,messages));
      else if (businessLogicName.equalsIgnoreCase("preCancelEdit"))
        businessLogic.preCancel(new BusinessLogicContext(fields,BusinessLogicOperation.CANCEL_EDIT,messages));
      else
        throw new RuntimeException("El nombre de la lógica de negocio no es válido"+businessLogicName);
    }
    finally
    {
      // The restore sits in finally, so it also happens when a hook throws or when the name is
      // rejected inside the try.
      messages.setForbiddenWarningLevel(isForbiddenWarningLevel);
      messages.setForbiddenErrorLevel(isForbiddenErrorLevel);
    }
  }
  
  /**
   * Calls the table's validate hook with a BusinessLogicContextValidate. Unlike callBusinessLogic,
   * it leaves the message level flags unchanged.
   */
  public static void callValidateBusinessLogic(KernelFields fields,BusinessLogicOperation operation,Messages messages)
  {
    BusinessLogicContextValidate businessLogicContextValidate=new BusinessLogicContextValidate(fields,operation,messages);
    
    BusinessLogic businessLogic=BLSession.getDictionary().getDefTables().getDefTable(fields.getTableName()).getBusinessLogic();
    businessLogic.validate(businessLogicContextValidate);
  }
  
  /**
   * Runs the three generic validation stages in order. It returns true only when a CRITICAL
   * failure cancelled validation, while ordinary errors are reported only through messages.
   */
  public static boolean genericTableValidate(DefTable defTable,KernelFields fields,Messages messages,BusinessLogicOperation operation)
  {
    boolean cancelValidation=false;
    // When the BL.OnlyExecuteRulesIfAllOK setting is absent, it defaults to false, and the rules
    // run even after field errors.
    boolean onlyExecuteRulesIfAllOK=(Boolean)DLSession.getConfig().getValue("BL.OnlyExecuteRulesIfAllOK",false);
    
    cancelValidation=genericFieldsValidate(fields,messages,operation);
    if (cancelValidation)
      return true;

    // If field checks already produced an ERROR and the setting is on, the rules are skipped. The
    // method then returns false, because nothing was cancelled.
    if (messages.getMaxLevel()==MessageLevel.ERROR && onlyExecuteRulesIfAllOK)
      return false;
    
    // JavaScript rules run before SQL rules, and a CRITICAL rule failing in either stage stops the
    // later stage.
    cancelValidation=validateRules(defTable.getJavaScriptRules(),fields,messages,operation);
    if (cancelValidation)
      return true;
    
    cancelValidation=validateSQLRules(defTable.getSQLRules(),fields,messages,operation);
    if (cancelValidation)
      return true;
    
    return false;
  }
  
  /**
   * Applies the per-column checks to every field and returns true as soon as one check cancels
   * validation.
   */
  private static boolean genericFieldsValidate(KernelFields fields,Messages messages,BusinessLogicOperation operation)
  {
    // READ, DELETE, NEW and EDIT skip field checks entirely, while INSERT and UPDATE go on.
    // Operations not named in this chain, such as CANCEL_NEW, also fall through and are checked.
    if (operation==BusinessLogicOperation.READ)
      return false;
    else if (operation==BusinessLogicOperation.INSERT || operation==BusinessLogicOperation.UPDATE)
    {
      // sigue
    }
    else if (operation==BusinessLogicOperation.DELETE)
      return false;
    else if (operation==BusinessLogicOperation.NEW)
      return false;
    else if (operation==BusinessLogicOperation.EDIT)
      return false;
    
    boolean cancelValidation=false;

    // The loop ends at the first field that returns a cancel, so later fields are not checked once
    // a CRITICAL required value is missing.
    for (int i=0;i<fields.size() && !cancelValidation;i++)
    {
      DefColumn defColumn=fields.getDefColumn(i);
      
      // A multivalue field is checked twice over: first as a whole list for count, required and
      // read-only rules, then element by element with the single-value rules.
      if (defColumn.isMultivalue())
      {
        @SuppressWarnings("unchecked")
        ArrayList<Object> value=(ArrayList<Object>)fields.getValue(i);
        @SuppressWarnings("unchecked")
        ArrayList<Object> originalValue=(ArrayList<Object>)fields.getOriginalValue(i);
        
        cancelValidation=genericMultipleValueValidate(fields,value,originalValue,i,messages,operation);
        if (!cancelValidation)
        {
          for (int j=0;j<value.size();j++)
          {
            // Elements get a null original value. This does not matter, because the single-value
            // read-only comparison is skipped for multivalue columns.
            cancelValidation=genericSingleValueValidate(fields,value.get(j),null,i,messages,operation);
            if (cancelValidation)
              break;
          }
        }
      }
      else
      {
        cancelValidation=genericSingleValueValidate(fields,fields.getValue(i),fields.getOriginalValue(i),i,messages,operation);
      }

      if (cancelValidation)
        break;
    }
    
    return cancelValidation;
  }
  
  /**
   * Runs every single-value check for one value of the field at fieldIndex and adds a message for
   * each failure. Most failures use the default message level, and only a missing CRITICAL value
   * makes it return true.
   */
  private static boolean genericSingleValueValidate(KernelFields fields,Object value,Object originalValue,int fieldIndex,Messages messages,BusinessLogicOperation operation)
  {
    boolean cancelValidation=false;
    
    DefColumn defColumn=fields.getDefColumn(fieldIndex);
    // Comprobaciones.
    boolean exists=existsValue(fields,fieldIndex,value);
    // The length limit applies only to a present STRING value when the column declares a positive
    // length. It counts characters, so "abcd" against a length of 3 is reported.
    if(exists&&defColumn.getDataType().getMetaType()==MetaType.STRING&&defColumn.getLength()>0)
    {
      if (((String)value).length()>defColumn.getLength())
      {
        messages.addMessage("La longitud del dato '"+defColumn.getCaption()+"' debe ser menor o igual a "+defColumn.getLength());
      }
    }
    
    // For numbers, the length limits integer digits. For example, the ISO string "-123.45" has its
    // point at index 4, and the leading '-' gives substring(1,4) = "123". Three digits against a
    // length of 2 are reported.
    if(exists&&(defColumn.getDataType().getMetaType()==MetaType.NATURAL||defColumn.getDataType().getMetaType()==MetaType.REAL)&&defColumn.getLength()>0)
    {
      String stringNumberValue=DLConvert.getISOStringFromObject(value,defColumn.getDataType());
      int indexPoint=stringNumberValue.indexOf(".");
      String stringInteger;
      // A point at index 0 is not treated as a separator, so that string falls to the else branch
      // and is measured whole, minus any sign.
      if (indexPoint>0)
      {
        if (stringNumberValue.charAt(0)=='-')
          stringInteger=stringNumberValue.substring(1,indexPoint);
        else
          stringInteger=stringNumberValue.substring(0,indexPoint);
      }
      else
      {
        stringInteger=stringNumberValue.charAt(0)=='-' ? stringNumberValue.substring(1) : stringNumberValue;
      }
      
      if(stringInteger.length()>defColumn.getLength())
      {
        messages.addMessage("El valor del campo '"+defColumn.getCaption()+"' no puede tener más de "+defColumn.getLength()+" dígitos enteros");
      }
    }
    
    // Required checks for single-valued columns run here only when the value is missing.
    // Multivalue columns do their required check on the whole list instead.
    if(!exists && !defColumn.isMultivalue())
    {
      if(defColumn.getRequired()==Required.OPTIONAL)
      {
        // sin validacion
      }
      else if(defColumn.getRequired()==Required.ADVICE)
      {
        messages.addMessage("Es recomendable que exista el valor del campo '"+defColumn.getCaption()+"'",MessageLevel.WARNING);
      }
      else if(defColumn.getRequired()==Required.MANDATORY)
      {
        messages.addMessage("Es obligatorio que exista el valor del campo '"+defColumn.getCaption()+"'",MessageLevel.ERROR);
      }
      else if(defColumn.getRequired()==Required.CRITICAL)
      {
        messages.addMessage("Es obligatorio que exista el valor del campo '"+defColumn.getCaption()+"'.No se ha continuado validando",MessageLevel.ERROR);
        cancelValidation=true;
      }
      else
      {
        throw new RuntimeException("El tipo de requerido no es válido."+defColumn.getRequired().toString());
      }
    }
    
    // This is reached with a null element of a multivalue list, since each element is passed in as
    // value.
    if (defColumn.isMultivalue() && value==null)
    {
      messages.addMessage("No está permitido el valor null para el campo '"+defColumn.getCaption()+"' al ser multivalor");
    }
    
    // A zero test compares the value with 0 converted to the column's own type, so Integer, Long
    // or BigDecimal columns all compare like with like.
    if(exists&&defColumn.isForbiddenZero()&&defColumn.getDataType().getMetaType()==MetaType.NATURAL&&((Comparable<Object>)value).compareTo(DLConvert.getObjectFromLegacyObject(0,defColumn.getDataType()))==0)
    {
      messages.addMessage("El campo '"+defColumn.getCaption()+"' no permite el valor 0");
    }
    else if(exists&&defColumn.isForbiddenZero()&&defColumn.getDataType().getMetaType()==MetaType.REAL&&((Comparable<Object>)value).compareTo(DLConvert.getObjectFromLegacyObject(0,defColumn.getDataType()))==0)
    {
      messages.addMessage("El campo '"+defColumn.getCaption()+"' no permite el valor 0");
    }
    
    // Negative means the comparison with that typed zero is below 0. Zero itself passes this
    // check.
    if(exists&&defColumn.isForbiddenNegative()&&defColumn.getDataType().getMetaType()==MetaType.NATURAL&&((Comparable<Object>)value).compareTo(DLConvert.getObjectFromLegacyObject(0,defColumn.getDataType()))<0)
    {
      messages.addMessage("El campo '"+defColumn.getCaption()+"' no permite un valor negativo");
    }
    else if(exists&&defColumn.isForbiddenNegative()&&defColumn.getDataType().getMetaType()==MetaType.REAL&&((Comparable<Object>)value).compareTo(DLConvert.getObjectFromLegacyObject(0,defColumn.getDataType()))<0)
    {
      messages.addMessage("El campo '"+defColumn.getCaption()+"' no permite un valor negativo");
    }

    // A max or min bound is compared directly with the value through Comparable, so the bound
    // stored in the dictionary must have the same class as the column values.
    if(exists&&defColumn.getMaxValue()!=null&&defColumn.getDataType().getMetaType()==MetaType.NATURAL&&((Comparable<Object>)value).compareTo(defColumn.getMaxValue())>0)
    {
      messages.addMessage("El campo '"+defColumn.getCaption()+"' no puede tener un valor superior a "+defColumn.getMaxValue());
    }
    else if(exists&&defColumn.getMaxValue()!=null&&!defColumn.getMaxValue().equals(0)&&defColumn.getDataType().getMetaType()==MetaType.REAL&&((Comparable<Object>)value).compareTo(defColumn.getMaxValue())>0)
    {
      messages.addMessage("El campo '"+defColumn.getCaption()+"' no puede tener un valor superior a "+defColumn.getMaxValue());
    }

    // For example, with a minimum of 5, a value of 3 gives a negative compareTo result and
    // produces the message, while 5 passes.
    if(exists&&defColumn.getMinValue()!=null&&defColumn.getDataType().getMetaType()==MetaType.NATURAL&&((Comparable<Object>)value).compareTo(defColumn.getMinValue())<0)
    {
      messages.addMessage("El campo '"+defColumn.getCaption()+"' no puede tener un valor inferior a "+defColumn.getMinValue());
    }
    else if(exists&&defColumn.getMinValue()!=null&&defColumn.getDataType().getMetaType()==MetaType.REAL&&((Comparable<Object>)value).compareTo(defColumn.getMinValue())<0)
    {
      messages.addMessage("El campo '"+defColumn.getCaption()+"' no puede tener un valor inferior a "+defColumn.getMinValue());
    }
    
    // The pattern uses matches(), so the whole string must match, not just a part of it.
    if(exists&&defColumn.getPattern() !=null&&defColumn.getDataType().getMetaType()==MetaType.STRING)
    {
      Matcher matcher=defColumn.getPattern().matcher((String)value);
      if (!matcher.matches())
      {
        messages.addMessage(" El campo '"+defColumn.getCaption()+"' no tiene el formato adecuado:'"+defColumn.getPattern()+"'");
      }
    }
    
    // Read-only rules compare the current value with the original value loaded with the record.
    // Any difference, including one between null and a value, is reported for the operation in
    // progress.
    if (defColumn.isMultivalue())
    {
      // no se validan
    }
    else
    {
      if (operation==BusinessLogicOperation.INSERT && defColumn.isReadOnlyAtInsert() && !MiscUtil.isEqualObject(value,originalValue))
      {
        messages.addMessage(" El valor del campo '"+defColumn.getCaption()+"' no se permite modificar en la inserción");
      }
      if (operation==BusinessLogicOperation.UPDATE && defColumn.isReadOnlyAtUpdate() && !MiscUtil.isEqualObject(value,originalValue))
      {
        messages.addMessage(" El valor del campo '"+defColumn.getCaption()+"' no se permite modificar en la actualización");
      }
    }
    
    // A null description means a lookup SQL exists and returned no row, so the value is not in the
    // column's list. Columns without a lookup always get "" and pass.
    if(getDescriptionSingleValue(fields,fieldIndex,value)==null)
    {
      messages.addMessage(" El valor del campo '"+defColumn.getCaption()+"' no es correcto. No está dentro de la lista de valores");
    }
    
    return cancelValidation;
  }

  /**
   * Checks a multivalue column's list as a whole: emptiness against the required level, read-only
   * changes, and the configured minimum and maximum number of elements. Only an empty CRITICAL
   * list returns true.
   */
  private static boolean genericMultipleValueValidate(KernelFields fields,List<Object> value,List<Object> originalValue,int fieldIndex,Messages messages,BusinessLogicOperation operation)
  {
    boolean cancelValidation=false;
    
    DefColumn defColumn=fields.getDefColumn(fieldIndex);
    // Comprobaciones.
    
    if (value.size()==0)
    {
      if(defColumn.getRequired()==Required.OPTIONAL)
      {
        // sin validacion
      }
      else if(defColumn.getRequired()==Required.ADVICE)
      {
        messages.addMessage("Es recomendable que exista algún valor en el campo '"+defColumn.getCaption()+"'",MessageLevel.WARNING);
      }
      else if(defColumn.getRequired()==Required.MANDATORY)
      {
        messages.addMessage("Es obligatorio que exista algún valor en el campo '"+defColumn.getCaption()+"'",MessageLevel.ERROR);
      }
      else if(defColumn.getRequired()==Required.CRITICAL)
      {
        messages.addMessage("Es obligatorio que exista algún valor en el campo '"+defColumn.getCaption()+"'.No se ha continuado validando",MessageLevel.ERROR);
        cancelValidation=true;
      }
      else
      {
        throw new RuntimeException("El tipo de requerido no es válido."+defColumn.getRequired().toString());
      }
    }
    
    ArrayList<Object> onlyOriginalValue=new ArrayList<Object>();
    ArrayList<Object> onlyValue=new ArrayList<Object>();
    ArrayList<Object> both=new ArrayList<Object>();
    // The comparison splits the two lists into values only in the current list, only in the
    // original, and in both. Any entry in the first two counts as a modification.
    MiscUtil.compareLists(value,originalValue,onlyValue,onlyOriginalValue,both);
    
    if (operation==BusinessLogicOperation.INSERT && defColumn.isReadOnlyAtInsert() && (onlyOriginalValue.size()!=0 || onlyValue.size()!=0))
    {
      messages.addMessage("El valor del campo '"+defColumn.getCaption()+"' no se permite modificar en la inserción");
    }
    if (operation==BusinessLogicOperation.UPDATE && defColumn.isReadOnlyAtUpdate() && (onlyOriginalValue.size()!=0 || onlyValue.size()!=0))
    {
      messages.addMessage("El valor del campo '"+defColumn.getCaption()+"' no se permite modificar en la actualización");
    }
    
    // A multiplicity of 0 or less means no limit. For example, with a maximum of 3, a list of four
    // values is reported.
    if (defColumn.getMinMultiplicity()>0)
    {
      if (value.size()<defColumn.getMinMultiplicity())
        messages.addMessage("No se permiten menos de "+defColumn.getMinMultiplicity()+" valores en el campo '"+defColumn.getCaption()+"'");
    }
    
    if (defColumn.getMaxMultiplicity()>0)
    {
      if (value.size()>defColumn.getMaxMultiplicity())
        messages.addMessage("No se permiten más de "+defColumn.getMaxMultiplicity()+" valores en el campo '"+defColumn.getCaption()+"'");
    }
    
    return cancelValidation;
  }
  
  /**
   * Returns the lookup description for one value. The result is "" when the value is missing or
   * the column has no description SQL, the first column of the first row when the SQL finds one,
   * and null when it finds none. Validation treats null as an invalid value.
   */
  public static String getDescriptionSingleValue(KernelFields kernelFields,int fieldIndex,Object value)
  {
    String description;
    
    DefColumn defColumn=kernelFields.getDefColumn(fieldIndex);
    if(existsValue(kernelFields,fieldIndex,value))
    {
      String sql=defColumn.getSqlDescription();
      if(sql!=null&&!sql.trim().equals(""))
      {
        // The value being described is the first query parameter, and the dependent column values
        // are appended after it in list order. The SQL placeholders must follow that same order.
        Parameters parameters=new Parameters(value,defColumn.getDataType());
        setParametersFromValueRecord(parameters,kernelFields,defColumn.getDependColumns());
        RecordSet rst=DLSession.getConnection().executeQuery(sql,parameters);
        // Only the first row is read, and any further rows are ignored.
        if(rst.next())
        {
          description=StringUtil.cnvString(rst.getString(0));
        }
        else
        {
          description=null;
        }
        rst.close();
      }
      else
      {
        description="";
      }
    }
    else
    {
      description="";
    }
    return description;
  }

  /**
   * Decides whether a value counts as present. Null, a blank or whitespace-only string, and an
   * empty Blob or Clob all count as absent, while everything else, including numeric zero, counts
   * as present.
   */
  public static boolean existsValue(KernelFields kernelFields,int fieldIndex,Object value)
  {
    boolean exists=false;
    if(value==null)
    {
      exists=false;
    }
    else if(kernelFields.getDefColumn(fieldIndex).getDataType()==DataType.DT_STRING&&((String)value).trim().equals(""))
    {
      exists=false;
    }
    else if(kernelFields.getDefColumn(fieldIndex).getDataType()==DataType.DT_BLOB&&((Blob)value).size()==0)
    {
      exists=false;
    }
    else if(kernelFields.getDefColumn(fieldIndex).getDataType()==DataType.DT_CLOB&&((Clob)value).size()==0)
    {
      exists=false;
    }
    else
    {
      exists=true;
    }
    return exists;
  }

  /** Transforma el valor teniendo en cuenta las propiedades de la columna del diccionario.
   *@param defColumn Columna de la que tiene el valor.
   *@param value Valor que es modificado.
   *@return Objeto transformado.
   */
  public static Object transformValue(DefColumn defColumn,Object value)
  {
    Object newValue;
    
    if(!defColumn.isMultivalue())
    {
      newValue=transformSingleValue(defColumn,value);
    }
    else
    {
      // The multivalue list is transformed in place and returned as the same list object, so the
      // caller's list is changed as well.
      @SuppressWarnings("unchecked")
      List<Object> values=(List<Object>)value;
      for (int i=0;i<values.size();i++)
      {
        values.set(i,transformSingleValue(defColumn,values.get(i)));
      }
      newValue=values;
    }
    
    return newValue;
  }
  
  /**
   * Normalises one value to the column's settings: it forces upper or lower case on strings and
   * rounds FLOAT, DOUBLE and BIGDECIMAL values to the column's decimal count. Null values and
   * columns with 0 decimals pass through unchanged.
   */
  public static Object transformSingleValue(DefColumn defColumn,Object value)
  {
    Object newValue=value;
    
    // Puede venir con un caso diferente al adecuado.
    if(defColumn.getDataType().getMetaType()==MetaType.STRING&&value!=null&&defColumn.getForceCase()!= ForceCase.NO_FORCE)
    {
      // NO_FORCE skips this block entirely, so mixed-case input is kept as entered.
      if(defColumn.getForceCase()==ForceCase.UPPER_CASE)
      {
        newValue=((String)value).toUpperCase();
      }
      else if(defColumn.getForceCase()== ForceCase.LOWER_CASE)
      {
        newValue=((String)value).toLowerCase();
      }
    }
    // se limitan los decimales
    if(defColumn.getDataType()==DataType.DT_FLOAT&&defColumn.getDecimals()>0&&value!=null)
    {
      // Rounding works by formatting with at most getDecimals() fraction digits and parsing back
      // with the same formatter. With 2 decimals and a locale using a dot, 1.23456 becomes "1.23"
      // and then 1.23.
      DecimalFormat df=(DecimalFormat)DecimalFormat.getInstance();
      df.setMaximumFractionDigits(defColumn.getDecimals());
      String stringValue=df.format(value);
      try
      {
        // The parsed Number is narrowed to float, so a FLOAT column keeps a Float object after
        // rounding.
        newValue=df.parse(stringValue).floatValue();
      }
      catch(Exception ex)
      {
        throw new RuntimeException("Se ha producido un error al reparsear el String:"+stringValue,ex);
      }
    }
    // se limitan los decimales
    if(defColumn.getDataType()==DataType.DT_DOUBLE&&defColumn.getDecimals()>0&&value!=null)
    {
      // This is the same round trip as for FLOAT, but it keeps a Double.
      DecimalFormat df=(DecimalFormat)DecimalFormat.getInstance();
      df.setMaximumFractionDigits(defColumn.getDecimals());
      String stringValue=df.format(value);
      try
      {
        newValue=df.parse(stringValue).doubleValue();
      }
      catch(Exception ex)
      {
        throw new RuntimeException("Se ha producido un error al reparsear el String:"+stringValue,ex);
      }
    }
    
    // se limitan los decimales
    if(defColumn.getDataType()==DataType.DT_BIGDECIMAL&&defColumn.getDecimals()>0&&newValue!=null)
    {
      // The BigDecimal branch reads newValue, not value, although no earlier branch in this method
      // changes a BigDecimal.
      DecimalFormat df=(DecimalFormat)DecimalFormat.getInstance();
      
      df.setParseBigDecimal(true); // para que no se redondee
      // With parse-to-BigDecimal enabled, the round trip gives back a BigDecimal holding exactly
      // the formatted digits, with no detour through double.
      df.setMaximumFractionDigits(defColumn.getDecimals());
      String stringValue=df.format(newValue);
      try
      {
        // The parse overload that takes a ParsePosition reports failure by returning null rather
        // than throwing, so this catch does not see parse failures.
        newValue=df.parse(stringValue,new ParsePosition(0));
      }
      catch(Exception ex)
      {
        throw new RuntimeException("Se ha producido un error al reparsear el String:"+stringValue,ex);
      }
    }
    
    return newValue;
  }  
  
  /**
   * Evaluates the table's JavaScript rules in list order and stops at the first one that cancels
   * validation.
   */
  private static boolean validateRules(JavaScriptRules javaScriptRules,KernelFields fields,Messages messages,BusinessLogicOperation operation)
  {
    boolean cancelValidation=false;
    
    for (int i=0;i<javaScriptRules.size();i++)
    {
      JavaScriptRule javaScriptRule=javaScriptRules.get(i);
      cancelValidation=validateRule(javaScriptRule,fields,messages,operation);
      if (cancelValidation)
        break;
    }
    
    return cancelValidation;
  }
  
  /**
   * Runs one JavaScript rule if it is enabled for the operation. If the rule returns false, a user
   * message is built at a level taken from the rule's severity. The method returns true only when
   * the failed rule is CRITICAL.
   */
  private static boolean validateRule(JavaScriptRule javaScriptRule,KernelFields kernelFields,Messages messages,BusinessLogicOperation operation)
  {
    boolean cancelValidation=false;
    
    boolean needEvaluate;
    
    // A disabled rule never runs. Otherwise the rule runs only when its flag for the current
    // operation is set, and operations without a flag, such as EDIT, never run it.
    if(javaScriptRule.isDisabled())
      needEvaluate=false;
    else if(operation==BusinessLogicOperation.NEW&&javaScriptRule.isValidateInNew())
      needEvaluate=true;
    else if(operation==BusinessLogicOperation.READ&&javaScriptRule.isValidateInRead())
      needEvaluate=true;
    else if(operation==BusinessLogicOperation.INSERT&&javaScriptRule.isValidateInInsert())
      needEvaluate=true;
    else if(operation==BusinessLogicOperation.UPDATE&&javaScriptRule.isValidateInUpdate())
      needEvaluate=true;
    else if(operation==BusinessLogicOperation.DELETE&&javaScriptRule.isValidateInDelete())
      needEvaluate=true;
    else
      needEvaluate=false;
    
    if(needEvaluate)
    {
      // The function receives the KernelFields object first and then every field value in index
      // order. A table with n fields therefore passes n+1 arguments, and the rule's parameters
      // must follow the fields' order.
      ArrayList<Object> parameterValues=new ArrayList<Object>();
      parameterValues.add(kernelFields);
      for (int i=0;i<kernelFields.size();i++)
      {
        parameterValues.add(kernelFields.getValue(i));
      }

      // The rule must return a Boolean. A null or non-Boolean result is treated as a broken rule
      // and throws instead of adding a message.
      Object returnValue=javaScriptRule.getFunction().execute(parameterValues);
      
      if(returnValue==null)
      {
        throw new RuntimeException("La regla '"+javaScriptRule.getDescription()+"' no retornó ningún valor. Debe retornar un booleano");
      }
      else if (!(returnValue instanceof Boolean))
      {
        throw new RuntimeException("La regla '"+javaScriptRule.getDescription()+"' no retornó un valor booleano sino un "+returnValue.getClass().getName());
      }
      else
      {
        Boolean success=(Boolean)returnValue;
        // Only a false result produces a message, and true leaves messages untouched.
        if(!success)
        {
          String messageDescription=javaScriptRule.getUserMessage();
          
          
          // Placeholders in the user message are resolved against the current fields. A variable
          // may be a bare field name or "name.Value", "name.OriginalValue", "name.Description" or
          // "name.Caption", with the suffix matched case-insensitively.
          messageDescription=MiscUtil.evaluateExpression(messageDescription,new VariableEvaluator(kernelFields)
          {
            public String getVariableValue(String variableName)
            {
              KernelFields fields=(KernelFields)getContext();
              
              // se tiene que averiguar si se trata de un multivalor o no
              int indexPoint=variableName.indexOf(".");
              // A dot at position 0, such as ".Value", leaves no field name and is rejected.
              if (indexPoint==0 || indexPoint==variableName.length()) // debe estar en medio
                throw new RuntimeException("El posición del punto en UserMessage en DefJavaScriptRule no es correcto:"+fields.getTableName()+" "+variableName);
              
              String fieldName;
              String modificatorField;
              // Without a dot, the whole variable is the field name and is treated like the Value
              // modifier.
              if (indexPoint==-1)
              {
                fieldName=variableName;
                modificatorField=null;
              }
              else
              {
                fieldName=variableName.substring(0,indexPoint);
                modificatorField=variableName.substring(indexPoint+1);
              }
              
              // Multivalue fields render as a comma-separated list with no spaces. For example,
              // the values 1 and 2 become "1,2", each converted to the user string form of the
              // column's type.
              if (fields.getDefColumn(fieldName).isMultivalue())
              {
                if (modificatorField==null)
                {
                  @SuppressWarnings("unchecked")
                  ArrayList<Object> values=(ArrayList<Object>)fields.getValue(fieldName);
                  StringBuffer sb=new StringBuffer();
                  for (int i=0;i<values.size();i++)
                  {
                    if (i>0)
                      sb.append(",");
                    sb.append(DLConvert.getUserStringFromObject(values.get(i),fields.getDefColumn(fieldName).getDataType()));
                  }
                  return sb.toString();
                }
                else if (modificatorField.equalsIgnoreCase("Value"))
                {
                  @SuppressWarnings("unchecked")
                  ArrayList<Object> values=(ArrayList<Object>)fields.getValue(fieldName);
                  StringBuffer sb=new StringBuffer();
                  for (int i=0;i<values.size();i++)
                  {
                    if (i>0)
                      sb.append(",");
                    sb.append(DLConvert.getUserStringFromObject(values.get(i),fields.getDefColumn(fieldName).getDataType()));
                  }
                  return sb.toString();
                }
                else if (modificatorField.equalsIgnoreCase("OriginalValue"))
                {
                  @SuppressWarnings("unchecked")
                  ArrayList<Object> values=(ArrayList<Object>)fields.getOriginalValue(fieldName);
                  StringBuffer sb=new StringBuffer();
                  for (int i=0;i<values.size();i++)
                  {
                    if (i>0)
                      sb.append(",");
                    sb.append(DLConvert.getUserStringFromObject(values.get(i),fields.getDefColumn(fieldName).getDataType()));
                  }
                  return sb.toString();
                }
                else if (modificatorField.equalsIgnoreCase("Description"))
                {
                  // Descriptions of a multivalue field come from a map keyed by value, so each
                  // element is looked up and joined in list order. A value missing from the map
                  // appends "null".
                  @SuppressWarnings("unchecked")
                  ArrayList<Object> values=(ArrayList<Object>)fields.getValue(fieldName);
                  @SuppressWarnings("unchecked")
                  Map<Object,String> descriptions=(Map<Object,String>)fields.getDescription(fieldName);
                  StringBuffer sb=new StringBuffer();
                  for (int i=0;i<values.size();i++)
                  {
                    if (i>0)
                      sb.append(",");
                    sb.append(descriptions.get(values.get(i)));
                  }
                  return sb.toString();
                }
                else if (modificatorField.equalsIgnoreCase("Caption"))
                {
                  return fields.getDefColumn(fieldName).getCaption();
                }
                else
                {
                  throw new RuntimeException("El modificador del campo no es válido en UserMessage en DefJavaScriptRule no es correcto:"+fields.getTableName()+" "+variableName);
                }
              }
              else
              {
                // Single-valued fields render their current or original value through the user
                // string conversion, while Description and Caption return stored text directly.
                if (modificatorField==null)
                {
                  return DLConvert.getUserStringFromObject(fields.getValue(fieldName),fields.getDefColumn(fieldName).getDataType());
                }
                else if (modificatorField.equalsIgnoreCase("Value"))
                {
                  return DLConvert.getUserStringFromObject(fields.getValue(fieldName),fields.getDefColumn(fieldName).getDataType());
                }
                else if (modificatorField.equalsIgnoreCase("OriginalValue"))
                {
                  return DLConvert.getUserStringFromObject(fields.getOriginalValue(fieldName),fields.getDefColumn(fieldName).getDataType());
                }
                else if (modificatorField.equalsIgnoreCase("Description"))
                {
                  return (String)fields.getDescription(fieldName);
                }
                else if (modificatorField.equalsIgnoreCase("Caption"))
                {
                  return fields.getDefColumn(fieldName).getCaption();
                }
                else
                {
                  throw new RuntimeException("El modificador del campo no es válido en UserMessage en DefJavaScriptRule no es correcto:"+fields.getTableName()+" "+variableName);
                }
              }
            }
          });
          
          // INFORMATION maps to INFO and ADVICE to WARNING. MANDATORY and CRITICAL both map to
          // ERROR and differ only in whether validation is cancelled.
          MessageLevel messageLevel;
          if (javaScriptRule.getSeverity()==Severity.INFORMATION)
            messageLevel=MessageLevel.INFO;
          else if (javaScriptRule.getSeverity()==Severity.ADVICE)
            messageLevel=MessageLevel.WARNING;
          else if (javaScriptRule.getSeverity()==Severity.MANDATORY)
            messageLevel=MessageLevel.ERROR;
          else if (javaScriptRule.getSeverity()==Severity.CRITICAL)
            messageLevel=MessageLevel.ERROR;
          else
            throw new RuntimeException("Valor fuera de rango."+javaScriptRule.getSeverity().toString());
          
          messages.addMessage(messageDescription,messageLevel);
          
          // Only a CRITICAL failure makes validateRules and then genericTableValidate stop.
          if (javaScriptRule.getSeverity()==Severity.CRITICAL)
          {
            cancelValidation=true;
          }
        }
      }
    }
    return cancelValidation;
  }
    
  /**
   * Evaluates the table's SQL rules in iteration order and stops at the first one that cancels
   * validation.
   */
  private static boolean validateSQLRules(SQLRules sqlRules,KernelFields fields,Messages messages,BusinessLogicOperation operation)
  {
    boolean cancelValidation=false;
    
    for (Iterator it=sqlRules.iterator();it.hasNext();)
    {
      SQLRule sqlRule=(SQLRule)it.next();
      cancelValidation=validateSQLRule(sqlRule,fields,messages,operation);
      if (cancelValidation)
        break;
    }
    
    return cancelValidation;
  }
  
  
  /**
   * Runs one SQL rule whose query finds violations. At least one returned row means the rule
   * failed, and an empty result means it passed. Message building and severity handling match the
   * JavaScript rules.
   */
  private static boolean validateSQLRule(SQLRule sqlRule,KernelFields fields,Messages messages,BusinessLogicOperation operation)
  {
    boolean cancelValidation=false;
    
    boolean needEvaluate=false;
    
    // The enabling logic is the same as for JavaScript rules: a disabled rule or an operation
    // without a flag is skipped.
    if(sqlRule.isDisabled())
      needEvaluate=false;
    else if(operation==BusinessLogicOperation.NEW&&sqlRule.isValidateInNew())
      needEvaluate=true;
    else if(operation==BusinessLogicOperation.READ&&sqlRule.isValidateInRead())
      needEvaluate=true;
    else if(operation==BusinessLogicOperation.INSERT&&sqlRule.isValidateInInsert())
      needEvaluate=true;
    else if(operation==BusinessLogicOperation.UPDATE&&sqlRule.isValidateInUpdate())
      needEvaluate=true;
    else if(operation==BusinessLogicOperation.DELETE&&sqlRule.isValidateInDelete())
      needEvaluate=true;
    else
      needEvaluate=false;
    
    if(needEvaluate)
    {
      // Query parameters are added in the order of the rule's dependColumns, which must therefore
      // match the order of the placeholders in its SQL.
      Parameters parameters=new Parameters();
      for (Iterator it=sqlRule.getDependColumns().iterator();it.hasNext();)
      {
        String completFieldName=(String)it.next();
        
        // A depend column is either a bare field name, meaning its current value, or "name.Value"
        // or "name.OriginalValue". The original value lets a rule compare what the record held
        // before the change.
        int indexPoint=completFieldName.indexOf(".");
        if (indexPoint==0 || indexPoint==completFieldName.length()) // debe estar en medio
          throw new RuntimeException("El el valor de un punto en DependColumn de la SQLRule no es correcto:"+sqlRule.getTableName()+" "+sqlRule.getRuleIndex()+" "+completFieldName);
        
        Object value;
        DataType dataType;
        boolean isMultivalue;
        if (indexPoint==-1)
        {
          value=fields.getValue(completFieldName);
          dataType=fields.getDefColumn(completFieldName).getDataType();
          isMultivalue=fields.getDefColumn(completFieldName).isMultivalue();
        }
        else
        {
          String fieldName=completFieldName.substring(0,indexPoint);
          String modificatorField=completFieldName.substring(indexPoint+1);

          // Description and Caption are accepted in messages but not here, because only real
          // values can be bound as SQL parameters.
          if (modificatorField.equalsIgnoreCase("Value"))
          {
            value=fields.getValue(fieldName);
          }
          else if (modificatorField.equalsIgnoreCase("OriginalValue"))
          {
            value=fields.getOriginalValue(fieldName);
          }
          else
          {
            throw new RuntimeException("El modificardor del campo en DependColumn de la SQLRule no es correcto debe ser 'Value' o 'OriginalValue':"+sqlRule.getTableName()+" "+sqlRule.getRuleIndex()+" "+completFieldName);
          }
          dataType=fields.getDefColumn(fieldName).getDataType();
          isMultivalue=fields.getDefColumn(fieldName).isMultivalue();
        }
          
        // A multivalue column holds a list, which cannot be bound as one parameter, so naming one
        // among the dependColumns throws.
        if (isMultivalue)
          throw new RuntimeException("En la SQL no se permiten columnas con valores múltiples:"+completFieldName);
        
        parameters.addParameter(value,dataType);
      }
      
      // Only the existence of a row matters, and none of its columns is read.
      RecordSet rst=DLSession.getConnection().executeQuery(sqlRule.getSQLSelect(),parameters);
      if (rst.next())
      {
        // The record set is closed before the message is built, and the else branch below closes
        // it when no row came back, so both paths release it.
        rst.close();
        String messageDescription=sqlRule.getUserMessage();
        
        
        // This resolver is the same as the one for JavaScript rules, except that its error text
        // names DefSQLRule.
        messageDescription=MiscUtil.evaluateExpression(messageDescription,new VariableEvaluator(fields)
        {
          public String getVariableValue(String variableName)
          {
            KernelFields fields=(KernelFields)getContext();
            
            // se tiene que averiguar si se trata de un multivalor o no
            int indexPoint=variableName.indexOf(".");
            if (indexPoint==0 || indexPoint==variableName.length()) // debe estar en medio
              throw new RuntimeException("El posición del punto en UserMessage en DefSQLRule no es correcto:"+fields.getTableName()+" "+variableName);
            
            String fieldName;
            String modificatorField;
            if (indexPoint==-1)
            {
              fieldName=variableName;
              modificatorField=null;
            }
            else
            {
              fieldName=variableName.substring(0,indexPoint);
              modificatorField=variableName.substring(indexPoint+1);
            }
            
            if (fields.getDefColumn(fieldName).isMultivalue())
            {
              if (modificatorField==null)
              {
                @SuppressWarnings("unchecked")
                ArrayList<Object> values=(ArrayList<Object>)fields.getValue(fieldName);
                StringBuffer sb=new StringBuffer();
                for (int i=0;i<values.size();i++)
                {
                  if (i>0)
                    sb.append(",");
                  sb.append(DLConvert.getUserStringFromObject(values.get(i),fields.getDefColumn(fieldName).getDataType()));
                }
                return sb.toString();
              }
              else if (modificatorField.equalsIgnoreCase("Value"))
              {
                @SuppressWarnings("unchecked")
                ArrayList<Object> values=(ArrayList<Object>)fields.getValue(fieldName);
                StringBuffer sb=new StringBuffer();
                for (int i=0;i<values.size();i++)
                {
                  if (i>0)
                    sb.append(",");
                  sb.append(DLConvert.getUserStringFromObject(values.get(i),fields.getDefColumn(fieldName).getDataType()));
                }
                return sb.toString();
              }
              else if (modificatorField.equalsIgnoreCase("OriginalValue"))
              {
                @SuppressWarnings("unchecked")
                ArrayList<Object> values=(ArrayList<Object>)fields.getOriginalValue(fieldName);
                StringBuffer sb=new StringBuffer();
                for (int i=0;i<values.size();i++)
                {
                  if (i>0)
                    sb.append(",");
                  sb.append(DLConvert.getUserStringFromObject(values.get(i),fields.getDefColumn(fieldName).getDataType()));
                }
                return sb.toString();
              }
              else if (modificatorField.equalsIgnoreCase("Description"))
              {
                @SuppressWarnings("unchecked")
                ArrayList<Object> values=(ArrayList<Object>)fields.getValue(fieldName);
                @SuppressWarnings("unchecked")
                Map<Object,String> descriptions=(Map<Object,String>)fields.getDescription(fieldName);
                StringBuffer sb=new StringBuffer();
                for (int i=0;i<values.size();i++)
                {
                  if (i>0)
                    sb.append(",");
                  sb.append(descriptions.get(values.get(i)));
                }
                return sb.toString();
              }
              else if (modificatorField.equalsIgnoreCase("Caption"))
              {
                return fields.getDefColumn(fieldName).getCaption();
              }
              else
              {
                throw new RuntimeException("El modificador del campo no es válido en UserMessage en DefSQLRule no es correcto:"+fields.getTableName()+" "+variableName);
              }
            }
            else
            {
              if (modificatorField==null)
              {
                return DLConvert.getUserStringFromObject(fields.getValue(fieldName),fields.getDefColumn(fieldName).getDataType());
              }
              else if (modificatorField.equalsIgnoreCase("Value"))
              {
                return DLConvert.getUserStringFromObject(fields.getValue(fieldName),fields.getDefColumn(fieldName).getDataType());
              }
              else if (modificatorField.equalsIgnoreCase("OriginalValue"))
              {
                return DLConvert.getUserStringFromObject(fields.getOriginalValue(fieldName),fields.getDefColumn(fieldName).getDataType());
              }
              else if (modificatorField.equalsIgnoreCase("Description"))
              {
                return (String)fields.getDescription(fieldName);
              }
              else if (modificatorField.equalsIgnoreCase("Caption"))
              {
                return fields.getDefColumn(fieldName).getCaption();
              }
              else
              {
                throw new RuntimeException("El modificador del campo no es válido en UserMessage en DefSQLRule no es correcto:"+fields.getTableName()+" "+variableName);
              }
            }
          }
        });
        
        // The severity mapping matches the JavaScript rules: CRITICAL both reports an ERROR and
        // cancels the remaining validation.
        MessageLevel messageLevel;
        if (sqlRule.getSeverity()==Severity.INFORMATION)
          messageLevel=MessageLevel.INFO;
        else if (sqlRule.getSeverity()==Severity.ADVICE)
          messageLevel=MessageLevel.WARNING;
        else if (sqlRule.getSeverity()==Severity.MANDATORY)
          messageLevel=MessageLevel.ERROR;
        else if (sqlRule.getSeverity()==Severity.CRITICAL)
          messageLevel=MessageLevel.ERROR;
        else
          throw new RuntimeException("Valor fuera de rango."+sqlRule.getSeverity().toString());

        messages.addMessage(messageDescription,messageLevel);
        
        if (sqlRule.getSeverity()==Severity.CRITICAL)
        {
          cancelValidation=true;
        }
      }
      else
        rst.close();
    }
    return cancelValidation;
  }

  /**
   * Appends the current value of each named column to parameters, in list order and typed by the
   * column's data type. getDescriptionSingleValue uses it to add dependent columns after the
   * described value.
   */
  public static  void setParametersFromValueRecord(Parameters parameters,KernelFields fields,List<String> columnNames)
  {
    for (Iterator it=columnNames.iterator();it.hasNext();)
    {
      String fieldName=(String)it.next();
      
      DefColumn defColumn=fields.getDefColumn(fieldName);
      // A multivalue column holds a list, which cannot be bound as one parameter, so it is
      // rejected.
      if (defColumn.isMultivalue())
        throw new RuntimeException("No se permiten valores multiples en los parámetros:"+fieldName);
      parameters.addParameter(fields.getValue(fieldName),defColumn.getDataType());
    }
  }  
}
