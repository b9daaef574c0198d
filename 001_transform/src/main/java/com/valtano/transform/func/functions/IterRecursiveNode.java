package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.utillog.Log;

/**
 * Iterator for traversing recursive data structures.
 */
public class IterRecursiveNode extends IterNodeImpl
{

    private static final Log _log = LoggerSupport.makeLogger();

    public IterRecursiveNode()
    {
        this(null);
    }

    /**
     * Relies on the base constructor having created the input map element arg, since
     * isInputMapElemParam returns true.
     */
    public IterRecursiveNode(BaseTypeNode type)
    {
        super(type);
        setName("RecursiveLoop");
        setHelpId("func_iterrecursive");
        FuncArgNode funcArg
            = (FuncArgNode)getChildAt(_argInputMapElem);
        funcArg.setAllowedMapElems(3);

    }

    public String getShortName()
    {
        return "recurs";
    }

    public int getRecursiveType()
    {
        return 1;
    }

    public boolean isRequiresDirectLoopVariable()
    {
        // The recursive iterators require the index variable
        return true;
    }

    public boolean isRequiresLevelVariable()
    {
        return true;
    }

    protected boolean isInputMapElemParam()
    {
        return true;
    }

    protected boolean isSortKeysParam()
    {
        return true;
    }

    protected boolean isFilterParam()
    {
        return true;
    }

    protected boolean isContextsParam()
    {
        return true;
    }

    /**
     * Compatible only with another recursive loop whose compatible map element lies under this
     * iterator's map element.
     */
    public boolean isCompatAncestorOf(ExprNode otherExprNode, ExprNode thisExprNode)
    {
        // Since this is a recursive node, there are a whole lot of
        // things we are not compatible with. We are only compatible
        // with things that are recursive, and even then it needs
        // to be the same element
        if (!(otherExprNode.getFunc() instanceof IterRecursiveNode)) {
            return false;
        }

        // Null when the other iterator resolves to no map element; it is then not compatible.
        MapElemNode otherChildMapElem = getCompatMapElem(otherExprNode);
        if (otherChildMapElem == null) {
            return false;
        }

        if (!isCompatAncestorOf(otherChildMapElem, thisExprNode)) {
            return false;
        }

        return true;
    }
}
