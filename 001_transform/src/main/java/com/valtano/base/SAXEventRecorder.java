package com.valtano.base;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Result;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

import com.valtano.util.Serializer;

/**
 * Records the SAX events it receives so that they can be replayed later, once or several times,
 * to another content handler, or read one by one ({@link #getNextEvent()}); a reader in another
 * thread can wait for events still to come ({@link #getNextEventOrBlock()}).
 * <p>
 * When a content handler is set, every event is also passed on to it as it is recorded. As an
 * XMLReader (a filter in a chain of SAX handlers) its parse replays what it recorded. As the
 * Serializer of an output that is not written as text (Java objects), it keeps the events for
 * whoever reads them; the output it is given is kept for that reader.
 * Subclasses can change what is recorded by overriding the content handler methods, and where a
 * replay takes its events from with {@link #setupReplay()} and {@link #nextEventForReplay()}.
 */
public class SAXEventRecorder extends XMLFilterImpl implements Serializer
{
    /**
     * Shared by every event without attributes, so callers must not change it.
     */
    protected static final Attributes EMPTY_ATTRS = new AttributesImpl();

    protected List<Event>    _events = new ArrayList<Event>();
    protected Event          _mostRecentlyAddedEvent;
    /** Depth of the element being recorded; the document element is at level 0. */
    protected int            _elementDepth;
    protected ContentHandler _contentHandler;
    protected java.util.ArrayDeque<ContentHandler> _handlerStack =
        new java.util.ArrayDeque<ContentHandler>();
    /** Stands for "no handler" on the stack, which holds no nulls. */
    private static final ContentHandler NO_HANDLER = new org.xml.sax.helpers.DefaultHandler();
    protected Locator        _locator;

    /** Index of the next event for getNextEvent. */
    protected int            _nextIndex;
    /** Index of the next event of the running replay. */
    protected int            _replayIndex;
    /** The end of the document was recorded; nothing more comes. */
    protected boolean        _complete;

    public SAXEventRecorder()
    {
    }

    /** The attributes of a start element event (empty when it has none). */
    public static Attributes attrsFromEvent(Event event)
    {
        // Parameter 3 is the attributes of a start element (after URI, local name and qualified
        // name); anything else, null included, gives the empty set.
        Object attrs = event == null ? null : event.getParm(3);
        if (attrs instanceof Attributes)
        {
            return (Attributes)attrs;
        }
        return EMPTY_ATTRS;
    }

    public void setContentHandler(ContentHandler ch)
    {
        _contentHandler = ch;
    }

    public ContentHandler getContentHandler()
    {
        return _contentHandler;
    }

    protected OutputStream _outputStream;
    protected Writer       _outputWriter;
    protected Result       _result;

    public ContentHandler asContentHandler()
    {
        return this;
    }

    public OutputStream getOutputByteStream()
    {
        return _outputStream;
    }

    public Writer getOutputCharStream()
    {
        return _outputWriter;
    }

    public void setOutputByteStream(OutputStream output)
    {
        _outputStream = output;
    }

    public void setOutputCharStream(Writer output)
    {
        _outputWriter = output;
    }

    public void setResult(Result result)
    {
        _result = result;
    }

    public Result getResult()
    {
        return _result;
    }

    /** As a reader: sends the recorded events to the content handler. */
    public void parse(InputSource input) throws SAXException, IOException
    {
        // The input is ignored; with no content handler nothing is sent.
        if (_contentHandler != null)
        {
            replay(_contentHandler);
        }
    }

    public void parse(String systemId) throws SAXException, IOException
    {
        // The system id is ignored as well.
        parse((InputSource)null);
    }

    /** Events are passed on to the handler until the matching popContentHandler. */
    public void pushContentHandler(ContentHandler ch)
    {
        // ArrayDeque refuses null elements, so a missing handler is pushed as NO_HANDLER and
        // turned back into null on pop.
        _handlerStack.push(_contentHandler == null ? NO_HANDLER : _contentHandler);
        _contentHandler = ch;
    }

    /** Events are passed on to the handler they went to before the last push again. */
    public void popContentHandler()
    {
        // Every pop needs an earlier push; on an empty stack ArrayDeque.pop throws
        // NoSuchElementException.
        ContentHandler ch = _handlerStack.pop();
        _contentHandler = ch == NO_HANDLER ? null : ch;
    }

    public synchronized List<Event> getEvents()
    {
        // This is the live list, not a copy; a reader iterating it while events are recorded must
        // hold the recorder's lock.
        return _events;
    }

    public synchronized int getEventCount()
    {
        return _events.size();
    }

    protected synchronized void addEvent(Event e)
    {
        _events.add(e);
        _mostRecentlyAddedEvent = e;
        // Wakes readers waiting in getNextEventOrBlock.
        notifyAll();
    }

