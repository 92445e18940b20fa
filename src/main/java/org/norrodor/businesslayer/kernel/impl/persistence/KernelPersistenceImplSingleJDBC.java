/*
 * Reads, inserts, updates and deletes one table record described by a KernelFields, building the
 * SQL from its column definitions. Primary-key fields form the WHERE clause, and fields that are
 * neither virtual nor multivalue form the column list. Multivalue fields live apart from the main
 * row: each element is read, inserted or deleted with SQL strings supplied by that field's
 * DefColumn, keyed by the record's primary-key values. Updates compare each field's current value
 * with its original value, so only changed scalars are written and multivalue lists are changed by
 * difference. In every statement the parameters are added in field order, matching the placeholder
 * order of the generated or supplied SQL.
 */
package org.norrodor.businesslayer.kernel.impl.persistence;

import java.util.ArrayList;
import java.util.List;

import org.norrodor.businesslayer.dictionary.DefColumn;
import org.norrodor.businesslayer.kernel.services.persistence.KernelPersistence;
import org.norrodor.businesslayer.kernel.services.record.KernelFields;
import org.norrodor.common.MiscUtil;
import org.norrodor.common.StringUtil;
import org.norrodor.datalayer.DLConvert;
import org.norrodor.datalayer.DLSession;
import org.norrodor.datalayer.MetaType;
import org.norrodor.datalayer.Parameters;
import org.norrodor.datalayer.RecordSet;

