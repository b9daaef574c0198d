/*
 * Holds database read settings on top of the general read runtime: an access type, a join type, a
 * query string and a where string, each stored and returned unchanged by plain setters and
 * getters. The access type alone decides isDatabaseNested. Each getExecutionContext call returns a
 * new DatabaseIoRuntimeContext, so every execution gets its own per-I/O state.
 */
package com.valtano.transform.runtime.func;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.rep.db.DatabaseIoRuntimeContext;
import com.valtano.transform.runtime.IoRuntimeExecutionContext;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.utillog.Log;

public class IoReadDatabaseRuntimeImpl extends IoReadRuntimeImpl
    implements IoReadDatabaseRuntime, Cloneable
{
    private static final Log _log = LoggerSupport.makeLogger();

    protected int _accessType;

    protected int _joinType;

    protected String _queryString;

    protected String _whereString;

    public void setExpr(ExprNode exprNode)
    {
        // Adds nothing database specific; the inherited setExpr records the enclosing node's text,
        // which is used as the element name in error status items.
        super.setExpr(exprNode);
    }

    public IoRuntimeExecutionContext getExecutionContext(MapExecutionContextInternal ec)
    {
        return new DatabaseIoRuntimeContext();
    }

    /**
     * Any access type other than 2 counts as not nested, including 0, which is what an unset field
     * holds.
     */
    public boolean isDatabaseNested()
    {
        // Access type 2 is the nested access
        if (getAccessType() == 2)
            return true;
        return false;
    }

    public int getAccessType()
    {
        return _accessType;
    }

    public void setAccessType(int type)
    {
        _accessType = type;
    }

    public int getJoinType()
    {
        return _joinType;
    }

    public void setJoinType(int type)
    {
        _joinType = type;
    }

    public String getQueryString()
    {
        return _queryString;
    }

    public void setQueryString(String queryString)
    {
        _queryString = queryString;
    }

    public String getWhereString()
    {
        return _whereString;
    }

    public void setWhereString(String whereString)
    {
        _whereString = whereString;
    }
}
