/*
 * Negates one boolean argument. The constructor registers the name "Not", its help id and a single
 * "Input Value" argument. execute evaluates that argument at index 0 as Types.BOOLEAN and returns
 * the opposite value.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.Types;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.runtime.internal.ExecuteContext;
import com.valtano.utillog.Log;

public class BooleanNotNode extends FuncNodeImpl
{
    @SuppressWarnings("unused")
    private static final Log    _log = LoggerSupport.makeLogger();

    /** Help for the Not function */
    public static final String HELP_CONTEXT = "func_not";

    public BooleanNotNode()
    {
        this(null);
    }

    public BooleanNotNode(BaseTypeNode parent)
    {
        super(parent);
        this.setName("Not");
        setHelpId(HELP_CONTEXT);
        setReturnType(1);

        // This is the only argument created, so execute reads it at index 0.
        FuncArgNode.createArg(this, "Input Value", 1);
    }

    public Object execute(int returnType, ExprNode expr, ExprNode useExpr,
            ExecuteContext executeContext)
    {
        ExprNode childNode = (ExprNode)expr.getArgValue(0, useExpr);
        Boolean elemVal = (Boolean)childNode.execute(Types.BOOLEAN, useExpr,
                executeContext);
        // The argument must produce a non-null Boolean, because it is unboxed here.
        return new Boolean(!elemVal.booleanValue());
    }
}
