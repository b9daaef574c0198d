/*
 * Code generation node for optional items in the XQuery pull target. Both generation hooks return
 * the call context unchanged, so an Optional node adds no steps of its own.
 */
package com.valtano.transform.codegen.xqpull;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenExprNodeImpl;
import com.valtano.transform.codegen.CodeGenOptionalNode;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.utillog.Log;

public class XqpExprOptionalNode extends CodeGenExprNodeImpl implements
        CodeGenOptionalNode
{
    private static final Log _log = LoggerSupport.makeLogger();

    public XqpExprOptionalNode(BaseTypeNode type)
    {
        super(type);
        _nodeType = "Optional";
    }

    protected GenerateCallContext generateSubclass(CodeGenContext context,
                                                   GenerateCallContext gcc)
    {
        return gcc;
    }

    protected GenerateCallContext generateSubclassAfter(CodeGenContext context,
                                                        GenerateCallContext gcc)
    {
        return gcc;
    }
}
