/*
 * Builds DOM nodes from SAX events under a starting node. Each start element creates an element
 * and appends it to the current node, which then becomes current until the end element moves back
 * to the parent. Prefix mappings wait until the next start element and are written onto it as
 * xmlns attributes. Adjacent text events merge into one text node. The start node's document
 * creates every node, so the node must be a document or belong to one.
 */
package com.valtano.util;

import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds DOM nodes from SAX events, appended to the given document (or to the node given).
 */
public class SaxToDomHandler extends DefaultHandler
{
    /**
     * Creates every node; it is the given node when that is a Document, else that node's owner.
     */
    private final Document     _document;

    /**
     * Receives new children; starts at the given node and moves down on each start element and
     * back up on each end element.
     */
    private Node               _current;

    // Namespace declarations waiting for the next element: prefix, uri, prefix, uri ...
    private final List<String> _pendingNs = new ArrayList<String>();

    public SaxToDomHandler(Node node)
    {
        _current = node;
        _document = node instanceof Document ? (Document)node : node.getOwnerDocument();
    }

    @Override
    public void startPrefixMapping(String prefix, String uri)
    {
        _pendingNs.add(prefix);
        _pendingNs.add(uri);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts)
        throws SAXException
    {
        // Uses the qualified name when there is one, else the local name, since the qName may be
        // empty.
        String name = qName != null && qName.length() > 0 ? qName : localName;
        // An empty namespace URI is passed as null, so the element has no namespace.
        Element elem = _document.createElementNS(uri == null || uri.length() == 0 ? null : uri,
            name);
        for (int i = 0; i < _pendingNs.size(); i += 2) {
            String prefix = _pendingNs.get(i);
            // A null or empty prefix is the default namespace; e.g. prefix "a" with uri "u" gives
            // xmlns:a="u".
            String attrName = prefix == null || prefix.length() == 0 ? "xmlns" : "xmlns:"
                + prefix;
            elem.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, attrName,
                _pendingNs.get(i + 1));
        }
        // Cleared so the declarations land only on the element they came before.
        _pendingNs.clear();
        for (int i = 0; i < atts.getLength(); i++) {
            String aName = atts.getQName(i);
            if (aName == null || aName.length() == 0) {
                aName = atts.getLocalName(i);
            }
            String aUri = atts.getURI(i);
            // xmlns attributes get the XMLNS namespace, since setAttributeNS rejects an xmlns name
            // under any other.
            if (aName.equals("xmlns") || aName.startsWith("xmlns:")) {
                aUri = XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
            }
            elem.setAttributeNS(aUri == null || aUri.length() == 0 ? null : aUri, aName,
                atts.getValue(i));
        }
        _current.appendChild(elem);
        _current = elem;
    }

    @Override
    public void endElement(String uri, String localName, String qName)
    {
        // Goes back to the node that was current before the matching start element.
        _current = _current.getParentNode();
    }

    @Override
    public void characters(char[] ch, int start, int length)
    {
        // Text directly under the document cannot be held by DOM
        if (_current instanceof Document) {
            return;
        }
        Node last = _current.getLastChild();
        // SAX may split one run of text over several events; e.g. "ab" then "c" gives one node
        // "abc".
        if (last != null && last.getNodeType() == Node.TEXT_NODE) {
            last.setNodeValue(last.getNodeValue() + new String(ch, start, length));
        } else {
            _current.appendChild(_document.createTextNode(new String(ch, start, length)));
        }
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length)
    {
        // Ignorable whitespace is kept as text like any other characters.
        characters(ch, start, length);
    }

    @Override
    public void processingInstruction(String target, String data)
    {
        // Appended wherever the current node is, including the document itself.
        _current.appendChild(_document.createProcessingInstruction(target, data));
    }
}