    public synchronized void removeEvent(Event e)
    {
        int i = _events.indexOf(e);
        if (i < 0)
        {
            return;
        }
        _events.remove(i);
        // Keeps the reader on the same next event, e.g. removing index 2 while _nextIndex is 5
        // makes it 4.
        if (_nextIndex > i)
        {
            _nextIndex--;
        }
        _mostRecentlyAddedEvent = _events.isEmpty() ? null : _events.get(_events.size() - 1);
    }

    /** Forgets every event, to record a new document. */
    public synchronized void clear()
    {
        _events.clear();
        _mostRecentlyAddedEvent = null;
        _elementDepth = 0;
        _nextIndex = 0;
        _complete = false;
    }

    /** The next recorded event not yet read, or null when there is none (yet). */
    public synchronized Event getNextEvent() throws SAXException
    {
        if (_nextIndex < _events.size())
        {
            return _events.get(_nextIndex++);
        }
        return null;
    }

    /**
     * The next recorded event not yet read; waits for it while the document is being recorded.
     * Returns null when the whole document has been read.
     */
    public synchronized Event getNextEventOrBlock() throws SAXException
    {
        // A loop, not an if: a wakeup may come without a new event, or with events removed
        // meanwhile.
        while (_nextIndex >= _events.size())
        {
            if (_complete)
            {
                // Null only once the end of the document was recorded and every event has been
                // read.
                return null;
            }
            try
            {
                wait();
            }
            catch (InterruptedException ex)
            {
                // Restores the interrupt flag; the cancel exception stops the pipeline without an
                // extra error item.
                Thread.currentThread().interrupt();
                throw new SAXCanceledException("Interrupted while waiting for events");
            }
        }
        return _events.get(_nextIndex++);
    }

    // ------------------------------------------------------------------ replay

    /** Sends every recorded event to the handler. */
    public void replay(ContentHandler ch) throws SAXException
    {
        setupReplay();
        Event e;
        while ((e = nextEventForReplay()) != null)
        {
            send(e, ch);
        }
    }

    /**
     * Sends the recorded events up to and including the one at lastIndex to the handler; with
     * remove, they are then dropped, so that a later replay sends only the rest.
     */
    public void replay(ContentHandler ch, int lastIndex, boolean remove) throws SAXException
    {
        // The events are copied under the lock and sent outside it, so the handler runs without
        // holding the recorder and recording can go on meanwhile.
        List<Event> sent;
        synchronized (this)
        {
            // E.g. lastIndex 4 with 10 events sends indexes 0 to 4 (end 5); a lastIndex past the
            // end sends all, a negative one sends nothing.
            int end = Math.min(lastIndex + 1, _events.size());
            if (end < 0)
            {
                end = 0;
            }
            sent = new ArrayList<Event>(_events.subList(0, end));
            if (remove)
            {
                _events.subList(0, end).clear();
                // Shifts the read position by the dropped count, e.g. 7 with end 5 becomes 2; a
                // reader that had not reached them starts at 0.
                _nextIndex = Math.max(0, _nextIndex - end);
                _mostRecentlyAddedEvent = _events.isEmpty() ? null
                    : _events.get(_events.size() - 1);
            }
        }
        for (Event e : sent)
        {
            send(e, ch);
        }
    }

    /** Called at the start of a replay. */
    protected void setupReplay()
    {
        // Every replay starts at the first event, so replaying twice sends the whole list twice.
        _replayIndex = 0;
    }

    /** The next event to replay, null at the end. */
    protected Event nextEventForReplay() throws SAXException
    {
        // The lock is held only to take one event; the size is checked each time, so events
        // recorded during a replay are sent too.
        synchronized (this)
        {
            if (_replayIndex < _events.size())
            {
                return _events.get(_replayIndex++);
            }
        }
        return null;
    }

    /** Sends one event to the handler. */
    public static void send(Event e, ContentHandler ch) throws SAXException
    {
        switch (e._event)
        {
        case Event.START_PREFIX_MAPPING:
            ch.startPrefixMapping((String)e.getParm(0), (String)e.getParm(1));
            break;
        case Event.END_PREFIX_MAPPING:
            ch.endPrefixMapping((String)e.getParm(0));
            break;
        case Event.START_DOCUMENT:
            ch.startDocument();
            break;
        case Event.END_DOCUMENT:
            ch.endDocument();
            break;
        case Event.START_ELEMENT:
            ch.startElement((String)e.getParm(0), (String)e.getParm(1), (String)e.getParm(2),
                attrsFromEvent(e));
            break;
        case Event.END_ELEMENT:
            ch.endElement((String)e.getParm(0), (String)e.getParm(1), (String)e.getParm(2));
            break;
        case Event.CHARACTERS:
            if (e.getChars() != null)
            {
                // The event's characters are read from offset 0, whatever start was given to
                // setChars.
                ch.characters(e.getChars(), 0, e.length);
            }
            break;
        case Event.IGNORABLE_WHITESPACE:
            if (e.getChars() != null)
            {
                ch.ignorableWhitespace(e.getChars(), 0, e.length);
            }
            break;
        case Event.PROCESSING_INSTRUCTION:
            ch.processingInstruction((String)e.getParm(0), (String)e.getParm(1));
            break;
        case Event.SKIPPED_ENTITY:
            ch.skippedEntity((String)e.getParm(0));
            break;
        default:
            // Events of the pull engine have no SAX form
            break;
        }
    }

