/*
 * Declares the ConcatFirstPresentValue function. Its constructor sets the name, the help id and
 * the argument and return types, and it defines no evaluation of its own.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.utillog.Log;

/**
 * Returns the first present value from among the arguments.
 * 
 */
public class ConcatFirstPresentNode extends FuncNodeImpl
{
    @SuppressWarnings("unused")
    private static final Log   _log = LoggerSupport.makeLogger();

    /** Help for the ConcatFirstPresentValue function */
    public static final String HELP_CONTEXT = "func_concatfirstpresent"; //$NON-NLS-1$

    public ConcatFirstPresentNode()
    {
        this(null);
    }

    public ConcatFirstPresentNode(BaseTypeNode parent)
    {
        super(parent);
        this.setName("ConcatFirstPresentValue");
        setHelpId(HELP_CONTEXT);
        // The variable-argument type and the return type are both 2, so the arguments and the
        // result share one type code.
        setVarArgType(2);
        setReturnType(2);
    }
}
