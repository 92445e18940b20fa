package org.norrodor.businesslayer;

import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.norrodor.businesslayer.dictionary.DefTable;
import org.norrodor.businesslayer.kernel.impl.record.KernelRecordSingle;
import org.norrodor.businesslayer.kernel.services.record.KernelRecord;
import org.norrodor.businesslayer.kernel.services.record.businesslogic.BusinessLogicOperation;
import org.norrodor.datalayer.DLSession;
import org.norrodor.datalayer.DataType;
import org.norrodor.datalayer.Messages;
import org.norrodor.datalayer.RecordSet;
import org.norrodor.datalayer.TransactionState;
import org.norrodor.datalayer.kernel.impl.connection.KernelPageableRecordSetImplRawData;

/**
 * Business-layer wrapper over one kernel record of a dictionary table. Each operation checks
 * permissions through DLSession security, collects the kernel's messages into the caller's list
 * and then refreshes Fields.
 */
public class Record
{
    String _tableName;
    DefTable _defTable;
    KernelRecord _kernelRecord;
    Fields _fields;

    // Identificador unico del registro
    String _uid = new UID().toString();

    // DetailRecords
    HashMap<String,ArrayList<Record>> _detailRecords = new HashMap<String,ArrayList<Record>>();

    // Del tipo del formato SELECT column, (column) FROM DetailRecord
    static Pattern sqlPattern = Pattern.compile("\\s*SELECT\\s+(([a-zA-Z]\\w*(\\.Description)?+(\\s*,\\s*[a-zA-Z]\\w*(\\.Description)?+)*)|\\*)\\s+FROM\\s+[a-zA-Z]\\w*\\s*",Pattern.CASE_INSENSITIVE|Pattern.MULTILINE|Pattern.DOTALL);

    // Crea un registro del detalle indicado y lo guarda entre los registros de ese detalle
    public Record createRecord(String nameDetail)
    {
        Record record = BLSession.createRecord(nameDetail);
        if (_detailRecords.get(nameDetail) == null)
        {
            _detailRecords.put(nameDetail, new ArrayList<Record>());
        }
        _detailRecords.get(nameDetail).add(record);
        return record;
    }

    // Devuelve los registros del detalle indicado
    public Iterator<Record> getDetailRecords(String nameDetail)
    {
        // Throws NullPointerException when no detail with this name is registered;
        // executeQueryDetail checks for that first.
        return _detailRecords.get(nameDetail).iterator();
    }

    // Metodo para hacer SELECT de un DetailRecord con una SQL recibida en parametro
    // Formato: SELECT column, (column) FROM DetailRecord
    // No se puede hacer JOIN, por eso el Tipo y descripcion a parte
    public RecordSet executeQueryDetail(String sql)
    {
        // matches() requires the whole string to fit, so trailing clauses such as WHERE or ORDER
        // BY are rejected. Columns must be identifiers with an optional .Description suffix, or a
        // single *.
        if (!sqlPattern.matcher(sql).matches())
        {
            throw new RuntimeException("La SQL no est\u00e1 bien formada. Solo se permiten SELECT column[,columns] FROM DetailRecord");
        }

        ArrayList<String> columns = new ArrayList<String>();

        // Obtener las columnas y el nombre del DetailTable
        String[] rawTokens = sql.split("(\\s+|,)");

        // Eliminamos los tokens vacios por si quedaron algunos
        ArrayList<String> tokens = new ArrayList<String>();
        // Splitting text with leading whitespace or ", " leaves empty tokens. Dropping them keeps
        // SELECT at index 0 and the table name last.
        for (int i=0; i<rawTokens.length; i++)
        {
            if (rawTokens[i].length()>0)
            {
                tokens.add(rawTokens[i]);
            }
        }

        String detailNameTable = tokens.get(tokens.size()-1);
        // The tokens are SELECT, the columns, FROM and the table, so the columns are at indices 1
        // to size-3. Example: "SELECT Code, TypeID.Description FROM Lines" gives [SELECT, Code,
        // TypeID.Description, FROM, Lines], and the columns are Code and TypeID.Description.
        for (int i=1; i<tokens.size()-2; i++)
        {
            columns.add(tokens.get(i));
        }

        // Comprobar que existe el Detail
        if (_detailRecords.get(detailNameTable) == null)
        {
            // Without this check getDetailRecords would fail with a NullPointerException instead
            // of this message.
            throw new RuntimeException("No existe el Detalle '" + detailNameTable + "' en el Record '" + _defTable.getTableName() + "' con la SQL=" + sql);
        }

        // Crear un KernelPageableRecordSetImplRawData
        KernelPageableRecordSetImplRawData kernelRecordSet = new KernelPageableRecordSetImplRawData();

        // Estructura, columns
        DefTable defTable = BLSession.getDictionary().getDefTables().getDefTable(detailNameTable);
        // Un * son todas las columnas del detalle, en el orden del diccionario
        if (columns.get(0).equals("*"))
        {
            columns.clear();
            for (int i=0; i<defTable.getDefColumns().size(); i++)
            {
                columns.add(defTable.getDefColumns().getDefColumn(i).getColumnName());
            }
        }
        for (int i=0; i<columns.size(); i++)
        {
            String realColumnName;
            // Columnas con sufijo .Description, p.ej. CompartimentID.Description
            if (columns.get(i).toLowerCase().endsWith(".description"))
            {
                realColumnName = columns.get(i).substring(0, columns.get(i).indexOf("."));
            }
            else
            {
                realColumnName = columns.get(i);
            }

            // The recordset column keeps the full name with its suffix, but its type comes from
            // the base column, so TypeID.Description is typed like TypeID.
            DataType dataType = defTable.getDefColumns().getDefColumn(realColumnName).getDataType();
            kernelRecordSet.addColumn(columns.get(i), dataType);
        }

        // Coger todos los detailRecords
        Iterator<Record> it = getDetailRecords(detailNameTable);
        while (it.hasNext())
        {
            Record record = it.next();

            ArrayList<Object> row = new ArrayList<Object>();
            for (int i=0; i<columns.size(); i++)
            {
                // Columnas con sufijo .Description, p.ej. CompartimentID.Description
                if (columns.get(i).toLowerCase().endsWith(".description"))
                {
                    String realColumnName = columns.get(i).substring(0, columns.get(i).indexOf("."));
                    // Description columns take the field's description and the others take its raw
                    // value. Values are added in column order so they line up with the addColumn
                    // calls above.
                    row.add(record.getFields().getDescription(realColumnName));
                }
                else
                {
                    row.add(record.getFields().getValue(columns.get(i)));
                }
            }
            kernelRecordSet.addRow(row);
        }

        // Devolverlo
        return DLSession.getConnection().executeQuery(kernelRecordSet);
    }

