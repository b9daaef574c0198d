/*
 * Reads an NCPDP guideline document as a SAX handler and drives a StructReader that builds struct
 * elements and dictionary entries from it. The root element is pushed first and goes through
 * handleRoot, which checks the root name, DocumentType and Version and then calls init to set the
 * dictionary folder and start the struct reader. Elements with a tag from isDictElem, sitting
 * below a Transmission element at stack index 3 and inside the children container, are opened with
 * startStructElement and closed with endStructElement. Notes/.../Note elements set text on the
 * current element. Per-element values live in the _current fields and _elementStack, so
 * correctness depends on the SAX call order. endDocument saves the structs created in the
 * dictionary and then ends the struct reader.
 */
package com.valtano.transform.rep.ncpdp;

import com.valtano.base.LoggerSupport;
import com.valtano.base.TreeReader;
import com.valtano.transform.rep.GxmlBaseStructReader;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.transform.struct.StructReader;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import org.eclipse.core.resources.IContainer;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class GxmlNcpdpStructReader extends GxmlBaseStructReader implements ContentHandler
{
    private static final Log       _log =
        LoggerSupport.makeLogger();
    private static final Log _logDetail =
        LoggerSupport.makeLogger("com.valtano.transform.delimited.GxmlNcpdpStructReader.detail");

    public static final String        VERSION = "Version";
    protected static final String TRANSMISSION = "Transmission";
    protected static final String TRANSACTION = "Transaction";
    protected static final String FIELD = "Field";
    protected static final String QUALIFIEDGROUP = "QualifiedGroup";
    protected static final String QUALIFIEDFIELD = "QualifiedField";
    protected static final String COUNTGROUP = "CountGroup";
    protected static final String COUNTFIELD = "CountField";
    protected static final String REPEATSET = "RepeatSet";
    protected static final String COUNTERGROUP = "CounterGroup";
    protected static final String ITERATIONFIELD = "IterationField";
    protected static final String DOCUMENTPROPERTIES = "DocumentProperties";
    protected static final String DICTIONARY = "Dictionary";
    protected static final String CHILDREN = "Children";
    protected static final String CHILDNODES = "ChildNodes";
    protected static final String COMPOSITE = "Composite";
    protected static final String TYPE = "Type";
    protected static final String AREA = "Area";
    protected static final String COUNT = "Count";
    protected static final String GROUP = "Group";
    protected static final String STDREQ = "StdRequirement";
    protected static final String STDVERSION = "StdVersion";
    protected static final String DESCRIPTION = "Description";
    protected static final String SEMANTICS = "Semantics";
    protected static final String SYNTAX = "Syntax";
    protected static final String COMMENT = "Comment";
    protected static final String LANGUAGE = "Language";
    protected static final String VALUE = "Value";

    public static final String    NCPDP = "NCPDP";

    /**
     * Node type codes returned by getEdiElemType, where 0 means an unrecognised tag;
     * getLevelToBreak, fixRootElemName and calcDirPath switch on them.
     */
    protected static final int    NT_TRANSMISSION = 10;
    protected static final int    NT_TRANSACTION = 11;
    protected static final int    NT_SEGMENT = 12;
    protected static final int    NT_QUALIFIED_GROUP = 13;
    protected static final int    NT_COUNT_GROUP = 14;
    protected static final int    NT_COUNTER_GROUP = 15;
    protected static final int    NT_REPEAT_SET = 16;
    protected static final int    NT_FIELD = 17;
    protected static final int    NT_ITERATION_FIELD = 18;

    /**
     * Level and directory names, used as the _readerOsdtLevel attribute value and as the folder
     * part of calcDirPath.
     */
    protected static final String ST_TRANSMISSION = "Transmissions";

    protected static final String ST_SEGMENT = "Segments";

    protected static final String ST_GROUPS = "Groups";

    protected static final String ST_FIELD = "Fields";

    /**
     * These default to ChildNodes and StdRequirement. init, which only accepts version 1.0.0,
     * switches them to Children and Requirement before any element deeper than the root is read.
     */
    protected String   _childConst = CHILDNODES;
    protected String   _reqConst = STDREQ;

    // The current element being constructed
    protected ElemNode _currentStructElem;

    /**
     * Values taken from the element most recently started. _currentId and _currentName are reset
     * on every startElement, while _currentSequence and _currentCondition change only for struct
     * element references.
     */
    protected String _currentEdiVersion;
    protected String _currentId;
    protected String _currentCodeId;
    protected String _currentName;
    protected String _currentArea;
    protected String _currentSequence;
    protected String _currentCodeName;
    protected String _currentCodeValue;
    protected String _currentNoteType;
    protected String _currentNoteValue;
    protected String _currentCondition;

    protected NcpdpRepNode _ncpdpRepNode;

    // Name of the temporary dictionary
    protected String _tempDictRoot;

    protected static final String UNKNOWN_EDI_TYPE = "TEMP_UNKNOWN";

    // The specification version that this is for
    protected String _specVersion;

    protected Locator _locator;

    /**
     * Turns on dictionary creation in the struct reader and sets _importDict, so endDocument saves
     * the structs created in the dictionary.
     */
    public GxmlNcpdpStructReader(StructNode structNode,
        NcpdpRepNode ncpdpRepNode, StructReader runtimeReader)
    {
        super(structNode, ncpdpRepNode, runtimeReader);

        _ncpdpRepNode = ncpdpRepNode;

        // Create unique entries in the dictionary as structures are created
        _structReader.setCreateDictionary(true);
        _importDict = true;
    }

    public String getSpecVersion()
    {
        return _specVersion;
    }

    protected boolean isImportCodes()
    {
        return true;
    }

    protected boolean isImportCodesIntoDir()
    {
        return true;
    }

    /**
     * Drops one leading "F", the prefix fixRootElemName gives field root names; for example "F442"
     * gives "442", and a name without the prefix is returned as is.
     */
    protected String getCodeTableElemType(ElemNode elemNode)
    {
        // Get rid of extra character
        if (elemNode.getName().startsWith("F")) {
            return (elemNode.getName().substring(1));
        }
        return elemNode.getName();
    }


    /**
     * Runs once from handleRoot, after _specVersion has been checked for null, and must finish
     * before any struct element is passed to the reader, since it calls startDocument.
     */
    protected void init() throws SAXException
    {
        _log.debug("SpecVersion: " + _specVersion);

        // Any version other than "1.0.0" stops the parse with a SAXException.
        if (_specVersion.equals("1.0.0")) {
            _reqConst = "Requirement";
            _childConst = CHILDREN;
        }
        else {
            throw new SAXException(Messages.GxmlEdiStructReader_OnlyVersion100 +
                    _specVersion);
        }

        // The root directory for the dictionary is where the structs go
        // by default, however, if a subdirectory has been set for them
        // we stick them there.
        String dictRoot = _ncpdpRepNode.getDictRoot();
        // Dictionary structs go in the project's struct root, or in a folder named by getDictRoot
        // that is created under that root.
        IContainer root = _editorApi.getStructRoot(_project);
        IContainer dir = root;
        if (dictRoot != null) {
            dir = _editorApi.createFolder(root, dictRoot);
        }
        _structReader.setDictionaryRoot(dir);
        _structReader.startDocument();
    }

    /**
     * The root must be Guideline or gXML, and a gXML root must also carry DocumentType NCPDP. Both
     * forms need a Version attribute, which becomes _specVersion before init runs.
     */
    protected void handleRoot(String localname, Attributes attributes)
        throws SAXException
    {
        if (!localname.equals("Guideline") && !localname.equals("gXML")) {
            throw new SAXException(Messages.GxmlEdiStructReader_UnexpectedRootElem +
                localname);
        }

        if (localname.equals("gXML")) {
            String docType = attributes.getValue("DocumentType");
            if (!docType.equals(NCPDP)) {
                throw new SAXException(Messages.GxmlEdiStructReader_Only +
                    NCPDP + " " + "DocumentType" +
                    Messages.GxmlEdiStructReader_supportedGot +
                    docType);
            }
        }
        _specVersion = attributes.getValue("Version");
        if (_specVersion == null) {
            throw new SAXException(Messages.GxmlEdiStructReader_DidNotFind +
                VERSION + Messages.GxmlEdiStructReader_attributeOf +
                localname +
                Messages.GxmlEdiStructReader_element);
        }

        init();
    }

    protected StructReader getCurrentStructReader()
    {
        return _structReader;
    }

    protected ElemNode getCurrentStructElem()
    {
        // Cast of the struct reader's current node; this can be null before any element has been
        // opened, which setRefName checks for.
        return (ElemNode)_structReader.getCurrentNode();
    }


    /**
     * Field, QualifiedField and CountField all map to NT_FIELD. Every other tag not listed, such
     * as "Notes", returns 0.
     */
    protected int getEdiElemType(String ediNodeType)
    {
        if (ediNodeType.equals(TRANSMISSION)) {
            return NT_TRANSMISSION;
        }
        if (ediNodeType.equals(TRANSACTION)) {
            return NT_TRANSACTION;
        }
        if (ediNodeType.equals("Segment")) {
            return NT_SEGMENT;
        }
        if (ediNodeType.equals(QUALIFIEDGROUP)) {
            return NT_QUALIFIED_GROUP;
        }
        if (ediNodeType.equals(COUNTGROUP)) {
            return NT_COUNT_GROUP;
        }
        if (ediNodeType.equals(COUNTERGROUP)) {
            return NT_COUNTER_GROUP;
        }
        if (ediNodeType.equals(REPEATSET)) {
            return NT_REPEAT_SET;
        }
        if (ediNodeType.equals(ITERATIONFIELD)) {
            return NT_ITERATION_FIELD;
        }
        if (ediNodeType.equals(FIELD) ||
            ediNodeType.equals(QUALIFIEDFIELD) ||
            ediNodeType.equals(COUNTFIELD)) {
            return NT_FIELD;
        }
        return 0;
    }

    /**
     * Builds the relative path of a dictionary struct. For example, with dictRoot "dict", NT_FIELD
     * and id "442" the path is "dict/Fields/442", or "Fields/442" when no dictRoot is set. Type 8
     * also maps to Fields, and types with no case reach Util.impossible.
     */
    protected String calcDirPath(int ediNodeType, String id)
    {
        String structDirName = null;
        switch (ediNodeType) {
        case 8:
        case NT_FIELD: {
            structDirName = ST_FIELD;
            break;
        }
        case NT_TRANSMISSION: {
            structDirName = ST_TRANSMISSION;
            break;
        }
        case NT_SEGMENT: {
            structDirName = ST_SEGMENT;
            break;
        }
        default: {
            Util.impossible("Invalid ediElemtype: " + ediNodeType);
        }
        }

        StringBuffer path = new StringBuffer();
        String dictRoot = _ncpdpRepNode.getDictRoot();
        if (dictRoot != null) {
            path.append(dictRoot).append("/");
        }

        path.append(structDirName).append("/").append(id);
        return (path.toString());
    }

    /**
     * The reference name is the id unchanged, so a struct element is named by its ID, or IDREF,
     * attribute value.
     */
    protected String setRefName(int ediNodeType, String id, String sequence)
    {
        ElemNode parentElem = getCurrentStructElem();
        ElemNode parentToUse = null;
        if (parentElem != null) {
            parentToUse = getElemToUse(parentElem);

            @SuppressWarnings("unused")
            String name = parentToUse.getName();
            @SuppressWarnings("unused")
            int type = parentToUse.getEdiElemType();
        }

        return id;
    }

    /**
     * Gives the _readerOsdtLevel value. Transaction shares the Segments level, the four group
     * kinds share Groups, and iteration and plain fields share Fields; an unknown type such as 0
     * reaches Util.impossible and then returns null.
     */
    protected String getLevelToBreak(int ediElemType)
    {
        switch (ediElemType) {
        case NT_TRANSMISSION:
            return ST_TRANSMISSION;
        case NT_TRANSACTION:
        case NT_SEGMENT:
            return ST_SEGMENT;
        case NT_QUALIFIED_GROUP:
        case NT_COUNT_GROUP:
        case NT_COUNTER_GROUP:
        case NT_REPEAT_SET:
            return ST_GROUPS;
        case NT_ITERATION_FIELD:
        case NT_FIELD:
            return ST_FIELD;
        }
        Util.impossible("Invalid level: " + ediElemType);
        return null;
    }

    /**
     * Prefixes the root element name by kind. For example, id "AM01" gives "SAM01" for a segment,
     * "GAM01" for any group kind and "FAM01" for a field, while transmissions and transactions
     * keep the bare id.
     */
    protected String fixRootElemName(String baseId, int ediElemType)
    {
        switch (ediElemType) {
        case NT_TRANSMISSION:
        case NT_TRANSACTION:
            return baseId;
        case NT_SEGMENT:
            return "S" + baseId;
        case NT_QUALIFIED_GROUP:
        case NT_COUNT_GROUP:
        case NT_COUNTER_GROUP:
        case NT_REPEAT_SET:
            return "G" + baseId;
        case NT_ITERATION_FIELD:
        case NT_FIELD:
            return "F" + baseId;
        }
        Util.impossible("Invalid level: " + ediElemType);
        return null;
    }

    /**
     * Returns a new AttributesImpl holding only the level attribute. startStructElement casts the
     * result back to AttributesImpl to add more attributes, so an override must keep returning
     * that type.
     */
    protected Attributes getDictAttributes(int nodeType)
    {
        AttributesImpl attrImpl = new AttributesImpl();
        addLevelAttribute(attrImpl, nodeType);
        return (attrImpl);
    }


    protected void addLevelAttribute(AttributesImpl attrImpl, int ediNodeType)
    {
        attrImpl.addAttribute("", // Uri
            "_readerOsdtLevel", // localname
            "_readerOsdtLevel", // Qname
            "", // Type
            getLevelToBreak(ediNodeType));
    }

    /**
     * Opens a struct element in the reader under nodeUsedId. The reader receives synthetic
     * attributes (level, _readerOsdtStruct set to the base id, and the prefixed root name) rather
     * than the document's own attributes. The original attributes are applied afterwards to the
     * node the reader created.
     */
    protected void startStructElement(int ediNodeType,
        String nodeUsedId,
        String baseElementId,
        Attributes attributes)
        throws SAXException
    {
        if (_log.isDebugEnabled()) {
            _log.debug("startStructElem: " + ediNodeType + " " +
                nodeUsedId + " " +
                baseElementId);
        }

        Attributes outAttr = TreeReader.EMPTY_ATTR;

        // Create the attrs to have the level
        AttributesImpl attrImpl = (AttributesImpl)getDictAttributes(ediNodeType);
        attrImpl.addAttribute("", // Uri
            "_readerOsdtStruct", // localname
            "_readerOsdtStruct", // Qname
            "", // Type
            baseElementId);

        attrImpl.addAttribute("", // Uri
            "_readerOsdtRootElem", // localname
            "_readerOsdtRootElem", // Qname
            "", // Type
            fixRootElemName(baseElementId, ediNodeType));

        outAttr = attrImpl;

        _structReader.startElement("", nodeUsedId, "", outAttr);
        // Nothing more to do if this element is being ignored
        if (_structReader.isIgnoring()) {
            return;
        }

        ElemNode elemNode = getCurrentStructElem();
        // The loop count comes from MaxUse, falling back to Count when MaxUse is absent.
        String loopCount = attributes.getValue("MaxUse");
        if (loopCount == null) {
            loopCount = attributes.getValue(COUNT);
        }
        setLoopCount(elemNode,
            _currentCondition,
            attributes.getValue("UsrRequirement"),
            loopCount,
            null);

        // Type, sizes and other common properties go on the node returned by getElemToUse, while
        // description and sequence go on the reader's node itself.
        ElemNode elemToUse = getElemToUse(elemNode);
        elemToUse.setEdiElemType(ediNodeType);

        commonStartElement(elemToUse, ediNodeType, nodeUsedId, attributes);

        String desc = _currentName;
        // When the element inherits from another file, that struct's root element gets the same
        // description, found through the runtime.
        if (elemNode.getInheritsFromFile() != null) {
            StructNode inheritedStruct = (StructNode)_runtime.findMainNode(elemNode.getInheritsFromFile());
            inheritedStruct.getRootElem().setDescription(desc);
        }

        // Description
        elemNode.setDescription(desc);
        elemNode.setSequenceId(_currentSequence);
    }

    /**
     * Closes the element opened by startStructElement. Its name is first checked against the
     * invalid-character rules, or repaired when the rep node asks for that, and then stored as
     * both node name and xpath name.
     */
    protected void endStructElement() throws SAXException
    {
        if (_logDetail.isDebugEnabled()) {
            _logDetail.debug("endStructElement");
        }

        String elemName = null;

        // While ignoring, elemName stays null, but endElement is still called so the reader sees
        // an end for every start it received.
        if (!_structReader.isIgnoring()) {
            if (elemName == null) {
                elemName = _structReader.getCurrentNode().getName();
            }

            ElemNode elemNode = (ElemNode)_structReader.getCurrentNode();

            // Need to fix up the name now
            if (_ncpdpRepNode.isFixInvalidCharacters()) {
                elemName =
                    elemNode.checkAndFixNameChars(elemName);
            }
            else {
                elemNode.checkNameChars(elemName);
            }

            elemNode.setNameNoCheck(elemName);
            StructReader.setXpathNameFor(elemNode, elemName);
        }
        _structReader.endElement("", elemName, "");
    }


    /**
     * The first non-null StdVersion is kept, and later Transmission elements cannot change it.
     */
    protected void setStdVersion(String version) throws SAXException
    {
        if (version == null) {
            return;
        }
        if (_currentEdiVersion == null) {
            _currentEdiVersion = version;
            _log.debug("Edi version: " + _currentEdiVersion);
        }
    }

    //////////////////////////////////////////////////////////////////////

    public void setDocumentLocator(Locator loc)
    {
        _locator = loc;
    }

    /**
     * Pushes the tag before doing anything else, so stackSize counts the current element and a
     * size of 1 marks the root.
     */
    public void startElement(String namespace,
        String localname,
        String type,
        Attributes attributes) throws SAXException
    {
        if (_logDetail.isDebugEnabled()) {
            _logDetail.debug("startElement: " + localname);
        }
        _elementStack.push(localname);

        int stackSize = _elementStack.size();

        if (stackSize == 1) {
            handleRoot(localname, attributes);
        }

        // The element id is taken from ID, or from IDREF when ID is absent.
        _currentId = attributes.getValue("ID");
        if (_currentId == null) {
            _currentId = attributes.getValue("IDREF");
        }

        if (_log.isDebugEnabled()) {
            _log.debug("CurrentId: " + _currentId);
        }

        int ediNodeType = getEdiElemType(localname);

        _currentName = attributes.getValue("Name");

        // A Transmission's id and name get its Type appended. For example, ID "B1" with Type
        // "Request" gives id "B1-Request", and Name "Billing" gives "Billing Request".
        if (localname.equals(TRANSMISSION)) {
            setStdVersion(attributes.getValue(STDVERSION));
            _currentId += "-" + attributes.getValue("Type");
            _currentName += " " + attributes.getValue("Type");
        }

        // This is the "root" of the sub-tree that represents this structure
        if (isElemRef()) {
            _currentSequence = attributes.getValue("Sequence");
            _currentCondition = attributes.getValue(_reqConst);

            String id = _currentId;
            String refName = setRefName(ediNodeType, id, _currentSequence);

            startStructElement(ediNodeType,
                refName,
                _currentId,
                attributes);
        }

        // Only include the lowest level notes.
        else if (stackSize >= 4 &&
            _elementStack.elementAt(stackSize - 3).equals("Notes") &&
            _elementStack.elementAt(stackSize - 1).equals("Note")) {
            _currentNoteType = attributes.getValue(TYPE);
            _currentNoteValue = attributes.getValue(VALUE);

            // Only Description, Comment and Semantics notes are kept
            if (_currentNoteType != null) {
                ElemNode elemNode = getCurrentStructElem();

                if (_currentNoteType.equalsIgnoreCase(DESCRIPTION)) {
                    elemNode.setText(0,
                        _currentNoteValue);
                }
                else if (_currentNoteType.equalsIgnoreCase(COMMENT)) {
                    elemNode.setText(3,
                        _currentNoteValue);
                }
                else if (_currentNoteType.equalsIgnoreCase(SEMANTICS)) {
                    elemNode.setText(2,
                        _currentNoteValue);
                }

                _currentNoteType = null;
            }
        }

        // Code table handling is skipped for anything inside an element the reader is ignoring.
        if (_structReader.isIgnoring()) {
            return;
        }

        handleTableStart(localname, attributes);
    }

    /**
     * isElemRef is checked before the pop, so it sees the same stack as the matching startElement
     * and closes exactly the elements that were opened.
     */
    public void endElement(String namespace, String localname, String type)
        throws SAXException
    {
        if (isElemRef()) {
            endStructElement();
        }

        handleTableEnd(localname);

        if (_logDetail.isDebugEnabled()) {
            _logDetail.debug("endElement: " + localname);
        }

        _elementStack.pop();
    }

    /**
     * Text is appended to the buffer shared with the base class and is not cleared here.
     */
    public void characters(char[] ch,
        int start,
        int len)
        throws SAXException
    {
        // Accumulate characters
        _charBuffer.append(ch, start, len);
    }

    ///////////////////////////////////////////////////////////////////////////

    public void endDocument() throws SAXException
    {
        // Dictionary structs are saved before the reader and the base class finish the document.
        if (_importDict) {
            _structReader.saveDictCreatedStructs();
        }
        _structReader.endDocument();
        super.endDocument();
    }


    /**
     * Validates the element for import, and recurses into its children only when its edi type is 1
     * through 4; other types validate just themselves.
     */
    protected void validateAll(ElemNode elem)
    {
        _log.debug("VALIDATING ALL elem: " + elem);

        elem.validateForImport();

        int ediType = elem.getEdiElemType();

        if (_log.isDebugEnabled()) {
            _log.debug("validateAll: " + elem);
        }

        switch (ediType) {
        case 1:
        case 2:
        case 3:
        case 4: {
            int len = elem.getChildCount();
            for (int i = 0; i < len; i++) {
                validateAll((ElemNode)elem.getChildAt(i));
            }
            break;
        }
        }
    }


    /**
     * True when the stack is at least 4 deep, its fourth entry from the root is Transmission, the
     * parent is the children container and the current tag is a dictionary element. For example,
     * gXML/A/Children/Transmission is true for the Transmission itself, with stack size 4.
     */
    protected boolean isElemRef()
    {
        int stackSize = _elementStack.size();

        if (_logDetail.isDebugEnabled()) {
            _logDetail.debug("stack size: " + stackSize);
            for (int i = 0; i < stackSize; i++) {
                _logDetail.debug(i + " " + _elementStack.elementAt(i));
            }
        }

        if (stackSize >= 4 && _elementStack.elementAt(3).equals(TRANSMISSION) &&
            _elementStack.elementAt(stackSize - 2).equals(_childConst) &&
            isReadElem((String)_elementStack.elementAt(stackSize - 1))) {
            _logDetail.debug("isElemRef: TRUE");
            return true;
        }

        _logDetail.debug("isElemRef: FALSE");
        return false;
    }

    /**
     * Copies size, data type, visibility and group type from the attributes. Excluded is read only
     * when the rep node's isIgnoreExcluded is set, and Purpose goes to text slot 1.
     */
    protected void commonStartElement(ElemNode elemNode,
        int ediNodeType,
        String localname,
        Attributes attributes) throws SAXException
    {
        setMinSize(elemNode, attributes.getValue("MinSize"));
        setMaxSize(elemNode, attributes.getValue("MaxSize"));
        setDataType(elemNode, attributes.getValue("DataType"), localname,
            ediNodeType);
        setVisible(elemNode, attributes.getValue("Visible"));
        setGroupType(elemNode, attributes.getValue("GroupType"));
        if (_ncpdpRepNode.isIgnoreExcluded()) {
            setExcluded(elemNode, attributes.getValue("Excluded"));
        }

        // Purpose information
        String purpose = attributes.getValue("Purpose");
        if (purpose != null) {
            elemNode.setText(1,
                purpose);
        }
    }

    /**
     * Accepts the same eleven tag names that getEdiElemType maps to a non-zero type.
     */
    protected boolean isDictElem(String localname)
    {
        if (!localname.equals(TRANSMISSION) &&
            !localname.equals("Segment") && !localname.equals(TRANSACTION) &&
            !localname.equals(QUALIFIEDGROUP) && !localname.equals(COUNTGROUP) &&
            !localname.equals(COUNTFIELD) &&
            !localname.equals(COUNTERGROUP) &&
            !localname.equals(ITERATIONFIELD) &&
            !localname.equals(REPEATSET) &&
            !localname.equals(QUALIFIEDFIELD) &&
            !localname.equals(FIELD)) {
            return false;
        }
        return true;
    }

    /**
     * Currently the same test as isDictElem; isElemRef uses this method to choose which tags
     * become struct elements.
     */
    protected boolean isReadElem(String localname)
    {
        if (isDictElem(localname)) {
            return true;
        }
        return false;
    }
}
