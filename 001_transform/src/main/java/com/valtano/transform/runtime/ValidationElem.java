/*
 * Models one validation report (codes, severity, side, source location and description items)
 * across code generation and run time. At code generation it is built from a validate-report
 * expression or a map element, and emitReportList writes it into the generated XQuery as a flat
 * tagged sequence, followed by the reports remembered for each ancestor map element. The
 * deserializing constructors read that same tag layout back from a list, advancing _nextIndex as
 * they go. addSingleReport then turns a parsed element into a status item in the execution status.
 * equals and hashCode compare only the location and the map element string, which lets repeated
 * group reports be merged.
 */
package com.valtano.transform.runtime;

import com.valtano.base.AppRuntime;
import com.valtano.base.xquery.XQueryAbstractAdaptor;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.Types;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenGenExprEmit;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.codegen.xpath.XPathCodeGenContext;
import com.valtano.transform.codegen.xpath.XPathGenerateCallContext;
import com.valtano.transform.codegen.xquery.XQueryCodeGenValueNodeImpl;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprParser;
import com.valtano.transform.func.functions.PropNode;
import com.valtano.transform.func.functions.ValidateGroupNode;
import com.valtano.transform.func.functions.ValidateReportNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.talend.transform.runtime.api.DescriptionItem;
import org.talend.transform.runtime.api.RuntimeEngine;

@SuppressWarnings( { "rawtypes", "unchecked" })
public class ValidationElem
{

    // Starts one report in the flat list, followed by code, validate code, severity, map element
    // string and side, in that order.
    protected static final int TAG_REPORT = 1;

    // Followed by two numbers, the line and then the column.
    protected static final int TAG_LOCATION = 2;

    // Followed by one description entry: a reason number, a name and a value.
    protected static final int TAG_DESCRIPTION = 3;

    // 333 for a group validation and 304 for other validate-report nodes when built from an
    // expression; addSingleReport merges duplicates only for 333.
    public int _code;

    public int _validateCode;

    public int _severity;

    // Value 1 is reported as side 1 by addSingleReport unless the output is being validated; any
    // other value is reported as side 2.
    public int _side;

    // Filled by consumeLocation, and -1 when the generated query could not find a node for the
    // input element.
    public int _lineNumber;

    public int _columnNumber;

    public List _lineColumnList;

    // Code-generation-time description entries, written into the generated query by
    // emitDescriptions.
    public List<DescriptionExprItem> _descriptionExprs;

    // Holds one of three forms, checked in this order by emitDescriptions: a constant item, a
    // property expression, or any other expression with an optional name.
    class DescriptionExprItem
    {
        DescriptionItem _descriptionItem;

        ExprNode _propExpr;

        String _name;

        ExprNode _descriptionExpr;
    }

    // Run-time description items, handed to the status item by addSingleReport.
    public List<DescriptionItem> _descriptions;

    public MapElemNode _mapElemNode;

    // Either supplied while deserializing or cached by getMapElemString from the map element node.
    public String _mapElemString;

    // Text of the form "L<line>C<column>", set only through setLocationString; it takes part in
    // equals and hashCode.
    public String _location;

    // Temp during deserialization
    public int _nextIndex;

