package com.valtano.transform.rep;

import com.valtano.base.IBaseTree;
import com.valtano.base.LoggerSupport;
import com.valtano.base.TreeReader;
import com.valtano.utillog.Log;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Turns gXML Object/Attributes/Children markup into plain SAX elements for the parent: each Object
 * becomes an element named by its Type, with its attributes collected into SAX attributes.
 */
public class Gxml100StructReader extends DefaultHandler implements ContentHandler
{

    private static final Log _log = LoggerSupport.makeLogger();

    public static final String SUPPORTED_VERSION = "1.0.0";

    public static final String GXML = "gXML";

    public static final String GUIDELINE = "Guideline";

    public static final String OBJECT = "Object";

    public static final String ATTRIBUTES = "Attributes";

    public static final String CHILDREN = "Children";

    public static final String SIMPLEATTRIBUTE = "SimpleAttribute";

    public static final String COMPOUNDATTRIBUTE = "CompoundAttribute";

    public static final String TABLEDEF = "TableDef";

    public static final String COLUMNDEF = "ColumnDef";

    public static final String TABLEREF = "TableRef";

    protected static final String ID = "ID";

    protected static final String IDREF = "IDREF";

    protected static final String NAME = "Name";

    protected static final String TYPE_ATTR = "Type";

    protected static final String VERSION = "Version";

    public static final String DOCUMENTTYPE = "DocumentType";

    // Addition for "lookup table"
    protected static final String TABLES = "Tables";

    protected static final String TABLE = "Table";

    protected static final String ROW = "Row";

    protected static final String COLUMN = "Column";

    protected ContentHandler _parent;

    protected Stack _elementStack;

    // The name of the current object (type)
    protected String _currentObject;

    // The ID for the current object
    protected String _currentObjectId;

    protected Stack _objectStack;

    protected StringBuffer _charBuffer;

    protected IBaseTree _structTree;

    static class Attr
    {
        String _name;

        String _value;
    }

    protected Attr _currentAttr;

    protected AttributesImpl _currentAttributes;

    // This is true if the gXML version specified is something other than what
    // we can handle - this prevents error messages cascading when nothing has
    // been read
    public boolean _badVersionDetected;

    protected boolean _inCompoundAttr;

    protected String _compoundAttrValue;

    // This is for pass through character data for "lookup table" or other
    // character based data
    protected boolean _passThroughCharData;

    public Gxml100StructReader(ContentHandler parent)
    {
        _parent = parent;
        _elementStack = new Stack();
        _objectStack = new Stack();
        _charBuffer = new StringBuffer();
    }

    // ContentHandler methods

    @Override
    public void startDocument()
        throws SAXException
    {
        _parent.startDocument();
    }

    public void startElement(String namespace,
                             String localname,
                             String type,
                             Attributes attributes)
        throws SAXException
    {
        if (_log.isDebugEnabled())
            _log.debug("startElement: " + localname);

        // Every element is pushed, handled or not, so that endElement can pop once per element.
        _elementStack.push(localname);
        int stackSize = _elementStack.size();

        // Depth 1 must be the gXML root with Version exactly "1.0.0"; otherwise the bad-version
        // flag is set before the throw so that callers can suppress cascading errors.
        if (stackSize == 1)
        {
            if (!localname.equals(GXML))
            {
                _badVersionDetected = true;
                throw new SAXException(Messages.Gxml100StructReader_ExpectedRootElement
                    + GXML
                    + Messages.Gxml100StructReader_not
                    + localname);
            }

            String specVersion = attributes.getValue(VERSION);
            if (!SUPPORTED_VERSION.equals(specVersion))
            {
                _badVersionDetected = true;
                throw new SAXException(Messages.Gxml100StructReader_IncorrectVersion
                    + specVersion
                    + Messages.Gxml100StructReader_expected
                    + SUPPORTED_VERSION);
            }
            _parent.startElement(namespace, localname, type, attributes);
        }
        else if (localname.equals(SIMPLEATTRIBUTE))
        {
            _currentAttr = new Attr();
            _currentAttr._name = attributes.getValue(NAME);
        }
        else if (localname.equals(COMPOUNDATTRIBUTE))
        {
            _currentAttr = new Attr();
            _currentAttr._name = attributes.getValue(NAME);
            _inCompoundAttr = true;
            _compoundAttrValue = null;
        }
        else if (localname.equals(OBJECT))
        {
            // Attributes are collected here until Attributes ends, Children starts or Object ends,
            // whichever comes first; only then is the start element emitted.
            _currentAttributes = new AttributesImpl();
            // The type of this object
            _currentObject = attributes.getValue(TYPE_ATTR);
            _currentObjectId = attributes.getValue(ID);
            // The type is stacked because _currentObject is cleared once emitted, and endElement
            // needs the name to close the element.
            _objectStack.push(_currentObject);
        }
        else if (localname.equals(CHILDREN))
        {
            // Get the attributes out first
            emitStartObject();
            _parent.startElement("",
                                 localname,
                                 localname,
                                 TreeReader.EMPTY_ATTR);
        }
        else if (localname.equals(TABLES) || localname.equals(TABLE)
            || localname.equals(ROW) || localname.equals(COLUMN))
        {
            // Note - we don't set attribute to currentAttributes
            _parent.startElement("",
                                 localname,
                                 localname,
                                 attributes);
            // Pass the character data straight through to the parent
            _passThroughCharData = true;
        }
        // If this is inside a compound attribute capture the id
        // Note: this relies on the order of the content in CompoundAttribute
        if (_inCompoundAttr && _compoundAttrValue == null)
        {
            _compoundAttrValue = attributes.getValue(IDREF);
            if (_compoundAttrValue == null)
            {
                _compoundAttrValue = attributes.getValue(ID);

            }
        }
    }

