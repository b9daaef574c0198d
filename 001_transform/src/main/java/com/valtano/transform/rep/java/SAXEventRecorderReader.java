package com.valtano.transform.rep.java;

import com.valtano.base.Event;
import com.valtano.base.LoggerSupport;
import com.valtano.base.SAXEventRecorder;
import com.thoughtworks.xstream.converters.ErrorWriter;
import com.thoughtworks.xstream.io.StreamException;
import com.thoughtworks.xstream.io.xml.QNameMap;
import com.thoughtworks.xstream.io.xml.XmlFriendlyReplacer;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Decorator to manage the use of a the SAXEventRecorder with an AbstractXmlReader.
 *
 */
public class SAXEventRecorderReader extends OaklandAbstractPullReader
{
    private static final Log    _log       = LoggerSupport.makeLogger();

    private QNameMap            _qnameMap;
    private SAXEventRecorder    _in;

    private Event               _currentEvent;
    /**
     * Holds the event current at mark() so reset() can restore it; null means no mark is open.
     */
    private Event               _saveCurrentEvent;
    private Attributes          _attrs;

    private RuntimeEngineInternal _runtime;

    public SAXEventRecorderReader(QNameMap _qnameMap,
            SAXEventRecorder in, RuntimeEngineInternal runtime)
    {
        this(_qnameMap, in, new XmlFriendlyReplacer());
        _runtime = runtime;
    }

    public SAXEventRecorderReader(QNameMap _qnameMap, SAXEventRecorder in,
            XmlFriendlyReplacer replacer)
    {
        super(replacer);
        this._qnameMap = _qnameMap;
        _in = in;
        // Read the start document event, side effect - should do this before
        // the root event in the sequence
        moveDown();
    }

    @Override
    public void mark() {
        // Only one mark may be open at a time; a second mark() before reset() is treated as
        // impossible.
        if (_saveCurrentEvent != null) {
            Util.impossible();
        }
        _saveCurrentEvent = _currentEvent;
        super.mark();
    }

    @Override
    public void reset() {
        super.reset();
        // Restores the event through setCurrentEvent so the cached attributes are cleared too and
        // rebuilt for the restored event.
        setCurrentEvent(_saveCurrentEvent);
        _saveCurrentEvent = null;
    }

    @Override
    protected void setCurrentEvent(Event e)
    {
        _currentEvent = e;
        // Attributes are cached per event, so changing the event must drop the cache.
        _attrs = null;
    }

    @Override
    protected Event getCurrentEvent()
    {
        return _currentEvent;
    }

    @Override
    protected Event pullNextEventOakland()
    {
        try {
            setCurrentEvent(_in.getNextEvent());
            if (_currentEvent == null) {
                // An exhausted recorder is reported as a stream error, never as a null event.
                throw new StreamException("No next event");
            }

            // Skip a single event of type 2 or 3
            if (_currentEvent._event == 2
                    || _currentEvent._event == 3) {
                setCurrentEvent(_in.getNextEvent());
            }
        } catch (SAXException e) {
            throw new StreamException(e);
        }
        return _currentEvent;
    }

    /*
     * Returns the xmlName for the next element following this element. Only call if the
     * current event is START_ELEMENT. Returns null if there are no more element events
     * before the end of the current element.
     */
    @Override
    public String peekNextElementName()
    {
        // Everything read while peeking is undone by the reset() below, so the reader's position
        // does not change.
        mark();
        Event event = null;
        try
        {
            while (true)
            {
                event = readEvent();
                // The first event of type 6 found ends the scan and gives the name.
                if (event._event == 6) {
                    break;
                }

                // If we see an end before a start, then we've reached the end
                // and there is no more children elements
                if (event._event == 7) {
                    event = null;
                    break;
                }
            }
        } catch (Exception e)
        {

        }

        reset();
        if (event != null) {
            return event.getLocalName();
        }
        return null;
    }

    public String getParentAttribute(String attrName) {
        // This gets complicated... We have to retrieve the parent element
        // it's attributes, then return them
        Event event = getParentEvent();
        if (event == null) {
            return null;
        }

        Attributes attrs = SAXEventRecorder.attrsFromEvent(event);
        String result = attrs.getValue(attrName);
        if (result != null) {
            return result;
        }
        // Falls back to the name with the "Java" prefix when the plain attribute name is absent.
        return attrs.getValue(_runtime.getPrefixedName(
                "Java", attrName));
    }

    @Override
    public String getAttribute(String name)
    {
        if (_attrs == null) {
            // Builds the attribute set lazily from the current event and keeps it until the event
            // changes.
            _attrs = SAXEventRecorder.attrsFromEvent(_currentEvent);
        }
        String result = _attrs.getValue(name);
        if (result != null) {
            return result;
        }

        return _attrs.getValue(_runtime.getPrefixedName(
                "Java", name));
    }

    public String getAttribute(int index)
    {
        if (_attrs == null) {
            _attrs = SAXEventRecorder.attrsFromEvent(_currentEvent);
        }
        return _attrs.getValue(index);
    }

    public int getAttributeCount()
    {
        if (_attrs == null) {
            _attrs = SAXEventRecorder.attrsFromEvent(_currentEvent);
        }
        return _attrs.getLength();
    }

    public String getAttributeName(int index)
    {
        if (_attrs == null) {
            _attrs = SAXEventRecorder.attrsFromEvent(_currentEvent);
        }
        return unescapeXmlName(_attrs.getLocalName(index));
    }

    protected String pullElementName()
    {
        // This reader works through pullNextEventOakland, so this method should never be reached.
        Util.impossible();
        return null;
    }

    protected int pullNextEvent()
    {
        Util.impossible();
        return 0;
    }

    protected String pullText()
    {
        Util.impossible();
        return null;
    }

    @Override
    public void appendErrors(ErrorWriter errorWriter)
    {
        super.appendErrors(errorWriter);
    }

    public void close()
    {
        // Nothing needs to be done here
    }
}
