/*
 * Turns a line-oriented IDoc text stream into SAX events shaped by the runtime element tree under
 * `_rootElem`. The first line goes into the control segment and every later line into the data
 * segment. Each line is matched to the next expected segment element by the initiator at its
 * start. Its fields are then sliced out by coordinates and converted according to their data type.
 * Loop elements are queued in `_startQueue` and only opened once a segment inside them matches,
 * and `_endQueue` tells `parseLoop` which loops must be closed. The shared `_eof` flag stops every
 * loop as soon as a read fails. `parseSubclass` is the entry point and resets the offset before
 * parsing.
 */
package com.valtano.transform.rep.idocs;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.rep.AbstractFileReader;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.rep.SapIDocsRepRuntimeImpl;
import com.valtano.util.ByteLocator;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import javax.xml.transform.SourceLocator;
import org.eclipse.core.runtime.IStatus;

import org.xml.sax.SAXException;

public class SapIDocsReader extends AbstractFileReader implements ByteLocator, SourceLocator {
    private static final Log _log = LoggerSupport.makeLogger();
    private final RuntimeElemNode _rootElem;
    private final String _namespacePrefix;
    private final RuntimeEngineInternal _runtime;
    private final MapExecutionContextInternal _ec;
    /**
     * Characters consumed so far: each emitted field's clamped length plus one per line
     * terminator. It is kept as a long and clamped to an int by `getOffset`.
     */
    private long _offset;
    /**
     * Set whenever a segment read returns false. `parseLoop`, `parseChildren` and
     * `parseDataSegment` all check it and stop.
     */
    private boolean _eof;
    private final SapIDocsControlSegment _controlSegment;
    private final SapIDocsDataSegment _dataSegment;
    private final SapIDocsIDoc _idoc;
    /**
     * Loops are opened lazily: a loop is queued when an iteration starts, and its start event is
     * emitted only when a segment beneath it matches. An iteration with no matching segment
     * therefore produces no element.
     */
    private final Queue<RuntimeElemNode> _startQueue; // engaged on start
    /**
     * Loops whose start event has been emitted. `parseLoop` uses this to tell whether the
     * iteration produced content and needs an end event.
     */
    private final Set<RuntimeElemNode> _endQueue; // engaged on end
    private final SapIDocsConverter _converter;

    public SapIDocsReader(SapIDocsRepRuntimeImpl repRuntime, IoRuntime ioRuntime,
            MapExecutionContextInternal ec, RuntimeElemNode rootElem) {
        super(ec.getExecutionStatusInternal());
        _ec = ec;
        _rootElem = rootElem;
        _runtime = (repRuntime == null) ? null : (RuntimeEngineInternal) repRuntime.getRuntime();
        _ioRuntime = ioRuntime;
        _namespacePrefix = _ioRuntime.getNamespacePrefix(SapIDocsRepNode.REP_NAMESPACE_IDOCS);

        // The control and data segments share one IDoc description and environment. The control
        // segment holds the first line, and the data segment holds each line read after it.
        SapIDocsEnvironment environment = new SapIDocsEnvironment(ec);

        _idoc = new SapIDocsIDoc(rootElem, repRuntime);
        _controlSegment = new SapIDocsControlSegment(_idoc, environment);
        _dataSegment = new SapIDocsDataSegment(_idoc, environment);

        _startQueue = new LinkedList<>();
        _endQueue = new HashSet<>();

        _converter = new SapIDocsConverter();
    }

    @Override
    public void parseSubclass() throws IOException, SAXException {
        if (_log.isDebugEnabled()) {
            _log.debug("Parsing " + _rootElem.getName() + " started");
        }

        long startTime = System.currentTimeMillis();

        // Reset here so the offset and end flag start fresh on each call.
        _offset = 0;
        _eof = false;
        // The prefix mapping brackets the whole document, so every element emitted by `start` lies
        // inside it.
        _contentHandler.startPrefixMapping(_namespacePrefix, SapIDocsRepNode.REP_NAMESPACE_IDOCS);

        parseRoot(_rootElem);

        _contentHandler.endPrefixMapping(_namespacePrefix);

        long endTime = System.currentTimeMillis();
        if (_log.isDebugEnabled()) {
            _log.debug(
                    "Parsing " + _rootElem.getName() + " end. Duration " + (endTime - startTime) + "ms");
        }
    }

    /**
     * Reads the first line into the control segment. If the line is missing or empty, `_eof` is
     * set and no element is emitted. Otherwise the root is parsed as a loop, so its max
     * occurrences bound how often its children are repeated.
     */
    private void parseRoot(RuntimeElemNode rootElem) throws IOException, SAXException {

        if (!(_eof = !_controlSegment.read(_reader))) {
            if (rootElem.getChildCount() == 0) {
                Util.impossible(
                        "Root element " + rootElem + " must have at least one segment child");
            }
            parseLoop(rootElem);
        }
    }

