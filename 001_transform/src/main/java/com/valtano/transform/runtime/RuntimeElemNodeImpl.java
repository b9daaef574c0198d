/*
 * Holds the layout, occurrence, delimiter, data-type, EDI, Avro and inheritance properties shared
 * by runtime element nodes, and derives behaviour from them for struct and map trees. Boolean
 * properties are bits in one flags int; the rest are plain fields kept in step by
 * copyFromElemNode, doExport and a two-phase import (doImportProperties first, then
 * doImportObjects). Lookups walk the parent chain: getEffectiveIoRep climbs until it finds a rep,
 * and getNamespaceUriForRuntime builds on it. Other methods turn the fields into XPath steps,
 * XQuery computed-constructor text and display strings. Subclasses supply the root element, value
 * presence and the differentFromInherited flag.
 */
package com.valtano.transform.runtime;

import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.LoggerSupport;
import com.valtano.base.NodeAndIndex;
import com.valtano.base.PropertySupport;
import com.valtano.base.ResourceHelper;
import com.valtano.transform.DesignException;
import com.valtano.transform.NamespaceHolderDelegate;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.Types;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.expr.ExprHolderNodeImpl;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprParser;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.func.functions.ConstNode;
import com.valtano.transform.func.functions.IoNode;
import com.valtano.transform.func.functions.SetElemNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.rep.edi.SyntaxRules;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;

/**
 * Elem node in a struct
 */
public abstract class RuntimeElemNodeImpl extends ExprHolderNodeImpl implements RuntimeElemNode
{

    private static final Log          _log               = LoggerSupport.makeLogger();

    /**
     * Separate timing logger; copyFromElemNode reports on it, at debug level, the code of the last
     * property it changed.
     */
    private final static Log          _logTiming         = LoggerSupport
            .makeLogger("com.valtano.designTiming");

    /**
     * Property keys shared by doExport and the import methods; a key must be the same on both
     * sides for a saved value to be read back.
     */
    public static final String        OCCUR_MIN_TIMES    = "occurMinTimes";
    public static final String        OCCUR_MAX_TIMES    = "occurMaxTimes";
    public static final String        MIN_SIZE           = "minSize";
    public static final String        MAX_SIZE           = "maxSize";
    public static final String        START_OFFSET       = "startOffset";
    public static final String        COLUMN             = "column";
    public static final String        REP_HANDLER_STRUCT = "repHandlerStruct";
    public static final String        VISIBLE            = "visible";
    public static final String        GROUP_TYPE         = "groupType";
    public static final String        ELEM_TYPE          = "elemType";
    public static final String        NULLABLE           = "nullable";
    public static final String        DATA_TYPE          = "dataType";
    public static final String        DATA_FORMAT        = "dataFormat";
    public static final String        SEQUENCE_ID        = "sequenceId";

    public static final String        DECIMAL_POSITIONS  = "decimalPositions";
    public static final String        EDI_SYNTAX_RULES   = "ediSyntaxRules";
    public static final String        EDI_ELEM_TYPE      = "ediElemType";
    public static final String        EDI_ELEM_REF       = "ediElemRef";
    public static final String        DELIM_INITIATOR    = "delimInitiator";
    public static final String        DELIM_TERMINATOR   = "delimTerminator";
    public static final String        DELIM_INCLUDE_INITIATOR = "delimIncludeInitiator";
    public static final String        DELIM_INCLUDE_TERMINATOR = "delimIncludeTerminator";
    public static final String        DELIM_RELEASE      = "delimRelease";
    public static final String        XPATH_NAME         = "xpathName";
    public static final String        NAMESPACE_INDEX    = "namespaceIndex";
    public static final String        INHERITS_FROM      = "inheritsFrom";
    public static final String        INHERITS_FROM_COPY_RULE = "inheritsFromCopyRule";
    public static final String        AVRO_NAME          = "avroName";
    public static final String        AVRO_NAMESPACE     = "avroNamespace";
    public static final String        AVRO_JAVACLASS     = "avroJavaClass";

    /**
     * Bit masks into _runtimeElemFlags. Each boolean property owns one distinct bit, so setting or
     * clearing one leaves the others unchanged.
     */
    protected static final int    FLAG_VISIBLE            = 1;
    protected static final int    FLAG_NULLABLE           = 2;
    protected static final int    FLAG_DELIM_INCLUDE_INITIATOR   = 4;
    protected static final int    FLAG_DELIM_INCLUDE_TERMINATOR  = 8;
    protected static final int    FLAG_JAVA_FLAT_SUBCLASS_ROOT  = 0x10;

    /**
     * Packed boolean state, read and written only through the is/set accessors; export and import
     * also go through those accessors instead of storing the int itself.
     */
    private int                   _runtimeElemFlags;

    // The element whose children are used for this element
    protected RuntimeElemNode _useChildrenOf;

    /**
     * The inherited struct is kept as a file and resolved on each request through the runtime.
     * getInheritsFrom can therefore return null even when this field is set; hasInheritsFrom
     * checks both conditions.
     */
    protected IFile               _inheritsFromFile;
    protected int                 _inheritsFromCopyRule;

    /**
     * Matched by getElemBySeq when a parent looks up a direct child by sequence id.
     */
    protected String              _sequenceId;

    /**
     * Occurrence bounds, where -1 means unbounded. initNodeState sets the maximum to 1 and leaves
     * the minimum at 0, which getOccurText and isOptional treat as optional.
     */
    protected int                 _occurMinTimes;
    protected int                 _occurMaxTimes;

    /**
     * Size bounds, where -1 means no bound; initNodeState sets both to -1. computeTotalSize uses
     * _maxSize only when it is positive.
     */
    protected int                 _minSize;
    protected int                 _maxSize;

    /**
     * Numeric codes; the AsString methods turn them into display names through the lookup tables
     * on ElemNode and Types.
     */
    protected int                 _dataType;
    protected int                 _dataFormat;
    protected int                 _decimalPositions;

    /**
     * Compared by identity in copyFromElemNode and exported as a reference, not as a nested
     * object.
     */
    protected StructNode      _repHandlerStruct;

    /**
     * GROUP_NONE marks a plain element. Any other value makes this a group container, which
     * changes isGroupContainer, computeTotalSize and the expression rules in isExprAllowed.
     */
    protected int                 _groupType;
    protected int                 _elemType;
    protected String              _ediSyntaxRules;
    protected String              _xpathName;

    /**
     * A nonzero _ediElemType switches getGroupElemDataTypeString over to EDI naming.
     */
    protected int                 _ediElemType;
    protected String              _ediElemRef;

    /**
     * computeTotalSize adds each child's start offset into the parent's total.
     */
    protected int                 _startOffset;
    protected int                 _column;
    /**
     * The setters store an empty delimiter string as null, so null is the single "none" value they
     * produce.
     */
    protected String              _delimInitiator;
    protected String              _delimTerminator;
    protected String              _delimRelease;

    protected String              _avroName;
    protected String              _avroNamespace;
    protected String              _avroJavaClass;
    
    /**
     * Kept only for the accessors, export and import; no other method in this class reads it.
     */
    protected int                 _namespaceIndex;

    /**
     * Meant to be passed as the lookOnlyHere argument of getEffectiveIoRep.
     */
    public static final boolean   LOOK_ONLY_HERE = true;

    // Special qualification used in xpathname indicate
    // that this name is optional since it is a descendent
    // of a choice that very given node is not in.
    public static final int       QUAL_OPTIONAL  = 0x1000;

    // Special qualification used in xpathname
    // indicating that this name is a choice
    public static final int       QUAL_CHOICE    = 0x2000;

    // mask for all qualifiers
    public static final int       QUAL_MASK      = 0x3000;

    /**
     * Version of the saved elem node information
     **/
    private static final int          CURRENT_VERSION = 2;
    /**
     * Version read by doImportProperties. The inherits-from import, the copy-rule upgrade and
     * doImportObjects branch on it, and subclasses read it through getRuntimeElemNodeVersion.
     */
    private int                       _version;

    /**
     * The type is handed to ExprHolderNodeImpl; property defaults are set later, in initNodeState.
     */
    public RuntimeElemNodeImpl(BaseTypeNode type)
    {
        super(type);
    }

