package com.valtano.util;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * An {@link XMLWriter} for data documents (no mixed content): each element starts on its own
 * line, indented by the indent step per level; an element holding only text stays on one line.
 */
public abstract class DataWriter extends XMLWriter
{
    /**
     * States of the current element: nothing written inside it yet, a child element written, or
     * text written.
     */
    private static final int SEEN_NOTHING = 0;

    private static final int SEEN_ELEMENT = 1;

    private static final int SEEN_DATA    = 2;

    private int              _indentStep;

    private int              _state       = SEEN_NOTHING;

    // What was seen in each open element
    private final java.util.ArrayDeque<Integer> _stateStack = new java.util.ArrayDeque<Integer>();

    public void setIndentStep(int indentStep)
    {
        _indentStep = indentStep;
    }

    public int getIndentStep()
    {
        return _indentStep;
    }

    private void newLineAndIndent(int level) throws SAXException
    {
        write("\n" + Util.indent(level * _indentStep));
    }

    @Override
    public void startDocument() throws SAXException
    {
        // Reset so that one writer can write several documents.
        _state = SEEN_NOTHING;
        _stateStack.clear();
        super.startDocument();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts)
        throws SAXException
    {
        // Records for the parent that it now holds an element, restored when this element ends;
        // the new element starts with nothing seen.
        _stateStack.push(Integer.valueOf(SEEN_ELEMENT));
        _state = SEEN_NOTHING;
        // Inside an element, the parent's start tag is closed before the line break, so the break
        // is content of the parent and not part of the tag.
        if (_depth > 0) {
            closeStartTag();
            newLineAndIndent(_depth);
        }
        super.startElement(uri, localName, qName, atts);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        // Only an element with child elements gets its end tag on a new line. One holding text, or
        // nothing, closes on the same line.
        if (_state == SEEN_ELEMENT) {
            newLineAndIndent(_depth - 1);
        }
        super.endElement(uri, localName, qName);
        // An empty stack (more ends than starts) falls back to the start state instead of
        // throwing.
        _state = _stateStack.isEmpty() ? SEEN_NOTHING : _stateStack.pop().intValue();
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        _state = SEEN_DATA;
        super.characters(ch, start, length);
    }
}
