/*
 * Validation hooks for an XQuery-pull expression node that add no validation code. The occurs, EDI
 * syntax and expression checks are empty. The data-type check still runs the superclass step but
 * hands back the incoming call context, so the iterator chain built so far passes through
 * untouched.
 */
package com.valtano.transform.codegen.xqpull;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenValidateNodeImpl;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.expr.ExprNode;
import com.valtano.utillog.Log;

public class XqpExprValidateNode extends CodeGenValidateNodeImpl
{
    private static final Log _log = LoggerSupport.makeLogger();

    public XqpExprValidateNode(BaseTypeNode baseTypeNode)
    {
        super(baseTypeNode);
    }

    /**
     * Generates nothing for occurrence checks, whatever count and minorzero hold.
     */
    protected void computeNodeStructValidateOccurs(CodeGenContext codectx,
                                                   int count,
                                                   boolean minorzero,
                                                   GenerateCallContext gcc)
    {
    }

    protected void computeNodeEdiSyntax(CodeGenContext codectx, GenerateCallContext gcc)
    {}

    protected GenerateCallContext computeNodeStructValidateDataType(CodeGenContext codectx,
                                                                    GenerateCallContext gcc)
    {
        // The superclass result is ignored; the incoming context is always kept
        if (super.computeNodeStructValidateDataType(codectx, gcc) == null)
        {
            return gcc;
        }

        return gcc;
    }

    /**
     * No code is chained for the expression here, so gcc is left as the head of the chain.
     */
    protected void computeNodeValidateExpr(CodeGenContext codectx,
                                           ExprNode exprNode,
                                           GenerateCallContext gcc)
    {
        return;
    }

}
