package com.valtano.transform.runtime;

import com.valtano.base.BaseNode;
import com.valtano.base.LoggerSupport;
import com.valtano.base.SAXCanceledException;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.func.IoWriteRuntime;
import com.valtano.transform.testsuite.TestSuiteFilter;
import com.valtano.util.LoggingContentHandler;
import com.valtano.utillog.Log;

import java.util.Stack;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * This is the "output writer" for the map execution. It is required because
 * there can be many ContentHandlers (writers) needed for the output of a map.
 * There can be many since they are defined by io functions within the maps.
 * These can in turn execute maps so this needs to be recursive.
 * 
 * In addition, streaming makes this complex. Streaming throws away data, but
 * according to certain semantics. As each of those elements get thrown away,
 * they still might need to have a new content handler. This cannot be delayed
 * until the elements are written.
 * 
 * A stack is maintained to support this recursive operation.
 */

public class MapOutputContentHandler extends XMLFilterImpl implements
    ContentHandler
{
    static private final Log _log = LoggerSupport.makeLogger();

    /** Used for when we must ignore data, write to a bit bucket */
    private static final XMLFilterImpl _bitBucket = new XMLFilterImpl();

    /** This is the element that contains everything in Xstream */
    public static final String SHOW_ROOT = "showRoot";

    protected MapOrStructRuntimeInternal _mapRuntime;

    protected MapExecutionContextInternal _mapEc;

    protected int _elemDepth;

    /**
     * One entry per installed write runtime; the entry being written to is held in _current, and
     * the ones it interrupted sit on _stack.
     */
    static class WriteInfo
    {
        // The one that we currently install (could be the test output
        // filter), it is the one that will receive data.
        ContentHandler _contentHandler;

        // The one that the runtime returned
        ContentHandler _ultimateContentHandler;

        IoWriteRuntime _ioRuntime;

        // Our element depth of the string of the io elem - used to figure out
        // when we can remove this
        int _depth;

        public String toString()
        {
            return Messages.MapOutputContentHandler_1 + _depth + " " + _ioRuntime.toString();
        }
    }

    protected WriteInfo _current;

    protected Stack _stack;

    protected IoRuntime _topLevelIoRuntime;

    /**
     * Allows us to check for cancel when we haven't gotten any new output (when
     * input node is turned off for example)
     */
    protected IProgressMonitor _checkCancelProgressMonitor;

    /** True when this is the last execution before returning results */
    protected boolean _finalQueryExecution;

    /** Indicates if we are currently streaming */
    protected boolean _streaming;
    
    /** Indicates if we were streaming but no longer are */
    protected boolean _wasStreaming;

    /** Remembers where we started the stream if we have one */
    protected int _streamElemDepth = -1;

    /**
     * Indicates that we are ignoring streaming input after this point - required
     * to avoid repeats
     */
    protected boolean _ignoreBeforeStreaming;

    /** Used to ignore additional roots during streaming */
    protected boolean _streamRootStarted;

    // Used to build the list of parents of the streaming elements
    protected Stack<StreamStackElem> _buildingParentElemStack;

    // Used to keep track of where we are in terms of branches so we can insert
    // the rest of the parents
    protected Stack<StreamStackElem> _ignoreStack;

    // Holds the parent elements of the streaming elements
    protected Stack<StreamStackElem> _streamParentElemStack;

    /** Information about an element */
    class StreamStackElem
    {
        // The info about the actual parent element
        String _uri;

        String _localName;

        String _qName;

        String _fullName;

        boolean _seenInWasStreaming;

        int _depth;

        StreamStackElem(String uri, String localName, String qName, int depth)
        {
            _uri = uri;
            _localName = localName;
            _qName = qName;
            _depth = depth;

            // The full name comes from _buildingParentElemStack as it is when this element is
            // created, so it holds the ancestor path, e.g. "a", "b" plus "c" joined by
            // BaseNode.SEPARATOR.
            _fullName = MapOutputContentHandler.this.createFullName(
                _buildingParentElemStack, _qName);
        }

        public String toString()
        {
            return _uri + " " + _localName + " " + _qName
                + (_seenInWasStreaming ? " SEEN" : "");
        }

        /**
         * Two elements match when both full path and depth are equal, so an element that repeats
         * on a rerun is not pushed twice.
         */
        private void pushIfNotFound(Stack<StreamStackElem> stack)
        {
            // Search the stack.
            for (int i = 0; i < stack.size(); i++)
            {
                StreamStackElem other = stack.get(i);
                if (other.equals(this))
                    return;
            }
            
            stack.push(this);
        }

        /**
         * This overloads equals rather than overriding equals(Object), so only callers holding a
         * StreamStackElem reach it.
         */
        public boolean equals(StreamStackElem other) {
            if (other._fullName.equals(_fullName) && (other._depth == _depth)) {
                return true;
            }
            
            return false;
        }

        private MapOutputContentHandler getOuterType()
        {
            return MapOutputContentHandler.this;
        }
        
    }

    /**
     * Creates the full name from the stack, the stack contains just the tag,
     * and here we have to record the full tag name.
     */
    protected String createFullName(Stack<StreamStackElem> stack,
        String qn)
    {
        StringBuffer sb = new StringBuffer();
        for (StreamStackElem ee : stack)
        {
            if (sb.length() > 0)
                sb.append(BaseNode.SEPARATOR);
            sb.append(ee._qName);
        }

        // The separator is always appended before qn, so an empty stack still gives a leading
        // separator.
        sb.append(BaseNode.SEPARATOR);
        sb.append(qn);
        
        return sb.toString();
    }

    public MapOutputContentHandler(MapExecutionContextInternal mapEc,
        MapOrStructRuntimeInternal mapRuntime)
    {
        _mapEc = mapEc;
        _mapRuntime = mapRuntime;
        _stack = new Stack();
        _streamParentElemStack = new Stack<StreamStackElem>();
        _buildingParentElemStack = new Stack<StreamStackElem>();
        _ignoreStack = new Stack<StreamStackElem>();

        // Used to check for cancel
        _checkCancelProgressMonitor = _mapEc.getRuntime()
            .getModalProgressMonitor();
        // A no-op monitor can never report cancel, so it is dropped and startElement skips the
        // cancel check.
        if (_checkCancelProgressMonitor instanceof NullProgressMonitor)
            _checkCancelProgressMonitor = null;
 
    }

    public static boolean isShowRoot(Stack stack, String qName)
    {
        // Check for the show root
        if ((stack.size() == 0)
            && (qName.equals(SHOW_ROOT)))
        {
            return true;
        }

        return false;
    }

    /**
     * Only works on IoWriteRuntimes, for the getTopLevelIoRuntime(). This
     * allows us to determine if we have written to any output on the first
     * schema expression. Used for output filtering.
     */
    public IoRuntime getTopLevelIoRuntime()
    {
        return _topLevelIoRuntime;
    }

    /** Turn on or off streaming data receipt */
    public void setStreaming(boolean streaming)
    {

        // Going streaming->streaming-off is one time only
        if (_streaming && !streaming)
            _wasStreaming = true;
        _streaming = streaming;
    }

    /** True when this is the last execution before returning results */
    public void setFinalQueryExecution(boolean finalExecution)
    {
        _finalQueryExecution = finalExecution;
    }

    // Take the runtime returned from the map node and arrange it so it will
    // receive the data
    protected void installNewRuntime(IoWriteRuntime ioRuntime,
        int ioExprInt, String url) throws SAXException
    {
        // The interrupted writer is saved so finishCurrentRuntime can restore it when this nested
        // one ends.
        if (_current != null)
            _stack.push(_current);

        if (_topLevelIoRuntime == null)
            _topLevelIoRuntime = ioRuntime;

        // Get the old ch so we can tell it to provision a new one if needed
        // for nested, do this after the install
        ContentHandler oldCh = null;
        if (_current != null)
            oldCh = _current._contentHandler;

        _current = new WriteInfo();
        _current._ioRuntime = ioRuntime;
        _current._contentHandler = ioRuntime.createContentHandler(_mapEc, _mapRuntime,
            this, ioExprInt, url);
        
        // Sometimes we cannot produce output for instance if the input
        // is invalid and a specific output file can't be produced.
        if (_current._contentHandler == null)
            _current._contentHandler = _bitBucket;

        // The runtime's own handler is kept before the optional test, recording and logging
        // wrappers are layered on top; the recorder and test filter are pushed here and popped in
        // reverse in finishCurrentRuntime.
        _current._ultimateContentHandler = _current._contentHandler;
        
        if (_mapEc.getTestOutputFilter() != null)
        {
            _mapEc.getTestOutputFilter().pushContentHandler(_current._contentHandler);
            _current._contentHandler = _mapEc.getTestOutputFilter(); 
        }

        if (_mapEc.getTestCase() != null)
        {
            TestSuiteFilter tsWriter = new TestSuiteFilter(_mapEc.getTestCase(),
                _mapEc.getTestCase().getExecuteElem().getMapNode()
                    .getOutputMapElem(), _mapEc, false);
            // The test suite filter is installed with no downstream handler, so in a test case it
            // replaces the runtime handler as the receiver.
            tsWriter.setContentHandler(null);

            _current._contentHandler = tsWriter;
        }
        
        if (_mapEc.getOutputRecorder() != null)
        {
            _mapEc.getOutputRecorder().pushContentHandler(_current._contentHandler);
            _current._contentHandler = _mapEc.getOutputRecorder();
        }
            
        if (_log.isDebugEnabled())
        {
            LoggingContentHandler lcAfter = new LoggingContentHandler(
                "MapOutWrite");
            lcAfter.setContentHandler(_current._contentHandler);
            _current._contentHandler = lcAfter;
        }

        // Tell the previous one that it has a new runtime
        if (oldCh instanceof NestedContentHandlerListener)
            ((NestedContentHandlerListener)oldCh).switchToNested();

        // If we are in the middle of streaming, we don't do the start
        if (_streamElemDepth < 0)
            _current._contentHandler.startDocument();

        if (_log.isDebugEnabled())
            _log.debug("Installing: " + _current);

        setContentHandler(_current._contentHandler);

        TransformCounters.getCurrentTransformCounters()._ioRuntimesInstalled++;
    }

    /**
     * Finish the running of the current runtime, and get ready for the next
     * one.
     */
    protected void finishCurrentRuntime() throws SAXException
    {
        if (_log.isDebugEnabled())
            _log.debug("Removing: " + _current);

        // Handle the end of the document, if we are not streaming
        // If we are streaming, the startDocument is not done at the start,
        // so we have to make sure it isn't done on the end
        if (!_streaming)
        {
            _current._contentHandler.endDocument();
        }

        // Allow for cleanup after it is totally done - to support multiple
        // read/writes
        _current._ioRuntime.finishContentHandler(_mapEc, _mapRuntime, _current._contentHandler);

        // Returning to the parent writer; if none is left, any further output is discarded.
        if (_stack.size() > 0)
        {
            _current = (WriteInfo)_stack.pop();
            setContentHandler(_current._contentHandler);

            if (_mapEc.getOutputRecorder() != null)
                _mapEc.getOutputRecorder().popContentHandler();

            if (_mapEc.getTestOutputFilter() != null)
                _mapEc.getTestOutputFilter().popContentHandler();
            
        }
        else
        {
            _current = null;
            setContentHandler(_bitBucket);
        }
        TransformCounters.getCurrentTransformCounters()._ioRuntimesInstalled--;

    }

    // Check if we need to finish the runtime and remove it
    protected void checkFinishRuntime() throws SAXException
    {
        if (_current != null)
        {
            _current._depth--;
            if (_current._depth == 0)
            {
                // We are done
                finishCurrentRuntime();
            }
        }
    }

    /** Returns the parent io runtime */
    public IoWriteRuntime getParentIoRuntime()
    {
        // The current one is not on the stack, so the top of the stack is
        // the parent
        WriteInfo wi = _stack.isEmpty() ? null : (WriteInfo)_stack.peek();
        if (wi != null)
            return wi._ioRuntime;
        return null;
    }

    public void startPrefixMapping(String prefix, String uri)
        throws org.xml.sax.SAXException
    {
        try
        {
            super.startPrefixMapping(prefix, uri);
        }
        catch (Exception ex)
        {
            // REview NLS
            SAXException sex = new SAXException(
                "Exception when setting starting mapping to: '" + prefix
                    + "' for URI: '" + uri + "'");
            sex.initCause(ex);
            throw sex;
        }
    }

    public void endPrefixMapping(String prefix) throws org.xml.sax.SAXException
    {
        try
        {
            super.endPrefixMapping(prefix);
        }
        catch (Exception ex)
        {
            // REview NLS
            SAXException sex = new SAXException(
                "Exception when ending prefix mapping to: " + prefix);
            sex.initCause(ex);
            throw sex;
        }
    }

    public void startDocument() throws SAXException
    {

        // Only install the default runtime when no stream has started and
        // no runtime is installed yet
        if ((_streamElemDepth < 0) && (_current == null))
        {
            IoWriteRuntime ioRuntime = _mapRuntime.getOverrideOrDefaultIoWriteRuntime();
            // The top browse node may not have an output
            if (ioRuntime != null)
            {
                installNewRuntime(ioRuntime, -1, null);
                // Start it at one since there is no root element
                _current._depth++;
            }
        }
    }

    public void endDocument() throws SAXException
    {
        if (!_streaming)
        {
            checkFinishRuntime();
            super.endDocument();
        }
        else
        {
            // While streaming, the document is only ended on the final execution; earlier passes
            // leave the output open.
            if (_finalQueryExecution)
            {
                if (_current != null)
                    finishCurrentRuntime();
                super.endDocument();
            }
        }
    }

    public void startElement(String uri, String localName, String qName,
        Attributes atts) throws SAXException
    {

        if ((_checkCancelProgressMonitor != null)
            && _checkCancelProgressMonitor.isCanceled())
        {
            throw new SAXCanceledException();
        }

        // Keep track of the last element depth for elements which are being
        // remembered for streaming
        if (_streaming && (_streamElemDepth < 0))
        {
            // Until a stream element is seen, its ancestors are recorded so a later rerun can
            // recognise and skip them.
            StreamStackElem ee = new StreamStackElem(uri, localName, qName, _elemDepth);
            ee.pushIfNotFound(_streamParentElemStack);
            ee.pushIfNotFound(_buildingParentElemStack);
        }
        IoWriteRuntime ioRuntime = null;

        // The attributes which start with a special name are used to indicate
        // processing information

        // The common case is this isn't the case, and we don't need to
        // build a new attribute set
        String attrName = atts.getLocalName(0);
        String ioExprNum = null;
        String url = null;
        int ioExprInt = -1;
        if ((attrName != null) && attrName.startsWith("__osdt__"))
        {

            AttributesImpl newAtts = new AttributesImpl();

            for (int i = 0, len = atts.getLength(); i < len; i++)
            {

                attrName = atts.getLocalName(i);

                if (attrName.equals("__osdt__mapelem_expr_io"))
                {
                    ioExprNum = atts.getValue(i);
                    // A value that is not a number throws NumberFormatException; a negative value
                    // means no remembered runtime is fetched.
                    ioExprInt = Integer.parseInt(ioExprNum);
                    // If there is still runtime that way, fetch it
                    if (ioExprInt >= 0)
                        ioRuntime = (IoWriteRuntime)_mapRuntime.getRememberedNode(
                            MapOrStructRuntimeInternal.RN_IO_WRITE, ioExprInt);
                    // When running a browser, we mutate the declaration io and
                    // hope for the best about streaming, etc.
                    if (_mapRuntime.getOverrideIoWriteRuntime() != null)
                        ioRuntime = null;
                }
                else if (attrName.equals("__osdt__mapelem_expr_url"))
                {
                    url = atts.getValue(i);
                }
                // Do here since we only care when an element is streaming
                else if (attrName.equals("__osdt__stream"))
                {
                    // The top of the stack at this point is the stream element itself, not an
                    // ancestor, so it is removed and only ancestors stay.
                    if ((_streamElemDepth == -1) && (_streamParentElemStack.size() > 0))
                    {
                        // This is the node we have seen the stream output for;
                        // the remaining stack contains info about the ancestor
                        // hierarchy of subsequent elements
                        _streamParentElemStack.pop();
                    }

                    _streamElemDepth = _elemDepth;
                    _ignoreBeforeStreaming = false;

                    // We started a new output
                    _buildingParentElemStack.clear();
                }
                else
                {
                    // Copy to the new attributes
                    newAtts.addAttribute(atts.getURI(i),
                        atts.getLocalName(i),
                        atts.getQName(i),
                        atts.getType(i),
                        atts.getValue(i));
                }
            }

            // Attributes without the special attributes
            atts = newAtts;
        }

        // Only start the first root element when in streaming mode
        if (_streaming && (_elemDepth == 0))
        {
            // Only one root element is allowed into the streamed output; later roots and
            // everything under them are dropped.
            if (_streamRootStarted)
                _ignoreBeforeStreaming = true;
            else
                _streamRootStarted = true;
        }

        if (_ignoreBeforeStreaming)
        {
            _elemDepth++;
            return;
        }

        // This logic is designed to work when a stream is being re-run and we
        // have produced some output
        // that we don't want to send again on the new input. The
        // IoRuntimeXstream is responsible
        // for removing the old data
        if (_wasStreaming && (_streamParentElemStack != null))
        {
            int ignoreDepth = _elemDepth;

            // Compare the local name first since building the full name is
            // expensive
            for (int i = 0, len = _streamParentElemStack.size(); i < len; i++)
            {
                StreamStackElem ee = _streamParentElemStack.get(i);
                if ((ee._depth == ignoreDepth) 
                    && (ee._localName.equals(localName)))
                {
                    String fullName = createFullName(_ignoreStack, qName);
                    if (fullName.equals(ee._fullName))
                    {
                        ee._seenInWasStreaming = true;
                        _ignoreStack.push(ee);
                        _elemDepth++;
                        return;
                    }
                }
            }
        }

        // We must clear since if the item is not ignored, then none of its
        // children elements can be ignored either
        _ignoreStack.clear();

        // If we are switching to a non-stream mode, we must close the elements
        // which occurred before the streaming element
        if (_wasStreaming && (_streamParentElemStack != null))
        {
            // Ancestors are closed innermost first, stepping the depth down one level at a time,
            // and this stops at the first one that was matched as a repeat this pass.
            int lookDepth = _streamElemDepth - 1;
            // Start from the end which will be the element nearest to the
            // stream
            for (int i = _streamParentElemStack.size() - 1; i >= 0; i--)
            {
                StreamStackElem ee = _streamParentElemStack.get(i);
                
                // If we don't have the parent on the stack we have encountered a level which wasn't 
                // the stack of elements that we need to process.  When running the same document
                // repeatedly with some streaming buffer size, some schemas require the whole doc to be buffered.
                // Here we elide things that are out of the stream scope. TODO: This logic really
                // isn't right we need to have a correct computed stack which traces the original hierarchy
                // of the document.
                if (ee._depth == lookDepth)
                {
                    if (ee._seenInWasStreaming)
                    {
                        // Done (the rest of the elements are ok)
                        break;
                    }
                    
                    // This has to be done with endElement because when we were building
                    // the stack we may have not yet written out the start element
                    // which we and the runtime need to handle
                    // TODO: This might not be right, look at end of loop, shouldn't the 
                    // elemDepth just get incremented at the end of the loop??
                    endElement(ee._uri, ee._localName, ee._qName);
                    // endElement lowered the depth, so it is raised again to keep the current
                    // element's depth unchanged.
                    _elemDepth++;
                    lookDepth--;
                }
            }
            // Setting this to null makes the catch-up run only once; both wasStreaming blocks
            // check for null.
            _streamParentElemStack = null;
        }
        // Install the runtime that writes this element's output
        if (ioRuntime != null)
        {
            // The runtime is installed before its depth is incremented, so the element that opened
            // it counts toward that runtime's own depth.
            installNewRuntime(ioRuntime, ioExprInt, url);
        }

        if (_current != null)
            _current._depth++;

        _elemDepth++;

        super.startElement(uri, localName, qName, atts);
    }

    public void endElement(String uri, String localName, String qName)
        throws SAXException
    {

        // This stack contains info about the ancestor hierarchy of subsequent
        // elements
        if ((_buildingParentElemStack.size() > 0) && (_streamElemDepth < 0))
        {
            StreamStackElem ee = _buildingParentElemStack.peek();
            // An element is popped only when it is the most recently opened one, i.e. its depth is
            // one below the current depth.
            if (ee._depth == _elemDepth - 1)
                _buildingParentElemStack.pop();
        }

        if (_ignoreStack.size() > 0)
        {
            StreamStackElem ee = _ignoreStack.peek();
            if (ee._depth == _elemDepth - 1)
            {
                // The start tag of a skipped element was never sent on, so its end tag is
                // swallowed to keep the output balanced.
                _ignoreStack.pop();
                _elemDepth--;
                return;
            }
        }

        // TODO: _ignoreBeforeStreaming?
        // We decrement the element depth prior to the following tests so it
        // will reflect the depth of the current element
        _elemDepth--;

        if (!_streaming)
        {
            super.endElement(uri, localName, qName);

            // Check if we need to finish the runtime and remove it
            checkFinishRuntime();
        }
        else
        {
            // We may be streaming and have not yet had the final streaming
            // execution, don't output the terminating tag(s)
            if (_elemDepth == 0)
            {
                // This it the end of the doc
                if (_finalQueryExecution)
                {

                    super.endElement(uri, localName, qName);

                    // Check if we need to finish the runtime and remove it, the
                    // current one
                    // must be finished since we are at the end of the document
                    checkFinishRuntime();
                }
                return;
            }

            // Ignore data
            if (_ignoreBeforeStreaming)
                return;

            // Only end tags at or below the stream element are written; ancestors above it are
            // kept open across passes.
            if (_elemDepth >= _streamElemDepth)
            {
                // Still inside the stream element, process it normally
                super.endElement(uri, localName, qName);

                // Check if we need to finish the runtime and remove it
                checkFinishRuntime();
            }

            if (_finalQueryExecution && (_elemDepth == _streamElemDepth))
            {
                // We are coming up on the last element, and it is the final
                // execution if we have streaming.
                // No more streaming way exist from the main input
                _streaming = false;
            }
        }
    }

    public void characters(char[] ch, int start, int length)
        throws SAXException
    {
        if (_ignoreStack.size() > 0)
        {
            StreamStackElem ee = _ignoreStack.peek();
            // Text directly inside a skipped ancestor was already written on the earlier pass.
            if (ee._depth == _elemDepth - 1)
                return;
        }
        if (_ignoreBeforeStreaming)
            return;
        super.characters(ch, start, length);
    }

    public void ignorableWhitespace(char[] ch, int start, int length)
        throws SAXException
    {
        if (_ignoreStack.size() > 0)
        {
            StreamStackElem ee = _ignoreStack.peek();
            if (ee._depth == _elemDepth - 1)
                return;
        }
        if (_ignoreBeforeStreaming)
            return;
        super.ignorableWhitespace(ch, start, length);
    }
}
