package com.valtano.transform.rep.edi;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.DataFormatConverterDate;
import com.valtano.transform.Types;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MajorSectionInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.SectionInternal;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.rep.EdiRepRuntimeImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.AbstractXmlReader;
import com.valtano.util.LoggingContentHandler;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.xml.transform.Source;
import org.eclipse.core.runtime.IStatus;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Processes EDI (not XML) and produces the "external model"
 */
public class EdiDataReader extends AbstractXmlReader implements ContentHandler
{
    private final static Log _log = LoggerSupport.makeLogger();

    /**
     * Maximum size of a date whether X12 or EDIFACT
     */
    protected static final int MAX_DATE = 100;

    protected RuntimeElemNode _rootElem;

    protected StructNode _structNode;

    protected EdiRepRuntimeImpl _repNode;

    protected IoRuntime _ioRuntime;

    protected RuntimeEngineInternal _runtime;

    protected int _currentIndex;

    public static final int LEVEL_SEGMENT = 0;

    public static final int LEVEL_ELEM = 1;

    /**
     * The level of the elements from the syntax reader
     */
    protected int _level;

    protected String _currentSegmentName;

    /**
     * Keep a stack of "output state" which is above the current state of the
     * parsing.
     */
    protected List<StackElem> _outputStack = new ArrayList<>();

    protected int _stackMarker;

    /**
     * The number of levels deep we are in a section of the model that we don't
     * care about
     */
    protected int _ignoreCount;

    /**
     * When processing subelems we have to adjust the elem number
     */
    protected int _elemOffset;

    /**
     * The number of subelem position entries that have already been processed
     * (needs to be subtracted from the subelem number to find the index)
     */
    protected int _subElemAdjustCount;

    /**
     * When expanding subelems this is the position of the subelem within the
     * group being processed
     */
    protected int _currentElemPosition;

    protected String _date1250Qual;

    protected DataFormatConverterDate _dfConverter;

    protected EdiConverter _ediConverter;

    protected EdiConverter.Context _ediConverterContext;

    protected EdiSyntaxParser _syntaxParser;

    protected ExecutionStatusInternal _results;

    protected String _namespacePrefix;

    /**
     * Segment names for a section start and end
     */
    protected String[] _sectionSegmentsStart;

    protected String[] _sectionSegmentsEnd;

    /**
     * Modes for checking the HL parent in checkHlLoop
     */
    protected static final boolean CHECK_ENCLOSING_PARENT_IS_PARENT = true;

    protected static final boolean CHECK_ENCLOSING_IS_PARENT = false;

    protected static final boolean VISIBLE_ONLY = true;

    protected static final boolean EMPTY = true;

    protected static class StackElem
    {
        RuntimeElemNode _elem;

        int _index;

        /**
         * Which of the EDI elem types this is
         */
        int _type;

        boolean _seenData;

        boolean _popped;

        boolean _visible;

        boolean _empty;

        boolean _hasExplicitLoopSegments;

        boolean _explicitLoopCanRepeat;

        String _explicitLoopControlNumber;
        
        boolean _firstLoopIteration = true ;
        
        boolean _LSLoopIterEmitted ;

        int _hlSequence;

        int _hlParent;

        String _hlQualifier;

        protected final static boolean VISIBLE = true;

        protected StackElem(RuntimeElemNode elem, int index, int type,
                    boolean visible, boolean empty)
        {
            _elem = elem;
            _index = index;
            _type = type;
            _visible = visible;
            _empty = empty;
        }

        @Override
        public String toString()
        {
            return "stackElem: " + _elem
                        + " ind: " + _index
                        + " type: " + _type
                        + " vis: " + _visible
                        + " empty: " + _empty
                        + " seenData: " + _seenData
                        + " pop: " + _popped
                        + " HL: " + _hlSequence + "/" + _hlParent + "/" + _hlQualifier;
        }
    }

    /**
     * Constructs a data reader that will produce the external model from EDI
     * parsing.
     */
    public EdiDataReader(EdiRepRuntimeImpl repNode,
                         IoRuntime ioRuntime,
                         MapExecutionContextInternal ec,
                         RuntimeElemNode rootElem)
    {
        _ioRuntime = ioRuntime;
        _results = ec.getExecutionStatusInternal();
        _repNode = repNode;
        _runtime = ec.getRuntime();
        if (_ioRuntime != null)
        {
            _namespacePrefix =
                        _ioRuntime.getNamespacePrefix("urn:valtano:rep:edi");
        }
        else
        {
            _namespacePrefix = "";
        }

        _dfConverter = ec.getDataFormatConverterDate();
        _ediConverter = new EdiConverter(true,
                                         _dfConverter,
                                         _results);
        _ediConverterContext = new EdiConverter.Context();
        _rootElem = rootElem;
        _structNode = rootElem.getStructNode();
        _stackMarker = -1;
    }

    /**
     * Let the caller know if the locator can be trusted on a start of an elem.
     */
    @Override
    public boolean isLocatorAccurateAtStartElem()
    {
        return true;

    }

    /**
     * Provide a parse that wraps the super class and provides the appropriate
     * syntax processor.
     */
    @Override
    public void parse(Source input) throws IOException, SAXException
    {
        EdiSyntaxParser parser = new EdiSyntaxParser(_repNode,
                                                     _ioRuntime,
                                                     _results);
        _locator = parser;
        _syntaxParser = parser;

        // X12
        if (_syntaxParser._ediType == EdiRepNode.EDI_X12)
        {
            _sectionSegmentsStart = EdiRepNode.SECTION_SEGMENTS_X12_START;
            _sectionSegmentsEnd = EdiRepNode.SECTION_SEGMENTS_X12_END;
        }

        parser.setContentHandler(this);

        if (_log.isDebugEnabled())
        {
            LoggingContentHandler lcBefore = new LoggingContentHandler("SynIn");

            lcBefore.setContentHandler(this);

            parser.setContentHandler(lcBefore);
        }

        try
        {
            // The start and end calls bracket the parse in a finally block, so the validation mode
            // is always reset even when parsing throws.
            ElemNode.startCondValidateAllow();
            parser.parse(input);
        }
        finally
        {
            ElemNode.endCondValidateAllow();
        }
    }

    @Override
    public void startDocument() throws SAXException
    {
        _contentHandler.startDocument();
        // The root is pushed at index 1, and endDocument's last pop puts that value back into
        // _currentIndex.
        startAndPush(_rootElem, 1, false);
        // No processing here - the processing will occur at the
        // startElement of the transaction (or whatever the next thing
        // is).
    }

    @Override
    public void endDocument() throws SAXException
    {
        // If the topmost element is a loop, then we need to pop until
        // we don't have a loop on the top
        // We use the risky technique of checking for isVisible which
        // may get confused if a structure is reused
        // So we also use isLoop()
        while (_repNode.isLoop(peekStack()._elem.getName())
                    || !peekStack()._elem.isVisible())
        {
            if (_log.isDebugEnabled())
            {
                _log.debug("enddoc loop pop: " + peekStack()._elem);
            }

            endAndPop();
        }

        endAndPop();
        _contentHandler.endDocument();
    }

