/*
 * Code generation node for counts in the XQuery pull target, with node type "Count". Both
 * generation hooks call Util.implementmeDie and then return the call context they received.
 */
package com.valtano.transform.codegen.xqpull;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.codegen.CodeGenBaseNodeImpl;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenCountNode;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

public class XqpCountNode extends CodeGenBaseNodeImpl implements CodeGenCountNode
{
    private static final Log _log = LoggerSupport.makeLogger();

    public XqpCountNode(BaseTypeNode type)
    {
        super(type);
        _nodeType = "Count";
    }

    protected GenerateCallContext generateSubclass(CodeGenContext context,
        GenerateCallContext gcc)
    {
        Util.implementmeDie();

        return gcc;
    }

    protected GenerateCallContext generateSubclassAfter(
        CodeGenContext context, GenerateCallContext gcc)
    {
        Util.implementmeDie();

        return gcc;
    }
}
