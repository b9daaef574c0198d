package com.valtano.transform.rep.java;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.io.StreamException;
import com.thoughtworks.xstream.io.xml.AbstractXmlWriter;
import com.thoughtworks.xstream.io.xml.XmlFriendlyReplacer;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.func.IoRuntime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Turns Java objects into SAX events of the Java representation: the objects are marshalled with
 * the configured XStream to this writer, whose nodes become elements (and attributes, such as
 * class) in the namespace JavaRepNode.REP_NAMESPACE_JAVA, with the prefix the I/O runtime gives
 * that namespace. Like XStream's SaxWriter, it is an XMLReader: the XStream and the objects are
 * given as the properties CONFIGURED_XSTREAM_PROPERTY and SOURCE_OBJECT_LIST_PROPERTY, and
 * parse() sends the events of the objects, one after the other, in one document.
 */
public class JavaSaxWriter extends AbstractXmlWriter implements XMLReader
{
    public static final String CONFIGURED_XSTREAM_PROPERTY = "http://com.thoughtworks.xstream/sax/property/configured-xstream";

    public static final String SOURCE_OBJECT_LIST_PROPERTY = "http://com.thoughtworks.xstream/sax/property/source-object-list";

    private final IoRuntime             _ioRuntime;
    private final RuntimeEngineInternal _runtime;
    private String                      _prefix;

    private ContentHandler              _contentHandler;
    private ErrorHandler                _errorHandler;
    private DTDHandler                  _dtdHandler;
    private EntityResolver              _entityResolver;
    private final Map<String, Boolean>  _features   = new HashMap<String, Boolean>();
    private final Map<String, Object>   _properties = new HashMap<String, Object>();

    /** Names of the elements started and not ended, the innermost last */
    private final List<String>          _elementStack = new ArrayList<String>();
    private final AttributesImpl        _attributes   = new AttributesImpl();
    private boolean                     _startTagInProgress;

    public JavaSaxWriter(XmlFriendlyReplacer replacer, IoRuntime ioRuntime, RuntimeEngineInternal runtime)
    {
        super(replacer);
        _ioRuntime = ioRuntime;
        _runtime = runtime;
    }

    // ---------------------------------------------------------------- XMLReader

    public boolean getFeature(String name) throws SAXNotRecognizedException
    {
        // A feature that was never set is unrecognized rather than false.
        Boolean value = _features.get(name);
        if (value == null) {
            throw new SAXNotRecognizedException(name);
        }
        return value.booleanValue();
    }

    public void setFeature(String name, boolean value)
    {
        _features.put(name, Boolean.valueOf(value));
    }

    public Object getProperty(String name) throws SAXNotRecognizedException
    {
        // A property set to null is returned as null, not reported as unrecognized.
        if (!_properties.containsKey(name)) {
            throw new SAXNotRecognizedException(name);
        }
        return _properties.get(name);
    }

    /**
     * Takes the XStream (an XStream) and the objects to write (a non-empty list).
     */
    public void setProperty(String name, Object value) throws SAXNotRecognizedException
    {
        // Only the two known properties are checked, and any other name is stored as given. A null
        // value fails the instanceof test, so neither known property can be cleared.
        if (CONFIGURED_XSTREAM_PROPERTY.equals(name)) {
            if (!(value instanceof XStream)) {
                throw new SAXNotRecognizedException(name + " must be an XStream, not " + value);
            }
        }
        else if (SOURCE_OBJECT_LIST_PROPERTY.equals(name)) {
            if (!(value instanceof List) || ((List)value).isEmpty()) {
                throw new SAXNotRecognizedException(name + " must be a non-empty list, not " + value);
            }
        }
        _properties.put(name, value);
    }

    public void setEntityResolver(EntityResolver resolver)
    {
        _entityResolver = resolver;
    }

    public EntityResolver getEntityResolver()
    {
        return _entityResolver;
    }

    public void setDTDHandler(DTDHandler handler)
    {
        _dtdHandler = handler;
    }

    public DTDHandler getDTDHandler()
    {
        return _dtdHandler;
    }

    public void setContentHandler(ContentHandler handler)
    {
        _contentHandler = handler;
    }

    public ContentHandler getContentHandler()
    {
        return _contentHandler;
    }

    public void setErrorHandler(ErrorHandler handler)
    {
        _errorHandler = handler;
    }

    public ErrorHandler getErrorHandler()
    {
        return _errorHandler;
    }

    /**
     * The objects come from the properties, so the system id is not used.
     */
    public void parse(String systemId) throws SAXException
    {
        parse();
    }

    /**
     * The objects come from the properties, so the input source is not used (may be null).
     */
    public void parse(InputSource input) throws SAXException
    {
        parse();
    }

