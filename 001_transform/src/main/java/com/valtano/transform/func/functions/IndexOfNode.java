/*
 * Implements IndexOf. It evaluates a string and a search string, both as strings, and returns the
 * one-based position of the first occurrence. It returns -1 when there is no match or when either
 * value is null.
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

public class IndexOfNode extends FuncNodeImpl
{
    private static final Log _log = LoggerSupport.makeLogger();

    /**
     * These argument indexes follow the creation order in the constructor, and execute uses the
     * literals 0 and 1 for the same positions.
     */
    public static final int STRING = 0;

    public static final int COMPARE_STRING = 1;

    public static final String ARG_STRING = "String";

    public static final String ARG_COMPARE_STRING = "Compare String";

    public IndexOfNode()
    {
        this(null);
    }

    public IndexOfNode(BaseTypeNode parent)
    {
        super(parent);
        setReturnType(12);
        setName("IndexOf");
        setHelpId("func_indexof");

        FuncArgNode.createArg(this,
                ARG_STRING,
                2,
                false,
                false);

        FuncArgNode.createArg(this,
                ARG_COMPARE_STRING,
                2,
                false,
                false);

        // Fixed arity: exactly the two arguments created above.
        _variableArgs = false;
    }

    @Override
    public Object execute(
            int expectedType,
            ExprNode expr,
            ExprNode contextNode,
            ExecuteContext ec)
    {
        // Get the string to search
        ExprNode argNode = (ExprNode)expr.getArgValue(0, contextNode);
        Object obj = argNode.execute(Types.STRING,
                contextNode,
                ec);

        if (obj == null)
        {
            // A null input string returns before the compare argument is evaluated at all.
            return -1;
        }

        String str = null;
        if (obj instanceof String)
        {
            str = (String)obj;
        }

        // Get the compare string
        argNode = (ExprNode)expr.getArgValue(1, contextNode);
        obj = argNode.execute(Types.STRING,
                contextNode,
                ec);
        if (obj == null)
        {
            return -1;
        }
        if (obj instanceof String)
        {
            // Searching "banana" for "nan" gives zero-based 2, which is returned as 3, and an
            // empty compare string matches at 0 and yields 1.
            int ret = str.indexOf((String)obj);
            // The returned position is one-based
            if (ret == -1)
            {
                return -1;
            }
            return ret + 1;
        }

        // A non-String compare result is treated as not found.
        return -1;
    }

}
