/*
 * Passes each SAX event it overrides on to the next handler unchanged, after logging one line for
 * it at debug level; the XMLFilterImpl base sends it on to the filter's content handler. A depth
 * counter, raised after each start element is logged and lowered before each end element is
 * logged, indents the lines by two per open element, so nested events read as a tree. The counter
 * belongs to the instance, so one instance follows one event stream at a time.
 */
package com.valtano.util;

import com.valtano.base.LoggerSupport;
import com.valtano.utillog.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * A filter that logs (at debug level) every SAX event passing through it, each line starting
 * with the name given, and passes the events on unchanged.
 */
public class LoggingContentHandler extends XMLFilterImpl
{
    /**
     * Shared by all instances; its debug setting decides whether any line is built at all.
     */
    private static final Log _log = LoggerSupport.makeLogger();

    private final String     _name;

    /**
     * Number of open elements; the indent passed to Util.indent is this times two.
     */
    private int              _depth;

    public LoggingContentHandler(String name)
    {
        _name = name;
    }

    private void log(String text)
    {
        // Checking first skips building the message, including the attribute text, when debug is
        // off.
        if (_log.isDebugEnabled()) {
            _log.debug(_name + ": " + Util.indent(_depth * 2) + text);
        }
    }

    @Override
    public void startDocument() throws SAXException
    {
        log("startDocument");
        super.startDocument();
    }

    @Override
    public void endDocument() throws SAXException
    {
        log("endDocument");
        super.endDocument();
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException
    {
        log("startPrefixMapping: " + prefix + " = " + uri);
        super.startPrefixMapping(prefix, uri);
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException
    {
        log("endPrefixMapping: " + prefix);
        super.endPrefixMapping(prefix);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts)
        throws SAXException
    {
        log("startElement: {" + uri + "}" + localName + " (" + qName + ") "
            + XmlUtils.attrsToString(atts));
        // Raised after logging, so the start line sits at its parent's indent and its children one
        // step deeper; e.g. the root logs at 0 and its child at 2.
        _depth++;
        super.startElement(uri, localName, qName, atts);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        // Lowered before logging, so the end line gets the same indent as its start; the guard
        // keeps the count from going below zero on an unmatched end event.
        if (_depth > 0) {
            _depth--;
        }
        log("endElement: {" + uri + "}" + localName + " (" + qName + ")");
        super.endElement(uri, localName, qName);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        // Only the slice from start for length characters is logged, passed through
        // Util.escapeForPrint.
        log("characters: \"" + Util.escapeForPrint(new String(ch, start, length)) + "\"");
        super.characters(ch, start, length);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
    {
        log("ignorableWhitespace: \"" + Util.escapeForPrint(new String(ch, start, length))
            + "\"");
        super.ignorableWhitespace(ch, start, length);
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException
    {
        log("processingInstruction: " + target + " " + data);
        super.processingInstruction(target, data);
    }

    @Override
    public void skippedEntity(String name) throws SAXException
    {
        log("skippedEntity: " + name);
        super.skippedEntity(name);
    }
}