    private void parse() throws SAXException
    {
        // Without a configured XStream, a plain new XStream() is used, which has none of this
        // representation's converters or mappers.
        XStream xstream = (XStream)_properties.get(CONFIGURED_XSTREAM_PROPERTY);
        if (xstream == null) {
            xstream = new XStream();
        }
        List source = (List)_properties.get(SOURCE_OBJECT_LIST_PROPERTY);
        // This is checked again here because the property may never have been set.
        if (source == null || source.isEmpty()) {
            throw new SAXException("No object to write: set " + SOURCE_OBJECT_LIST_PROPERTY);
        }
        if (_contentHandler == null) {
            throw new SAXException("No content handler to write to");
        }

        // The prefix is looked up on every parse. Without an I/O runtime it is null and names go
        // unprefixed.
        _prefix = _ioRuntime == null ? null : _ioRuntime.getNamespacePrefix(JavaRepNode.REP_NAMESPACE_JAVA);
        // Clears what a parse that failed midway left behind: open elements and a pending start
        // tag.
        _elementStack.clear();
        _startTagInProgress = false;

        _contentHandler.startDocument();
        // The mapping must be started before the first startElement and ended after the last
        // endElement.
        if (_prefix != null) {
            _contentHandler.startPrefixMapping(_prefix, JavaRepNode.REP_NAMESPACE_JAVA);
        }
        // StreamException is itself an XStreamException, so it must be caught first.
        try {
            // All the objects go into one document, so the handler sees several top-level elements
            // one after another.
            for (Iterator it = source.iterator(); it.hasNext();) {
                xstream.marshal(it.next(), this);
            }
        }
        catch (StreamException e) {
            // A SAX failure of the content handler, passed through XStream
            if (e.getCause() instanceof SAXException) {
                // startNode, setValue and endNode wrap the handler's SAXException in a
                // StreamException; unwrapping rethrows the handler's own exception.
                throw (SAXException)e.getCause();
            }
            throw new SAXException(e);
        }
        catch (XStreamException e) {
            throw new SAXException(e);
        }
        if (_prefix != null) {
            _contentHandler.endPrefixMapping(_prefix);
        }
        _contentHandler.endDocument();
    }

    // ---------------------------------------------------------------- HierarchicalStreamWriter

    private String qName(String localName)
    {
        // An empty prefix means the default namespace, so names stay unprefixed.
        if (_prefix == null || _prefix.length() == 0) {
            return localName;
        }
        // Without a runtime engine the qualified name is built as prefix:local, for example
        // "j:order".
        return _runtime == null ? _prefix + ":" + localName : _runtime.getPrefixedName(_prefix, localName);
    }

    public void startNode(String name)
    {
        try {
            // Starting a child ends the parent's start tag, whose attributes are then complete.
            flushStartTag();
            // The stack keeps the escaped name, so endElement gets the same name as startElement.
            _elementStack.add(escapeXmlName(name));
            // startElement waits for flushStartTag because XStream adds attributes after
            // startNode, while SAX needs them in the startElement call.
            _startTagInProgress = true;
        }
        catch (SAXException e) {
            throw new StreamException(e);
        }
    }

    public void addAttribute(String name, String value)
    {
        // Attributes are accepted only between startNode and the first child, text or end.
        if (!_startTagInProgress) {
            throw new StreamException(new IllegalStateException("Attribute " + name
                + " outside of a start tag"));
        }
        String localName = escapeXmlName(name);
        // An attribute given twice (the class of a value, by XStream and by a field converter) is
        // written once, with the last value
        int index = _attributes.getIndex(JavaRepNode.REP_NAMESPACE_JAVA, localName);
        if (index >= 0) {
            _attributes.setValue(index, value);
            return;
        }
        _attributes.addAttribute(JavaRepNode.REP_NAMESPACE_JAVA, localName, qName(localName), "CDATA", value);
    }

    public void setValue(String text)
    {
        try {
            flushStartTag();
            // Each setValue call sends its own characters event.
            char[] chars = text.toCharArray();
            _contentHandler.characters(chars, 0, chars.length);
        }
        catch (SAXException e) {
            throw new StreamException(e);
        }
    }

    public void endNode()
    {
        try {
            flushStartTag();
            // The name pushed by the matching startNode, already escaped.
            String localName = _elementStack.remove(_elementStack.size() - 1);
            _contentHandler.endElement(JavaRepNode.REP_NAMESPACE_JAVA, localName, qName(localName));
        }
        catch (SAXException e) {
            throw new StreamException(e);
        }
    }

    private void flushStartTag() throws SAXException
    {
        if (_startTagInProgress) {
            String localName = _elementStack.get(_elementStack.size() - 1);
            // The same AttributesImpl is cleared right after, so a handler must copy any
            // attributes it keeps.
            _contentHandler.startElement(JavaRepNode.REP_NAMESPACE_JAVA, localName, qName(localName), _attributes);
            // Cleared so the next element starts with no attributes.
            _attributes.clear();
            _startTagInProgress = false;
        }
    }

    public void flush()
    {
        // Events are sent as they come
    }

    public void close()
    {
        // Nothing is held open
    }
}