    @Override
    public void startElement(String namespace,
                             String localname,
                             String type,
                             Attributes attributes)
                                throws SAXException
    {
        // If we have already encountered an error we are scanning for
        // the next valid start element
        if (_ignoreCount > 0)
        {
            _ignoreCount++;
            return;
        }

        // A leaf on top of the stack cannot hold the incoming element, so it is reported and the
        // whole subtree is skipped.
        if (!peekStack()._elem.isGroupContainer())
        {
            // We are already at the end of the model (we are at an
            // elem that contains no children)
            StatusItemImpl re = _results.addItem(IStatus.ERROR,
                                                 600);
            re.addNode(peekStack()._elem);
            re.setText(Messages.EdiDataReader_SegmentElementFound
                        + localname);
            re.setLocator(_locator);

            // Skip ahead until the next element which is at the same level,
            // we have no way of knowing which level the error occurred so
            // we just stop at the whole thing
            _ignoreCount = 1;
            return;
        }

        switch (_level)
        {
            case LEVEL_SEGMENT:
                startElementSegment(namespace, localname, type, attributes);
                break;

            case LEVEL_ELEM:
                // Find what type is in the stack, must be a segment or
                // an elem with subelems
                StackElem se = peekStack();
                int typeToUse = 0;
                // Type 2 is a segment and holds elements, type 4; type 4 is an element group and
                // holds sub elements, type 5.
                switch (se._type)
                {
                    case 2:
                        typeToUse = 4;
                        break;

                    case 4:
                        typeToUse = 5;
                        break;

                    default:
                        Util.impossible("Bad type: " + se._type);
                }
                startElementElem(namespace,
                                 localname,
                                 type,
                                 attributes,
                                 typeToUse);
                break;

            default:
                Util.impossible("Bad level from syntax reader: " + _level);
                break;
        }
    }

