package com.valtano.transform.rep.positional;

import com.valtano.base.LoggerSupport;
import com.valtano.base.TreeReader;
import com.valtano.transform.rep.GxmlBaseStructReader;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.rep.xml.XmlRepNode;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.transform.struct.StructReader;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads gXML within XML to create a logical tree that represents the details of
 * the data.
 */
public class GxmlPosStructReader extends GxmlBaseStructReader
{
    /**
     * Messages at this level are written only when debug logging is enabled.
     */
    private static final Log _log = LoggerSupport.makeLogger();

    public static final String POSITIONALGUIDELINE = "PositionalGuideline";

    // Tags that we handle
    protected static final String MESSAGE = "Message";

    protected static final String CHILDREN = "Children";

    protected static final String RECORD = "Record";

    protected static final String GROUPRECORD = "GroupRecord";

    protected static final String FIELD = "Field";

    protected static final String TYPE = "Type";

    public static final String POSITIONALFLATFILE = "PositionalFlatFile";

    // We keep track of the current ids that have been seen
    protected Stack _idStack;

    protected ElemNode _currentStructElem;

    protected String _currentVersion;

    protected String _currentId;

    protected String _currentCodeId;

    protected String _currentName;

    protected String _currentArea;

    protected String _currentSequence;

    protected String _currentCodeName;

    protected String _currentCodeValue;

    protected String _currentNoteType;

    protected String _currentCondition;

    protected String _currentSegmentComposite;

    protected XmlRepNode _xmlRepNode;

    /**
     * Each run of whitespace becomes a single underscore, so ID "Header  Line" on a Record becomes
     * "Record-Header_Line".
     */
    protected Pattern _spacePattern = Pattern.compile("\\s+");

    /**
     * Parameters: structNode context in which to read; repNode: the rep node
     * to hold new elements; reader: the struct reader that receives the
     * elements.
     */
    public GxmlPosStructReader(StructNode structNode, RepNode repNode,
            StructReader reader)
            throws SAXException, IOException
    {
        // The base constructor runs first; the stacks and buffers used by the SAX callbacks come
        // from it.
        super(structNode, repNode, reader);

        _idStack = new Stack();

        // The rep node must be an XmlRepNode, or this cast throws ClassCastException.
        _xmlRepNode = (XmlRepNode) repNode;

        createXmlRepAndNamespace(structNode,
                "http://www.edifecs.com/xdata/100");

        // All of our tokens will be trimmed.
        _xmlRepNode.setTrimInput(true);

    }

    /**
     * Get the current element that we are working on (structNode.)
     */
    @Override
    protected ElemNode getCurrentStructElem()
    {
        return _currentStructElem;
    }

    /**
     * Whether the current tag is a message, or a group record, record or field
     * inside a children element.
     */
    protected boolean gotElement()
    {
        // Both callbacks call this while the current tag is still on the stack, so a start and its
        // matching end see the same depth and either both or neither touch the struct reader.
        int stackSize = _elementStack.size();
        // && binds tighter than ||: either a Message at depth 4, or a GroupRecord, Record or Field
        // at depth 5 or more whose parent tag is Children.
        if ((stackSize == 4) && _elementStack.elementAt(stackSize - 1).equals(
                MESSAGE)
                || (stackSize >= 5)
                        && _elementStack.elementAt(stackSize - 2).equals(CHILDREN)
                        && (_elementStack.elementAt(stackSize - 1).equals(
                                GROUPRECORD)
                                || _elementStack.elementAt(stackSize - 1).equals(
                                        RECORD)
                                || _elementStack.elementAt(stackSize - 1).equals(
                                        FIELD)))
        {
            return true;
        }

        return false;
    }

    /**
     * Override to calculate an appropriate directory path based on the id. For
     * positional, all elements live under the codes directory of the root.
     */
    @Override
    protected String calcDirPath(int ediNodeType, String id)
    {
        // The node type is ignored; with dictionary root "/d" and id "Field-X" the path is
        // "/d/codes/Field-X".
        return _repNode.getDictRoot() + "/codes/" + id;
    }

    /**
     * Notify the struct reader that we are beginning the document.
     */
    @Override
    public void startDocument() throws SAXException
    {
        // Only the struct reader is told; the base class startDocument is not called.
        _structReader.startDocument();
    }