    /**
     * Defaults for a new element: string data, no group, visible, unbounded sizes and at most one
     * occurrence. The minimum occurrence stays at 0, so a fresh element reads as optional.
     */
    @Override
    public void initNodeState()
    {
        // The superclass state is set up first, and these defaults are applied on top of it.
        super.initNodeState();
        setDataType(Types.STRING);
        setGroupType(ElemNode.GROUP_NONE);
        setVisible(true);
        setMinSize(-1);
        setMaxSize(-1);
        setOccurMaxTimes(1);
    }

    /**
     * Copies every property of elemNode into this node field by field, setting a numeric code
     * whenever a value differs. Each change overwrites the code, so only the last changed field is
     * logged, and modified(0) runs once, only when at least one value differed. A source identical
     * to this node leaves it untouched.
     */
    public void copyFromElemNode(RuntimeElemNode elemNode, ExecutionStatusInternal results)
    {
        int modified = 0;

        // A design ElemNode source is first checked with validateNoChildren, which reports into
        // results.
        if (elemNode instanceof ElemNode)
        {
            ((ElemNode) elemNode).validateNoChildren(results);
        }

        if (_occurMinTimes != elemNode.getOccurMinTimes())
        {
            modified = 5;
            _occurMinTimes = elemNode.getOccurMinTimes();
        }
        if (_occurMaxTimes != elemNode.getOccurMaxTimes())
        {
            modified = 10;
            _occurMaxTimes = elemNode.getOccurMaxTimes();
        }
        if (_minSize != elemNode.getMinSize())
        {
            modified = 15;
            _minSize = elemNode.getMinSize();
        }
        if (_maxSize != elemNode.getMaxSize())
        {
            modified = 20;
            _maxSize = elemNode.getMaxSize();
        }
        if (_startOffset != elemNode.getStartOffset())
        {
            modified = 25;
            _startOffset = elemNode.getStartOffset();
        }
        if (_column != elemNode.getColumn())
        {
            modified = 30;
            _column = elemNode.getColumn();
        }
        if (_groupType != elemNode.getGroupType())
        {
            modified = 35;
            _groupType = elemNode.getGroupType();
        }
        if (_dataType != elemNode.getDataType())
        {
            modified = 40;
            _dataType = elemNode.getDataType();
        }
        if (_dataFormat != elemNode.getDataFormat())
        {
            modified = 45;
            _dataFormat = elemNode.getDataFormat();
        }
        if (_elemType != elemNode.getElemType())
        {
            modified = 50;
            _elemType = elemNode.getElemType();
        }
        if (_ediElemType != elemNode.getEdiElemType())
        {
            modified = 55;
            _ediElemType = elemNode.getEdiElemType();
        }
        if (!StringUtils.equals(_ediElemRef, elemNode.getEdiElemRef()))
        {
            modified = 60;
            _ediElemRef = elemNode.getEdiElemRef();
        }
        if (_decimalPositions != elemNode.getDecimalPositions())
        {
            modified = 65;
            _decimalPositions = elemNode.getDecimalPositions();
        }
        // Identity comparison: a different StructNode instance counts as a change even if it is
        // equivalent.
        if (_repHandlerStruct != elemNode.getRepHandlerStruct())
        {
            modified = 70;
            _repHandlerStruct = elemNode.getRepHandlerStruct();
        }
        // Files are compared through ResourceHelper, and the value is stored through the setter
        // instead of being assigned directly.
        if (!ResourceHelper.equals(_inheritsFromFile, elemNode.getInheritsFromFile()))
        {
            modified = 75;
            setInheritsFromFile(elemNode.getInheritsFromFile());
        }
        if (_inheritsFromCopyRule != elemNode.getInheritsFromCopyRule())
        {
            modified = 80;
            setInheritsFromCopyRule(elemNode.getInheritsFromCopyRule());
        }
        if (isVisible() != elemNode.isVisible())
        {
            modified = 85;
            setVisible(elemNode.isVisible());
        }
        if (isNullable() != elemNode.isNullable())
        {
            modified = 90;
            setNullable(elemNode.isNullable());
        }

        // The abstract subclass accessors carry this flag. It is copied like the others, so the
        // subclass must store it for the comparison to hold.
        if (isDifferentFromInherited() != elemNode.isDifferentFromInherited())
        {
            modified = 95;
            setDifferentFromInherited(elemNode.isDifferentFromInherited());
        }

        if (!StringUtils.equals(_sequenceId, elemNode.getSequenceId()))
        {
            modified = 100;
            _sequenceId = elemNode.getSequenceId();
        }

        if (!StringUtils.equals(_delimInitiator, elemNode.getDelimInitiator()))
        {
            modified = 105;
            _delimInitiator = elemNode.getDelimInitiator();
        }

        if (!StringUtils.equals(_delimTerminator, elemNode.getDelimTerminator()))
        {
            modified = 110;
            _delimTerminator = elemNode.getDelimTerminator();
        }

        if (!StringUtils.equals(_delimRelease, elemNode.getDelimRelease()))
        {
            modified = 115;
            _delimRelease = elemNode.getDelimRelease();
        }
        if (!StringUtils.equals(_ediSyntaxRules, elemNode.getEdiSyntaxRules()))
        {
            modified = 120;
            _ediSyntaxRules = elemNode.getEdiSyntaxRules();
        }
        if (!StringUtils.equals(_xpathName, elemNode.getXpathName()))
        {
            modified = 125;
            _xpathName = elemNode.getXpathName();
        }
        if (isDelimIncludeInitiator() != elemNode.isDelimIncludeInitiator())
        {
            modified = 130;
            setDelimIncludeInitiator(elemNode.isDelimIncludeInitiator());
        }
        if (isDelimIncludeTerminator() != elemNode.isDelimIncludeTerminator())
        {
            modified = 135;
            setDelimIncludeTerminator(elemNode.isDelimIncludeTerminator());
        }
        // Code 137 falls between 135 and the Avro codes from 210; the codes only need to be
        // nonzero, because they are used only for the log line.
        if (isJavaFlatSubclassRoot() != elemNode.isJavaFlatSubclassRoot())
        {
            modified = 137;
            setJavaFlatSubclassRoot(elemNode.isJavaFlatSubclassRoot());
        }
        if (!StringUtils.equals(_avroName, elemNode.getAvroName()))
        {
            modified = 210;
            _avroName = elemNode.getAvroName();
        }
        if (!StringUtils.equals(_avroNamespace, elemNode.getAvroNamespace()))
        {
            modified = 211;
            _avroNamespace = elemNode.getAvroNamespace();
        }
        if (!StringUtils.equals(_avroJavaClass, elemNode.getAvroJavaClass()))
        {
            modified = 212;
            _avroJavaClass = elemNode.getAvroJavaClass();
        }
        // A design ElemNode's useChildrenOf points into the struct tree, so here it is mapped to
        // the matching map elem. The first step walks this node's map-elem ancestors and compares
        // ultimate inherited elems. If that fails, the target is looked up by identifying path
        // from the root of this side of the map.
        if (elemNode instanceof ElemNode)
        {
            ElemNode useChildrenOf = (ElemNode) elemNode.getUseChildrenOf();
            if (useChildrenOf != null)
            {
                // Both sides are reduced to their ultimate inherited elem, so an inherited copy
                // and its base element count as the same target.
                useChildrenOf = useChildrenOf.getUltimateInheritedElem();
                // This branch expects this node and its ancestors to be MapElemNodes.
                MapElemNode lookMapElem = (MapElemNode) getParentBaseNode();

                // Look for the map elem among the ancestors
                while (lookMapElem != null)
                {
                    ElemNode lookElemNode = lookMapElem.getElemNode();
                    if (lookElemNode == null)
                    {
                        // A map elem without an ElemNode ends the walk. lookMapElem is cleared
                        // here, so the path lookup below is used.
                        lookMapElem = null;
                        break;
                    }
                    lookElemNode = lookElemNode.getUltimateInheritedElem();
                    // Identity match: lookMapElem is now the ancestor whose element is the target,
                    // and the walk stops.
                    if (lookElemNode == useChildrenOf)
                    {
                        break;
                    }
                    
                    // Step up one level; a null parent ends the loop and sends control to the path
                    // lookup.
                    lookMapElem = (MapElemNode) lookMapElem.getParentBaseNode();
                }
                if (lookMapElem == null)
                {
                    // Not an ancestor, so look it up by path from the
                    // root of this side of the map
                    MapElemNode thisMapElem = (MapElemNode) this;
                    MapElemNode rootMapElem;
                    // The path is resolved from the input root or the output root, depending on
                    // which side of the map this node is on.
                    if (thisMapElem.isInput())
                    {
                        rootMapElem = thisMapElem.getMapNode().getInputMapElem();
                    }
                    else
                    {
                        rootMapElem = thisMapElem.getMapNode().getOutputMapElem();
                    }
                    lookMapElem = (MapElemNode) rootMapElem.findChildByPath(useChildrenOf
                            .getIdentifyingPath());

                    // If the path lookup also fails, Util.impossible is called. If it returns,
                    // lookMapElem is still null and the assignment below clears _useChildrenOf.
                    if (lookMapElem == null)
                    {
                        Util.impossible("Can't find useChildrenOf in the map: " + elemNode);
                    }
                }
                // The field counts as changed only when the resolved map elem differs from the
                // current one.
                if (_useChildrenOf != lookMapElem)
                {
                    _useChildrenOf = lookMapElem;
                    modified = 140;
                }
            }
            else
            {
                if (_useChildrenOf != null)
                {
                    modified = 150;
                    _useChildrenOf = null;
                }
            }
        }
        else
        {
            // A source that is not a design ElemNode already lives in a runtime tree, so its
            // reference is taken as is, with no mapping.
            if (elemNode.getUseChildrenOf() != _useChildrenOf)
            {
                modified = 160;
            }

            _useChildrenOf = elemNode.getUseChildrenOf();
        }

        // Only the last code is logged, but any change triggers modified(0).
        if (modified > 0)
        {
            _logTiming.debug(this + " modified: " + modified);
            modified(0);
        }
    }

