package com.valtano.transform;

import com.valtano.base.LoggerSupport;
import com.valtano.base.NodeLocationCache;
import com.valtano.transform.runtime.ElemLookupFilter;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.AbstractXmlReader;
import com.valtano.util.ByteLocator;
import com.valtano.util.ByteLocatorImpl;
import com.valtano.utillog.Log;

import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.LocatorImpl;

/**
 * Takes SAX events and creates a cache of the physical locations for
 * elements.
 * 
 */
public class DocumentLocatorReader
    extends ElemLookupFilter
{

    private static final Log _log = LoggerSupport.makeLogger();
    
    protected StructNode               _structNode;

    // Used to track locator information for the start element.
    // This gets specially recorded if cannot be accurate
    protected ByteLocator              _prevLocation;

    // This is the element that is being recorded, it is recorded
    // when we get to the next time that we do setPrevAndRecord
    protected RuntimeElemNode          _recordEndElem;
    protected ByteLocator              _recordEndStartLoc;

    protected IoRuntime                _ioRuntime;
    protected NodeLocationCache        _cache;

    protected boolean                  _clearOffsetOnNextReport;

    // Holds the state of the current reader stack
    protected Stack<ElemProviderStackElem> _readerStack;

    // These are on a per reader basis
    static class ElemProviderStackElem
    {
        Locator       _locator;
        ByteLocator   _locationOffset;
        boolean       _readerAccurateAtStartElement;
        boolean       _readerAccurateAtInitialStartElement;
        boolean       _readerNeedsCol2Fix;
    }

    public DocumentLocatorReader(StructNode structNode,
                                 NodeLocationCache cache)
    {
        super(structNode.getRootElem(), null, false);
        _useReadOnly = false;
        _structNode = structNode;
        _onlyVisible = true;
        _cache = cache;
        _readerStack = new Stack<ElemProviderStackElem>();
    }

    protected ByteLocator copyLocator(Locator locator)
    {
        return new ByteLocatorImpl(locator);
    }
    
    protected void setPrevAndRecord()
    {
        if (_recordEndElem != null) {

            // Generate the final location information for the element just
            // saved
            // The sax locator information is not always exactly the right
            // thing depending on the configuration (namespaces, prefixes,
            // attributes)
            ByteLocator loc = getAdjustedByteLocator();

            // The pending element is finalized with its adjusted start and the current previous
            // location as its end, so it must be flushed before _prevLocation is overwritten
            // below.
            _cache.addNode(_recordEndElem, loc, _prevLocation);
            _recordEndElem = null;

            // After a reader was popped, the first record that follows switches the cache back to
            // the enclosing reader's offset, or to no offset when the stack is empty.
            if (_clearOffsetOnNextReport) {
                // Our containing reader's offset is used now
                // so that we properly have the start location
                if (_readerStack.size() > 0) {
                    _cache.setOffset(_readerStack.peek()._locationOffset);
                }
                else {
                    _cache.setOffset(null);
                }
            }
            _clearOffsetOnNextReport = false;
        }

        // If we're starting a new reader, this may show up as NULL
        if (getCurrentLocator() != null) {
            // A copy is made because the SAX reader keeps a pointer to
            // its locator and keeps changing it
            _prevLocation = new ByteLocatorImpl(getCurrentLocator());
            // Column 2 is rewritten to 1 only for readers flagged at push time as needing the fix,
            // which are the non-AbstractXmlReader readers.
            if (
                _prevLocation.getColumnNumber() == 2 &&
                isCurrentReaderNeedsCol2Fix()) {
                // Deal with a Xerces bug
                // There can be horizontal white space at the beginning
                // of a line that is not returned as the column number
                // We assume this to be 1 as that is what StAX and most
                // other readers return
                // The side effect of this is that if there is a line
                // with other white space before the element, it is always
                // reported an tabs, but that is a rare occurrence
                ((LocatorImpl)_prevLocation).setColumnNumber(1);
            }
        }

        if (_log.isDebugEnabled()) {
            _log.debug("setPrev: locator: " +
                       NodeLocationCache.locatorToString(_prevLocation));
        }
    }

    // We need to adjust the column by the element's start offset since the
    // column is reported at the current cursor location, not the beginning of
    // the element itself
    private ByteLocator getAdjustedByteLocator(){

        // With no start offset and no column on the element, the saved start locator is returned
        // as is; callers must not modify the result.
        if (_recordEndElem.getStartOffset() == 0 && _recordEndElem.getColumn() == 0) {
            // No need to allocate a new object
            return _recordEndStartLoc;
        }
        ByteLocatorImpl loc = new ByteLocatorImpl(_recordEndStartLoc);
        // A start offset takes precedence over the element's column, because the reported column
        // is the cursor position rather than the element start; a reported column of 10 with
        // offset 3 becomes 13.
        if (_recordEndElem.getStartOffset() != 0) {
            loc.setColumnNumber(loc.getColumnNumber() + _recordEndElem.getStartOffset());
        }
        // If we don't have an offset, then if we have a column, use that
        else if (_recordEndElem.getColumn() > 0) {
            loc.setColumnNumber(_recordEndElem.getColumn());
        }
        return loc;
    }

    public void pushReader(org.xml.sax.XMLReader reader)
    {
        if (_log.isDebugEnabled()) {
            _log.debug("pushReader: " + reader);
        }

        // Save off the "offset" information for the reader we are pushing
        // because when we switch, the numbers reported will start
        // again from the beginning of the new reader
        ByteLocatorImpl locationOffset = (ByteLocatorImpl)_prevLocation;

        // The first reader pushed, or one pushed before any location has been seen, keeps
        // _prevLocation as its offset without any line adjustment and does not change the cache
        // offset.
        if (_readerStack.size() > 0 && _prevLocation != null) {
            // The line offset needs to one less than reported, because the
            // line number starts at 1
            // (the number of newlines, not the number of lines) - if we're
            // on line 6, there have five newlines before
            locationOffset = new ByteLocatorImpl(_prevLocation);
            ByteLocator prevLocationOffset = _readerStack.peek()._locationOffset;

            // The offset may be NULL if this reader is first in a chain
            if (prevLocationOffset != null) {
                // Convert the new reader's 1-based line number into an absolute line by adding the
                // enclosing reader's offset and subtracting one, so a reader starting on outer
                // line 6 reports its line 1 as 6, its line 3 as 8.
                locationOffset.setLineNumber(locationOffset.getLineNumber() +
                                             _readerStack.peek()._locationOffset.getLineNumber() - 1);
            }

            // This needs to be "snapshot" right now, so updates that
            // are made to the locationOffset instance does not get applied
            _cache.setOffset(locationOffset);
        }

        ElemProviderStackElem se = new ElemProviderStackElem();
        se._locationOffset = locationOffset;
        
        // The accuracy flags are captured at push time, so later changes in the reader do not
        // affect this stack entry.
        if (reader instanceof AbstractXmlReader) {
            // Initialize to the saved value, since this will get stomped on
            // each time there is a new started element or a setDocumentLocator
            AbstractXmlReader xmlReader = (AbstractXmlReader)reader;
            se._readerAccurateAtStartElement = xmlReader.isLocatorAccurateAtStartElem();
            se._readerAccurateAtInitialStartElement = xmlReader.isInitialLocatorAccurate();
        }
        else if (reader instanceof org.xml.sax.XMLReader) {
            // Other readers are never treated as accurate

            // We need to adjust the column always, because the current
            // column is actually one past where we want to be
            se._readerNeedsCol2Fix = true;
        }
        _readerStack.push(se);
    }

    public void popReader()
    {
        if (_log.isDebugEnabled()) {
            _log.debug("popReader");
        }
        _readerStack.pop();
        // The cache offset is not restored right away; it is deferred until the next
        // setPrevAndRecord so the pending element of the popped reader is still recorded with the
        // inner offset.
        _clearOffsetOnNextReport = true;
    }
    
    protected Locator getCurrentLocator()
    {
        // All current-reader accessors peek the reader stack and fail with EmptyStackException if
        // no reader has been pushed.
        ElemProviderStackElem se = _readerStack.peek();
        return se._locator;
    }

    protected void setCurrentLocator(Locator locator)
    {
        ElemProviderStackElem se = _readerStack.peek();
        se._locator = locator;
    }
    
    protected boolean isCurrentReaderAccurateAtStartElement()
    {
        ElemProviderStackElem se = _readerStack.peek();
        return se._readerAccurateAtStartElement;        
    }

    protected boolean isCurrentReaderAccurateAtInitialStartElement()
    {
        ElemProviderStackElem se = _readerStack.peek();
        return se._readerAccurateAtInitialStartElement;
    }

    protected boolean isCurrentReaderNeedsCol2Fix()
    {
        ElemProviderStackElem se = _readerStack.peek();
        return se._readerNeedsCol2Fix;
    }

    // Events are processed in the same order as the structure
    // So, if we match up the reported events with the
    // parts of the structure

    @Override
    public void processingInstruction(String target, String data)
        throws SAXException
    {
        // Any processing instruction advances the recorded position and may finalize a pending
        // element.
        setPrevAndRecord();
    }
    
    @Override
    public void startDocument()
        throws SAXException
    {
        super.startDocument();
    }

    @Override
    public void endDocument()
        throws SAXException
    {
        super.endDocument();

        // This is to handle trailing comments - it stomps on the information
        // from the previous element.

        // We don't know at this point if there are trailing comments
        // Finalize these elements
        setPrevAndRecord();
    }

    @Override
    public void startElement(String uri,
                             String localName,
                             String qName,
                             Attributes atts)
        throws SAXException
    {
        // Events inside ignored content neither record nor update any location.
        if (_ignoreCount > 0) {
            return;
        }

        super.startElement(uri, localName, qName, atts);

        ByteLocator locToUse = null;

        // Readers whose locator is wrong at startElement take the last recorded position as this
        // element's start, and then flush any pending element.
        if (!isCurrentReaderAccurateAtStartElement() && _prevLocation != null) {

            // We always want to use the last thing that was recorded for
            // an accurate location
            // The position of the current element has already been recorded
            // but that is OK, because that is the parent itself, and the
            // current element is subordinate to the parent.
            if (_prevLocation != null) {

                // Keep the position; setPrevAndRecord replaces _prevLocation
                // with a new object, so this one is not trounced
                locToUse = _prevLocation;

                // This flushes the pending element and replaces _prevLocation with a new object,
                // leaving locToUse pointing at the old position.
                setPrevAndRecord();
            }
        }
        else {
            // This doesn't need to be cleaned up, since the setPrevAndRecord
            // will stomp on it
            if (getCurrentLocator() != null) {
                // An accurate reader's locator is copied because the SAX reader keeps mutating the
                // object it handed out.
                locToUse = new ByteLocatorImpl(getCurrentLocator());
            }
        }

        // We know this is the correct one directly off the stack, since we
        // just put it there
        ElemLookupFilter.StackElem se = getCurrentStackElem();
        if (se != null) {
            se._startLocator = locToUse;
        }

        RuntimeElemNode elemNode = getCurrentElem();

        // Add attributes to the location cache
        // All we have is an attribute name and a locator - so are
        // relying on the fact that XMLReader provides the elements
        // and attributes in strictly ascending order
        if (elemNode != null && getCurrentLocator() != null) {

            // Run through the attributes with the reader and the
            // corresponding attributes in the structure.
            List attrList = elemNode.getVisibleChildren();
            int len = atts.getLength();
            for (int i = 0; i < len; i++) {
                // Attributes are matched to structure children by URI and local name; all
                // attributes of one element share the element's start locator and the current
                // locator as their end.
                RuntimeElemNode attElem = elemNode.getFirstChild(attrList, 0, 
                                                                 atts.getURI(i), 
                                                                 atts.getLocalName(i));
                // Element type 1 is an attribute
                if (attElem != null && attElem.getElemType() == ElemNode.ELEM_ATTRIBUTE) {

                    // We don't need a copy of this because we are not retaining
                    // it, but there is already a copy because it is
                    // coming from the current locator
                    _cache.addNode(attElem, locToUse,
                                   new ByteLocatorImpl(getCurrentLocator()));
                }
            }
        }

        if (_log.isDebugEnabled()) {
            _log.debug("start: " + elemNode + " locToUse: " +
                       NodeLocationCache.locatorToString(locToUse));
        }
    }

    @Override
    public void endElement(String uri,
                           String localName,
                           String qName)
        throws SAXException
    {
        if (_ignoreCount == 0) {

            RuntimeElemNode elemNode = getCurrentElem();
            // An element with no structure node is skipped entirely, including the superclass's
            // endElement.
            if (elemNode == null) {
                // Return without calling the parent class
                return;
            }

            // We don't know at this point if there are trailing comments
            // Finalize these elements
            setPrevAndRecord();

            // We know this is the correct one directly off the stack, since we
            // just put it there
            ElemLookupFilter.StackElem se = getCurrentStackElem();

            if (elemNode != null) {
                if (se._startLocator != null) {

                    // Hold onto this information until the next end
                    // or start element gives the ending information for the
                    // current element
                    // Need to be stored as a copy since the startLocator may
                    // change later to accommodate locator information for child
                    // elements
                    _recordEndStartLoc = new ByteLocatorImpl(se._startLocator);

                    if (_log.isDebugEnabled()) {
                        _log.debug("end: " + elemNode + " locator: " +
                                   NodeLocationCache.locatorToString(_recordEndStartLoc));
                    }

                    // This element is written to the cache by the next setPrevAndRecord, which
                    // supplies its end location.
                    _recordEndElem = elemNode;
                }
            }
        }
        super.endElement(uri, localName, qName);
    }

    @Override
    public void characters(char[] ch, int start, int len)
        throws SAXException
    {
        // A little efficiency to save some cycles and make the code
        // debugging cleaner
        if (!isCurrentReaderAccurateAtStartElement()) {
            setPrevAndRecord();
        }
    }

    @Override
    public void setDocumentLocator(org.xml.sax.Locator locator)
    {
        setCurrentLocator(locator);
        // For readers accurate at the first element, the stale previous location is dropped
        // instead of being reused as a start.
        if (isCurrentReaderAccurateAtInitialStartElement()) {
            // Start document is not called if this the case
            // so we just remove the start information
            _prevLocation = null;
        }
        else {
            _log.debug("setDocument: initializing _prevLocation");

            // We reuse the last element we saw if we don't have anything
            // else. The reason for this is that in the case of nested readers
            // such as AS2, there can be multiple documents within
            // the stream, and they both begin at line 1 column 0
            // This makes children of _info, be recorded at line1, column1
            // when they should actually start at the end of _info
            // that is, the position of _prevLocation which was recorded
            // at the beginning of the _info runtime elem
            setPrevAndRecord();
        }
    }
}