    public void startElementSegment(String namespace,
                                    String localname,
                                    String type,
                                    Attributes attributes)
                throws SAXException
    {
        // Sub element position adjustments apply within one segment only, so they are reset at
        // every new segment.
        _subElemAdjustCount = 0;

        // Check for name in model
        // TODO - localname cannot be trusted after this point since the
        // names in the parsed file may have different case than the model.

        localname = _repNode.fixName(2,
                                     _currentSegmentName,
                                     localname,
                                     null);

        _currentSegmentName = localname;

        boolean needPush = true;

        // This is set only for X12 in parse; for other EDI types section start and end segments
        // are not handled specially.
        if (_sectionSegmentsStart != null)
        {
            // We are in a section where segments have a parent
            for (int i = 0; i < _sectionSegmentsStart.length; i++)
            {
                // Checking for start of a new major section
                if (localname.equals(_sectionSegmentsStart[i]))
                {
                    // Section change, but do NOT change the current level or
                    // reference to currentSection due to this
                    _results.pushMajorSection(localname, _locator);
                    needPush = false;
                    break;
                }
            }

            for (int i = 0; i < _sectionSegmentsEnd.length; i++)
            {
                if (localname.equals(_sectionSegmentsEnd[i]))
                {
                    // We don't need to push (and we don't pop)
                    needPush = false;
                    break;
                }
            }
        }

        SectionInternal section = _results.getCurrentSection();

        // Section start and end segments are kept off the section stack; every other segment opens
        // a section of its own while there is a current section.
        if (section != null && (needPush))
        // Don't push the section segments themselves
        {
            // Store the section information in the results
            _results.pushSection(localname, _locator);
        }

        StackElem stackElem = peekStack();
        RuntimeElemNode currentElem = null;

        // The mark lets the whole search be undone: endAndPop only flags entries, and restoreStack
        // reopens them if the segment turns out not to fit anywhere.
        markStack();

        // Search for the segment,
        // pop out if you run out of siblings at each level
        while (_currentIndex < stackElem._elem.getReadOnlyChildCount())
        {
            currentElem = (RuntimeElemNode) stackElem._elem.getReadOnlyChildAt(_currentIndex);
            stackElem = peekStack();
            if (_log.isDebugEnabled())
            {
                _log.debug("Searching at: " + currentElem
                            + " stackElem: " + stackElem
                            + " at: " + _currentIndex);
            }
            // When we get to a loop, we will check for a repeat of the loop
            // before we descend into it, but only if we have already seen data
            boolean skipLoopRepeatCheck = false ;
            boolean lsLoopIterEmitted = false ;
            
            // A loop that has not yet matched data on its first segment must not be treated as
            // repeating, or its first occurrence would be taken as a second iteration.
            if (stackElem._firstLoopIteration)
            {
                // This will be set to false if we see actual data
                // on the loop
                skipLoopRepeatCheck = true ;
            }
            
            // After an explicit loop start segment has already produced one iteration, the repeat
            // check stays off until a normal matching segment clears this flag, so a duplicate
            // start segment does not open another iteration.
            if (stackElem._LSLoopIterEmitted)
            {
                lsLoopIterEmitted = true ;
            }

            // Stack type 3 is a loop
            if (stackElem._type == 3
                        && canIter(stackElem, 0))
            {
                // Elements of this type do not get the repeat check here; they are handled by the
                // Loop-HL handling further down.
                if (stackElem._elem.getEdiElemType() == ElemNode.EDI_ELEM_LOOP_OPT_FIRST_SEG)
                {
                    // The loop repeat check is not done for this kind of
                    // element
                }
                else
                {
                    RuntimeElemNode continueCheckElem = stackElem._elem;

                    // Check to see if this loop continues
                    boolean match = false;
                    RuntimeElemNode firstChild = _repNode.isMatchingLoop(continueCheckElem,
                                                                         localname,
                                                                         stackElem._hasExplicitLoopSegments);
                    if (firstChild != null)
                    {
                        // It's possible there are elements before the segment
                        // that only exist for the first time
                        if (firstChild == currentElem
                                    || firstChild.getPositionInParent() < currentElem.getPositionInParent())
                        {
                            // The order of the elements is such that currentElem
                            // is beyond the first child, so this must be a loop
                            // iteration
                            match = matchQualifiedSegment(continueCheckElem);
                            if (match)
                            {
                                match = checkHlLoop(continueCheckElem,
                                                    localname,
                                                    CHECK_ENCLOSING_PARENT_IS_PARENT);
                            }
                        }

                    }

                    // An iteration happens only after real data has been seen and not right after
                    // an explicit start iteration, and then only on a qualified and HL-consistent
                    // match or an explicit loop that has reached its end segment.
                    if (!skipLoopRepeatCheck
                    		&& !lsLoopIterEmitted
                            && (match
                            		|| (stackElem._explicitLoopCanRepeat 
                                    && _repNode.isExplicitLoopStart(localname))))
                    {
                        // The mark is dropped before the loop iterates, so any levels popped while
                        // searching become permanent.
                        clearMark();
                        if (firstChild == null)
                        {
                            // Loop again, get the first non-group element
                            firstChild = (RuntimeElemNode) ((RuntimeElemNode) continueCheckElem.getReadOnlyChildAt(0)).getFirstVisible();
                        }

                        if (_log.isDebugEnabled())
                        {
                            _log.debug("loop iterate: " + firstChild);
                        }

                        // A repeat of the loop is written as closing and reopening the loop
                        // element, so every iteration appears as a sibling element in the output.
                        _contentHandler.endElement("urn:valtano:rep:edi",
                                                   continueCheckElem.getName(),
                                                   _runtime.getPrefixedName(_namespacePrefix,
                                                                            continueCheckElem.getName()));
                        _contentHandler.startElement("urn:valtano:rep:edi",
                                                     continueCheckElem.getName(),
                                                     _runtime.getPrefixedName(_namespacePrefix,
                                                                              continueCheckElem.getName()),
                                                     getPossiblyQualifiedAttributes(continueCheckElem));
                        
                        stackElem._explicitLoopCanRepeat = false;
                        if (_repNode.isExplicitLoopStart(localname))
                        {
                        	stackElem._LSLoopIterEmitted = true ;
                        }
                        // Index zero plus the push below start the new iteration at its first
                        // segment.
                        _currentIndex = 0;
                        startAndPush(firstChild,
                                     2,
                                     false);
                        _level++;
                        return;
                    }

                    // A match that did not iterate still counts as data in the loop, which turns
                    // the repeat check on for later segments.
                    if (match)
                    {
                    	// Note that we have processed a non-duplicate 
                    	// loop segment, so re-enable the loop repeat check
                    	stackElem._LSLoopIterEmitted = false ;
                        stackElem._firstLoopIteration = false ;
                    }
                }
            }

            if (!currentElem.isVisible())
            {
                // Invisible containers do not affect the search,
                // push on the stack and examine contents
                if (_log.isDebugEnabled())
                {
                    _log.debug("Pushing non-vis elem: " + currentElem);
                }
                startAndPush(currentElem,
                             0,
                             false);
                stackElem = peekStack();
                continue;
            }

            // We can have a match of a segment if we have a name comparison
            // or a loop match (where a loop contains a single segment)
            // Check carefully for a match
            String currentName = currentElem.getName();
            if (currentName.equals(localname))
            {
	             // A name match does not count if an explicit loop can
	             // repeat, or if this is the first segment of a loop that
	             // has already seen data
	             if ((stackElem._hasExplicitLoopSegments
	                         && stackElem._explicitLoopCanRepeat)
	                         ||
	                 (stackElem._type == 3
	                    && _repNode.isSegment(localname)
	                    && currentElem.getPositionInParent() == 0 
	                    && stackElem._seenData))
	             {
	                 // No match here, continue searching
	             }
	             else
	             {
	                 if (matchQualifiedSegment(currentElem))
	                 {
	                     // Note that data was seen at every level of the stack
	                     stackElem._seenData = true;
	                     for (int i = _outputStack.size() - 1; i >= 0; i--)
	                     {
	                         StackElem localSe = _outputStack.get(i);
	                         localSe._seenData = true;
	                     }
	                     break;
	                 }
	             }
            }

            // See if the element we want is actually a loop name
            RuntimeElemNode loopSegment = _repNode.isMatchingLoop(currentElem,
                                                                  localname,
                                                                  false);
            if (loopSegment != null)
            {
                // We have a match with a FUTURE loop, descend into it
                if ((matchQualifiedSegment(currentElem)
                            || currentElem.getEdiElemType() == ElemNode.EDI_ELEM_LOOP_OPT_FIRST_SEG)
                            && checkHlLoop(currentElem,
                                           localname,
                                           CHECK_ENCLOSING_IS_PARENT))
                {
                    if (_log.isDebugEnabled())
                    {
                        _log.debug("Entering loop: " + currentElem);
                    }
                    clearMark();
                    startAndPush(currentElem,
                                 3,
                                 false);
                    stackElem = peekStack();
                    // Checked when the loop is entered because the segment that opens an explicit
                    // loop decides how repeats are recognised.
                    stackElem._hasExplicitLoopSegments = _repNode.isExplicitLoopStart(localname);

                    // Process the loop down to the next level
                    continue;
                }
            }

            _currentIndex++;

            // We exhausted this level, pop up a level until we find a level
            // in the loop that can iterate
            // But we also need to stop at pop any .HL loops
            do
            {
                // Note the terminator is 0,
                // never pop the thing that was pushed at the beginning
                if (_currentIndex < stackElem._elem.getReadOnlyChildCount()
                            || stackElem == _outputStack.get(0))
                {
                    break;
                }

                // Only invisible containers, HL loops and loops are closed here; visible non-loop
                // levels stay open and the search keeps climbing through the while condition.
                if (!stackElem._visible
                            || stackElem._elem.getName().equals("Loop-HL")
                            || stackElem._type == 3)
                {
                    // We are the end of a container, pop it and continue
                    // applying the down level search
                    if (_log.isDebugEnabled())
                    {
                        _log.debug("End of loop - popping out: " + stackElem
                                    + " _currentIndex: " + _currentIndex);
                    }
                    boolean seenData = stackElem._seenData;

                    endAndPop();

                    // See if we saw this ending loop and reset the current
                    // position back to that loop so we will continue iterating on
                    // this loop
                    if (!seenData
                        || !stackElem._elem.canIter())
                    {
                        _currentIndex++;
                    }

                    // Now slide up to the top of the stack again
                    stackElem = peekStack();
                }

                if (stackElem._elem.isVisible())
                {
                    // An HL loop can repeat with any matching HL ID, so whenever its qualifier
                    // matches, the search restarts at its first child and does not pop further.
                    if (stackElem._elem.getName().equals("Loop-HL"))
                    {
                        // For a .HL container in a loop, we must always stop since we don't know
                        // which ID's will match and iterate
                        boolean match;

                        if (getQualifiedElemIndex(stackElem._elem) != -1)
                        {

                            match = matchQualifiedSegment(stackElem._elem);
                            // PERFF - this may be called more times than needed
                            if (match)
                            {
                                _currentIndex = 0;
                                break;
                            }
                        }
                    }
                }
                else
                {
                    // See if the first child of this type of container
                    // matches a case that we want to iterate
                    if (stackElem._elem.getChildCount() > 0)
                    {
                        RuntimeElemNode maybeHlElem = (RuntimeElemNode) stackElem._elem.getReadOnlyChildAt(0);

                        // For invisible containers headed by type 7 or type 4 elements, a matching
                        // qualifier on the first child means the container should be searched
                        // again from the top.
                        if (maybeHlElem.getEdiElemType() == ElemNode.EDI_ELEM_LOOP_OPT_FIRST_SEG
                               || maybeHlElem.getEdiElemType() == ElemNode.EDI_ELEM_LOOP)
                        {
                            // For these kinds of elements we only have a valid container
                            // if the thing is qualified
                            boolean match;

                            if (getQualifiedElemIndex(maybeHlElem) != -1)
                            {

                                match = matchQualifiedSegment(maybeHlElem);
                                if (match)
                                {
                                    _currentIndex = 0;
                                    break;
                                }
                            }

                        }
                    }
                }

                // Continue popping while this level can't iterate
            } while (!stackElem._elem.canIter()
                        || (_currentIndex >= stackElem._elem.getReadOnlyChildCount()));
        }

        // The search ran off the end of the top level, so the segment fits nowhere in the model
        // from the current position.
        if (_currentIndex >= stackElem._elem.getReadOnlyChildCount())
        {
            // We have reached the end of the overall section
            if (_log.isDebugEnabled())
            {
                _log.debug("Segment (" + localname
                            + ") not found at: " + _currentIndex
                            + " len: " + stackElem._elem.getReadOnlyChildCount()
                            + " parentElem: " + stackElem._elem);
            }
            // It's an error - we do not place error markers here
            // just put the first one out
            StatusItemImpl re = _results.addItem(IStatus.ERROR,
                                                 600);
            re.addNode(stackElem._elem);
            re.setText(Messages.EdiDataReader_SegmentFound
                        + localname);
            re.setLocator(_locator);

            // Skip ahead until the next segment start elem which is
            // at this level
            _ignoreCount = 1;
            // Rolls back every pop done during the search so the output stays where it was before
            // this unknown segment, then ignores the segment's contents.
            restoreStack();
            return;
        }

        clearMark();
        startAndPush(currentElem,
                     2,
                     false);
        _level++;
    }

    /**
     * Checks to see if the passed in StackElem (or one of its parents) 
     * can iterate
     */
    protected boolean canIter(StackElem stackElem, int depth)
    {
        // A level can iterate if it can itself, or if its direct parent is invisible and can
        // iterate; depth stops the climb after one parent.
        if (stackElem._elem.canIter()) return true;

        int index = _outputStack.indexOf(stackElem);
        if (index <= 0) return false;

        // If we are looking at parents, then the parent must
        // not be represented in the external tree
        if ( _outputStack.get(index-1)._elem.isVisible()) 
        {
        	return false;
        }
        
        if (depth == 0)
        {
            return canIter(_outputStack.get(index - 1),
                           1);
        }
        else
        {
            return false;
        }
    }

