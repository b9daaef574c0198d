/*
 * Code-generation node for an if-occurs construct in XQuery-pull output. Both generation hooks
 * return the incoming call context unchanged, so it adds no iterators to the chain.
 */
package com.valtano.transform.codegen.xqpull;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.codegen.CodeGenBaseNodeImpl;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenIfOccursNode;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.utillog.Log;

public class XqpIfOccursNode extends CodeGenBaseNodeImpl implements
        CodeGenIfOccursNode
{
    private static final Log _log = LoggerSupport.makeLogger();

    public XqpIfOccursNode(BaseTypeNode baseTypeNode)
    {
        super(baseTypeNode);
        // Label stored in the superclass's _nodeType field.
        _nodeType = "IfOccurs";
    }

    protected GenerateCallContext generateSubclassAfter(CodeGenContext codectx,
            GenerateCallContext gcc)
    {
        return gcc;
    }

    protected GenerateCallContext generateSubclass(CodeGenContext codectx,
            GenerateCallContext gcc)
    {
        return gcc;
    }

}
