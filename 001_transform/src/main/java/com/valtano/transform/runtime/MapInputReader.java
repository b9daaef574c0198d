/*
 * Feeds the SAX events of every input of a map into the query storage and then runs the query,
 * optionally in memory-bounded chunks. The parse method builds a handler chain in front of the
 * storage handler, then passes each input through createReaderAndParse. This object is the content
 * handler of each input's reader and forwards events while tracking depth and an estimate of
 * memory. When streaming is on, events before the streaming element are recorded. Once the
 * estimate passes the limit at the end of a streaming element, the next element start closes the
 * recorded ancestors, executes the query, swaps in fresh storage and replays the ancestors. With a
 * distinct child element, the chunk boundary is put off until that child's text value changes.
 */
package com.valtano.transform.runtime;

import com.valtano.base.Event;
import com.valtano.base.LoggerSupport;
import com.valtano.base.SAXCanceledException;
import com.valtano.base.SAXEventRecorder;
import com.valtano.base.xquery.CompileContext;
import com.valtano.base.xquery.RuntimeAdaptorStorage;
import com.valtano.transform.DocumentLocatorReader;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.functions.IterSeqNode;
import com.valtano.transform.runtime.func.IoReadDummyContainer;
import com.valtano.transform.runtime.func.IoReadRuntime;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.testsuite.TestSuiteReader;
import com.valtano.util.AbstractXmlReader;
import com.valtano.util.ByteLocator;
import com.valtano.util.LoggingContentHandler;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Reads the inputs of a map and feeds their SAX events to the query storage.
 * When streaming is enabled, the query is executed in chunks once the
 * estimated memory of the recorded input exceeds the limit.
 */
public class MapInputReader extends AbstractXmlReader implements ContentHandler
{
    private static final Log _log = LoggerSupport.makeLogger();
    /**
     * An XMLFilterImpl with no content handler drops every event sent to it, so the distinct
     * recorder uses it to record events without forwarding them.
     */
    private static final XMLFilterImpl _bitBucket = new XMLFilterImpl();

    /**
     * Source of the remembered nodes that list the inputs and the streaming element, and of the
     * runtime adaptor that executes the query.
     */
    protected MapOrStructRuntimeInternal _mapRuntime;

    protected MapExecutionContextInternal _mapEc;

    /**
     * Storage the query reads from; executeQuery does nothing while this is null, and each
     * memory-triggered execution replaces it with a fresh one.
     */
    protected RuntimeAdaptorStorage _storage;

    /**
     * Source handed to the constructor; the constructor makes this reader its XMLReader.
     */
    protected SAXSource _saxSource;

    /**
     * One-based depth of the current element: startElement increments it before forwarding, and
     * endElement decrements it last.
     */
    protected int _depth;

    /**
     * Depth whose element start, end and direct text are not forwarded; -1 turns this off, and
     * endElement resets it to -1 when that element ends.
     */
    protected int _ignoreDepth;

    /**
     * Checked on every element start so that a cancel aborts the parse; left null when the runtime
     * supplies a NullProgressMonitor.
     */
    protected IProgressMonitor _checkCancelProgressMonitor;

    /**
     * Set in parse when the context has a locator reader; each reader is pushed on it for the
     * length of its parse and popped afterwards.
     */
    protected DocumentLocatorReader _docLocatorReader;

    /**
     * Records the events that come before the streaming element, so that after each chunk the
     * ancestors can be closed (replayEndElems) and reopened (replayStartElems).
     */
    protected SAXEventRecorder _eventRecorder;

    /**
     * Non-null only while distinct mode is recording; startElement, endElement and parse check it
     * to decide whether recorded events must be replayed first.
     */
    protected SAXEventRecorder _distinctEventRecorder;

    // When we need to switch to distinct mode, the distinct event recorder
    // _distinctEventRecorderDepthOffset is the depth we started the event
    // recorder for distinct events.
    protected int _distinctEventRecorderDepthOffset;

    // The event recorder events list count when we got the most recent
    // distinct element loop
    protected int _mostRecentEventRecorderLoop;

    /**
     * Handler that was current when the distinct recorder took over, restored before any replay;
     * executeQuery updates it when this object is the query handler parent, so that it points at
     * the new storage.
     */
    protected ContentHandler _streamSaveContentHandler;

    /**
     * This is the top of the chain of the XmlReaders that are under TDM
     * control.
     */
    protected XMLReader _queryContentHandlerParent;

    /**
     * This flag is set until the streaming input element has been found.
     */
    protected boolean _needsEventRecording;

    /**
     * Set by a memory-triggered execution; the next element start replays the recorded start
     * elements into the new storage, and until then end events are not forwarded.
     */
    protected boolean _streamNeedStartReplay;

    /**
     * Set in endElement when a streaming element ends over the memory limit; the next startElement
     * acts on it, or endElement does so when the root ends.
     */
    protected boolean _streamNeedExecution;

    /**
     * Depth of the streaming element, taken from _depth when the lookup filter finds it; -1 means
     * not found, or left by closing an ancestor.
     */
    protected int _streamElemDepth = -1;

    /**
     * Local name of the streaming element; stays null until the element is found, and while null
     * no memory check is done in endElement.
     */
    protected String _streamElemLocalname;

    protected RuntimeElemNode _streamInputNode;

    protected String _streamDistinctElemName;

    /**
     * Local name of the last element whose start was forwarded; characters compares it with the
     * distinct name before collecting text.
     */
    protected String _streamStartedElemName;

