package com.valtano.transform.rep;

import com.valtano.base.BaseNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.EditorApi;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.Types;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.rep.edi.EdiRepNode;
import com.valtano.transform.rep.xml.XmlRepNode;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.transform.struct.StructReader;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;
import com.valtano.utillog.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class GxmlBaseStructReader extends DefaultHandler implements ContentHandler
{
    private static final Log _log = LoggerSupport.makeLogger();

    private static final Log _logDetail = LoggerSupport.makeLogger("com.valtano.transform.GxmlBaseStructReader.detail");

    private static final Log _logXEngine = LoggerSupport
            .makeLogger("com.valtano.transform.GxmlBaseStructReader.xengine");

    public static final String GXML = "gXML";

    // GXML Tags
    public static final String GUIDELINE = "Guideline";

    protected static final String CODELIST = "CodeList";
    protected static final String COMPOSITECODELIST = "CompositeCodeList";
    protected static final String CODELIST_CODES = "CodeList_Codes";
    protected static final String CODELISTKEY = "CodeListKey";
    
    protected static final String CODE_REF = "StdCodes";
    protected static final String CODE = "Code";
    protected static final String CODES = "Codes";
    protected static final String ELEMENTCODE = "ElementCode";
    protected static final String TABLES = "Tables";
    protected static final String TABLE = "Table";
    protected static final String ROW = "Row";
    protected static final String COLUMN = "Column";
    protected static final String CODEVALUE = "CodeValue";
    protected static final String CODENAME = "CodeName";
    
    protected static final int ELEM_CODE_REF = 8;

    protected static final String SEGMENT = "Segment";
    protected static final String ELEMENT = "Element";
    protected static final String LOOP = "Loop";
    protected static final String ID = "ID";
    protected static final String IDREF = "IDREF";
    protected static final String NAME = "Name";
    protected static final String SEQUENCE = "Sequence";
    protected static final String JUSTIFICATION = "Justification";
    protected static final String MINUSE = "MinUse";
    protected static final String MAXUSE = "MaxUse";
    protected static final String START = "Start";
    protected static final String END = "End";
    protected static final String PADDINGCHARACTER = "PaddingCharacter";

    protected static final String STANDARD = "Standard";
    protected static final String REQUIREMENT = "Requirement";
    protected static final String USRREQ = "UsrRequirement";
    protected static final String MINSIZE = "MinSize";
    protected static final String MAXSIZE = "MaxSize";
    protected static final String DATATYPE = "DataType";
    protected static final String PURPOSE = "Purpose";
    protected static final String DOCUMENTTYPE = "DocumentType";
    protected static final String VISIBLE = "Visible";
    protected static final String GROUPTYPE = "GroupType";
    protected static final String EXCLUDED = "Excluded";

    protected static final String NOTES = "Notes";
    protected static final String NOTE = "Note";

    protected static final String TYPE_ATTR = "Type";

    // For attributes that begin with Part-
    protected static final String PART = "Part-";

    protected StructReader _structReader;

    // For loops and elements, when we don't need to know the actual node, just
    // whether we are in an element or loop
    protected Stack _elementStack;

    // For accumulating data within an element

    protected StringBuffer _charBuffer;

    protected StructNode _structNode;

    // Set to true when we are in a <Tables>, if the table is local, the code
    // list marks it
    protected boolean _inTable;

    protected TableRow _tableRow;

    protected String _tableRowName;

    protected CodeTable _currentTable;

    protected CodeTable _mostRecentTable;

    protected HashMap _tableMap;

    protected List<IFile> _codeStructList;

    protected List<CodeTableFixup> _codeTableFixupList;

    protected RepNode _repNode;

    protected HashMap _elemNameDict;

    protected int _excludedStackMarker;

    protected EditorApi _editorApi;

    protected RuntimeEngineInternal _runtime;

    protected IProject _project;

    protected boolean _dataTypeRisN;
    
    // Set true when this is the dictionary being read for importing into a directory
    protected boolean _importDict;
    
    // Code table stuff

    protected static final String CODE_TABLE_PREFIX = "__tempCode";

    protected static class TableRow
    {
        String _id;
        String _desc;
        String _excluded;

        public String toString()
        {
            return _id + " " + _desc;
        }
    }

    protected static class CodeTable
    {
        String _name;
        String _elemName;
        List<TableRow> _rows;

        public String toString()
        {
            return _name + " Elem: " + _elemName;
        }
    }

    protected static class CodeTableFixup
    {
        // AKA the code value
        String _gxmlName;

        // The original struct file node attached to the element
        IFile _tableStructNode;
        // The element referencing the shared code list
        ElemNode _referencingElem;
        
        // Non-null if this is a non-shared code list
        ElemNode _overrideReferencingElem;
        
        // Where the non-shared code list lives
        IFile _overrideStructNode;
        
        // The base name to use for the code table (coded value)
        String _elemType;

        // The replacement file (if any)
        IFile _replaceStructNode;

        public String toString()
        {
            return _gxmlName + " elemType: " + _elemType + " origStruct: " + _tableStructNode + " replStruct: "
                    + _replaceStructNode + " overrideStruct: " + _overrideStructNode + " ref Elem: " + _referencingElem;
        }
    }

    /**
     * Create an XmlRepNode and a namespace for unnamed elements if required.
     * 
     * @param structNode
     * @param ediNamespace
     *            an optional namespace; leave null if none required
     */
    protected void createXmlRepAndNamespace(StructNode structNode, String ediNamespace)
    {
        XmlRepNode xmlRepNode = (XmlRepNode)structNode.getRepByType(172);
        if (xmlRepNode == null)
            xmlRepNode = (XmlRepNode)structNode.addRep(172, null);

        NamespaceContainerNode namespaceContainer = _editorApi.findOrCreateNamespaceContainer(structNode
                .getProjectNode(), structNode.getUserName());
        namespaceContainer.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        
        if (ediNamespace != null) {
            namespaceContainer.addNamespace("", ediNamespace);
            // An EDI namespace becomes the default prefix, and unnamed elements are put into it.
            xmlRepNode.setUnnamedElemsNamespace(1);
        }
        
        xmlRepNode.addNamespaceContainer(namespaceContainer);
        // Just in case we used an existing namespace container, kick it
        namespaceContainer.modified(0);

    }
    
    public GxmlBaseStructReader(StructNode structNode, RepNode repNode, StructReader reader)
    {
        _structReader = reader;
        // Calculated higher up so it can be set on the reader structNode
        _repNode = repNode;

        _elementStack = new Stack();

        _charBuffer = new StringBuffer();

        _structNode = structNode;

        _tableMap = new HashMap();
        _codeStructList = new ArrayList();

        _codeTableFixupList = new ArrayList();
        _excludedStackMarker = -1;

        _elemNameDict = new HashMap();

        _editorApi = EditorApi.getEditorApi(structNode.getRuntime());

        _runtime = (RuntimeEngineInternal)structNode.getRuntime();

        _project = structNode.getProjectNode();
    }

    protected StructReader getCurrentStructReader()
    {
        return _structReader;
    }

    /**
     * Subclasses must override; the base version always fails.
     */
    protected ElemNode getCurrentStructElem()
    {
        Util.impossible("Abstract Method");
        return null;
    }

    /**
     * Provide filler attributes - a dictionary can override
     */
    protected Attributes getDictAttributes(int nodeType)
    {
        return XmlUtils.EMPTY_ATTR;
    }

    /**
     * Return the element that should actually be used -- the root if it is a
     * shared element
     */
    protected ElemNode getElemToUse(ElemNode elemNode)
    {
        ElemNode elemToUse = null;
        if (elemNode.hasInheritsFrom())
        {
            // Always use this
            if (elemNode.getInheritsFromCopyRule() == 24)
            {
                // Use the root element of the shared element
                elemToUse = elemNode.getInheritsFrom().getRootElem();
                if (_log.isDebugEnabled())
                    _log.debug("getElemToUse:  using inherited elem: " + elemToUse);
            }
        }
        if (elemToUse == null)
            elemToUse = elemNode;
        return elemToUse;
    }

    public void endDocument() throws SAXException
    {
        if (_log.isDebugEnabled())
            _log.debug("endDocument - removing excluded elems");
        try
        {
            // Recursively get rid of all the excluded elements
            _structNode.findType(167).setRetainDeletedNodes(false);
            if (_structNode.getRootElem() != null)
                removeExcluded(_structNode.getRootElem());
        }
        finally
        {
            // Retention must be restored whatever happens, as later edits of this struct rely on
            // deleted nodes being kept.
            _structNode.findType(167).setRetainDeletedNodes(true);
        }

        // Code tables are fixed up only after excluded elements are gone, so fixups see the final
        // element tree.
        fixupCodeTables();

        int len = _codeStructList.size();
        for (int i = 0; i < len; i++)
        {
            IFile file = _codeStructList.get(i);
            StructNode sn = (StructNode)_runtime.findMainNode(file);
            // A struct already deleted during fixup cannot be found and is skipped.
            if (sn == null)
            {
                continue;
            }
            
            // It is presumed to be unused if we find it with the prefix
            if (sn.getName().startsWith(CODE_TABLE_PREFIX))
            {
                if (_log.isDebugEnabled())
                    _log.debug("deleting unused code table: " + sn);
                sn.nodeDelete();
            }
        }
    }

    /**
     * Get rid of any excluded elements
     */
    protected void removeExcluded(ElemNode elemNode)
    {
        // Clean this bad boy up, for now
        elemNode.setOtherCompareJunk(null);

        int len = elemNode.getChildCount();
        for (int i = 0; i < len; i++)
        {
            ElemNode child = (ElemNode)elemNode.getChildAt(i);
            if (child.isExcluded())
            {
                if (_log.isDebugEnabled())
                    _log.debug("removeExcluded: " + child);
                child.nodeDelete();
                // The deleted child is removed from the list, so the length shrinks and the index
                // steps back to revisit the slot the next sibling moved into.
                len--;
                i--;
            }
            // If we deleted that child, don't recurse into it
            else
            {
                // Recursively handle the tree
                removeExcluded(child);
            }
        }
    }

    protected abstract String calcDirPath(int nodeType, String name);

    protected boolean isLoop(BaseNode elemNode)
    {
        // Careful this works for all gxml dialects...
        return elemNode.getName().toLowerCase().startsWith("loop");
    }

    protected boolean compareElemProperties(ElemNode elem1, ElemNode elem2)
    {
        if ((elem1.getOccurMinTimes() != elem2.getOccurMinTimes())
                || (elem1.isVisible() != elem2.isVisible())
                || (elem1.getMinSize() != elem2.getMinSize())
                || (elem1.getMaxSize() != elem2.getMaxSize())
                || (elem1.getDataType() != elem2.getDataType())
                || (elem1.getDataFormat() != elem2.getDataFormat())
                || (elem1.getDecimalPositions() != elem2.getDecimalPositions())
                || (elem1.getRepHandlerStruct() != elem2.getRepHandlerStruct())
                || (elem1.getGroupType() != elem2.getGroupType())
                || (elem1.getElemType() != elem2.getElemType())
                || (!StringUtils.equals(elem1.getOtherCompareJunk(), elem2
                        .getOtherCompareJunk()))
                || (elem1.getEdiElemType() != elem2.getEdiElemType())
                || (!StringUtils.equals(elem1.getEdiElemRef(), elem2.getEdiElemRef())))
        {
            return false;
        }

        return true;
    }

    /**
     * Runs through a node tree looking for a node with the same node name and
     * most importantly, properties (min, max, etc)
     */
    protected boolean hasMatchingProperties(ElemNode currentElem, String elemName)
    {
        if (_logXEngine.isDebugEnabled())
            _logXEngine.debug("hasMatchingProp: " + currentElem + " otherJunk: "
                    + currentElem.getOtherCompareJunk());

        // Did we find it, if not, then it is ok to use
        ElemNode foundElem = (ElemNode)_elemNameDict.get(elemName);
        // First time this name is seen: record this element and all its non-excluded descendants
        // so later uses of the same names are checked against them.
        if (foundElem == null)
        {
            // Record it so if we encounter it again it is ok to use
            _elemNameDict.put(elemName, currentElem);
            // Recursively record all its children
            int len = currentElem.getChildCount();
            for (int i = 0; i < len; i++)
            {
                ElemNode childElem = (ElemNode)currentElem.getChildAt(i);
                if (childElem.isExcluded())
                    continue;
                // Skip recursion on code values - we won't find a match
                if (childElem.getElemType() != ElemNode.ELEM_VALUE)
                    hasMatchingProperties(childElem, childElem.getName());
            }
            return true;
        }

        if (_logXEngine.isDebugEnabled())
            _logXEngine.debug("hasMatchingProp: found: " + foundElem + " otherJunk: "
                    + foundElem.getOtherCompareJunk());

        // Any difference in occurrence, size, type, group type or compare data makes the name
        // unusable for this element.
        if (!compareElemProperties(currentElem, foundElem))
        {
            _logXEngine.debug("hasMatchingProp: elem props don't match");
            return false;
        }

        // For elem props that matched and have no group type
        if (currentElem.getGroupType() == 0)
        {
            // For coded values - has to have the same coded values
            // may have different names and different uses
            if (currentElem.hasInheritsFrom())
            {
                // Two elements with shared code tables match only when both inherit from the same
                // file.
                if (!foundElem.getInheritsFromFile().equals(currentElem.getInheritsFromFile()))
                {
                    if (_logXEngine.isDebugEnabled())
                        _logXEngine.debug("hasMatchingProp: code table mismatch: "
                                + currentElem.getInheritsFromFile() + " found: "
                                + foundElem.getInheritsFromFile());
                    return false;
                }
                return true;
            }

            if (_logXEngine.isDebugEnabled())
                _logXEngine.debug("hasMatchingProp: local code table");

            // A local table never matches an element that uses a shared table.
            if (foundElem.hasInheritsFrom())
            {
                if (_logXEngine.isDebugEnabled())
                    _logXEngine.debug("hasMatchingProp: found has std code table");
                return false;
            }

            // Otherwise make sure the values are the same, we don't care about
            // any other details of
            // the code table (like code value repetition)
            int len = currentElem.getChildCount();
            for (int i = 0; i < len; i++)
            {
                // May be fewer kids
                try
                {
                    if (foundElem.getChildAt(i) == null)
                        return false;
                }
                catch (IndexOutOfBoundsException e)
                {
                    return false;
                }

                if (!((ElemNode)currentElem.getChildAt(i)).getName().equals(
                        ((ElemNode)foundElem.getChildAt(i)).getName()))
                {
                    return false;
                }
                if (!hasMatchingProperties((ElemNode)currentElem.getChildAt(i),
                        ((ElemNode)foundElem.getChildAt(i)).getName()))
                {
                    return false;
                }
            }
        }

        _logXEngine.debug("hasMatching: looking at kids");
        int len = currentElem.getChildCount();
        for (int i = 0; i < len; i++)
        {
            // May be fewer kids
            if (i >= foundElem.getChildCount() || foundElem.getChildAt(i) == null)
                return false;
            ElemNode childElem = (ElemNode)currentElem.getChildAt(i);
            if (childElem.isExcluded())
                continue;
            if (!hasMatchingProperties(childElem, ((ElemNode)foundElem.getChildAt(i))
                    .getName()))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Is there an element that has the same name - that it can use, look up in
     * the tree.
     */
    protected boolean hasElementInScope(BaseNode currentScope, String elementName)
    {
        ElemNode currentElem = (ElemNode)currentScope;

        // The scope is not the node that was added
        // In the loop case, we won't ever have to go up above the loop
        currentScope = currentScope.getParentBaseNode();

        if (_logXEngine.isDebugEnabled())
            _logXEngine.debug("hasElementInScope: startingScope: " + currentScope);

        if (currentScope == null)
            return false;

        // If it is a loop - we have to search all the contents of it that's not
        // in a loop and not excluded

        if (_logXEngine.isDebugEnabled())
            _logXEngine.debug("hasElementInScope: searchScope: " + currentScope);

        return searchScope(currentScope, elementName, currentElem);
    }

    protected boolean isLoopOrSegment(String name)
    {
        // Careful this works for all gxml dialects...
        if (!name.startsWith("Loop") && !name.startsWith("Segment"))
            return false;
        return true;
    }
    
    /**
     * Search scope given to see if it has a child with the name given. Also
     * searches into the loops of the scope.
     */
    protected boolean searchScope(BaseNode scope, String elementName, ElemNode currentElem)
    {
        // First see if searching in the top level finds it
        ElemNode foundNode = (ElemNode)scope.findChildByName(elementName);

        if (_logXEngine.isDebugEnabled())
            _logXEngine.debug("searchScope: scope: " + scope + " for: " + elementName
                    + " raw found: " + foundNode + " currentElem: " + currentElem);
        
        boolean isLoopOrSegment = isLoopOrSegment(elementName);

        // A found node counts as a conflict only if it is another node and is visible; loops and
        // segments must also not be excluded.
        if (foundNode != null
                // Didn't find it itself
                && foundNode != currentElem
                // Loops and segments only count if they are not excluded
                && ((isLoopOrSegment && !foundNode.isExcluded()) || !isLoopOrSegment)
                // Except it isn't valid if it is invisible
                && foundNode.isVisible())
        {
            if (_logXEngine.isDebugEnabled())
                _logXEngine.debug("searchScope: found: " + elementName);
            return true;
        }

        // If we did not find it at this level, then search each of the loops
        // within this level
        int len = scope.getChildCount();
        for (int i = 0; i < len; i++)
        {
            BaseNode childScope = scope.getChildAt(i);
            // Only loops are searched further, and not the element being named.
            if (isLoop(childScope) && childScope != currentElem
                    && searchScope(childScope, elementName, currentElem))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Look at a node element given and compute the best name for it. If the
     * name and child and attributes all match an existing node, then use the
     * same name. Otherwise, if the name is available in the context, use it. If
     * not, then add an increasing number until we find a name that matches.
     */
    protected String computeElemName(ElemNode currentElem)
    {
        // The original name is kept, since getElemToUse may return the root of a shared element
        // with another name.
        String baseNodeName = currentElem.getName();
        currentElem = getElemToUse(currentElem);

        if (_logXEngine.isDebugEnabled())
            _logXEngine.debug("computeElemName: " + currentElem);

        String nodeUsedSuffix = "";
        int nodeUsedCount = 0;
        // Elements whose EDI type is 6 always keep their name and are not recorded in the
        // dictionary.
        if (currentElem.getEdiElemType() == ElemNode.EDI_ELEM_PART)
        {
            // Composite elements always have the same name and are the same
            // as each other
            return baseNodeName;
        }
        if (currentElem.isExcluded() && isLoopOrSegment(currentElem.getName()))
        {
            _logXEngine.debug("computeElemName: ignoring excluded segment/loop");
            return baseNodeName;
        }
        if (!currentElem.isVisible())
        {
            // We can ignore nodes that are not visible - XML conversion will
            // have created
            // empty elements that we don't need.
            _logXEngine.debug("computeElemName: ignoring non visible");
            return baseNodeName;
        }

        // If it has a parent segment or loop, does it belong to that segment
        // or loop
        ElemNode parent = (ElemNode)currentElem.getParentBaseNode();

        // For this scope - as we go up the scope tree, what we look is loops.
        // If any of those loops are excluded, then we don't have to worry
        // about a conflict. For example, for the DELFOR EDIFACT,
        // there are a bunch of unique N loops.
        while (parent != null)
        {
            if (isLoopOrSegment(parent.getName()) && parent.isExcluded())
            {
                if (_logXEngine.isDebugEnabled())
                    _logXEngine
                            .debug("computeElemName: ignoring element of excluded segment/loop: "
                                    + parent);
                return baseNodeName;
            }

            parent = (ElemNode)parent.getParentBaseNode();
        }

        //
        // For loops, the rules are slightly different.
        // If properties and attributes match, that's a perfect match.
        // Otherwise it has to match both the loop name and the dup name
        // (they should be the same, otherwise there was a conflict
        // anyway, that's why the loop was suffixed).

        // Search for a match that is ok to use given the current context - if
        // not, then fix.
        //

        // Loop matches are more complicated, otherwise the rules are the same
        // In the loop case, if there is an conflict with the loop name,
        // then remove all the uses of the loop name and the dup name.
        // this will make all the loops match each other - shown below in
        // comments as group A - Loop1.

        // Loop1(match A)
        // Z
        // Loop1(match B)
        // x
        // Loop1(match C)
        // y

        // If there is a conflict within a loop with an element, then
        // the new one must be renamed only (not renumbered), shown below

        // Loop1
        // nm1_01
        // Loop1
        // nm1
        // y (match D)
        // h
        // Z
        // Loop8(match E)
        // nm1_01 (no array)

        // Repeat until a pass finds no duplicate in scope

        for (int doneCount = 0; doneCount < 2; doneCount++)
        {
            // Reset to 0 so the outer loop exits only when a full pass (property check then scope
            // check) adds no suffix; any rename in either inner loop forces another pass, since a
            // new suffix can break the other check.
            doneCount = 0;

            // First see if we have the right properties, if not,
            // look for a new name.
            for (;;)
            {
                if (hasMatchingProperties(currentElem, baseNodeName + nodeUsedSuffix))
                {
                    // All done
                    break;
                }
                // Suffixes count up from the base name: "N1", then "N1_1", "N1_2", and so on;
                // nodeUsedCount is never reset, so a name rejected by the scope check is not
                // retried by the property check.
                nodeUsedSuffix = "_" + ++nodeUsedCount;
                // Reset the done count
                doneCount = 0;
                if (_logXEngine.isDebugEnabled())
                    _logXEngine.debug(baseNodeName + " adding suffix (prop) "
                            + nodeUsedSuffix);
            }

            // Done once now
            doneCount++;

            // Now see if we have duplicates in the proper scope (note
            // hasElementInScope ensures that the scope makes sense as
            // we recurse up the loops.
            for (;;)
            {
                // Recursively look in all the loops that don't have a common
                // element parent
                if (!hasElementInScope(currentElem, baseNodeName + nodeUsedSuffix))
                    break;

                // This name is taken in scope, let's make a new one
                nodeUsedSuffix = "_" + ++nodeUsedCount;

                // We can run through one more time
                //
                doneCount = 0;
                if (_logXEngine.isDebugEnabled())
                    _logXEngine.debug(baseNodeName + " adding suffix (dup) "
                            + nodeUsedSuffix);
            }
        }

        // Now add this on there.
        baseNodeName += nodeUsedSuffix;

        // Does it exist already in the dict somewhere?
        // if not, tag this node for later use
        ElemNode foundElem = (ElemNode)_elemNameDict.get(baseNodeName);
        // The first element to claim a name stays in the dictionary; later ones do not replace it.
        if (foundElem == null)
            _elemNameDict.put(baseNodeName, currentElem);

        if (_logXEngine.isDebugEnabled())
            _logXEngine.debug("computeElemName: return: " + baseNodeName);

        return baseNodeName;
    }

    /**
     * Assign new names for the code tables as necessary, if code tables are
     * shared and have the same name, they must be the same.
     */
    protected void fixupCodeTables()
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("fixupCodeTables");

            int len = _codeTableFixupList.size();
            for (int i = 0; i < len; i++)
            {
                CodeTableFixup fixup = _codeTableFixupList.get(i);
                _log.debug(fixup);
            }
        }

        int len = _codeTableFixupList.size();
        for (int i = 0; i < len; i++)
        {
            CodeTableFixup fixup = _codeTableFixupList.get(i);
            fixupMatchingTable(fixup);
        }

        if (_log.isDebugEnabled())
        {
            _log.debug("fixupCodeTables - after fixups");
            len = _codeTableFixupList.size();
            for (int i = 0; i < len; i++)
            {
                CodeTableFixup fixup = _codeTableFixupList.get(i);
                _log.debug(fixup);
            }
        }

        len = _codeTableFixupList.size();
        for (int i = 0; i < len; i++)
        {
            CodeTableFixup fixup = _codeTableFixupList.get(i);

            // Now get the node - if it was replaced, then that is the node
            StructNode parentStruct = (StructNode)_runtime
                    .findMainNode(fixup._replaceStructNode);
            if (parentStruct == null)
                parentStruct = (StructNode)_runtime.findMainNode(fixup._tableStructNode);

            if (fixup._referencingElem != null)
            {
                // Elements that are themselves the root of the table struct need no new link.
                if (parentStruct.getRootElem() != fixup._referencingElem)
                {
                    // If the references is to this table - re-assign the
                    // actual
                    // elements - if we don't do this - they get removed
                    // when the table is removed.
                    if (_log.isDebugEnabled())
                        _log.debug("fixupCodeTables: replacing ref: " + fixup);

                    // Relinking keeps the referencing element's values from being removed when the
                    // original table is deleted.
                    fixup._referencingElem.setInheritsFromWithStatus(parentStruct);
                }
                
                if (fixup._overrideStructNode != null)
                {
                    // Finish off whole process of inheriting a local code table that
                    // should actually be stored in a genereated file, and have the elements
                    // inherit from it.
                    applyFixupOverride(fixup._overrideReferencingElem, fixup._overrideStructNode);

                    // Get rid of this field, so it does not get applied again.
                    fixup._overrideReferencingElem = null;
                }
            }
        }
    }

    /**
     * Get rid of the values of the element that are not in the override code
     * set. Then get rid of the override struct file.
     */
    protected void applyFixupOverride(ElemNode elemNode, IFile overrideFile)
    {
        StructNode overrideStruct = (StructNode)_runtime.findMainNode(overrideFile);
        Set valueSet = new HashSet();
        
        ElemNode tableStructRoot = overrideStruct.getRootElem();

        // Collect the names of the override values
        int len = tableStructRoot.getChildCount();
        for (int i = 0; i < len; i++)
        {
            ElemNode value = (ElemNode)tableStructRoot.getChildAt(i);
            valueSet.add(value.getName());
        }

        // Get rid of the elements from the shared list that do not appear in the 
        // master set
        try
        {
            boolean valueDeleted = false;
            ElemNode.startCondValidateAllow();
            int childCount = elemNode.getChildCount();
            for (int i = 0; i < childCount; i++)
            {
                ElemNode value = (ElemNode)elemNode.getChildAt(i);
                if (!valueSet.contains(value.getName())) {
                    value.uiDelete();
                    // Start all over again and get the childCount again
                    i = -1;
                    childCount = elemNode.getChildCount();
                    valueDeleted = true;
                }
            }
        }
        finally
        {
            ElemNode.endCondValidateAllow();
        }
        
        overrideStruct.nodeDelete();
    }
    
    /**
     * Do either 1 of 3 things: 1) name table as desired 2) replace table with
     * existing table 3) rename the table to a new name and note this by
     * updating the replace fields of the original fixups.
     * 
     */
    protected void fixupMatchingTable(CodeTableFixup fixup)
    {
        if (_log.isDebugEnabled())
            _log.debug("fixupMatchingTable: fixup: " + fixup);

        String suffix = "";
        int suffixCount = 0;
        // Tries the element type name, then "_1", "_2", ... until it finds a free name, an empty
        // table, an equal table, or the table itself.
        for (;;)
        {
            String lookElemType = fixup._elemType + suffix;

            String structPath = calcDirPath(ELEM_CODE_REF , lookElemType);

            StructNode sn = _runtime.findStruct(_project, structPath);
            // No struct has this name yet, so the temporary table simply takes it.
            if (sn == null)
            {
                // Nothing found - just rename this one
                IFile oldFile = fixup._tableStructNode;
                StructNode tableStructNode = (StructNode)_runtime
                        .findMainNode(fixup._tableStructNode);

                // Nothing else there - use the name
                tableStructNode.setName(lookElemType);
                tableStructNode.modified(0);

                // Update all the same
                for (CodeTableFixup fixupLook : _codeTableFixupList)
                {
                    // Every fixup pointing at the same original file is sent to the renamed
                    // struct.
                    if (fixupLook._tableStructNode.equals(oldFile))
                        fixupLook._replaceStructNode = tableStructNode.getResource();
                }

                // Replace the original table
                fixup._tableStructNode = tableStructNode.getResource();

                if (_log.isDebugEnabled())
                {
                    _log.debug("fixupMatchingTable: renaming to: " + lookElemType
                            + " fixup (after): " + fixup);
                }
                break;
            }

            // If it's the same table - then we don't have to do anything
            if (sn.getResource().equals(fixup._tableStructNode))
            {
                break;
            }

            ElemNode snRoot = sn.getRootElem();
            // If it's empty then we can track it
            if (snRoot.getChildCount() == 0)
            {
                if (_log.isDebugEnabled())
                    _log.debug("fixupMatchingTable: copying: " + fixup + " to: "
                            + sn);

                // Copy in all the elements
                StructNode tableStructNode = (StructNode)_runtime
                        .findMainNode(fixup._tableStructNode);
                ElemNode tableStructRoot = tableStructNode.getRootElem();

                // Copy in the values
                int len = tableStructRoot.getChildCount();
                for (int i = 0; i < len; i++)
                {
                    ElemNode value = (ElemNode)tableStructRoot.getChildAt(i);
                    // Deep copy of each value; the new node is attached to the target struct's
                    // root and told which struct owns it.
                    ElemNode newNode = (ElemNode)value.cloneNode(1);
                    newNode.nodeInsert(snRoot, null, -1);
                    newNode.setStructNode(sn);
                }
                sn.modified(0);

                // Update all the same
                for (CodeTableFixup fixupLook : _codeTableFixupList)
                {
                    if (fixupLook._tableStructNode.equals(tableStructNode.getResource()))
                        fixupLook._replaceStructNode = sn.getResource();
                    // Ignore the overrides here, the matching has to happen
                    // outside the code table they are overriding
                }

                // Get rid of the original table
                tableStructNode.nodeDelete();
                // The original table is deleted and the referencing element is relinked through
                // _replaceStructNode.
                break;
            }

            // See if the tables are the same
            StructNode tableStructNode = (StructNode)_runtime
                    .findMainNode(fixup._tableStructNode);
            // The table was deleted by an earlier fixup; if a replacement was recorded there is
            // nothing more to do.
            if (tableStructNode == null)
            {
                // We already replaced this one elsewhere
                if (fixup._replaceStructNode != null)
                {
                    break;
                }
            }

            // Equal tables are merged: all fixups on the duplicate point to the existing struct
            // and the duplicate is deleted.
            if (compareCodeTables(sn, tableStructNode))
            {
                if (!tableStructNode.isDeleted())
                {
                    if (_log.isDebugEnabled())
                        _log.debug("fixupMatchingTable: removing: " + fixup);

                    // This will change the resource associated with the
                    // original
                    // file
                    for (CodeTableFixup fixupLook : _codeTableFixupList)
                    {
                        if (fixupLook._tableStructNode.equals(
                                tableStructNode.getResource()))
                        {
                            fixupLook._replaceStructNode = sn.getResource();
                        }
                    }

                    tableStructNode.nodeDelete();
                }
                // All done - we found a match
                break;
            }

            // Still differents - iterate, this will either be new, or have a
            // difference
            // that does not match.
            suffix = "_" + ++suffixCount;
        }
    }

    /**
     * Compare two code tables to see if they are the "same". They are the same
     * if they have the same values in the same order. The user name may be
     * different. Don't compare the element type as that occasionally may be a
     * different name.
     */
    protected boolean compareCodeTables(StructNode table1, StructNode table2)
    {
        // Tables match when they have the same value names and descriptions in the same order;
        // user name and element type are ignored.
        if (table1 == table2)
            return true;
        ElemNode root1 = table1.getRootElem();
        ElemNode root2 = table2.getRootElem();

        // Two rootless tables count as equal; one rootless table never matches a table with a
        // root.
        if (root1 == null && root2 == null)
            return true;

        if (root1 == null || root2 == null)
            return false;

        if (root1.getChildCount() != root2.getChildCount())
        {
            return false;
        }

        int len = root1.getChildCount();
        for (int i = 0; i < len; i++)
        {
            ElemNode child1 = (ElemNode)root1.getChildAt(i);
            ElemNode child2 = (ElemNode)root2.getChildAt(i);

            if (!child1.getName().equals(child2.getName())
                    || !StringUtils.equals(child1.getDescription(), child2
                            .getDescription()))
                return false;

        }
        return true;
    }

    protected StructNode getCodeTableStruct(String tableName)
    {
        return _runtime.findStruct(_project, calcDirPath(ELEM_CODE_REF, 
                getCodeTableName(tableName)));
    }

    protected void addTableToCurrentStruct(CodeTable table)
    {
        if (_log.isDebugEnabled())
            _log.debug("local table: " + table);

        int len = table._rows.size();
        for (int i = 0; i < len; i++)
        {
            TableRow tr = table._rows.get(i);
            if (_log.isDebugEnabled())
                _log.debug("adding: " + tr);
            getCurrentStructReader().addCodeValue(tr._id, tr._desc);
        }
    }

    protected String getCodeTableName(String name)
    {
        // A null name gives a null table name; otherwise the temporary prefix is added, which
        // endDocument uses to find unused tables.
        if (name == null)
            return null;
        return CODE_TABLE_PREFIX + name;
    }

    protected String getCodeTableElemType(ElemNode elemNode)
    {
        return elemNode.getName();
    }

    protected boolean isPartOfTable(String localname)
    {
        if (localname.equals(TABLE) || localname.equals(COLUMN) || localname.equals(ROW))
            return true;
        return false;
    }

    protected boolean isImportCodes()
    {
        return false;
    }

    protected boolean isImportCodesIntoDir()
    {
        return false;
    }

    protected void handleTableStart(String localname, Attributes attributes)
            throws SAXException
    {
        if (localname.equals(CODELIST) && isImportCodes())
        {
            String codesValue = attributes.getValue(CODES);

            // If there is a most recent table, then there was a local
            // override, use that instead
            if (_mostRecentTable != null && !isImportCodesIntoDir())
            {
                addTableToCurrentStruct(_mostRecentTable);
                
                // Get rid of the shared element
                StructNode codeStruct = getCodeTableStruct(_mostRecentTable._name);
                codeStruct.nodeDelete();
            }
            
            else if (isImportCodesIntoDir())
            {
                if (_log.isDebugEnabled())
                    _log.debug("handleTableStart: " + localname
                            + XmlUtils.attrsToString(attributes));

                // For a code list that's not local, add it as a shared element if it has
                // not already been added
                // Otherwise add it as a link to a shared element if it
                // has not been converted to binary
                
                ElemNode currentStructElem = getCurrentStructElem();
                ElemNode elemNode = getElemToUse(currentStructElem);

                // If there was a most recent table, strip the last underscore suffix
                if (_mostRecentTable != null)
                {
                    // A local table's code list name has an underscore suffix, removed to find the
                    // shared table; a name without '_' makes lastIndexOf return -1 and substring
                    // throw.
                    int lastUnderscore = codesValue.lastIndexOf("_");
                    codesValue = codesValue.substring(0, lastUnderscore);
                }
                
                StructNode codeStruct = getCodeTableStruct(codesValue);
                if (codeStruct != null)
                {
                    // Shared table - use this instead
                    if (_importDict) {
                        elemNode.setInheritsFromCopyRule(24);
                    }
                    // Not configured to do this - don't link to the code table
                    else {
                        elemNode.setInheritsFromCopyRule(0);                        
                    }

                    elemNode.setGroupType(0);
                    CodeTableFixup fixup = new CodeTableFixup();

                    // The local override struct is only recorded here; applyFixupOverride trims
                    // the element's values and deletes that struct after all fixups run.
                    if (_mostRecentTable != null)
                    {
                        // A local override. Note that we do not generate the code table
                        // struct node for this yet, we wait for the end of the process to do
                        // all that.
                        StructNode localCodeStruct = getCodeTableStruct(_mostRecentTable._name);

                        // Record the information for later processing
                        fixup._overrideStructNode = localCodeStruct.getResource();
                        fixup._overrideReferencingElem = currentStructElem;
                    }

                    fixup._tableStructNode = codeStruct.getResource();
                    fixup._elemType = getCodeTableElemType(elemNode);
                    fixup._gxmlName = attributes.getValue(CODES);

                    // The dummy element to fix up
                    fixup._referencingElem = elemNode;
                    codeStruct.modified(0);
                    if (_log.isDebugEnabled())
                    {
                        _log.debug("handleTableStart - global table adding Fixup: "
                                + fixup);
                    }

                    _codeTableFixupList.add(fixup);
                }
            }
        }
        else if (localname.equals(TABLES))
        {
            _inTable = true;
        }
        else if (localname.equals(COLUMN))
        {
            _tableRowName = attributes.getValue("Name");
            _charBuffer.setLength(0);
        }
        else if (localname.equals(ROW))
        {
            _tableRow = new TableRow();
        }
        else if (localname.equals(TABLE) && attributes.getValue("Type").equals(CODELIST_CODES))
        {
            // Starting a new code table for a local table - get the element we
            // are using
            // to pick up the node

            _currentTable = new CodeTable();
            _currentTable._name = attributes.getValue(ID);

            if (_log.isDebugEnabled())
                _log.debug("reading code table: " + _currentTable);

            _currentTable._rows = new ArrayList();
            _tableMap.put(_currentTable._name, _currentTable);
        }
    }

    protected void handleTableEnd(String localname) throws SAXException
    {
        // Table row end
        if (localname.equals(ROW))
        {
            if (_currentTable == null)
                return;
            
            if (_logDetail.isDebugEnabled())
                _logDetail.debug("table row: " + _tableRow);

            // Rows with Excluded set to "1" are dropped from the table.
            if (_tableRow._excluded != null && _tableRow._excluded.equals("1"))
            {
                // Ignore this code value - it's not good
            }
            else
                _currentTable._rows.add(_tableRow);
        }
        // Table col end
        else if (localname.equals(COLUMN))
        {
            if (_currentTable == null)
                return;

            // Set the accumulated text - on the info for last row entered
            String text = null;
            if (_charBuffer.length() > 0)
            {
                text = _charBuffer.toString();
                // Trim white space
                text = text.trim();
            }

            // Reset for the next element
            _charBuffer.setLength(0);

            // Column text goes to the row field named by the column's Name attribute; other names
            // are ignored.
            if (_tableRowName.equals("ID"))
            {
                _tableRow._id = text;
            }
            else if (_tableRowName.equals("Name"))
            {
                _tableRow._desc = text;
            }
            else if (_tableRowName.equals("Excluded"))
            {
                _tableRow._excluded = text;
            }

            if (_logDetail.isDebugEnabled())
                _logDetail.debug("table col: " + _tableRowName + " text: " + text);

        }
        // Table end
        else if (localname.equals(TABLE))
        {            
            if (_currentTable == null)
                return;
            
            // If the element we are attached to is closed already, then
            // there is no code table - it is excluded
            ElemNode currentElem = getCurrentStructElem();

            // If the code table is for a non-excluded element and is not in the
            // Tables (global) section, then it is a local table
            if (currentElem != null && 
                ((!currentElem.isExcluded() && !_inTable)))
            {
                _mostRecentTable = _currentTable;
            }
            
            if (isImportCodesIntoDir())
            {
                // A table already present under this name is not created again; clearing
                // _currentTable makes the next column and row ends return early.
                if (getCodeTableStruct(_currentTable._name) != null)
                {
                    // No need for this, it is present
                    if (_log.isDebugEnabled())
                    {
                        _log.debug("code table already present for: " + _currentTable._name);
                    }
                    _currentTable = null;
                    return;
                }
                
                // Get a struct for the table and stick up the combinatino or the 
                // name (either ID or codes) and the code value and name
                
                StructNode sn = _editorApi.createStruct(_project, calcDirPath(ELEM_CODE_REF,
                        getCodeTableName(_currentTable._name)));
                
                // Recorded so endDocument can delete it if it is never renamed or merged.
                _codeStructList.add(sn.getResource());
                StructReader reader = new StructReader(sn, sn.getProjectNode(), sn
                        .getRuntime());

                reader.startDocument();
                
                if (_log.isDebugEnabled())
                {
                    _log.debug("adding code table for: " + _currentTable._name);
                }
                // Builds the struct as Codes with one child per row, named by the row ID, element
                // type 5, with the row name as description.
                reader.startElement("", CODES, "", null);
                ElemNode elemNode = (ElemNode)reader.getCurrentNode();
                elemNode.setGroupType(0);

                int len = _currentTable._rows.size();
                for (int i = 0; i < len; i++)
                {
                    TableRow tr = _currentTable._rows.get(i);
                    
                    if (_log.isDebugEnabled())
                        _log.debug("adding: " + tr);
                    reader.startElement("", tr._id, "", null);
                    elemNode = (ElemNode)reader.getCurrentNode();
                    elemNode.setElemType(ElemNode.ELEM_VALUE);
                    elemNode.setDescription(tr._desc);
                    reader.endElement("", tr._id, "");
                }
                
                reader.endElement("", CODES, "");
                reader.endDocument();
                sn.modified(0);
            }
        }
        else if (localname.equals(CODELIST))
        {
            // This is either not present or irrelevant
            _mostRecentTable = null;
        }
        else if (localname.equals(TABLES))
        {
            _inTable = false;
        }
    }

    protected int parseNumber(String text, String what) throws SAXException
    {
        try
        {
            // Do not use Integer.decode here, it will make numbers with a zero
            // be treated as octal
            // Numbers in scientific format are parsed as floats
            if (text.indexOf("E") >= 0) {
                return (int)Float.parseFloat(text);
            }
            else {
                return Integer.parseInt(text);
            }
        }
        catch (NumberFormatException e)
        {
            throw new SAXException(Messages.GxmlBaseStructReader_CannotParse + what
                    + ": '" + text + "'");
        }
    }

    protected void setDataType(ElemNode elemNode, String text, String elemName, int nodeType) throws SAXException
    {
        int maxSize = elemNode.getMaxSize();
        // This is a reference comparison, so only the literal empty string is skipped; other empty
        // strings fall through and match no type.
        if (text != null && text != "")
        {
            // Convert the gXML data types to Transformation
            text = text.toUpperCase();
            
            boolean x12 = false;
            boolean xdata100 = false;
            boolean edifact = false;
            if (_repNode instanceof EdiRepNode) {
                EdiRepNode ediRep = (EdiRepNode)_repNode;
                edifact = ediRep.getEdiType() == EdiRepNode.EDI_EDIFACT;
                x12 = ediRep.getEdiType() == EdiRepNode.EDI_X12;
                xdata100 = ediRep.getEdiXmlType() == EdiRepNode.EDI_XDATA_100;
            }
                
            if (text.equals("AN"))
            {
                // Transfer this over to character
                // Special cases on two major data elements where the user would
                // normally want the date treated as a date
                if (edifact && StringUtils.equals(elemNode.getEdiElemRef(), "2380")) {
                    elemNode.setDataType(Types.DATE_TIME);
                }
                // Add in DateRange for Extract
                else if (x12 && StringUtils.equals(elemNode.getEdiElemRef(), "1251")) {
                    // Add all the elements that it may break out to
                    Attributes attrs = getDictAttributes(nodeType);
                    
                    _structReader.startElement("", "Date", "", attrs);
                    ElemNode localElemNode = (ElemNode)_structReader.getCurrentNode();
                    localElemNode.setDataType(Types.DATE_TIME);
                    _structReader.endElement("", "Date", "");

                    _structReader.startElement("", "EndDate", "", attrs);
                    localElemNode = (ElemNode)_structReader.getCurrentNode();
                    localElemNode.setDataType(Types.DATE_TIME);                        
                    _structReader.endElement("", "EndDate", "");

                    _structReader.startElement("", "String", "", attrs);
                    localElemNode = (ElemNode)_structReader.getCurrentNode();
                    localElemNode.setDataType(Types.STRING);
                    _structReader.endElement("", "String", "");

                }
                else {
                    elemNode.setDataType(Types.STRING);
                }
            }
            else if (text.equals("FS"))
            {
                elemNode.setDataType(Types.STRING);
            }
            else if (text.equals("R") || (_dataTypeRisN && text.equals("N")))
            {
                elemNode.setDataType(Types.DECIMAL);
            }
            else if (text.equals("ID"))
            {
                elemNode.setDataType(Types.STRING);
            }
            else if (text.equals("DT"))
            {
                elemNode.setDataType(Types.DATE);
                // This is a date, what format are they using, if they are using
                // the dates in an EDI context
                if (x12) {
                    // Both ISA09 names and its dictionary form get format 302; all other X12 dates
                    // get 301.
                    if (elemName.equals("ISA09")
                            // Extract
                            || elemName.equals("EI08")
                            // Dict
                            || elemName.equals("Element-I08")) {
                        elemNode.setDataFormat(ElemNode.DF_DATE_YYMMDD);
                    }
                    else if (xdata100 || x12) {
                        elemNode.setDataFormat(ElemNode.DF_DATE_CCYYMMDD);
                    }
                }
            }
            else if (text.equals("TM"))
            {
                elemNode.setDataType(Types.TIME);
                // This is a time, what format are they using, if they are using
                // the times in an EDI context
                if (x12 || xdata100) {
                    elemNode.setDataFormat(ElemNode.DF_TIME_HHMMSSDD);
                }
            }
            else if (text.equals("B"))
            {
                elemNode.setDataType(Types.BINARY);
            }
            else if (!_dataTypeRisN && text.startsWith("N"))
            {
                // Number with decimals specified

                // If a number has no decimal specified, then the integer type
                // is computed from the size.
                int dec = 0;
                if (text.length() > 1)
                    dec = parseNumber(text.substring(1), Messages.GxmlBaseStructReader_numberDecPlaces);
                if (dec == 0)
                {
                    elemNode.setDataType(Types.decimalDigitsToIntType(maxSize));
                }
                else
                {
                    // This is a number with decimal places
                    elemNode.setDataType(Types.DECIMAL);
                    elemNode.setDecimalPositions(dec);
                }
            }
        }
    }

    protected void setLoopCount(ElemNode elemNode, String currentCondition,
            String userCondition, String maxUse, String minUse) throws SAXException
    {
        if (_log.isDebugEnabled())
            _log.debug("setLoopCount: cond: " + currentCondition
                    + Messages.GxmlBaseStructReader_144 + maxUse + " minUse: " + minUse);

        // User cond takes precedence over anything else
        if (userCondition != null && userCondition.equals("1"))
        {
            currentCondition = userCondition;
        }

        // TODO - We set this based on the condition, but this should actually
        // be based on the requirement for the userCondition
        if (currentCondition != null)
        {
            if (currentCondition.equals("1"))
            {
                elemNode.setOccurMinTimes(1);
            }
            else
            {
                elemNode.setOccurMinTimes(0);
            }
        }

        else
        {
            elemNode.setOccurMinTimes(0);
            elemNode.setOccurMaxTimes(1);
        }

        // ">1" means unbounded
        if (maxUse != null)
        {
            // Both the raw and the escaped form of ">1" mean unbounded (-1).
            if (maxUse.equals(">1") || maxUse.equals("&gt;1"))
                elemNode.setOccurMaxTimes(-1);
            else
                elemNode.setOccurMaxTimes(parseNumber(maxUse, "loop count"));
        }

        if (minUse != null)
        {
            // An explicit minUse replaces whatever minimum the condition set.
            elemNode.setOccurMinTimes(parseNumber(minUse, "min use"));
        }

        // Different users of the same GXML can change this, do not compare
        // otherwise that node will never be used.
        elemNode.setOtherCompareJunk(userCondition);
    }

    protected void setStartPosition(ElemNode elemNode, String text) throws SAXException
    {
        if (text == null)
            return;
        // TODO handle positional
        Util.impossible("GXML positional is not completely implemented");
    }

    protected void setEndPosition(ElemNode elemNode, String text) throws SAXException
    {
        if (text == null)
            return;
        // TODO handle positional
        Util.impossible("GXML positional is not completely implemented");
    }

    protected void setMinSize(ElemNode elemNode, String text) throws SAXException
    {
        if (text == null)
            return;

        elemNode.setMinSize(parseNumber(text, "min size"));
    }

    protected void setMaxSize(ElemNode elemNode, String text) throws SAXException
    {
        if (text == null)
            return;

        elemNode.setMaxSize(parseNumber(text, "max size"));
    }

    protected void setVisible(ElemNode elemNode, String text) throws SAXException
    {
        if (text == null)
            return;

        if (!isVisible(text))
        {
            elemNode.setVisible(false);
        }
    }

    protected boolean isVisible(String text) throws SAXException
    {
        if (text == null)
            return true;

        // Only "false" or "no", in any case, hide an element; setVisible never sets visible to
        // true.
        if (text.equalsIgnoreCase("false") || text.equalsIgnoreCase("no"))
        {
            return false;
        }

        return true;
    }

    protected void setGroupType(ElemNode elemNode, String text) throws SAXException
    {
        if (text == null)
            return;

        // Each check is independent; a text matching none leaves the group type unchanged.
        if (text.equalsIgnoreCase(ElemNode.GROUP_NSEQUENCE))
        {
            elemNode.setGroupType(1);
        }
        if (text.equalsIgnoreCase(ElemNode.GROUP_NCHOICE))
        {
            elemNode.setGroupType(2);
        }
        if (text.equalsIgnoreCase(ElemNode.GROUP_NALL))
        {
            elemNode.setGroupType(3);
        }
    }

    protected void setExcluded(ElemNode elemNode, String text) throws SAXException
    {
        if (text == null)
            return;

        // Only "1" excludes; any other value leaves the flag as it was.
        if (text.equalsIgnoreCase("1"))
        {
            elemNode.setExcluded(true);
        }
    }
}
