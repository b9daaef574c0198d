package com.valtano.transform.rep.db;

import com.valtano.transform.db.DatabaseNode;
import com.valtano.transform.runtime.MapExecutionContextInternal;

import java.util.Set;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * The database state of one map execution, as the database readers and writers use it.
 */
public interface DatabaseExecContextInternal extends DatabaseExecContext
{
    /**
     * @return the databases used so far in this execution
     */
    public Set<DatabaseNode> getDatabases();

    /**
     * @return the session of the execution for the database (opened on first use, in the
     *         execution's transaction), or null if it cannot be had (reported in the status)
     */
    public Session getSession(DatabaseNode dbNode, MapExecutionContextInternal ec);

    public SessionFactory getSessionFactory(DatabaseNode dbNode, MapExecutionContextInternal ec);
}
