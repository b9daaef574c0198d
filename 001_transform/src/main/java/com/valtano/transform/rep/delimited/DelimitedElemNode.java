package com.valtano.transform.rep.delimited;

import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.functions.IoReadNestedNode;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import com.valtano.transform.runtime.rep.DelimitedRepRuntimeImpl;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.utillog.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the flattened class for each element in the struct node tree. All
 * of the contents were translated into instance variables from the runtime
 * objects so there is no dependency on the object hierarchy at runtime.
 */
public class DelimitedElemNode extends BaseNodeImpl
{
    private static final Log _log = LoggerSupport
            .makeLogger(DelimitedReader.class);

    String                   _elemLocalName;
    String                   _namespaceUri;

    // Created from the identifying path of the elem node.
    // Very handy for debugging
    String                   _elemString;
    String                   _elemStringDebug;

    boolean                  _reportElem;
    boolean                  _groupContainer;
    boolean                  _canIterNotRoot;
    boolean                  _readNestedOtherRep;
    boolean                  _rowElem;
    boolean                  _mayTerminateEarly;

    int                      _groupType;
    int                      _occurMaxTimes;
    int                      _occurMinTimes;
    int                      _maxSize;
    int                      _minSize;
    int                      _startOffset;
    int                      _column;
    int                      _dataType;
    int                      _dataFormat;
    int                      _decimalPositions;

    // We keep the original and the current initiator and terminator.
    String                   _origInitiator;
    String                   _initiator;
    String                   _origTerminator;
    String                   _terminator;
    String                   _release;

    boolean                  _includeInitiator;
    boolean                  _includeTerminator;

    StopList                 _stopListInitiator;
    StopList                 _stopListTerminator;

    static String            _namespacePrefix;

    List<DelimitedElemNode>  _odoElems;
    ExprNode                 _exprNode;

    ExprNode                 _utilExprNode;

    public DelimitedElemNode(BaseTypeNode typeL)
    {
        super(typeL);
    }

