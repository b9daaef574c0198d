/*
 * Evaluates a Boolean condition argument and then evaluates only one branch: the Then argument
 * when the condition is true, otherwise the optional third argument when present, and null when it
 * is absent. The chosen branch is evaluated with the caller's expected type, so that type passes
 * straight through.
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

/**
 * "Conditional" statement, returns the "Then" value if the condition holds,
 * otherwise the "Else" value if there is one.
 */
public class IfThenNode extends FuncNodeImpl
{
    private static final Log _log = LoggerSupport.makeLogger();

    public IfThenNode()
    {
        this(null);
    }

    public IfThenNode(BaseTypeNode parent)
    {
        super(parent);
        setName("IfThen");
        setHelpId("func_ifthen");

        setReturnType(104);

        // Argument 0 is the condition and argument 1 is the Then value, which matches the indices
        // used in execute.
        FuncArgNode.createArg(this,
                "Condition",
                1);

        FuncArgNode.createArg(this,
                "Then",
                104);
    }

    @Override
    public Object execute(
            int expectedType,
            ExprNode expr,
            ExprNode contextNode,
            ExecuteContext ec)
    {
        ExprNode argNode = (ExprNode)expr.getArgValue(0, contextNode);
        // The cast and the booleanValue() call require the condition to yield a non-null Boolean.
        Boolean argTest = (Boolean)argNode.execute(Types.BOOLEAN,
                contextNode,
                ec);
        if (argTest.booleanValue())
        {
            argNode = (ExprNode)expr.getArgValue(1, contextNode);
            return argNode.execute(expectedType,
                    contextNode,
                    ec);
        }
        // Only a third argument, as added by IfThenElseNode, supplies an Else value, so with two
        // arguments a false condition returns null.
        if (expr.getArgCount(contextNode) == 3)
        {
            argNode = (ExprNode)expr.getArgValue(2, contextNode);
            return argNode.execute(expectedType,
                    contextNode,
                    ec);
        }
        return null;
    }
}
