package com.valtano.transform.func.functions;

import com.valtano.transform.Compatibility;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprRefCommonNode;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.map.MapElemNode;

import java.util.List;
import java.util.Map;

/**
 * A function that iterates (loops) over the occurrences of an input element: the iteration
 * functions of the builtin function library. The expression node of a call (exprNode) is passed to
 * each method, since the function node itself is shared by all calls; userFuncExpr is the call of
 * the user function the iteration sits in, or null.
 */
public interface IterNode extends FuncNode
{
    /**
     * @return the name used for the function in generated code and messages
     */
    public String getShortName();

    public boolean isUseAsInputScope();

    /**
     * @return the kind of recursion of the iteration, 0 if it does not recurse
     */
    public int getRecursiveType();

    public boolean isRequiresDirectLoopVariable();

    public boolean isRequiresLevelVariable();

    /**
     * @return true if the iteration goes over all the elements flat, regardless of nesting
     */
    public boolean isFlatCall();

    public boolean saveItersForReference(Map refs, ExprNode exprNode);

    /**
     * @return the element the iteration is compatible with (the one that says how it iterates)
     */
    public MapElemNode getCompatMapElem(ExprNode exprNode);

    public boolean isCompatExprHolder(ExprNode exprNode, ExprHolderNode exprHolder);

    /**
     * @return the input element iterated over
     */
    public MapElemNode getMapElem(ExprNode exprNode, ExprNode userFuncExpr);

    /**
     * Adds the elements to mapElems rather than returning a list, so callers can gather several
     * calls into one list.
     */
    public void getAllMapElems(List mapElems, ExprNode exprNode, ExprNode userFuncExpr);

    public ExprNode findIterContextExpr(ExprNode exprNode, ExprNode userFuncExpr, Class cls);

    public ExprNode getInnerNestedIterExpr(ExprNode exprNode);

    /**
     * Takes a CodeGenContext, so it is meant to be called during code generation.
     */
    public ExprMapElemRefNode getEnclosingContextIter(ExprNode exprNode, ExprNode userFuncExpr,
        CodeGenContext context);

    public boolean isCompatAncestorOf(MapElemNode mapElemNode, ExprNode exprNode);

    /**
     * Compares two calls; otherExprNode is tested against this call's expression.
     */
    public boolean isCompatAncestorOf(ExprNode otherExprNode, ExprNode thisExprNode);

    public boolean isCompatDescendentOf(MapElemNode mapElemNode, ExprNode exprNode);

    public ExprRefCommonNode getElemRef(ExprNode exprNode, ExprNode userFuncExpr);

    /**
     * @return what says how the call iterates, compared by isCompatAncestorOf
     */
    public Compatibility getHowIterates(ExprNode exprNode);

    /**
     * These argument getters each return one argument expression of the call, resolved through
     * userFuncExpr when the call is inside a user function.
     */
    public ExprNode getInputMapElemArg(ExprNode exprNode, ExprNode userFuncExpr);

    public ExprNode getFilterArg(ExprNode exprNode, ExprNode userFuncExpr);

    public ExprNode getContextsArg(ExprNode exprNode, ExprNode userFuncExpr);

    public ExprNode getSortKeysArg(ExprNode exprNode, ExprNode userFuncExpr);

    /**
     * Code generation state: whether the "if" around the loop has been written.
     */
    public boolean isOuterIfEmitted();

    /**
     * Set while generating code for one call. The value is per-node state, so it carries over
     * between uses of the same node.
     */
    public void setOuterIfEmitted(boolean outerIfEmitted);
}