    /**
     * Each iteration queues the loop and then parses its children. If none of them matched a line,
     * the queued entry is dropped and the repetition stops. Example: with a max of 3, two matching
     * groups followed by a foreign line give two start/end pairs, and the third iteration is
     * discarded.
     */
    private void parseLoop(RuntimeElemNode loopElem) throws IOException, SAXException {
        int max = getOccurs(loopElem);

        for (int i = 0; i < max; i++) {

            _startQueue.add(loopElem);
            parseChildren(loopElem);

            if (!_endQueue.contains(loopElem)) {
                _startQueue.remove(loopElem);
                break;
            }

            // The loop was opened by `parseSegment`, so it is closed here. Removing it from
            // `_endQueue` lets the next iteration be judged on its own content.
            end(loopElem);
            _endQueue.remove(loopElem);

            if (_eof) {
                break;
            }
        }
    }

    /**
     * Children are tried in declaration order against the current line. A child that does not
     * match emits nothing and leaves the line for the next child.
     */
    private void parseChildren(RuntimeElemNode groupElem) throws IOException, SAXException {

        for (int childIndex = 0; childIndex < groupElem.getChildCount(); childIndex++) {
            RuntimeElemNode childElem = (RuntimeElemNode) groupElem.getChildAt(childIndex);

            if (SapIDocsIDoc.isSegment(childElem)) {
                // Until the first data line has been read, the data segment buffer has
                // `_highestPos` 0. The first segment child is therefore taken as the control
                // segment. Once `parseControlSegment` has read a line into it, later segments are
                // treated as data.
                if (_dataSegment.isEmpty()) { // it's a control segment
                    parseControlSegment(childElem);
                } else { // it's a data segment
                    parseDataSegment(childElem);
                }
            } else if (SapIDocsIDoc.isLoop(childElem)) {
                parseLoop(childElem);
            } else {
                Util.impossible("Element " + childElem + " is neither a Segment nor a Loop");
            }

            if (_eof) {
                break;
            }
        }
    }

    /**
     * The control line is already buffered by `parseRoot`. After it is emitted, the next line is
     * read into the data segment, which makes `isEmpty` false for the following children.
     */
    private void parseControlSegment(RuntimeElemNode segElem) throws IOException, SAXException {

        if (!_controlSegment.is(segElem)) {
            Util.impossible("Root element " + segElem
                    + " does not have an IDoc control segment as its first child");
        }

        parseSegment(_controlSegment, segElem);
        _eof = !_dataSegment.read(_reader);
    }

    /**
     * Consumes consecutive lines that match this segment, up to its max occurrences. A line that
     * does not match stays buffered for a later sibling or an outer loop.
     */
    private void parseDataSegment(RuntimeElemNode segElem) throws IOException, SAXException {

        int max = getOccurs(segElem);
        for (int i = 0; i < max; i++) {
            if (_dataSegment.is(segElem)) { // It is the right segment
                parseSegment(_dataSegment, segElem);
                _eof = !_dataSegment.read(_reader);

                if (_eof) {
                    break;
                }
            } else { // the data segment will be read during the next parseDataSegment() call
                break;
            }
        }
    }

    private void parseSegment(SapIDocsSegment segContainer, RuntimeElemNode segElem)
            throws IOException, SAXException {

        // Flushes the deferred loops in FIFO order. Outer loops were queued first, so their start
        // events come first and nest correctly around this segment's start.
        while (!_startQueue.isEmpty()) {
            RuntimeElemNode ancestor = _startQueue.remove();
            start(ancestor);
            _endQueue.add(ancestor);
        }

        start(segElem);

        int pos = 0;
        RuntimeElemNode primitiveElem;
        // Fields are walked in child order, with `pos` advancing by each child's max size, and the
        // walk stops once `pos` reaches the line length. Example: on a 20-character line with
        // three fields of max size 10, the third field starts at pos 20 and is not emitted.
        for (int i = 0; pos < segContainer.getHighestPos() && i < segElem.getChildCount(); i++, pos +=
                primitiveElem
                        .getMaxSize()) {

            if (segElem.getChildAt(i) == null) {
                Util.impossible(
                        "Element " + segElem + " does not have a child at position " + i);
            }

            primitiveElem = (RuntimeElemNode) segElem.getChildAt(i);
            parsePrimitive(segContainer, primitiveElem, segContainer.getHighestPos());
        }

        end(segElem);

        // After a segment the locator moves to column 0 of the next line. One is added to the
        // offset for the terminator that `readLine` stripped.
        _currentCol = 0;
        _currentLine++;
        _offset += 1; // for EOL
    }

    private void parsePrimitive(SapIDocsSegment segment, RuntimeElemNode primitiveElem,
            int segLength) throws SAXException {

        start(primitiveElem);
        characters(segment, primitiveElem);

        SapIDocsIDoc.Coordinates coordinates =
                segment.getCoordinates(primitiveElem.getName());
        // The length is clamped to the characters actually on the line. Example: segLength 25, pos
        // 20, len 10 gives min(5, 10) = 5, so `_currentCol` becomes 26 and `_offset` grows by 5.
        int len = Math.min(segLength - coordinates.getPos(), coordinates.getLen());

        _currentCol = coordinates.getPos() + len + 1;
        _offset += len;

        end(primitiveElem);
    }