    // Builds a report from a validate-report call, collecting a constant reason item for the
    // message and one entry for each child of the data argument.
    public ValidationElem(ExprNode vrExprNode)
    {
        ValidateReportNode vrNode = (ValidateReportNode)vrExprNode.getFunc();
        _validateCode = vrNode.getNumber();
        if (vrNode instanceof ValidateGroupNode) {
            _code = 333;
        } else {
            _code = 304;
        }
        _severity = vrNode.getSeverity();

        _mapElemNode = (MapElemNode)vrExprNode.getEnclosingNode();
        // Resets _descriptions and may add element reference and type entries to
        // _descriptionExprs, which is why the null check below is still needed when neither entry
        // was added.
        setupDescriptions();

        _side = _mapElemNode.getResultErrorSide();

        if (_descriptionExprs == null) {
            _descriptionExprs = new ArrayList<DescriptionExprItem>();
        }

        String message = vrNode.getMessage();

        if (message != null) {
            // Single quotes in the message are doubled here because emitDescriptions writes the
            // description between quotes without escaping it; for example, can't becomes can''t.
            DescriptionItem di = new DescriptionItemImpl(
                vrExprNode.getRuntime(),
                DescriptionItemInternal.REASON_TEXT, Messages.ValidationElem_Reason,
                StringUtils.replace(message, "'", "''"));
            DescriptionExprItem dei = new DescriptionExprItem();
            dei._descriptionItem = di;
            _descriptionExprs.add(dei);
        }

        // Each child of the data argument becomes one description entry, in argument order.
        ExprNode dataArg = (ExprNode)vrExprNode.getArgValue(
            vrNode.getDataArgNumber(), null);

        int len = dataArg.getChildCount();
        for (int i = 0; i < len; i++) {
            ExprNode dataItem = (ExprNode)dataArg.getChildAt(i);

            DescriptionExprItem dei = new DescriptionExprItem();
            // A property call later emits both name and value from the same expression, while a
            // map element reference uses its own text as the fixed name.
            if (dataItem.getFunc() instanceof PropNode) {
                dei._propExpr = dataItem;
            } else if (dataItem instanceof ExprMapElemRefNode) {
                dei._name = ((ExprMapElemRefNode)dataItem).toString();
                dei._descriptionExpr = dataItem;
            } else {
                // Not the property case
                // The name is taken from the expression at run time
                dei._descriptionExpr = dataItem;
            }

            _descriptionExprs.add(dei);
        }
    }

    // Code, validate code and severity keep their default of 0 here.
    public ValidationElem(MapElemNode mapElemNode)
    {
        _mapElemNode = mapElemNode;
        _side = _mapElemNode.getResultErrorSide();

        _descriptions = new ArrayList<DescriptionItem>();

        setupDescriptions();
    }

    // With a null map element, the side stays 0 and setupDescriptions adds no element entries.
    public ValidationElem(int code, int validateCode, int severity,
        MapElemNode mapElemNode)
    {
        _code = code;
        _validateCode = validateCode;
        _severity = severity;
        _mapElemNode = mapElemNode;
        _descriptions = new ArrayList<DescriptionItem>();
        if (_mapElemNode != null) {
            _side = _mapElemNode.getResultErrorSide();
        }
        setupDescriptions();
    }

    // Reads line and column from the start of the list, since _nextIndex is still 0; for example,
    // [12, 5] gives location L12C5.
    public ValidationElem(List list, String mapElemString)
    {
        consumeLocation(list);
        _mapElemString = mapElemString;
    }

    // Reads one report starting at startIndex and leaves _nextIndex on the first element it did
    // not consume, so a caller can go on reading. For example,
    // [1,304,7,2,'x',1,2,12,5,3,1,'n','v'] gives code 304, validate code 7, severity 2, element x,
    // side 1, location L12C5 and one description n=v.
    public ValidationElem(List list, int startIndex)
    {
        // Taken from the current thread, because description values need the runtime adaptor to
        // turn them into strings.
        MapExecutionContextInternal ec = MapRuntimeImpl.getThreadExecutionContext();
        _nextIndex = startIndex;
        int tag = ((Number)list.get(_nextIndex++)).intValue();
        if (tag != TAG_REPORT) {
            Util.impossible("Invalid tag at: " + (_nextIndex - 1) + " in: "
                + list);
        }

        _code = ((Number)list.get(_nextIndex++)).intValue();
        _validateCode = ((Number)list.get(_nextIndex++)).intValue();
        _severity = ((Number)list.get(_nextIndex++)).intValue();
        _mapElemString = (String)list.get(_nextIndex++);
        _side = ((Number)list.get(_nextIndex++)).intValue();

        // There may be a location
        if (_nextIndex >= list.size()) {
            return;
        }
        // The first optional section may hold a location or descriptions; a report tag belongs to
        // the next report, so the index steps back.
        tag = ((Number)list.get(_nextIndex++)).intValue();
        switch (tag) {
        case TAG_REPORT:
            // Another report
            _nextIndex--;
            return;

        case TAG_LOCATION:
            consumeLocation(list);
            break;

        case TAG_DESCRIPTION:
            consumeDescriptions(ec.getRuntime(), list);
            break;
        }

        if (_nextIndex >= list.size()) {
            return;
        }

        // After a location only descriptions may follow, which matches emitAsXQuery always writing
        // the location before any description.
        tag = ((Number)list.get(_nextIndex++)).intValue();
        switch (tag) {
        case TAG_REPORT:
            _nextIndex--;
            return;
        case TAG_DESCRIPTION:
            consumeDescriptions(ec.getRuntime(), list);
            break;
        }
    }