    /**
     * Searches from the given depth all the way up the chain.
     */
    protected RepRuntime getEffectiveIoRep(int depth)
    {
        return getEffectiveIoRep(depth, false);
    }

    public RepRuntime getEffectiveIoRep(int depth, boolean lookOnlyHere)
    {
        return getEffectiveIoRep(depth, 0, lookOnlyHere);
    }

    /**
     * Climbs the parent chain, counting levels in actualDepth, and skips levels below
     * requestedDepth. At each level examined, the io expression (index 5) is checked in this
     * order: the rep named by the io call on the struct, the struct's effective rep when the io
     * call uses the inherited struct, the map elem's effective rep, and finally the struct's
     * default rep. For example, requestedDepth 1 skips this node and starts at its parent. With
     * lookOnlyHere, only the first level examined is searched, and null is returned if it has no
     * rep.
     */
    protected RepRuntime getEffectiveIoRep(int requestedDepth, int actualDepth,
            boolean lookOnlyHere)
    {
        if (actualDepth >= requestedDepth)
        {

            ExprNode exprNode = getExpr(5);

            // Expression text that has not been parsed yet is parsed here with set-dirty ignored.
            // The finally block restores the previous ignore state even if parsing throws.
            if (exprNode == null && getExprText(5) != null)
            {
                boolean prevIgnore = startIgnoreSetDirty();
                try
                {
                    parseExpr(5, null, 0);
                }
                finally
                {
                    endIgnoreSetDirty(prevIgnore);
                }
                exprNode = getExpr(5);
            }

            if (exprNode != null)
            {
                // Check to see if the io is overridden
                IoNode ioNode = (IoNode) exprNode.getFunc();

                RepNode repNode = null;
                RepRuntime repRuntime = null;
                // The struct may be null. In that case only the map elem's effective rep can
                // supply a result at this level.
                StructNode  structNode = IoNode.getStructForExprHolder(this);
                if (structNode != null)
                {
                    repNode = structNode.getRepByName(ioNode.getRepName());
                    if (repNode != null)
                    {
                        // A rep named explicitly by the io call takes precedence over every other
                        // source.
                        return repNode.getRepRuntime();
                    }

                    // If we have been marked for inheriting a fixed rep,
                    // use that
                    if (ioNode.usesInheritedStructForRep())
                    {
                        repRuntime = structNode.getEffectiveRepRuntime();
                        if (repRuntime != null)
                        {
                            return repRuntime;
                        }
                    }
                }

                // Priority is on the map elem
                if (this instanceof MapElemNode)
                {
                    repRuntime = ((MapElemNode) this).getEffectiveRep();
                }

                if (repRuntime != null)
                {
                    return repRuntime;
                }

                // Use the default rep for the struct, if there is one
                if (structNode != null)
                {
                    // Note that the default rep could be null
                    repNode = structNode.getDefaultRep();
                    if (repNode != null)
                    {
                        repRuntime = repNode.getRepRuntime();
                        if (repRuntime != null)
                        {
                            return repRuntime;
                        }
                    }
                }
            }
            // Nothing was found at the first level examined; the caller asked for this level only.
            if (lookOnlyHere)
            {
                return null;
            }
        }
        // Climb one level, counting it. Every parent in the chain must be a RuntimeElemNodeImpl
        // for this cast to hold.
        if (getParentBaseNode() != null)
        {
            return ((RuntimeElemNodeImpl) getParentBaseNode()).getEffectiveIoRep(requestedDepth,
                    actualDepth + 1, lookOnlyHere);
        }
        return null;
    }

    @Override
    public BaseNode getEffectiveRepHeader()
    {
        // Header of the struct tied to this node's io; null when no struct is found.
        StructNode structNode = IoNode.getStructForExprHolder(this);
        if (structNode == null)
        {
            return null;
        }
        return structNode.getHeader(NodeTypeNumbers.REP_HEADER);
    }

    @Override
    public abstract RuntimeElemNode getRootElem();

    @Override
    public abstract boolean containsValues();

    /**
     * Placeholder that subclasses must override; the base version reports the call through
     * Util.impossible and returns null.
     */
    @Override
    public Set getCodeValues()
    {
        Util.impossible("needs to be subclassed");
        return null;
    }

    /**
     * A positive maxSize is the total. Otherwise the method adds up, for each child, its start
     * offset, its delimiter lengths, and then its positive maxSize or, for a group, its own
     * computed total. Example: two children with offsets 0 and 5, a "," terminator each and
     * maxSizes 5 and 3 give (0+1+5) + (5+1+3) = 15.
     */
    @Override
    public int computeTotalSize()
    {
        if (getMaxSize() > 0)
        {
            return getMaxSize();
        }

        int size = 0;

        // If we don't have a maxsize, we compute the total
        // size based on the children. If there are no children,
        // assume no size
        int len = getChildCount();
        for (int i = 0; i < len; i++)
        {
            // The children must be ElemNodes for this cast to hold.
            ElemNode childElem = (ElemNode) getChildAt(i);

            size += childElem.getStartOffset();

            if (childElem.getDelimInitiator() != null)
            {
                size += childElem.getDelimInitiator().length();
            }
            if (childElem.getDelimTerminator() != null)
            {
                size += childElem.getDelimTerminator().length();
            }

            // If a maxsize is there we use it, otherwise we compute it
            if (childElem.getMaxSize() > 0)
            {
                size += childElem.getMaxSize();
            }
            // Group containers contribute the size of their children
            else if (childElem.getGroupType() != ElemNode.GROUP_NONE)
            {

                size += childElem.computeTotalSize();
            }
            // Otherwise this element and its descendents
            // do not contribute to the total data size
        }

        return size;
    }


    @Override
    public BaseNode getFirstChildAndRecord(List children, int startingIndex,
            String namespaceUri, String localname, NodeAndIndex nodeIndex)
    {
        // When nothing matches, node is null and indexOf gives -1; calcNodeIndex then records -1
        // no matter which index is passed in.
        BaseNode node = getFirstChild(children, startingIndex, namespaceUri, localname);
        if (nodeIndex != null)
        {
            calcNodeIndex(nodeIndex, children, (RuntimeElemNode) node, children.indexOf(node));
        }
        return node;
    }

    /**
     * proposedIndex is the index found immediately from 'node'
     */
    protected void calcNodeIndex(NodeAndIndex nodeIndex, List childrenList, RuntimeElemNode node,
            int proposedIndex)
    {
        // If the next list entry has the same name as the found node, the index moves forward by
        // one, so a name repeated in adjacent entries records the second one. Example: for
        // children [a, b, b] with b found at 1, entry 2 is also b, so 2 is recorded.
        if (node != null)
        {
            if (proposedIndex + 1 < childrenList.size())
            {
                BaseNode nextNode = (BaseNode) childrenList.get(proposedIndex + 1);
                if (nextNode.getName().equals(node.getName()))
                {
                    proposedIndex++;
                }
            }
            nodeIndex.setIndex(proposedIndex);
        }
        else
        {
            nodeIndex.setIndex(-1);
        }
    }

