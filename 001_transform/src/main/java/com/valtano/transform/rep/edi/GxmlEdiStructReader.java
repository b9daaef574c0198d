/*
 * Builds a structure tree, and optionally dictionary structures, from an EDI guideline in gXML by
 * acting as the SAX content handler and passing selected elements on to a StructReader. The root
 * element triggers handleRoot and init, which accept only spec version 1.0.0 and run
 * GetVersion100, a second parse of the same document by system id that finds the standard version
 * and EDI standard before any structure is built. startElement tracks open element names on
 * _elementStack and asks isElemRef which elements become struct elements. Those go through
 * setRefName, startStructElement and commonStartElement, while Note and Rule elements add texts
 * and syntax rules to the current struct element. Attribute values pass between these helpers
 * through the _current fields, and endDocument saves dictionary structures and may apply an HL
 * template.
 */
package com.valtano.transform.rep.edi;

import com.valtano.base.LoggerSupport;
import com.valtano.base.ResourceHelper;
import com.valtano.base.TreeReader;
import com.valtano.transform.DesignException;
import com.valtano.transform.rep.GxmlBaseStructReader;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.transform.struct.StructReader;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;
import com.valtano.utillog.Log;

import java.io.IOException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * GxmlEdiStructReader parses EDI gXML and converts it into the internal
 * format.
 */
public class GxmlEdiStructReader extends GxmlBaseStructReader implements ContentHandler
{
    private static final Log _log = LoggerSupport.makeLogger();
    /**
     * Detail logger, enabled separately from _log, which carries the per-element trace of
     * startElement, endElement, endStructElement and isElemRef.
     */
    private static final Log _logDetail = LoggerSupport.makeLogger("com.valtano.transform.edi.GxmlEdiStructReader.detail");

    public static final String VERSION = "Version";

    protected static final String DOCUMENTPROPERTIES = "DocumentProperties";

    protected static final String DICTIONARY = "Dictionary";

    protected static final String TRANSACTION = "Transaction";

    protected static final String CHILDREN = "Children";

    protected static final String CHILDNODES = "ChildNodes";

    protected static final String COMPOSITE = "Composite";

    protected static final String AREA = "Area";

    protected static final String COUNT = "Count";

    protected static final String GROUP = "Group";

    protected static final String STDREQ = "StdRequirement";

    protected static final String STDVERSION = "StdVersion";

    protected static final String DESCRIPTION = "Description";

    protected static final String SEMANTICS = "Semantics";

    protected static final String SYNTAX = "Syntax";

    protected static final String COMMENT = "Comment";

    protected static final String RULES = "Rules";

    protected static final String RULE = "Rule";

    protected static final String EDISYNTAXRULE = "EDISyntax";

    protected static final String LANGUAGE = "Language";

    protected static final String VALUE = "Value";

    public static final String EDI = "EDI";

    /**
     * Names of the element that holds child nodes and of the requirement attribute. init switches
     * them to Children and Requirement for spec 1.0.0, the only version it accepts, so these
     * defaults apply only before the root element is handled.
     */
    protected String _childConst = CHILDNODES;
    protected String _reqConst = STDREQ;

    protected ElemNode _currentStructElem;

    // The first EDI standard version seen
    protected String _currentEdiVersion;

    /**
     * Attribute values of the element startElement is handling. Each SAX element overwrites them,
     * and startStructElement and commonStartElement read them instead of taking them as
     * parameters, so they hold only while the matching startElement call runs.
     */
    protected String _currentId;

    protected String _currentCodeId;

    protected String _currentName;

    protected String _currentArea;

    protected String _currentSequence;

    protected String _currentCodeName;

    protected String _currentCodeValue;

    protected String _currentNoteType;

    protected String _currentNoteValue;

    protected String _currentRuleType;

    protected String _currentRuleValue;

    protected String _currentCondition;

    /**
     * The same node handed to the base class as rep node, kept with its EDI type so its import
     * settings, XML type, EDI type, namespace and HL template can be read directly.
     */
    protected EdiRepNode _ediRepNode;

    protected String _tempDictRoot;

    protected static final String UNKNOWN_EDI_TYPE = "TEMP_UNKNOWN";

    // Structure Template specific values
    protected static final String ST_TRANS_NAME = "Transactions";
    /**
     * These folder names serve calcDirPath as dictionary folder names and getLevelToBreak as level
     * values; loops share the transaction level.
     */
    protected static final String ST_SEGMENT_NAME = "Segments";
    protected static final String ST_ELEMENT_NAME = "Elements";
    protected static final String ST_COMPOSITE_NAME = "Composites";

    /**
     * Taken from the root's Version attribute in handleRoot; null until then, and init throws for
     * any value other than 1.0.0.
     */
    protected String _specVersion;

    // The reference name needs to change in a loop in EDIFACT. We can't figure
    // out what it is until we figure out whether it is a loop or not, which we
    // cannot determine until we get a string of segments.
    // This contains a pointer to the elem that needs to have it's name replaced.
    protected ElemNode _replaceNameWithSegElem;

    /**
     * Only its system id is used, by figureOutStdVersion100, to read the document a second time.
     */
    protected InputSource _inputSource;

    protected Locator _locator;

    // The first HL loop seen
    protected ElemNode _hlRoot;