    protected void init(RuntimeElemNode elemNodeL,
            RuntimeElemNode valueElemNodeL,
            DelimitedRepRuntimeImpl repRuntimeL,
            boolean ioNested)
    {
        // Every element starts out reported; only a value-node child or a hidden node turns this
        // off.
        _reportElem = true;

        /**
         * IO is a "black box", make it appear "flat" to output
         */
        _groupContainer = elemNodeL.isGroupContainer() && !ioNested;

        _groupType = elemNodeL.getGroupType();

        // Read before the value node is checked, so a "value" element can replace it with the
        // value node's max size below.
        _maxSize = elemNodeL.getMaxSize();

        // If the rep is positional, the minsize is always the maxsize
        if (repRuntimeL.isPositional())
        {
            // Fixed-width fields have no variable length, so a min size below the max would let a
            // field read short.
            _minSize = _maxSize;
        }
        else
        {
            _minSize = elemNodeL.getMinSize();
        }
        _startOffset = elemNodeL.getStartOffset();
        _column = elemNodeL.getColumn();
        _dataType = elemNodeL.getDataType();
        _dataFormat = elemNodeL.getDataFormat();
        _decimalPositions = elemNodeL.getDecimalPositions();
        _rowElem = elemNodeL.isRowElem();

        // Take all our data from the value node if it exist and this is the
        // root node of the struct.
        RuntimeElemNode copyElemNode = elemNodeL;
        if (valueElemNodeL != null)
        {
            // Only the struct's root takes its settings from the value node; deeper elements keep
            // their own.
            if (valueElemNodeL.getRepHandlerStruct().getRootElem() == elemNodeL)
            {
                copyElemNode = valueElemNodeL;
            }

            // Only the element named exactly "value" takes the value node's size; every other
            // element under a value node is hidden from reporting.
            if (elemNodeL.getName().equals("value"))
            {
                // Pick up the maxsize from the value node
                _maxSize = valueElemNodeL.getMaxSize();
                if (repRuntimeL.isPositional())
                {
                    _minSize = _maxSize;
                }
            }
            else
            {
                // Don't report on this, it is part of the value node
                _reportElem = false;
            }
        }

        // User can override visibility
        if (_reportElem)
        {
            // Visibility can only turn reporting off here, never back on for a value-node child
            // already excluded above.
            _reportElem = copyElemNode.isVisible();
        }
        _canIterNotRoot = copyElemNode.canIterNotRoot();
        _occurMaxTimes = copyElemNode.getOccurMaxTimes();

        // If this is positional, truncatable, has size and is an optional
        // element occurring at most once, treat it as required
        if (repRuntimeL.isTruncatable() && repRuntimeL.isPositional()
                && _minSize > 0 && copyElemNode.getOccurMinTimes() == 0
                && copyElemNode.getOccurMaxTimes() == 1)
        {
            _occurMinTimes = 1;
        }
        else
        {
            _occurMinTimes = copyElemNode.getOccurMinTimes();
        }

        boolean useBinaryL = repRuntimeL.isUseBinaryStream();

        // The unescaped text is kept in the _orig fields; for binary streams the working copy is
        // then encoded with the rep's encoding, so the two may differ.
        _origInitiator = _initiator = repRuntimeL.unescape(copyElemNode
                .getDelimInitiator());
        if (useBinaryL)
        {
            _initiator = CharScanner.encodeInitTerm(_initiator, repRuntimeL
                    .getEncodingOrDefault());
        }

        _origTerminator = _terminator = repRuntimeL.unescape(copyElemNode
                .getDelimTerminator());
        if (useBinaryL)
        {
            _terminator = CharScanner.encodeInitTerm(_terminator, repRuntimeL
                    .getEncodingOrDefault());
        }

        _release = repRuntimeL.unescape(copyElemNode.getDelimRelease());

        _includeInitiator = copyElemNode.isDelimIncludeInitiator();
        _includeTerminator = copyElemNode.isDelimIncludeTerminator();

        if (_reportElem)
        {
            // Get the name right
            RuntimeElemNode getElemNode = elemNodeL;
            // The reported name comes from the value node when there is one, even for non-root
            // elements; it is the name in XML: the xpathName of one whose name XML can't write.
            if (valueElemNodeL != null)
            {
                getElemNode = valueElemNodeL;
            }
            _elemLocalName = getElemNode.getXpathName() != null ? getElemNode.getXpathName()
                    : getElemNode.getLocalName();
        }

        _namespaceUri = elemNodeL.getNamespaceUriForRuntime();

        // Treat the flat namespace as the same as null
        if (_namespaceUri != null
                && _namespaceUri.equals(DelimitedRepNode.REP_NAMESPACE_DELIMITED))
        {
            _namespaceUri = null;
        }

        _elemString = elemNodeL.getIdentifyingPath();

        if (valueElemNodeL != null)
        {
            // Prefixing the value node's path keeps the string distinct for each value node that
            // reuses this element.
            _elemString = valueElemNodeL.getIdentifyingPath() + _elemString;
        }

        // The debug string is built only when debug logging is on, so toStringDebug returns null
        // otherwise.
        if (_log.isDebugEnabled())
        {
            _elemStringDebug = elemNodeL.getIdentifyingPath();
            if (valueElemNodeL != null)
            {
                _elemStringDebug = valueElemNodeL.getIdentifyingPath()
                        + _elemStringDebug;
            }

            if (valueElemNodeL != null)
            {
                _elemStringDebug += " value: "
                        + valueElemNodeL.getIdentifyingPath();
            }

            if (!_reportElem)
            {
                _elemStringDebug += " NO REPORT";
            }
        }

        // Auto-added expressions are dropped here, so hasExpr reports only expressions the user
        // wrote.
        _exprNode = setExpr(elemNodeL.getExpr(3),
                elemNodeL);

        _utilExprNode = elemNodeL.getExpr(7);

        // A nested read into a rep of another type
        ExprNode ioExprNodeL = elemNodeL.getExpr(5);
        if (ioExprNodeL != null
                && ioExprNodeL.getFunc() instanceof IoReadNestedNode)
        {
            RepRuntime effectiveRep = elemNodeL.getEffectiveRep();
            // Nested reads into the delimited rep type itself (173) are not flagged; only other
            // rep types are.
            if (effectiveRep.getRepType().getTypeNumber() != 173)
            {
                _readNestedOtherRep = true;
            }
        }

        // When positional and truncatable, the element may end early if its
        // parent has a terminator
        if (repRuntimeL.isPositional() && repRuntimeL.isTruncatable()
                && !_groupContainer && _occurMinTimes > 0)
        {
            // Assumes the parent is a RuntimeElemNodeImpl; any other parent type throws
            // ClassCastException.
            RuntimeElemNodeImpl parentElem = ((RuntimeElemNodeImpl) copyElemNode
                    .getParentBaseNode());
            _mayTerminateEarly = parentElem.getDelimTerminator() != null;
        }
    }

    /**
     * Returns null for a missing or auto-added expression, otherwise the expression unchanged.
     */
    protected ExprNode setExpr(ExprNode exprNodeL, RuntimeElemNode elemNodeL)
    {
        if (exprNodeL == null)
        {
            return null;
        }

        if (exprNodeL.isAutoAdded())
        {
            // we automatically added this
            return null;
        }

        return exprNodeL;
    }

    public boolean hasExpr()
    {
        if (_exprNode != null)
        {
            return true;
        }
        return false;
    }

    /**
     * The list is created on first add, so getOdoElems returns null until an element is added.
     */
    public void addOdoElem(DelimitedElemNode odoElemL)
    {
        if (_odoElems == null)
        {
            _odoElems = new ArrayList<DelimitedElemNode>();
        }
        _odoElems.add(odoElemL);
    }

    public List<DelimitedElemNode> getOdoElems()
    {
        return _odoElems;
    }

    @Override
    public String getLocalName()
    {
        return _elemLocalName;
    }

    @Override
    public String toString()
    {
        return _elemString;
    }

    public String toStringDebug()
    {
        return _elemStringDebug;
    }

}