    /**
     * Optimized version of getFirstChild
     */
    @Override
    public RuntimeElemNode getFirstChild(List children, int startingIndex,
            String namespaceUri, String localname)
    {
        if (namespaceUri != null && namespaceUri.startsWith("urn:valtano:rep:"))
        {
            // Rep namespaces are matched by name only
            namespaceUri = null;
        }

        // Linear scan starting at startingIndex; the first child that qualifies is returned.
        int len = children.size();
        for (int i = startingIndex; i < len; i++)
        {
            RuntimeElemNode childElem = (RuntimeElemNode) children.get(i);

            String childNamespace = childElem.getNamespaceUri();
            // A child without a namespace is treated as having the empty string, so the equals
            // check below never receives null.
            if (childNamespace == null)
            {
                childNamespace = "";
            }
            // Without a namespace we match on the full name,
            // otherwise on the local name and the namespace; the name in XML (xpathName) as well
            String childName = (namespaceUri == null) ? childElem.getName() : childElem.getLocalName();

            // Either the element name or the stored xpathName can match. The namespace is checked
            // only when the caller supplied one that is not a rep namespace.
            if ((childName.equals(localname) || localname.equals(childElem.getXpathName()))
                    && (namespaceUri == null || childNamespace.equals(namespaceUri)))
            {
                return childElem;
            }
            // An ELEM_ANY child is accepted whatever the name asked for, so children after it in
            // the list are never reached by this scan.
            if (childElem.getElemType() == ElemNode.ELEM_ANY)
            {
                return childElem;
            }
        }
        return null;

    }

    /**
     * Same as the four-argument form with no namespace URI.
     */
    public String getXpathName(Map nsNodeMap, int options, int qualfyingIndexOffset)
    {
        return getXpathName(nsNodeMap, null, options, qualfyingIndexOffset);
    }

    /**
     * A stored xpathName, the element's name in XML, wins (with the prefix of its namespace)
     * unless options bit 4 asks for it to be rebuilt. Elem type 4 gives a positional text() step,
     * for example "text()[2]". Elem type 7 has no step and returns null.
     * Attributes (type 1) get an "@" prefix.
     */
    public String getXpathName(Map<String, NamespaceNode> nsNodeMap,
            String namespaceUri, int options, int qualifyingIndexOffset)
    {
        if (getXpathName() != null && ((options & 4) == 0))
        {
            return NamespaceHolderDelegate.makeQName(this, nsNodeMap, namespaceUri, getXpathName());
        }

        if (getElemType() == ElemNode.ELEM_TEXT)
        {
            return "text()[" + getNodeNameIndexUsingComparator() + "]";
        }

        if (getElemType() == ElemNode.ELEM_ANY_NAME)
        {
            return null;
        }

        // The step is built here when no stored xpathName applies; it is not a text node, and it
        // has a name.
        StringBuffer output = new StringBuffer();

        // For attributes
        if (getElemType() == ElemNode.ELEM_ATTRIBUTE)
        {
            output.append("@");
        }

        boolean emitAbstractTypeCheck = false;
        String typeValue = null;
        // Options bit 0x20 turns on the type check. It applies only when this element has an
        // xsi:type attribute in the XML Schema instance namespace; that attribute's constant
        // default value becomes the expected type name.
        if ((options & 0x20) != 0)
        {
            // Whenever we have the attribute xsi:type, if we have a Qname, we need to check to
            // see if the value of that resolves to this namespace
            RuntimeElemNode typeAttr = RuntimeElemHelper.getAttribute(this, "xsi:type");
            if (typeAttr != null
                    && typeAttr.getNamespaceUri().equals("http://www.w3.org/2001/XMLSchema-instance"))
            {
                emitAbstractTypeCheck = true;
                typeValue = typeAttr.getDefaultValue();
            }
        }

        // The qualifyingIndexOffset tells how many levels up to go to find
        // the index that qualifies this name.
        String name;
        // The name stays unqualified when the element can iterate, when options bit 1 asks for it,
        // or when a type predicate will be added. Otherwise getQualifiedName qualifies it.
        if (canIter() || (options & 1) != 0 ||
                emitAbstractTypeCheck)
        {
            name = getLocalName();
        }
        else
        {
            name = getQualifiedName(getLocalName(), qualifyingIndexOffset);
        }

        output.append(NamespaceHolderDelegate.makeQName(this, nsNodeMap, namespaceUri, name));

        // The predicate accepts elements with no xsi:type, or whose resolved type equals the
        // expected QName. Example: type value Foo on an element without a namespace appends
        // [not(@xsi:type) or fn:resolve-QName(@xsi:type, @xsi:type/..) = fn:QName('', 'Foo') ].
        if (emitAbstractTypeCheck && typeValue != null)
        {
            output.append("[not(@xsi:type) or fn:resolve-QName(@xsi:type, @xsi:type/..) = ");
            // Without a namespace the type is built as a QName in the empty namespace
            if (getNamespaceUri() == null)
            {
                output.append("fn:QName('', '");
                output.append(typeValue);
                output.append("') ");
            }
            else
            {
                output.append(RuntimeElemHelper.emitQName(typeValue, null, nsNodeMap, null));
            }
            output.append("]");
        }

        return output.toString();
    }

    /**
     * The three attribute accessors below delegate to RuntimeElemHelper, which searches this
     * node's children.
     */
    @Override
    public RuntimeElemNode getAttribute(String attrName)
    {
        return RuntimeElemHelper.getAttribute(this, attrName);

    }

    @Override
    public List<RuntimeElemNode> getAttributes()
    {
        return RuntimeElemHelper.getAttributes(this);
    }

    @Override
    public void getAttributes(List<RuntimeElemNode> list)
    {
        RuntimeElemHelper.getAttributes(this, list);
    }

    /**
     * Gets the namespace naturally applying to this node, which may not be the explicit
     * namespaceUri. Used at runtime ONLY
     */
    @Override
    public String getNamespaceUriForRuntime()
    {
        // An explicit namespace on the node always wins over anything found in the reps.
        String namespaceUri = getNamespaceUri();
        if (namespaceUri != null)
        {
            return namespaceUri;
        }

        RepRuntime rep = null;

        int startDepth = 0;

        // If the call is nested, we need to go up one level
        ExprNode exprNode = getExpr(5);
        if (exprNode != null)
        {
            IoNode ioNode = (IoNode) exprNode.getFunc();
            // A nested io call starts the search at the parent, unless the lowest bit of the
            // inherits-from copy rule is set.
            if (ioNode.isNested() && ((getInheritsFromCopyRule() & 1) == 0))
            {
                startDepth = 1;
            }
        }

        // For this case we don't care how we got it as long as it is somewhere upward
        rep = getEffectiveIoRep(startDepth);
        // When no rep is found up the chain, the main effective rep is the fallback.
        if (rep == null)
        {
            rep = getMainEffectiveRep();
        }
        if (rep != null)
        {
            namespaceUri = rep.getNamespaceUri();
            if (namespaceUri != null)
            {
                return namespaceUri;
            }
        }

        // Callers receive the empty string, never null, when no namespace is found.
        return "";
    }

    @Override
    public void setNamespaceIndex(int index)
    {
        _namespaceIndex = index;
    }

    @Override
    public int getNamespaceIndex()
    {
        return _namespaceIndex;
    }
    
    @Override
    public String getDefaultValue()
    {
        // getDefaultValueExpr returns only expressions whose function is a ConstNode, so the cast
        // below always holds.
        ExprNode valueExpr = getDefaultValueExpr();
        if (valueExpr == null)
        {
            return null;
        }

        FuncNode fn = valueExpr.getFunc();

        // The value expr is only allowed to be
        // a constant, so we know what we are
        // dealing with here.
        return ((ConstNode) fn).getValue();
    }

    @Override
    public ExprNode getDefaultValueExpr()
    {
        // Expression index 6 holds the default value (typed STRING in getExprDataType). A
        // non-constant expression there is treated as having no default.
        ExprNode valueExpr = getExpr(6);
        if (valueExpr == null)
        {
            return null;
        }

        FuncNode fn = valueExpr.getFunc();

        if (fn instanceof ConstNode)
        {
            return valueExpr;
        }
        return null;
    }

