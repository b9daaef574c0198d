package com.valtano.transform.func;

import com.valtano.transform.expr.ExprFuncArgNode;
import com.valtano.transform.expr.ExprNode;

/**
 * A function written by the user: its body is an expression, its arguments are declared by the
 * argument expressions of its definition, and it may take a variable number of arguments, the
 * last argument expression then standing for all the extra ones.
 */
public interface UserFuncNode extends FuncNode
{
    /**
     * @return the expression of the variable argument, or null if the function has none
     */
    public ExprNode getVarArgExpr();

    /**
     * @return the expression of the given slot; slot 0 is the function's body
     */
    public ExprNode getExpr(int index);

    public boolean isVariableArgs();

    /**
     * @return true if a call of the function can be added to this function's body (no recursion)
     */
    public boolean okToAdd(FuncNode func);

    /**
     * Registers an expression that calls this function.
     */
    public void addFuncExpr(ExprNode expr);

    /**
     * Undoes addFuncExpr, for an expression that no longer calls this function.
     */
    public void removeFuncExpr(ExprNode expr);

    /**
     * Builds the function's arguments from its argument expressions.
     */
    public void setupFuncArgs();

    /**
     * Removes the argument that the given argument expression declares.
     */
    public void removeFuncArg(ExprFuncArgNode exprArgNode);
}