    /**
     * Text of the distinct child in the streaming element before the latest one; a chunk boundary
     * in distinct mode is taken only when this differs from _streamDistinctElemPrevValue2.
     */
    protected String _streamDistinctElemPrevValue1;

    protected String _streamDistinctElemPrevValue2;

    /**
     * Rough memory estimate for the current chunk: element start adds name length plus
     * STREAM_ELEM_OVERHEAD, characters adds its length; executeQuery resets it to zero.
     */
    protected long _streamMemory;

    protected long _streamCharacters;

    /**
     * Limit in bytes compared with _streamMemory; the field is static, so the value set by the
     * most recent constructor with streaming on applies to all instances.
     */
    protected static long _streamMemoryLimit;

    /**
     * Running totals across all chunks, used only in debug log output; TransformCounters receives
     * the same amounts.
     */
    protected long _cumulativeStreamMemory;

    protected long _cumulativeStreamCharacters;

    /**
     * Start offset of the current input, added to byte offsets by DelegatingLocator; zero outside
     * createReaderAndParse.
     */
    protected long _offsetDuringParse;

    /**
     * Told whether each execution is a streaming chunk and when the final execution runs;
     * endElement calls it unguarded once streaming has run.
     */
    protected MapOutputContentHandler _mapOutputContentHandler;

    // We can run out of memory on very large input files.
    // This is the limit in bytes (estimated very roughly!)
    // (the property value is assumed to be in MB)
    protected static final int STREAM_ELEM_OVERHEAD = 200;

    public static final String STREAM_MEMORY_LIMIT = "TDM_STREAM_MEMORY_LIMIT";

    /**
     * Default limit of 10 MB, that is 10 * 1024 * 1024 = 10485760 estimated bytes.
     */
    protected static final int STREAM_MEMORY_LIMIT_DEFAULT = 10 * 1024 * 1024;

    /**
     * This is set only for testing, it is used to make sure the behavior is the
     * same regardless of the memory limit.
     */
    public static long _testStreamMemoryLimitBytes;

    /**
     * Passed to executeQuery to mark an execution caused by the memory limit, which closes and
     * reopens the recorded ancestors around the query.
     */
    protected static final boolean MEMORY_TRIGGERED = true;

    /**
     * Sets up streaming only when the map runtime remembers a streaming input element; otherwise
     * this reader simply forwards events and runs the query once at the end.
     */
    public MapInputReader(MapExecutionContextInternal ec,
        MapOrStructRuntimeInternal mapRuntime,
        SAXSource saxSource) throws IOException,
        URISyntaxException
    {
        _mapEc = ec;
        _mapRuntime = mapRuntime;
        _saxSource = saxSource;
        _ignoreDepth = -1;

        // A NullProgressMonitor can never report a cancel, so it is replaced by null and
        // startElement skips the check.
        _checkCancelProgressMonitor = _mapEc.getRuntime().getModalProgressMonitor();
        if (_checkCancelProgressMonitor instanceof NullProgressMonitor)
            _checkCancelProgressMonitor = null;
        
        // The remembered node returned for these arguments is the streaming element; a null result
        // leaves streaming off and no recorder is created.
        _streamInputNode = (RuntimeElemNode) _mapRuntime.getRememberedNode(
            8,
            0);

        if (_streamInputNode != null)
        {
            _eventRecorder = new SAXEventRecorder();
            _needsEventRecording = true;

            if (_log.isInfoEnabled())
            {
                _log.info("MapInputReader: streaming enabled at "
                    + _streamInputNode);
            }

            if (System.getProperty(STREAM_MEMORY_LIMIT) != null)
            {
                // The property is read in megabytes, so a value of 50 gives 50 * 1024 * 1024 =
                // 52428800 bytes; a non-numeric value makes parseLong throw a
                // NumberFormatException out of the constructor.
                _streamMemoryLimit = Long.parseLong(System
                    .getProperty(STREAM_MEMORY_LIMIT))
                    * 1024 * 1024;
                if (_log.isInfoEnabled())
                {
                    _log.info("MapInputReader: stream memory limit set by "
                        + STREAM_MEMORY_LIMIT + " property: "
                        + toMeg(_streamMemoryLimit));
                }
            }
            else
            {
                _streamMemoryLimit = STREAM_MEMORY_LIMIT_DEFAULT;
                if (_log.isInfoEnabled())
                {
                    _log
                        .info("MapInputReader: stream memory limit set to default value: "
                            + toMeg(_streamMemoryLimit));
                }
            }

            // The IterSeqNode of this remembered expression gives the optional distinct child
            // element; only its local name is kept, since startElement and characters compare
            // local names.
            ExprNode exprNode = (ExprNode) _mapRuntime.getRememberedNode(
                9,
                0);
            IterSeqNode iterSeq = (IterSeqNode) exprNode.getFunc();
            if (iterSeq.getDistinctChildElem() != null)
            {
                _streamDistinctElemName = XmlUtils.qNameToLocalName(iterSeq
                    .getDistinctChildElem());
            }

            // For unit tests - make sure the result is the same regardless of
            // the memory limit
            if (_testStreamMemoryLimitBytes != 0)
                _streamMemoryLimit = _testStreamMemoryLimitBytes;
        }

        // Makes this object the reader of the given SAXSource, so a transformer parsing that
        // source calls parse on this reader.
        if (saxSource != null)
            saxSource.setXMLReader(this);
    }

    /**
     * Clears the test override so that later constructors use the property or the default limit.
     */
    public static void resetTest()
    {
        _testStreamMemoryLimitBytes = 0;
    }

