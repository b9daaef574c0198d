/*
 * Generates the code for an expression's value and joins its output to the enclosing map element.
 * The expression text goes into the context's current buffer, and generation returns a call
 * context whose iterator and stream carry the value. A Merge iterator then folds that stream into
 * the stream of the chosen XqpMapElemNode ancestor, and the returned context continues on that
 * ancestor's stream.
 */
package com.valtano.transform.codegen.xqpull;

import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenValueNodeImpl;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.runtime.xqpull.Merge;
import com.valtano.utillog.Log;

public class XqpExprValueNode extends CodeGenValueNodeImpl
{
    private static final Log _log = LoggerSupport.makeLogger();

    public XqpExprValueNode(BaseTypeNode baseTypeNode)
    {
        super(baseTypeNode);
    }

    protected GenerateCallContext computeNodeValueExpr(CodeGenContext codectx,
                                                       ExprNode exprNode,
                                                       GenerateCallContext gcc)
    {
        StringBuffer sb = codectx.getCurrentSb();

        // The element's data type steers how generateText renders the expression.
        int dataType = _mapElemNode.getDataType();

        XqpGenerateCallContext newGcc = (XqpGenerateCallContext)gcc;
        XqpRuntimeContext rcc = (XqpRuntimeContext)codectx;

        newGcc = (XqpGenerateCallContext)codectx.getCodeGenExpr().generateText(sb,
                                                                              exprNode,
                                                                              dataType,
                                                                              null,
                                                                              codectx,
                                                                              newGcc);

        // Walk upward keeping each XqpMapElemNode met, and stop at the first visible one. If none
        // is visible, pm ends on the outermost one found.
        XqpMapElemNode pm = null;
        BaseNode n = this.getParentBaseNode();
        while (n != null)
        {
            if (n instanceof XqpMapElemNode)
            {
                pm = (XqpMapElemNode)n;
                if (pm.getMapElemNode().isVisible())
                    break;
            }
            n = n.getParentBaseNode();
        }

        // Later siblings build on the element's stream rather than the expression's own stream.
        newGcc = new XqpGenerateCallContext(rcc,
                                            newGcc,
                                            new Merge(pm._outputStream, newGcc._outputStream, newGcc._code),
                                            pm._outputStream);

        return newGcc;
    }

}