public class KernelPersistenceImplSingleJDBC
    implements KernelPersistence
{
    public KernelPersistenceImplSingleJDBC()
    {
    }

    /**
     * Returns false when no row matches the key. Otherwise it fills every non-virtual field of
     * fields, overwriting the values already held.
     */
    public boolean read(KernelFields fields, String connexion)
    {
        Parameters parameters = new Parameters();
        // The key parameters are added in field order, the same order in which getSQLSelect writes
        // the WHERE placeholders.
        for (int i = 0; i < fields.size(); i++)
        {
            if (fields.getDefColumn(i).isPrimaryKey())
            {
                parameters.addParameter(fields.getValue(i),
                                        fields.getDefColumn(i).getDataType());
            }
        }
        if (parameters.size() == 0)
        {
            throw new RuntimeException(
                "En el diccionario no hay clave primaria para la tabla:" +
                fields.getTableName());
        }
        RecordSet rst =
            DLSession.getConnection().executeQuery("(" + connexion + ")" +
                                                   this.getSQLSelect(fields),
                                                   parameters);
        boolean ok;
        // Only the first row is read; the primary-key filter is expected to match at most one.
        // Multivalue fields are not in the SELECT list, so each one runs its own query through
        // readMultiValue while this result set is still open.
        if (rst.next())
        {
            // Primero leo los campos de tipo LOB; si son multivalue
            // leo todos sus valores
            // y los introduzco en el KernelFields
            for (int i = 0; i < fields.size(); i++)
            {
                String fieldName = fields.getName(i);
                if ((!fields.getDefColumn(i).isVirtual()) &&
                    (fields.getDefColumn(i).getDataType().getMetaType() ==
                     MetaType.LOB))
                {
                    if (fields.getDefColumn(i).isMultivalue() == false)
                    {
                        fields.setValue(fieldName,
                                        DLConvert.getObjectFromLegacyObject(rst.
                            getObject(fieldName),
                            fields.getDefColumn(i).getDataType()));
                    }
                    else
                    {
                        List value = this.readMultiValue(fields, fieldName);
                        fields.setValue(fieldName, value);
                    }
                }
            }
            //Luego leo el resto de los campos.
            for (int i = 0; i < fields.size(); i++)
            {
                String fieldName = fields.getName(i);
                if ((!fields.getDefColumn(i).isVirtual()) &&
                    (fields.getDefColumn(i).getDataType().getMetaType() !=
                     MetaType.LOB))
                {
                    if (fields.getDefColumn(i).isMultivalue() == false)
                    {
                        fields.setValue(fieldName,
                                        DLConvert.getObjectFromLegacyObject(rst.
                            getObject(fieldName),
                            fields.getDefColumn(i).getDataType()));
                    }
                    else
                    {
                        List value = this.readMultiValue(fields, fieldName);
                        fields.setValue(fieldName, value);
                    }
                }
            }
            ok = true;
        }
        else
        {
            ok = false;
        }
        // The result set is closed only when no exception was thrown earlier in this method.
        rst.close();
        return ok;
    }

    /**
     * Builds the element list of one multivalue field from column 0 of each row returned by the
     * field's own query. A query with no rows gives an empty list. The key parameters come from
     * current values, not original ones, so the supplied SQL must have one placeholder per key
     * field, in field order.
     */
    private List readMultiValue(KernelFields kernelFields, String fieldName)
    {
        DefColumn defColumn = kernelFields.getDefColumn(fieldName);
        List<Object> values = new ArrayList();
        Parameters parameters = new Parameters();
        for (int i = 0; i < kernelFields.size(); i++)
        {
            if (kernelFields.getDefColumn(i).isPrimaryKey())
            {
                parameters.addParameter(kernelFields.getValue(i),
                                        kernelFields.getDefColumn(i).
                                        getDataType());
            }
        }
        RecordSet rst =
            DLSession.getConnection().executeQuery(defColumn.
                                                   getSqlGetAllMultivalues(),
                                                   parameters);
        while (rst.next())
        {
            values.add(DLConvert.getObjectFromLegacyObject(rst.getObject(0),
                defColumn.getDataType()));
        }
        rst.close();
        return values;
    }

    /**
     * The main row is inserted first, and the multivalue rows follow it, keyed by the same current
     * key values. The parameter filter here is the same one getSQLInsert uses for its columns, so
     * the values and placeholders line up one to one.
     */
    public void insert(KernelFields fields, String connexion)
    {
        Parameters parameters = new Parameters();

        for (int i = 0; i < fields.size(); i++)
        {
            if ((!fields.getDefColumn(i).isVirtual()) &&
                (!fields.getDefColumn(i).isMultivalue()))
            {
                parameters.addParameter(fields.getValue(i),
                                        fields.getDefColumn(i).getDataType());
            }
        }
        DLSession.getConnection().executeUpdate("(" + connexion + ")" +
                                                this.getSQLInsert(fields),
                                                parameters);
        // Ahora inserto los multivalues cuando los tenga.
        for (int i = 0; i < fields.size(); i++)
        {
            if ((!fields.getDefColumn(i).isVirtual()) &&
                (fields.getDefColumn(i).isMultivalue()))
            {
                this.insertMultivalue(fields, fields.getName(i));
            }
        }
    }

    /**
     * Runs one insert per list element; an empty list inserts nothing. The element value is the
     * first parameter and the key values follow it, so the field's single-insert SQL must put the
     * value placeholder before the key placeholders.
     */
    private void insertMultivalue(KernelFields kernelFields, String fieldName)
    {
        List<Object> values = (List<Object>) kernelFields.getValue(fieldName);
        // Ahora inserto todos los multivalue
        for (int j = 0; j < values.size(); j++)
        {
            Parameters parameters = new Parameters();
            Object value = values.get(j);
            parameters.addParameter(value,
                                    kernelFields.getDefColumn(fieldName).
                                    getDataType());
            for (int i = 0; i < kernelFields.size(); i++)
            {
                if (kernelFields.getDefColumn(i).isPrimaryKey())
                {
                    parameters.addParameter(kernelFields.getValue(i),
                                            kernelFields.getDefColumn(i).
                                            getDataType());
                }
            }
            DLSession.getConnection().executeUpdate(kernelFields.
                getDefColumn(fieldName).
                getSqlInsertSingleMultivalue(),
                parameters);
        }
    }

    /**
     * Always returns true. An UPDATE that matches 0 rows is not reported, and only more than one
     * row raises an error. The scalar UPDATE runs before the multivalue changes.
     */
    public boolean update(KernelFields fields, String connexion)
    {
        Parameters parameters = new Parameters();
        //Actualizo todos los scalar que hayan sido modificados.
        if (this.scalarfieldsModified(fields))
        {
            // Changed values go in first, matching the SET placeholders, and the original key
            // values follow for the WHERE clause. Because the WHERE uses the original key, a
            // primary-key change is itself written by this statement. Example: key id 5 unchanged,
            // name "a" changed to "b", age unchanged gives SET name=? WHERE id=? with parameters
            // ["b", 5].
            for (int i = 0; i < fields.size(); i++)
            {
                if ((!fields.getDefColumn(i).isVirtual()) &&
                    (!fields.getDefColumn(i).isMultivalue()))
                {
                    if (!isEqualValues(fields.getValue(i),
                                       fields.getOriginalValue(i)))
                    {
                        parameters.addParameter(fields.getValue(i),
                            fields.getDefColumn(i).
                            getDataType());
                    }
                }
            }

            for (int i = 0; i < fields.size(); i++)
            {
                if (fields.getDefColumn(i).isPrimaryKey())
                {
                    parameters.addParameter(fields.getOriginalValue(i),
                                            fields.getDefColumn(i).
                                            getDataType());
                }
            }
            int numRows =
                DLSession.getConnection().executeUpdate("(" + connexion + ")" +
                this.getSQLUpdate(fields), parameters);
            if (numRows > 1)
            {
                throw new RuntimeException(
                    "Al actualizar un record se ha actualizado más de una fila");
            }
        }
        // Ahora actualizo los multivalues cuando los tenga.
        for (int i = 0; i < fields.size(); i++)
        {
            if ((!fields.getDefColumn(i).isVirtual()) &&
                (fields.getDefColumn(i).isMultivalue()))
            {
                this.updateMultivalue(fields, fields.getName(i));
            }
        }
        return true;
    }

    /**
     * When the key has changed, every original element is deleted under the old key and every
     * current element is inserted under the new key. Example: id 5 becoming 6 with [a,b] becoming
     * [b,c] deletes a and b for 5, then inserts b and c for 6. Without a key change, only the
     * lists that compareLists fills into onlyOriginalValues and onlyValues are deleted and
     * inserted; the both list is not used.
     */
    private void updateMultivalue(KernelFields kernelFields, String fieldName)
    {
        List<Object> values = (List<Object>) kernelFields.getValue(fieldName);
        List<Object> originalValues = (List<Object>) kernelFields.
            getOriginalValue(fieldName);
        List<Object> forDelete;
        List<Object> forInsert;
        if (this.isPrimaryKeyChange(kernelFields))
        {
            forDelete = originalValues;
            forInsert = values;
        }
        else
        {
            ArrayList<Object> onlyOriginalValues = new ArrayList<Object> ();
            ArrayList<Object> onlyValues = new ArrayList<Object> ();
            ArrayList<Object> both = new ArrayList<Object> ();
            MiscUtil.compareLists(values, originalValues, onlyValues,
                                  onlyOriginalValues, both);
            forDelete = onlyOriginalValues;
            forInsert = onlyValues;
        }
        // Ahora borro todos los multivalue antiguos que ya no existen
        for (int j = 0; j < forDelete.size(); j++)
        {
            Parameters parameters = new Parameters();
            Object originalValue = forDelete.get(j);
            parameters.addParameter(originalValue,
                                    kernelFields.getDefColumn(fieldName).
                                    getDataType());
            // The deletes match on original key values, under which the existing element rows are
            // stored. The inserts below use current key values.
            for (int i = 0; i < kernelFields.size(); i++)
            {
                if (kernelFields.getDefColumn(i).isPrimaryKey())
                {
                    parameters.addParameter(kernelFields.getOriginalValue(i),
                                            kernelFields.getDefColumn(i).
                                            getDataType());
                }
            }
            DLSession.getConnection().executeUpdate(kernelFields.
                getDefColumn(fieldName).
                getSqlDeleteSingleMultivalue(),
                parameters);
        }
        // Ahora inserto todos los multivalue nuevos que no existian
        for (int j = 0; j < forInsert.size(); j++)
        {
            Parameters parameters = new Parameters();
            Object value = forInsert.get(j);
            parameters.addParameter(value,
                                    kernelFields.getDefColumn(fieldName).
                                    getDataType());
            for (int i = 0; i < kernelFields.size(); i++)
            {
                if (kernelFields.getDefColumn(i).isPrimaryKey())
                {
                    parameters.addParameter(kernelFields.getValue(i),
                                            kernelFields.getDefColumn(i).
                                            getDataType());
                }
            }
            DLSession.getConnection().executeUpdate(kernelFields.
                getDefColumn(fieldName).
                getSqlInsertSingleMultivalue(),
                parameters);
        }
    }

    /**
     * Compares each primary-key field's original value with its current value using equals, and
     * stops at the first difference.
     */
    private boolean isPrimaryKeyChange(KernelFields kernelFields)
    {
        boolean isChange = false;
        for (int i = 0; i < kernelFields.size(); i++)
        {
            if ((kernelFields.getDefColumn(i).isPrimaryKey()) &&
                (!(kernelFields.getOriginalValue(i).equals(kernelFields.
                getValue(i)))))
            {
                isChange = true;
                break;
            }
        }
        return isChange;
    }

    /**
     * Multivalue rows are deleted before the main row, all using original key values. Returns true
     * when exactly one main row was removed and false when none matched, for example when the row
     * was already gone.
     */
    public boolean delete(KernelFields fields, String connexion)
    {
        Parameters parameters = new Parameters();
        for (int i = 0; i < fields.size(); i++)
        {
            if ((!fields.getDefColumn(i).isVirtual()) &&
                (fields.getDefColumn(i).isMultivalue()))
            {
                this.deleteMultivalue(fields, fields.getName(i));
            }
        }

        for (int i = 0; i < fields.size(); i++)
        {
            if (fields.getDefColumn(i).isPrimaryKey())
            {
                parameters.addParameter(fields.getOriginalValue(i),
                                        fields.getDefColumn(i).getDataType());
            }
        }
        int numRows =
            DLSession.getConnection().executeUpdate("(" + connexion + ")" +
                                                    this.getSQLDelete(fields),
                                                    parameters);
        if (numRows > 1)
        {
            throw new RuntimeException(
                "Al borrar un record se ha borrado más de una fila");
        }
        if (numRows == 1)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Deletes one element row for each original value. The element value is the first parameter,
     * followed by the original key values, so the field's single-delete SQL must follow that
     * placeholder order.
     */
    private void deleteMultivalue(KernelFields kernelFields, String fieldName)
    {
        List<Object> originalValues = (List<Object>) kernelFields.
            getOriginalValue(fieldName);
        // Ahora borro todos los multivalue originales
        for (int j = 0; j < originalValues.size(); j++)
        {
            Parameters parameters = new Parameters();
            Object originalValue = originalValues.get(j);
            parameters.addParameter(originalValue,
                                    kernelFields.getDefColumn(fieldName).
                                    getDataType());
            for (int i = 0; i < kernelFields.size(); i++)
            {
                if (kernelFields.getDefColumn(i).isPrimaryKey())
                {
                    parameters.addParameter(kernelFields.getOriginalValue(i),
                                            kernelFields.getDefColumn(i).
                                            getDataType());
                }
            }
            DLSession.getConnection().executeUpdate(kernelFields.
                getDefColumn(fieldName).
                getSqlDeleteSingleMultivalue(),
                parameters);
        }
    }

    private String getSQLSelect(KernelFields fields)
    {
        // The escape character comes from configuration and defaults to an empty string, which
        // leaves column names unquoted. The table name is never escaped.
        String columnEscapeCharacter =
            StringUtil.cnvString(DLSession.getConfig().getValue(
                "DL.DataBase.ColumnEscapeCharacter", ""));

        StringBuffer where = new StringBuffer("");
        StringBuffer columns = new StringBuffer("");
        for (int i = 0; i < fields.size(); i++)
        {
            // Key fields join the WHERE clause whatever their virtual or multivalue flag, while
            // the column list below excludes virtual and multivalue fields.
            if (fields.getDefColumn(i).isPrimaryKey())
            {
                if (where.length() != 0)
                {
                    where.append(" AND ");
                }
                where.append(" " + columnEscapeCharacter + fields.getName(i) +
                             columnEscapeCharacter + "=? ");
            }
        }
        for (int i = 0; i < fields.size(); i++)
        {
            if ((!fields.getDefColumn(i).isVirtual()) &&
                (!fields.getDefColumn(i).isMultivalue()))
            {
                if (columns.length() != 0)
                {
                    columns.append(",");
                }
                columns.append(columnEscapeCharacter + fields.getName(i) +
                               columnEscapeCharacter);
            }
        }
        if (where.length() == 0)
        {
            throw new RuntimeException("La tabla no tiene claves primarias" +
                                       fields.getTableName());
        }
        // Example: escape character ", key id, scalar fields id and name, table T gives SELECT
        // "id","name" FROM T WHERE  "id"=? .
        return new String("SELECT " + columns + " FROM " +
                          fields.getTableName() +
                          " WHERE " + where);
    }

    private String getSQLInsert(KernelFields fields)
    {
        String columnEscapeCharacter =
            StringUtil.cnvString(DLSession.getConfig().getValue(
                "DL.DataBase.ColumnEscapeCharacter", ""));
        StringBuffer columns = new StringBuffer();
        StringBuffer values = new StringBuffer();
        // The column loop and the placeholder loop use the same filter, so there is one ? per
        // column. Three columns a, b, c give ( a , b , c ) VALUES (? , ? , ? ).
        for (int i = 0; i < fields.size(); i++)
        {
            if ((!fields.getDefColumn(i).isVirtual()) &&
                (!fields.getDefColumn(i).isMultivalue()))
            {
                String fieldName = fields.getName(i);
                if (columns.length() != 0)
                {
                    columns.append(" , ");
                }
                columns.append(columnEscapeCharacter + fieldName +
                               columnEscapeCharacter);
            }
        }
        for (int i = 0; i < fields.size(); i++)
        {
            if ((!fields.getDefColumn(i).isVirtual()) &&
                (!fields.getDefColumn(i).isMultivalue()))
            {
                if (values.length() != 0)
                {
                    values.append(" , ");
                }
                values.append("?");
            }
        }
        return new String("INSERT INTO " + fields.getTableName() + " ( " +
                          columns + " ) VALUES (" + values + " ) ");
    }

    private String getSQLUpdate(KernelFields fields)
    {
        String columnEscapeCharacter =
            StringUtil.cnvString(DLSession.getConfig().getValue(
                "DL.DataBase.ColumnEscapeCharacter", ""));
        StringBuffer values = new StringBuffer();
        StringBuffer originalValues = new StringBuffer();
        // The SET list uses the same filter and the same isEqualValues test as update's parameter
        // loop, which keeps placeholders and parameters aligned.
        for (int i = 0; i < fields.size(); i++)
        {
            if ((!fields.getDefColumn(i).isVirtual()) &&
                (!fields.getDefColumn(i).isMultivalue()))
            {
                if (!isEqualValues(fields.getValue(i), fields.getOriginalValue(i)))
                {
                	String fieldName = fields.getName(i);
                    if (values.length() != 0)
                    {
                        values.append(" , ");
                    }
                    values.append(" " + columnEscapeCharacter + fieldName +
                                  columnEscapeCharacter + "=? ");
                }
            }
        }
        for (int i = 0; i < fields.size(); i++)
        {
            String fieldName = fields.getName(i);
            if (fields.getDefColumn(i).isPrimaryKey())
            {
                if (originalValues.length() != 0)
                {
                    originalValues.append(" AND ");
                }
                originalValues.append(" " + columnEscapeCharacter + fieldName +
                                      columnEscapeCharacter + "=? ");
            }
        }
        return (new String(" UPDATE " + fields.getTableName() + " SET " +
                           values +
                           " WHERE " + originalValues));
    }

    private String getSQLDelete(KernelFields fields)
    {
        String columnEscapeCharacter =
            StringUtil.cnvString(DLSession.getConfig().getValue(
                "DL.DataBase.ColumnEscapeCharacter", ""));
        StringBuffer where = new StringBuffer();
        for (int i = 0; i < fields.size(); i++)
        {
            String fieldName = fields.getName(i);
            if (fields.getDefColumn(fieldName).isPrimaryKey())
            {
                if (where.length() != 0)
                {
                    where.append(" AND ");
                }
                where.append(" " + columnEscapeCharacter + fieldName +
                             columnEscapeCharacter + "=? ");
            }
        }
        // read checks for a missing key before querying, but delete relies on this check, which
        // throws before any statement runs.
        if (where.length() == 0)
        {
            throw new IllegalArgumentException("La tabla no tiene claves primarias" +
                fields.getTableName());
        }
        return (new String("DELETE FROM " + fields.getTableName() +
                           " WHERE " +
                           where));
    }

    /**
     * Null-aware equality: two nulls are equal, one null is unequal, and otherwise equals decides.
     * The four branches cover every case, so the final else is not reached.
     */
    private boolean isEqualValues(Object obj1, Object obj2)
    {
    	if (obj1==null && obj2==null)
    	{
    		return true;
    	}
    	else if (obj1!=null && obj2==null)
    	{
    		return false;
    	}
    	else if (obj1==null && obj2!=null)
    	{
    		return false;
    	}
    	else if (obj1!=null && obj2!=null)
    	{
    		return obj1.equals(obj2);
    	}
    	else
    	{
    		throw new RuntimeException("Error de lógica");
    	}
    }

    /**
     * Uses the same virtual and multivalue filter as update and getSQLUpdate, and returns at the
     * first changed scalar field.
     */
    private boolean scalarfieldsModified(KernelFields kernelFields)
    {
        boolean modified = false;
        for (int i = 0; i < kernelFields.size(); i++)
        {
            if ((!kernelFields.getDefColumn(i).isVirtual()) &&
                (!kernelFields.getDefColumn(i).isMultivalue()))
            {
                if (!isEqualValues(kernelFields.getValue(i),
                                   kernelFields.getOriginalValue(i)))
                {
                    modified = true;
                    break;
                }
            }
        }
        return modified;
    }
}