    /**
     * GxmlEdiStructReader.
     * 
     * @param structNode
     * @param ediRepNode
     * @param reader
     * @param inputSource
     * @param pd
     */
    public GxmlEdiStructReader(StructNode structNode, EdiRepNode ediRepNode, StructReader reader,
            InputSource inputSource, Object pd)
    {
        super(structNode, ediRepNode, reader);
        _ediRepNode = ediRepNode;
        // Keeps the struct reader's dictionary creation in step with the rep node; _importDict
        // below carries the same flag for endDocument.
        _structReader.setCreateDictionary(_ediRepNode.isImportDictionary());

        _inputSource = inputSource;

        // The EDI_XDATA_100 XML type lets the struct reader accept duplicates.
        if (_ediRepNode.getEdiXmlType() == EdiRepNode.EDI_XDATA_100)
        {
            reader.setDuplicatesOk(true);
        }

        // The EDI namespace is passed only for EDI_XDATA_100 or when the rep node asks for it;
        // otherwise createXmlRepAndNamespace gets null.
        String ediNamespace = null;
        if (_ediRepNode.getEdiXmlType() == EdiRepNode.EDI_XDATA_100 || _ediRepNode.isAddEdiNamespace())
        {
            ediNamespace = ediRepNode.getEdiNamespace();
        }
        createXmlRepAndNamespace(structNode, ediNamespace);

        if (_ediRepNode.isImportDictionary())
        {
            _importDict = true;
        }

    }

    public String getSpecVersion()
    {
        // Null until the root element has been read.
        return _specVersion;
    }

    protected boolean isImportCodes()
    {
        return _ediRepNode.isImportCodes();
    }

    protected boolean isImportCodesIntoDir()
    {
        return _ediRepNode.isImportCodesIntoDir();
    }

    protected String getCodeTableElemType(ElemNode elemNode)
    {
        // Returns the EDI reference that startStructElement set from the element's ID, not the
        // node name, which setRefName may have built differently.
        return elemNode.getEdiElemRef();
    }

    /**
     * Sets up reading for the gXML spec version; only 1.0.0 is supported.
     */
    protected void init() throws SAXException
    {
        // Called from handleRoot, which has already made sure _specVersion is not null.
        _log.debug("SpecVersion: " + _specVersion);
        if (_specVersion.equals("1.0.0"))
        {
            _reqConst = "Requirement";
            _childConst = CHILDREN;
            // The pre-pass runs before the dictionary root and struct reader are set up, so the
            // EDI type and standard version are known before the first struct element.
            figureOutStdVersion100();
        }
        else
        {
            throw new SAXException(Messages.GxmlEdiStructReader_OnlyVersion100 + _specVersion);
        }

        // With a dictionary root configured, a folder of that name under the project's struct root
        // is obtained through createFolder and used; otherwise the struct root itself holds
        // dictionary structures.
        String dictRoot = _ediRepNode.getDictRoot();
        IContainer root = _editorApi.getStructRoot(_project);
        IContainer dir = root;
        if (dictRoot != null)
        {
            dir = _editorApi.createFolder(root, dictRoot);
        }
        // The dictionary root is set before the struct reader's startDocument is called.
        _structReader.setDictionaryRoot(dir);
        _structReader.startDocument();
    }

    protected void handleRoot(String localname, Attributes attributes) throws SAXException
    {
        // Both Guideline and gXML are accepted as root; only gXML is checked for a DocumentType,
        // which must be exactly EDI.
        if (!localname.equals("Guideline") && !localname.equals("gXML"))
        {
            throw new SAXException(Messages.GxmlEdiStructReader_UnexpectedRootElem + localname);
        }
        if (localname.equals("gXML"))
        {
            String docType = attributes.getValue("DocumentType");
            if (!docType.equals(EDI))
            {
                throw new SAXException(Messages.GxmlEdiStructReader_Only + EDI + " " + "DocumentType"
                        + Messages.GxmlEdiStructReader_supportedGot + docType);
            }
        }

        // Both root forms must carry a Version attribute, and it is checked before init compares
        // it.
        _specVersion = attributes.getValue(VERSION);
        if (_specVersion == null)
        {
            throw new SAXException(Messages.GxmlEdiStructReader_DidNotFind + VERSION
                    + Messages.GxmlEdiStructReader_attributeOf + localname + Messages.GxmlEdiStructReader_element);
        }
        init();
    }

