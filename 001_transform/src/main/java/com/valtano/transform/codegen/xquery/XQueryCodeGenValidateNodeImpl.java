/*
 * Emits XQuery validation fragments for one map element into the context's current buffer:
 * occurrence-count bounds, boolean validate expressions, a data-type cast check and a runtime
 * value-list check. Most checks are written as an if expression whose then branch writes a report
 * through ValidationElem and whose else branch is an empty sequence, so each check forms one
 * complete expression in the enclosing generated code. Expression text comes from the context's
 * expression generator. Occurrence counts come from the count variable that
 * XQueryCodeGenCountNodeImpl names for the map element.
 */
package com.valtano.transform.codegen.xquery;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.Types;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenValidateNode;
import com.valtano.transform.codegen.CodeGenValidateNodeImpl;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.codegen.Messages;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.functions.CondValidateReportNode;
import com.valtano.transform.func.functions.ValidateGroupNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.RuntimeSupport;
import com.valtano.transform.runtime.ValidationElem;
import com.valtano.utillog.Log;

public class XQueryCodeGenValidateNodeImpl extends CodeGenValidateNodeImpl
    implements CodeGenValidateNode
{
    @SuppressWarnings("unused")
    private static final Log _log = LoggerSupport.makeLogger();

    public XQueryCodeGenValidateNodeImpl(BaseTypeNode typeNode)
    {
        super(typeNode);
    }

    /**
     * Emits "if (count < times) then report else ()" for a minimum check, or the same with ">" for
     * a maximum. For example, minTimes true and times 2 tests the element's count variable with "<
     * 2".
     */
    @Override
    protected void computeNodeStructValidateOccurs(CodeGenContext context, int times,
                                                   boolean minTimes,
                                                   GenerateCallContext gcc)
    {
        StringBuffer sb = context.getCurrentSb();

        sb.append("\n(: ");
        if (minTimes)
        {
            sb.append("min");
        }
        else
        {
            sb.append("max");
        }
        sb.append(" times :) if ( ");
        XQueryCodeGenCountNodeImpl.insertCountVar(sb, _mapElemNode);
        if (minTimes)
        {
            sb.append(" < ");
        }
        else
        {
            sb.append(" > ");
        }
        sb.append(times);
        sb.append(")\n  then ");

        // A separate copy of the count variable text is built so it can be spliced into the report
        // description below, in addition to the copy already written into the test.
        StringBuffer count = new StringBuffer();
        XQueryCodeGenCountNodeImpl.insertCountVar(count, _mapElemNode);
        // Minimum and maximum checks differ here only in the validation code, 502 or 503.
        ValidationElem ve = new ValidationElem((minTimes ? 502 : 503), 0, 4,
                                               _mapElemNode);

        ve.addDescriptionCodegenTime(context.getCodeGen().getResults().getRuntime(),
                                     0,
                                     Messages.XQueryCodeGenValidateNodeImpl_Reason,
                                     new StringBuilder(
                                             String.valueOf(Messages.XQueryCodeGenValidateNodeImpl_ExpectedOccur))
                                                     .append(minTimes ? Messages.XQueryCodeGenValidateNodeImpl_min
                                                             : Messages.XQueryCodeGenValidateNodeImpl_max)
                                                     .append(times)
                                                     .append(Messages.XQueryCodeGenValidateNodeImpl_times)
                                                     // The description is emitted as a string
                                                     // literal; the count joins it at run time
                                                     .append("' || ").append(count)
                                                     .append(" || '").toString());

        ve.emitValidationReport(sb, context, gcc);
        // The empty else keeps the if expression complete when the count is within bounds.
        sb.append(" else ()");
    }

    /**
     * Wraps a validate expression as "if (fn:not((expr))) then report else ()" and reports code
     * 305 against the expression's enclosing node, which must be a MapElemNode for the cast to
     * succeed.
     */
    @Override
    protected void computeNodeValidateExpr(CodeGenContext context,
                                           ExprNode validateExpr,
                                           GenerateCallContext gcc)
    {
        StringBuffer sb = context.getCurrentSb();

        // Conditional validations and validate groups are emitted
        // directly, without the report wrapper below
        if (((validateExpr.getFunc() instanceof CondValidateReportNode))

            || ((validateExpr.getFunc() instanceof ValidateGroupNode)))
        {
            context.getCodeGenExpr().generateText(sb, validateExpr, 1, null, context, gcc);
            return;
        }

        // The inner parentheses make a comma-separated expression a single argument to fn:not.
        sb.append("\n(: validateExpr :) if ( fn:not ((");

        context.getCodeGenExpr().generateText(sb, validateExpr, 1, null, context, gcc);

        sb.append(")) )\n    then ");

        ValidationElem ve = new ValidationElem(305, 0, 4,
                                               (MapElemNode)validateExpr.getEnclosingNode());
        ve.emitValidationReport(sb, context, gcc);

        sb.append("\n(: validateExpr :) else ()");
    }

    // TODO Implement
    @Override
    protected void computeNodeEdiSyntax(CodeGenContext context, GenerateCallContext gcc)
    {
        StringBuffer sb = context.getCurrentSb();

        sb.append("\n(: edi syntax ");
        sb.append(_syntaxRules);
        sb.append(" :)\n  if ( ");
        context.getCodeGenExpr().generateText(sb, _exprNode, 2, null, context, gcc);
        sb.append(" = 'xxx' )");
        XQueryCodeGenContext.emitEmptyThenAndElse(sb);
    }

    @Override
    protected GenerateCallContext computeNodeStructValidateDataType(CodeGenContext context,
                                                                    GenerateCallContext gcc)
    {
        // When the superclass returns null nothing is appended; on every path the incoming gcc is
        // returned unchanged.
        if (super.computeNodeStructValidateDataType(context, gcc) == null)
        {
            return gcc;
        }
        StringBuffer sb = context.getCurrentSb();

        int type = _mapElemNode.getDataType();

        if (type == 0)
        {
            // This must be emitted, otherwise the IF statement has nothing to match
            sb.append("()");
            return gcc;
        }

        sb.append("\n(: datatype :) ");

        // The value is bound once under this fixed name, and Types.emitCastCheck tests that
        // binding.
        String castVar = "$castVar"; //$NON-NLS-1$

        sb.append(" let ");
        sb.append(castVar);
        sb.append(" := (");

        context.getCodeGenExpr().getTextForMapElem(_mapElemNode, sb, 2,
                                                   null, context, gcc,
                                                   2);

        // For type 3 the value is still bound but no check follows, giving "let $castVar := (...)
        // return ()".
        if (type != 3)
        {
            sb.append(")\n  return if (");

            Types.emitCastCheck(sb, castVar, 2, type);
            sb.append(" ) then ()\n  else ( ");

            // A failed cast reports code 504 with severity 4. The type number and a second
            // rendering of the element's text, made with final argument 0 instead of 2, are
            // written between emitCastFailure and emitCastFailureFinish.
            ValidationElem ve = new ValidationElem(_mapElemNode);
            ve._code = 504;
            ve._severity = 4;

            ve.emitCastFailure(sb, context, gcc);

            sb.append(type);
            sb.append(",");

            context.getCodeGenExpr().getTextForMapElem(_mapElemNode, sb,
                                                       2, null, context,
                                                       gcc, 0);

            ve.emitCastFailureFinish(sb, type);

            sb.append(" )");
        }
        else
        {
            sb.append(") return ()");
        }

        return gcc;
    }

    /**
     * Emits a call to the runtime validateValue function whose arguments are the element's value,
     * the report list and the value-map index from the superclass; for example, index 3 gives
     * "(value, reports, 3)". The method returns 0 whatever that index is.
     */
    @Override
    protected int computeNodeStructValidateValues(CodeGenContext context,
                                                  GenerateCallContext gcc)
    {
        StringBuffer sb = context.getCurrentSb();

        int valueMapInd = super.computeNodeStructValidateValues(context, gcc);

        sb.append("\n(: values :) ");
        RuntimeSupport.emitRuntimeSupportCall(sb, "validateValue");

        sb.append("\n  (");
        ValidationElem ve = new ValidationElem(_mapElemNode);
        context.getCodeGenExpr().getTextForMapElem(_mapElemNode, sb, 2,
                                                   null, context, gcc,
                                                   0);
        sb.append(",");
        ve.emitReportList(sb, context, gcc);
        sb.append(", ");
        sb.append(valueMapInd);
        sb.append(")");

        return 0;
    }
}