    // Puts the element reference and type entries into _descriptionExprs, so they are emitted as
    // constants into the generated query; _descriptions itself is left empty.
    protected void setupDescriptions()
    {
        _descriptions = new ArrayList<DescriptionItem>();

        if (_mapElemNode == null) {
            return;
        }

        // Add information about the element where the error
        // occured.
        if (_mapElemNode.getEdiElemRef() != null) {
            DescriptionItemInternal di = addDescriptionCodegenTime(
                (RuntimeEngine)_mapElemNode.getRuntime(),
                20,
                _mapElemNode.getEdiElemRef(), null);
            // Make sure this sorts first
            di.setPriority(1000);
        }

        if (_mapElemNode.getEdiElemType() > 0) {
            DescriptionItemInternal di = addDescriptionCodegenTime(
                (RuntimeEngine)_mapElemNode.getRuntime(),
                22,
                Integer.toString(_mapElemNode.getEdiElemType()),
                _mapElemNode.getEdiElemTypeAsString());
            // Make sure this sorts near the top (but after the elem ref)
            di.setPriority(1001);
        }
    }

    // Adds a run-time description item, creating the list on first use.
    public void addDescription(RuntimeEngine runtime, int reason, String name,
        String value)
    {
        DescriptionItemInternal di = new DescriptionItemImpl(
            (AppRuntime)runtime, reason, name, value);
        if (_descriptions == null) {
            _descriptions = new ArrayList<DescriptionItem>();
        }
        _descriptions.add(di);
    }

    // Returns the new item so that the caller can adjust it, for example by setting its priority.
    public DescriptionItemInternal addDescriptionCodegenTime(
        RuntimeEngine runtime, int reason, String name, String value)
    {
        DescriptionItemInternal di = new DescriptionItemImpl(
            (AppRuntime)runtime, reason, name, value);

        if (_descriptionExprs == null) {
            _descriptionExprs = new ArrayList<DescriptionExprItem>();
        }

        DescriptionExprItem dei = new DescriptionExprItem();
        dei._descriptionItem = di;
        _descriptionExprs.add(dei);

        return di;
    }

    // Consumes exactly two numbers and advances the index by 2.
    protected void consumeLocation(List list)
    {
        _lineNumber = ((Number)list.get(_nextIndex++)).intValue();
        _columnNumber = ((Number)list.get(_nextIndex++)).intValue();

        setLocationString();
    }

    // The caller has already read the first TAG_DESCRIPTION; the entries that follow are reason,
    // name and value, with one more tag between entries.
    protected void consumeDescriptions(RuntimeEngine runtime, List list)
    {
        MapExecutionContextInternal ec = MapRuntimeImpl.getThreadExecutionContext();

        for (;;) {
            int reason = ((Number)list.get(_nextIndex++)).intValue();

            String name = (String)list.get(_nextIndex++);
            Object obj = null;
            // The value may be missing at the very end of the list, in which case null is passed
            // to valueToString.
            if (_nextIndex < list.size()) {
                obj = list.get(_nextIndex++);
            }
            String value = ec.getMapRuntime().getRuntimeAdaptor().valueToString(
                obj);
            addDescription(runtime, reason, name, value);

            if (_nextIndex >= list.size()) {
                return;
            }

            // Any tag other than a description ends this report, so the index steps back to leave
            // the tag for the caller.
            int tag = ((Number)list.get(_nextIndex++)).intValue();
            if (tag != TAG_DESCRIPTION) {
                // Ok, this is a new report, reverse out
                _nextIndex--;
                return;
            }
        }
    }