    /**
     * Constructor
     * @param tableName nombre de tabla con la que se hará el conjunto de registros. Este nombre debe aparecer en los
     * diccionarios de datos.
     */
    public Record(String tableName)
    {
        // Validar que no es null ni vacio
        if (tableName == null || tableName.trim().equals(""))
        {
            // Also rejects names made only of whitespace.
            throw new RuntimeException("El parametro 'tableName' no puede estar vacio");
        }

        _tableName = tableName;
        _defTable = BLSession.getDictionary().getDefTables().getDefTable(tableName);

        // The kernel record uses the table and connection names from the dictionary definition,
        // not the raw argument.
        _kernelRecord = new KernelRecordSingle(_defTable.getTableName(), _defTable.getConnectionName(), false);

        // Fields los coje directamente del Kernel Fields
        _fields = new Fields(_kernelRecord.getKernelFields());
    }

    /**
     * Devuelve el UID del registro
     * @return UID
     */
    public final String getUID()
    {
        return _uid;
    }

    public boolean newRecord(Messages messages, boolean allowWarnings)
    {
        // A fresh Messages collects only this call's kernel messages before they are appended to
        // the caller's list.
        Messages currentMessages = new Messages();
        _kernelRecord.setMessages(currentMessages);
        _kernelRecord.setAllowWarnings(allowWarnings);

        boolean result = _kernelRecord.newRecord();

        // Propagar mensajes
        messages.addMessages(currentMessages);

        // Actualizar valores en Fields
        _fields.setKernelFields(_kernelRecord.getKernelFields());

        // Comprobar permisos
        BusinessLogicOperation businessLogicOperation = BusinessLogicOperation.NEW;
        // Authorization runs after the kernel operation, on the fields it produced. On denial the
        // fields are cleared and false is returned, although the kernel messages were already
        // added.
        if (!DLSession.getSecurity().isAccessAuthorized(_kernelRecord.getKernelFields(), businessLogicOperation))
        {
            _fields.clearAllFields();
            messages.addMessage("No tiene permisos para a\u00f1adir datos");
            result = false;
        }

        return result;
    }

    public boolean read(Messages messages, boolean allowWarnings)
    {
        Messages currentMessages = new Messages();
        _kernelRecord.setMessages(currentMessages);
        _kernelRecord.setAllowWarnings(allowWarnings);

        boolean result = _kernelRecord.read();

        // Propagar mensajes
        messages.addMessages(currentMessages);

        // Actualizar valores en Fields
        _fields.setKernelFields(_kernelRecord.getKernelFields());

        // Comprobar permisos
        BusinessLogicOperation businessLogicOperation = BusinessLogicOperation.READ;
        // Clearing on denial means a refused read leaves no loaded values visible in Fields.
        if (!DLSession.getSecurity().isAccessAuthorized(_kernelRecord.getKernelFields(), businessLogicOperation))
        {
            _fields.clearAllFields();
            messages.addMessage("No tiene permisos para leer los datos");
            result = false;
        }

        return result;
    }

