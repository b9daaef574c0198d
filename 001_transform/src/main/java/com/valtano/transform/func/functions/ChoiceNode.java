package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

/**
 * Selects one value from a predetermined set depending on a condition.
 * 
 */
public class ChoiceNode extends FuncNodeImpl
{
    @SuppressWarnings("unused")
    private static final Log   _log = LoggerSupport.makeLogger();

    /** Help for the Choice function */
    public static final String HELP_CONTEXT = "func_choice"; //$NON-NLS-1$

    public ChoiceNode()
    {
        this(null);
    }

    public ChoiceNode(BaseTypeNode parent)
    {
        super(parent);
        this.setName("Choice");
        setHelpId(HELP_CONTEXT);
        // Each argument is expected to be a choice entry; the return type is worked out from them.
        setVarArgType(46);
        setReturnType(104);
        setRequiresArg(true);
    }

    /**
     * Every argument must have the same return type, which is then returned. With no arguments the
     * result is -1.
     */
    public int getReturnType(ExprNode expr, ExprNode useExpr)
    {
        // We have to find the common return type
        // We need to search all of the args
        int common = -1;
        int args = expr.getArgCount(useExpr);
        for (int i = 0; i < args; i++)
        {
            ExprNode elemNode = (ExprNode)expr.getArgValue(i, useExpr);
            int elemType = elemNode.getReturnType();
            // The first argument sets the type that all later ones are checked against.
            if (common == -1)
            {
                common = elemType;
            }
            else
            {
                if (common != elemType)
                {
                    Util.impossible("All of the return types must match");
                }
            }
        }

        return common;
    }
}
