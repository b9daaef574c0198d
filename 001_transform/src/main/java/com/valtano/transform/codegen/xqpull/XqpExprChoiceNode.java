/*
 * Code generation node for choices in the XQuery pull target, with node type "Choice".
 * generateSubclass calls Util.implementmeDie before returning its call context.
 * generateSubclassAfter returns the context unchanged, so no steps are added after the choice.
 */
package com.valtano.transform.codegen.xqpull;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.codegen.CodeGenChoiceNode;
import com.valtano.transform.codegen.CodeGenChoiceNodeImpl;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

public class XqpExprChoiceNode extends CodeGenChoiceNodeImpl implements
        CodeGenChoiceNode
{
    private static final Log _log = LoggerSupport.makeLogger();

    public XqpExprChoiceNode(BaseTypeNode type)
    {
        super(type);
        _nodeType = "Choice";
    }

    protected GenerateCallContext generateSubclass(CodeGenContext context,
                                                   GenerateCallContext gcc)
    {
        Util.implementmeDie();
        return gcc;
    }

    protected GenerateCallContext generateSubclassAfter(
                                                        CodeGenContext context,
                                                        GenerateCallContext gcc)
    {
        return gcc;
    }

}
