package com.valtano.transform.rep.delimited;

import com.valtano.base.BaseNode;
import com.valtano.base.LoggerSupport;
import com.valtano.base.SAXCanceledException;
import com.valtano.base.SaxMultiLevelDelegate;
import com.valtano.base.SaxMultiLevelEvents;
import com.valtano.transform.DataFormatConverterBinary;
import com.valtano.transform.DataFormatConverterDate;
import com.valtano.transform.TypeConverter;
import com.valtano.transform.Types;
import com.valtano.transform.expr.ElemValueManager;
import com.valtano.transform.expr.ElemValueManagerExecutionTime;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.rep.AbstractFileReader;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.internal.ExecuteContext;
import com.valtano.transform.runtime.internal.ExecuteContextImpl;
import com.valtano.transform.runtime.internal.ExecutionEngine;
import com.valtano.transform.runtime.rep.DelimitedRepRuntimeImpl;
import com.valtano.util.ByteLocator;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import org.eclipse.core.runtime.IStatus;
import org.talend.transform.runtime.api.ExecutionStatus;

import org.talend.transform.runtime.api.StatusItem;
import org.xml.sax.SAXException;

public class DelimitedReader extends AbstractFileReader
    implements SaxMultiLevelEvents, ByteLocator, ExecutionEngine
{
    private static final Log _log = LoggerSupport.makeLogger();

    protected DelimitedRepRuntimeImpl _repRuntime;

    // Elements of the StopList
    // Mean we should look for a match of the stop string, and
    // stop if we found there
    public static final int SE_EXPR = 1;

    // Mean we should check for EOF
    public static final int SE_EOF = 2;

    // Mean we should stop on this elem only
    public static final int SE_ELEM_SPECIFIED = 3;

    // Mean we should stop on this or parent elem
    public static final int SE_PARENT_DELEGATE = 4;

    // End of the file or no more results from the matches
    public static final int SE_ANY = 5;

    public static final String VALUE = "value";

    protected static final boolean INITIATOR = true;

    protected static final boolean TERMINATOR = false;

    protected DelimitedElemNode _rootDelimElem;

    // We keep track of the various information for each delimElem
    // in a map, this is basically the stack that we'd have,
    // except we do not rely upon SAX start/end events
    protected Map<DelimitedElemNode, DelimitedElemNodeExecutionTime> _executionElemMap;

    // The line break sequence to use
    protected String _newLine;

    protected static final boolean EOF = true;

    protected CharScanner _charScanner;

    protected SaxMultiLevelDelegate _multiLevelDelegate;

    protected DelimitedElemNode _prevCurrentElem;

    // Whether or not we're skipping a row
    protected boolean _skippingRow;

    // A cached struct name, used a lot
    protected String _structName;

    protected MapExecutionContextInternal _mapEc;

    protected RuntimeEngineInternal _runtime;

    protected Map<String, NamespaceNode> _namespaceMap;

    // Indicates we are receiving a stream of binary data
    // and we should not attempt to interpret any encoding
    protected boolean _useBinary;

    // Do the bytes of a number come highest byte first or lowest byte first
    protected boolean _bigEndian;

    protected String _namespacePrefix;

    protected ElemValueManagerExecutionTime _elemValueManagerExecutionTime;

    protected ElemValueManager _elemValueManager;

    protected ExecuteContext _executeContext;

    public static String listToString(List list)
    {
        String ret = "";
        if (list != null) {
            int len = list.size();
            for (int i = 0; i < len; i++) {
                if (i > 0) {
                    ret += ", ";
                }
                ret += list.get(i).toString();
            }
            return ret;
        }
        else {
            return ret;
        }
    }

    private final static class StopException extends RuntimeException
    {
    }

    public DelimitedReader(DelimitedRepRuntimeImpl repNode,
        MapExecutionContextInternal ec, IoRuntime runtime,
        ExecutionStatusInternal results,
        RuntimeElemNode rootElem)
    {
        super(results);

        _ioRuntime = runtime;
        _mapEc = ec;
        _runtime = _mapEc.getRuntime();
        _namespaceMap = _mapEc.getMapRuntime().getNamespaceMap();

        _executionElemMap = new HashMap<>();

        _repRuntime = repNode;
        _encoding = repNode.getEncodingOrDefault();
        _executeContext = new ExecuteContextImpl(this);

        _elemValueManager = repNode.getElemValueManager();
        _elemValueManagerExecutionTime =
            _elemValueManager.getExecutionTime();

        _useBinary = _repRuntime.isUseBinaryStream();

        // Number encoding 0 is little-endian and 1 is big-endian. Any other value is an internal
        // error.
        switch (_repRuntime.getNumberEncoding()) {
        case 0:
            _bigEndian = false;
            break;
        case 1:
            _bigEndian = true;
            break;
        default:
            Util.impossible("Invalid number encoding: " +
                _repRuntime.getNumberEncoding());
        }

        // The root could be different if we're using the other rep from within
        // another
        if (rootElem == null || rootElem == rootElem.getRootElem()) {
            _rootDelimElem = _repRuntime.getRootDelimElem();
        }
        else {
            // This got invoked from the other rep,
            // the initiator and terminator has to be adjusted (for the
            // containing elements)
            DelimitedElemBuilder builder = new DelimitedElemBuilder(_repRuntime,
                results, rootElem);
            builder.build(false);
            _rootDelimElem = builder._rootDelimElem;
        }
        _structName = _repRuntime.getStructName();
        _newLine = _repRuntime.getNewLineToUse();

        // Make sure we have the "flat" namespace with a prefix in the XML output
        // (note that we don't check to see if someone else may be mapped to this
        // namespace)
        _namespacePrefix = _ioRuntime.getNamespacePrefix(
            "urn:valtano:rep:flat");

    }

    /**
     * Lazily creates the per-element runtime state, keyed by node identity, for as long as this
     * reader exists.
     */
    protected DelimitedElemNodeExecutionTime getExecutionTimeElem(
        DelimitedElemNode delimElem)
    {
        DelimitedElemNodeExecutionTime de =
            _executionElemMap.get(delimElem);
        if (de == null) {
            de = new DelimitedElemNodeExecutionTime();
            _executionElemMap.put(delimElem, de);
        }
        return de;
    }

    // Allows elements to get the data from an element in the tree
    // Note that this will not necessarily work unless the order of the
    // generation of that data could be predicted during compile
    // (that is it is on the axis of a previous sibling, or some other
    // similar constraint)
    public Object getElemData(int type, String elemPath)
    {
        // Get the data - we always look for a string
        String strValue = (String)_elemValueManagerExecutionTime.getElemValue(
            2, elemPath);

        char[] value;
        if (strValue != null)
            value = strValue.toCharArray();
        else
            value = new char[0];

        // Use the type of the element to figure out how to convert the data
        DelimitedElemNode delimElem =
            (DelimitedElemNode)_elemValueManager.isRecordingElemValue(
                elemPath);
        if (delimElem == null) {
            Util
                .impossible("Data for element " +
                    elemPath +
                    " is needed but that element was not evaluated yet");
        }

        int lenToUse = value.length;

        // Binary streams, data types 22 and 3, and data format 213 are stored raw and must go
        // through binaryConvert before the type conversion.
        if (_useBinary || delimElem._dataType == 22 ||
            delimElem._dataType == 3 ||
            delimElem._dataFormat == 213) {
            int outlen = binaryConvert(delimElem, value, value.length);
            if (outlen == -1) {
                Util.impossible("Expected conversion: " +
                    delimElem + " to: " + type);
            }
            value = _outChars;
            lenToUse = outlen;
        }

        return convert(delimElem._dataType, delimElem._dataFormat, new String(
            value, 0, lenToUse), type);
    }

    // Allows elements to get the offset of the data of an element in
    // the tree
    // Note that this will not necessarily work unless the order of the
    // generation of that data could be predicted during compile
    // (that is it is on the axis of a previous sibling, or some other
    // similar constraint)
    public int getElemOffset(String elemPath)
    {
        return (int)_elemValueManagerExecutionTime.getElemOffset(elemPath);

    }

    public Object convert(int inputType, int inputFormat, Object input,
        int outputType)
    {
        return TypeConverter.convert(inputType, inputFormat, input, outputType);
    }

    // Values set by expressions during execution
    protected int _overrideLength;

    protected int _overrideCount;

    protected int _overrideOffset;

    public void setOffset(int offset)
    {
        _overrideOffset = offset;
    }

    public void setCurrentElemSize(int size)
    {
        _overrideLength = size;
    }

    public void setCurrentElemCount(int count)
    {
        _overrideCount = count;
    }

    public boolean isInitialLocatorAccurate()
    {
        return true;
    }

    protected StatusItem addMismatchError(MismatchedCharException e,
        boolean initiator)
    {
        int errorNum;
        if (initiator) {
            errorNum = 800;
        }
        else {
            errorNum = 801;
        }

        StatusItemImpl re =
            _results.addItem(IStatus.ERROR, errorNum);
        re.setSystemId(_ioRuntime.getDocumentSystemId(_mapEc));
        re.addNode(102, 150, _structName, 167,
            e.getObject().toString());

        re.setLineNumber(e.getLine());
        re.setColumnNumber(e.getColumn());
        re.setByteOffset(e.getOffset());

        re.setText(e.getMessage());
        return re;
    }

    protected void addNodeToResultError(StatusItemImpl re,
        DelimitedElemNode elemNode)
    {
        re.addNode(102, 150, _structName, 167, elemNode.toString());
    }

    protected String mismatchErrorString(StopList sl)
    {
        try {
            // Only the first look-ahead char is shown, decoded as a single byte in the reader's
            // encoding, along with its hex value.
            char found = _charScanner.LARaw(1);
            return Messages.DelimitedReader_Found +
                Util.escapeForPrint(new String(new byte[] { (byte)found },
                    _encoding)) + "' (0x" + Integer.toString(found, 16) +
                Messages.DelimitedReader_Expected +
                (sl.length() > 1 ? Messages.DelimitedReader_oneOf : ": ") +
                listToString(sl._list);
        }
        catch (CharStreamException e) {
            Util.impossible(e);
        }
        catch (UnsupportedEncodingException e) {
            Util.impossible(e);
        }
        // Should never happen
        return null;
    }

    public void parseSubclass()
        throws SAXCanceledException
    {
        if (_rootDelimElem == null) {
            StatusItemImpl re =
                _results.addItem(IStatus.WARNING, 816);
            re.setSystemId(_ioRuntime.getDocumentSystemId(_mapEc));
            return;
        }

        _charScanner = new CharScanner(new CharBuffer(_reader));
        _charScanner.setNewLineString(_newLine);

        _multiLevelDelegate = new SaxMultiLevelDelegate(this);
        try {
            // Make sure we have the "flat" namespace with a prefix in the XML output
            // (note that we don't check to see if someone else may be mapped to this
            // namespace)
            _contentHandler.startPrefixMapping(_namespacePrefix,
                "urn:valtano:rep:flat");

            DelimitedElemNode targetElem = _rootDelimElem;

            // If root elem has an initiator, then the first thing that MUST
            // be in the string is that initiator.
            if (targetElem._initiator != null &&
                !lookAheadMatchInitiator(targetElem)) {

                int errorNum = 800;

                StatusItemImpl re =
                    _results.addItem(IStatus.ERROR, errorNum);
                re.setSystemId(_ioRuntime.getDocumentSystemId(_mapEc));
                addNodeToResultError(re, targetElem);
                setStatusFromPosition(re);
                return;
            }

            StopElem stoppedElem = null;

            // If the input is already at EOF, emit an empty root element
            StopList sl = targetElem._stopListInitiator;
            for (int i = 0, len = sl.length(); i < len; i++) {
                stoppedElem = (StopElem)sl._list.get(i);
                // Check for EOF, if we found it, then we don't bother
                // doing anything else
                if (stoppedElem._delimElem == null &&
                    stoppedElem._type == SE_EOF) {

                    // If the stream has data, then fall out and do so, otherwise
                    // we're at the end
                    if (_charScanner.checkMatch('\uffff')) {
                        // checkMatch true here means the next char is the end-of-stream marker, so
                        // the input is empty.
                        _multiLevelDelegate.startAndPush(targetElem);
                        _multiLevelDelegate.endAndPop(targetElem);
                        return;
                    }
                    break;
                }
            }

            // Process elements until the delegate stack is empty
            while (true) {
                _multiLevelDelegate.startAndPush(targetElem);

                sl = targetElem._stopListInitiator;
                // An empty initiator stop list means no look-ahead. The text is read at once by
                // getElemText.
                if (sl.length() != 0) {
                    // Check for data here
                    stoppedElem = sl.checkForStop(0, 0, null, this);
                    // A group container must start with one of its initiators. If none matches, a
                    // mismatch error is reported and the loop ends.
                    if (stoppedElem == null && targetElem._groupContainer) {
                        int errorNum = 800;

                        StatusItemImpl re =
                            _results.addItem(IStatus.ERROR, errorNum);

                        re.setText(mismatchErrorString(targetElem._stopListInitiator));

                        addNodeToResultError(re, targetElem);
                        re.setSystemId(_ioRuntime.getDocumentSystemId(_mapEc));
                        setStatusFromPosition(re);
                        break;
                    }
                    // We stopped on an element before we got to this elem
                    else if (stoppedElem != null &&
                        targetElem != stoppedElem._delimElem) {
                        // Pull in the text - ignore the fact that we reached the stop,
                        // it will be picked up by the next iteration
                        getElemText(targetElem);

                        if (!targetElem._groupContainer) {
                            _multiLevelDelegate.endAndPop(stoppedElem._delimElem);
                        }

                        targetElem = stoppedElem._delimElem;

                        // Take us up to the parent and call
                        // do start elem again
                        continue;
                    }
                }

                // Get data and look for stop
                stoppedElem = getElemText(targetElem);
                // No stop and no terminator before the data ran out. This is reported as error 817
                // with the expected terminators.
                if (stoppedElem == null) {

                    // No stop, we ran out of data
                    {
                        int errorNum = 817;

                        StatusItemImpl re =
                            _results.addItem(IStatus.ERROR, errorNum);

                        re.setText(mismatchErrorString(targetElem._stopListTerminator));
                        re.setSystemId(_ioRuntime.getDocumentSystemId(_mapEc));
                        addNodeToResultError(re, targetElem);
                        setStatusFromPosition(re);
                        break;
                    }
                }

                // Terminator/stop matched

                sl = targetElem._stopListTerminator;
                // The element that owns the matched stop is ended. It may be an ancestor of
                // targetElem, and endAndPop unwinds to it.
                targetElem = stoppedElem._delimElem;
                _multiLevelDelegate.endAndPop(targetElem);

                if (_multiLevelDelegate.isStackEmpty()) {
                    break;
                }

            }

        }
        catch (SAXCanceledException ex) {
            throw ex;
        }
        catch (StopException ex) {
        }
        catch (IOException e) {
            StatusItemInternal re =
                _results.addItem(ExecutionStatus.FATAL, 810);
            re.setException(e);
            re.setSystemId(_ioRuntime.getDocumentSystemId(_mapEc));
            re.setText(_ioRuntime.toString() +
                Messages.DelimitedReader_error + e.getMessage());
        }
        catch (SAXException e) {
            // Report a SAXException the same as an IOException
            StatusItemInternal re =
                _results.addItem(ExecutionStatus.FATAL, 810);
            re.setException(e);
            re.setSystemId(_ioRuntime.getDocumentSystemId(_mapEc));
            re.setText(_ioRuntime.toString() +
                Messages.DelimitedReader_error + e.getMessage());
        }

        // The flat namespace prefix mapping is ended on every path that got past the null-root and
        // initiator checks, whether or not an error occurred.
        try {
            _contentHandler.endPrefixMapping(_namespacePrefix);
        }
        catch (SAXException e) {
            Util.impossible(e);
        }
    }

    StatusItemInternal unexpectedException(int error, Exception ex,
        DelimitedElemNode delimElem)
    {
        StatusItemImpl re =
            _results.addItem(IStatus.ERROR, error);
        re.setException(ex);
        re.setSystemId(_ioRuntime.getDocumentSystemId(_mapEc));
        addNodeToResultError(re, delimElem);
        setStatusFromPosition(re);
        return re;

    }

    protected String getQname(DelimitedElemNode delimElem)
    {
        String qname;
        // With no namespace map, or an empty URI, the local name is used. Otherwise the mapped
        // prefix is added.
        if (_namespaceMap == null ||
            delimElem._namespaceUri.equals("")) {
            qname = delimElem._elemLocalName;
        }
        else {
            qname =
                _namespaceMap.get(delimElem._namespaceUri).getPrefix() + ':' +
                delimElem._elemLocalName;
        }

        return qname;

    }

    public void doStartElem(BaseNode elem)
        throws SAXException, CharStreamException
    {
        DelimitedElemNode delimElem = (DelimitedElemNode)elem;
        DelimitedElemNodeExecutionTime dex = getExecutionTimeElem(delimElem);

        int startLine = getLineNumber();
        int startCol = getColumnNumber();
        int startOffset = getOffset();

        // Move to the element's starting column
        if (delimElem._column > 0) {

            try {
                if (_log.isDebugEnabled()) {
                    _log.debug("doStartElem: consuming until column: " +
                        delimElem._column);
                }
                _charScanner.consumeUntilColumn(delimElem._column);
            }
            catch (CharStreamException e) {
                StatusItemImpl re =
                    _results.addItem(IStatus.ERROR, 814);
                re.setSystemId(_ioRuntime.getDocumentSystemId(_mapEc));
                addNodeToResultError(re, delimElem);
                re.setText(Messages.DelimitedReader_SearchForCol +
                    delimElem._column);
                re.setLineNumber(startLine);
                re.setColumnNumber(startCol);
                re.setByteOffset(startOffset);
                throw new StopException();

            }
        }

        // Eat any initiator offset
        if (delimElem._startOffset > 0) {
            if (_log.isDebugEnabled()) {
                _log.debug("doStartElem: consuming start offset: " +
                    delimElem._startOffset);
            }

            // _startOffset chars are skipped one by one. EOF during the skip is an error.
            for (int i = 0; i < delimElem._startOffset; i++) {
                // This takes us to EOF
                try {
                    _charScanner.matchNot(delimElem, '\uffff');
                }
                catch (MismatchedCharException e) {
                    eofMismatchError(e, startLine, startCol, startOffset,
                        delimElem);
                }
            }
        }

        // Count repetitions of the same element
        if (_prevCurrentElem == delimElem) {

            dex._currentLoopCount++;
            if (_log.isDebugEnabled()) {
                _log.debug("doStartElem: loop continuing: " +
                    dex._currentLoopCount);
            }
        }
        else {
            dex._currentLoopCount = 1;
        }

        // Initialize the size of ourself
        dex._currentSize = 0;

        boolean reportElem = reportElem(delimElem, dex);

        // Look for the max occur times element
        if (delimElem._occurMaxTimes != -1 &&
            dex._currentLoopCount > delimElem._occurMaxTimes) {

            if (_log.isDebugEnabled()) {
                _log.debug("doStartElem: " +
                    delimElem.toStringDebug() +
                    " loop stopped hit max occurs: " +
                    delimElem._occurMaxTimes);
            }

            StatusItemImpl re =
                _results.addItem(IStatus.ERROR, 811);
            re.setSystemId(_ioRuntime.getDocumentSystemId(_mapEc));
            re.setText(Messages.DelimitedReader_ActualTimes +
                dex._currentLoopCount + Messages.DelimitedReader_expectedMaxTimes +
                delimElem._occurMaxTimes);

            addNodeToResultError(re, delimElem);
            setStatusFromPosition(re);
            throw new StopException();
        }

        // Skipped elements still consume their initiator below. Only the SAX output is left out.
        if (reportElem) {

            // Report the element start, including the initiator if requested
            if (delimElem._namespaceUri == null) {
                _contentHandler.startElement("urn:valtano:rep:flat",
                    delimElem._elemLocalName,
                    _runtime.getPrefixedName(_namespacePrefix,
                        delimElem._elemLocalName), XmlUtils.EMPTY_ATTR);
            }
            else {
                _contentHandler.startElement(delimElem._namespaceUri,
                    delimElem._elemLocalName, getQname(delimElem),
                    XmlUtils.EMPTY_ATTR);

            }
            if (delimElem._initiator != null && delimElem._includeInitiator) {
                char[] init = delimElem._origInitiator.toCharArray();
                _contentHandler.characters(init, 0, init.length);
                updateAncestorActualSize(init.length);
                dex._currentSize += init.length;

            }
        }
        else if (delimElem._rowElem) {
            _skippingRow = true;
        }

        if (delimElem._initiator != null) {
            try {
                _charScanner.match(delimElem, delimElem._initiator);
            }
            catch (MismatchedCharException e) {
                StatusItemInternal si =
                    (StatusItemInternal)addMismatchError(e, true);
                addStartInfo(si, startLine, startCol, startOffset);
                throw new StopException();

            }
            if (_log.isDebugEnabled()) {
                _log.debug("doStartElem: match (consume) init: " +
                    delimElem.toStringDebug() + ": '" +
                    delimElem._initiator + "'");
            }
        }

        // We have processed ourselves already, make sure we do not
        // record ourself as the previous (this prevents the loop)
        _prevCurrentElem = null;
    }

    protected void updateAncestorActualSize(int size)
    {
        // Update the current size of all the ancestor elements
        Stack stack = _multiLevelDelegate.getStack();
        for (int i = 0, len = stack.size(); i < len; i++) {
            DelimitedElemNode delimElem = (DelimitedElemNode)stack.get(i);
            DelimitedElemNodeExecutionTime dex =
                getExecutionTimeElem(delimElem);
            dex._currentSize += size;
        }

    }

    public void doEndElem(BaseNode elem)
        throws SAXException, CharStreamException

    {
        DelimitedElemNode delimElem = (DelimitedElemNode)elem;
        DelimitedElemNodeExecutionTime dex = getExecutionTimeElem(delimElem);

        boolean reportElem = reportElem(delimElem, dex);

        if (delimElem._terminator != null) {

            try {
                // The terminator is consumed before endElement. A mismatch stops parsing with
                // error 801.
                _charScanner.match(delimElem, delimElem._terminator);
            }
            catch (MismatchedCharException e) {
                addMismatchError(e, TERMINATOR);
                throw new StopException();
            }

            // An included terminator is emitted as element text, using its original form.
            if (reportElem && delimElem._includeTerminator) {
                char[] term = delimElem._origTerminator.toCharArray();
                _contentHandler.characters(term, 0, term.length);
                updateAncestorActualSize(term.length);
                dex._currentSize += term.length;

            }
            if (_log.isDebugEnabled()) {
                _log.debug("doEndElem: match (consume) term: " +
                    delimElem.toStringDebug() + ": '" +
                    Util.escapeForPrint(delimElem._terminator) + "'");
            }
        }

        if (reportElem) {
            if (delimElem._namespaceUri == null) {
                _contentHandler.endElement("urn:valtano:rep:flat",
                    delimElem._elemLocalName,
                    _runtime.getPrefixedName(_namespacePrefix,
                        delimElem._elemLocalName));
            }
            else {
                _contentHandler.endElement(delimElem._namespaceUri,
                    delimElem._elemLocalName, getQname(delimElem));
            }
        }
        else if (delimElem._rowElem) {
            _skippingRow = false;
        }

        // Recorded so that a start of the same element right after this end counts as a
        // repetition.
        _prevCurrentElem = delimElem;
    }

    protected void addStartInfo(StatusItemInternal si, int startLine,
        int startCol, int startOffset)
    {
        si.setText((si.getText() != null ? si.getText() + " " : "") +
            Messages.DelimitedReader_28 + startLine + "/" + startCol +
            Messages.DelimitedReader_30 + Integer.toString(startOffset, 16) +
            " (" + startOffset + ")");

    }

    protected void eofMismatchError(MismatchedCharException e, int startLine,
        int startCol, int startOffset, DelimitedElemNode delimElem)
    {
        StatusItemImpl re =
            _results.addItem(IStatus.ERROR, 802);
        re.setSystemId(_ioRuntime.getDocumentSystemId(_mapEc));
        addNodeToResultError(re, delimElem);

        re.setLineNumber(e.getLine());
        re.setColumnNumber(e.getColumn());
        re.setByteOffset(e.getOffset());

        addStartInfo(re, startLine, startCol, startOffset);
        throw new StopException();

    }

    protected boolean reportElem(DelimitedElemNode delimElem,
        DelimitedElemNodeExecutionTime dex)
    {
        if (_skippingRow) {
            return false;
        }

        if (!delimElem._reportElem) {
            return false;
        }

        // Row elements whose loop count is within the configured skip count, for example rows 1
        // and 2 with a skip of 2, are read but not reported.
        if (delimElem._rowElem && _repRuntime.getNumRowsSkip() > 0) {
            if (dex._currentLoopCount <= _repRuntime.getNumRowsSkip()) {
                if (_log.isDebugEnabled()) {
                    _log.debug("Skipping row: " + dex._currentLoopCount);
                }
                return false;
            }
        }

        return true;
    }

    protected StopElem getElemText(DelimitedElemNode delimElem)
        throws CharStreamException, SAXException
    {
        if (_log.isDebugEnabled()) {
            _log.debug("getElemText: " + delimElem.toStringDebug());
        }

        StopList sl = delimElem._stopListTerminator;
        DelimitedElemNodeExecutionTime dex = getExecutionTimeElem(delimElem);

        // Any time we check for a stop, the original value of this elem
        // needs to be checked
        int stopListFlags = 0;
        // Flag 4 is passed to every stop check when this element's value is recorded by the
        // element value manager.
        if (_elemValueManager._recordingAnyValue &&
            _elemValueManager.isRecordingElemValue(delimElem._elemString) !=
            null) {
            stopListFlags = 4;
        }

        // The offset is taken before the util expression can move the scanner. If the element text
        // starts elsewhere, it is recorded again further down.
        int saveOffset = getOffset();
        if (_elemValueManager._recordingAnyOffset &&
        _elemValueManager.isRecordingElemOffset(delimElem._elemString) !=
            null) {
            _elemValueManagerExecutionTime.putElemOffset(delimElem._elemString,
                saveOffset);
        }

        // Both overrides are reset to -1 before the util expression runs. A value above -1
        // afterward means the expression set it.
        _overrideLength = -1;
        _overrideOffset = -1;
        if (delimElem._utilExprNode != null) {
            try {
                // A failure in the util expression is reported as error 820, and reading goes on
                // without overrides from it.
                delimElem._utilExprNode.execute(0, null, _executeContext);
            }
            catch (Exception ex) {
                StatusItemInternal si =
                    unexpectedException(820, ex, delimElem);
                si.addNode(101,
                    delimElem._utilExprNode.getEnclosingNode());
            }
        }

        // Set the offset after the util call has been executed
        try {
            // An offset set by the expression repositions the scanner before any text is read. It
            // is cleared so the next element is not moved too.
            if (_overrideOffset > -1) {
                _charScanner.setOffset(_overrideOffset);

                // Reset it to avoid using it on the next iteration
                _overrideOffset = -1;
            }
        }
        catch (IOException e) {
            StatusItemInternal re =
                _results.addItem(IStatus.ERROR, 810);
            re.setSystemId(_ioRuntime.getDocumentSystemId(_mapEc));
            re.setText(_ioRuntime.toString() +
                Messages.DelimitedReader_error + e.getMessage());
        }

        int maxLength = delimElem._maxSize; // -1 means no max

        if (maxLength != -1) {
            // The remaining budget is _maxSize minus what this element already emitted, such as an
            // included initiator. For example, max 10 with a 3-char initiator leaves 7. A negative
            // result is clamped to 0.
            maxLength -= dex._currentSize;
            // Negative indicates we have definitely hit the max
            if (maxLength < 0) {
                maxLength = 0;
            }
        }

        // A length set by the util expression through setCurrentElemSize replaces the computed
        // limit, even a clamped 0. It is cleared so it applies to this element only.
        if (_overrideLength > -1) {
            maxLength = _overrideLength;
            // Reset it to avoid using it on the next iteration
            _overrideLength = -1;
        }

        // Normally if we have a zero length (and no other rep), we do nothing
        if (maxLength != 0 && delimElem._dataType != 0 ||
            delimElem._readNestedOtherRep) {

            // Position where the element's text starts, used for error reporting
            int startLine = getLineNumber();
            int startCol = getColumnNumber();
            int startOffset = getOffset();

            if (startOffset != saveOffset &&
                _elemValueManager._recordingAnyOffset &&
                _elemValueManager.isRecordingElemOffset(delimElem._elemString) !=
                null) {
                _elemValueManagerExecutionTime.putElemOffset(delimElem._elemString,
                    startOffset);
            }

            boolean reportElem = reportElem(delimElem, dex);

            // This may have been redefined because of field width
            // and the field width actually reveals the size for all
            // binary elements
            int minElemSize = delimElem._minSize;
            // In binary mode a fixed-width type's byte count becomes the minimum size. It also
            // becomes the maximum when no width was given, so numbers are read by width instead of
            // by delimiters. A count of -1 marks a type without fixed width.
            if (reportElem && _useBinary) {
                int checkSize = Types.getByteCount(delimElem._dataType);
                // Strings and decimals are treated separate
                if (checkSize != -1) {
                    minElemSize = checkSize;
                    // If there is no field width already, then force it on
                    if (maxLength == -1) {
                        maxLength = minElemSize;
                    }
                }
            }

            boolean mayTerminateEarly = delimElem._mayTerminateEarly;

            StopElem stoppedElem = null;

            // We reset the text here, it may have get partially reset
            // by the check for stop
            _charScanner.resetText();
            ANTLRStringBuffer text = _charScanner.getTokenBuffer();

            int begin = text.length();
            // Get the data, but don't put it into the string
            while (text.length() < maxLength || maxLength == -1) {

                boolean lookForStop = true;
                // Skip the check for specific text if we are not past the
                // minimum length or we can't terminate early
                if (minElemSize > 0 && minElemSize - text.length() > 0) {
                    if (mayTerminateEarly) {
                        lookForStop = shouldLookForStop(sl._earlyTerminator);
                    }
                    else {
                        lookForStop = false;
                    }
                }

                if (lookForStop) {

                    // We do the check for terminator BEFORE every attempt to
                    // pull a new character
                    stoppedElem = sl.checkForStop(stopListFlags | 1 | 2,
                        begin, text, this);

                    // A terminator of this element found before any stop
                    // means it ended prematurely
                    if (stoppedElem == null) {
                        if (delimElem._terminator != null &&
                            lookAheadMatch(delimElem._terminator,
                                delimElem._release,
                                SE_ELEM_SPECIFIED, 0)) {
                            StatusItemImpl re =
                                _results.addItem(IStatus.ERROR, 815);
                            re.setSystemId(_ioRuntime.getDocumentSystemId(_mapEc));
                            addNodeToResultError(re, delimElem);
                            setStatusFromPosition(re);
                            throw new StopException();
                        }
                    }
                    // We found a stop or terminiator
                    else if (stoppedElem != null) {
                        break;
                    }
                }

                try {
                    // This takes us to EOF
                    // if 0 length, we want this to throw an exception
                    // if end of the string
                    _charScanner.matchNot(delimElem, '\uffff');
                }
                catch (MismatchedCharException e) {
                    eofMismatchError(e, startLine, startCol, startOffset,
                        delimElem);
                }
            }

            if (reportElem) {
                int len = text.length();
                if (_useBinary || delimElem._dataType == 22 ||
                    delimElem._dataType == 3 ||
                    delimElem._dataFormat == 213) {
                    int outlen = binaryConvert(delimElem, text.getBuffer(), len);
                    if (outlen != -1) {
                        _contentHandler.characters(_outChars, 0, outlen);
                    }
                    else {
                        Util.impossible("Should have been conversion");
                    }
                }
                else {
                    char[] output = text.getBuffer();
                    int outlen = len;
                    switch (delimElem._dataType) {
                    case 23:
                    case 30:
                    case 31:
                    case 32: {
                        DataFormatConverterDate dfConverter =
                            _mapEc.getDataFormatConverterDate();
                        outlen = dfConverter.convert(true, output, begin, len,
                            delimElem._minSize,
                            delimElem._maxSize, delimElem._dataType,
                            delimElem._dataFormat, delimElem._elemString,
                            null, _encoding);
                        // A non-positive result from the date converter leaves the raw text
                        // unchanged. begin is reset to 0 only because the converter's buffer or
                        // the raw offsets are used from the start.
                        if (outlen > 0) {
                            output = dfConverter.getOutputBuffer();
                        }
                        else {
                            // Make it as though nothing happened
                            outlen = len;
                        }
                        // begin becomes 0 here, and setOdoElemsOccurCount later uses it as the
                        // start of the recorded value.
                        begin = 0;
                        break;
                    }
                    default:
                        break;
                    }

                    _contentHandler.characters(output, begin, outlen);
                }
            }

            if (delimElem.getOdoElems() != null) {
                setOdoElemsOccurCount(delimElem, begin, text);
            }

            // We may have stopped on a stop at this level due to the max
            // size being reached, if we did not already stop, then we can
            // check for the stop
            if (maxLength != -1 && stoppedElem == null) {
                stoppedElem = sl.checkForStop(stopListFlags, begin, text, this);
            }

            // Ancestors grow by the raw input length, not the converted output length. Their
            // remaining _maxSize budget is measured in input chars.
            updateAncestorActualSize(text.length());
            return stoppedElem;

        }
        else {
            // Zero allowed length or data type 0 with no nested rep: no text is read. Only the
            // stop list is checked at the current position.
            return sl.checkForStop(0, 0, null, this);
        }
    }

    protected void setOdoElemsOccurCount(DelimitedElemNode delimElem,
        int begin, ANTLRStringBuffer text)
    {
        recordValue(delimElem._elemString, begin, text);

        // Each ODO element's expression may set a count from the value just recorded. A count
        // above -1 becomes that element's loop count, and its current count restarts at 0.
        for (DelimitedElemNode odoElem : delimElem.getOdoElems()) {

            // Reset so we can tell if the expression set a count
            _overrideCount = -1;

            try {
                odoElem._utilExprNode.execute(0, null, _executeContext);
                if (_overrideCount > -1) {
                    DelimitedElemNodeExecutionTime targetDex = getExecutionTimeElem(odoElem);
                    targetDex._overrideLoopCount = _overrideCount;
                    targetDex._currentLoopCount = 0;

                    if (_log.isDebugEnabled()) {
                        _log.debug("Setting occur count for " + odoElem + " to value " + _overrideCount);
                    }
                }
            }
            catch (Exception ex) {
                StatusItemInternal si =
                    unexpectedException(820, ex, odoElem);
                si.addNode(101,
                    odoElem._utilExprNode.getEnclosingNode());
            }
        }
    }

    void recordValue(String elemString, int begin, ANTLRStringBuffer text)
    {
        // The value is stored as a string from begin to the buffer's length and is read back by
        // getElemData.
        _elemValueManagerExecutionTime.putElemValue(elemString,
            new String(text.getBuffer(), begin, text.length()));
    }

    // We 'translate' the binary input into an output char
    // For example, the binary character of the int has to be translated
    // to ascii digits
    protected char[] _outChars;

    /**
     * The result is the length within _outChars, which points at the converter's shared output
     * buffer. Callers must use it before the next conversion.
     */
    protected int binaryConvert(DelimitedElemNode delimElem, char[] inchars,
        int inlen)
    {
        int outlen = -1;
        switch (delimElem._dataType) {
        case 23:
        case 30:
        case 31:
        case 32: {
            DataFormatConverterDate dfConverter=_mapEc.getDataFormatConverterDate();
            outlen = dfConverter.convert(true, inchars, 0, inlen,
                delimElem._minSize, delimElem._maxSize, delimElem._dataType,
                delimElem._dataFormat,
                delimElem._elemString, null, _encoding);
            _outChars = dfConverter.getOutputBuffer();
            break;
        }
        default: {
            DataFormatConverterBinary dfConverter=_mapEc.getDataFormatConverterBinary();
            outlen = dfConverter.convert(true, inchars, 0, inlen,
                delimElem._minSize, delimElem._dataType, delimElem._dataFormat,
                delimElem._elemString, _encoding, _bigEndian, !_useBinary,
                !_repRuntime.isBinaryEncodeDecimals(),
                delimElem._decimalPositions);
            _outChars = dfConverter.getOutputBuffer();
            break;
        }
        }
        return outlen;
    }

    protected boolean lookAheadMatchInitiator(DelimitedElemNode delimElem)
        throws CharStreamException
    {
        return lookAheadMatch(delimElem._initiator, delimElem._release,
            SE_ELEM_SPECIFIED, 0);
    }

    // When we match a release at this position, we ignore it
    // if it is being looked for again at this position
    protected int _ignoreLine = -1;
    protected int _ignoreColumn = -1;

    protected boolean lookAheadMatch(String initTerm, String release,
        int type, int flags)
        throws CharStreamException
    {
        // Only the first char of the release string is used. -1 means there is no release, since
        // no char value is negative.
        int releaseChar = -1;
        if (release != null) {
            releaseChar = release.charAt(0);
        }

        // With no initiator/terminator for this elem only, or when any
        // match is accepted, we announce that we found it without a check,
        // this avoids the check for the release character too.
        if ((initTerm == null && type == SE_ELEM_SPECIFIED) || type == SE_ANY) {
            return true;
        }

        if (initTerm != null) {
            if (releaseChar != -1) {
                // If we are looking for the release again, at the same location
                // forget about it this can happen if we are matching the
                // init/term and we check the data twice (such as when we
                // are checking for a release and then checking for the terminator
                // on the element itself)
                if (getColumnNumber() == _ignoreColumn &&
                    getLineNumber() == _ignoreLine) {
                    if (_log.isDebugEnabled()) {
                        _log.debug("previously matched release at col: " +
                            _ignoreColumn);
                    }
                    return false;
                }

                // If the stream begins with a release char and terminator
                // sequence, we get rid of the release character
                if (_charScanner.LARaw(1) == releaseChar &&
                    _charScanner.LARaw(2) == initTerm.charAt(0)) {
                    // Get rid of the release character
                    if (_log.isDebugEnabled()) {
                        _log.debug("discard release: " +
                            new String(new char[] { (char)releaseChar }) +
                            " line: " + getLineNumber() + " col: " +
                            getColumnNumber());
                    }
                    _charScanner.discard();
                    _ignoreColumn = getColumnNumber();
                    _ignoreLine = getLineNumber();

                    // This is a non-match because we are now past the release
                    // character
                    return false;
                }
            }
        }

        char lastChar = 0;
        if (type == SE_EOF) {
            lastChar = '\uffff';
        }

        if (!_charScanner.checkMatch(initTerm, lastChar,
            (flags & 2) == 0)) {
            return false;
        }

        return true;

    }

    public boolean shouldLookForStop(String str)
        throws CharStreamException
    {
        // A null or empty early terminator puts no limit on looking for a stop.
        if (str == null || str.length() == 0) {
            return true;
        }

        char c = _charScanner.LARaw(1);

        if (str.charAt(0) == c)
            return true;

        return false;
    }

    protected void setStatusFromPosition(StatusItemImpl re)
    {
        re.setLineNumber(getLineNumber());
        re.setColumnNumber(getColumnNumber());
        re.setByteOffset(getOffset());

    }

    /**
     * Before parsing starts, positions read as line 1, column 1, offset 0.
     */
    public int getColumnNumber()
    {
        if (_charScanner == null)
            return 1;
        return _charScanner.getColumn();
    }

    public int getLineNumber()
    {
        if (_charScanner == null)
            return 1;
        return _charScanner.getLine();
    }

    protected boolean processBuffer(int c)
        throws SAXException, IOException
    {
        Util.impossible("Should not be called");
        return false;
    }

    public boolean isByteLocator()
    {
        return _useBinary;
    }

    public int getOffset()
    {
        if (_charScanner == null)
            return 0;
        return _charScanner.getOffset();
    }

    public int compareTo(Object arg0)
    {
        Util.impossible("Should not be called here");
        return 0;
    }

    public void emitOutput(ExecuteContext context)
    {
    }
}