    public void startElementElem(String namespace,
                                 String localname,
                                 String type,
                                 Attributes attributes,
                                 int ediType)
                throws SAXException
    {
        StackElem stackElem = peekStack();

        if (_currentIndex >= stackElem._elem.getReadOnlyChildCount())
        {
            if (_log.isDebugEnabled())
            {
                _log.debug("Too many elems at: " + _currentIndex
                            + " len: " + stackElem._elem.getReadOnlyChildCount()
                            + " parentElem: " + stackElem._elem);
            }

            StatusItemImpl re = _results.addItem(IStatus.ERROR,
                                                 606);
            re.addNode(stackElem._elem);
            re.setText(Messages.EdiDataReader_ElemFound
                        + localname);
            re.setLocator(_locator);

            // Sub elem
            if (ediType == 5 && _currentIndex != 0)
            {
                _subElemAdjustCount++;

                if (_log.isDebugEnabled())
                {
                    _log.debug("(Ignored) Adjusting subelem count to: "
                                + _subElemAdjustCount);
                }
            }

            // There are too many elems in this segment so skip to the next
            _ignoreCount = 1;
            return;
        }

        RuntimeElemNode currentElem = (RuntimeElemNode) stackElem._elem.getReadOnlyChildAt(_currentIndex);

        if (_log.isDebugEnabled())
        {
            _log.debug("Searching at: " + currentElem);
        }

        String thisElemName = calcElemSequenceId(localname,
                                                 ediType,
                                                 stackElem._elem.getName());

        if (currentElem.getSequenceId() != null
                    && currentElem.getSequenceId().equals(thisElemName))
        {
            // An element whose model has sub elements is opened as a group, type 4, and the same
            // incoming element is handled again as its first sub element.
            if (ediType == 4
                        && currentElem.getEdiElemType() == ElemNode.EDI_ELEM_COMPOSITE
                        && currentElem.getReadOnlyChildCount() > 0)
            // Indicates that we are processing subelems
            {

                // syntaxElemNum is passed in from the main parser
                // so we record what was passed in and start
                // searching for subelems

                int syntaxElemNum = _syntaxParser.sequenceIdToInt(localname);
                // Remembers the group's starting position so sub element numbers are counted from
                // one within the group; for example syntax number 3 gives position 2, so sub
                // element 4 becomes sub element 2.
                _currentElemPosition = syntaxElemNum - 1;
                if (_log.isDebugEnabled())
                {
                    _log.debug("Set currentElemPosition: "
                                + _currentElemPosition);
                }

                // Push on to the list of "things we are parsing" the elem that
                // this
                // group represents (so we can continue to return to it)
                startAndPush(currentElem,
                             4,
                             type.equals("EE"));

                // Examine the subelem - it will scan for the subelem to be
                // emitted
                startElementElem(namespace,
                                 localname,
                                 type,
                                 attributes,
                                 5);

                return;
            }

            startAndPush(currentElem,
                         ediType,
                         type.equals("EE"));
            _level++;
        }
        else
        {
            // It could be positional and have an ignore or late subelem
            if (_log.isDebugEnabled())
            {
                _log.debug("Elem ("
                            + thisElemName
                            + ") not found at: " + _currentIndex
                            + " len: " + stackElem._elem.getReadOnlyChildCount()
                            + " parentElem: " + stackElem._elem);
            }

            if (ediType == 5 && _currentIndex != 0)
            {
                _subElemAdjustCount++;
                if (_log.isDebugEnabled())
                {
                    _log.debug("(Ignored) Adjusting subelem count to: "
                                + _subElemAdjustCount);
                }
            }
            // It's an error, skip to the end of this elems (E)
            _ignoreCount = 1;
        }
    }

    /**
     * Given the information, calculate the elem name to match in the model. For
     * elements, subelements are taken into account. Note that the syntax parser
     * is used to convert the sequenceId to an integer.
     */
    protected String calcElemSequenceId(String localname,
                                        int type,
                                        String elemName)
    {
        int syntaxElemNum = _syntaxParser.sequenceIdToInt(localname);
        String elemSequenceId;
        int thisElemNum = 0;

        switch (type)
        {
            case 4:
                if (_log.isDebugEnabled())
                {
                    _log.debug("ELEM - Adjust elem count (-): "
                                + _subElemAdjustCount);
                }

                // We are counting the number of things we ignored before
                // this (so the positions match up)
                thisElemNum = syntaxElemNum - _subElemAdjustCount;
                break;

            case 5:
                if (_log.isDebugEnabled())
                {
                    _log.debug("SUB-ELEM Adjust elem count (-): "
                                + _currentElemPosition);
                }

                // We are counting the subelement in this group
                thisElemNum = syntaxElemNum - _currentElemPosition;
                break;

            default:
                Util.impossible("Bad type: " + type);
        }

        elemSequenceId = _syntaxParser.makeElemSequenceId(thisElemNum);

        if (_log.isDebugEnabled())
        {
            _log.debug("Elem SequenceId: " + elemSequenceId);
        }

        return elemSequenceId;
    }

    @Override
    public void endElement(String namespace, String localname, String type)
                throws SAXException
    {
        StackElem segStackElem;
        StackElem se = peekStack();

        if (_ignoreCount > 0)
        {
            // While skipping, closing tags still have to unwind any group or segment that was
            // pushed before the error, so the stack matches the input again.
            if (type.equals("E") || type.equals("R"))
            {
                switch (se._type)
                {
                    case 4:
                        // Close the elem above the sub elems
                        endAndPop();

                        // Move to the next character since this is a
                        // real elem, not a subelem
                        if (type.equals("E"))
                        {
                            _currentIndex++;
                        }
                        break;

                    default:
                        break;
                }
            }
            else if (type.equals("S"))
            {
                switch (se._type)
                {
                    case 2:
                        // Close the segment
                        segStackElem = endAndPop();
                        maybeBumpSegmentIndex(segStackElem);
                        break;

                    case 4:
                        // There are two levels - the elem and the segment
                        endAndPop();
                        segStackElem = endAndPop();
                        maybeBumpSegmentIndex(segStackElem);
                        break;

                    default:
                        break;
                }
            }

            // Each end tag cancels one level of skipping; at zero, processing resumes with the
            // next element.
            _ignoreCount--;
            if (_log.isDebugEnabled())
            {
                _log.debug("Ignoring endElement: " + localname);
            }
            return;
        }

        if (_log.isDebugEnabled())
        {
            _log.debug("End level " + _level);
        }

        _level--;

        // Every sub element after the first in a group moves later element numbers by one.
        if (se._type == 5 && se._index != 0)
        {
            _subElemAdjustCount++;
            if (_log.isDebugEnabled())
            {
                _log.debug("Adjusting subelem count to: "
                            + _subElemAdjustCount);
            }
        }

        // Type "U" closes one level and moves to the next child.
        if (type.equals("U"))
        {
            endAndPop();
            _currentIndex++;
        }
        else if (type.equals("E") || type.equals("R"))
        {
            switch (se._type)
            {
                case 4:
                    break;

                case 5:
                    // There is a single level, the ELEM above the sub elems
                    endAndPop();
                    break;

                // Ending an element that was never pushed, for example after a skipped group,
                // leaves the stack as it is.
                default:
                    return;
            }

            endAndPop();

            // Move to the next character since this is a
            // real elem, not a subelem
            if (type.equals("E"))
            {
                _currentIndex++;
            }
        }
        else if (type.equals("S"))
        {
            switch (se._type)
            {
                case 2:
                    break;

                case 5:
                    // There are two levels - the sub elem and the elem
                    endAndPop();
                    // fall through
                case 4:
                    endAndPop();
                    break;

                default:
                    // This shouldn't happen, but if it does, not fatal
                    return;
            }

            // Pops only the sections that startElementSegment pushed: section start segments were
            // never pushed, while end segments were.
            boolean needPop = (_results.getCurrentSection() != null);

            // Check for the special cases of these, they don't
            // push or pop, just update the current sender/receiver
            // in the current section
            if (needPop && _sectionSegmentsStart != null)
            {
                for (int i = 0; i < _sectionSegmentsStart.length; i++)
                {
                    if (_currentSegmentName.equals(_sectionSegmentsStart[i]))
                    {
                        // Section change, but do NOT change the current level or
                        // reference to currentSection due to this
                        needPop = false;
                        break;
                    }
                }

            }

            if (needPop)
            {
                _results.popSection();
            }

            segStackElem = endAndPop();

            // Make up for the skipped current index when the loop is
            // encountered
            maybeBumpSegmentIndex(segStackElem);
        }
    }

