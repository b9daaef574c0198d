package com.valtano.transform.runtime.func;

/**
 * Runtime of an io function that writes to a database table.
 */
public interface IoWriteDatabaseRuntime
    extends IoWriteRuntime, IoDatabaseRuntime
{
    public String getTable();

    public void setTable(String table);
}
