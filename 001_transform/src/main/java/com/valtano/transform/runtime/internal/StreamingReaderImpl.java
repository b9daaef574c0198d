/*
 * Transforms a stream of SAX input events into SAX output events by walking two map element trees
 * in step. ElemState keeps a cursor over each tree: a parent element, a child index and a stack of
 * saved positions. Each matched input start or end element adds to reference counters on the
 * output elements it feeds. checkOutput then emits start tags, text and end tags for output
 * elements whose counters line up, and advances the output cursor in tree order. Unmatched input
 * subtrees are reported as errors and skipped, and iteration markers let an iterating output
 * element be revisited until a later input element ends its cycle.
 */
package com.valtano.transform.runtime.internal;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.functions.IterNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.map.MapElemOutputRefImpl;
import com.valtano.transform.map.MapElemStreamingState;
import com.valtano.transform.map.StandardMapNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;
import com.valtano.utillog.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Acts both as the SAX handler fed by the input parser and as the execution engine handed to
 * ExecuteContextImpl; emitOutput is the only engine method shown that does work.
 */
public class StreamingReaderImpl implements ContentHandler, ExecutionEngine
{
    private static final Log _log = LoggerSupport.makeLogger();

    /**
     * Cursors into the input and output map trees; each starts at its root because _parentElem
     * begins null.
     */
    protected ElemState _inputState;
    protected ElemState _outputState;

    /**
     * Depth inside an unmatched input element, counting its own start tag; while it is above zero,
     * element and text events are dropped. For an unknown <x><y/></x> it goes 1, 2, 1, 0.
     */
    protected int _inputIgnoreCount;

    /**
     * Number of matched input elements currently open, 1 while inside the root; the input cursor
     * is pushed only for levels below the root.
     */
    protected int _inputLevel;

    /**
     * Attached to error items so they carry the parser position.
     */
    protected Locator _locator;

    protected ExecutionStatusInternal _results;

    protected StandardMapNode _map;

    protected ContentHandler _outputHandler;

    // Indicates whether this output is started (i.e.) the start element tag
    // has been emitted.
    protected boolean _outputStarted;

    /**
     * Context passed to condition and value expressions; it refers back to this engine.
     */
    protected ExecuteContextImpl _executeContext;

    /**
     * Iteration markers keyed by output element; used to avoid adding a second marker for the same
     * element.
     */
    protected Map _outputIterMarkersOutput;

    /**
     * The same markers in the order they were added, scanned by checkInputIterEnd at each matched
     * input start.
     */
    protected ArrayList _outputIterMarkersInput;

    /**
     * Text of the current input element gathered from characters calls; cleared at each matched
     * start and end tag.
     */
    private StringBuffer _inputText = new StringBuffer();

    /**
     * Pairs an iterating output element with the input element returned by its iteration function,
     * so a later input element can end that output's cycle.
     */
    protected class OutputIterMarker
    {
        MapElemNode _inputMapElem;
        MapElemNode _outputMapElem;

        public String toString()
        {
            return "input: " + _inputMapElem + " output: " + _outputMapElem;
        }
    }

    /**
     * Cursor over one map tree: the current element is child _currentIndex of _parentElem, or the
     * root when _parentElem is null.
     */
    protected class ElemState
    {
        /**
         * Saved position for one level, including the outer _outputStarted flag at the time of the
         * push.
         */
        protected class StackElem
        {
            MapElemNode _mapElem;
            int _index;
            boolean _started;

            protected StackElem(MapElemNode elem, int index, boolean started)
            {
                _mapElem = elem;
                _index = index;
                _started = started;
            }
        };

        protected ArrayList _stack;

        // Relative parent information
        protected MapElemNode _parentElem;

        protected int _currentIndex;

        protected MapElemNode _rootElem;

        protected ElemState(MapElemNode rootElem)
        {
            _rootElem = rootElem;
            _stack = new ArrayList();
        }

        /**
         * Descends into the current element, making it the parent with index 0; from the root
         * level it moves to the root's first child. The previous parent, index and the shared
         * _outputStarted flag are saved so pop can restore all three.
         */
        protected void push()
        {
            _stack.add(new StackElem(_parentElem, _currentIndex, _outputStarted));
            if (_parentElem == null)
            {
                _parentElem = _rootElem;
            }
            else
            {
                _parentElem = (MapElemNode)_parentElem.getChildAt(_currentIndex);
            }
            _currentIndex = 0;

            if (_log.isDebugEnabled())
            {
                _log.debug("push: (after) "
                    + (_rootElem.isInput() ? "input " : "output ") + getCurrentElem()
                    + (_outputStarted ? " started" : ""));
            }
        }