    protected void maybeBumpSegmentIndex(StackElem segStackElem)
    {
        // If our singular segment was the first segment in a loop that can
        // repeat, we need to bump the segment index again so we do not attempt
        // to iterate this.
        if (segStackElem._elem.getOccurMaxTimes() == 1)
        {
            StackElem currentStackElem = peekStack();
            List children = currentStackElem._elem.getReadOnlyChildren();
            int size = children.size();
            if (size == 0)
            {
                // Can't possibly have been the first child of a loop if there
                // is no loop.
                return;
            }

            // If we are in a loop that's beginning, then we must not have
            // skipped anything
            if (currentStackElem._type == 3
                        && children.get(0) == segStackElem._elem)
            {
                return;
            }

            // When the index is already on the last child the bump is skipped; the search then
            // ends and the pop logic takes over.
            if ((size - 1) != _currentIndex)
            {

                _currentIndex++;

            }
        }
    }

    /**
     * Check the .HL loop stuff
     */
    protected boolean checkHlLoop(RuntimeElemNode currentElem,
                                  String localname,
                                  boolean checkParentIsParent)
                throws SAXException
    {
        // Every segment other than HL passes, so the HL parent check never blocks other segments.
        if (!localname.equals("HL"))
        {
            // We only care for "HL"
            return true;
        }

        if (currentElem.getName().equals("Loop-HL"))
        {
            // This is an HL that will iterate an HL Loop, see how we match up

            // PERFF - figure out what we actually want here
            StackElem seLoop = getStackElemOfType(3);
            if (seLoop != null)
            {
                if (seLoop._elem.getName().equals("Loop-HL"))
                {
                    int hlParent = 0;
                    String hlParentStr;
                    try
                    {
                        hlParentStr = _syntaxParser.getElemAt(1);
                    }
                    catch (IOException e)
                    {
                        throw new SAXException(e);
                    }

                    // An empty HL parent field is taken as parent zero, which is the value a
                    // top-level HL is compared against.
                    if (hlParentStr.length() > 0)
                    {
                        hlParent = Integer.parseInt(hlParentStr);
                    }

                    // When the enclosing loop repeats, the new HL must have the same parent as the
                    // current one; when entering a nested loop, the new HL's parent must be the
                    // enclosing HL's sequence number.
                    if (checkParentIsParent)
                    {
                        // Check the parent is the parent
                        if (seLoop._hlParent != hlParent)
                        {
                            if (_log.isDebugEnabled())
                            {
                                _log.debug("checkHlLoop: NO MATCH different HL level (this parent): "
                                            + hlParent);
                            }
                            return false;
                        }
                    }
                    else
                    {
                        // Here we check to see if the enclosing .HL is the
                        // parent
                        if (seLoop._hlSequence != hlParent)
                        {
                            if (_log.isDebugEnabled())
                            {
                                _log.debug("checkHlLoop: NO MATCH enclosing HL not parent: "
                                            + hlParent);
                            }
                            return false;
                        }

                    }
                }
            }
        }

        return true;
    }

    /**
     * Check to see if the value of the matched elem matches qualifier value.<br>
     * If the element is not qualified, then the match is allowed.<br>
     * If the element's qualifier is not set, then the match always occurs.
     * 
     * @throws SAXException
     */
    protected boolean matchQualifiedSegment(RuntimeElemNode currentElem)
                throws SAXException
    {

        if (_ioRuntime == null)
        {
            // If there is no map runtime there is nothing to check against
            return true;
        }

        MapOrStructRuntimeInternal mapRuntime = _ioRuntime.getMapRuntime();

        // If we don't have a qualifier node, then we are done
        int qualIndex = getQualifiedElemIndex(currentElem);

        if (qualIndex == -1)
        {
            // Not a qualified segment, no checking
            return true;
        }

        if (_log.isDebugEnabled())
        {
            _log.debug("Matching qualified: " + currentElem + " checking");
        }

        // We have a qualified element (one with a rule to check the
        // valid matches to see if we should descend into the segment
        // or not)
        RuntimeElemNode lookElem = currentElem;
        int codeInd = 0;
        String firstElemValue = null;

        // We iterate down the EDI model, looking at the _syntaxParser to
        // "fill in the
        // empty spaces" as we descend
        while (firstElemValue == null
                    && lookElem != null)
        {
            // Only sub elements need their sibling group searched for the qualifier; for other
            // types the walk goes down through the first child until a sub element or a leaf.
            if (lookElem.getEdiElemType() == ElemNode.EDI_ELEM_ELEM)
            {
                // We have a sub elem, this is tricky
                RuntimeElemNode lookElemParent = (RuntimeElemNode) lookElem.getParentBaseNode();

                // Look for the qualifier in the various subelems in this group
                int len = lookElemParent.getChildCount();
                for (int i = 0; i < len; i++)
                {
                    lookElem = (RuntimeElemNode) lookElemParent.getChildAt(i);
                    codeInd = mapRuntime.getRememberedNodeIndex(6,
                                                                lookElem);
                    if (codeInd >= 0)
                    {
                        // We found a subelem that has the qualifier in it

                        // Now we have to get the _data_ from the parsed file
                        // for the
                        // current elem (which must be a sub elem)

                        try
                        {
                            // index should be the position in the subelem group
                            firstElemValue = _syntaxParser.getElemAt(i);
                        }
                        catch (IOException e)
                        {
                            throw new SAXException(e);
                        }

                        // A qualified segment with no qualifier data cannot match any allowed
                        // value.
                        if (StringUtils.isEmpty(firstElemValue))
                        {
                            // No data so there is no match
                            return false;
                        }

                        break;
                    }

                }
                break;
            }

            lookElem = (RuntimeElemNode) lookElem.getChildAt(0);
            if (lookElem == null)
            {
                break;
            }
        }

        // Reaching a leaf with no qualifying sub element, or finding none in the group, allows the
        // match, in line with the rule that unqualified segments always match.
        if (lookElem == null
                    || codeInd == -1)
        {
            return true;
        }

        Integer codeInt = (Integer) mapRuntime.getRememberedNode(6,
                                                                 codeInd);
        if (codeInt == null)
        {
            return true;
        }

        int codeIndex = codeInt.intValue();
        if (codeIndex == -1)
        {
            return true;
        }

        Set valueSet = (Set) mapRuntime.getRememberedNode(0,
                                                          codeIndex);
        if (valueSet == null)
        {
            return true;
        }

        // The segment matches only when its qualifier value is among the values remembered for
        // this element.
        if (valueSet.contains(firstElemValue))
        {
            if (_log.isDebugEnabled())
            {
                _log.debug("Matching qualified: " + currentElem
                            + " MATCH value: " + firstElemValue);
            }
            return true;
        }
        else
        {
            return false;
        }

    }