    /**
     * Integer division drops the remainder, so 15728640 gives "15M" and 1048575 gives "0M".
     */
    private String toMeg(long size)
    {
        return Long.toString(size / (1024 * 1024)) + "M";
    }

    public void setStorage(RuntimeAdaptorStorage storage)
    {
        _storage = storage;
    }

    public void setMapOutputContentHandler(MapOutputContentHandler ch)
    {
        _mapOutputContentHandler = ch;
    }

    /**
     * Installs the configured filters in front of the content handler, parses
     * all the inputs of the map and executes the query.
     */
    public void parse(Source input) throws IOException, SAXException
    {
        // Each optional wrapper below is put in front of the current handler, so the last one
        // installed sees events first. The first one installed sits just above the storage handler
        // and becomes _queryContentHandlerParent, which executeQuery reconnects to new storage.
        if (_log.isDebugEnabled())
        {
            LoggingContentHandler lcAfter = new LoggingContentHandler("MapInRead");
            lcAfter.setContentHandler(_contentHandler);
            if (_queryContentHandlerParent == null)
                _queryContentHandlerParent = lcAfter;

            _contentHandler = lcAfter;
            if (_log.isDebugEnabled())
                _log.debug("parse: LoggingContentHandler (after) installed");
        }

        // The locator reader is both a handler in the chain and the reader stack that
        // createReaderAndParse pushes readers on.
        if (_mapEc.getLocatorReader() != null)
        {
            ((XMLReader) _mapEc.getLocatorReader()).setContentHandler(_contentHandler);
            _contentHandler = _mapEc.getLocatorReader();

            if (_queryContentHandlerParent == null)
                _queryContentHandlerParent = (XMLReader) _mapEc.getLocatorReader();

            _docLocatorReader = (DocumentLocatorReader) _mapEc.getLocatorReader();
            if (_log.isDebugEnabled())
                _log.debug("parse: Locator reader: "
                    + _mapEc.getLocatorReader() + " installed");
        }

        if (_mapEc.getTestInputFilter() != null)
        {
            _mapEc.getTestInputFilter().setContentHandler(_contentHandler);
            _contentHandler = _mapEc.getTestInputFilter();
            if (_queryContentHandlerParent == null)
                _queryContentHandlerParent = _mapEc.getTestInputFilter();

            if (_log.isDebugEnabled())
                _log.debug("parse: Test input filter: "
                    + _mapEc.getTestInputFilter() + " installed");
        }

        if (_mapEc.getInputRecorder() != null)
        {
            _mapEc.getInputRecorder().setContentHandler(_contentHandler);
            _contentHandler = _mapEc.getInputRecorder();
            if (_queryContentHandlerParent == null)
                _queryContentHandlerParent = _mapEc.getInputRecorder();

            if (_log.isDebugEnabled())
                _log.debug("parse: SAX input recorder: "
                    + _mapEc.getInputRecorder() + " installed");
        }

        // With no wrapper installed, this object itself holds the storage handler, so executeQuery
        // reconnects it through setContentHandler.
        if (_queryContentHandlerParent == null)
            _queryContentHandlerParent = this;

        // A test case supplies its own input: the TestSuiteReader writes into the chain and the
        // query is executed once, without reading the remembered inputs.
        if (_mapEc.getTestCase() != null)
        {
            TestSuiteReader tsReader = new TestSuiteReader(
                _mapEc.getTestCase(),
                _mapEc.isTestCaseInput(),
                _mapEc.getMapRuntime().getNamespaceMap());
            tsReader.setContentHandler(_contentHandler);
            tsReader.parse((Source) null);
            executeQuery(false);
            return;
        }

        // The reader is pushed before startDocument so that the locator reader can track this
        // object for the dummy container events and is popped after endDocument.
        boolean needPop = false;
        if (_docLocatorReader != null)
        {
            needPop = true;
            _docLocatorReader.pushReader(this);
        }

        _contentHandler.startDocument();

        // The remembered inputs come in document order: dummy containers open and close wrapper
        // elements, and read runtimes supply the content between them.
        List remNodes = _mapRuntime
            .getRememberedNodes(1);
        if (_log.isDebugEnabled())
            _log.debug("rememberedNodes: " + remNodes);
        int len = remNodes.size();
        for (int i = 0; i < len; i++)
        {
            Object obj = remNodes.get(i);

            // See if this is an embedded xml element - if so, emit the element
            // start or stop tag
            if (obj instanceof IoReadDummyContainer)
            {
                IoReadDummyContainer dc = (IoReadDummyContainer) obj;
                if (_log.isDebugEnabled())
                {
                    _log.debug("emit dummy container: " + dc);
                }

                // A start container opens an element with no attributes, and a later end container
                // closes it; together they wrap the inputs that come between them.
                if (dc._start)
                {
                    _contentHandler.startElement(dc._uri, dc._localName,
                        dc._qName, XmlUtils.EMPTY_ATTR);
                }
                else
                {
                    _contentHandler.endElement(dc._uri, dc._localName,
                        dc._qName);
                }

                continue;
            }

            // Any entry that is not a dummy container must be an IoReadRuntime, or the cast throws
            // a ClassCastException.
            IoReadRuntime ioRuntime = (IoReadRuntime) obj;

            // If this is a nested input file, it is processed later
            if (ioRuntime.isNested())
                continue;

            // Exceptions from the parse are reported first and then rethrown. SAX, I/O and runtime
            // exceptions keep their own type, while any other checked exception gets a second
            // fatal status item and is wrapped in a RuntimeException.
            try
            {
                createReaderAndParse(_mapEc, ioRuntime, this);
            }
            catch (Exception ex)
            {
                handleReaderException(_mapEc, ioRuntime, _mapEc
                    .getSourceToParse(), ex);
                if (ex instanceof SAXException)
                    throw (SAXException) ex;
                if (ex instanceof IOException)
                    throw (IOException) ex;
                if (ex instanceof RuntimeException)
                    throw (RuntimeException) ex;
                _mapEc
                    .getExecutionStatusInternal()
                    .addItem(ExecutionStatus.FATAL,
                        306, ex);
                throw new RuntimeException("Wrapper for unexpected exception",
                    ex);
            }

            // Is this processing exit to allow callback?
            if (_mapEc.isExitToAllowCallback())
            {
                return;
            }
        }

        // A final execution triggered by memory in endElement has already closed the document and
        // run the query, which leaves _streamNeedStartReplay set; in that case the end of document
        // and the normal execution are skipped.
        if (!_streamNeedStartReplay)
        {
            _contentHandler.endDocument();
        }

        if (needPop)
        {
            _docLocatorReader.popReader();
        }

        if (!_streamNeedStartReplay)
        {
            // Distinct events still held back must reach the storage before the last query runs,
            // or the last groups would be lost.
            if (_distinctEventRecorder != null)
                 distinctRestReplay();
                 
            executeQuery(false);
        }
    }

