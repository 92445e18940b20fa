/*
 * Keeps named locks as rows of a database table, with one row per held lock. lock inserts a row
 * keyed by category, type and instance, together with the data-layer system UID, the session UID,
 * the start time and the host IP. It treats any failed insert as the lock not yet being available
 * and retries until the timeout ends. unlock removes only the row owned by the current session
 * UID, and unlockFiltering removes rows in bulk by system, session and age. Every statement is
 * prefixed with the connection name in parentheses and uses the table name read at call time, so
 * both setters affect later calls.
 */
package org.norrodor.businesslayer.kernel.impl.lock;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.norrodor.businesslayer.LockException;
import org.norrodor.businesslayer.kernel.services.lock.KernelLock;
import org.norrodor.datalayer.DLDateTime;
import org.norrodor.datalayer.DLSession;
import org.norrodor.datalayer.DataType;
import org.norrodor.datalayer.Parameters;

/**
 * <p>Title: BL</p>
 * <p>Description: Business Logic</p>
 *
 */

public class KernelLockImplDB
	implements KernelLock
{
    private String _connection;

    private String _tableName = "BL_LOCK";

	public KernelLockImplDB()
	{
        // The connection is resolved once, at construction; a later change to the session's
        // default connection does not reach this instance.
        _connection = DLSession.getConnection().getDefaultConnectionName();
	}

	public String getConnection()
	{
		return (_connection);
	}

	public void setConnection(String connection)
	{
		_connection = connection;
	}

    public void lock(String category, String type, String instance,
                 long timeout)
        throws LockException
    {
        String sql = "(" + _connection + ")"
        		+ "INSERT INTO "+getTableName()+" (category,type,instance,SystemUID,SessionUID,StartLock,HostIP)"
                     + " VALUES (?,?,?,?,?,?,?)";

        // A timeout of 0 still gives exactly one insert attempt, because the loop condition is
        // tested only after the first try.
        if (timeout < 0)
        {
        	throw new RuntimeException("El parámetro 'timeout' no puede ser negativo:"+timeout);
        }
        String ip;
        try
        {
            // The host IP goes into the HostIP column; when the local host cannot be resolved, the
            // placeholder address is stored instead.
            ip = InetAddress.getLocalHost().getHostAddress();
        }
        catch (UnknownHostException ex)
        {
            ip = "0.0.0.0";
        }

        long time=System.currentTimeMillis();
        boolean success = false;
        Exception lastException = null;
        do
        {
	        // Parameters are rebuilt on every attempt so that StartLock holds the time of the
	        // attempt that succeeds. Their order must match the seven placeholders of the column
	        // list.
	        Parameters parameters = new Parameters();
	        parameters.addParameter(category, DataType.DT_STRING);
	        parameters.addParameter(type, DataType.DT_STRING);
	        parameters.addParameter(instance, DataType.DT_STRING);
	        parameters.addParameter(DLSession.getDataLayerUID(), DataType.DT_STRING);
	        parameters.addParameter(DLSession.getUID(), DataType.DT_STRING);
	        parameters.addParameter(new DLDateTime(), DataType.DT_DATETIME);
	        parameters.addParameter(ip, DataType.DT_STRING);

	        try
	        {
	        	// Every exception is retried here, not only a conflict on the lock row, so
	        	// connection errors are also retried until the timeout. The last one is kept as the
	        	// cause of the LockException.
	        	DLSession.getConnection().executeUpdate(sql, parameters);
	        	success=true;
	        }
	        catch (Exception ex)
	        {
	        	lastException = ex;
	        }
	    } 
	    while ((!success) && (System.currentTimeMillis()-time<timeout));
        
        if (!success)
        {
            LockException lockException = new LockException("No se ha podido obtener el bloqueo del objeto:" + category + " " + type +
                                 " " + instance);
            // The cause is the exception from the final attempt.
            lockException.initCause(lastException);
            throw lockException;
        }
    }

    public void unlock(String category, String type, String instance)
        throws LockException
    {
        String sql = "(" + _connection + ")"
        		+ "DELETE FROM "+getTableName()+" WHERE category=? AND type=? AND instance=? AND SessionUID=?";

        Parameters parameters = new Parameters();
        parameters.addParameter(category, DataType.DT_STRING);
        parameters.addParameter(type, DataType.DT_STRING);
        parameters.addParameter(instance, DataType.DT_STRING);
        parameters.addParameter(DLSession.getUID(), DataType.DT_STRING);

        // Only rows whose SessionUID matches the current session are deleted. So a lock held by
        // another session gives 0 rows and a LockException, as does a key that is not locked at
        // all.
        int numRows=DLSession.getConnection().executeUpdate(sql, parameters);
        if (numRows==0)
        {
            throw new LockException("El objeto no estaba bloqueado o no se había bloquado en la misma sesión:" + category + " " + type +
                                " " + instance);
        }
        if (numRows>1)
        {
        	throw new RuntimeException("Se han desbloqueado más de un objeto:"+numRows);
        }
    }

    /**
     * Each null UID and a duration of 0 drops its filter, so (null, null, 0) deletes every row in
     * the table. For example, duration 60000 keeps only the rows with StartLock at least one
     * minute before now.
     */
    public void unlockFiltering(String dlsystemUID, String dlsessionUID, int duration)
    {
        StringBuffer sql = new StringBuffer("(" + _connection + ")"
        		+ "DELETE FROM "+getTableName()+" WHERE 1=1");
        Parameters parameters = new Parameters();

        if (duration < 0)
        {
        	throw new RuntimeException("El parámetro 'duration' no puede ser negativo:"+duration);
        }

        if (dlsystemUID != null)
        {
            sql.append(" AND SystemUID=? ");
            parameters.addParameter(dlsystemUID, DataType.DT_STRING);
        }
        if (dlsessionUID != null)
        {
            sql.append(" AND SessionUID=? ");
            parameters.addParameter(dlsessionUID, DataType.DT_STRING);
        }
        if (duration > 0)
        {
            GregorianCalendar gc = new GregorianCalendar();
            // The duration is subtracted in milliseconds from the current time to give the
            // StartLock cutoff.
            gc.add(Calendar.MILLISECOND, -duration);

            sql.append(" AND StartLock<=? ");
            parameters.addParameter(new DLDateTime(gc.getTime()), DataType.DT_DATETIME);
        }
        DLSession.getConnection().executeUpdate(sql.toString(), parameters);
    }

	public String getTableName()
	{
		return _tableName;
	}

	public void setTableName(String tableName)
	{
		_tableName = tableName;
	}

}