    public boolean save(Messages messages, boolean allowWarnings)
    {
        Messages currentMessages = new Messages();

        // Comprobar permisos
        BusinessLogicOperation businessLogicOperation;
        // Any state other than NEW, including READ or DELETED, is authorized as an UPDATE.
        if (getState() == RecordState.NEW)
        { // Insercion
            businessLogicOperation = BusinessLogicOperation.INSERT;
        }
        else
        { // Update
            businessLogicOperation = BusinessLogicOperation.UPDATE;
        }
        boolean result;
        // Permissions are checked on the current field values before the kernel save. When access
        // is denied, the kernel is not called, its messages are not propagated and Fields is not
        // refreshed.
        if (DLSession.getSecurity().isAccessAuthorized(_kernelRecord.getKernelFields(), businessLogicOperation))
        { // Tiene acceso
            // Si no hay ninguna transaccion activa empezar una
            boolean newTransaction = false;
            // A transaction is started only when none is active, so the save joins the caller's
            // transaction if there is one.
            if (DLSession.getTransaction().getState() == TransactionState.NO_TRANSACTION)
            {
                DLSession.getTransaction().begin();
                newTransaction = true;
            }
            _kernelRecord.setMessages(currentMessages);
            _kernelRecord.setAllowWarnings(allowWarnings);
            try
            {
                result = _kernelRecord.save();
            }
            catch (RuntimeException ex)
            {
                // Solo deshacer la transaccion interna; la de fuera la termina su dueño
                if (newTransaction)
                {
                    DLSession.getTransaction().rollback();
                }
                throw ex;
            }

            // Solo hacer el commit si es una transaccion interna
            if (newTransaction)
            {
                // Only the transaction begun here is committed, whatever save returned. An outer
                // transaction is left to its owner, and if save throws, the one begun here is
                // rolled back.
                DLSession.getTransaction().commit();
            }

            // Propagar mensajes
            messages.addMessages(currentMessages);

            // Actualizar valores en Fields
            _fields.setKernelFields(_kernelRecord.getKernelFields());
        }
        else
        { // No tiene acceso
            messages.addMessage("No tiene permisos para guardar los datos");
            result = false;
        }

        return result;
    }

    public boolean delete(Messages messages, boolean allowWarnings)
    {
        Messages currentMessages = new Messages();

        // Comprobar permisos
        BusinessLogicOperation businessLogicOperation = BusinessLogicOperation.DELETE;
        boolean result;
        if (DLSession.getSecurity().isAccessAuthorized(_kernelRecord.getKernelFields(), businessLogicOperation))
        { // Tiene acceso

            // Si no hay ninguna transaccion activa empezar una
            boolean newTransaction = false;
            // Same transaction handling as save().
            if (DLSession.getTransaction().getState() == TransactionState.NO_TRANSACTION)
            {
                DLSession.getTransaction().begin();
                newTransaction = true;
            }
            _kernelRecord.setMessages(currentMessages);
            _kernelRecord.setAllowWarnings(allowWarnings);
            try
            {
                result = _kernelRecord.delete();
            }
            catch (RuntimeException ex)
            {
                // Solo deshacer la transaccion interna
                if (newTransaction)
                {
                    DLSession.getTransaction().rollback();
                }
                throw ex;
            }

            // Solo hacer el commit si es una transaccion interna
            if (newTransaction)
            {
                DLSession.getTransaction().commit();
            }

            // Propagar mensajes
            messages.addMessages(currentMessages);

            // Actualizar valores en Fields
            _fields.setKernelFields(_kernelRecord.getKernelFields());
        }
        else
        { // No tiene acceso
            messages.addMessage("No tiene permisos para borrar los datos");
            result = false;
        }

        return result;
    }

    public boolean edit(Messages messages, boolean allowWarnings)
    {
        Messages currentMessages = new Messages();

        // Comprobar permisos
        BusinessLogicOperation businessLogicOperation = BusinessLogicOperation.EDIT;
        boolean result;
        // Unlike save and delete, edit opens no transaction.
        if (DLSession.getSecurity().isAccessAuthorized(_kernelRecord.getKernelFields(), businessLogicOperation))
        { // Tiene acceso
            _kernelRecord.setMessages(currentMessages);
            _kernelRecord.setAllowWarnings(allowWarnings);
            result = _kernelRecord.edit();

            // Propagar mensajes
            messages.addMessages(currentMessages);

            // Actualizar valores en Fields
            _fields.setKernelFields(_kernelRecord.getKernelFields());
        }
        else
        { // No tiene acceso
            messages.addMessage("No tiene permisos para editar los datos");
            result = false;
        }

        return result;
    }

    public void cancel(Messages messages)
    {
        // The caller's Messages goes straight to the kernel without a separate collector, and no
        // permission check applies.
        _kernelRecord.setMessages(messages);
        _kernelRecord.cancel();
        _fields.setKernelFields(_kernelRecord.getKernelFields());
    }

    public final Fields getFields()
    {
        return _fields;
    }

    public final RecordState getState()
    {
        return _kernelRecord.getState();
    }

    public final String getName()
    {
        return _tableName;
    }

    public final boolean isEditing()
    {
        return _kernelRecord.isEditing();
    }

    @Override
    public String toString()
    {
        return "Record ==> Name=" + getName() + " State=" + getState() + " isEditing=" + isEditing();
    }
}