    /**
     * Parses one input into the reader's chain. It installs the lookup filter that records events
     * until the streaming element is found, turns in-memory sources into stream sources, and
     * reports the input in the status if a fatal error has been recorded by then.
     */
    public static void createReaderAndParse(
        MapExecutionContextInternal ec,
        IoReadRuntime ioRuntime,
        MapInputReader mapInputReader) throws IOException, SAXException
    {
        // A null reader means this input yields nothing to parse, so the method returns without
        // touching the chain.
        XMLReader reader = ioRuntime.createReader(ec, ec.getMapRuntime(),
            mapInputReader);
        if (reader == null)
            return;

        Source source = ec.getSourceToParse();

        final ContentHandler nextContentHandler = mapInputReader
            .getContentHandler();
        // The filter and recorder are installed only while recording is still needed. The last
        // test skips the install when the current handler already feeds the recorder, as it still
        // does when an earlier input ended before the streaming element was found.
        if (mapInputReader._needsEventRecording
            && mapInputReader._eventRecorder != null
            && !(nextContentHandler instanceof XMLReader
                && ((XMLReader) nextContentHandler).getContentHandler() == mapInputReader._eventRecorder))
        {
            // The element lookup filter needs to be set up to notify when the
            // start is found so we can make the record -- then can install new handler

            ElemLookupFilter ef = new ElemLookupFilter(mapInputReader._streamInputNode
                .getRootElem(), ec, true)
            {
                // Runs after the event has gone through to the recorder; when the element just
                // started is the streaming element, its own start event is removed, so the
                // recording holds only what came before it.
                public void startElement(String namespaceURI,
                    String localName,
                    String qName,
                    Attributes atts) throws SAXException
                {
                    super.startElement(namespaceURI, localName, qName, atts);
                    final RuntimeElemNode elem = getCurrentElem();
                    // Check to see if we found the start of the element we're looking for.
                    // At this point, elem is the node that is the parsed version of the
                    // node we are looking for.
                    if (elem == mapInputReader._streamInputNode)
                    {
                        // Remove the last event (the node we're looking for)
                        List<Event> events = mapInputReader._eventRecorder
                            .getEvents();
                        // Putting back the handler saved before the filter was installed means
                        // later events bypass both the filter and the recorder.
                        mapInputReader._eventRecorder.removeEvent(events
                            .get(events.size() - 1));

                        // Restore the original content handler
                        mapInputReader.setContentHandler(nextContentHandler);
                        mapInputReader._needsEventRecording = false;
                        // The depth is already incremented for this element, so with
                        // root/items/item and item as the streaming element the recorded depth is
                        // 3.
                        mapInputReader._streamElemDepth = mapInputReader._depth;
                        mapInputReader._streamElemLocalname = localName;
                    }
                }
            };

            // The recorder forwards to the former handler, so events still reach storage while
            // they are being recorded.
            mapInputReader._eventRecorder.setContentHandler(mapInputReader
                .getContentHandler());
            ef.setContentHandler(mapInputReader._eventRecorder);
            mapInputReader.setContentHandler(ef);
        }

        boolean needPop = false;
        if (mapInputReader._docLocatorReader != null)
        {
            needPop = true;
            mapInputReader._docLocatorReader.pushReader(reader);
        }

        if (_log.isDebugEnabled())
        {
            _log.debug("parse: " + ioRuntime);
            _log.debug("Reader stack: " + reader);

            // Walk down the base parsers
            ContentHandler ch = reader.getContentHandler();
            while (ch != null)
            {
                _log.debug("  ch: " + ch);

                if (!(ch instanceof XMLReader))
                    break;

                ch = ((XMLReader) ch).getContentHandler();
            }
        }

        // Byte offsets reported for this input are shifted by its start offset through
        // DelegatingLocator in setDocumentLocator.
        mapInputReader._offsetDuringParse = ioRuntime.getStartOffset();

        // Is this processing exit to allow callback?
        if (ec.isExitToAllowCallback())
        {
            return;
        }

        // Turn the DOM source into a stream source -- the DOMSource is
        // in memory anyway
        if (source instanceof DOMSource)
        {
            try
            {
                // An identity Transformer serializes the DOM into a string, so the input is then
                // parsed like any other character stream.
                TransformerFactory tFactory = TransformerFactory.newInstance();
                Transformer transformer = tFactory.newTransformer();
                StringWriter sw = new StringWriter();
                StreamResult result = new StreamResult(sw);
                transformer.transform(source, result);
                source = new StreamSource(new StringReader(sw.toString()));
            }
            catch (TransformerConfigurationException e)
            {
                // This should be impossible
                Util.impossible(e);
            }
            catch (TransformerException e)
            {
                Util.impossible(e);
            }
        }
        else if (ec.getRuntime().getDom4jHelper().isDom4jSource(source))
        {
            // Just get the string of the XML - that way the DOM4j output is handled
            // as any other
            source = new StreamSource(new StringReader(ec.getRuntime()
                .getDom4jHelper().getXmlFromDocumentSource(source)));
        }

        // A SAXSource carries its own reader; that reader is pointed at this object and parsed
        // with a null InputSource, so it must find its input without one.
        boolean isSaxSource = (source instanceof SAXSource);

        if (isSaxSource)
        {
            // This is done so we can see the endDocument call
            reader = ((SAXSource) source).getXMLReader();
            reader.setContentHandler(mapInputReader);
            reader.parse((InputSource) null);
        }
        else
        {
            // Other sources are parsed only when the representation accepts them;
            // AbstractXmlReader takes the Source directly, and any other reader gets an
            // InputSource made from the StreamSource with the representation's encoding.
            if (ioRuntime.getRepRuntime().checkSource(ec, source))
            {
                if (reader instanceof AbstractXmlReader)
                {
                    ((AbstractXmlReader) reader).parse(source);
                }
                else
                {
                    reader.parse(XmlUtils.inputSourceFromStreamSource(
                        (StreamSource) source,
                        ioRuntime.getRepRuntime().getEncoding()));
                }
            }
        }

        // If the execution failed, report the input that was being read
        if (ec.getExecutionStatusInternal().getOverallSeverity() >= ExecutionStatus.FATAL)
        {
            // The overall severity covers the whole execution, so a fatal item recorded before or
            // during this input causes the input to be named in the status.
            StatusItemInternal si = ec.getExecutionStatusInternal()
                .addItem(ExecutionStatus.FATAL,
                    344);
            si.addDescription("I/O", ioRuntime);
        }

        // Resetting the offset stops the next input from being shifted by this one's start offset.
        mapInputReader._offsetDuringParse = 0;

        if (needPop)
        {
            mapInputReader._docLocatorReader.popReader();
        }
    }