    /**
     * Returns the first direct child, in document order, whose node name, prefix included, equals
     * childName. It throws a SAXException when none matches, so callers never get null.
     */
    protected Node getDomChildElem(Node parent, String childName) throws SAXException
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("getDomChildElem: " + parent.getNodeName() + " child: " + childName);
        }
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            if (_log.isDebugEnabled())
            {
                _log.debug("looking at: " + nodes.item(i).getNodeName());
            }
            if (nodes.item(i).getNodeName().equals(childName))
            {
                return nodes.item(i);
            }
        }
        throw new SAXException(NLS.bind(Messages.GxmlEdiStructReader_NoNodeFound, childName));
    }

    /*
     * For version 1.0.0 of the gXML, the version and the standard (edi type)
     * are read in a separate pass over the input.
     */
    protected void figureOutStdVersion100() throws SAXException
    {
        try
        {
            // The constructor does the whole pre-pass; its fields hold whatever was found when
            // parsing stopped.
            GetVersion100 gv100 = new GetVersion100(_inputSource);

            // Both values are required, so a document missing either one fails here.
            if (gv100._version == null)
            {
                throw new SAXException("StdVersion" + Messages.GxmlEdiStructReader_notFound);
            }
            if (gv100._standard == null)
            {
                throw new SAXException("Standard" + Messages.GxmlEdiStructReader_noFound);
            }
            // The version is recorded first and the standard then sets the EDI type. A
            // Transaction's Standard attribute can reset the type later, while setStdVersion keeps
            // this first version.
            setStdVersion(gv100._version);
            checkEdiType(gv100._standard);
        }
        catch (IOException ioe)
        {
            // I/O and resource errors are wrapped so SAX callers only see SAXException.
            throw new SAXException(ioe);
        }
        catch (CoreException coreEx)
        {
            throw new SAXException(coreEx);
        }
    }

    //    //////////////////////////////////////////////////////////////////////////////////
    //    Actual Build of the struct
    //
    //    /////////////////////////////////////////////////////////////////////////////////

    protected StructReader getCurrentStructReader()
    {
        return _structReader;
    }

    protected ElemNode getCurrentStructElem()
    {
        return (ElemNode)_structReader.getCurrentNode();
    }

    /**
     * Builds the dictionary path of a referenced structure from the optional dictionary root, the
     * level folder and the ID; for example root dict and segment BEG give dict/Segments/BEG, and
     * with no root just Segments/BEG.
     */
    protected String calcDirPath(int ediNodeType, String id)
    {
        String structDirName = null;
        // Only for ref nodes
        switch (ediNodeType)
        {
        case ElemNode.EDI_ELEM_TRANSACTION:
            structDirName = ST_TRANS_NAME;
            break;
        case ElemNode.EDI_ELEM_SEGMENT:
            structDirName = ST_SEGMENT_NAME;
            break;
        case ElemNode.EDI_ELEM_COMPOSITE:
            structDirName = ST_COMPOSITE_NAME;
            break;
        case ElemNode.EDI_ELEM_ELEM:
        case ElemNode.EDI_ELEM_PART:
            structDirName = ST_ELEMENT_NAME;
            break;
        // 8 is the value getEdiElemType returns for StdCodes, which is filed with elements.
        case 8:
            structDirName = ST_ELEMENT_NAME;
            break;
        // Loops and EDI_ELEM_NONE have no folder and go to Util.impossible.
        default:
            Util.impossible("Invalid ediElemtype: " + ediNodeType);
            break;
        }

        StringBuffer path = new StringBuffer();
        String dictRoot = _repNode.getDictRoot();
        if (dictRoot != null)
        {
            path.append(dictRoot);
            path.append("/");
        }

        path.append(structDirName);
        path.append("/");
        path.append(id);
        return path.toString();
    }

    /**
     * Finds the naming context from the current struct element, then lets EdiRepNode.setRefName
     * build the name. A composite parent contributes its EDI reference, and any other parent its
     * name with everything up to and including the first "-" removed, so Loop-HL contributes HL.
     * With no current element, type 0 and a null name are passed.
     */
    protected String setRefName(int ediNodeType, String id, String sequence)
    {
        ElemNode parentElem = getCurrentStructElem();
        ElemNode parentToUse = null;
        String parentName = null;
        int parentEdiElemType = 0;
        if (parentElem != null)
        {
            parentToUse = getElemToUse(parentElem);

            if (parentToUse.getEdiElemType() == ElemNode.EDI_ELEM_COMPOSITE)
            {
                parentName = parentToUse.getEdiElemRef();
            }
            else
            {
                parentName = parentToUse.getName();
                // If the name has the segmented name, remove it
                if (parentName.indexOf("-") != -1)
                {
                    parentName = parentName.substring(parentName.indexOf("-") + 1);
                }
            }
            parentEdiElemType = parentToUse.getEdiElemType();
        }
        return _ediRepNode.setRefName(ediNodeType, id, sequence, parentEdiElemType, parentName);
    }

    /**
     * Maps gXML element names to EDI node types by exact, case-sensitive match; any other name,
     * such as Notes or Children, gives EDI_ELEM_NONE.
     */
    protected int getEdiElemType(String ediNodeType)
    {
        if (ediNodeType.equals(TRANSACTION))
        {
            return ElemNode.EDI_ELEM_TRANSACTION;
        }
        if (ediNodeType.equals("Segment"))
        {
            return ElemNode.EDI_ELEM_SEGMENT;
        }
        if (ediNodeType.equals("Loop"))
        {
            return ElemNode.EDI_ELEM_LOOP;
        }
        if (ediNodeType.equals(COMPOSITE))
        {
            return ElemNode.EDI_ELEM_COMPOSITE;
        }
        if (ediNodeType.equals("Element"))
        {
            return ElemNode.EDI_ELEM_ELEM;
        }
        if (ediNodeType.equals("CodeList"))
        {
            return ElemNode.EDI_ELEM_PART;
        }
        if (ediNodeType.equals("StdCodes"))
        {
            return 8;
        }
        return ElemNode.EDI_ELEM_NONE;
    }

    /**
     * The result depends on EDI type, XML type and node type. For EDIFACT outside EDI_XDATA_100 a
     * loop is described as Segment plus its ID, and with EDI_ELEM_SEG_SEQ an element or composite
     * with ID C082 and description Details becomes (C082) Details.
     */
    protected String wrapDescription(ElemNode elemNode, ElemNode parentElem, String id, String origDescription,
            int ediNodeType, String seq)
    {
        if (_ediRepNode.getEdiType() == EdiRepNode.EDI_EDIFACT && _ediRepNode.getEdiXmlType() != EdiRepNode.EDI_XDATA_100)
        {
            if (ediNodeType == ElemNode.EDI_ELEM_LOOP)
            {
                return "Segment " + id;
            }

            if (_ediRepNode.getEdiXmlType() == EdiRepNode.EDI_ELEM_SEG_SEQ && (ediNodeType == ElemNode.EDI_ELEM_ELEM || ediNodeType == ElemNode.EDI_ELEM_COMPOSITE))
            {
                return "(" + id + ") " + origDescription;
            }

            return origDescription;
        }

        // For EDI_XDATA_100, of any EDI type, an element or composite gets the parent's name after
        // its first "-" plus the sequence: parent Seg-BEG with sequence 01 turns Date into Date
        // (BEG01). A parent name without "-" is used whole, since indexOf gives -1 and substring
        // starts at 0; parentElem must not be null here.
        if (_ediRepNode.getEdiXmlType() == EdiRepNode.EDI_XDATA_100)
        {
            if (ediNodeType == ElemNode.EDI_ELEM_COMPOSITE || ediNodeType == ElemNode.EDI_ELEM_ELEM)
            {
                String segName = parentElem.getName();
                segName = segName.substring(segName.indexOf("-") + 1);
                return origDescription + " (" + segName + seq + ")";
            }
            return origDescription;
        }

        return origDescription;
    }

    /**
     * Gives the value of the _readerOsdtLevel attribute; loops count at the transaction level, and
     * any other type goes to Util.impossible and yields null.
     */
    protected String getLevelToBreak(int ediElemType)
    {
        switch (ediElemType)
        {
        case ElemNode.EDI_ELEM_TRANSACTION:
            return ST_TRANS_NAME;
        case ElemNode.EDI_ELEM_SEGMENT:
            return ST_SEGMENT_NAME;
        case ElemNode.EDI_ELEM_COMPOSITE:
            return ST_COMPOSITE_NAME;
        case ElemNode.EDI_ELEM_LOOP:
            return ST_TRANS_NAME;
        case ElemNode.EDI_ELEM_ELEM:
        case ElemNode.EDI_ELEM_PART:
            return ST_ELEMENT_NAME;

        default:
            Util.impossible("Invalid level: " + ediElemType);
            return null;
        }
    }

    protected Attributes getDictAttributes(int nodeType)
    {
        // startStructElement casts this result back to AttributesImpl to add more attributes, so
        // overrides must keep returning an AttributesImpl.
        AttributesImpl attrImpl = new AttributesImpl();
        addLevelAttribute(attrImpl, nodeType);

        return attrImpl;
    }

    protected void addLevelAttribute(AttributesImpl attrImpl, int ediNodeType)
    {
        // The attribute has no namespace or type; its local and qualified names are both
        // _readerOsdtLevel.
        attrImpl.addAttribute("", "_readerOsdtLevel", "_readerOsdtLevel", "", getLevelToBreak(ediNodeType));
    }

    protected void startStructElement(int ediNodeType, String nodeUsedId, String baseElementId, Attributes attributes)
            throws SAXException
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("startStructElem: " + ediNodeType + " " + nodeUsedId + " " + baseElementId);
        }
        // Without dictionary import the struct reader gets no attributes at all.
        Attributes outAttr = TreeReader.EMPTY_ATTR;

        if (_ediRepNode.isImportDictionary())
        {
            // With dictionary import the attributes tell the struct reader the level, the base
            // structure name (the raw ID, not the ref name) and the root element name from
            // fixRootElemName; parts are also marked to be force created.
            AttributesImpl attrImpl = (AttributesImpl)getDictAttributes(ediNodeType);

            if (ediNodeType == ElemNode.EDI_ELEM_PART)
            {
                attrImpl.addAttribute("", "_readerOsdtForceCreate", "_readerOsdtForceCreate", "", "true");
            }

            attrImpl.addAttribute("", "_readerOsdtStruct", "_readerOsdtStruct", "", baseElementId);

            attrImpl.addAttribute("", "_readerOsdtRootElem", "_readerOsdtRootElem", "",
                    _ediRepNode.fixRootElemName(baseElementId, ediNodeType));

            outAttr = attrImpl;
        }

        // Pass the element on to the struct reader
        _structReader.startElement("", nodeUsedId, "", outAttr);

        // For EDI type 1, loop names are fixed one element late: the next struct element's name
        // replaces the loop's throw-away name with "Loop-" plus that name, also when that element
        // is skipped as the child of a dictionary structure that is there already.
        if (_ediRepNode.getEdiType() == EdiRepNode.EDI_EDIFACT && _replaceNameWithSegElem != null)
        {
            _replaceNameWithSegElem.setName("Loop-" + nodeUsedId);
            // In a dictionary the loop's own struct root is named so too
            getElemToUse(_replaceNameWithSegElem).setName("Loop-" + nodeUsedId);
            _replaceNameWithSegElem = null;
        }

        // The settings below apply only to elements the struct reader actually creates, while the
        // pending loop rename above still runs for skipped ones.
        if (_structReader.isIgnoring())
        {
            return;
        }
        ElemNode elemNode = getCurrentStructElem();

        // Check for either the "MaxUse" attribute or the Count attribute
        String loopCount = attributes.getValue("MaxUse");
        if (loopCount == null)
        {
            loopCount = attributes.getValue(COUNT);
        }
        // setLoopCount gets the requirement read through _reqConst, the UsrRequirement attribute
        // and the loop count, with MaxUse taking precedence over Count.
        setLoopCount(elemNode, _currentCondition, attributes.getValue("UsrRequirement"), loopCount, null);

        // Type, reference and common settings go to the element chosen by getElemToUse, while
        // description and sequence go to elemNode itself.
        ElemNode elemToUse = getElemToUse(elemNode);

        // Type is only for ref nodes
        elemToUse.setEdiElemType(ediNodeType);

        // Ref is only for ref nodes
        if (ediNodeType == ElemNode.EDI_ELEM_ELEM || ediNodeType == ElemNode.EDI_ELEM_PART
                || ediNodeType == ElemNode.EDI_ELEM_SEGMENT || ediNodeType == ElemNode.EDI_ELEM_TRANSACTION
                || ediNodeType == ElemNode.EDI_ELEM_COMPOSITE)
        {
            // Loops, and types such as EDI_ELEM_NONE, get no reference.
            elemToUse.setEdiElemRef(baseElementId);
        }

        // Do stuff common to set and ref
        commonStartElement(elemToUse, ediNodeType, nodeUsedId, attributes);

        if (_ediRepNode.getEdiType() == EdiRepNode.EDI_EDIFACT)
        {
            // This is the node that we might want to replace the
            // name for - name with segments, but only if that turns
            // out to be a loop.
            if (ediNodeType == ElemNode.EDI_ELEM_LOOP)
            {
                // The rename check sits above this assignment, so a loop is never renamed with its
                // own placeholder; the next struct element started supplies the name, so one
                // started as NAD turns the loop into Loop-NAD.
                _replaceNameWithSegElem = elemNode;
            }
        }

        // The description comes from the ID, Name and Sequence attributes saved by startElement,
        // and the parent comes from getParentBaseNode.
        String desc = wrapDescription(elemNode, (ElemNode)elemNode.getParentBaseNode(), _currentId, _currentName,
                ediNodeType, _currentSequence);

        // If the node inherits from another struct, fix the description
        // in the root node of the inherited struct.
        if (elemNode.getInheritsFromFile() != null)
        {
            // The inherited structure's root gets the same description as the referring node.
            StructNode inheritedStruct = (StructNode)_runtime.findMainNode(elemNode.getInheritsFromFile());
            inheritedStruct.getRootElem().setDescription(desc);
        }
        // Set this directly instead of using setText
        elemNode.setDescription(desc);

        // Null when the element has no Sequence attribute.
        elemNode.setSequenceId(_currentSequence);
    }

    protected void endStructElement() throws SAXException
    {
        if (_logDetail.isDebugEnabled())
        {
            _logDetail.debug("endStructElement");
        }

        // For skipped elements the name stays null and is passed to the struct reader as is.
        String elemName = null;
        if (!_structReader.isIgnoring())
        {
            if (elemName == null)
            {
                // EDI_XDATA_100 names are computed by computeElemName; other XML types keep the
                // name the node already has.
                if (_ediRepNode.getEdiXmlType() == EdiRepNode.EDI_XDATA_100)
                {
                    elemName = computeElemName((ElemNode)_structReader.getCurrentNode());
                }
                else
                {
                    elemName = _structReader.getCurrentNode().getName();
                }
            }

            ElemNode elemNode = (ElemNode)_structReader.getCurrentNode();

            // The rep node decides whether invalid characters are replaced or only checked.
            if (_repNode.isFixInvalidCharacters())
            {
                elemName = elemNode.checkAndFixNameChars(elemName);
            }
            else
            {
                elemNode.checkNameChars(elemName);
            }
            // Set the name so getName returns it instead of the "ref" name
            elemNode.setNameNoCheck(elemName);
        }

        _structReader.endElement("", elemName, "");
    }

    /**
     * Called by the pre-pass and again for each Transaction's Standard attribute, so a later
     * standard overrides an earlier one, and a null standard leaves the type unchanged. Names must
     * match exactly: EDIFACT, EANCOM and ODETTE map to EDIFACT, VICS EDI and X12 map to X12, and
     * anything else throws.
     */
    protected void checkEdiType(String standard) throws SAXException
    {
        if (standard == null)
        {
            return;
        }
        if (standard.equals("EDIFACT"))
        {
            _ediRepNode.setEdiType(EdiRepNode.EDI_EDIFACT);
        }
        else if (standard.equals("EANCOM"))
        {
            // EANCOM uses EDIFACT syntax
            _ediRepNode.setEdiType(EdiRepNode.EDI_EDIFACT);
        }
        else if (standard.equals("ODETTE"))
        {
            // ODETTE uses EDIFACT syntax
            _ediRepNode.setEdiType(EdiRepNode.EDI_EDIFACT);
        }
        else if (standard.equals("VICS EDI"))
        {
            _ediRepNode.setEdiType(EdiRepNode.EDI_X12);
        }
        else if (standard.equals("X12"))
        {
            _ediRepNode.setEdiType(EdiRepNode.EDI_X12);
        }
        else
        {
            throw new SAXException(
                    Messages.GxmlEdiStructReader_DontUnderstand + standard);
        }

        // This method only sets the flag to true, so one EDIFACT standard keeps it on for the rest
        // of the import.
        if (_ediRepNode.getEdiType() == EdiRepNode.EDI_EDIFACT)
        {
            _dataTypeRisN = true;
        }
    }

    /**
     * Records the first EDI standard version seen.
     * 
     * @param version
     * @throws SAXException
     */
    protected void setStdVersion(String version) throws SAXException
    {
        // The pre-pass calls this first, and figureOutStdVersion100 throws if it found no version,
        // so a Transaction's StdVersion never replaces the pre-pass value.
        if (version == null)
        {
            return;
        }
        if (_currentEdiVersion == null)
        {
            _currentEdiVersion = version;
            _log.debug("Edi version: " + _currentEdiVersion);
        }
    }

    // / SAX Interface

    /* (non-Javadoc)
     * @see org.xml.sax.ContentHandler#setDocumentLocator(org.xml.sax.Locator)
     */
    public void setDocumentLocator(Locator locator)
    {
        _locator = locator;

    }

    /* (non-Javadoc)
     * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    public void startElement(String namespace, String localname, String type, Attributes attributes)
            throws SAXException
    {

        if (_logDetail.isDebugEnabled())
        {
            _logDetail.debug("startElement: " + localname);
        }
        // The name is pushed before anything else, so the stack's size counts this element and its
        // top is this element. endElement pops only after its own handling, so start and end see
        // the same stack.
        _elementStack.push(localname);

        int stackSize = _elementStack.size();

        // Need to get this first

        if (stackSize == 1)
        {
            // Stack size 1 is the root, whose handling runs init and the pre-pass before any other
            // element is looked at.
            handleRoot(localname, attributes);
        }

        int ediNodeType = getEdiElemType(localname);
        // ID is preferred; IDREF is used only when ID is missing, and with neither the ID stays
        // null.
        _currentId = attributes.getValue("ID");
        if (_currentId == null)
        {
            _currentId = attributes.getValue("IDREF");
        }
        if (_currentId != null && _log.isDebugEnabled())
        {
            _log.debug("CurrentId: " + _currentId);
        }

        // We set this as early as possible because we need to know
        // this information at the beginning of the struct
        if (ediNodeType == ElemNode.EDI_ELEM_TRANSACTION)
        {
            // Read as soon as a Transaction starts, so the EDI type is set before setRefName and
            // wrapDescription consult it for this element.
            checkEdiType(attributes.getValue("Standard"));
            setStdVersion(attributes.getValue(STDVERSION));
        }

        _currentName = attributes.getValue("Name");

        // //// Handle ref nodes

        if (isElemRef())
        {
            _currentSequence = attributes.getValue("Sequence");
            _currentCondition = attributes.getValue(_reqConst);

            String id = _currentId;
            // For EDIFACT loops the ref name is built from a placeholder that startStructElement
            // replaces later; the unmodified ID still goes on as the base element ID.
            if (_ediRepNode.getEdiType() == EdiRepNode.EDI_EDIFACT && ediNodeType == ElemNode.EDI_ELEM_LOOP)
            {
                // This will be replaced later with the segment
                // name for the loop, so we use some throw-away here
                id = "loopWillChange";
            }
            // The children of a dictionary structure that is there already are skipped, so they
            // take no name from the element the reader is still on
            String refName = _structReader.isIgnoring() ? id
                : setRefName(ediNodeType, id, _currentSequence);

            // Do stuff common to ref nodes
            startStructElement(ediNodeType, refName, _currentId, attributes);
        }
        else
        {
            // //////// Handle non ref nodes

            if (stackSize >= 4 && _elementStack.elementAt(stackSize - 3).equals("Notes")
                    && _elementStack.elementAt(stackSize - 1).equals("Note"))
            {
                // A Note is recognised by its grandparent, so the stack ends Notes, one element,
                // Note. Its Type, compared ignoring case, picks a text slot: Description 0,
                // Semantics 2, Comment 3, while commonStartElement uses slot 1 for Purpose; other
                // types are dropped.
                _currentNoteType = attributes.getValue("Type");
                _currentNoteValue = attributes.getValue(VALUE);
                if (_currentNoteType != null)
                {
                    ElemNode elemNode = getCurrentStructElem();
                    if (_currentNoteType.equalsIgnoreCase(DESCRIPTION))
                    {
                        elemNode.setText(0, _currentNoteValue);
                    }
                    else if (_currentNoteType.equalsIgnoreCase(COMMENT))
                    {
                        elemNode.setText(3, _currentNoteValue);
                    }
                    else if (_currentNoteType.equalsIgnoreCase(SEMANTICS))
                    {
                        elemNode.setText(2, _currentNoteValue);
                    }
                    _currentNoteType = null;
                }
            }
            else if (stackSize >= 4 && _elementStack.elementAt(stackSize - 3).equals(RULES)
                    && _elementStack.elementAt(stackSize - 1).equals(RULE))
            {
                // Only rules whose Language is exactly EDISyntax are kept; each adds to the
                // current element's syntax rules joined with ";", so rules A then B give A;B.
                _currentRuleType = attributes.getValue(LANGUAGE);
                _currentRuleValue = attributes.getValue(VALUE);
                if (_currentRuleType != null)
                {
                    ElemNode elemNode = getCurrentStructElem();
                    if (_currentRuleType.equals(EDISYNTAXRULE))
                    {
                        // If there are multiple rules, separate them with a ";"
                        if (elemNode.getEdiSyntaxRules() == null)
                        {
                            elemNode.setEdiSyntaxRulesNoValidate(_currentRuleValue);
                        }
                        else
                        {
                            elemNode.setEdiSyntaxRulesNoValidate(elemNode.getEdiSyntaxRules() + ";" + _currentRuleValue);
                        }
                    }
                    _currentRuleType = null;
                }
            }
        }

        // Table handling is skipped for elements the struct reader is ignoring.
        if (_structReader.isIgnoring())
        {
            return;
        }

        handleTableStart(localname, attributes);
    }

    /* (non-Javadoc)
     * @see org.xml.sax.ContentHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    public void endElement(String namespace, String localname, String type) throws SAXException
    {
        // The stack still holds this element, as when it started, so isElemRef gives the same
        // answer and each startStructElement is matched by one endStructElement.
        if (isElemRef())
        {
            endStructElement();
        }

        handleTableEnd(localname);

        if (_logDetail.isDebugEnabled())
        {
            _logDetail.debug("endElement: " + localname);
        }
        _elementStack.pop();
    }

    /* (non-Javadoc)
     * @see org.xml.sax.ContentHandler#characters(char[], int, int)
     */
    public void characters(char[] ch, int start, int len) throws SAXException
    {
        // Text of every element is accumulated; this class never resets _charBuffer.
        _charBuffer.append(ch, start, len);
    }

    /* (non-Javadoc)
     * @see org.xml.sax.ContentHandler#endDocument()
     */
    public void endDocument() throws SAXException
    {
        // Dictionary structures are saved before the struct reader and the base class end the
        // document.
        if (_importDict)
        {
            // Save all the structures that were created from the dictionary
            // during the import
            _structReader.saveDictCreatedStructs();
        }

        _structReader.endDocument();
        super.endDocument();
        // With an HL template configured, it is applied last to the finished structure at
        // Transaction-856/Loop-HL, and its DesignException is turned into a SAXException.
        if (_ediRepNode.getHlTemplateStruct() != null)
        {
            try
            {
                ApplyHlTemplate.applyHlTemplate(_ediRepNode.getHlTemplateStruct(), this._structNode,
                        "Transaction-856/Loop-HL");
            }
            catch (DesignException ex)
            {
                throw new SAXException(ex);
            }
        }
    }

    /**
     * Validates the element and walks down only through transactions, segments, composites and
     * loops; elements and parts are validated, but their children are not visited.
     */
    protected void validateAll(ElemNode elem)
    {
        // Validate the newly generated element plus all the ones below it
        _log.debug("VALIDATING ALL elem: " + elem);
        elem.validateForImport();
        int ediType = elem.getEdiElemType();
        if (_log.isDebugEnabled())
        {
            _log.debug("validateAll: " + elem);
        }

        switch (ediType)
        {
        case ElemNode.EDI_ELEM_TRANSACTION:
        case ElemNode.EDI_ELEM_SEGMENT:
        case ElemNode.EDI_ELEM_COMPOSITE:
        case ElemNode.EDI_ELEM_LOOP:
            int len = elem.getChildCount();
            for (int i = 0; i < len; i++)
            {
                validateAll((ElemNode)elem.getChildAt(i));
            }
            break;

        default:
            break;
        }

    }

    /**
     * A struct element is either a read type (Transaction, Segment, Composite, Element, Loop)
     * whose parent is the child container and whose stack entry at position 3 is Transaction, or a
     * CodeList whose grandparent is CompositeCodeList. For example the stack gXML, Guideline,
     * Children, Transaction, Children, Segment makes the Segment a struct element.
     */
    protected boolean isElemRef()
    {
        int stackSize = _elementStack.size();

        if (_logDetail.isDebugEnabled())
        {
            _logDetail.debug("stack size: " + stackSize);
            for (int i = 0; i < stackSize; i++)
            {
                _logDetail.debug(i + " " + _elementStack.elementAt(i));
            }
        }

        // Anything under children or childnodes
        if (stackSize >= 4 && _elementStack.elementAt(3).equals(TRANSACTION)
                && _elementStack.elementAt(stackSize - 2).equals(_childConst)
                && isReadElem((String)_elementStack.elementAt(stackSize - 1)))
        {
            _logDetail.debug("isElemRef: TRUE");
            return true;
        }

        // A CodeList inside a CompositeCodeList is a second level
        // reference (a "part")
        if (((String)_elementStack.elementAt(stackSize - 1)).equals("CodeList")
                && _elementStack.elementAt(stackSize - 3).equals("CompositeCodeList"))
        {
            // The part rule does not depend on the Transaction position.
            _logDetail.debug("isElemRef: TRUE (part)");
            return true;
        }

        _logDetail.debug("isElemRef: FALSE");
        return false;
    }

    protected void commonStartElement(ElemNode elemNode, int ediNodeType, String localname, Attributes attributes)
            throws SAXException
    {
        // The first HL loop seen becomes the HL root
        if (ediNodeType == ElemNode.EDI_ELEM_LOOP && _currentId.equals("HL"))
        {
            // _hlRoot is taken from the struct reader's current node, not from the elemNode passed
            // in, which getElemToUse may have chosen differently.
            if (_hlRoot == null)
            {
                _hlRoot = getCurrentStructElem();
            }
        }

        // Without an HL template, an HL loop that is not inside another
        // HL loop is hidden and made an n-choice group
        if (_ediRepNode.getHlTemplateStruct() == null && _ediRepNode.isSetLoopHlNonVisible() && ediNodeType == ElemNode.EDI_ELEM_LOOP && _currentId.equals("HL"))
        {
            // A loop counts as nested only when its parent's name starts with Loop-HL; these
            // settings come before the Visible and GroupType attributes are applied below.
            if (elemNode.getParentBaseNode() == null || !elemNode.getParentBaseNode().getName().startsWith("Loop-HL"))
            {
                setVisible(elemNode, "false");
                setGroupType(elemNode, ElemNode.GROUP_NCHOICE);
            }
        }

        // Sets the "min size" value for the element
        setMinSize(elemNode, attributes.getValue("MinSize"));

        setMaxSize(elemNode, attributes.getValue("MaxSize"));

        // setDataType also receives the ref name and node type, not just the DataType attribute.
        setDataType(elemNode, attributes.getValue("DataType"), localname, ediNodeType);

        setVisible(elemNode, attributes.getValue("Visible"));

        setGroupType(elemNode, attributes.getValue("GroupType"));

        // The Excluded attribute is read only when the rep node is set to ignore excluded
        // elements.
        if (_ediRepNode.isIgnoreExcluded())
        {
            setExcluded(elemNode, attributes.getValue("Excluded"));
        }

        // For this XML type composites and elements may be missing
        if (_ediRepNode.getEdiXmlType() == EdiRepNode.EDI_XDATA_100
                && (elemNode.getEdiElemType() == ElemNode.EDI_ELEM_COMPOSITE
                        || elemNode.getEdiElemType() == ElemNode.EDI_ELEM_ELEM))
        {
            elemNode.setNullable(true);
        }

        // For "parts", force the min,max and occur values
        if (elemNode.getEdiElemType() == ElemNode.EDI_ELEM_PART)
        {
            // A part must reference an element whose ref starts with 103. 103_1 gets size 3 to 3
            // and must occur once, while any other, such as 103_2, gets size 0 to 2 with its
            // occurrence left as is.
            if (!elemNode.getEdiElemRef().startsWith("103"))
            {
                Util.impossible("Part elem type only supported for X12 element 103");
            }
            if (elemNode.getEdiElemRef().equals("103_1"))
            {
                elemNode.setMinSize(3);
                elemNode.setMaxSize(3);
                elemNode.setOccurMinTimes(1);
            }
            else
            {
                elemNode.setMinSize(0);
                elemNode.setMaxSize(2);
            }
        }

        // Purpose fills text slot 1, beside the note slots filled in startElement.
        String purpose = attributes.getValue("Purpose");
        if (purpose != null)
        {
            elemNode.setText(1, purpose);
        }

    }

    /**
     * These three types are dictionary-level structures, and isReadElem adds Element and Loop.
     * CodeList is in neither set, so parts are found only by isElemRef's CompositeCodeList rule.
     */
    protected boolean isDictElem(String localname)
    {
        if (localname.equals(TRANSACTION) || localname.equals("Segment") || localname.equals(COMPOSITE))
        {
            return true;
        }
        return false;
    }

    protected boolean isReadElem(String localname)
    {
        if (isDictElem(localname) || localname.equals("Element") || localname.equals("Loop"))
        {
            return true;
        }
        return false;
    }

    /**
     * Handles the getVersion for gXML 1.0.0. Reads just enough of the file to find
     * the version, then it throws a run time exception in order to terminate parsing.
     */
    protected class GetVersion100 extends DefaultHandler implements ContentHandler
    {
        /**
         * _depth is the nesting level, with the root at 1. _elemFoundCount counts how many steps
         * of the path Guideline, Object, Children, Object, Attributes have matched at depths 2 to
         * 6, each step counting only after the one before it.
         */
        int _depth;
        int _elemFoundCount;
        final static int LFNOTHING = 0;
        final static int LFVERSION = 1;
        final static int LFSTANDARD = 2;
        /**
         * _lookFor tells which value the current text belongs to; _lookFoundCount counts captured
         * values.
         */
        int _lookFor;
        int _lookFoundCount;

        String _version;
        String _standard;

        StringBuffer _charBufferLocal = new StringBuffer();

        GetVersion100(InputSource inputSource) throws IOException, SAXException, CoreException
        {
            try
            {
                XMLReader xmlReader;

                // Create a new input source based on the existing input
                // source so the input is read again
                InputSource isNew = new InputSource();
                // Only the system id is copied, so the document is opened again from that id
                // rather than through the original source's stream.
                isNew.setSystemId(inputSource.getSystemId());
                ResourceHelper.resolveInputSourceCharacterStream(isNew);

                xmlReader = XmlUtils.getXmlReader();
                ResourceHelper.setupEntityResolver(xmlReader);

                xmlReader.setContentHandler(this);
                // Any runtime exception, the deliberate one included, ends the pre-pass quietly
                // with the values found so far, and figureOutStdVersion100 then checks them for
                // null.
                xmlReader.parse(isNew);
            }
            catch (RuntimeException e)
            {
                // We always throw a RuntimeException to terminate parsing
            }
        }

        public void startElement(String namespace, String localname, String type, Attributes attributes)
                throws SAXException
        {
            _depth++;

            if (_depth == 2)
            {
                if (localname.equals("Guideline"))
                {
                    _elemFoundCount++;
                }
            }
            else if (_depth == 3 && _elemFoundCount == 1)
            {
                if (localname.equals("Object"))
                {
                    _elemFoundCount++;
                }
            }
            else if (_depth == 4 && _elemFoundCount == 2)
            {
                if (localname.equals(CHILDREN))
                {
                    _elemFoundCount++;
                }
            }
            else if (_depth == 5 && _elemFoundCount == 3)
            {
                if (localname.equals("Object"))
                {
                    _elemFoundCount++;
                }
            }
            else if (_depth == 6 && _elemFoundCount == 4)
            {
                if (localname.equals("Attributes"))
                {
                    _elemFoundCount++;
                }
            }
            else if (_depth == 7 && _elemFoundCount == 5)
            {
                // Inside the matched Attributes block, each element at depth 7 resets _lookFor,
                // which is set only for a SimpleAttribute named StdVersion or Standard.
                if (localname.equals("SimpleAttribute") && attributes.getValue("Name").equals(STDVERSION))
                {
                    _lookFor = LFVERSION;
                }
                else if (localname.equals("SimpleAttribute") && attributes.getValue("Name").equals("Standard"))
                {
                    _lookFor = LFSTANDARD;
                }
                else
                {
                    _lookFor = LFNOTHING;
                }
            }
        }

        public void characters(char[] ch, int start, int len) throws SAXException
        {
            // Text is collected only while a value is looked for.
            if (_lookFor != LFNOTHING)
            {
                _charBufferLocal.append(ch, start, len);
            }
        }

        public void endElement(String namespace, String localname, String type) throws SAXException
        {
            // When an element ends while a value is looked for, the stripped text is stored and
            // the buffer restarted. After two such captures, the runtime exception stops the parse
            // before _depth is lowered.
            switch (_lookFor)
            {
            case LFNOTHING:
                break;
            case LFVERSION:
                _version = StringUtils.strip(_charBufferLocal.toString());
                _charBufferLocal = new StringBuffer();
                _lookFoundCount++;
                break;
            case LFSTANDARD:
                _standard = StringUtils.strip(_charBufferLocal.toString());
                _charBufferLocal = new StringBuffer();
                _lookFoundCount++;
                break;
            }

            // Look for them all
            if (_lookFoundCount == 2)
            {
                throw new RuntimeException();
            }
            _depth--;
        }
    }
}
