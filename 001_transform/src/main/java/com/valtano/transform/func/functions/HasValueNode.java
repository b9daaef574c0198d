/*
 * Implements the HasValue function. It evaluates its single argument as a string and returns true
 * only when the result is a non-null String that still has at least one character after trimming.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.Types;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.runtime.internal.ExecuteContext;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

/**
 * Tests whether the input value is present and not blank
 */
public class HasValueNode extends FuncNodeImpl
{
    private static final Log _log = LoggerSupport.makeLogger();

    public static final String HELP_CONTEXT = "func_hasvalue";

    public HasValueNode()
    {
        this(null);
    }

    public HasValueNode(BaseTypeNode parent)
    {
        super(parent);

        setName("HasValue");
        setHelpId(HELP_CONTEXT);
        setReturnType(1);

        FuncArgNode arg = FuncArgNode.createArg(this,
                "Input Value",
                268435458);
        arg.setAllowedMapElems(3);
    }

    @Override
    public Object execute(
            int expectedType,
            ExprNode expr,
            ExprNode contextNode,
            ExecuteContext ec)
    {
        // Get the value to test
        ExprNode argNode = (ExprNode)expr.getArgValue(0, contextNode);
        // The argument is evaluated with Types.STRING requested, and the result is then tested in
        // turn as null, as a String, or as anything else.
        Object obj = argNode.execute(
                Types.STRING,
                contextNode,
                ec);

        if (obj == null)
        {
            return false;
        }

        if (obj instanceof String)
        {
            // trim() drops leading and trailing whitespace, so an input of three spaces gives
            // length 0 and false, while " a " gives true.
            if (((String)obj).trim().length() > 0)
            {
                return true;
            }
            return false;
        }

        // Any other non-null type is reported through Util.impossible, and if that call returns,
        // the function still answers false.
        Util.impossible("Unsupported type of value: "
                + obj
                + " type: "
                + obj.getClass());
        return false;
    }

}
