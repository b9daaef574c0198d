/*
 * Holds the state for reading or writing one database table: the owning main context, database
 * node, table and entity names, root and row elements, join data and result status. Other code
 * sets the fields directly, since they are public or package-visible and no constructor fills
 * them. toString prints them for debugging.
 */
package com.valtano.transform.rep.db;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.db.DatabaseNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.IoStreamRuntimeExecutionContextImpl;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.utillog.Log;

import java.util.ArrayList;
import java.util.List;

public class DatabaseIoRuntimeContext extends
        IoStreamRuntimeExecutionContextImpl {

    private static final Log _log = LoggerSupport.makeLogger();

    public DatabaseMainRuntimeContextInternal _mainContext;

    public DatabaseNode _database;

    public String _table;

    public String _entityName;

    IoRuntime _ioRuntime;

    RuntimeElemNode _rootElem;

    public RuntimeElemNode _rowElem;

    String _joinString;

    /**
     * Starts as an empty raw list, so callers can add join entries without a null check.
     */
    List _joinList = new ArrayList();

    public ExecutionStatusInternal _results;

    @Override
    public String toString() {
        return "databaseIoRuntimeContext: " + _table
                + " entity name: " + _entityName + " database: " + _mainContext
                + " rowExprHolder: " + _rowElem + " rootExprHolder: "
                + _rootElem + " join: " + _joinString + " ioRuntime: "
                + _ioRuntime;
    }

}