    public void endElement(String namespace,
                           String localname,
                           String type)
        throws SAXException
    {
        String text = null;

        // If we are not passing the character data through, grab the
        // buffered character data, otherwise leave the buffer alone
        if (!_passThroughCharData)
        {
            // Text is trimmed, and a buffer of only whitespace becomes "".
            if (_charBuffer.length() > 0)
            {
                // Always trim the spaces
                text = _charBuffer.toString()
                    .trim();
            }

            // The buffer is cleared at every element end, so the text only holds what came after
            // the previous element boundary.
            _charBuffer.setLength(0);
        }
        if (text == null)
        {
            text = "";
        }

        int stackSize = _elementStack.size();
        if ((stackSize == 1 && localname.equals(GXML)))
        {
            // don't need to do anything special
            _parent.endElement(namespace, localname, type);
        }

        else if (localname.equals(SIMPLEATTRIBUTE))
        {
            // The value is the trimmed text, which is "" when the element is empty.
            _currentAttr._value = text;
            _currentAttributes.addAttribute("",
                                            _currentAttr._name,
                                            _currentAttr._name,
                                            "CDATA",
                                            _currentAttr._value);
        }
        else if (localname.equals(COMPOUNDATTRIBUTE))
        {
            _inCompoundAttr = false;
            String attrValue = _compoundAttrValue;
            // A compound attribute with no IDREF or ID adds no attribute at all.
            if (attrValue != null)
            {
                _currentAttributes.addAttribute("",
                                                _currentAttr._name,
                                                _currentAttr._name,
                                                "CDATA",
                                                attrValue);
            }
            _compoundAttrValue = null;
        }
        else if (localname.equals(ATTRIBUTES))
        {
            // Have consumed all of the attributes, go ahead and send them
            emitStartObject();
        }
        else if (localname.equals(OBJECT))
        {
            // Get the attributes out if they were not done before
            // When a list is being returned, we don't get any attributes at
            // all.
            emitStartObject();

            // Finish the object
            String objName = (String) _objectStack.pop();

            _parent.endElement("", objName, objName);
        }

        else if (localname.equals(CHILDREN))
        {
            _parent.endElement("", localname, localname);
        }
        else if (localname.equals(TABLES) || localname.equals(TABLE)
            || localname.equals(ROW) || localname.equals(COLUMN))
        {
            _parent.endElement("", localname, localname);
        }

        if (_log.isDebugEnabled())
            _log.debug("endElement: " + localname);

        // Done with the processing of this element (and children)
        _elementStack.pop();
        // Pass-through is turned off at any element end, including the end of a nested Column
        // inside Row.
        _passThroughCharData = false;

    }

    @Override
    public void characters(char[] ch,
                           int start,
                           int len)
        throws SAXException
    {
        if (_passThroughCharData)
        {
            _parent.characters(ch, start, len);
        }
        else
        {
            // Accumulate all the character information we get
            _charBuffer.append(ch, start, len);
        }
    }

    /** Receive notification of the end of the document body and pass it to the parent. */
    @Override
    public void endDocument()
        throws SAXException
    {
        _parent.endDocument();
    }

    protected void emitStartObject()
        throws SAXException
    {
        // A null object means there is nothing pending or it was already emitted, which keeps
        // emission to once per object.
        if (_currentObject == null)
            return;

        // In some GXML files, the object may have an ID attribute, in others it
        // may be found within the Attributes element. An object must have an ID
        // in order to create and it must be unique. In order for us to get an
        // ID we will add the ID attribute if it is not in the attributes list.
        if (_currentAttributes.getValue(ID) == null)
        {
            // If the Object element had no ID either, the value added here is null.
            _currentAttributes.addAttribute("",
                                            ID,
                                            ID,
                                            "CDATA",
                                            _currentObjectId);
        }
        _parent.startElement("",
                             _currentObject,
                             _currentObject,
                             _currentAttributes);

        // want to make sure this doesn't get used somewhere else
        _currentObject = null;
    }
}
