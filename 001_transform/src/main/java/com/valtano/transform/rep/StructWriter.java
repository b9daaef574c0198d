package com.valtano.transform.rep;

import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.transform.struct.StructReader;
import com.valtano.util.XmlUtils;

import org.xml.sax.SAXException;

/**
 * Convenient methods for writing the contents of a struct, by feeding
 * SAX-style start and end element events to a StructReader.
 * 
 * Elements are written in a strict hierarchy: each element started must be
 * ended before its parent is ended.
 */
public class StructWriter
    {
    
    /**
     * Passed as the namespace URI and qualified name, since elements here are plain local names.
     */
    public static final String EMPTY_STRING = "";
    
    private final StructReader _reader;
    
    /**
     * Opening the writer starts the document at once. close() must be called to end it.
     */
    public StructWriter(StructNode struct)
        {
        try
            {
            _reader = new StructReader(struct, struct.getProjectNode(), struct.getRuntime());
            _reader.startDocument();
            }
        catch (SAXException e)
            {
            // SAX failures are wrapped unchecked, so callers of this writer do not have to declare
            // SAXException.
            throw new StructWriterException(e);
            }
        }
    
    public void close()
        {
        try
            {
            _reader.endDocument();
            }
        catch (SAXException e)
            {
            throw new StructWriterException(e);
            }
        }
    
    public ElemNode startElement(String elemName)
        {
        try
            {
            // No attributes are passed; only element names are written.
            _reader.startElement(EMPTY_STRING, elemName, EMPTY_STRING,
            XmlUtils.EMPTY_ATTR);
            // After a start, the current node is the element just begun.
            return (ElemNode)_reader.getCurrentNode();
            }
        catch (SAXException e)
            {
            throw new StructWriterException(e);
            }
        }
    
    public ElemNode endElement(String elemName)
        {
        try
            {
            _reader.endElement(EMPTY_STRING, elemName, EMPTY_STRING);
            // This returns whatever node the reader reports as current after the end, not the
            // element that was just ended.
            return (ElemNode)_reader.getCurrentNode();
            }
        catch (SAXException e)
            {
            throw new StructWriterException(e);
            }
        }
    
    public ElemNode getCurrentNode()
        {
        return (ElemNode)_reader.getCurrentNode();
        }
    
    }