    // Caches the element text on first use and returns null when neither a string nor a node is
    // present.
    protected String getMapElemString()
    {
        if (_mapElemString != null) {
            return _mapElemString;
        }

        if (_mapElemNode != null) {
            _mapElemString = _mapElemNode.toString();
        }

        return _mapElemString;
    }

    protected void setLocationString()
    {
        _location = new StringBuilder().append("L").append(_lineNumber).append(
            "C").append(_columnNumber).toString();
    }

    // Returns the status item for this report
    public StatusItemInternal addSingleReport(
        MapExecutionContextInternal ec,
        StatusItemInternal parentStatusItem)
    {
        // Returns an existing status item for a repeated group report (equal location and element
        // string) within the same parent, or at top level when there is no parent. Otherwise it
        // creates, fills and attaches a new item.
        ExecutionStatusInternal currentResults = ec.getExecutionStatusInternal();

        // FIXME, just specific to group element
        if (_code == 333) {

            // See if this error has already been reported, if yes, then don't
            // report again.

            // TODO - move this equals into base class?
            List searchList;
            if (parentStatusItem == null) {
                searchList = currentResults.getItems();
            } else {
                searchList = parentStatusItem.getContainedItems();
            }

            int len = searchList.size();
            for (int i = 0; i < len; i++) {
                StatusItemInternal si = (StatusItemInternal)searchList.get(i);
                if (si.getValidationElem() != null
                    && si.getValidationElem().equals(this)
                    && si.getValidationElem()._code == 333) {
                    return si;
                }
            }
        }

        StatusItemInternal re = currentResults.createStatusItem();
        re.setCode(_code);
        re.setValidateCode(_validateCode);
        re.setSeverity(_severity);
        re.setLineNumber(_lineNumber);
        re.setColumnNumber(_columnNumber);
        re.setDescriptionItems(_descriptions);
        re.setValidationElem(this);

        String mapElemString = getMapElemString();

        // A node reference is added only for a non-empty element string.
        if (mapElemString != null && mapElemString.length() > 0) {
            if (ec.isOutputValidating()) {
                // When validating the output, swap the reference prefix
                // of the map element string.
                mapElemString = StringUtils.replace(mapElemString,
                    ExprParser.INREF, ExprParser.OUTREF);
            }

            re.addNode(DescriptionItemInternal.REASON_NODE,
                NodeTypeNumbers.MAP, ec.getMapRuntime().getName(),
                NodeTypeNumbers.MAP_ELEM, mapElemString);
        }

        // Where is this error relative to the contents being validated
        if (_side == 1
            && !ec.isOutputValidating()) {
            re.setSide(1);
        } else {
            // Otherwise report it as from the output
            re.setSide(2);
        }

        if (parentStatusItem != null) {
            parentStatusItem.addItem(re);
            // When the item is nested, the overall severity is raised here if the child's is
            // higher; for example, overall 1 and child 3 give 3.
            if (currentResults.getSeverity() < re.getSeverity()) {
                currentResults.setSeverity(re.getSeverity());
            }
        } else {
            currentResults.addItem(re);
        }

        return re;
    }

    /**
     * The top level call for report emit.
     */
    public void emitValidationReport(StringBuffer sb, CodeGenContext context,
        GenerateCallContext gcc)
    {
        // Wraps the whole report list as the argument of the runtime support call; the (:..:)
        // markers are XQuery comments.
        RuntimeSupport.emitRuntimeSupportCall(sb, "validationReport");
        sb.append("\n  (");
        emitReportList(sb, context, gcc);
        sb.append(") (:ev:) ");
    }

    /**
     * The top level call for cast failure emit.
     *
     */
    public void emitCastFailure(StringBuffer sb, CodeGenContext context,
        GenerateCallContext gcc)
    {
        // Leaves the call open after a trailing comma; the caller must emit the value being cast
        // and then call emitCastFailureFinish to close it.
        sb.append("let $castFailResult := ");
        RuntimeSupport.emitRuntimeSupportCall(sb, "castFailure");
        sb.append("\n  (");
        emitReportList(sb, context, gcc);
        sb.append(",");
    }