        /**
         * Restores the latest pushed position and _outputStarted; on an empty stack get(-1)
         * throws, so every pop must follow a push.
         */
        protected void pop()
        {
            int topIndex = _stack.size() - 1;
            StackElem stackElem = (StackElem)_stack.get(topIndex);
            _stack.remove(topIndex);
            _parentElem = stackElem._mapElem;
            _currentIndex = stackElem._index;
            _outputStarted = stackElem._started;

            if (_log.isDebugEnabled())
            {
                _log.debug("pop: (after) " + (_rootElem.isInput() ? "input " : "output ")
                    + getCurrentElem());
            }

        }

        protected MapElemNode getCurrentElem()
        {
            if (_parentElem == null)
            {
                return _rootElem;
            }
            return (MapElemNode)_parentElem.getChildAt(_currentIndex);
        }

        public String toString()
        {
            return _parentElem + " (" + _currentIndex + ")";
        }
    };

    /**
     * The results object must be an ExecutionStatusInternal, because it is cast here.
     */
    public StreamingReaderImpl(ContentHandler contentHandler, ExecutionStatus results,
        StandardMapNode map)
    {
        _results = (ExecutionStatusInternal)results;
        _map = map;
        _outputHandler = contentHandler;
        _inputState = new ElemState(_map.getInputMapElem());
        _outputState = new ElemState(_map.getOutputMapElem());
        _outputIterMarkersOutput = new HashMap();
        _outputIterMarkersInput = new ArrayList();
        _executeContext = new ExecuteContextImpl(this);
    }

    /**
     * Opens the output document, then emits any leading output elements that are already ready,
     * such as those expecting no input references.
     */
    public void startDocument() throws SAXException
    {
        _outputHandler.startDocument();
        checkOutput(_outputState.getCurrentElem());
    }

    /**
     * Gives output elements a last readiness check after the final input event before the document
     * is closed.
     */
    public void endDocument() throws SAXException
    {
        checkOutput(_outputState.getCurrentElem());
        _outputHandler.endDocument();
    }

    /**
     * Matches the tag against the map children from the current index forward, so siblings must
     * come in map order, while repeats of one element match again. For children [a, b, c], input
     * a, a, c matches indexes 0, 0, 2, and a following b is not found because the search starts at
     * 2.
     */
    public void startElement(String namespace, String localName, String qname,
        Attributes atts) throws SAXException
    {
        if (_inputIgnoreCount > 0)
        {
            _inputIgnoreCount++;
            return;
        }

        // The root is matched without a push; deeper elements descend into the element matched at
        // the level above.
        if (_inputLevel++ > 0)
        {
            _inputState.push();
        }

        boolean found = false;
        // Kept so a failed search leaves the cursor where it was.
        int saveIndex = _inputState._currentIndex;
        MapElemNode currentElem = null;
        if (_inputState._parentElem != null)
        {
            while (_inputState._currentIndex < _inputState._parentElem.getChildCount())
            {
                currentElem = (MapElemNode)_inputState._parentElem
                    .getChildAt(_inputState._currentIndex);

                if (_log.isDebugEnabled())
                {
                    _log.debug("Searching at: " + _inputState);
                }
                String currentName = currentElem.getName();
                if (currentName.equals(localName))
                {
                    found = true;
                    break;
                }
                _inputState._currentIndex++;
            }
        }
        else
        {
            // At the root level only the input root's name can match.
            if (_map.getInputMapElem().getName().equals(localName))
            {
                found = true;
            }
        }

        if (found)
        {
            // Starts fresh text for the new element; a start tag counts as reference type 1.
            _inputText.setLength(0);
            checkInputIterEnd(currentElem);
            updateOutputElems(1);
            return;
        }

        if (_log.isDebugEnabled())
        {
            _log.debug("Elem '" + localName + "' not found at: "
                + _inputState._currentIndex + " len: "
                + _inputState._parentElem.getChildCount() + " parentElem: "
                + _inputState._parentElem);
        }

        // Not found, note an error, but don't change the indexes
        StatusItemInternal re = _results.addItem(IStatus.ERROR, 600);
        // Records an error on the parent map element with the parser position, then undoes the
        // level increment and the push so the cursor is unchanged, and skips the whole unknown
        // subtree.
        re.addNode(_inputState._parentElem);
        re.setText(Messages.StreamingReaderImpl_Element + localName);
        re.setLocator(_locator);
        _inputState._currentIndex = saveIndex;
        _inputLevel--;
        if (_inputLevel > 0)
        {
            _inputState.pop();
        }
        _inputIgnoreCount = 1;
    }

