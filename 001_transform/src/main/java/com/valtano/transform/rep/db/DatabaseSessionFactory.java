package com.valtano.transform.rep.db;

import com.valtano.transform.db.DatabaseNode;
import com.valtano.transform.runtime.MapExecutionContextInternal;

import org.hibernate.Session;

/**
 * Gets the Hibernate sessions of a map execution: each execution context holds one
 * DatabaseExecContext, made on first use, with one session per database.
 */
public class DatabaseSessionFactory
{
    /**
     * @return the database state of the execution, made if it has none yet; null if there is no
     *         execution context or no map runtime
     */
    public static DatabaseExecContextInternal getExecContext(MapExecutionContextInternal ec)
    {
        if (ec == null)
        {
            return null;
        }
        synchronized (ec)
        {
            DatabaseExecContext dec = ec.getDatabaseExecContext();
            if (dec == null)
            {
                if (ec.getMapRuntime() == null)
                {
                    return null;
                }
                dec = new DatabaseExecContextImpl(ec.getMapRuntime());
                ec.setDatabaseExecContext(dec);
            }
            return (DatabaseExecContextInternal)dec;
        }
    }

    /**
     * @return the execution's session for the database, or null if it cannot be had
     */
    public static Session getSession(DatabaseNode dbNode, MapExecutionContextInternal ec)
    {
        DatabaseExecContextInternal dec = getExecContext(ec);
        if (dec == null)
        {
            return null;
        }
        return dec.getSession(dbNode, ec);
    }
}
