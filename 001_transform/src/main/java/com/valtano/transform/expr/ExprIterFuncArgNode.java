package com.valtano.transform.expr;

import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.IBaseTree;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PasteException;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.utillog.Log;

/**
 * This is a special function argument that represents an iterator expression
 * that will be executed on each element in the list for the expression being
 * built. May have child expressions depending on the function.
 */
public class ExprIterFuncArgNode extends ExprFuncArgNode
{
    private static final Log _log = LoggerSupport.makeLogger();

    public ExprIterFuncArgNode(BaseTypeNode typeNode)
    {
        super(typeNode);
    }

    public boolean isIterArg()
    {
        return true;
    }

    public String getName()
    {
        return Messages.ExprIterFuncArgNode_LoopExpr;
    }

    @Override
    public int getReturnType()
    {
        // The return type and expected type are the same fixed value, so type checking never
        // consults a func arg.
        return 268435456;
    }

    @Override
    public int getExpectedType()
    {
        return 268435456;
    }

    // All this stuff is not implemented (e.g all the stuff that uses the
    // funcArg), so if we make it a no-op, everything will work
    @Override
    public FuncArgNode getFuncArg()
    {
        // There is no func arg. allowsPaste throws before super's check whenever a child exists,
        // so super never dereferences this null.
        return null;
    }

    @Override
    public void setFuncArg(FuncArgNode argFuncArg)
    {
    }

    @Override
    public void setFromFuncArg(FuncArgNode funcArg)
    {
    }

    @Override
    public boolean pastingIterExpr(BaseNode pasteNode)
    {
        return true;
    }

    @Override
    public void allowsPaste(IBaseTree tree, BaseNodeImpl pasteCandidate, int transferAction) throws PasteException
    {
        // Only one loop expression is allowed.
        if (getArgCount(null) > 0)
            throw new PasteException(Messages.ExprIterFuncArgNode_AnArgAlreadyExists);
        super.allowsPaste(tree, pasteCandidate, transferAction);
    }

    @Override
    public int needsAttention()
    {
        // This counts children rather than consulting the null func arg. An empty loop expression
        // returns 5.
        if (getChildCount() == 0)
            return 5;
        else
            return 0;
    }

    protected void exportAsTextSubclass(StringBuffer sb, int options) 
    {
        int len = getChildCount();

        // If there are child nodes there is nothing to do
        if (len == 0) 
        {
            // Unlike the parent class, the placeholder is exported in braces whatever the options
            // are.
            sb.append("{");
            sb.append(getName());
            sb.append("}");
        }
    }

    public String treeDisplayString()
    {
        if (needsAttention() > 0)
            return getName() + Messages.ExprIterFuncArgNode_DropPasteHere;

        return getName();
    }
}
