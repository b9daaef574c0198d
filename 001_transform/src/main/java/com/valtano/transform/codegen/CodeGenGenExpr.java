package com.valtano.transform.codegen;

import com.valtano.transform.expr.ExprNode;

/**
 * Generates the code of an expression. The expression generator of a code generator has two
 * partners for function calls: one for plain functions and one for iteration functions.
 */
public interface CodeGenGenExpr
{
    /**
     * @return the generator of function calls
     */
    public CodeGenGenExpr getGenFunc();

    /**
     * @return the generator of iteration function calls
     */
    public CodeGenGenExpr getGenFuncIter();

    /**
     * Generates the code of the expression into the buffer.
     * 
     * @param type the type the value is needed in
     * @param userFuncExpr the call of the user function being generated, if any
     */
    public GenerateCallContext generateText(StringBuffer sb, ExprNode expr, int type,
        ExprNode userFuncExpr, CodeGenContext context, GenerateCallContext gcc);

    /**
     * Generates what closes the code started by generateText.
     */
    public GenerateCallContext generateTextFinish(StringBuffer sb, ExprNode expr, int type,
        ExprNode userFuncExpr, CodeGenContext context, GenerateCallContext gcc);
}
