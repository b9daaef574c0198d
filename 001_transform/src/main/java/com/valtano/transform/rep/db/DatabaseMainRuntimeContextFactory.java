/*
 * Returns the main runtime context for a database node from the runtime's context map, creating
 * and storing one on the first request for that node.
 */
package com.valtano.transform.rep.db;

import com.valtano.transform.db.DatabaseNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;

import java.util.Map;

public class DatabaseMainRuntimeContextFactory {

    static public DatabaseMainRuntimeContextInternal getContext(
            MapOrStructRuntimeInternal rt, DatabaseNode dbNode,
            ExecutionStatusInternal es) {
        DatabaseMainRuntimeContext context;
        // Locking on the runtime makes the lookup and the insert one step for callers of this
        // method, so two threads asking for the same node get the same context.
        synchronized (rt) {
            Map contextMap = rt.getDatabaseMainContextMap();
            context = (DatabaseMainRuntimeContext) contextMap.get(dbNode);
            if (context == null) {
                context = new DatabaseMainRuntimeContextImpl(dbNode, rt
                        .getMapTransactionContext(), es);
                contextMap.put(dbNode, context);
            }
        }

        // The map holds the marker type; contexts created here are DatabaseMainRuntimeContextImpl,
        // which implements the internal interface.
        return (DatabaseMainRuntimeContextInternal) context;
    }
}