    /**
     * An end tag counts as reference type 0 and reaches the outputs before the cursor returns to
     * the parent level; the restored index still points at this element, so a repeat of it matches
     * again.
     */
    public void endElement(String namespace, String localName, String qname)
        throws SAXException
    {
        // Consumes end tags inside an unmatched subtree, including the end tag of the unmatched
        // element itself.
        if (_inputIgnoreCount > 0)
        {
            _inputIgnoreCount--;
            if (_log.isDebugEnabled())
            {
                _log.debug("Ignoring endElement: " + localName);
            }
            return;
        }

        updateOutputElems(0);
        _inputText.setLength(0);

        _inputLevel--;
        if (_inputLevel > 0)
        {
            // Get ready for the next input elem
            _inputState.pop();
        }
    }

    public void characters(char[] ch, int start, int length) throws SAXException
    {
        // Text for ignored elements and for elements no output refers to is dropped; otherwise
        // text split across characters calls is gathered since the last element boundary.
        if (_inputIgnoreCount > 0)
        {
            return;
        }
        MapElemStreamingState currentElem = _inputState.getCurrentElem()
            .getStreamingState();
        if (currentElem.getRuntimeOutputElemsTotal() == 0)
        {
            // This element is not referenced in the output
            return;
        }
        _inputText.append(ch, start, length);
        // Passes all the text gathered so far, not just this chunk, so the input data is complete
        // after the last call.
        currentElem.setInputData(_inputText.toString());
    }

    /**
     * Sets the output-iteration flag on the streaming state of the context's output element.
     */
    public void emitOutput(ExecuteContext context)
    {
        context.getOutputMapElem().getStreamingState().setOutputIterOk(true);
    }

    /**
     * Ends at most one output iteration cycle per call. The first marker whose output element is
     * current, and whose input element has a lower code generation sequence than the new input
     * element, moves the output cursor on and is removed from both collections.
     */
    private void checkInputIterEnd(MapElemNode currentInput)
    {
        int i = 0;
        int len = _outputIterMarkersInput.size();
        while (i < len)
        {
            OutputIterMarker oim = (OutputIterMarker)_outputIterMarkersInput.get(i);
            if (_log.isDebugEnabled())
            {
                _log.debug("checkInputIterEnd: looking at mark: " + oim);
            }
            MapElemNode inputIterElem = oim._inputMapElem;
            // _inputLevel already counts the new element, so _inputLevel - 1 is its depth; markers
            // whose input element has a lower level are skipped. With _inputLevel 3 and a marker
            // level of 1, 2 > 1 skips it.
            if (_inputLevel - 1 > inputIterElem.getLevel())
            {
                // Out of the iteration node scope
                i++;
                continue;
            }

            if (currentInput.getCodegenSequence() > inputIterElem.getCodegenSequence()
                && _outputState.getCurrentElem() == oim._outputMapElem)
            {
                // Got to the end of the output, move on to the next output
                if (_log.isDebugEnabled())
                {
                    _log.debug("checkInputIterEnd: FOUND - moving output next");
                }
                moveToNextOutput(oim._outputMapElem);

                _outputIterMarkersInput.remove(i);
                _outputIterMarkersOutput.remove(oim._outputMapElem);
                break;
            }
            i++;
        }
    }

