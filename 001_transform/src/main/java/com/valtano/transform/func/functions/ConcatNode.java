/*
 * Joins the string results of any number of arguments into one string. Null results are skipped,
 * and an optional join string goes between the values that are appended. With zero arguments
 * execute returns "". With one argument it returns that argument's result, and getReturnType
 * reports that argument's own type to match. The join string is published as an editable property.
 * The tree display adds a drop hint while the expression needs attention.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PropertySupport;
import com.valtano.transform.Types;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.runtime.internal.ExecuteContext;
import com.valtano.utillog.Log;

import java.beans.PropertyDescriptor;

/**
 * Concatenates two or more strings into a single string.
 * 
 */
public class ConcatNode extends FuncNodeImpl
{
    @SuppressWarnings("unused")
    private static final Log   _log = LoggerSupport.makeLogger();

    /** Help for the Concat function */
    public static final String HELP_CONTEXT = "func_concat"; //$NON-NLS-1$

    public static final String JOINSTRING = "joinString";

    /**
     * When null, the values are appended with nothing between them.
     */
    private String             _joinString;

    public ConcatNode()
    {
        this(null);
    }

    public ConcatNode(BaseTypeNode parent)
    {
        super(parent);
        this.setName("Concat");
        setHelpId(HELP_CONTEXT);
        setVarArgType(2);
        setReturnType(2);
        // Allows zero arguments, which execute handles by returning an empty string.
        setRequiresArg(false);
    }

    public String getJoinString()
    {
        return _joinString;
    }

    public void setJoinString(String joinString)
    {
        this._joinString = joinString;
    }

    public int getReturnType(ExprNode expr, ExprNode useExpr)
    {
        int args = expr.getArgCount(useExpr);
        // A lone argument is returned unchanged by execute, so its own type is reported here as
        // the result type.
        if (args == 1)
        {
            ExprNode elemNode = (ExprNode)expr.getArgValue(0, useExpr);
            return elemNode.getReturnType();
        }

        // With zero or several arguments, the type set in the constructor applies.
        return super.getReturnType(expr, useExpr);
    }

    public Object execute(int returnType, ExprNode expr, ExprNode useExpr,
            ExecuteContext executeContext)
    {
        int childCount = expr.getArgCount(useExpr);

        if (childCount == 0)
        {
            // Empty elements produce a 0 length string
            return "";
        }
        if (childCount == 1)
        {
            ExprNode childNode = (ExprNode)expr.getArgValue(0, useExpr);

            // The lone result is returned as it is, possibly null, and without the join string.
            return childNode.execute(Types.STRING, useExpr,
                    executeContext);
        }

        StringBuffer cumValue = new StringBuffer();
        boolean appended = false;

        for (int i = 0; i < childCount; i++)
        {
            ExprNode childNode = (ExprNode)expr.getArgValue(i, useExpr);
            String elemVal = (String)childNode.execute(Types.STRING,
                    useExpr, executeContext);
            // Null results add nothing, so if every argument is null the result is "".
            if (elemVal != null)
            {
                // The join string goes before every value after the first one appended, so a
                // skipped value leaves no separator. For example, with values (null, "a", "b") and
                // separator "-", the result is "a-b".
                if (_joinString != null && appended)
                {
                    cumValue.append(_joinString);
                }

                cumValue.append(elemVal);
                appended = true;
            }
        }
        return cumValue.toString();
    }

    /* When the node needs attention, a drop hint follows the name */
    public String exprTreeDisplayString(ExprNode useExpr)
    {
        // While attention is needed, the drop hint follows the name.
        if (useExpr.needsAttention() > 0)
        {
            return getName() + Messages.ConcatNode_DropPasteMapElemsHere; 
        }
        return getName();
    }

    protected PropertyDescriptor[] setupPropDescriptors()
    {
        PropertyDescriptor[] pd =
        {
                PropertySupport.createPropertyDescriptor(
                        this.getClass(),
                        JOINSTRING,
                        new Object[]
                        { "shortDescription",
                                Messages.ConcatNode_1,
                                "displayName",
                                Messages.ConcatNode_2 }) };

        // Merges the join-string descriptor with the inherited ones, so the superclass properties
        // stay editable.
        return PropertySupport.combinePds(pd, super.setupPropDescriptors());
    }
}
