package com.valtano.transform.runtime;

import com.valtano.base.LoggerSupport;
import com.valtano.base.PathUtils;
import com.valtano.transform.runtime.func.IoReadRuntime;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.Stack;

import javax.xml.transform.stream.StreamSource;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * For XML or XQUERY retrieval of text from a top level element, and reading
 * that text to retrieve additional nested levels of data. This is done as the
 * input file is streamed and all of the text between the element enclosing the
 * nested XML and the next element is retrieved.
 * 
 */
public class NestedLookupFilter extends ElemLookupFilter {
    /**
     * Collects the text of a remembered nested element and parses it with a nested reader once the
     * element ends. Other text goes to the enclosing structure.
     */
    private static final Log _log = LoggerSupport.makeLogger();

    protected MapExecutionContextInternal _mapEc;

    protected MapOrStructRuntimeInternal _mapRuntime;

    protected int _ioRuntimeIndex;

    protected StringBuffer _buffer;

    protected int _enclosingPathLength;

    /**
     * When nested inside another NestedLookupFilter, this copies that filter's path stack. Paths
     * are then measured from the top level reader.
     */
    public NestedLookupFilter(MapExecutionContextInternal ec,
            RuntimeElemNode rootElem, boolean input) {
        super(rootElem, ec, input);
        _mapEc = ec;
        _mapRuntime = ec.getMapRuntime();

        // If we are nested in an existing nested lookup filter, copy the parent
        // stack from there,
        // so lookups can be pointed evaluated relative to the top level
        // (parent) reader
        NestedLookupFilter enclosingFilter = _mapEc
                .getEnclosingNestedLookupFilter();
        // _enclosingPathLength is the stack size before the pop. For example, a parent stack of 3
        // means paths of 3 or fewer components still belong to the enclosing reader.
        if (enclosingFilter != null) {
            // Clone, so we can pop everything off
            _stack = (Stack) (enclosingFilter._stack.clone());

            // The enclosed length is how big the stack was at the end
            _enclosingPathLength = _stack.size();

            // We need to pop the root one off, since our root element is
            // actually one level
            // below the parent enclosing element
            if (_stack.size() > 0)
                _stack.pop();
        }

        // Runs last, so no text is collected until startElement finds a remembered node for the
        // path.
        reset();
    }

    /**
     * reset the variable for collecting text
     */
    protected void reset() {
        // -1 marks "not inside a nested element". characters and endElement act only on an index
        // above zero.
        _ioRuntimeIndex = -1;
        _buffer = null;
    }

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes atts) throws SAXException {

        // The superclass runs first so the visible path includes the element just started.
        super.startElement(uri, localName, qName, atts);

        String path = getCurrentVisiblePath();

        // It is for the enclosing reader
        if (PathUtils.getPathComponentCount(path) <= _enclosingPathLength)
            return;

        // The path returned is absolute, the value in the
        // IoReadElemRuntime is relative
        _ioRuntimeIndex = _mapRuntime.getRememberedNodeIndex(1, path);
        // Each nested element starts with an empty buffer, so text from an earlier one is never
        // carried over.
        if (_ioRuntimeIndex > 0) {
            _buffer = new StringBuffer();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {

        // Whenever we are within the nested element, we accumulate the text
        if (_ioRuntimeIndex > 0) {
            if (_buffer == null)
                _buffer = new StringBuffer();

            if (_log.isDebugEnabled()) {
                _log.debug("characters - saving for nested reader '"
                        + new String(ch, start, length) + "'");
            }

            _buffer.append(ch, start, length);
            // Returning here keeps the nested text away from the enclosing structure.
            return;
        }

        // The enclosing structure handles the text
        super.characters(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {

        if (_ioRuntimeIndex > 0) {
            IoReadRuntime ioRuntime = (IoReadRuntime) _mapRuntime
                    .getRememberedNode(1, _ioRuntimeIndex);

            // We have to manage the depth of the reader so that the nested
            // reader doesn't
            // print out the end tag of the enclosing element, since we have
            // already done that.
            MapInputReader mapInput = (MapInputReader) getContentHandler();
            // The ignore depth is raised past the current depth so the nested parse doesn't emit
            // the enclosing end tag a second time. The saved value is put back in finally.
            int savedIgnoreDepth = mapInput.getIgnoreDepth();
            mapInput.setIgnoreDepth(mapInput.getDepth() + 1);

            StreamSource is = new StreamSource(
                    new StringReader(_buffer.toString()));
            try {
                if (_log.isDebugEnabled()) {
                    _log.debug("endElement - invoking nested reader "
                            + ioRuntime + " with '" + _buffer.toString() + "'");
                }

                // Set ourselves as the parent, this is used to determine the
                // paths referenced
                // In the nested parsing
                _mapEc.setEnclosingNestedLookupFilter(this);

                _mapEc.setSourceToParse(is);
                MapInputReader.createReaderAndParse(_mapEc, ioRuntime, mapInput);
            } catch (IOException ex) {
                MapInputReader.handleReaderException(_mapEc, ioRuntime, is, ex);
                // SAX callbacks can only throw SAXException, so the IOException is reported first
                // and then wrapped.
                throw new SAXException(ex);
            } catch (SAXException exs) {
                MapInputReader.handleReaderException(_mapEc, ioRuntime, is,
                        exs);
                throw exs;
            } finally {
                // Both settings are restored even when the nested parse throws. Otherwise later
                // elements would still be read as nested.
                _mapEc.setEnclosingNestedLookupFilter(null);
                mapInput.setIgnoreDepth(savedIgnoreDepth);
            }
            // Cleared before the superclass call, so any following text goes back to the enclosing
            // structure.
            reset();
        }
        super.endElement(uri, localName, qName);
    }
}