    /**
     * Adds one reference of the given type to each output element the current input element feeds,
     * across expression kinds 0 to 8. checkOutput runs only when the current output element
     * reaches a whole multiple of its expected count. With 2 expected, the first start leaves 1 %
     * 2 = 1 and waits; the second gives 2 % 2 = 0 and is ready.
     */
    private void updateOutputElems(int refType)
    {
        MapElemStreamingState currentInputState = _inputState.getCurrentElem()
            .getStreamingState();
        if (currentInputState.getRuntimeOutputElemsTotal() == 0)
        {
            // This element is not referenced in the output
            return;
        }

        if (_log.isDebugEnabled())
        {
            _log.debug("updateOutputElems: input: " + currentInputState + " refType: "
                + refType);
        }

        MapElemNode currentOutput = _outputState.getCurrentElem();
        boolean foundCurrent = false;

        // Increment all the relevant output elements
        for (int exprType = 0; exprType <= 8; exprType++)
        {
            List outputElems = currentInputState.getRuntimeOutputElems(exprType);
            // Expression kinds that hold no references for this input give null.
            if (outputElems == null)
            {
                continue;
            }
            int len = outputElems.size();
            for (int i = 0; i < len; i++)
            {
                MapElemOutputRefImpl outputRef = (MapElemOutputRefImpl)outputElems.get(i);
                if (outputRef._refType != refType)
                {
                    // Skip the elements not associated with this refType
                    continue;
                }
                MapElemStreamingState outputElemState = outputRef._outputElem
                    .getStreamingState();
                if (_log.isDebugEnabled())
                {
                    _log.debug("updateOutputElems: updating output: " + outputElemState);
                }

                outputElemState.incrementCurrentRefs(refType);
                int inputRefCount = outputElemState.getInputRefCount(refType);
                // An expected count of 0 counts as ready at once and also avoids a modulo by zero.
                if (inputRefCount == 0
                    || outputElemState.getCurrentInputRefs(refType) % inputRefCount == 0)
                {
                    if (_log.isDebugEnabled())
                    {
                        _log.debug("updateOutputElems: READY: " + outputElemState);
                    }

                    // Ready for output node processing, only notify if it is our
                    // current element
                    if (currentOutput.getStreamingState() == outputElemState)
                    {
                        foundCurrent = true;
                    }
                }
            }
        }

        if (foundCurrent)
        {
            if (_log.isDebugEnabled())
            {
                _log.debug("updateOutputElems: found current: " + currentOutput);
            }
            checkOutput(currentOutput);
        }
    }

    /**
     * Emits output elements in tree order while the readiness test passes. Each pass tests the
     * counters held in currentOutputState for reference types 0 and 1; a type is done when it
     * expects none, or when its count rose since the last emission and is a whole multiple of the
     * expected count.
     */
    private void checkOutput(MapElemNode currentOutput)
    {
        MapElemStreamingState currentOutputState = currentOutput.getStreamingState();

        while (true)
        {
            if (_log.isDebugEnabled())
            {
                _log.debug("checkOutput: " + currentOutput);
            }

            int doneCount = 0;
            for (int refType = 0; refType <= 1; refType++)
            {
                int inputRefs = currentOutputState.getInputRefCount(refType);
                int currentRefs = currentOutputState.getCurrentInputRefs(refType);
                // We have output for every input
                if (inputRefs == 0
                    || (currentRefs > currentOutputState.getPreviousInputRefs(refType) && currentRefs
                        % inputRefs == 0))
                {
                    doneCount++;
                }
            }
            // Only both types passing gives a count of 2.
            if (doneCount > 1)
            {
                // All the refs correspond so "finish off" this output
                if (_log.isDebugEnabled())
                {
                    _log.debug("checkOutput: READY " + currentOutput);
                }

                // Remembering the counts stops the same totals from firing twice: with 1 expected,
                // count 3 and previous 3, nothing is emitted until a fourth reference arrives.
                for (int refType = 0; refType <= 1; refType++)
                {
                    int currentRefs = currentOutputState.getCurrentInputRefs(refType);
                    currentOutputState.setPreviousInputRefs(currentRefs, refType);
                }

                processOutputMapElem(currentOutput);
                // An iterating non-root element keeps the cursor on itself so the next cycle can
                // emit it again; closing it here also records its iteration marker.
                if (currentOutput.doesIterNonRoot())
                {
                    if (_outputStarted)
                    {
                        finishOutput(currentOutput);
                    }
                    return;
                }
                else if (!moveToNextOutput(currentOutput))
                {
                    return;
                }
                currentOutput = _outputState.getCurrentElem();
            }
            else
            {
                if (_log.isDebugEnabled())
                {
                    _log.debug("checkOutput: STOP " + currentOutput);
                }
                return;
            }
        }
    }