    // ////////////////////////////////////////////////////////////////
    // Getters and setters

    @Override
    public RuntimeElemNode getUseChildrenOf()
    {
        return _useChildrenOf;
    }

    /**
     * Stores the reference as given; the ancestor and path mapping happens only in
     * copyFromElemNode.
     */
    public void setUseChildrenOf(RuntimeElemNode useChildrenOf)
    {
        _useChildrenOf = useChildrenOf;
    }

    /** {@inheritDoc} */
    @Override
    public int getStartOffset()
    {
        return _startOffset;
    }

    public void setStartOffset(int argStartOffset)
    {
        _startOffset = argStartOffset;
    }

    /** {@inheritDoc} */
    @Override
    public int getColumn()
    {
        return _column;
    }

    public void setColumn(int argColumn)
    {
        _column = argColumn;
    }

    
    /** {@inheritDoc} */
    @Override
    public String getDelimInitiator()
    {
        return _delimInitiator;
    }

    /** Set the new initiator; an empty string means none. */
    public void setDelimInitiator(String delimInitiator)
    {
        if ((delimInitiator != null) && (delimInitiator.length() == 0))
        {
            delimInitiator = null;
        }

        _delimInitiator = delimInitiator;
    }

    /** {@inheritDoc} */
    @Override
    public String getDelimTerminator()
    {
        return _delimTerminator;

    }

    /** Set the new terminator; an empty string means none. */
    public void setDelimTerminator(String delimTerminator)
    {
        if ((delimTerminator != null) && (delimTerminator.length() == 0))
        {
            delimTerminator = null;
        }

        _delimTerminator = delimTerminator;
    }

    /**
     * The initiator is included in the converted document.
     * 
     * <p>
     * For example, in an SGML or XML file all delimiters are included as is.
     * 
     * <pre>
     *         &lt;CUSTOMER&gt;XYZ CO.&lt;/CUSTOMER&gt;
     * </pre>
     * 
     * Where <code>&lt;CUSTOMER&gt;</code> is the initiator, and
     * <code>&lt;/CUSTOMER&gt;</code> is the terminator, in this example file.
     * 
     * <p>
     * For example:
     * 
     * <pre>
     *         Initiator    = &quot;%&quot;
     *         Terminator   = &quot;\n&quot;
     * 
     *         Inluded Output in File    =  &quot;%CUSTOMER%\n&quot;
     *         Not Included                        =  &quot;CUSTOMER&quot;
     * </pre>
     * 
     * Excluding the delimiter means any characters used to designate the content are not included
     * in the output.
     * 
     * @return This element has delimiters.
     */
    @Override
    public boolean isDelimIncludeInitiator()
    {
        // Each flag getter tests its own bit in _runtimeElemFlags; the matching setter sets or
        // clears only that bit.
        if ((_runtimeElemFlags & FLAG_DELIM_INCLUDE_INITIATOR) != 0)
        {
            return true;
        }
        return false;
    }

    public void setDelimIncludeInitiator(boolean includeInit)
    {
        if (includeInit)
        {
            _runtimeElemFlags |= FLAG_DELIM_INCLUDE_INITIATOR;
        }
        else
        {
            _runtimeElemFlags &= ~FLAG_DELIM_INCLUDE_INITIATOR;
        }
    }

    /**
     * @see #isDelimIncludeInitiator()
     */
    @Override
    public boolean isDelimIncludeTerminator()
    {
        if ((_runtimeElemFlags & FLAG_DELIM_INCLUDE_TERMINATOR) != 0)
        {
            return true;
        }
        return false;
    }

    public void setDelimIncludeTerminator(boolean includeTerm)
    {
        if (includeTerm)
        {
            _runtimeElemFlags |= FLAG_DELIM_INCLUDE_TERMINATOR;
        }
        else
        {
            _runtimeElemFlags &= ~FLAG_DELIM_INCLUDE_TERMINATOR;
        }
    }

    public void setJavaFlatSubclassRoot(boolean f)
    {
        if (f)
        {
            _runtimeElemFlags |= FLAG_JAVA_FLAT_SUBCLASS_ROOT;
        }
        else
        {
            _runtimeElemFlags &= ~FLAG_JAVA_FLAT_SUBCLASS_ROOT;
        }
    }
    /**
     * This element is a java subclass root of a flat file
     */
    @Override
    public boolean isJavaFlatSubclassRoot()
    {
        if ((_runtimeElemFlags & FLAG_JAVA_FLAT_SUBCLASS_ROOT) != 0)
        {
            return true;
        }
        return false;
    }
    
    /**
     * The delimRelease of this element.
     * 
     * <p>
     * The Release is an optional element than can be used when parsing text for finding
     * terminators and delimiters. When it is set, both the initiator/terminator and the data being
     * processed can be escaped. If the release string is encountered, terminators, initiators and
     * this release character are escaped and do not denote an initiator or terminator, they are
     * treated as ordinary text for the current element.
     * 
     * <p>
     * For example:
     * 
     * <pre>
     *         Initiator    =&quot;%&quot;
     *         Terminator   =&quot;\n&quot;
     *         Release              =&quot;\&quot;
     * 
     *         File    =&quot;This is a 100\% to%\n&quot;
     *         Data    =&quot;This is a 100% to&quot;
     * 
     *         File    =&quot;%This is a 100\%\nnew line\nanother\&quot;.\n&quot;
     *         Data    =&quot;This is a 100%\nnew line\nanother\&quot;.&quot;
     * </pre>
     */
    @Override
    public String getDelimRelease()
    {
        return _delimRelease;
    }

    public void setDelimRelease(String delimRelease)
    {
        if ((delimRelease != null) && (delimRelease.length() == 0))
        {
            delimRelease = null;
        }

        _delimRelease = delimRelease;
    }

    /** {@inheritDoc} */
    @Override
    public int getMinSize()
    {
        return _minSize;
    }

    public void setMinSize(int argMinSize)
    {
        _minSize = argMinSize;
    }

    /** {@inheritDoc} */
    @Override
    public int getMaxSize()
    {
        return _maxSize;
    }

    public void setMaxSize(int argMaxSize)
    {
        _maxSize = argMaxSize;
    }

    /** {@inheritDoc} */
    @Override
    public int getDataType()
    {
        return _dataType;
    }

    public void setDataType(int argDataType)
    {
        _dataType = argDataType;
    }

    @Override
    public int getDataFormat()
    {
        return _dataFormat;
    }

    public String getDataFormatAsString()
    {
        return getDataFormatAsString(_dataFormat);
    }

    /**
     * Static, so a code can be named without an instance; the lookup goes through the
     * ElemNode.DF_TYPES table.
     */
    public static String getDataFormatAsString(int dataFormat)
    {
        return PropertySupport.findStringFromIntValue(dataFormat, ElemNode.DF_TYPES);
    }

    
    public void setDataFormat(int dataFormat)
    {
        _dataFormat = dataFormat;
    }

    /** {@inheritDoc} */
    @Override
    public int getDecimalPositions()
    {
        return _decimalPositions;
    }

    public void setDecimalPositions(int argDecimalPositions)
    {
        _decimalPositions = argDecimalPositions;
    }

    /** {@inheritDoc} */
    @Override
    public void setRepHandlerStruct(StructNode repHandlerStruct)
    {
        _repHandlerStruct = repHandlerStruct;
    }

    /** {@inheritDoc} */
    @Override
    public StructNode getRepHandlerStruct()
    {
        return _repHandlerStruct;
    }

    /** {@inheritDoc} */
    @Override
    public String getXpathName()
    {
        return _xpathName;
    }

    public void setXpathName(String argXpathName)
    {
        _xpathName = argXpathName;
    }

    /** {@inheritDoc} */
    @Override
    public String getEdiSyntaxRules()
    {
        return _ediSyntaxRules;
    }

    /**
     * Two consecutive newlines become ";" before validation; for example, "A\n\nB" is validated
     * and stored as "A;B". If validation throws DesignException, the store below is never reached
     * and the old rules stay. A null rule skips validation and clears the field.
     */
    public void setEdiSyntaxRules(String rule) throws DesignException
    {
        if (rule != null)
        {
            rule = StringUtils.replace(rule, "\n\n", ";");
            SyntaxRules.getValidateExpr(this, rule, false);
        }

        setEdiSyntaxRulesNoValidate(rule);
    }