    public void emitCastFailureFinish(StringBuffer sb, int type)
    {
        // If the cast failure call returns nothing, use the default for the type
        sb.append(" cast as xs:string?) (:ecf:)");

        // An empty result falls back to the type's default value, and anything else is cast to the
        // target type with an optional occurrence.
        sb.append("\n return if (fn:empty($castFailResult)) then ");
        XQueryCodeGenValueNodeImpl.emitDefaultForType(sb, type);
        sb.append(" else ($castFailResult cast as xs:");
        sb.append(Types.xQueryType(type));
        sb.append("?)");
    }

    /**
     * Emits the full contents of the validation element list.
     */
    public void emitReportList(StringBuffer sb, CodeGenContext context,
        GenerateCallContext gcc)
    {
        // Emits this report and then the remembered report of each ancestor map element, separated
        // by commas, as one flat sequence that the deserializing constructor splits at each
        // TAG_REPORT.
        sb.append(" (:vls:) (");

        // The first element is the one that corresponds directly to this
        emitAsXQuery(sb, context, gcc);

        // Now we need to get all the related (higher level) map elements
        MapRuntimeInternal mapRuntime = context.getCodeGen().getMapRuntime();
        if (_mapElemNode != null) {
            MapElemNode lookMapElem = _mapElemNode;
            while (lookMapElem != null) {
                // Uses the same table number as getRememberedNode below; a negative index means no
                // report is remembered for that element.
                int veIndex = mapRuntime.getRememberedNodeIndex(
                    3, lookMapElem);
                if (veIndex >= 0) {
                    ValidationElem ve = (ValidationElem)mapRuntime.getRememberedNode(3,
                        veIndex);
                    sb.append(",");
                    ve.emitAsXQuery(sb, context, gcc);
                }
                // The walk ends when the parent is null, which covers the root element.
                lookMapElem = (MapElemNode)lookMapElem.getParentBaseNode();
            }
        }

        sb.append(") (:vle:)");
    }

    // Returns the generated path text for the map element, or null when path generation fails.
    protected String getMapElemValue(CodeGenContext context,
        GenerateCallContext gcc)
    {
        StringBuffer pathSb = new StringBuffer();
        gcc = context.getCodeGenExpr().getTextForMapElem(_mapElemNode, pathSb,
            268435456, null, context, gcc, 772);
        if (gcc._failed) {
            return null;
        }

        // This returns a node (and it will have a string value).
        return pathSb.toString();
    }

    public void emitAsXQuery(StringBuffer sb,
                             CodeGenContext context,
                             GenerateCallContext gcc)
    {
        // Field order must match what the deserializing constructor reads; the location tag is
        // always written, so descriptions always form the second section.
        sb.append(Integer.toString(TAG_REPORT));
        sb.append(",");
        sb.append(Integer.toString(_code));
        sb.append(",");
        sb.append(Integer.toString(_validateCode));
        sb.append(",");
        sb.append(Integer.toString(_severity));
        sb.append(",'");
        sb.append(getMapElemString());
        sb.append("',");
        sb.append(Integer.toString(_side));
        sb.append(",");
        sb.append(TAG_LOCATION);
        sb.append(",");

        emitLineAndColumn(sb, context, gcc);
        emitDescriptions(sb, context, gcc);
    }

