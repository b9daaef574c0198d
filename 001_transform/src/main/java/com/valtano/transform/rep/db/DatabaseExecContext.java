package com.valtano.transform.rep.db;

import com.valtano.transform.runtime.MapExecutionContextInternal;

/**
 * The database state of one map execution (its sessions and session factories), kept in the
 * execution context and closed when the map ends.
 */
public interface DatabaseExecContext
{
    /**
     * Ends the transaction (committing it unless the execution failed) and closes the sessions and
     * session factories.
     */
    public void close(MapExecutionContextInternal ec);
}