    /**
     * Closes the stream or reader of a StreamSource so the input is not left open, and adds a
     * fatal status item carrying the exception and the input's description. A failure to close is
     * ignored so that the status item is still added.
     */
    public static void handleReaderException(MapExecutionContextInternal ec,
        IoRuntime ioRuntime,
        Source is,
        Exception ex)
    {
        // Close the input so the files are not left open
        try
        {
            _log.warn("Reader " + ioRuntime + " exception, closing files: "
                + is, ex);
            if (is instanceof StreamSource)
            {
                StreamSource ss = (StreamSource) is;
                if (ss.getInputStream() != null)
                {
                    ss.getInputStream().close();
                }
                if (ss.getReader() != null)
                {
                    ss.getReader().close();
                }
            }
        }
        catch (IOException e)
        {
            // NOP
        }

        StatusItemInternal re = (StatusItemInternal) ec
            .getExecutionStatusInternal()
            .addItem(
                ExecutionStatus.FATAL,
                217,
                ex);

        re.setText(ioRuntime.toString());
    }

    /**
     * Reopens the document in fresh storage after a memory-triggered execution, clearing the flag
     * first so that the next element start does not replay again.
     */
    protected void replayStartElems() throws SAXException
    {
        _streamNeedStartReplay = false;

        _contentHandler.startDocument();

        // If we haven't found a repeating element, just replay the start
        // elements
        // Note that this replay has to account for PIs - don't just assume
        // there will be start elements
        if (_streamElemDepth < 0)
        {
            // With no streaming element depth known, the chain of open ancestors is rebuilt by
            // taking recorded start events at levels 0, 1, 2 and so on until the current depth is
            // reached. Events at other levels, such as processing instructions or siblings, are
            // skipped.
            List<Event> events = _eventRecorder.getEvents();
            int lookDepth = 0;
            int len = events.size();
            for (int i = 0; i < len; i++)
            {
                Event saxEvent = events.get(i);
                // Recorder levels count from 0 while _depth counts from 1, so with _depth 2 the
                // loop replays the level-0 root and the level-1 child and then stops.
                if (saxEvent._event == 6
                    && saxEvent._level == lookDepth)
                {
                    if (_log.isDebugEnabled())
                        _log.debug("Replay start elem: " + saxEvent);
                    _contentHandler.startElement((String) saxEvent.getParm(0),
                        (String) saxEvent.getParm(1),
                        (String) saxEvent.getParm(2),
                        SAXEventRecorder.attrsFromEvent(saxEvent));
                    lookDepth++;

                    // We're done with the start elems, when we get to the
                    // current depth
                    if (lookDepth == _depth)
                        return;
                }
            }

            // Should not happen
            return;
        }

        // With the depth known, the recording holds exactly the events before the streaming
        // element, so the whole recording is replayed.
        _eventRecorder.replay(_contentHandler);
    }