    /**
     * Stores the rule text as is, with no newline replacement and no validation.
     */
    public void setEdiSyntaxRulesNoValidate(String rule)
    {
        _ediSyntaxRules = rule;
    }

    @Override
    public IFile getInheritsFromFile()
    {
        return _inheritsFromFile;
    }

    protected void setInheritsFromFile(IFile file)
    {
        _inheritsFromFile = file;
    }

    /**
     * Resolved through the runtime on every call rather than cached; null when no file is set or
     * the runtime finds no node for it.
     */
    @Override
    public StructNode getInheritsFrom()
    {
        if (_inheritsFromFile == null)
        {
            return null;
        }
        return (StructNode) getRuntime().findMainNode(_inheritsFromFile);
    }

    @Override
    public boolean hasInheritsFrom()
    {
        // True only when a file is set and it resolves to a struct, so an unresolved file counts
        // as no inheritance.
        if (_inheritsFromFile == null)
        {
            return false;
        }
        if (getInheritsFrom() == null)
        {
            return false;
        }
        return true;
    }

    @Override
    public int getInheritsFromCopyRule()
    {
        return _inheritsFromCopyRule;
    }

    public void setInheritsFromCopyRule(int inheritsFromCopyRule)
    {
        _inheritsFromCopyRule = inheritsFromCopyRule;
    }

    public String getInheritsFromCopyRuleAsString()
    {
        return PropertySupport.findStringFromIntValue(_inheritsFromCopyRule,
                ElemNode.INHERIT_COPY_RULE_TYPES);
    }

    /**
     * Gets the copy rule we are going to apply
     */
    public int getAppliedInheritsFromCopyRule()
    {
        // When we don't have inheritsFrom
        if (!hasInheritsFrom())
        {
            // With no resolvable inherited struct, the fixed value 65536 is returned in place of
            // the stored rule.
            return 65536;
        }

        return _inheritsFromCopyRule;
    }

    @Override
    public abstract boolean isDifferentFromInherited();

	public abstract void setDifferentFromInherited(boolean different);

	@Override
	public String getSequenceId()
    {
        return _sequenceId;
    }

    public void setSequenceId(String seqId)
    {
        _sequenceId = seqId;
    }

    @Override
    public RuntimeElemNode getElemBySeq(String seqId) throws DesignException
    {
        // Only direct children are searched, and the first one whose sequence id equals seqId is
        // returned. Children without a sequence id are skipped, so a null seqId never matches.
        int len = getChildCount();
        for (int i = 0; i < len; i++)
        {
            RuntimeElemNode childElem = (RuntimeElemNode) getChildAt(i);
            if (childElem.getSequenceId() != null && childElem.getSequenceId().equals(seqId))
            {
                return childElem;
            }
        }

        return null;
    }

    /** {@inheritDoc} */
    @Override
    public int getOccurMinTimes()
    {
        return _occurMinTimes;
    }

    public void setOccurMinTimes(int argOccurMinTimes)
    {
        _occurMinTimes = argOccurMinTimes;
    }

    /** {@inheritDoc} */
    @Override
    public int getOccurMaxTimes()
    {
        return _occurMaxTimes;
    }

    public void setOccurMaxTimes(int argOccurMaxTimes)
    {
        _occurMaxTimes = argOccurMaxTimes;
    }

    /**
     * Whether this element is visible and appears in the document.
     */
    @Override
    public boolean appearsInDocument()
    {
        // An ELEM_ANY element never appears, even when it is visible.
        if (isVisible() && (getElemType() != ElemNode.ELEM_ANY))
        {
            return true;
        }

        return false;
    }

    @Override
    public boolean isVisible()
    {
        if ((_runtimeElemFlags & FLAG_VISIBLE) != 0)
        {
            return true;
        }
        return false;
    }

    public void setVisible(boolean argVisible)
    {
        if (argVisible)
        {
            _runtimeElemFlags |= FLAG_VISIBLE;
        }
        else
        {
            _runtimeElemFlags &= ~FLAG_VISIBLE;
        }
    }

    /** {@inheritDoc} */
    @Override
    public int getGroupType()
    {
        return _groupType;
    }

    public String getGroupTypeAsString()
    {
        return PropertySupport.findStringFromIntValue(_groupType, ElemNode.GROUP_TYPES);
    }

    public void setGroupType(int argGroupType)
    {
        _groupType = argGroupType;
    }

    /** {@inheritDoc} */
    @Override
    public int getElemType()
    {
        return _elemType;
    }

    /** Whether an element is nullable or not. */
    @Override
    public boolean isNullable()
    {
        if ((_runtimeElemFlags & FLAG_NULLABLE) != 0)
        {
            return true;
        }
        return false;
    }

    public void setNullable(boolean nullable)
    {
        if (nullable)
        {
            _runtimeElemFlags |= FLAG_NULLABLE;
        }
        else
        {
            _runtimeElemFlags &= ~FLAG_NULLABLE;
        }
    }

    public String getElemTypeAsString()
    {
        return PropertySupport.findStringFromIntValue(_elemType, ElemNode.ELEM_TYPES);
    }

    public void setElemType(int elemType)
    {
        _elemType = elemType;
    }

    /** {@inheritDoc} */
    @Override
    public int getEdiElemType()
    {
        return _ediElemType;
    }

    public String getEdiElemTypeAsString()
    {
        return PropertySupport.findStringFromIntValue(_ediElemType, ElemNode.EDI_ELEM_TYPES);
    }

    public void setEdiElemType(int elemType)
    {
        _ediElemType = elemType;
    }

    /** {@inheritDoc} */
    @Override
    public String getEdiElemRef()
    {
        return _ediElemRef;
    }

    public void setEdiElemRef(String elemRef)
    {
        _ediElemRef = elemRef;
    }

    @Override
    public String getAvroName()
    {
        return _avroName;
    }

    public void setAvroName(String avroName)
    {
        _avroName = avroName;
    }
   
    @Override
    public String getAvroNamespace()
    {
        return _avroNamespace;
    }

    public void setAvroNamespace(String avroNamespace)
    {
        _avroNamespace = avroNamespace;
    }

    @Override
    public String getAvroJavaClass()
    {
        return _avroJavaClass;
    }

    public void setAvroJavaClass(String avroJavaClass)
    {
        _avroJavaClass = avroJavaClass;
    }

    /**
     * A value of -1 means unbounded on that side. Examples: 0..1 gives Optional, 1..1 Mandatory,
     * -1..-1 LoopUnbounded, -1..4 LoopZero followed by 4, 2..-1 LoopColon + 2 + DashUnbounded, and
     * 2..5 LoopColon + "2-5".
     */
    public String getOccurText()
    {
        if ((_occurMinTimes == 0) && (_occurMaxTimes == 1))
        {
            return Messages.RuntimeElemNode_Optional;
        }
        else if ((_occurMinTimes == 1) && (_occurMaxTimes == 1))
        {
            return Messages.RuntimeElemNode_Mandatory;
        }
        else if ((_occurMinTimes == -1) && (_occurMaxTimes == -1))
        {
            return Messages.RuntimeElemNode_LoopUnbounded;
        }
        else if (_occurMinTimes == -1)
        {
            return Messages.RuntimeElemNode_LoopZero + _occurMaxTimes;
        }
        else if (_occurMaxTimes == -1)
        {
            return Messages.RuntimeElemNode_LoopColon + _occurMinTimes
                    + Messages.RuntimeElemNode_DashUnbounded;
        }
        else
        {
            return Messages.RuntimeElemNode_LoopColon + _occurMinTimes + "-" + _occurMaxTimes;
        }
    }

    public String getSizeText()
    {
        // Examples: -1/-1 gives Unbounded, -1/10 gives "0-10", 5/-1 gives ">5", 8/8 gives "8", and
        // 2/8 gives "2-8".
        if ((_minSize == -1) && (_maxSize == -1))
        {
            return Messages.RuntimeElemNode_Unbounded;
        }
        else if (_minSize == -1)
        {
            return "0-" + _maxSize;
        }
        else if (_maxSize == -1)
        {
            return ">" + _minSize;
        }
        else if (_minSize == _maxSize)
        {
            return Integer.toString(_minSize);
        }
        else
        {
            return _minSize + "-" + _maxSize;
        }
    }

