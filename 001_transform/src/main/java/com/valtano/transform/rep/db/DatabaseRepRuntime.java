/*
 * Declares the database representation runtime, which extends RepRuntime with two setup methods:
 * one taking an execution context and element, the other a status, a map or structure runtime, a
 * structure node, a column node and two expressions. It also exposes a generation strategy flag.
 */
package com.valtano.transform.rep.db;

import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.functions.DatabaseColumnBaseNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.StructNode;

public interface DatabaseRepRuntime extends RepRuntime
{

    /**
     * Sets parameters for use during execution.
     * 
     * @param ec
     * @param elem
     */
    void setup(MapExecutionContextInternal ec, RuntimeElemNode elem);

    void setup(ExecutionStatusInternal result,
            MapOrStructRuntimeInternal runtime, StructNode structNode,
            DatabaseColumnBaseNode elemName, ExprNode expr,
            ExprNode continueExpr);

    boolean isHasGenerationStrategy();
}
