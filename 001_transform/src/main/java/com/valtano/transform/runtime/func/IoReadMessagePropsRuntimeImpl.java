/*
 * Sets up an element that receives message properties. It looks for a read-message I/O expression
 * on the parent element and registers this element with that parent's runtime, so the parent's
 * reader emits the properties into it. When no such parent expression exists, an error status
 * naming the element is recorded. Both paths return false.
 */
package com.valtano.transform.runtime.func;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.functions.IoReadMessageNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.utillog.Log;
import org.eclipse.core.runtime.IStatus;

public class IoReadMessagePropsRuntimeImpl
    extends IoReadRuntimeImpl
    implements IoReadRuntime, Cloneable
{
    private static final Log _log = LoggerSupport.makeLogger();

    public boolean finishSetup(MapExecutionContextInternal ec, ExprNode ioExpr,
        RuntimeElemNode elemNode, IoRuntime ioRuntime, RepRuntime repRuntime)
    {
        // The cast assumes the parent base node is an ExprHolderNode; a null parent leaves
        // parentIoExpr null and leads to the error path.
        ExprHolderNode parent = (ExprHolderNode)elemNode.getParentBaseNode();
        ExprNode parentIoExpr = null;
        if (parent != null)
            parentIoExpr = parent.getExpr(5);

        if (parentIoExpr != null && parentIoExpr.getFunc() instanceof IoReadMessageNode)
        {
            IoReadMessageNode parentFunc = (IoReadMessageNode)parentIoExpr.getFunc();
            IoReadMessageRuntimeImpl parentRt = (IoReadMessageRuntimeImpl)parentFunc
                .getIoRuntime();
            // Cast it
            MapElemNode mapElemNode = (MapElemNode)elemNode;
            // IoReadMessageRuntimeImpl installs its EmitPropsFilter in createReader only when this
            // element has been set.
            parentRt.setEmitPropsElem(mapElemNode);
            return false;
        }

        // Status 332 carries the element node so the report names the element that lacks a
        // suitable parent.
        StatusItemInternal si = ec.getExecutionStatusInternal().addItem(IStatus.ERROR, 332);
        si.addNode(elemNode);
        return false;
    }
}