    public String getGroupElemDataTypeString()
    {
        // EDI elements show the EDI type, with the data type in front only when the element is not
        // a group. Other elements show "dataType groupType" for groups and the element type name
        // otherwise.
        if (_ediElemType != 0)
        {
            if (_groupType != ElemNode.GROUP_NONE)
            {
                return getEdiElemTypeAsString();
            }
            else
            {
                return Types.typeToString(_dataType) + " " + getEdiElemTypeAsString();
            }
        }
        else
        {
            if (_groupType != ElemNode.GROUP_NONE)
            {
                return Types.typeToString(_dataType) + " " + getGroupTypeAsString();
            }

            return getElemTypeAsString();
        }
    }

    @Override
    public boolean isGroupContainer()
    {
        if (_groupType != ElemNode.GROUP_NONE)
        {
            return true;
        }
        return false;
    }

    /**
     * This determines whether this element and its children only contain attributes or values. This
     * indicates that if we are doing xpath level hints, we need to qualify the enclosing element to
     * handle trySingle on the attribute names (since they do not have the index for the enclosing
     * elements.
     */
    @Override
    public boolean containsOnlyAttributesOrValues()
    {
        // A visible element that is neither an attribute nor a value fails at once. An invisible
        // element passes its own test and is decided by its children, so an empty invisible
        // element returns true.
        if (isVisible() && (getElemType() != ElemNode.ELEM_ATTRIBUTE)
                && (getElemType() != ElemNode.ELEM_VALUE))
        {
            return false;
        }

        int len = getChildCount();
        for (int i = 0; i < len; i++)
        {
            RuntimeElemNode childElem = (RuntimeElemNode) getChildAt(i);
            if (!childElem.containsOnlyAttributesOrValues())
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Whether this element must iterate
     * 
     * @see #canIter
     */
    @Override
    public boolean mustIter()
    {
        return canIter();
    }

    @Override
    public boolean canIter()
    {
        // root can always iterate
        if (canIterNotRoot() || isRoot())
        {
            return true;
        }

        return false;
    }

    @Override
    public boolean canIterNotRoot()
    {
        // A maximum of -1 or above 1 makes the element iterable, and so does a useChildrenOf
        // reference, whatever the bounds are.
        if ((_occurMaxTimes == -1) || (_occurMaxTimes > 1) || (_useChildrenOf != null))
        {
            return true;
        }

        return false;
    }

    @Override
    public boolean isOptional()
    {
        // Exactly 0..1, and not iterable: a root or an element with useChildrenOf is never
        // optional.
        if ((_occurMinTimes == 0) && (_occurMaxTimes == 1) && !canIter())
        {
            return true;
        }

        return false;
    }

    @Override
    public boolean canChoose()
    {
        // check if the parent is a choice
        if ((getParentBaseNode() == null)
                || (((RuntimeElemNode) getParentBaseNode()).getGroupType() != 2))
        {
            return false;
        }

        // Note that this will check a container node which does not have
        // a value itself.
        if (containsOnlyAttributesOrValues())
        {
            return false;
        }

        return true;
    }

    /** {@inheritDoc} */
    @Override
    public int getExprDataType(int index)
    {
        // Result type of each expression slot. Other methods read slot 5 as the io call and slot 6
        // as the default value.
        switch (index)
        {
            case 0:
                return Types.SEQUENCE;

            case 1:
                return Types.STRING;

            case 2:
                return Types.BOOLEAN;

            case 3:
                return Types.BOOLEAN;

            case 4:
                return Types.BOOLEAN;

            case 5:
                return Types.IO;

            case 6:
                return Types.STRING;

            case 7:
                return Types.NONE;

            default:
                Util.impossible("Unknown expr index: " + index);
                return Types.NONE;
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean isExprAllowed(int index, int purpose)
    {
        // Cases that return decide on their own. Case 2 when the element cannot choose, and case
        // 4098, fall through to the purpose checks below.
        switch (index)
        {
            case 0:
                return canIter();

            case 1:
                return purpose != 4;

            case 2:
                if (canChoose())
                {
                    return true;
                }
                break;

            case 3:
                return true;

            case 4:
                // Slot 4 needs a nullable, visible group container, and is never allowed for
                // purpose 4.
                return (purpose != 4) && isNullable() && isVisible()
                        && (getGroupType() != ElemNode.GROUP_NONE);

            case 5:
                // Slot 5, the io call, needs a root, a resolvable inherited struct or a
                // runtime-only runtime, and is never allowed for purpose 4.
                return (purpose != 4) && (isRoot() || hasInheritsFrom() || getRuntime().isRuntimeOnly());

            case 6:
                // A default value (slot 6) is only allowed on elements that are not group
                // containers.
                return isGroupContainer() == false;

            case 7:
                return true;

            case 4098:
                break;

            case 8194:
                return canChoose();

            default:
                Util.impossible("Unknown expr index: " + index);
                return false;

        }

        // Decided by the purpose
        if (purpose == 4)
        {
            // Purpose 4 rejects and purpose 3 accepts every slot that reaches this point.
            return false;
        }
        if (purpose == 3)
        {
            return true;
        }

        if (purpose == 2)
        {
            // For purpose 2, only a group container that cannot iterate is accepted.
            if (isGroupContainer() && !canIter())
            {
                return true;
            }
            return false;
        }

        // Any other purpose accepts the slot only when the element is optional.
        if (isOptional())
        {
            return true;
        }

        return false;
    }

    public String elemrefString()
    {
        // The ExprParser prefix is followed by the identifying path, giving the text form of a
        // reference to this element.
        return ExprParser.ELEMREF + getIdentifyingPath();
    }

    @Override
    public String inrefString()
    {
        return ExprParser.INREF + getIdentifyingPath();
    }

    public String getXqueryConstructorType()
    {
        // Element types 0 and 7 map to "element", 1 to "attribute" and 4 to "text". Any other type
        // reports through Util.impossible and returns null.
        switch (getElemType())
        {
            case 0:
            case 7:
            {
                return "element";
            }
            case 1:
            {
                return "attribute";
            }
            case 4:
            {
                return "text";
            }
        }
        Util.impossible("Invalid elem type: " + getElemType());
        return null;
    }

    @Override
    public void genXqueryComputedConstStart(StringBuffer sb, ExprNode utilExpr, ExprHolderNode exprHolder, CodeGenContext context, GenerateCallContext gcc)
    {
        // Writes an XQuery comment naming the node, then the constructor keyword. Elements and
        // attributes get a name, text gets none, and the method ends with an open brace that
        // genXqueryComputedConstEnd closes. Example for an attribute: "\n(: attribute X :)
        // attribute NAME { ".
        String constType = getXqueryConstructorType();
        sb.append("\n(: ");
        sb.append(constType);
        sb.append(" ");
        sb.append(toString());
        sb.append(" :) ");
        sb.append(constType);
        
        if (constType.equals("attribute") || constType.equals("element"))
        {
            sb.append(" ");

            // If we are setting the enclosing element, compute its name
            // from the set expression
            boolean skipName = false;
            if (utilExpr != null)
            {
                // For a set-elem call, the name is computed when the query runs. An empty name is
                // replaced by a fixed placeholder string, so the constructor always has a name.
                if (utilExpr.getFunc() instanceof SetElemNode)
                {
                    sb.append(" { let (: setElem :) $setElem := ");
                    context.getCodeGenExpr().emitElemNameText(sb, utilExpr, null, context, gcc);
                    sb.append("  return if ($setElem) then ($setElem cast as xs:string) else (\"_SetEnclosingElement-ElemNameEmpty_\") } ");
                    skipName = true;   
                }
            }
            if (!skipName)
            {
                // The static name comes from the code generator; exprHolder must be a
                // NamespaceHolderElem for this cast to hold.
                sb.append(context._codeGen.getElemName((NamespaceHolderElem) exprHolder));
            }
        }
        sb.append(" { ");
    }

    @Override
    public void genXqueryComputedConstEnd(StringBuffer sb)
    {
        // Writes the closing comment and the brace that pairs with the one opened in
        // genXqueryComputedConstStart.
        sb.append("\n(: ");
        sb.append(getXqueryConstructorType());
        sb.append(" end ");
        sb.append(" ");
        sb.append(toString());
        sb.append(" :) }");
    }

    @Override
    public void doExport(ImportExportContext context) throws IOException
    {
        int version = CURRENT_VERSION;

        // Printable output writes code fields as display strings, adding the derived occur, size
        // and group texts; otherwise the raw ints are written. The import side reads these keys as
        // ints.
        boolean print = context.isPrintable();

        context.exportVersion(NodeTypeNumbers.RUNTIME_ELEM, version);
        context.exportPropInt(_occurMinTimes, OCCUR_MIN_TIMES);
        context.exportPropInt(_occurMaxTimes, OCCUR_MAX_TIMES);
        context.exportPropInt(_minSize, MIN_SIZE);
        context.exportPropInt(_maxSize, MAX_SIZE);
        context.exportPropInt(_startOffset, START_OFFSET);
        context.exportPropInt(_column, COLUMN);

        if (print)
        {
            context.exportPropString(Types.typeToString(_dataType), DATA_TYPE);
            context.exportPropString(getDataFormatAsString(), DATA_FORMAT);
            context.exportPropString(getGroupTypeAsString(), GROUP_TYPE);
            context.exportPropString(getElemTypeAsString(), ELEM_TYPE);
            context.exportPropString(getEdiElemTypeAsString(), EDI_ELEM_TYPE);
            context.exportPropString(getOccurText(), "occurText");
            context.exportPropString(getSizeText(), "sizeText");
            context.exportPropString(getGroupElemDataTypeString(), "groupElemDataTypeText");
            context.exportPropString(getInheritsFromCopyRuleAsString(), INHERITS_FROM_COPY_RULE);
        }
        else
        {
            context.exportPropInt(_inheritsFromCopyRule, INHERITS_FROM_COPY_RULE);
            
            context.exportPropInt(_groupType, GROUP_TYPE);
            context.exportPropInt(_dataType, DATA_TYPE);
            context.exportPropInt(_dataFormat, DATA_FORMAT);
            context.exportPropInt(_elemType, ELEM_TYPE);
            context.exportPropInt(_ediElemType, EDI_ELEM_TYPE);
        }

        context.exportPropString(_ediElemRef, EDI_ELEM_REF);
        context.exportPropInt(_decimalPositions, DECIMAL_POSITIONS);
        context.exportPropByRef(_repHandlerStruct, REP_HANDLER_STRUCT);
        context.exportPropBoolean(isVisible(), VISIBLE);
        context.exportPropBoolean(isNullable(), NULLABLE);
        context.exportPropString(_sequenceId, SEQUENCE_ID);
        context.exportPropString(_delimRelease, DELIM_RELEASE);
        
        // Exported as a reference to the resolved struct, so a file that does not resolve is
        // written as null.
        context.exportPropByRef(getInheritsFrom(), INHERITS_FROM);
        context.exportPropInt(_namespaceIndex, NAMESPACE_INDEX);

        context.exportPropString(_avroName, AVRO_NAME);
        context.exportPropString(_avroNamespace, AVRO_NAMESPACE);
        context.exportPropString(_avroJavaClass, AVRO_JAVACLASS);

        // Values written with exportString and exportObject are read back in doImportElemObjects
        // during the object phase, in this same order.
        context.exportString(_ediSyntaxRules, EDI_SYNTAX_RULES);
        context.exportString(_xpathName, XPATH_NAME);

        // Special case for this thing - it functions more like a reference
        // since it is not part of our actual structure. If it points into
        // another struct, fix it up before exporting.
       if (getStructNode() != null && _useChildrenOf != null && this instanceof ElemNode
                && _useChildrenOf.getStructNode() != getStructNode())
        {
            // The fixed reference replaces the field itself, so exporting can change this node's
            // state.
            _useChildrenOf = ((ElemNode) this).fixUseChildrenOf((ElemNode) this);
        }
        context.exportObject(_useChildrenOf, "useChildrenOf");
        context.exportString(_delimInitiator, DELIM_INITIATOR);
        context.exportString(_delimTerminator, DELIM_TERMINATOR);
        context.exportPropBoolean(isDelimIncludeInitiator(), DELIM_INCLUDE_INITIATOR);
        context.exportPropBoolean(isDelimIncludeTerminator(), DELIM_INCLUDE_TERMINATOR);
        context.exportPropBoolean(isJavaFlatSubclassRoot(), "javaFlatSubclassRoot");
        super.doExport(context);
    }

    protected int getRuntimeElemNodeVersion()
    {
        return _version;
    }

    @Override
    public void doImportProperties(ImportExportContext context) throws IOException
    {
        // The version is read before the properties, because the steps below branch on it.
        _version = context.importVersion(NodeTypeNumbers.RUNTIME_ELEM, CURRENT_VERSION);

        _occurMinTimes = context.importPropInt(OCCUR_MIN_TIMES);
        _occurMaxTimes = context.importPropInt(OCCUR_MAX_TIMES);
        _minSize = context.importPropInt(MIN_SIZE);
        _maxSize = context.importPropInt(MAX_SIZE);
        _startOffset = context.importPropInt(START_OFFSET);
        _column = context.importPropInt(COLUMN);

        _dataFormat = context.importPropInt(DATA_FORMAT);
        // Flag values go through the setters so each one lands on its own bit.
        setVisible(context.importPropBoolean(VISIBLE));
        setNullable(context.importPropBoolean(NULLABLE));
        _groupType = context.importPropInt(GROUP_TYPE);
        _dataType = context.importPropInt(DATA_TYPE);
        _elemType = context.importPropInt(ELEM_TYPE);
        _ediElemType = context.importPropInt(EDI_ELEM_TYPE);
        _ediElemRef = context.importPropString(EDI_ELEM_REF);

        // The inheritsFrom reference is read for version 0 data, for ElemNodes, and whenever the
        // runtime is used for editing. Otherwise it is not read.
        if (_version == 0 || this instanceof ElemNode
            || ((RuntimeEngineInternal)getRuntime()).isUsedForEditing())
        {
            StructNode inheritsFrom = (StructNode) context.importPropByRef(
                    INHERITS_FROM, NodeTypeNumbers.STRUCT);
            if (inheritsFrom != null)
            {
                setInheritsFromFile(inheritsFrom.getResource());
            }
        }

        _inheritsFromCopyRule = context.importPropInt(INHERITS_FROM_COPY_RULE);

        // Transform pre-version 2 values
        if (_version < 2)
        {
            // Data written before version 2 with bit 0x10 set gets bit 8 added as well; for
            // example, 0x10 becomes 0x18.
            if ((_inheritsFromCopyRule & 0x10) != 0)
            {
                _inheritsFromCopyRule |= 8;
            }
        }    

        _decimalPositions = context.importPropInt(DECIMAL_POSITIONS);
        _repHandlerStruct = (StructNode) context.importPropByRef(REP_HANDLER_STRUCT,
                NodeTypeNumbers.STRUCT);
        _sequenceId = context.importPropString(SEQUENCE_ID);
        _delimRelease = context.importPropString(DELIM_RELEASE);
        setDelimIncludeInitiator(context.importPropBoolean(DELIM_INCLUDE_INITIATOR));
        setDelimIncludeTerminator(context.importPropBoolean(DELIM_INCLUDE_TERMINATOR));
        setJavaFlatSubclassRoot(context.importPropBoolean("javaFlatSubclassRoot"));
        setAvroName(context.importPropString(AVRO_NAME));
        setAvroNamespace(context.importPropString(AVRO_NAMESPACE));
        setAvroJavaClass(context.importPropString(AVRO_JAVACLASS));
        
        _namespaceIndex = context.importPropInt(NAMESPACE_INDEX);

        // The subclass part is read last, matching doExport, which calls the superclass at the
        // end.
        super.doImportProperties(context);
    }

    @Override
    public void doImportObjects(ImportExportContext context) throws IOException
    {
        // Version 0 data has no element object section, so only the superclass objects are read.
        if (_version == 0)
        {
            // Old version don't use syntax rules
            super.doImportObjects(context);
            return;
        }

        doImportElemObjects(context);
        super.doImportObjects(context);
    }

    /**
     * Must read in the order doExport writes: syntax rules, xpath name, useChildrenOf, initiator,
     * terminator. The values are assigned directly rather than through the setters, so empty
     * delimiter strings stay as read and the syntax rules are not validated.
     */
    public void doImportElemObjects(ImportExportContext context) throws IOException
    {
        _ediSyntaxRules = context.importString(EDI_SYNTAX_RULES);
        _xpathName = context.importString(XPATH_NAME);
        _useChildrenOf = (RuntimeElemNode) context.importObject("useChildrenOf");
        _delimInitiator = context.importString(DELIM_INITIATOR);
        _delimTerminator = context.importString(DELIM_TERMINATOR);
    }

}