    /**
     * Walks the recording backwards to close each open ancestor, innermost first, and then ends
     * the document, so the storage gets a well-formed document for the chunk.
     */
    protected void replayEndElems() throws SAXException
    {
        List<Event> events = _eventRecorder.getEvents();
        // Called while the parser sits at the parent of the next element. With root/items/item and
        // _depth 2, it ends the last level-1 start (items), then the level-0 start (root), and
        // stops there.
        int lookDepth = _depth - 1;
        // Start backwards to get the last element
        for (int i = events.size() - 1; i >= 0; i--)
        {
            Event saxEvent = events.get(i);
            if (saxEvent._event == 6
                && saxEvent._level == lookDepth)
            {
                if (_log.isDebugEnabled())
                    _log.debug("Replay end elem: " + saxEvent);
                _contentHandler.endElement((String) saxEvent.getParm(0),
                    (String) saxEvent.getParm(1),
                    (String) saxEvent.getParm(2));

                // End at the top level - root element
                if (saxEvent._level == 0)
                    break;
                
                lookDepth--;
            }
        }

        // End this document
        _contentHandler.endDocument();
    }

    /**
     * This is invoked when the first element with the distinct value has been
     * parsed. Subsequent children are recorded until the next element with the
     * distinct values is found.
     */

    protected void installDistinctRecorder()
    {
        // Calling this again while the distinct recorder is the handler would replace the saved
        // handler with the recorder itself, so the method returns early.
        if (getContentHandler() == _distinctEventRecorder)
        {
            // This is extraneous, already done.
            return;
        }

        _log.debug("Install distinct recorder");

        // The saved handler receives the recorded events later, after the recorder has been
        // replaced.
        _streamSaveContentHandler = getContentHandler();
        // The recorder counts depth from where it was installed, so this offset turns its depth
        // back into the reader's depth when looking for streaming element starts.
        _distinctEventRecorderDepthOffset = _depth;
        // Records events from here on without forwarding them. At each start of a streaming
        // element, it notes the event count just after that start, so the count minus one is the
        // index of that start event.
        _distinctEventRecorder = new SAXEventRecorder()
        {
            public void startElement(String namespaceURI,
                String localName,
                String qName,
                Attributes atts) throws SAXException
            {
                super.startElement(namespaceURI, localName, qName, atts);

                // Check to see if we are at the element used to recognize the
                // distinct loop
                if (MapInputReader.this._streamElemDepth == (_elementDepth + MapInputReader.this._distinctEventRecorderDepthOffset))
                {
                    // Note that we want the offset of the first event for
                    // the new distinct loop - the start element is in this
                    // event
                    MapInputReader.this._mostRecentEventRecorderLoop = _events.size();
                }
            }
        };

        // Recorded events go to the bit bucket and are dropped; the storage receives them only
        // through a later replay.
        _distinctEventRecorder.setContentHandler(_bitBucket);
        setContentHandler(_distinctEventRecorder);

    }

    /**
     * Restores the saved content handler and replays the recorded distinct
     * events into it.
     */
    protected void distinctRestReplay() throws SAXException
    {
        // Replays what the distinct recorder holds into the saved handler and drops the recorder,
        // so later memory checks in endElement can install it again.
        setContentHandler(_streamSaveContentHandler);
        _log.debug("Replay distinct - new distinct value loop");
        _distinctEventRecorder.replay(getContentHandler());
        _distinctEventRecorder = null;
    }

    /**
     * Invoke the query for the normal termination of the execution A non
     * streaming execution where there is at least one input.
     */
    public void executeQuery()
    {
        executeQuery(false);
    }

    /**
     * Adds the chunk's memory and character counts to the counters and resets them, then runs the
     * query on the current storage. A memory-triggered run closes the recorded ancestors first,
     * and afterwards connects new storage and asks for the start elements to be replayed.
     * Exceptions are not rethrown but recorded as a fatal status item.
     */
    protected void executeQuery(boolean memoryTriggered)
    {
        // With no storage set, nothing is counted or executed.
        if (_storage != null)
        {
            TransformCounters.getCurrentTransformCounters()._cumStreamingMemory += _streamMemory;
            TransformCounters.getCurrentTransformCounters()._cumStreamingCharacters += _streamCharacters;

            _cumulativeStreamMemory += _streamMemory;
            _cumulativeStreamCharacters += _streamCharacters;
            if (_log.isDebugEnabled())
            {
                _log.debug("MapInputReader: executing query "
                    + (memoryTriggered ? "STREAMING limit" : "NORMAL")
                    + " at: " + _streamInputNode + " estimated chunk memory: "
                    + toMeg(_streamMemory) + " cum estimated memory: "
                    + toMeg(_cumulativeStreamMemory) + " cum actual input bytes: "
                    + toMeg(_cumulativeStreamCharacters));
                _log.debug("  JVM total/free/max "
                    + toMeg(Runtime.getRuntime().totalMemory()) + "/"
                    + toMeg(Runtime.getRuntime().freeMemory()) + "/"
                    + toMeg(Runtime.getRuntime().maxMemory()));
            }

            _streamMemory = 0;
            _streamCharacters = 0;

            if (_mapOutputContentHandler != null)
                _mapOutputContentHandler.setStreaming(memoryTriggered);

            CompileContext cc = _mapRuntime.getCompileContext();
            try
            {
                // The storage must see the ancestors closed and the document ended before the
                // query runs on this chunk.
                if (memoryTriggered)
                {
                    replayEndElems();
                }

                _mapRuntime.getRuntimeAdaptor().executeQuery(_mapEc,
                    _mapRuntime.getCompileContext(),
                    _storage);

                if (memoryTriggered)
                {
                    // Fresh storage starts the next chunk; the query handler parent is reconnected
                    // to it, so whatever the chain holds above that parent keeps working.
                    _storage = _mapRuntime.getRuntimeAdaptor().getStorage(
                        _mapRuntime.getCompileContext());
                    _queryContentHandlerParent
                        .setContentHandler(_storage.getContentHandler());

                    // This is so we can save the next time we trigger a
                    // memory limit
                    if (_queryContentHandlerParent == this)
                    {
                        // When this object is the parent, its handler has just been replaced, so
                        // the saved handler is updated too; otherwise a later distinctRestReplay
                        // would restore the old storage.
                        _streamSaveContentHandler = getContentHandler();
                    }
                    TransformCounters.getCurrentTransformCounters()._streamingExecutions++;

                    _streamNeedStartReplay = true;
                }
            }
            catch (Exception ex)
            {
                // Report the query text only once, and only when debugging

                String errorString = null;
                // The numbered query text is added only with debug logging on, and once per map
                // runtime.
                if (_log.isDebugEnabled() && !_mapRuntime.isQueryTextReported()
                    && cc != null)
                {
                    errorString = Util.lineNumberString(cc
                        .toString());
                    _mapRuntime.setQueryTextReported(true);
                }

                _mapEc.getExecutionStatusInternal().addItem(
                    ExecutionStatus.FATAL,
                    202,
                    ex,
                    errorString);
            }
        }
    }