    // ------------------------------------------------------------------ recording

    protected Event newEvent(byte type)
    {
        // The event keeps the depth at which it was recorded.
        return new Event(type, (short)0, (short)_elementDepth);
    }

    public void setDocumentLocator(Locator locator)
    {
        // Kept even without a handler, so one set later has no locator passed on from here.
        _locator = locator;
        if (_contentHandler != null)
        {
            _contentHandler.setDocumentLocator(locator);
        }
    }

    public void startDocument() throws SAXException
    {
        // Earlier events are kept; only clear() forgets them. The flag is reset under the lock so
        // a waiting reader blocks again instead of ending.
        synchronized (this)
        {
            _complete = false;
            _elementDepth = 0;
        }
        // The event is recorded before it is passed on, so it stays recorded even if the handler
        // throws.
        addEvent(newEvent(Event.START_DOCUMENT));
        if (_contentHandler != null)
        {
            _contentHandler.startDocument();
        }
    }

    public void endDocument() throws SAXException
    {
        Event e = newEvent(Event.END_DOCUMENT);
        // Flag and event change in one lock hold, so a woken reader sees both together.
        synchronized (this)
        {
            _complete = true;
            addEvent(e);
        }
        if (_contentHandler != null)
        {
            _contentHandler.endDocument();
        }
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException
    {
        Event e = newEvent(Event.START_PREFIX_MAPPING);
        e.setParms(prefix, uri);
        addEvent(e);
        if (_contentHandler != null)
        {
            _contentHandler.startPrefixMapping(prefix, uri);
        }
    }

    public void endPrefixMapping(String prefix) throws SAXException
    {
        Event e = newEvent(Event.END_PREFIX_MAPPING);
        e.setParms(prefix);
        addEvent(e);
        if (_contentHandler != null)
        {
            _contentHandler.endPrefixMapping(prefix);
        }
    }

    public void startElement(String namespaceURI, String localName, String qName,
        Attributes atts) throws SAXException
    {
        // Recorded with the depth before the increment: the document element at 0, its children at
        // 1.
        addEvent(new Event(Event.START_ELEMENT, (short)0, (short)_elementDepth, namespaceURI,
            localName, qName, atts));
        _elementDepth++;
        if (_contentHandler != null)
        {
            _contentHandler.startElement(namespaceURI, localName, qName, atts);
        }
    }

    public void endElement(String namespaceURI, String localName, String qName)
        throws SAXException
    {
        // Decremented first, so the end event has the same depth as its start.
        _elementDepth--;
        addEvent(new Event(Event.END_ELEMENT, (short)0, (short)_elementDepth, namespaceURI,
            localName, qName));
        if (_contentHandler != null)
        {
            _contentHandler.endElement(namespaceURI, localName, qName);
        }
    }

    public void characters(char[] ch, int start, int length) throws SAXException
    {
        Event e = newEvent(Event.CHARACTERS);
        e.setChars(ch, start, length);
        addEvent(e);
        if (_contentHandler != null)
        {
            _contentHandler.characters(ch, start, length);
        }
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
    {
        Event e = newEvent(Event.IGNORABLE_WHITESPACE);
        e.setChars(ch, start, length);
        addEvent(e);
        if (_contentHandler != null)
        {
            _contentHandler.ignorableWhitespace(ch, start, length);
        }
    }

    public void processingInstruction(String target, String data) throws SAXException
    {
        Event e = newEvent(Event.PROCESSING_INSTRUCTION);
        e.setParms(target, data);
        addEvent(e);
        if (_contentHandler != null)
        {
            _contentHandler.processingInstruction(target, data);
        }
    }

    public void skippedEntity(String name) throws SAXException
    {
        Event e = newEvent(Event.SKIPPED_ENTITY);
        e.setParms(name);
        addEvent(e);
        if (_contentHandler != null)
        {
            _contentHandler.skippedEntity(name);
        }
    }
}
