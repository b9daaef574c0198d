package com.valtano.transform.codegen;

import com.valtano.transform.expr.ExprNode;

/**
 * A code generation node that generates the code of an expression.
 */
public interface CodeGenExprNode
    extends CodeGenBaseNode
{
    public ExprNode getExprNode();

    /**
     * Sets the expression this node generates. The code generator of the generation is passed
     * along with it.
     */
    public void setExprNode(ExprNode exprNode, CodeGen codegen);
}
