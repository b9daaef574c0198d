package com.valtano.transform.rep.ncpdp;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.DataFormatConverterBinary;
import com.valtano.transform.DataFormatConverterDate;
import com.valtano.transform.rep.AbstractFileReader;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.rep.NcpdpRepRuntimeImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.ByteLocator;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;
import org.eclipse.core.runtime.IStatus;

import org.xml.sax.SAXException;

public class NcpdpReader extends AbstractFileReader implements ByteLocator,
    SourceLocator {

    private final static Log _log = LoggerSupport.makeLogger();

    protected MapExecutionContextInternal _ec;

    protected RuntimeElemNode _rootElem;

    protected StructNode _structNode;

    protected NcpdpRepRuntimeImpl _repNode;

    protected RuntimeEngineInternal _runtime;

    protected RuntimeElemNode _currentSegmentParentElem;

    protected RuntimeElemNode _currentSegmentElem;

    protected RuntimeElemNode _currentElemElem;

    // For group elements that are qualified by something, the group element
    // is contained in /rep:element/ and the actual element is contained
    // inside of that. Otherwise the group element representes a single kind
    // of element, and they are all contained directly in rep:element
    // Set when "inside" the wrapper element.
    protected boolean _inQualifiedGroup;

    public static final char GROUP_SEP = (char)0x1D;

    public static final char SEGMENT_SEP = (char)0x1E;

    public static final char FIELD_SEP = (char)0x1C;

    protected DataFormatConverterDate _dfConverterDate;

    protected DataFormatConverterBinary _dfConverterBinary;

    protected char[] _currentElem;

    protected char[] _currentElemName = new char[2];

    // Index within the current segment
    protected int _elemPosition;

    protected int _prevDelim;

    // Chars to ignore
    protected char[] _ignoreChars;

    // true on the first segment encountered
    protected boolean _firstSegment;

    // true on the start element of a segment has been emitted (the first time)
    protected boolean _segmentStartElementEmitted;

    // Column in whatever segment we're in.
    protected int _segmentStartCol;

    protected DecimalFormat _decimalFormat;

    protected final static int IN_HEADER = 1;

    protected final static int IN_DOC = 2;

    protected final static int IN_SEG_HEADER = 3;

    protected final static int IN_SEG = 4;

    protected final static int IN_ELEM = 5;

    // Maximum NCPDP element length
    protected final static int MAX_ELEM = 10000;

    protected String _currentSegmentName;

    protected List _outputStack;

    // Boundary between input elements in the output stack
    protected int _stackMarker;

    // When greater than zero, the data stream will not be output. This is used
    // to ignore parts of the data stream that are not declared in the spec.
    protected int _ignoreCount;

    // This supports namespace prefixting for this reader.
    protected String _namespacePrefix;

    protected static class StackElem {

        // The elemNode of the element
        RuntimeElemNode _elem;

        // The index of the input element (for things like attributes, issues)
        int _index;

        // The type of the element
        int _type;

        // Whether the element has seen any data, used to tell if the element can
        // be emitted when empty.
        boolean _seenData;

        // If true, this element has been popped (ended) already
        boolean _popped;

        boolean _visible;

        boolean _empty;

        boolean _explicitLoop;

        // Can the explicit loop element be repeated.
        boolean _explicitLoopCanRepeat;

        String _explicitLoopControlNumber;

        // So the code reads better
        final protected static boolean VISIBLE = true;

        protected StackElem(RuntimeElemNode elem, int ind, int type,
            boolean vis, boolean isEmpty) {
            _elem = elem;
            _index = ind;
            _type = type;
            _visible = vis;
            _empty = isEmpty;
        }

        public String toString() {
            return "stackElem: " + _elem + " ind: " + _index + " type: "
                + _type + " vis: " + _visible + " empty: " + _empty
                + " seenData: " + _seenData + " pop: " + _popped;
        }

    }

    public NcpdpReader(NcpdpRepRuntimeImpl repNode, IoRuntime ioRuntime,
        MapExecutionContextInternal ec, RuntimeElemNode rootElem) {

        super(ec.getExecutionStatusInternal());
        _ec = ec;
        _ioRuntime = ioRuntime;
        _runtime = (RuntimeEngineInternal)repNode.getRuntime();
        _log.debug("init");

        _repNode = repNode;
        _rootElem = rootElem;
        _structNode = rootElem.getStructNode();

        _dfConverterDate = ec.getDataFormatConverterDate();
        _dfConverterBinary = ec.getDataFormatConverterBinary();
        _currentElem = new char[MAX_ELEM];
        _segmentStartCol = 1;
        _prevDelim = -1;

        if (_ioRuntime != null)
            _namespacePrefix = _ioRuntime.getNamespacePrefix(NcpdpRepNode.REP_NAMESPACE_NCPDP);
        else
            _namespacePrefix = ""; 
        
    }

    /**
     * Returns the first char of the unescaped delimiter, or 0 when none is given. A value longer
     * than one char is reported as status 605 but still used, truncated to its first char. The
     * chosen char is taken out of the parser's ignore list so it is never skipped as noise.
     */
    static char checkDelim(ExecutionStatusInternal results,
        String delim, String delimName, NcpdpReader syntaxParser) {

        if (delim == null)
            return 0;

        // This unescapes \r, \t, \n
        String newDelim = Util.unescapeNewline(delim);
        if (newDelim.length() > 1) {
            StatusItemInternal re = results.addItem(IStatus.ERROR, 605);
            re.setText(delimName + " delimiter, Value: " + delim);
        }

        // An empty string here throws StringIndexOutOfBoundsException, since only null is screened
        // out above.
        char ret = newDelim.charAt(0);

        if (syntaxParser != null)
            syntaxParser.resetIgnoreChars(ret);
        return ret;
    }

    /**
     * The main parse method.
     */
    public void parse(Source source) throws IOException, SAXException {
        // The state must be set before super.parse starts reading, which then drives processing
        // from IN_HEADER.
        _state = IN_HEADER;
        try {
            // Conditional validation is allowed only for the length of this parse; the finally
            // block ends it even when parsing throws.
            ElemNode.startCondValidateAllow();
            super.parse(source);
        }
        finally {
            ElemNode.endCondValidateAllow();
        }
    }

    /**
     * Takes the input one char at a time. The transaction header (TH) comes first and has no
     * separators or field ids: its fields are read by position, each as many chars as the maximum
     * size of its element. After it, SEGMENT_SEP starts a segment and FIELD_SEP a field, followed
     * by the two char field id and the value; the first field of a segment holds the segment id.
     * GROUP_SEP starts a transaction, which holds the segments that follow it.
     */
    protected boolean processBuffer(int c) throws SAXException, IOException {

        // Chars to ignore are dropped everywhere but in the fixed size header
        if (_ignoreChars != null && _state != IN_HEADER) {
            for (int i = 0; i < _ignoreChars.length; i++) {
                if (c == _ignoreChars[i])
                    return true;
            }
        }

        if (_currentSegmentParentElem == null) {
            // First char: the root and the header segment are opened, the header is the first
            // segment
            _currentSegmentParentElem = _rootElem;
            startElem(_rootElem);
            _currentSegmentElem = findElem(_rootElem, "TH");
            startElem(_currentSegmentElem);
            _segmentStartElementEmitted = true;
            _firstSegment = true;
            _elemPosition = 0;
        }

        if (c != FIELD_SEP && c != SEGMENT_SEP && c != GROUP_SEP) {
            switch (_state) {
            case IN_HEADER:
                if (_elemPosition >= _currentSegmentElem.getReadOnlyChildCount()) {
                    syntaxError("Header longer than its fields");
                    _firstSegment = false;
                    _state = IN_DOC;
                    break;
                }
                // _elemPosition is the index of the header field, emitElem moves it on
                _currentElemElem = (RuntimeElemNode)_currentSegmentElem.getReadOnlyChildAt(_elemPosition);
                _currentElem[_count++] = (char)c;
                if (_count >= _currentElemElem.getMaxSize()) {
                    emitElem();
                    _count = 0;
                }
                break;

            case IN_SEG:
                // The field id
                _currentElemName[_count++] = (char)c;
                if (_count == _currentElemName.length) {
                    _count = 0;
                    _state = IN_ELEM;
                }
                break;

            case IN_ELEM:
                if (_count >= MAX_ELEM) {
                    syntaxError("Field longer than " + MAX_ELEM);
                    break;
                }
                _currentElem[_count++] = (char)c;
                break;

            default:
                // Between segments, or between a segment separator and the first field
                syntaxError("Data outside of a field: " + (char)c);
                break;
            }
            return true;
        }

        // A separator ends the field being read
        switch (_state) {
        case IN_HEADER:
            // A header shorter than its fields
            if (_count > 0)
                emitElem();
            _firstSegment = false;
            _state = IN_DOC;
            break;

        case IN_SEG_HEADER:
            if (c != FIELD_SEP)
                syntaxError("Segment without fields");
            break;

        case IN_SEG:
            syntaxError("Field id shorter than " + _currentElemName.length);
            break;

        case IN_ELEM:
            emitElem();
            _segmentStartElementEmitted = true;
            break;

        default:
            break;
        }
        _count = 0;
        _prevDelim = c;

        if (c == FIELD_SEP) {
            if (_state == IN_DOC)
                syntaxError("Field outside of a segment");
            else
                _state = IN_SEG;
            return true;
        }

        // Segment and group separators end the open segment
        if (_currentSegmentElem != null) {
            endElem(_currentSegmentElem);
            _currentSegmentElem = null;
        }

        if (c == GROUP_SEP) {
            // The segments that follow belong to a (new) transaction
            if (_currentSegmentParentElem != _rootElem)
                endElem(_currentSegmentParentElem);
            _currentSegmentParentElem = findTransactionElem();
            startElem(_currentSegmentParentElem);
            _state = IN_DOC;
            return true;
        }

        // emitElem opens the segment with its first field
        _elemPosition = 1;
        _segmentStartCol = _currentCol;
        _segmentStartElementEmitted = false;
        _state = IN_SEG_HEADER;
        return true;
    }

    /**
     * The transaction element is the child of the root that the runtime takes as a transaction.
     */
    protected RuntimeElemNode findTransactionElem() {
        int len = _rootElem.getReadOnlyChildCount();
        for (int i = 0; i < len; i++) {
            RuntimeElemNode lookElem = (RuntimeElemNode)_rootElem.getReadOnlyChildAt(i);
            if (_repNode.getElemType(lookElem, lookElem.getName()) == NcpdpRepRuntimeImpl.TYPE_TRANSACTION)
                return lookElem;
        }
        Util.impossible("No transaction in: " + _rootElem.getName());
        // Will not get here
        return null;
    }

    /**
     * Elements are started and ended by their name in XML: the xpathName of one whose name XML
     * can't write (07, 402-D2)
     */
    protected void startElem(RuntimeElemNode elemNode) throws SAXException {
        String name = elemNode.getXpathName() != null ? elemNode.getXpathName()
            : elemNode.getName();
        _contentHandler.startElement(NcpdpRepNode.REP_NAMESPACE_NCPDP,
            name, _runtime.getPrefixedName(_namespacePrefix, name), XmlUtils.EMPTY_ATTR);
    }

    protected void endElem(RuntimeElemNode elemNode) throws SAXException {
        String name = elemNode.getXpathName() != null ? elemNode.getXpathName()
            : elemNode.getName();
        _contentHandler.endElement(NcpdpRepNode.REP_NAMESPACE_NCPDP,
            name, _runtime.getPrefixedName(_namespacePrefix, name));
    }

    protected void syntaxError(String text) {
        StatusItemInternal re = _results.addItem(IStatus.ERROR, 604);
        re.setText(text);
        re.setLocator(this);
    }

    /**
     * Matches by suffix, so a segment or element code like "AM" finds the first child whose name
     * ends with it. Child order decides which one wins when several names share that suffix. An
     * unknown name is reported through Util.impossible.
     */
    protected RuntimeElemNode findElem(RuntimeElemNode parent, String elemName) {
            int len = parent.getReadOnlyChildCount();
            for (int i = 0; i < len; i++) {
                RuntimeElemNode lookElem = (RuntimeElemNode)parent.getReadOnlyChildAt(i);
                if (lookElem.getName().endsWith(elemName)) {
                    return lookElem;
                }
            }
            Util.impossible("Can't find elem name:" + elemName);
            // Will not get here
            return null;
    }

    protected void setCurrentElemElem(RuntimeElemNode elemNode) throws SAXException {
        _log.debug("SetCurrent: " + elemNode);
        // Not a group element
        if (elemNode.getGroupType() == 0) {
            _currentElemElem = elemNode;
            return;
        }
        // Emit the group element
        startElem(elemNode);
        _inQualifiedGroup = true;
        _currentElemElem = (RuntimeElemNode)elemNode.getReadOnlyChildAt(0);
        _log.debug("Going into: " + _currentElemElem);
    }

    protected void emitElem() throws SAXException {

        // Before the first segment, _currentElemElem is kept as already set, and no segment
        // wrapper or lookup is done.
        if (!_firstSegment) {
            // Do the segment wrapper elements
            if (_elemPosition == 1) {
                // First element in a segment, so _currentElem contains the segment name
                String segmentName = new String(_currentElem, 0, _count);
                _currentSegmentElem = findElem(_currentSegmentParentElem, segmentName);
                startElem(_currentSegmentElem);
            }
            
            // This sets _currentElemElem
            setCurrentElemElem(findElem(_currentSegmentElem, new String(_currentElemName)));
        }
        
        // Output the element itself
        startElem(_currentElemElem);

        // Output the content of the element
        _contentHandler.characters(_currentElem, 0, _count);

        endElem(_currentElemElem);

        // The wrapper holds the one element of the field, so it is closed after it
        if (_inQualifiedGroup) {
            _currentElemElem = (RuntimeElemNode)_currentElemElem.getParentBaseNode();
            endElem(_currentElemElem);
            _inQualifiedGroup = false;
        }

        _elemPosition++;

    }

    /**
     * Emits the last field, which has no separator after it, then closes the last open segment,
     * the transaction and the root, in that order. Nothing is done when no char was read.
     */
    protected void processEof() throws SAXException {
        // Nothing was read
        if (_currentSegmentParentElem == null)
            return;
        // The last field has no separator after it
        if (_state == IN_ELEM || _state == IN_HEADER && _count > 0)
            emitElem();
        else if (_state == IN_SEG || _state == IN_SEG_HEADER)
            _results.addItem(IStatus.ERROR, 602).setLocator(this);
        // Do end of last segment
        if (_currentSegmentElem != null)
            endElem(_currentSegmentElem);
        // Do end of the transaction
        if (_currentSegmentParentElem != _rootElem)
            endElem(_currentSegmentParentElem);
        // Do end of root
        endElem(_rootElem);
    }

    /**
     * Removes every occurrence of c from _ignoreChars, leaving the array unchanged when c is
     * absent. _ignoreChars must already be set. The new array is sized length - 1, so it holds
     * only one removed char; if c appears twice, the copy overruns the array.
     */
    protected void resetIgnoreChars(char c) {

        // See whether the char is in the list
        boolean found = false;
        for (int i = 0; i < _ignoreChars.length; i++) {
            if (c == _ignoreChars[i]) {
                found = true;
            }
        }

        if (!found)
            return;

        // Create a new array without the char
        char[] newIc = new char[_ignoreChars.length - 1];
        int j = 0;
        for (int k = 0; k < _ignoreChars.length; k++) {
            if (c == _ignoreChars[k]) {
                continue;
            }
            newIc[j] = _ignoreChars[k];
            j++;
        }

        _ignoreChars = newIc;
    }

    public String getFirstElem() {
        return new String(_currentElem, 0, _count);
    }

    /**
     * Until the segment's start element is emitted, the segment's starting column is reported, so
     * errors point at the segment rather than mid-segment.
     */
    public int getColumnNumber() {
        if (_segmentStartElementEmitted)
            return _currentCol;

        return _segmentStartCol;
    }

    public int getLineNumber() {
        return _currentLine;
    }

    public String getPublicId() {
        return _inputSource.getPublicId();
    }

    public String getSystemId() {
        return _inputSource.getSystemId();
    }

    public int getOffset() {
        // Not used
        return 0;
    }

    public boolean isByteLocator() {
        // Not used
        return false;
    }
}