    // Returns false if we are done with the output
    private boolean moveToNextOutput(MapElemNode currentOutput)
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("moveToNextOutput: " + currentOutput);
        }

        if (currentOutput.getChildCount() <= 0)
        {
            if (_outputStarted)
            {
                finishOutput(currentOutput);
            }

            // This map element has no children, skip all the way
            // to other output map elements with the
            // same parent level.
            while (_outputState._parentElem != null)
            {
                _outputState._currentIndex++;
                if (_outputState._currentIndex >= _outputState._parentElem
                    .getChildCount())
                {
                    // pop restores _outputStarted as it was saved when descending into this
                    // parent, so the test below tells whether the parent's start tag was emitted.
                    _outputState.pop();
                    if (_outputStarted)
                    {
                        finishOutput(_outputState.getCurrentElem());
                    }
                }
                else
                {
                    break;
                }
            }

            if (_outputState._parentElem == null)
            {
                if (_log.isDebugEnabled())
                {
                    _log.debug("moveToNextOutput: finished");
                }
                return false;
            }
        }
        else
        {
            // Position at the first output
            _outputState.push();
        }

        if (_log.isDebugEnabled())
        {
            _log.debug("moveToNextOutput: now current: " + _outputState.getCurrentElem());
        }
        // The new current element has not emitted its start tag yet.
        _outputStarted = false;
        return true;
    }

    /**
     * Closes the element with an empty namespace and its name as both local and qualified name.
     * The first close of an iterating non-root element also records a marker, pairing it with the
     * input element taken from the iteration function of its expression 0.
     */
    private void finishOutput(MapElemNode currentOutput)
    {
        String elemName = currentOutput.getName();

        try
        {
            _outputHandler.endElement("", elemName, elemName);
        }
        catch (SAXException ignore)
        {
            Util.impossible(ignore);
        }

        if (currentOutput.doesIterNonRoot()
            && _outputIterMarkersOutput.get(currentOutput) == null)
        {
            // Iteration output nodes can start a new input cycle, so add the mark
            // so we'll know where to go back too.
            ExprNode iterExpr = currentOutput.getExpr(0);
            IterNode iterNode = (IterNode)iterExpr.getFunc();

            OutputIterMarker oim = new OutputIterMarker();
            oim._outputMapElem = currentOutput;
            oim._inputMapElem = iterNode.getCompatMapElem(iterExpr);
            _outputIterMarkersOutput.put(currentOutput, oim);
            _outputIterMarkersInput.add(oim);

            if (_log.isDebugEnabled())
            {
                _log.debug("finishOutput: adding mark: " + oim);
            }
        }
    }

    /**
     * Emits the start tag and any text for one output element. The condition in expression 2 is
     * consulted only when the minimum occurrence is 0; a false result emits nothing and leaves
     * _outputStarted as it was.
     */
    private void processOutputMapElem(MapElemNode outputElem)
    {
        outputElem.getExpr(0);
        // Evaluate the condition, see if we actually produce output.
        boolean emit = true;
        if (outputElem.getOccurMinTimes() == 0 && outputElem.getExpr(2) != null)
        {
            emit = outputElem.getExpr(2)
                .executeBoolean(null, _executeContext);
        }

        if (!emit)
        {
            return;
        }

        String elemName = outputElem.getName();

        // Generate the tag - don't actually close it out since it may not have
        // any contents.
        _outputStarted = true;
        try
        {
            _outputHandler.startElement("", elemName, elemName,
                XmlUtils.EMPTY_ATTR);

            if (outputElem.getExpr(6) != null)
            {
                // The element's text comes from expression 6, executed with type 2 and cast to a
                // String.
                String output = (String)outputElem
                    .getExpr(6)
                    .execute(2, null,
                        _executeContext);
                char[] outputChars = output.toCharArray();
                _outputHandler.characters(outputChars, 0, outputChars.length);
            }
        }
        catch (SAXException ex)
        {
            Util.impossible(ex);
        }
    }

    ////////////////////////////
    // ContentHandler unused methods
    ////////////////////////////

    public void processingInstruction(String target, String data) throws SAXException
    {
        // Nothing

    }

    /**
     * Ignorable whitespace is dropped and never added to the element text.
     */
    public void ignorableWhitespace(char[] ch, int start, int length)
        throws SAXException
    {
        // Nothing

    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException
    {
        // Nothing

    }

    public void endPrefixMapping(String prefix) throws SAXException
    {
        // Nothing

    }

    public void skippedEntity(String name) throws SAXException
    {
        // Nothing
    }

    /**
     * Stored for the error items reported by startElement.
     */
    public void setDocumentLocator(Locator locator)
    {
        _locator = locator;
    }

    ////////////////////////////
    // ExecutionEngine unsupported methods
    ////////////////////////////

    public void setCurrentElemSize(int size)
    {
    }

    /**
     * Streaming input keeps no offsets or element data, so the engine methods from here on return
     * fixed 0 or null, and the setters do nothing.
     */
    public int getOffset()
    {
        return 0;
    }

    public void setOffset(int offset)
    {
    }

    public void setCurrentElemCount(int count)
    {
    }

    public int getElemOffset(String elemPath)
    {
        return 0;
    }

    /**
     * Always returns null; no conversion is done by this engine.
     */
    public Object convert(int inputType, int inputFormat, Object input,
        int outputType)
    {
        return null;
    }

    public Object getElemData(int type, String elemPath)
    {
        return null;
    }
}
