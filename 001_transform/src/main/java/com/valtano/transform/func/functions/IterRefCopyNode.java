package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.DesignException;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.util.List;
import org.eclipse.core.runtime.IStatus;

/**
 * Generic iterator for iterating over a reference to a map element
 */
public abstract class IterRefCopyNode extends IterNodeImpl
{

    private static final Log _log = LoggerSupport.makeLogger();

    protected int _argMapElem;

    public IterRefCopyNode()
    {
        this(null);
    }

    public IterRefCopyNode(BaseTypeNode type)
    {
        super(type);
        setName("LoopReference");
        setHelpId("func_iterref");
        setReturnType(268435456);
    }

    public boolean isIgnoreWhenLookingForInputs()
    {
        // Since this is a node that references an implicit output,
        // we don't want to consider it when looking for the declaration
        return true;
    }

    public String getShortName()
    {
        return "iterRef";
    }

    protected boolean isContextsParam()
    {
        return true;
    }

    protected int addSubclassArgs(int argNum)
    {
        // With no input map element arg, this is the first arg created, hence child 0 and arg 0 in
        // getElemRef.
        FuncArgNode.createArg(this, "Map Element",
                              268435456);
        FuncArgNode funcArg = (FuncArgNode)getChildAt(0);

        // For mapperators, not sure what to do with intermediate elements
        funcArg.setAllowedMapElems(3);

        _argMapElem = argNum++;
        return argNum;
    }

    /**
     * Returns the map element referenced by the iterator.
     */
    public ExprMapElemRefNode getElemRef(ExprNode exprNode, ExprNode userFuncExpr)
    {
        // Arg 0 is the Map Element arg created in addSubclassArgs; its arg 0 is the element
        // reference.
        ExprNode childNode = (ExprNode)exprNode.getArgValue(0, userFuncExpr);

        return (ExprMapElemRefNode)childNode.getArgValue(0, userFuncExpr);
    }

    public MapElemNode getCompatMapElem(ExprNode exprNode)
    {
        return getMapElem(exprNode, null);
    }

    /**
     * Returns the map element referenced by the iterator.
     */
    public MapElemNode getMapElem(ExprNode exprNode, ExprNode userFuncExpr)
    {
        ExprMapElemRefNode childNode = getElemRef(exprNode, userFuncExpr);

        if (childNode == null) {
            return null;
        }

        // If this map element is in output, then go up
        // one more level
        MapElemNode refMapElem = childNode.getMapElem();

        // If we are referring to an input, then this is like a
        // top level iterator.
        if (refMapElem.isInput()) {
            return refMapElem;
        }

        // For an output element, the expression that creates it decides which map element is
        // iterated.
        ExprNode outputIterExpr = refMapElem.getExpr(0);
        if (outputIterExpr != null) {
            // Stops when the output element is produced by this same expression, which would
            // otherwise recurse without end.
            if (outputIterExpr == exprNode) {
                return refMapElem;
            }
            IterNode iterFunc = (IterNode)outputIterExpr.getFunc();

            return iterFunc.getMapElem(outputIterExpr, userFuncExpr);
        }

        return null;
    }

    /**
     * Always stops with implementmeDie; the reference would first need resolving to its outer
     * iterator.
     */
    public void getAllMapElems(List mapElems, ExprNode exprNode, ExprNode userFuncExpr)
    {
        // If we end up needing this, we will need to resolve the
        // input reference to resolve the outer iter, then is a
        // chain that we need to get the elements transitively in the
        // same manner
        Util.implementmeDie();
    }

    /**
     * Delegates to the iterator that owns the referenced element; null when that cannot be
     * resolved.
     */
    public ExprMapElemRefNode getEnclosingContextIter(
                                                      ExprNode thisExprNode, ExprNode userFuncExpr,
                                                      CodeGenContext context)
    {
        // Resolve the iter referenced
        ExprNode iterExpr = getReferencedIterExpr(
                                                  thisExprNode, null,
                                                  context.getResults());
        // A reference resolving to itself gives null instead of delegating back into this method.
        if (iterExpr == thisExprNode) {
            // Platform error
            return null;
        }

        // Iterator exprs can be null when we are testing nesting
        // compatibility in the mapping environment, so this is handled.
        if (iterExpr != null) {
            return ((IterNode)iterExpr.getFunc())
                .getEnclosingContextIter(iterExpr, userFuncExpr, context);
        }
        else {
            return null;
        }
    }

    public boolean isCompatAncestorOf(MapElemNode mapElemNode, ExprNode exprNode)
    {
        // Resolve the iter referenced
        ExprNode iterExpr = getReferencedIterExpr(
                                                  exprNode, null,
                                                  null);
        // Same self-reference check as above, returning false instead of recursing.
        if (iterExpr == exprNode) {
            // Platform error
            return false;
        }

        // Iterator exprs can be null when we are testing nesting
        // compatibility in the mapping environment, so this is handled.
        if (iterExpr != null) {
            return ((IterNode)iterExpr.getFunc())
                .isCompatAncestorOf(mapElemNode, iterExpr);
        }
        else {
            return false;
        }
    }

    public boolean isCompatAncestorOf(ExprNode otherIterNode, ExprNode thisExprNode)
    {
        // Resolve the iter referenced
        ExprNode iterExpr = getReferencedIterExpr(
                                                  thisExprNode, null,
                                                  null);
        if (iterExpr == thisExprNode) {
            // Platform error
            return false;
        }

        // Iterator exprs can be null when we are testing nesting
        // compatibility in the mapping environment, so this is handled.
        if (iterExpr != null) {
            return ((IterNode)iterExpr.getFunc())
                .isCompatAncestorOf(otherIterNode, iterExpr);
        }
        else {
            return false;
        }
    }

    /**
     * Get the iter that is the context of the value we are copying.
     */
    private ExprNode getReferencedIterExpr(
                                           ExprNode exprNode, ExprNode userFuncExpr,
                                           ExecutionStatusInternal es)
    {
        ExprMapElemRefNode childNode = getElemRef(exprNode, userFuncExpr);

        if (childNode == null) {
            return null;
        }

        // Find the expression that owns the map element
        MapElemNode childMapElem = childNode.getMapElem();

        // findEnclosingExpr can throw DesignException; with a status object the error becomes a
        // status item, and without one it is treated as impossible. Both paths return null.
        try {
            return (childMapElem.findEnclosingExpr(0));
        }
        catch (DesignException ex) {
            if (es != null) {
                StatusItemInternal re = es.addItem(
                                                   IStatus.ERROR,
                                                   9);
                re.setException(ex);
            }
            else {
                Util.impossible("Missing results and error in IterRefNode.getEnclosingIterExpr");
            }

            return null;
        }

    }

    /**
     * Public form that resolves without a user function expression.
     */
    public ExprNode getReferencedIterExpr(ExprNode exprNode, ExecutionStatusInternal es)
    {
        return getReferencedIterExpr(exprNode, null, es);
    }
}
