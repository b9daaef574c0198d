package com.valtano.util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.XMLReader;

/**
 * Base of the readers that turn a data format into SAX events. A subclass reads from a
 * {@link Source} in {@link #parse(Source)}; the SAX entry points with an input source or a
 * system id come here as a {@link StreamSource}.
 */
public abstract class AbstractXmlReader implements XMLReader
{
    /**
     * Standard SAX feature names. The constructor presets both so getFeature answers for them
     * before anything is set.
     */
    private static final String NAMESPACES         = "http://xml.org/sax/features/namespaces";

    private static final String NAMESPACE_PREFIXES = "http://xml.org/sax/features/namespace-prefixes";

    protected ContentHandler    _contentHandler;

    protected ErrorHandler      _errorHandler;

    protected DTDHandler        _dtdHandler;

    protected EntityResolver    _entityResolver;

    /** Encoding of the input, for readers that decode bytes themselves */
    protected String            _encoding;

    /** Where in the input the reader is, for the status items it reports */
    protected Locator           _locator;

    private final Map<String, Boolean> _features   = new HashMap<String, Boolean>();

    private final Map<String, Object>  _properties = new HashMap<String, Object>();

    public AbstractXmlReader()
    {
        // The SAX defaults: namespace processing on, and xmlns attributes not reported as
        // attributes.
        _features.put(NAMESPACES, Boolean.TRUE);
        _features.put(NAMESPACE_PREFIXES, Boolean.FALSE);
    }

    /**
     * Reads the source and sends its contents as SAX events to the content handler.
     */
    public abstract void parse(Source input) throws IOException, SAXException;

    /**
     * @return true if the locator is right at the first start element (the reader does not read
     *         ahead before it)
     */
    public boolean isInitialLocatorAccurate()
    {
        // This default suits readers that read ahead; a subclass whose locator is exact overrides
        // it.
        return false;
    }

    /**
     * @return true if the locator points at the start of each element when its start event is
     *         sent
     */
    public boolean isLocatorAccurateAtStartElem()
    {
        return false;
    }

    /**
     * A null input still reaches parse(Source), as an empty StreamSource. Byte and character
     * streams are both copied, and the subclass decides which one it reads.
     */
    public void parse(InputSource input) throws IOException, SAXException
    {
        StreamSource ss = new StreamSource();
        if (input != null) {
            ss.setInputStream(input.getByteStream());
            ss.setReader(input.getCharacterStream());
            ss.setSystemId(input.getSystemId());
            ss.setPublicId(input.getPublicId());
        }
        parse(ss);
    }

    public void parse(String systemId) throws IOException, SAXException
    {
        // The source carries only the system id and no stream.
        parse(new StreamSource(systemId));
    }

    public ContentHandler getContentHandler()
    {
        return _contentHandler;
    }

    public void setContentHandler(ContentHandler handler)
    {
        _contentHandler = handler;
    }

    public ErrorHandler getErrorHandler()
    {
        return _errorHandler;
    }

    public void setErrorHandler(ErrorHandler handler)
    {
        _errorHandler = handler;
    }

    public DTDHandler getDTDHandler()
    {
        return _dtdHandler;
    }

    public void setDTDHandler(DTDHandler handler)
    {
        _dtdHandler = handler;
    }

    public EntityResolver getEntityResolver()
    {
        return _entityResolver;
    }

    public void setEntityResolver(EntityResolver resolver)
    {
        _entityResolver = resolver;
    }

    public boolean getFeature(String name) throws SAXNotRecognizedException
    {
        // A name that was never set, other than the two preset ones, is reported as not
        // recognized.
        Boolean value = _features.get(name);
        if (value == null) {
            throw new SAXNotRecognizedException(name);
        }
        return value.booleanValue();
    }

    public void setFeature(String name, boolean value)
    {
        // Any name is accepted, so after this call getFeature knows it too.
        _features.put(name, Boolean.valueOf(value));
    }

    public Object getProperty(String name) throws SAXNotRecognizedException
    {
        // Checked with containsKey so that a property explicitly set to null reads back as null
        // instead of throwing.
        if (!_properties.containsKey(name)) {
            throw new SAXNotRecognizedException(name);
        }
        return _properties.get(name);
    }

    public void setProperty(String name, Object value)
    {
        _properties.put(name, value);
    }
}
