package com.valtano.transform.codegen;

import com.valtano.transform.expr.ExprNode;

/**
 * Emits the cast of the value of an expression to the type it is used as.
 */
public interface CodeGenGenExprCastEmission
{
    /**
     * Each emitCastStart is paired with an emitCastEnd for the same expression and type, so the
     * two wrap the code of the value.
     */
    public GenerateCallContext emitCastStart(ExprNode expr, int type,
        ExprNode userFuncExpr, CodeGenContext context, GenerateCallContext gcc);

    public GenerateCallContext emitCastEnd(ExprNode expr, int type,
        ExprNode userFuncExpr, CodeGenContext context, GenerateCallContext gcc);
}