    public void setContentHandler(ContentHandler handler)
    {
        _contentHandler = handler;
    }

    public SAXSource getSAXSource()
    {
        return _saxSource;
    }

    /**
     * The chain's document start and end are sent by parse and the replay methods, so those of
     * each input's parser are dropped here; several inputs then form a single document.
     */
    public void endDocument() throws SAXException
    {
    }

    public void startDocument() throws SAXException
    {
    }

    public void characters(char[] ch, int start, int length)
        throws SAXException
    {
        // Text directly inside the ignored element is dropped; the check compares depths for
        // equality only.
        if (_ignoreDepth == _depth)
            return;

        // Each character counts as one estimated byte, so 300 characters of text add 300 to the
        // chunk estimate.
        _streamMemory += length;
        _streamCharacters += length;

        _contentHandler.characters(ch, start, length);

        // Text is collected only inside the distinct child of a streaming element: the last
        // started element is that child, and the depth is one below the streaming element.
        if (_streamDistinctElemName != null
            && _streamStartedElemName.equals(_streamDistinctElemName)
            && _depth == _streamElemDepth + 1)
        {
            // Text can arrive in several calls, so the pieces are appended to form the whole value
            // of the child.
            _streamDistinctElemPrevValue2 = _streamDistinctElemPrevValue2 + new String(ch, start, length);
        }
    }

    public void ignorableWhitespace(char[] ch, int start, int length)
        throws SAXException
    {
        if (_ignoreDepth == _depth)
            return;

        _contentHandler.ignorableWhitespace(ch, start, length);
    }

    public void endPrefixMapping(String prefix) throws SAXException
    {
        _contentHandler.endPrefixMapping(prefix);
    }

    public void skippedEntity(String name) throws SAXException
    {
        _contentHandler.skippedEntity(name);
    }

    /**
     * Wraps a SAX locator so byte offsets count from the start of the whole input and not from
     * where the current parse began. With an underlying offset of 120 and a start offset of 4096,
     * getOffset returns 4216.
     */
    protected static class DelegatingLocator implements ByteLocator
    {

        protected Locator _locator;

        protected int _offset;

        protected DelegatingLocator(Locator saxLocator, int offset)
        {
            _locator = saxLocator;
            _offset = offset;
        }

        public String getPublicId()
        {
            return _locator.getPublicId();
        }

        public String getSystemId()
        {
            return _locator.getSystemId();
        }

        public int getLineNumber()
        {
            return _locator.getLineNumber();
        }

        public int getColumnNumber()
        {
            return _locator.getColumnNumber();
        }

        /**
         * Comparison is delegated only to a ByteLocator; any other locator compares as equal,
         * returning 0.
         */
        public int compareTo(Object o)
        {
            if (_locator instanceof ByteLocator)
            {
                return ((ByteLocator) _locator).compareTo(o);
            }

            return 0;
        }

        public boolean isByteLocator()
        {
            return (_locator instanceof ByteLocator);
        }
        
        /**
         * A locator without byte offsets reports 0 whatever offset was added.
         */
        public int getOffset()
        {
            if (_locator instanceof ByteLocator)
            {
                return ((ByteLocator) _locator).getOffset() + _offset;
            }

            return 0;
        }
    }

    /**
     * The locator is wrapped only when the current input starts at a non-zero offset; the long
     * offset is cast to int.
     */
    public void setDocumentLocator(Locator locator)
    {
        if (_offsetDuringParse != 0)
        {
            locator = new DelegatingLocator(locator, (int) _offsetDuringParse);
        }

        _contentHandler.setDocumentLocator(locator);
    }

    public void processingInstruction(String target, String data)
        throws SAXException
    {
        _contentHandler.processingInstruction(target, data);
    }

    public void startPrefixMapping(String prefix, String uri)
        throws SAXException
    {
        _contentHandler.startPrefixMapping(prefix, uri);
    }