    protected int getQualifiedElemIndex(RuntimeElemNode currentElem)
    {
        if (_ioRuntime == null) return -1;

        MapOrStructRuntimeInternal mapRuntime = _ioRuntime.getMapRuntime();
        return mapRuntime.getRememberedNodeIndex(4,
                                                 currentElem);
    }

    /**
     * Find the position of the top top entry of the stack (look down until you
     * find the first one that is not popped and the required visibility.
     */
    protected int getTos(boolean visibleOnly)
    {
        // Entries flagged as popped during a marked search are skipped, so they stay invisible to
        // lookups until a restore or clear.
        for (int i = _outputStack.size() - 1; i >= 0; i--)
        {
            StackElem stackElem = _outputStack.get(i);
            if (!stackElem._popped)
            {
                if (visibleOnly && !stackElem._visible)
                {
                    // Continue to look for an element that
                    // is visible
                    continue;
                }
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the StackElem of a type, or null if not found
     */
    protected StackElem getStackElemOfType(int type)
    {
        return getStackElemOfType(type, _outputStack.size() - 1);
    }

    /**
     * Returns the StackElem of a type below in the stack, or null if not found
     */
    protected StackElem getStackElemOfType(int type, int start)
    {
        // Searches from start downward and returns the nearest live entry of the type, so nested
        // loops find their innermost enclosing loop.
        for (int i = start; i >= 0; i--)
        {
            StackElem stackElem = _outputStack.get(i);
            if (!stackElem._popped)
            {
                if (stackElem._type == type)
                {
                    return stackElem;
                }
            }
        }

        return null;
    }

    /**
     * Returns null if stack empty
     */
    protected StackElem peekStack(boolean visibleOnly)
    {
        int tos = getTos(visibleOnly);
        if (tos >= 0)
        {
            return _outputStack.get(tos);
        }
        else
        {
            return null;
        }
    }

    /**
     * Get the first non-popped elem on the stack.
     */
    protected StackElem peekStack()
    {
        return peekStack(false);
    }

    /**
     * Get the first non-popped visible elem on the stack.
     */
    protected StackElem peekStackVisible()
    {
        return peekStack(VISIBLE_ONLY);
    }

    /**
     * Mark the current top of stack.
     */
    protected void markStack()
    {
        // Only one search can be in progress at a time; a second mark without a clear or restore
        // means the mark was leaked.
        if (_stackMarker != -1)
        {
            Util.impossible("markStack called twice");
        }

        _stackMarker = _currentIndex;
        if (_log.isDebugEnabled())
        {
            _log.debug("outstack mark stack: " + _stackMarker);
        }
    }

    /**
     * Restore any elems that were popped back to the mark.
     */
    protected void restoreStack() throws SAXException
    {
        if (_stackMarker == -1)
        {
            return;
        }

        for (int i = _outputStack.size() - 1; i >= 0; i--)
        {
            StackElem stackElem = _outputStack.get(i);
            if (stackElem._popped)
            {
                // Popped visible and invisible entries are both reopened; endAndPop only emitted
                // an end tag for visible, non-empty ones, so start tags are re-emitted only for
                // those, with empty attributes.
                if (stackElem._elem.isVisible() && !stackElem._empty)
                {
                    _contentHandler.startElement("urn:valtano:rep:edi",
                                                 stackElem._elem.getName(),
                                                 _runtime.getPrefixedName(_namespacePrefix,
                                                                          stackElem._elem.getName()),
                                                 XmlUtils.EMPTY_ATTR);
                }
            }
            stackElem._popped = false;

            if (_log.isDebugEnabled())
            {
                _log.debug("outstack RESTORE - unmark popped: " + stackElem);
            }
        }

        // The mark holds the _currentIndex saved by markStack, so restoring puts the search back
        // where it was before the failed segment lookup.
        _currentIndex = _stackMarker;
        _stackMarker = -1;
    }

    /**
     * Throw away stuff from the mark.
     */
    protected void clearMark() throws SAXException
    {
        // Only the contiguous run of popped entries at the top is removed; the loop stops at the
        // first live entry, because popping always happens from the top down.
        for (int i = _outputStack.size() - 1; i >= 0; i--)
        {
            StackElem stackElem = _outputStack.get(i);
            if (_log.isDebugEnabled())
            {
                _log.debug("outstack clearMark: " + stackElem);
            }
            if (stackElem._popped)
            {
                _outputStack.remove(i);
                if (_log.isDebugEnabled())
                {
                    _log.debug("outstack clearMark - popped removed: "
                                + stackElem);
                }
            }
            else
            {
                break;
            }
        }

        _stackMarker = -1;
    }

    protected Attributes getPossiblyQualifiedAttributes(RuntimeElemNode currentElem)
    {
        int qualifiedElemIndex = getQualifiedElemIndex(currentElem);

        if (qualifiedElemIndex != -1)
        {
            AttributesImpl attributes = new AttributesImpl();
            attributes.addAttribute("",
                                    "__osdtQualElemIndex",
                                    "__osdtQualElemIndex",
                                    "CDATA",
                                    Integer.toString(qualifiedElemIndex));
            return attributes;
        }
        else if (currentElem.getEdiElemType() == ElemNode.EDI_ELEM_LOOP_OPT_FIRST_SEG)
        {
            // Add the elem path to the tag so that elems of this kind
            // can be identified
            AttributesImpl attributes = new AttributesImpl();
            attributes.addAttribute("",
                                    "__osdtElemPath",
                                    "__osdtElemPath",
                                    "CDATA",
                                    currentElem.getIdentifyingPath());
            return attributes;

        }
        else
        {
            return XmlUtils.EMPTY_ATTR;
        }
    }

    /**
     * Starts and pushes a generic node - specify the level. Use _currentIndex
     * as the index of the new level, will be set to zero (index of the node
     * that was pushed)
     */
    protected void startAndPush(RuntimeElemNode currentElem,
                                int type,
                                boolean empty) throws SAXException
    {
        // An empty entry writes no start tag now; it is opened later, when a sub element in it is
        // first written.
        if (!empty)
        {
            if (type == 5)
            {
                StackElem stackElem = peekStack();
                if (stackElem._empty)
                {
                    // The group element was pushed as empty, so its start tag is written just
                    // before its first sub element and is left out if no sub element appears.
                    if (stackElem._visible)
                    {
                        _contentHandler.startElement("urn:valtano:rep:edi",
                                                     stackElem._elem.getName(),
                                                     _runtime.getPrefixedName(_namespacePrefix,
                                                                              stackElem._elem.getName()),
                                                     XmlUtils.EMPTY_ATTR);
                        stackElem._empty = false;
                    }
                }
            }

            if (currentElem.isVisible())
            {
                _contentHandler.startElement("urn:valtano:rep:edi",
                                             currentElem.getName(),
                                             _runtime.getPrefixedName(_namespacePrefix,
                                                                      currentElem.getName()),
                                             getPossiblyQualifiedAttributes(currentElem));
            }
        }

        StackElem stackElem = new StackElem(currentElem,
                                            _currentIndex,
                                            type,
                                            currentElem.isVisible(),
                                            empty);
        _outputStack.add(stackElem);

        // Any segment that is not an explicit loop start ends the chance of an explicit loop
        // repeat until the loop's end segment turns it back on in characters.
        if (type == 2)
        {
            StackElem seLoop = getStackElemOfType(3);
            if (seLoop != null)
            {
                // If this segment is not an explicit loop start,
                // the loop can no longer have an explicit loop repeat
                if (!_repNode.isExplicitLoopStart(currentElem.getName()))
                {
                    seLoop._explicitLoopCanRepeat = false;
                }
            }
        }

        if (_log.isDebugEnabled())
        {
            _log.debug("outstack push:  " + stackElem);
        }
        // The new level's children are searched from position zero; the parent position saved in
        // the StackElem comes back on pop.
        _currentIndex = 0;
    }

    /**
     * Ends and pops the top of the stack.
     */
    protected StackElem endAndPop() throws SAXException
    {
        StackElem stackElem = peekStack();

        // Restores the index the parent level had when this entry was pushed, so popping resumes
        // the search just after the popped element; callers that need to move past it bump
        // _currentIndex themselves.
        _currentIndex = stackElem._index;

        if (stackElem._elem.isVisible())
        {
            if (!stackElem._empty)
            {
                _contentHandler.endElement("urn:valtano:rep:edi",
                                           stackElem._elem.getName(),
                                           _runtime.getPrefixedName(_namespacePrefix,
                                                                    stackElem._elem.getName()));
            }
        }

        if (_stackMarker == -1)
        {
            if (_log.isDebugEnabled())
            {
                _log.debug("outstack (no mark) popped: " + stackElem);
            }
            // With no mark set the entry leaves the stack at once, since no search can roll it
            // back.
            _outputStack.remove(stackElem);
        }
        else
        {
            // While a mark is set, the entry is only flagged, not removed, so restoreStack can
            // reopen it if the segment is not found; clearMark later drops the flagged entries
            // from the top.
            stackElem._popped = true;
            if (_log.isDebugEnabled())
            {
                _log.debug("outstack (marked) mark popped: " + stackElem);
            }
        }

        return stackElem;
    }

    /**
     * This may be the data fields, or interleaved whitespace.
     */
    @Override
    public void characters(char[] ch, int start, int len)
                throws SAXException
    {
        if (_ignoreCount > 0)
        {
            return;
        }

        StackElem se = peekStack();

        // At this junction we process the values if we need
        // to parse them in a special way - we then write out the special concocted XML so the
        // basic XML parser can format them into the external model
        // The complicated matter occurs when the control information
        // indicates the EDIFACT style "CCYYMMDD" (century year month day)
        // sometimes used as 3070 or 8023 ("CCYYMM") in EDIFACT or date
        // D6 in X12, e.g. "2002" is the year 2002, "200203" is March 2002
        // "20020310" is March 10 2002. In addition the only way to determine the
        // format is to look outside the transaction!

        // X12
        if (_syntaxParser._ediType == EdiRepNode.EDI_X12)
        {
            String elemRef = se._elem.getEdiElemRef();

            // An X12 1250 element gives the format for the 1251 date that follows, so its raw text
            // is kept for processX12DateTime.
            if (se._elem.getGroupType() == 0
                        && elemRef != null
                        && elemRef.equals("1250"))
            {
                // Save for date processing, we will do this later
                _date1250Qual = new String(ch,
                                           start,
                                           len);
            }

            if (se._elem.getGroupType() == 1)
            {
                if (elemRef != null && elemRef.equals("1251"))
                {
                    processX12DateTime(se._elem,
                                       ch,
                                       start,
                                       len);
                }
                else
                {
                    processParts(se._elem,
                                 ch,
                                 start,
                                 len);
                }
                return;
            }
        }

        StackElem seLoop = getStackElemOfType(3);
        if (seLoop != null)
        {
            if (seLoop._hasExplicitLoopSegments)
            {
                // The first text in an explicit loop is taken as its control number; the matching
                // end segment must repeat it.
                if (seLoop._explicitLoopControlNumber == null)
                {
                    seLoop._explicitLoopControlNumber = new String(ch,
                                                                   start,
                                                                   len);
                    // Don't check it, we haven't found the end yet
                }
                else
                {
                    StackElem seSegment = getStackElemOfType(2);

                    // The end segment's value is checked against the start control number, and any
                    // mismatch is reported; either way the loop can then repeat and the saved
                    // number is cleared.
                    if (_repNode.isExplicitLoopEnd(seSegment._elem.getName()))
                    {
                        // We have the end segment of the explicit loop, note
                        // that the loop can be repeated now that we have
                        // encountered the end
                        seLoop._explicitLoopCanRepeat = true;

                        // Check the starting and ending numbers
                        if (seLoop._explicitLoopControlNumber == null
                            || !seLoop._explicitLoopControlNumber.equals(new String(ch,
                                                                                    start,
                                                                                    len)))
                        {
                            StatusItemImpl re = _results.addItem(IStatus.ERROR,
                                                                 609);
                            re.addNode(se._elem);
                            re.addDescription(Messages.EdiDataReader_ControlStart,
                                              seLoop._explicitLoopControlNumber);
                            re.addDescription(Messages.EdiDataReader_ControlEnd,
                                              new String(ch,
                                                         start,
                                                         len));
                            re.setLocator(_locator);
                        }
                        seLoop._explicitLoopControlNumber = null;
                    }
                }
            }

            // Saves the HL stuff if necessary
            if (_syntaxParser._ediType == EdiRepNode.EDI_X12)
            {
                // The HL sequence and parent numbers are stored on the innermost loop for
                // checkHlLoop; Integer.parseInt throws on an empty or non-numeric value.
                if (se._elem.getName().equals("HL01"))
                {
                    seLoop._hlSequence = Integer.parseInt(new String(ch,
                                                                     start,
                                                                     len));
                }
                else if (se._elem.getName().equals("HL02"))
                {
                    seLoop._hlParent = Integer.parseInt(new String(ch,
                                                                   start,
                                                                   len));
                }
                else if (se._elem.getName().equals("HL03"))
                {
                    seLoop._hlQualifier = new String(ch,
                                                     start,
                                                     len);
                }
            }
        }

        if (_syntaxParser._ediType == EdiRepNode.EDI_X12)
        {
            // Check for the stuff for the section information
            SectionInternal s = _results.getCurrentSection();

            // Only major sections are updated
            if (s != null && s instanceof MajorSectionInternal)
            {
                MajorSectionInternal section = (MajorSectionInternal) s;

                String sequenceId = se._elem.getSequenceId();

                if (_repNode.isInterchangeStartSegment(_currentSegmentName))
                {
                    if (sequenceId.equals("05"))
                    {
                        section.setSenderQualifier(StringUtils.trim(new String(ch,
                                                                               start,
                                                                               len)));
                    }
                    else if (sequenceId.equals("06"))
                    {
                        section.setSender(StringUtils.trim(new String(ch,
                                                                      start,
                                                                      len)));
                    }
                    else if (sequenceId.equals("07"))
                    {
                        section.setReceiverQualifier(StringUtils.trim(new String(ch,
                                                                                 start,
                                                                                 len)));
                    }
                    else if (sequenceId.equals("08"))
                    {
                        section.setReceiver(StringUtils.trim(new String(ch,
                                                                        start,
                                                                        len)));
                    }
                    else if (sequenceId.equals("13"))
                    {
                        section.setControlNumber(StringUtils.trim(new String(ch,
                                                                             start,
                                                                             len)));
                    }
                }
                else if (_currentSegmentName.equals("GS"))
                {
                    if (sequenceId.equals("01"))
                    {
                        section.addAdditionalIdentifier(StringUtils.trim(new String(ch,
                                                                                    start,
                                                                                    len)));
                    }
                    else if (sequenceId.equals("02"))
                    {
                        section.setSender(StringUtils.trim(new String(ch,
                                                                      start,
                                                                      len)));
                    }
                    else if (sequenceId.equals("03"))
                    {
                        section.setReceiver(StringUtils.trim(new String(ch,
                                                                        start,
                                                                        len)));
                    }
                    else if (sequenceId.equals("06"))
                    {
                        section.setControlNumber(StringUtils.trim(new String(ch,
                                                                             start,
                                                                             len)));
                    }
                }
                else if (_currentSegmentName.equals("ST"))
                {
                    if (sequenceId.equals("01"))
                    {
                        section.addAdditionalIdentifier(StringUtils.trim(new String(ch,
                                                                                    start,
                                                                                    len)));
                    }
                    else if (sequenceId.equals("02"))
                    {
                        section.setControlNumber(StringUtils.trim(new String(ch,
                                                                             start,
                                                                             len)));
                    }
                }

            }
        }

        // We have various types of elements -
        // we have to process DATE differently
        int type = se._elem.getDataType();

        // Values that are not dates are passed through unchanged; dates are rewritten by the
        // converter.
        if (!Types.isCategory(103,
                              type))
        {
            _contentHandler.characters(ch,
                                       start,
                                       len);
            return;
        }

        // It's one of the types of data we have to process specially
        String qual = null;

        // EDIFACT
        if (_syntaxParser._ediType == EdiRepNode.EDI_EDIFACT)
        {
            // For EDIFACT the date qualifier is read ahead from the syntax parser as element 3.
            qual = _syntaxParser.readNextElement(3);
        }

        convertAndWriteDate(se._elem,
                            ch,
                            start,
                            len,
                            qual,
                            true);
    }

    protected void processParts(RuntimeElemNode elemNode,
                                char[] ch,
                                int start,
                                int len)
                throws SAXException
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("processParts: " + elemNode);
        }

        // Go through the children, sending the string appropriately
        int childCount = elemNode.getReadOnlyChildCount();
        for (int i = 0; i < childCount; i++)
        {
            RuntimeElemNode childElem = (RuntimeElemNode) elemNode.getReadOnlyChildAt(i);
            int maxSize = childElem.getMaxSize();
            // Part sizes fall back from the child's max size to the parent's, and then to all
            // remaining text.
            if (maxSize == -1)
            {
                maxSize = elemNode.getMaxSize();
            }
            if (maxSize == -1)
            {
                maxSize = len;
            }

            // Length of string remaining is passed, maxsize the max of the data
            // item
            int amountToSend;

            if (maxSize >= len)
            {
                amountToSend = len;
            }
            else
            {
                amountToSend = maxSize;
            }

            // Start the part
            _contentHandler.startElement("urn:valtano:rep:edi",
                                         childElem.getName(),
                                         _runtime.getPrefixedName(_namespacePrefix,
                                                                  childElem.getName()),
                                         XmlUtils.EMPTY_ATTR);

            _contentHandler.characters(ch,
                                       start,
                                       amountToSend);

            _contentHandler.endElement("urn:valtano:rep:edi",
                                       childElem.getName(),
                                       _runtime.getPrefixedName(_namespacePrefix,
                                                                childElem.getName()));

            // Text is split across parts in order; for example 10 characters with part sizes 4 and
            // 6 give parts of "4" and "6" characters, and any leftover after the last part is
            // dropped.
            start += amountToSend;
            len -= amountToSend;
            if (len == 0)
            {
                break;
            }

        }
    }

    protected void convertAndWriteDate(RuntimeElemNode elemNode,
                                       char[] ch,
                                       int start,
                                       int len,
                                       String qual,
                                       boolean startDate)
                throws SAXException
    {
        _ediConverterContext._chars = ch;
        _ediConverterContext._start = start;
        _ediConverterContext._length = len;
        _ediConverterContext._elemNode = elemNode;
        _ediConverterContext._ediType = _syntaxParser._ediType;
        _ediConverterContext._qualifier = qual;
        _ediConverterContext._startDate = startDate;
        int outlen = _ediConverter.convert(_ediConverterContext);

        // The converted date is in the date converter's output buffer
        // Send it along
        if (outlen > 0)
        {
            _contentHandler.characters(_dfConverter.getOutputBuffer(),
                                       0,
                                       outlen);
        }
    }

    /**
     * Deal with the X12 DateTime element (which is a mess)
     */
    protected void processX12DateTime(RuntimeElemNode elemNode,
                                      char[] ch,
                                      int start,
                                      int len)
                throws SAXException
    {
        // Date [elem]
        // EndDate [elem] - (optional)
        // String [elem]
        if (_log.isDebugEnabled())
        {
            _log.debug("processX12DateTime: " + elemNode);
        }
        RuntimeElemNode childElem;

        // hyphen is the absolute position in ch
        int hyphen = -1;
        // Only the last hyphen is kept, so a value with several hyphens splits at the last one.
        for (int count = 0,
                    i = start; count < len; count++, i++)
            if (ch[i] == '-')
            {
                hyphen = i;
            }

        // If this date does not have a hyphen, then it is a single date

        childElem = (RuntimeElemNode) elemNode.getReadOnlyChildAt(0);
        _contentHandler.startElement("urn:valtano:rep:edi",
                                     "Date",
                                     _runtime.getPrefixedName(_namespacePrefix,
                                                              "Date"),
                                     XmlUtils.EMPTY_ATTR);

        if (hyphen == -1)
        {
            convertAndWriteDate(childElem,
                                ch,
                                start,
                                len,
                                _date1250Qual,
                                true);
        }
        else
        {
            // Start date is the text before the hyphen; for example "20020301-20020310" starts at
            // 0 with length 8.
            convertAndWriteDate(childElem,
                                ch,
                                start,
                                hyphen - start,
                                _date1250Qual,
                                true);
        }

        _contentHandler.endElement("urn:valtano:rep:edi",
                                   "Date",
                                   _runtime.getPrefixedName(_namespacePrefix,
                                                            "Date"));

        if (hyphen != -1)
        {
            // Handle the end date
            childElem = (RuntimeElemNode) elemNode.getReadOnlyChildAt(1);
            _contentHandler.startElement("urn:valtano:rep:edi",
                                         "EndDate",
                                         _runtime.getPrefixedName(_namespacePrefix,
                                                                  "EndDate"),
                                         XmlUtils.EMPTY_ATTR);

            // End date is the text after the hyphen; with the same example, start 9 and length 17
            // - 1 - 8 = 8.
            convertAndWriteDate(childElem,
                                ch,
                                hyphen + 1,
                                len - 1 - (hyphen - start),
                                _date1250Qual,
                                false);

            _contentHandler.endElement("urn:valtano:rep:edi",
                                       "EndDate",
                                       _runtime.getPrefixedName(_namespacePrefix,
                                                                "EndDate"));

        }

        // String elem
        _contentHandler.startElement("urn:valtano:rep:edi",
                                     "String",
                                     _runtime.getPrefixedName(_namespacePrefix,
                                                              "String"),
                                     XmlUtils.EMPTY_ATTR);

        // The original text is always written as well, with or without a hyphen.
        _contentHandler.characters(ch,
                                   start,
                                   len);

        _contentHandler.endElement("urn:valtano:rep:edi",
                                   "String",
                                   _runtime.getPrefixedName(_namespacePrefix,
                                                            "String"));

    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length)
                throws SAXException
    {

    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException
    {

    }

    @Override
    public void skippedEntity(String name) throws SAXException
    {

    }

    @Override
    public void setDocumentLocator(Locator locator)
    {
        _locator = locator;
        _contentHandler.setDocumentLocator(locator);
    }

    @Override
    public void processingInstruction(String target, String data)
                throws SAXException
    {

    }

    @Override
    public void startPrefixMapping(String prefix, String uri)
                throws SAXException
    {

    }

}