    public void emitLineAndColumn(StringBuffer sb,
                                  CodeGenContext context,
                                  GenerateCallContext gcc)
    {
        // Only an input map element has a path to take the location from
        String mapElemPath = null;
        // For an output element or a missing node, no path is generated, and the location is
        // emitted as (-1, -1).
        if (_mapElemNode != null && _mapElemNode.isInput()) {
            mapElemPath = getMapElemValue(context, gcc);
        }

        // Line and column are only available when the path yields a node
        if (mapElemPath != null) {
            // The context must be an XPath code generation context whenever an input path was
            // produced.
            XPathCodeGenContext  xContext = (XPathCodeGenContext)context;
            XQueryAbstractAdaptor adaptor = xContext.getXQueryAdaptor();

            sb.append(
                new StringBuilder().append("if (").append(mapElemPath).append(
                    " instance of node()) then (").toString());
            // When the query adaptor cannot supply a line or column number, 0 is emitted in its
            // place, so the run-time result is 0 rather than -1 for that part.
            if (adaptor.isSupportsLineNumber()) {
                sb.append(
                    new StringBuilder().append("saxon:line-number(").append(
                        mapElemPath).append(")").toString());
            } else {
                sb.append("0");
            }
            if (adaptor.isSupportsColumnNumber()) {
                sb.append(
                    new StringBuilder().append(",saxon:column-number(").append(
                        mapElemPath).append(")").toString());
            } else {
                sb.append(",0");
            }
            sb.append(") else (-1, -1)");
        } else {
            sb.append("(-1, -1)");
        }
    }

    // Each entry is written as ,3, followed by a reason, a name and a value, matching
    // consumeDescriptions.
    protected void emitDescriptions(StringBuffer sb,
        CodeGenContext context, GenerateCallContext gcc)
    {
        if (_descriptionExprs == null) {
            return;
        }
        CodeGenGenExprEmit cg = context._codeGen.getCodeGenExpr();

        int len = _descriptionExprs.size();
        for (int i = 0; i < len; i++) {
            DescriptionExprItem dei = _descriptionExprs.get(i);

            sb.append(",");
            sb.append(TAG_DESCRIPTION);
            sb.append(",");
            if (dei._descriptionItem != null) {
                DescriptionItem di = dei._descriptionItem;
                // The value is a string constant
                sb.append(di.getReason());
                sb.append(",'");
                // Only the name is escaped here, because the description was already escaped when
                // the item was built from the message.
                if (di.getName() != null) {
                    sb.append(StringUtils.replace(di.getName(), "'", "''"));
                }
                sb.append("'");
                sb.append(",'");
                if (di.getDescription() != null) {
                    sb.append(di.getDescription());
                }
                sb.append("'");

            } else if (dei._propExpr != null) {
                ExprNode propChildNode = dei._propExpr;

                // Property name part
                sb.append(1);
                sb.append(",");
                ((XPathGenerateCallContext)gcc)._genParameters = 1;
                cg.generateText(sb, propChildNode, 2, null,
                    context, gcc);

                sb.append(", ");

                // Property value part
                ((XPathGenerateCallContext)gcc)._genParameters = 2;
                cg.generateText(sb, propChildNode, 2, null,
                    context, gcc);
            } else {
                // Reason 1, with a quoted fixed name that may be empty, followed by the value
                // generated from the expression.
                sb.append(1);
                sb.append(",");

                sb.append("'");
                if (dei._name != null) {
                    sb.append(dei._name);
                }
                sb.append("'");
                sb.append(",");
                // The name is taken from the expression
                cg.generateText(sb, dei._descriptionExpr, 2,
                    null, context, gcc);
            }

        }
    }

    // Gives, for example, "x: L12C5"; the location shows as null when none was read.
    public String toString()
    {
        return new StringBuilder().append(getMapElemString()).append(": ").append(
            _location).toString();
    }

    @Override
    public int hashCode()
    {
        // Combines the same two values that equals compares, so equal elements hash alike; calling
        // getMapElemString may also fill the cache.
        final int prime = 31;
        int result = 1;
        String mapElemString = getMapElemString();
        result = prime * result + ((_location == null) ? 0 : _location.hashCode());
        result = prime * result + ((mapElemString == null) ? 0 : mapElemString.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Two elements are equal when both location and element string match, including when both
        // are null, regardless of their codes.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ValidationElem other = (ValidationElem)obj;
        if (_location == null) {
            if (other._location != null)
                return false;
        } else if (!_location.equals(other._location))
            return false;
        String mapElemString = getMapElemString();
        if (mapElemString == null) {
            if (other.getMapElemString() != null)
                return false;
        } else if (!mapElemString.equals(other.getMapElemString()))
            return false;
        return true;
    }

}