    /**
     * Runs the final streaming execution at the root end, handles the ignored element, forwards
     * the end, and marks a chunk boundary when a streaming element ends over the memory limit.
     */
    public void endElement(String namespaceURI, String localName, String qName)
        throws SAXException
    {
        // When the root element ends, run the final streaming execution

        if ((_streamNeedExecution || _distinctEventRecorder != null)
            && _depth == 1)
        {
            if (_log.isDebugEnabled())
                _log.debug("Final streaming execution");

            // Held distinct groups go to storage before the final execution, so they are part of
            // the last chunk.
            if (_distinctEventRecorder != null)
                distinctRestReplay();

            _mapOutputContentHandler.setFinalQueryExecution(true);
            // This execution closes the recorded ancestors, including the root, so the root's own
            // end must not be forwarded again; _streamNeedStartReplay stays set to prevent that.
            executeQuery(MEMORY_TRIGGERED);
            _streamNeedExecution = false;
        }

        // The ignored element's end is dropped, and the depth still goes down so the following
        // events stay in step.
        if (_ignoreDepth == _depth)
        {
            _ignoreDepth = -1;
            _depth--;
            return;
        }

        if (!_streamNeedStartReplay)
        {
            _contentHandler.endElement(namespaceURI, localName, qName);

            // A boundary is marked only when the streaming element is known, distinct recording is
            // off, the estimate is over the limit, and the element ending is the streaming element
            // at its depth. The execution then waits for the next start or for the root end.
            if (_streamElemLocalname != null
                && _distinctEventRecorder == null
                && _streamMemory > _streamMemoryLimit)
            {
                if (_depth == _streamElemDepth)
                {
                    if (_streamElemLocalname.equals(localName))
                    {
                        _streamNeedExecution = true;
                    }
                }
            }
        }

        // Nested - outered now
        if (_depth < _streamElemDepth)
            _streamElemDepth = -1;

        // Decremented last, so the checks above see the depth of the element that is ending.
        _depth--;
    }

    /**
     * Handles, in order: cancel, a distinct boundary, a pending chunk execution, start replay into
     * new storage, the rest of the distinct groups, and only then this element. So a new chunk
     * always begins with its ancestors before this element's start.
     */
    public void startElement(String namespaceURI,
        String localName,
        String qName,
        Attributes atts) throws SAXException
    {
        // Check to see if user canceled, if so, throw exception to abort parse        
        if (_checkCancelProgressMonitor != null && _checkCancelProgressMonitor.isCanceled())
        {
            // Throwing from the handler stops the parse at the next element once the user cancels.
            throw new SAXCanceledException();
        }
        
        boolean distinctRestReplay = false;

        // A distinct boundary needs a new streaming element starting at its parent's depth while
        // the recorder holds events, and the last two distinct values must differ. With values A,
        // A, B the boundary is taken only as the element after B starts, once B has been read.
        if (_distinctEventRecorder != null
            // Only recognizing valid for child elements at the right level when distinct
            // events are being recorded
            && _depth == _streamElemDepth - 1
            && _streamElemLocalname.equals(localName)
            && !StringUtils.equals(_streamDistinctElemPrevValue1,
                _streamDistinctElemPrevValue2))
        {
            setContentHandler(_streamSaveContentHandler);
            _log.debug("Replay distinct - previous distinct value loop(s)");
            // Using the index of the most recent streaming element start as the boundary, the held
            // events are replayed into the restored handler so the query can run on the groups
            // with the old value.
            _distinctEventRecorder.replay(getContentHandler(),
                _mostRecentEventRecorderLoop - 1,
                true);
            // Runs the chunk and switches to new storage; the remaining groups are replayed below,
            // after the ancestors have been reopened.
            executeQuery(MEMORY_TRIGGERED);
            _streamNeedExecution = false;
            distinctRestReplay = true;
        }

        if (_streamNeedExecution)
        {
            // Without a distinct child the chunk runs at once; with one, the events are held back
            // until the distinct value changes.
            if (_streamDistinctElemName == null)
            {
                executeQuery(MEMORY_TRIGGERED);
            }
            else
            {
                installDistinctRecorder();
            }
            
            _streamNeedExecution = false;
        }

        // Reopens the document and the ancestors in the new storage before anything from this
        // element reaches it.
        if (_streamNeedStartReplay)
        {
            replayStartElems();
        }

        // The events held back since the boundary are replayed only after the ancestors are
        // reopened, so they land inside the new chunk.
        if (distinctRestReplay)
            distinctRestReplay();

        // Very last - after we replay the end document, etc.
        _depth++;

        if (_ignoreDepth == _depth)
        {
            if (_log.isDebugEnabled())
                _log.debug("Ignoring: " + localName);
            return;
        }

        // Each element adds its local name length plus 200, so a start of "item" adds 204 to the
        // estimate.
        _streamMemory += localName.length() + STREAM_ELEM_OVERHEAD;

        _contentHandler.startElement(namespaceURI, localName, qName, atts);

        _streamStartedElemName = localName;

        // The start of a distinct child shifts the values: the previous value moves to
        // _streamDistinctElemPrevValue1, and collection starts again from an empty string.
        if (_streamDistinctElemName != null
            && localName.equals(_streamDistinctElemName)
            && _depth == _streamElemDepth + 1)
        {
            _streamDistinctElemPrevValue1 = _streamDistinctElemPrevValue2;
            _streamDistinctElemPrevValue2 = "";
        }
    }

    /**
     * Return the current depth.
     */
    public int getDepth()
    {
        return _depth;
    }

    /**
     * Lets other code change the depth used by all the depth checks; it must stay in step with the
     * events still to come.
     */
    public void setDepth(int depth)
    {
        _depth = depth;
    }

    public int getIgnoreDepth()
    {
        return _ignoreDepth;
    }

    /**
     * Set to the depth of an element about to start, so that the element's own start, direct text
     * and end are not forwarded.
     */
    public void setIgnoreDepth(int ignoreDepth)
    {
        _ignoreDepth = ignoreDepth;
    }
}