    /**
     * Emits a namespaced start event with no attributes. The qualified name is built from the
     * prefix mapped in `parseSubclass`.
     */
    private void start(RuntimeElemNode pElem) throws SAXException {
        _contentHandler.startElement(SapIDocsRepNode.REP_NAMESPACE_IDOCS,
                pElem.getLocalName(), _runtime.getPrefixedName(_namespacePrefix,
                        pElem.getLocalName()),
                XmlUtils.EMPTY_ATTR);

        if (_log.isDebugEnabled()) {
            _log.debug("Started " + pElem.getName() + ". At offset=" + _offset + ". MinSize="
                    + pElem.getMinSize() + ". MaxSize="
                    + pElem.getMaxSize() + ". OccurMinTimes=" + pElem.getOccurMinTimes()
                    + ". OccurMaxTimes="
                    + pElem.getOccurMaxTimes());
        }
    }

    private void end(RuntimeElemNode pElem) throws SAXException {
        _contentHandler.endElement(SapIDocsRepNode.REP_NAMESPACE_IDOCS, pElem.getLocalName(),
                _runtime.getPrefixedName(_namespacePrefix, pElem.getLocalName()));
        if (_log.isDebugEnabled()) {
            _log.debug("Ended " + pElem.getName());
        }
    }

    private void characters(SapIDocsSegment segment, RuntimeElemNode elemNode) throws SAXException {
        // `getCharArray` copies the field's full declared length. On a short line the missing tail
        // is the space padding left by `clearBuffer`.
        String value = toStringValue(elemNode, segment.getCharArray((elemNode.getName())));
        _contentHandler.characters(value.toCharArray(), 0, value.length());
        if (_log.isDebugEnabled()) {
            _log.debug("        " + elemNode.getName() + " value=" + value);
        }
    }

    private String toStringValue(RuntimeElemNode elemNode, char[] rawValue) {
        int type = elemNode.getDataType();

        // Data type codes: 10-17 numeric, 22 decimal, 31 date, 32 time, 3 raw, others as CHAR
        String strValue = new String(rawValue);
        if (type >= 10 && type <= 17) {
            strValue = _converter.fromNUMC(strValue);
        } else if (type == 22) {
            strValue = _converter.fromDEC(strValue);
        } else if (type == 31) {
            strValue = _converter.fromDATS(strValue);
        } else if (type == 32) {
            strValue = _converter.fromTIMS(strValue);
        } else if (type == 3) {
            strValue = _converter.fromRAW(rawValue);
        } else {
            strValue = _converter.fromCHAR(strValue);
        }

        // The converter's last error after this conversion selects which status number is
        // recorded. Codes other than 0, 2 and 3 fall to the default. The converted value is
        // returned and parsing goes on either way.
        switch (_converter.getLastError()) {
        case 0:
            break;

        case 2:
            reportError(elemNode, 1606);
            break;

        case 3:
            reportError(elemNode, 1607);
            break;

        default:
            reportError(elemNode, 1605);
            break;
        }

        return strValue;
    }

    private int getOccurs(RuntimeElemNode pElem) {
        // A max of -1 means unbounded, so `Integer.MAX_VALUE` is used. Such loops end only through
        // a mismatch or end of input.
        return (pElem.getOccurMaxTimes() == -1) ? Integer.MAX_VALUE
                : pElem.getOccurMaxTimes();
    }

    public boolean isByteLocator() {
        return false;
    }

    // ------------------ ByteLocator Interface ----------------------------
    @Override
    public int getOffset() {
        // Offsets beyond the int range are reported as `Integer.MAX_VALUE` rather than wrapping
        // negative.
        return _offset > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) _offset;
    }

    @Override
    protected boolean processBuffer(int numChars) throws SAXException, IOException {
        // We do general processing above
        return false;
    }

    // Record fields are known, offsets can be adjusted as we
    // go
    @Override
    public boolean isLocatorAccurateAtStartElem() {
        return true;
    }

    @Override
    public boolean isInitialLocatorAccurate() {
        return true;
    }

    private void reportError(RuntimeElemNode pElem, int errorNum) {
        reportError(pElem, errorNum, null);
    }

    /**
     * Adds an ERROR item to the execution status and ties it to the element. The exception is
     * attached only when one is given.
     */
    private void reportError(RuntimeElemNode pElem, int errorNum, Throwable e) {
        StatusItemImpl re = _ec.getExecutionStatusInternal()
                .addItem(IStatus.ERROR, errorNum);
        re.setupElemError(pElem, pElem.getName());
        if (e != null) {
            re.setException(e);
        }
    }
}
