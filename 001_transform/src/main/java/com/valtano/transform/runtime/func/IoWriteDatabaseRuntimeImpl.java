/*
 * Write io runtime that stores a database table name and an integer access type, and supplies a
 * database-specific execution context in place of the inherited one.
 */
package com.valtano.transform.runtime.func;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.rep.db.DatabaseIoRuntimeContext;
import com.valtano.transform.runtime.IoRuntimeExecutionContext;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.utillog.Log;

public class IoWriteDatabaseRuntimeImpl extends IoWriteRuntimeImpl implements IoWriteDatabaseRuntime,
    Cloneable
{

    @SuppressWarnings("unused")
    private static final Log _log = LoggerSupport.makeLogger();

    /**
     * Stays 0 until setAccessType is called; only the value 2 is read as nested access.
     */
    protected int _accessType;

    protected String _table;

    public boolean isDatabaseNested() {
        // Access type 2 is the nested access
        if (getAccessType() == 2) {
            return true;
        }
        return false;
    }

    /**
     * Returns a new DatabaseIoRuntimeContext on every call, without consulting ec or the
     * representation runtime.
     */
    @Override
    public IoRuntimeExecutionContext getExecutionContext(MapExecutionContextInternal ec) {
        return new DatabaseIoRuntimeContext();
    }

    public int getAccessType() {
        return _accessType;
    }

    public void setAccessType(int type) {
        _accessType = type;
    }

    public void setTable(String table) {
        _table = table;
    }

    public String getTable() {
        return _table;
    }

}
