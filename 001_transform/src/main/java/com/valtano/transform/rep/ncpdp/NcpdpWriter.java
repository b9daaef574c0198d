package com.valtano.transform.rep.ncpdp;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.DataFormatConverterBinary;
import com.valtano.transform.DataFormatConverterDate;
import com.valtano.transform.Types;
import com.valtano.transform.runtime.ElemLookupFilter;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOutputContentHandler;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeSupport;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.rep.NcpdpRepRuntimeImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.util.Serializer;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Stack;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class NcpdpWriter extends ElemLookupFilter implements Serializer {

    private final static Log _log = LoggerSupport.makeLogger();

    private final static String CN_PATH_DEFAULT = "odtNcpdpControl.txt";

    // The output stream.
    private Writer _output;

    // Control - write whitespace or not.
    private boolean _ignoreWhitespace;

    protected long _interchangeControl;

    protected int _transactionCount;

    protected final static int IN_INTERCHANGE_START = 1;

    protected int _inSpecialSegment;

    // True when data has been written to the segment
    protected boolean _dataWritten;

    // Sequence Number of the current segment
    protected int _currentSequence;

    protected boolean _segmentNewline;

    protected NcpdpRepRuntimeImpl _repNode;

    protected IoRuntime _ioRuntime;

    protected ExecutionStatusInternal _results;

    protected DataFormatConverterBinary _dfConverterBinary;

    protected DataFormatConverterDate _dfConverterDate;

    // Stack used to keep track of what we are writing as we go along.
    protected Stack _ediWriterStack;

    protected String _previousElem;

    static class StackElem {

        // The element type as given by the rep runtime
        int _type;

        public String toString() {
            return Integer.toString(_type);
        }
    }

    public NcpdpWriter(ExecutionStatusInternal results,
        NcpdpRepRuntimeImpl ncpdpRepRuntimeImpl, IoRuntime runtime,
        MapExecutionContextInternal ec, Writer writer,
        RuntimeElemNode rootElem) {
        super(rootElem, ec, false);
        _results = ec.getExecutionStatusInternal();

        _repNode = ncpdpRepRuntimeImpl;
        _ioRuntime = runtime;
        _ediWriterStack = new Stack();

        if (writer != null) {
            setOutputCharStream(writer);
        }

        _ignoreWhitespace = false;

        _dfConverterDate = ec.getDataFormatConverterDate();
        _dfConverterBinary = ec.getDataFormatConverterBinary();

    }

    /**
     * The control-number file lives in the user's home directory, so all maps run by that user
     * share one sequence.
     */
    public static String getControlPath() {
        return Util.substituteProperties("${user.home}"
            + File.separator + CN_PATH_DEFAULT);
    }

    public long getInterchangeControl() {
        // Each call reads the next sequence number from the shared control file, so call it once
        // per interchange.
        return RuntimeSupport.getFileSequenceNumber(getControlPath());
    }

    public boolean isSegmentNewline() {
        return _segmentNewline;
    }

    public void setSegmentNewline(boolean segmentNewline) {
        _segmentNewline = segmentNewline;
    }

    private boolean isDelim(char c) {
        if (c == NcpdpReader.FIELD_SEP || c == NcpdpReader.GROUP_SEP
            || c == NcpdpReader.SEGMENT_SEP)
            return true;

        return false;
    }

    /**
     * Indicate the end of the document. Closes the output.
     */
    public void endDocument() throws SAXException {

        super.endDocument();

        try {
            if (_output != null) {
                _output.close();
            }
        }
        catch (IOException e) {
            throw new SAXException(e);
        }
    }

    /**
     * Start an EDI element.
     */
    public void startElement(String uri, String localName, String qName,
        Attributes atts) throws SAXException {

        // _ignoreCount is read here but never changed in this class, so skipping depends on the
        // superclass.
        if (_ignoreCount > 0)
            return;

        if (MapOutputContentHandler.isShowRoot(_stack, localName))
            return;

        super.startElement(uri, localName, qName, atts);

        RuntimeElemNode elemNode = getCurrentElem();
        if (elemNode == null) {
            Util.impossible("Elem node not found: " + localName);
        }

        // Determine the EDI syntactic type for this element (by its name, not its name in XML)
        int thisType = _repNode.getElemType(elemNode, elemNode.getName());

        switch (thisType) {
        case 2:
            // Type 2 opens an interchange. It fetches a new control number, which character data
            // may later override, and marks the special segment. No separator is written for it.
            _interchangeControl = getInterchangeControl();
            _inSpecialSegment = IN_INTERCHANGE_START;
            break;

        case 3:
            _inSpecialSegment = 0;
            write(NcpdpReader.GROUP_SEP);
            break;

        case 4:
            _inSpecialSegment = 0;
            write(NcpdpReader.SEGMENT_SEP);
            break;

        // Type 5 is an element. Its field separator and element code are written only outside
        // special segments, which have their content laid out by position instead.
        case 5:
            if (_inSpecialSegment == 0) {
                    write(NcpdpReader.FIELD_SEP);
                    write(_repNode.getElementCode(elemNode));
                }

            break;

        default:
            break;
        }

        // Only typed elements are pushed. endElement peeks this stack and assumes it is not empty,
        // and pops the entry when a typed element ends.
        if (thisType != 0) {
            // Puts the stack entry on the stack
            StackElem se = new StackElem();
            se._type = thisType;
            _ediWriterStack.push(se);
            if (_log.isDebugEnabled())
                _log.debug("Push: " + se + " Name: " + localName);
        }

        // Cleared on every start so handleEnvelopeCounts can tell whether the element received any
        // content.
        _dataWritten = false;
    }

    protected void writeInterchangeControl() throws SAXException {
        try {
            write(RuntimeSupport.formatNumber(9, "000000000", Long
                .toString(_interchangeControl)));
        }
        catch (ParseException e) {
            Util.impossible(e);
        }
    }

    /**
     * This only runs when no data was written for the element. In the interchange header, sequence
     * 4 gets the control number, zero-padded to 9 digits; for example, 42 becomes 000000042.
     */
    protected void handleEnvelopeCounts() throws SAXException {

        if (_dataWritten)
            return;

        switch (_inSpecialSegment) {
        case IN_INTERCHANGE_START:
            if (_currentSequence == 4)
                writeInterchangeControl();
            break;

        default:
            break;
        }
    }

    /**
     * End an EDI element.
     */
    public void endElement(String uri, String localName, String qName)
        throws SAXException {

        if (MapOutputContentHandler.isShowRoot(_stack, localName))
            return;

        // Handle counts - it might have been put inside of the segment,
        // but we will put it at the end.
        if (_ignoreCount == 0 && _inSpecialSegment > 0) {
            StackElem se = (StackElem)_ediWriterStack.peek();
            if (se._type == 5)
                handleEnvelopeCounts();
        }

        if (_ignoreCount == 0) {
            RuntimeElemNode elemNode = getCurrentElem();
            if (_repNode.getElemType(elemNode, elemNode.getName()) != 0)
                _ediWriterStack.pop();
        }

        super.endElement(uri, localName, qName);
    }

    public void characters(char[] ch, int start, int len) throws SAXException {

        RuntimeElemNode elemNode = getCurrentElem();
        int type = elemNode.getDataType();

        switch (_inSpecialSegment) {
        case IN_INTERCHANGE_START:
            // An explicit value at sequence 4 replaces the generated control number. Non-numeric
            // text throws NumberFormatException.
            if (_currentSequence == 4) {
                _interchangeControl = Long.parseLong((new String(ch, start,
                    len)));
            }
            break;

        default:
            break;
        }

        // Category 103 types, and type 22 with format 211, cannot be written and end the run. All
        // other data is written verbatim.
        if (Types.isCategory(103, type)) {
            Util.implementmeDie();
        }
        else if (type == 22
            && elemNode.getDataFormat() == ElemNode.DF_DEC_NCPDP_DOLLAR) {
            // We don't currently have the raw bytes of the integer
            Util.implementmeDie();
        }
        else {
            write(ch, start, len);
        }

        _dataWritten = true;
    }

    public void ignorableWhitespace(char[] ch, int start, int length)
        throws SAXException {

        if (!_ignoreWhitespace) {
            write(ch, start, length);
        }
    }

    private void write(String s) throws SAXException {
        try {
            _output.write(s);
        }
        catch (IOException e) {
            throw new SAXException(e);
        }
    }

    private void write(char ch) throws SAXException {
        try {
            _output.write(ch);
        }
        catch (IOException e) {
            throw new SAXException(e);
        }
    }

    private void write(char[] ch, int start, int length) throws SAXException {

        try {
            _output.write(ch, start, length);
        }
        catch (IOException e) {
            throw new SAXException(e);
        }
    }

    /* ----------------------- Other Serializer Methods ----------------------- */
    /**
     * Each char is written as one byte (ISO-8859-1), as the reader reads a binary stream.
     */
    public void setOutputByteStream(OutputStream outputStream) {
        _output = new OutputStreamWriter(outputStream, StandardCharsets.ISO_8859_1);
    }

    /**
     * Specify a character Writer for the EDI document to be written to. A null
     * writer means System.out is used.
     */
    public void setOutputCharStream(Writer writer) {
        // A null writer falls back to System.out, wrapped in the platform default charset.
        // endDocument closes whichever writer is in use, including this one.
        if (writer == null) {
            _output = new OutputStreamWriter(System.out);
        }
        else {
            _output = writer;
        }
    }

    /**
     * This is required by the Serializer Interface
     */
    public ContentHandler asContentHandler() throws IOException {
        return this;
    }

    public void setResult(Result result) {
        // Only a StreamResult that carries a Writer or an OutputStream is accepted. Any other
        // Result type fails the cast with a ClassCastException.
        StreamResult sr = (StreamResult)result;
        if (sr.getWriter() != null) {
            setOutputCharStream(sr.getWriter());
        }
        else if (sr.getOutputStream() != null) {
            setOutputByteStream(sr.getOutputStream());
        }
        else {
            Util
                .impossible("Only a Writer or an OutputStream is supported here"); //$NON-NLS-1$
        }
    }

    public OutputStream getOutputByteStream() {
        return null;
    }

    public Writer getOutputCharStream() {
        return _output;
    }
}
