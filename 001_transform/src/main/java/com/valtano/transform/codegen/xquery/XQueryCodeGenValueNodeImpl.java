/*
 * Generates the XQuery expression that produces an output element's value. The value is bound with
 * let to $unconvertedValue. When there is no value expression, the binding is instead the null
 * marker for nullable elements or an empty sequence. An if then compares the first item, cast to
 * string, with the null marker. A null yields the raw value, an xsi:nil attribute or nothing. Any
 * other value is emitted, possibly inside runtime calls that save it, pad or format it, or convert
 * dates. The element's data type and effective representation decide the text {} wrapper and which
 * runtime call is used.
 */
package com.valtano.transform.codegen.xquery;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.Types;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenGenExprCastEmission;
import com.valtano.transform.codegen.CodeGenValueNode;
import com.valtano.transform.codegen.CodeGenValueNodeImpl;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeSupport;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.utillog.Log;

public class XQueryCodeGenValueNodeImpl extends CodeGenValueNodeImpl
    implements CodeGenValueNode
{
    private static final Log _log = LoggerSupport.makeLogger();

    protected static final String _castVar = "$valueCastVar";

    public XQueryCodeGenValueNodeImpl(BaseTypeNode typeNode)
    {
        super(typeNode);
    }

    /**
     * Appends one '0' per unit of the element's minimum size; for example, a minimum size of 4
     * gives 0000, and zero or a negative size appends nothing. The result serves as the pad
     * pattern passed to runtime formatting calls.
     */
    protected void emitPadding(StringBuffer sb, RuntimeElemNode elemNode)
    {
        String padValue = "";
        int len = elemNode.getMinSize();
        for (int i = 0; i < len; i++)
        {
            padValue += "0";
        }
        sb.append(padValue);
    }

    /**
     * Writes the type's default value as an XQuery literal, adding single quotes only when Types
     * says the type requires them.
     */
    public static void emitDefaultForType(StringBuffer sb, int dataType)
    {
        boolean requiresQuotes = Types.requiresQuotes(dataType);
        if (requiresQuotes)
        {
            sb.append("'");
        }
        sb.append(Types.getDefaultValue(dataType));
        if (requiresQuotes)
        {
            sb.append("'");
        }
    }

    /**
     * Generate the value of an output element. This also takes care of
     * padding output numbers.
     *
     * @param context
     * @param valueExpr
     * @param gcc
     *
     * @return the generate call context
     */
    @Override
    protected GenerateCallContext computeNodeValueExpr(CodeGenContext context,
                                                       ExprNode valueExpr,
                                                       GenerateCallContext gcc)
    {
        StringBuffer sb = context.getCurrentSb();

        if (_log.isDebugEnabled())
        {
            _log.debug("computeNodeValueExpr: " + valueExpr);
        }

        sb.append("\n(: value ");
        sb.append(_mapElemNode.toString());
        sb.append(" :)");

        int dataType = _mapElemNode.getDataType();

        sb.append("\n");

        // Surround the output with the "text {}" function unless the
        // element has no data type
        boolean needTextWrapper = _mapElemNode.getDataType() != Types.NONE;

        XQueryGenerateCallContext xgcc = (XQueryGenerateCallContext)gcc;

        xgcc = new XQueryGenerateCallContext();

        // The parent must be the XQuery map-element generator. It decides whether a
        // missing-element check is used and whether a null becomes the value itself or xsi:nil.
        XQueryCodeGenMapElemNodeImpl mapElemGen = (XQueryCodeGenMapElemNodeImpl)getParentBaseNode();

        // Bind the value to a variable; it is checked for the null value
        // below before it is emitted

        sb.append("let $unconvertedValue := ");

        // Without a value expression, nullable elements bind the marker string, so the null branch
        // below is taken; other elements bind an empty sequence.
        if (valueExpr != null)
        {
            // Only emit a missing check if this is a leaf
            xgcc._useMissingElemCheck = mapElemGen.emitMissingCheckLeaf();
            // gcc is replaced by the expression generator's result only on this path; otherwise
            // the caller's gcc is returned.
            gcc = context.getCodeGenExpr().generateText(sb, valueExpr,
                                                        dataType, null, context, xgcc);
        }
        else
        {
            if (_mapElemNode.isNullable())
            {
                sb.append("'_osdt987Null'"); //$NON-NLS-1$
            }
            else
            {
                sb.append("()");
            }
        }
        sb.append(" return if (");

        // Only the first item is compared when the value is a sequence, so a multi-item value
        // whose first item is the marker counts as null. The xs:string? cast allows an empty
        // value, which compares false and takes the else branch.
        sb.append("(if (fn:count($unconvertedValue) = 1)"); //$NON-NLS-1$
        sb.append(" then $unconvertedValue else $unconvertedValue[1])"); //$NON-NLS-1$
        sb.append(" cast as xs:string? = '"); //$NON-NLS-1$
        sb.append("_osdt987Null"); //$NON-NLS-1$
        sb.append("') then "); //$NON-NLS-1$

        // Nullable optional leaves pass the marker value itself through, inside text {} when the
        // element is typed. Other nullable elements get an xsi:nil attribute of 'true', and
        // non-nullable elements emit an empty sequence for a null.
        if (_mapElemNode.isNullable())
        {
            if (mapElemGen.isOptionalLeaf())
            {
                if (needTextWrapper)
                {
                    sb.append("text {"); //$NON-NLS-1$
                }
                sb.append("$unconvertedValue"); //$NON-NLS-1$
                if (needTextWrapper)
                {
                    sb.append("}"); //$NON-NLS-1$
                }
            }
            else
            {

                sb.append("attribute ");
                sb.append("xsi:nil { 'true' } "); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        else
        {
            sb.append("()");
        }

        sb.append(" else ");

        // This text { stays open until the end of the method, after any runtime-call wrapper has
        // been closed, so the braces enclose the wrapper.
        if (needTextWrapper)
        {
            sb.append(" text { ");
        }

        // Handle special runtime processing for padding leaf
        // nodes/attributes on the output side.

        boolean wrapperEmitted = false;

        // Padding is requested only through the effective representation; with no representation,
        // padOutput stays false.
        RepRuntime repNode = _mapElemNode.getEffectiveRep();
        boolean padOutput = false;
        if (repNode != null)
        {
            if (repNode.isPadOutput())
            {
                padOutput = true;
            }
        }

        // Implied decimal and float values are cast before they are formatted
        boolean forceCast = false;

        // When the element is referenced as output, saveOutputValue encloses everything emitted
        // after it. Its trailing string cast and current loop variable are appended after any
        // formatting wrapper closes, for example saveOutputValue('elem', fixupOutputString(...)
        // cast as xs:string?, $loop).
        boolean saveValueEmitted = false;
        // Save the value if the element is referenced as output
        if (context.getCodeGen().getReferencedAsOutput().contains(_mapElemNode))
        {
            saveValueEmitted = true;
            RuntimeSupport.emitRuntimeSupportCall(sb, "saveOutputValue");
            sb.append("\n  ('"); //$NON-NLS-1$
            sb.append(_mapElemNode.toString());
            sb.append("',"); //$NON-NLS-1$

        }

        // The branches are tried in order: strings, category 100 types, date conversion, DECIMAL,
        // then category 102 types. The first matching condition ends the search even when that
        // branch opens no wrapper, as for a category 100 type without padding.
        if (valueExpr != null)
        {
            if (_mapElemNode.getDataType() == Types.STRING)
            {
                // Strings are wrapped only when padding is on and the minimum size is positive;
                // the arguments are the minimum occurrences and the minimum size.
                if (padOutput && (_mapElemNode.getMinSize() > 0))
                {
                    // Do padding for strings
                    RuntimeSupport.emitRuntimeSupportCall(sb, "fixupOutputString");
                    sb.append("\n  (");
                    sb.append(_mapElemNode.getOccurMinTimes());
                    sb.append(",");
                    sb.append(_mapElemNode.getMinSize());
                    sb.append(",");
                    wrapperEmitted = true;
                }
            }
            else
                // A numeric of some sort
                if (Types.isCategory(100, _mapElemNode.getDataType()))
                {
                    // Do padding for numbers
                    if (padOutput && (_mapElemNode.getMinSize() > 0))
                    {
                        RuntimeSupport.emitRuntimeSupportCall(sb, "formatNumber");
                        sb.append("\n  ("); //$NON-NLS-1$
                        sb.append(_mapElemNode.getOccurMinTimes());
                        sb.append(",'"); //$NON-NLS-1$
                        emitPadding(sb, _mapElemNode);
                        sb.append("',"); //$NON-NLS-1$
                        wrapperEmitted = true;
                    }
                }
                else if (RuntimeSupport.isNeedsDateConvert(repNode, _mapElemNode.getDataType()))
                {
                    // Date conversion passes false(), the data type, the data format, the minimum
                    // and maximum sizes, and the identifying path as a quoted literal.
                    RuntimeSupport.emitRuntimeSupportCall(sb, "convertDataDate"); //$NON-NLS-1$
                    sb.append("\n  (false(),"); //$NON-NLS-1$
                    sb.append(_mapElemNode.getDataType());
                    sb.append(","); //$NON-NLS-1$
                    sb.append(_mapElemNode.getDataFormat());

                    sb.append(","); //$NON-NLS-1$
                    sb.append(_mapElemNode.getMinSize());

                    sb.append(","); //$NON-NLS-1$
                    sb.append(_mapElemNode.getMaxSize());

                    sb.append(",'"); //$NON-NLS-1$
                    sb.append(_mapElemNode.getIdentifyingPath());
                    sb.append("',"); //$NON-NLS-1$
                    wrapperEmitted = true;
                }
                else
                    // Implied decimal
                    if (_mapElemNode.getDataType() == Types.DECIMAL)
                    {
                        // Implied decimals are always wrapped and always cast first. The zero pad
                        // pattern is supplied only when padded output applies, followed by the
                        // decimal positions.
                        RuntimeSupport.emitRuntimeSupportCall(sb, "fixupOutputImpliedDecimal");
                        sb.append("\n  ("); //$NON-NLS-1$
                        sb.append(_mapElemNode.getOccurMinTimes());
                        sb.append(",'"); //$NON-NLS-1$

                        // The padding is empty unless the output is padded
                        if (padOutput && (_mapElemNode.getMinSize() > 0))
                        {
                            emitPadding(sb, _mapElemNode);
                        }
                        sb.append("',"); //$NON-NLS-1$
                        sb.append(_mapElemNode.getDecimalPositions());
                        sb.append(","); //$NON-NLS-1$
                        wrapperEmitted = true;
                        forceCast = true;

                    }
                    else if (Types.isCategory(102, _mapElemNode.getDataType()))
                    {
                        // Category 102 types take the same form as decimals but without the
                        // decimal-positions argument.
                        RuntimeSupport.emitRuntimeSupportCall(sb, "fixupOutputFloat");
                        sb.append("\n  ("); //$NON-NLS-1$
                        sb.append(_mapElemNode.getOccurMinTimes());
                        sb.append(",'"); //$NON-NLS-1$

                        // The padding is empty unless the output is padded
                        if (padOutput && (_mapElemNode.getMinSize() > 0))
                        {
                            emitPadding(sb, _mapElemNode);
                        }
                        sb.append("',"); //$NON-NLS-1$
                        wrapperEmitted = true;
                        forceCast = true;
                    }
        }
        // Reference the value bound by the "let" above

        if (forceCast)
        {
            ((CodeGenGenExprCastEmission)context.getCodeGenExpr()).emitCastStart(valueExpr,
                                                                                 dataType,
                                                                                 null,
                                                                                 context,
                                                                                 xgcc);

        }

        // When forceCast is set, the expression generator's cast start and end surround the bound
        // variable, so the formatter receives the cast value.
        sb.append("$unconvertedValue");

        if (forceCast)
        {
            ((CodeGenGenExprCastEmission)context.getCodeGenExpr()).emitCastEnd(valueExpr,
                                                                               dataType,
                                                                               null,
                                                                               context,
                                                                               xgcc);
        }

        // Each branch above left its call open after a trailing comma, so the value becomes that
        // call's last argument; this closes the call and casts its result to a string.
        if (wrapperEmitted)
        {
            // The end of a formatting expression
            // Format the result into a string
            sb.append(" cast as xs:string?)(:fc:)");
        }

        if (saveValueEmitted)
        {
            sb.append(" cast as xs:string?,");
            sb.append(context.getCurrentLoopVariable());
            sb.append(")\n");
        }

        if (needTextWrapper)
        {
            sb.append(" } ");
        }

        return gcc;
    }
}
