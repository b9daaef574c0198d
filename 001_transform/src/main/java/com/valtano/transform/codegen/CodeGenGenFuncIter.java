package com.valtano.transform.codegen;

import com.valtano.transform.expr.ExprNode;

/**
 * Generates the calls of the iteration functions, including the aggregate ones, which open a loop
 * over their input.
 */
public interface CodeGenGenFuncIter
    extends CodeGenGenExpr
{
    /**
     * Generates the start of the loop of an aggregate iteration.
     */
    public GenerateCallContext genAgIterText(StringBuffer sb, ExprNode iterExpr,
        ExprNode userFuncExpr, CodeGenContext context, GenerateCallContext gcc);

    /**
     * Generates the end of the loop started by genAgIterText.
     */
    public void genAgIterTextFinish(StringBuffer sb, ExprNode iterExpr,
        ExprNode userFuncExpr, CodeGenContext context, GenerateCallContext gcc);
}
