package com.valtano.transform.rep.java;

import com.valtano.base.Event;
import com.thoughtworks.xstream.converters.ErrorWriter;
import com.thoughtworks.xstream.core.util.FastStack;
import com.thoughtworks.xstream.io.AttributeNameIterator;
import com.thoughtworks.xstream.io.xml.AbstractXmlReader;
import com.thoughtworks.xstream.io.xml.XmlFriendlyReplacer;

import java.util.Iterator;

/**
 * An XStream reader over recorded SAX events (com.valtano.base.Event), pulled one at a time from
 * a subclass. Works like XStream's AbstractPullReader: the position is an element (the root
 * once the first moveDown is done), and lookahead (hasMoreChildren, getValue, peeking) is
 * undone through mark() and reset(), which replay the events read meanwhile.
 */
public abstract class OaklandAbstractPullReader extends AbstractXmlReader
{
    /** The start element events of the elements the reader is in, the current one on top */
    private final FastStack _elementStack = new FastStack(16);

    /** Events read ahead and given back by reset(), the next one on top */
    private final FastStack _lookahead    = new FastStack(4);

    /** Events read since mark(), the latest on top */
    private final FastStack _lookback     = new FastStack(4);

    private boolean         _marked;

    protected OaklandAbstractPullReader(XmlFriendlyReplacer replacer)
    {
        super(replacer);
    }

    /**
     * @return the next event of the input (never null; the end of the input is a StreamException);
     *         it becomes the current event
     */
    protected abstract Event pullNextEventOakland();

    protected abstract Event getCurrentEvent();

    protected abstract void setCurrentEvent(Event e);

    /**
     * @return the name of the next child element of the current element, null if there is none
     */
    public abstract String peekNextElementName();

    /**
     * Reads the next event, the ones given back by reset() first.
     */
    protected Event readEvent()
    {
        Event event;
        if (_lookahead.hasStuff()) {
            event = (Event)_lookahead.pop();
            // A replayed event must become the current event again, since the subclass reads names
            // and text from it. Pulled events become current in pullNextEventOakland.
            setCurrentEvent(event);
        }
        else {
            event = pullNextEventOakland();
        }
        // Replayed events are recorded again while marked, so a mark made during a replay can be
        // reset as well.
        if (_marked) {
            _lookback.push(event);
        }
        return event;
    }

    /**
     * From here, the events read are kept so that reset() can give them back.
     */
    public void mark()
    {
        _marked = true;
    }

    /**
     * Gives back the events read since mark(), so that they are read again.
     */
    public void reset()
    {
        // Popping the lookback (latest first) onto the lookahead puts the earliest event on top:
        // after reading A, B, C, they are read again as A, B, C.
        while (_lookback.hasStuff()) {
            _lookahead.push(_lookback.pop());
        }
        _marked = false;
    }

    /**
     * @return the start event of the parent of the current element, null at the root
     */
    protected Event getParentEvent()
    {
        int size = _elementStack.size();
        // The current element is on top, so its parent is second from the top. Fewer than two
        // means the root, or no moveDown yet.
        return size < 2 ? null : (Event)_elementStack.get(size - 2);
    }

    private void move()
    {
        Event event = readEvent();
        // Text, processing instructions and document events pass without changing the depth.
        switch (event._event) {
        case Event.START_ELEMENT:
            _elementStack.push(event);
            break;
        case Event.END_ELEMENT:
            _elementStack.pop();
            break;
        default:
            break;
        }
    }

    public void moveDown()
    {
        int currentDepth = _elementStack.size();
        // Loops until one level deeper, skipping text before the child. If an end comes first, for
        // example at depth 2, the depth falls to 1 and there is no child.
        while (_elementStack.size() <= currentDepth) {
            move();
            if (_elementStack.size() < currentDepth) {
                throw new IllegalStateException("No child element to move down to");
            }
        }
    }

    public void moveUp()
    {
        int currentDepth = _elementStack.size();
        // Skips the rest of the current element, its remaining children included, until its end
        // pops it below the starting depth.
        while (_elementStack.size() >= currentDepth) {
            move();
        }
    }

    public boolean hasMoreChildren()
    {
        // Reads ahead only: reset gives every event back, so the position is the same whichever
        // branch returns.
        mark();
        try {
            while (true) {
                switch (readEvent()._event) {
                case Event.START_ELEMENT:
                    return true;
                case Event.END_ELEMENT:
                // The end of the document also ends the search, so nothing past the input is read.
                case Event.END_DOCUMENT:
                    return false;
                default:
                    break;
                }
            }
        }
        finally {
            // Runs on return and on a StreamException, leaving no mark set.
            reset();
        }
    }

    /**
     * The text up to the next element start or end.
     */
    public String getValue()
    {
        mark();
        StringBuilder sb = new StringBuilder();
        try {
            Event event = readEvent();
            // The text ends at the first element start or end; a processing instruction inside it
            // is skipped and does not end it.
            while (event._event == Event.CHARACTERS || event._event == Event.IGNORABLE_WHITESPACE
                || event._event == Event.PROCESSING_INSTRUCTION) {
                if (event._event != Event.PROCESSING_INSTRUCTION) {
                    sb.append(event.getCharsAsString());
                }
                event = readEvent();
            }
        }
        finally {
            // The text is given back too, and moveDown or moveUp reads past it.
            reset();
        }
        return sb.toString();
    }

    public String getNodeName()
    {
        // Valid only after the first moveDown; before that the stack is empty.
        Event current = (Event)_elementStack.peek();
        return unescapeXmlName(current.getLocalName());
    }

    @Override
    public String peekNextChild()
    {
        String name = peekNextElementName();
        return name == null ? null : unescapeXmlName(name);
    }

    public Iterator getAttributeNames()
    {
        return new AttributeNameIterator(this);
    }

    /**
     * Tells where the reader is: the path of the elements it is in.
     */
    public void appendErrors(ErrorWriter errorWriter)
    {
        errorWriter.add("stack", printStack(_elementStack));
    }

    /**
     * @return the path of the elements of a stack of start element events (or names), for
     *         example /order/lines/line
     */
    public static String printStack(FastStack stack)
    {
        StringBuilder sb = new StringBuilder();
        // Goes from the bottom of the stack (the root) up, as in /order/lines/line.
        for (int i = 0; i < stack.size(); i++) {
            Object elem = stack.get(i);
            sb.append('/');
            sb.append(elem instanceof Event ? ((Event)elem).getLocalName() : String.valueOf(elem));
        }
        return sb.toString();
    }
}