    /**
     * Create the struct nodes.
     */
    @Override
    public void startElement(final String namespace, final String localname,
            final String type, final Attributes attributes) throws SAXException
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("startElement: " + localname);
        }

        // This holds the current tag
        _elementStack.push(localname);

        int stackSize = _elementStack.size();
        if (stackSize == 1)
        {
            // A gXML root must carry DocumentType PositionalFlatFile; a root with any other tag
            // name is not checked here.
            if (localname.equals("gXML"))
            {
                String docType = attributes.getValue("DocumentType");
                if (!docType.equals(POSITIONALFLATFILE))
                {
                    throw new SAXException(Messages.GxmlPosStructReader_Onlye
                            + POSITIONALFLATFILE + " " + "DocumentType"
                            + Messages.GxmlPosStructReader_supportedGot
                            + docType);
                }
            }
        }
        else if (stackSize == 2)
        {
            // The second-level element must be Tables or PositionalGuideline.
            if (!localname.equals("Tables")
                    && !localname.equals(POSITIONALGUIDELINE))
            {
                throw new SAXException(
                        Messages.GxmlPosStructReader_RootElemIsNot
                                + POSITIONALGUIDELINE);
            }
        }

        if (gotElement())
        {
            // The string consists of the begin tag, plus an
            // identifying string
            String id = attributes.getValue("ID");
            // We need to tag the first one with the type
            id = localname + "-" + id;

            // We have to rename the ids so they don't have spaces, which XML
            // doesn't like.
            Matcher m = _spacePattern.matcher(id);
            id = m.replaceAll("_");

            // We keep track of the current ids that have been seen
            _idStack.push(id);

            // This opens a child of the struct reader's current node, and getCurrentNode then
            // returns that new child.
            _structReader.startElement("", id, id, TreeReader.EMPTY_ATTR);

            _currentStructElem = (ElemNode) _structReader.getCurrentNode();
            _currentStructElem.setName(id);

            // Use the name as description when it differs from the ID
            if (!attributes.getValue("ID").equals(attributes.getValue("Name")))
            {
                _currentStructElem.setDescription(attributes.getValue("Name"));
            }

            // setVisible and setGroupType are called again below with the element's own
            // attributes, after this special case.
            if (attributes.getValue("Name").equals("Loop-HL_NVL"))
            {
                setVisible(_currentStructElem, "false");
                setGroupType(_currentStructElem, ElemNode.GROUP_NCHOICE);
            }

            // This holds the "purpose"
            _currentStructElem.setText(1, attributes.getValue("Purpose"));

            setLoopCount(_currentStructElem, attributes.getValue("Requirement"),
                    attributes.getValue("UsrRequirement"),
                    attributes.getValue("MaxUse"), attributes.getValue("MinUse"));

            // Every element is nullable
            _currentStructElem.setNullable(true);

            setStartPosition(_currentStructElem, attributes.getValue("Start"));
            setEndPosition(_currentStructElem, attributes.getValue("End"));

            setMinSize(_currentStructElem, attributes.getValue("MinSize"));
            setMaxSize(_currentStructElem, attributes.getValue("MaxSize"));

            setDataType(_currentStructElem, attributes.getValue("DataType"),
                    localname, 0);

            setVisible(_currentStructElem, attributes.getValue("Visible"));

            setGroupType(_currentStructElem, attributes.getValue("GroupType"));

            // Excluded is read only when the rep node ignores excluded elements.
            if (_repNode.isIgnoreExcluded())
            {
                setExcluded(_currentStructElem, attributes.getValue("Excluded"));
            }

            _currentStructElem.setSequenceId(attributes.getValue("Sequence"));

            // Nothing is most recent.
            _mostRecentTable = null;
        }

        // This runs for every tag, not only those that create struct elements.
        handleTableStart(localname, attributes);
    }

    /**
     * Called when an end element is seen; closes the struct element and gives
     * it its final name.
     */
    @Override
    public void endElement(final String namespace, final String localname,
            final String type) throws SAXException
    {
        if (gotElement())
        {
            // Matches the push in startElement, so the stack depth follows the open struct
            // elements.
            _idStack.pop();
            // The name of the element when it is closed is unique
            String elemName = computeElemName(getCurrentStructElem());
            getCurrentStructElem().setName(elemName);

            _structReader.endElement("", elemName, elemName);
            // After the close the struct reader's current node is the parent, so the current
            // element moves up one level.
            _currentStructElem = (ElemNode) _structReader.getCurrentNode();

        }

        handleTableEnd(localname);

        if (_log.isDebugEnabled())
        {
            _log.debug("endElement: " + localname);
        }

        // Popped last so that gotElement and handleTableEnd still see the closing tag.
        _elementStack.pop();
    }

    /**
     * Accumulates character data.
     */
    @Override
    public void characters(char ch[], int start, int len) throws SAXException
    {
        // Append the chars to any that have already been seen
        _charBuffer.append(ch, start, len);
    }

    /**
     * Finish the struct reader and then the document.
     */
    @Override
    public void endDocument() throws SAXException
    {
        // The struct reader is finished before the base class finishes the document.
        _structReader.endDocument();

        super.endDocument();

    }

}
