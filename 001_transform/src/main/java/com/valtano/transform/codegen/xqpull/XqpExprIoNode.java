/*
 * Code generation node for I/O in the XQuery pull target. generateSubclass adds no steps and
 * returns the call context unchanged, and needsDummyElem answers false for every context.
 */
package com.valtano.transform.codegen.xqpull;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenExprNodeImpl;
import com.valtano.transform.codegen.CodeGenIoNode;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.utillog.Log;

public class XqpExprIoNode extends CodeGenExprNodeImpl implements CodeGenIoNode
{
    private static final Log _log = LoggerSupport.makeLogger();

    public XqpExprIoNode(BaseTypeNode type)
    {
        super(type);
        _nodeType = "Io";
    }

    protected GenerateCallContext generateSubclass(CodeGenContext context,
                                                   GenerateCallContext gcc)
    {
        return gcc;
    }

    public boolean needsDummyElem(CodeGenContext context)
    {
        return false;
    }
}
