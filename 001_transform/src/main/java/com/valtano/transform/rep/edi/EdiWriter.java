package com.valtano.transform.rep.edi;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.DataFormatConverterDate;
import com.valtano.transform.Types;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.ElemLookupFilter;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOutputContentHandler;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeSupport;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.rep.EdiRepRuntimeImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.util.Serializer;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Stack;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;
import org.eclipse.core.runtime.IStatus;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class EdiWriter extends ElemLookupFilter implements Serializer
{
  private static final Log _log = LoggerSupport.makeLogger();

  private static final String CN_PATH_DEFAULT = "odtEdiControl.txt";

  /**
   * Stream to write the output.
   */
  private Writer _output;

  /**
   * Indicates the XML file was created by ODT, so it set up the delimiters as
   * expected.
   */
  protected boolean _autoGenerate;

  /**
   * Indicates that the writer ignores all data that consists only of whitespace.
   */
  private boolean _ignoreWhitespace;

  protected char _releaseChar;
  protected char _deferredChar;
  protected char _segmentDelim;
  protected char _elemDelim;
  protected char _subElemDelim;
  protected char _repetitionDelim;
  protected long _interchangeControl;
  protected long _groupControl;
  protected long _transactionControl;
  protected int _groupCount;
  protected int _transactionCount;
  protected int _segmentCount;

  // Any of these may or may not be there
  protected static final int IN_INTERCHANGE_START = 1;
  protected static final int IN_INTERCHANGE_END = 2;
  protected static final int IN_GROUP_START = 3;
  protected static final int IN_GROUP_END = 4;
  protected static final int IN_TRANSACTION_START = 5;
  protected static final int IN_TRANSACTION_END = 6;

  static class StackElem
  {
    int _type;
    int _childExpectedSequence;

    @Override
    public String toString()
    {
      return _type + " expected seq: " + _childExpectedSequence;
    }
  }

  static class HlStackElem
  {
    int _hlSequence;
    int _hlParent;

    @Override
    public String toString()
    {
      return "Seq: " + _hlSequence + " parent: " + _hlParent;
    }
  }

  protected boolean _ediX12;
  protected int _currentHlSequence;
  protected HlStackElem _currentHlStackElem;
  protected boolean _maybeEndHl;
  protected int _inSpecialSegment;
  protected boolean _dataWritten;
  protected int _currentSequence;
  protected boolean _segmentNewline;
  protected EdiRepRuntimeImpl _repNode;

  protected IoRuntime _ioRuntime;

  protected ExecutionStatusInternal _results;
  protected DataFormatConverterDate _dfConverter;
  protected EdiConverter _ediConverter;
  protected EdiConverter.Context _ediConverterContext;

  protected Stack<StackElem> _ediWriterStack;
  protected Stack<HlStackElem> _ediWriterHlStack;

  protected String _previousElem;

  protected boolean _waitingForEdifactQual;
  protected char[] _edifactDateValue = new char[100];
  protected int _edifactDateValueLen;
  protected RuntimeElemNode _edifactDateElem;

  // Only used when processing an X12 Date/Time element
  protected String _x12DateTimeQual;
  protected String _x12DateTimeDate;
  protected RuntimeElemNode _x12DateTimeDateElem;
  protected String _x12DateTimeEndDate;
  protected RuntimeElemNode _x12DateTimeEndDateElem;
  protected String _x12DateTimeString;
  protected RuntimeElemNode _x12DateTimeStringElem;
  protected boolean _x12InDateTimePeriodSequence;
  // When nested levels are delimited by WhiteSpace,
  // this handles which node to ignore the
  // character data since it is the nested delimiters
  // and not a real element
  protected int _ignorePartCount;

  public EdiWriter(ExecutionStatusInternal results, EdiRepRuntimeImpl repNode,
    IoRuntime runtime, MapExecutionContextInternal ec, Writer writer,
    RuntimeElemNode rootElem)
  {
    super(rootElem, ec, false);
    // Under test, showing the element means keeping the original format, so values are not
    // generated.
    if (ec.getTestContext() != null)
    {
      // The node will be available, and we need to know whether to format it as
      // it was orignially, or format with ODT conventions
      _autoGenerate = !ec.getTestContext().isShowElem();
    }
    else
    {
      _autoGenerate = true;
    }
    _results = ec.getExecutionStatusInternal();
    _repNode = repNode;
    _ediX12 = _repNode.getEdiType() == EdiRepNode.EDI_X12;
    _ioRuntime = runtime;
    _ediWriterStack = new Stack<EdiWriter.StackElem>();
    _ediWriterHlStack = new Stack<>();

    if (writer != null)
    {
      setOutputCharStream(writer);
    }
    _ignoreWhitespace = false;
    _dfConverter = ec.getDataFormatConverterDate();
    _ediConverter = new EdiConverter(false, _dfConverter, _results);
    _ediConverterContext = new EdiConverter.Context();
    _segmentDelim = EdiSyntaxParser.checkDelim(results, _repNode.getSegmentDelim(),
      "Segment", null);
    _elemDelim = EdiSyntaxParser.checkDelim(results, _repNode.getElemDelim(),
      "Element", null);
    _subElemDelim = EdiSyntaxParser.checkDelim(results, _repNode.getSubElemDelim(),
      "Sub Element", null);
    _repetitionDelim = EdiSyntaxParser.checkDelim(results,
      _repNode.getRepetitionDelim(), "Repetition", null);
    _releaseChar = EdiSyntaxParser.checkDelim(results, _repNode.getReleaseChar(),
      "Release Char", null);
  }

  public static String getControlPath()
  {
    return Util.substituteProperties("${user.home}" + File.separator
      + CN_PATH_DEFAULT);
  }

  /**
   * Return and increment the interchange control, for generating it.
   */
  public long getInterchangeControl()
  {
    return RuntimeSupport.getFileSequenceNumber(getControlPath());
  }

  public boolean isSegmentNewline()
  {
    return _segmentNewline;
  }

  public void setSegmentNewline(boolean segmentNewline)
  {
    _segmentNewline = segmentNewline;
  }

  private boolean isDelim(char c)
  {
    if ((c == _segmentDelim) || (c == _elemDelim) || (c == _subElemDelim))
      return true;
    return false;
  }

  @Override
  public void endDocument() throws SAXException
  {
    super.endDocument();
    try
    {
      // Closing here means the output cannot be used after the document ends, including a writer
      // the caller supplied.
      if (_output != null)
        _output.close();
    }
    catch (IOException e)
    {
      throw new SAXException(e);
    }
  }

  @Override
  public void startElement(String uri, String localName, String qName,
    Attributes atts) throws SAXException
  {
    if (_ignoreCount > 0)
    {
      return;
    }

    if (MapOutputContentHandler.isShowRoot(_stack, localName))
    {
      return;
    }

    super.startElement(uri, localName, qName, atts);

    RuntimeElemNode elemNode = getCurrentElem();
    if (elemNode == null)
    {
      Util.impossible("Elem node not found: " + localName);
    }

    // If this element corresponds to the parts of time node,
    // ignore it.
    if (elemNode.getEdiElemType() == ElemNode.EDI_ELEM_PART)
    {
      _ignorePartCount++;
      return;
    }

    // When a record is not present, the Ignore=true is set
    // so we don't get here
    boolean isRepeating = false;
    // A delimiter is held back until the next start shows whether another element follows, so no
    // trailing delimiters are written for absent optional elements at the end of a segment.
    if (_deferredChar != 0)
    {
      // Check for repetition - the current start is the same as the
      // one that was previously written, this is how we do
      // repetition
      if (StringUtils.equals(localName, _previousElem)
        && _deferredChar == _elemDelim)
      {
        _deferredChar = _repetitionDelim;
        isRepeating = true;
      }
      write(_deferredChar);
      _deferredChar = 0;
    }
    _previousElem = localName;

    // Elements inside a date time period sequence are buffered in characters and written together
    // when the sequence ends, so no stack entries are pushed for them.
    if (_x12InDateTimePeriodSequence)
    {
      return;
    }

    int thisType = 0;
    EdiWriter.StackElem se = null;
    _currentSequence = 0;

    // See if we are starting a new segment or if we are in the middle of
    // one, i.e. if we are starting an element, not a sub element in
    // a composite
    if (_ediWriterStack.size() != 0)
    {
      se = _ediWriterStack.peek();
      // We check to see if there are missing elements or sub elements
      char currentDelim = 0;

      String sequenceId = elemNode.getSequenceId();
      // An element with no sequence id cannot be placed among the delimiters; it is reported and
      // skipped, and nothing is pushed for it.
      if (sequenceId == null)
      {
        StatusItemImpl re = _results.addItem(IStatus.WARNING, 608);
        re.addNode(elemNode);
        return;
      }
      switch (se._type)
      {
        case 2:

          thisType = 4;
          _currentSequence = _repNode.getElemSequence(sequenceId);
          currentDelim = _elemDelim;
          if (_ediX12)
          {
            if (elemNode.getGroupType() == 1)
            {
              // Sequence marks the start of a repeating Date range like
              // this
              // <Date-TIME-Period>
              // <Qual1251>RD8</Qual1251>
              // <Date>20051106</Date>
              // <EndDate>20051120</EndDate>
              // </Date-TIME-Period>
              // Note that we ignore the time, if it was entered
              String elemRef = elemNode.getEdiElemRef();
              if ((elemRef != null) && elemRef.equals("1251"))
              {
                _x12InDateTimePeriodSequence = true;
                _x12DateTimeDate = null;
                _x12DateTimeEndDate = null;
                _x12DateTimeString = null;
              }
            }
          }
          break;
        case 4:
          thisType = 5;
          _currentSequence = _repNode.getSubElemSequence(sequenceId);
          currentDelim = _subElemDelim;
          if (_ediX12)
          {
            if (elemNode.getGroupType() == 1)
            {
              String elemRef = elemNode.getEdiElemRef();
              if ((elemRef != null) && elemRef.equals("1251"))
              {
                _x12InDateTimePeriodSequence = true;
                _x12DateTimeDate = null;
                _x12DateTimeEndDate = null;
                _x12DateTimeString = null;
              }
            }
          }
          break;
        default:
          Util.impossible("Unexpected type: " + se._type);
      }
      if (_log.isDebugEnabled())
      {
        _log.debug("Actual seq: " + _currentSequence + " Expected seq: "
          + se._childExpectedSequence);
      }

      // Write delimiters for any that are skipped
      while (_currentSequence > se._childExpectedSequence)
      {
        if (_log.isDebugEnabled())
        {
          _log.debug("Writing delim for skipped elem/subelem: "
            + Character.toString(currentDelim));
        }
        // If it is HL03, then this is a Client 834 and we need
        // to create the parent field
        if ((_currentHlStackElem != null) && localName.equals("HL03")
          && (se._childExpectedSequence == 2) && (_currentHlStackElem._hlParent > 0))
        {
          write(Integer.toString(_currentHlStackElem._hlParent));
        }
        write(currentDelim);
        se._childExpectedSequence++;
      }
      // For repeating elements, don't increment
      if (!isRepeating)
      {
        se._childExpectedSequence++;
      }
    }
    // It's a segment if it is in the repNode format
    else if (_repNode.isSegment(localName))
    {
      thisType = 2;
      // Write the segment name
      write(localName);
      // We wait to write this until we see if there are any elemements
      _deferredChar = _elemDelim;

      // Calulate the counts for the segments
      calculateCounts(localName);
    }

    if (thisType != 0)
    {
      // If we got a sub element, then we have to count it
      se = new EdiWriter.StackElem();
      se._type = thisType;
      se._childExpectedSequence = 1;
      _ediWriterStack.push(se);
      if (_log.isDebugEnabled())
      {
        _log.debug("Push: " + se + " Name: " + localName);
      }
    }

    // HL sequence numbers are only generated when the output follows the generated delimiter
    // conventions and is X12; otherwise the values in the data are written as they are.
    if (_autoGenerate && _ediX12)
    {
      // The start of a loop, so handle the HL sequence
      // presuming we are generating X12
      if (elemNode.getName().equals("Loop-HL"))
      {
        HlStackElem hlSe = new HlStackElem();
        if (_ediWriterHlStack.size() > 0)
        {
          HlStackElem lookHlSe = _ediWriterHlStack.peek();
          // A nested HL loop takes the sequence of the enclosing loop as its parent; a top level
          // loop keeps parent 0, and 0 is never written as a parent.
          hlSe._hlParent = lookHlSe._hlSequence;
        }

        // Push the parent
        hlSe._hlSequence = ++_currentHlSequence;
        _currentHlStackElem = hlSe;
        _ediWriterHlStack.push(hlSe);
        if (_log.isDebugEnabled())
        {
          _log.debug("Push: " + se + " Name: " + localName);
        }
      }
      else if (_maybeEndHl)
      {
        // This is for the case where there are no children of the HL loop,
        // we don't get to handle the hierarchy in the endElement because
        // we never get there - the HLO1 element gets filtered out due to
        // the resume node. So the endElement doesn't get called, then
        // we come here and we see we are at the start of the next loop,
        // and we have to reset the sequence. We only do this at the top level
        _maybeEndHl = false;
        _currentHlSequence = 0;
      }

    }

    // Cleared at every start so endElement can tell whether this element produced any characters
    // and needs generated values.
    _dataWritten = false;
  }

  protected void handleEnvelopeCounts() throws SAXException
  {
    // Generated control numbers and counts are written only when the data supplied no value for
    // the element.
    if (_autoGenerate && !_dataWritten)
    {
      switch (_inSpecialSegment)
      {
        case IN_INTERCHANGE_START:
          // The repetition and sub element delimiters are themselves data of the interchange start
          // segment, so they are written as the values of their elements.
          if (_currentSequence == _repNode.getRepetitionInterchangeElement())
          {
            if (_repetitionDelim > 0)
            {
              write(_repetitionDelim);
            }
          }
          if (_currentSequence == _repNode.getInterchangeStartControlElement())
          {
            write(_repNode.formatInterchangeControl(_interchangeControl));
          }
          if (_currentSequence == _repNode.getSubElemInterchangeElement())
          {
            write(_subElemDelim);
          }
          break;
        case IN_INTERCHANGE_END:
          if (_currentSequence == _repNode.getInterchangeCountElement())
          {
            // FIXME - should we make sure there is space for
            // the longest number?
            write(Integer.toString(_groupCount));
          }
          if (_currentSequence == _repNode.getInterchangeEndControlElement())
          {
            write(_repNode.formatInterchangeControl(_interchangeControl));
          }
          break;
        case IN_GROUP_START:
          if (_currentSequence == _repNode.getGroupStartControlElement())
          {
            write(Long.toString(_groupControl));
          }
          break;
        case IN_GROUP_END:
          if (_currentSequence == _repNode.getGroupCountElement())
          {
            write(Integer.toString(_transactionCount));
          }
          if (_currentSequence == _repNode.getGroupEndControlElement())
          {
            write(Long.toString(_groupControl));
          }
          break;
        case IN_TRANSACTION_START:
          if (_currentSequence == _repNode.getSetStartControlElement())
          {
            write(_repNode.formatSetControl(_transactionControl));
          }
          break;
        case IN_TRANSACTION_END:
          if (_currentSequence == _repNode.getSetCountElement())
          {
            write(Integer.toString(_segmentCount));
          }
          if (_currentSequence == _repNode.getSetEndControlElement())
          {
            write(_repNode.formatSetControl(_transactionControl));
          }
          break;
      }
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName)
    throws SAXException
  {
    if (MapOutputContentHandler.isShowRoot(_stack, localName))
    {
      return;
    }

    // No matter what, indicate we are out of parts of time node
    if (_ignorePartCount > 0)
      _ignorePartCount--;
    else if (_ignoreCount == 0)
    {
      if (_inSpecialSegment > 0)
      {
        RuntimeElemNode elemNode = getCurrentElem();
        if (isSpecialSegmentElem(elemNode))
        {
          EdiWriter.StackElem se = _ediWriterStack.peek();
          // Envelope values are filled only at element level, not for sub elements inside a
          // composite.
          if (se._type == 4)
          {
            // This may occur before it actually ends, because there may be more
            // elment/subelements.
            handleEnvelopeCounts();
          }
        }
      }

      // Also handle when there is no data written for the element,
      // this will generate blank in the client 834.
      // When we made the current parent node, the parent
      // was not written out, we finally do it here.
      if (_ediX12 && !_dataWritten)
      {
        if (_currentHlStackElem != null)
        {
          RuntimeElemNode elemNode = getCurrentElem();
          // We only do HLO1 and HLO2 because these are the deeply nested data
          // elements and the hierarchical structure is implied by
          // them.
          if (elemNode.getName().equals("HL01"))
          {
            write(Integer.toString(_currentHlStackElem._hlSequence));
          }
          else if (elemNode.getName().equals("HL02"))
          {
            if (_currentHlStackElem._hlParent > 0)
            {
              write(Integer.toString(_currentHlStackElem._hlParent));
            }
          }
        }
      }

      if (_x12InDateTimePeriodSequence)
      {
        // End of a repeating Date time range like this
        // <Date-TIME-Period>
        // <Qual1250>DTP Element</Qual1250>
        // <Qual1251>D8</Qual1251>
        // <Date>20051106</Date>
        // <EndDate>20051120</EndDate>
        // </Date-TIME-Period>
        RuntimeElemNode elemNode = getCurrentElem();
        // Only the end of the group element itself closes the period; ends of its Date, EndDate or
        // String children just pass through.
        if (elemNode.getGroupType() == 1)
        {
          _x12InDateTimePeriodSequence = false;
          // A plain string takes precedence over dates; otherwise the range is written as start
          // date, a dash, then end date, both formatted with the last seen 1250 qualifier.
          if (_x12DateTimeString != null)
          {
            write(_x12DateTimeString);
          }
          else
          {
            if (_x12DateTimeDate != null)
            {
              char[] dateChar = _x12DateTimeDate.toCharArray();
              convertAndWriteDate(dateChar, 0, dateChar.length, _x12DateTimeDateElem,
                _x12DateTimeQual);
            }
            if (_x12DateTimeEndDate != null)
            {
              write('-');
              char[] dateChar = _x12DateTimeEndDate.toCharArray();
              convertAndWriteDate(dateChar, 0, dateChar.length, _x12DateTimeEndDateElem,
                _x12DateTimeQual);
            }
          }
        }
        else
        {
          super.endElement(uri, localName, qName);
          return;
        }
      }

      // See if this was the end of a loop
      if (_autoGenerate && _ediX12)
      {
        if (_currentHlStackElem != null)
        {
          RuntimeElemNode elemNode = getCurrentElem();
          if (elemNode.getName().equals("Loop-HL"))
          {
            // Pop the HL from this level
            _currentHlStackElem = _ediWriterHlStack.pop();
            if (_ediWriterHlStack.size() == 0)
            {
              // We can't reset yet, because we need to see where we are
              _maybeEndHl = true;
            }
          }
        }
      }

      // We only process if we have pushed something and this is not the end
      // of a loop, loops we do not end here because we don't want to
      // put a segment delimeter
      if ((_ediWriterStack.size() != 0) && !_repNode.isLoop(localName))
      {
        EdiWriter.StackElem se = _ediWriterStack.pop();

        if (_log.isDebugEnabled())
        {
          _log.debug("Pop: " + se + " Name: " + localName);
        }

        // Any pending delimiter is dropped here, which is what suppresses the trailing delimiters
        // of a segment that ended after optional elements were left out.
        _deferredChar = 0;
        switch (se._type)
        {
          case 2:
            // Deferred characters not written, indicates end of segment,
            // since we wrote out the segment, now we write out the delim.
            // The deferred char removes us from fixing up the delimiters
            // for segments that have an otpional element present at the end.
            write(_segmentDelim);
            _inSpecialSegment = 0;
            // If we waited until the segment was over, we now write
            // the end of the line and reset the Segment Control that
            // is used in the algorithm to make sure all elements
            // are written as "childExpectedCount"
            if (_segmentNewline)
            {
              write('\n');
            }
            _previousElem = null;
            break;
          case 4:
            // Since we are now done with the parent, we have to check if there
            // are deferred sub elements so that we can fill in the blanks with
            // elements that are not present.
            _deferredChar = _elemDelim;
            break;
          case 5:
            // See if we are special edifact, otherwise we defer writing the
            // delimiter till later.
            if (!_waitingForEdifactQual)
              _deferredChar = _subElemDelim;
            break;
          default:
            Util.impossible("Unexpected type: " + se._type);
        }
      }
    }

    super.endElement(uri, localName, qName);
  }

  protected void calculateCounts(String segment)
  {
    // Cleared first so an ordinary segment never keeps the envelope state of the previous one;
    // only the six envelope segments set it again.
    _inSpecialSegment = 0;

    // Note: we have this logic on the write side for the case where we
    // just copy data (e.g. from the parser), instead of putting this
    // information into the map and generating from a writer map when
    // we know all the delimiters.
    if (_repNode.isInterchangeStartSegment(segment))
    {
      _interchangeControl = getInterchangeControl();
      _groupControl = 0;
      _groupCount = 0;
      _inSpecialSegment = IN_INTERCHANGE_START;
    }
    else if (_repNode.isGroupStartSegment(segment))
    {
      // FIXME - what about a group with more than 99 transactions
      // FIXME - what about counts for lower levels not at the
      // Per 1200 group level.
      _groupControl = (_interchangeControl * 100) + _groupCount;
      _transactionControl = 0;
      _transactionCount = 0;
      // Group control is derived from the interchange control, e.g. interchange 42 with 3 groups
      // already closed gives 4203; a fourth group would give 4203 again only if _groupCount failed
      // to advance, so GE must come before the next GS.
      _inSpecialSegment = IN_GROUP_START;
    }
    else if (_repNode.isSetStartSegment(segment))
    {
      _transactionControl++;
      // The set start segment counts itself, so the count starts at 1; the set end segment adds
      // itself below, e.g. ST, two body segments and SE give 4.
      _segmentCount = 1;
      _inSpecialSegment = IN_TRANSACTION_START;
    }
    else if (_repNode.isSetEndSegment(segment))
    {
      // The set end counts toward the segment total written into it, and it closes one transaction
      // for the group end count.
      _segmentCount++;
      _transactionCount++;
      _inSpecialSegment = IN_TRANSACTION_END;
    }
    else if (_repNode.isGroupEndSegment(segment))
    {
      // Counted here so the interchange end writes the number of groups; IN_GROUP_START then uses
      // this as the low two digits of the next group control.
      _groupCount++;
      _inSpecialSegment = IN_GROUP_END;
    }
    else if (_repNode.isInterchangeEndSegment(segment))
    {
      _inSpecialSegment = IN_INTERCHANGE_END;
    }
    else
    {
      _segmentCount++;
    }
  }

  protected void convertAndWriteDate(char[] ch, int start, int len,
    RuntimeElemNode elemNode, String qual) throws SAXException
  {
    // gather up all the stuff to convert
    _ediConverterContext._chars = ch;
    _ediConverterContext._start = start;
    _ediConverterContext._length = len;
    _ediConverterContext._elemNode = elemNode;
    _ediConverterContext._ediType = _repNode.getEdiType();
    _ediConverterContext._qualifier = qual;

    int outlen = _ediConverter.convert(_ediConverterContext);
    if (outlen > 0)
    {
      write(_dfConverter.getOutputBuffer(), 0, outlen);
    }
  }

  protected boolean isSpecialSegmentElem(RuntimeElemNode elemNode)
  {
    // The parent is cast without checking, so the element must have a parent that is a
    // RuntimeElemNode.
    RuntimeElemNode parentElem = (RuntimeElemNode) elemNode.getParentBaseNode();

    // The first subelement of the first element, this allows us to
    // key off the segment known to be unique
    if (parentElem.getEdiElemType() == ElemNode.EDI_ELEM_SEGMENT)
    {
      return true;
    }
    return false;
  }

  @Override
  public void characters(char[] ch, int start, int len)
    throws SAXException
  {
    try
    {
      // Special handling for Edifact strings
      if (_waitingForEdifactQual)
      {
        // The characters after a buffered Edifact date are taken as its qualifier, and the date is
        // written formatted by that qualifier, then the sub element delimiter, then the qualifier
        // itself.
        String qual = new String(ch, start, len);
        convertAndWriteDate(_edifactDateValue, 0, _edifactDateValueLen,
          _edifactDateElem, qual);
        write(_subElemDelim);
        write(qual);
        _waitingForEdifactQual = false;
        _dataWritten = true;
        return;
      }

      RuntimeElemNode elemNode = getCurrentElem();
      int type = elemNode.getDataType();

      if (_x12InDateTimePeriodSequence)
      {
        if (elemNode.getName().equals("Date"))
        {
          _x12DateTimeDate = new String(ch, start, len);
          _x12DateTimeDateElem = elemNode;
          return;
        }
        if (elemNode.getName().equals("EndDate"))
        {
          _x12DateTimeEndDate = new String(ch, start, len);
          _x12DateTimeEndDateElem = elemNode;
          return;
        }
        // For cases where the data only pretends to be X12, there won't
        // be any date or any data inside a qualifier, so we won't be
        // able to tell the difference between a string and a date.
        // So it is a string for them.
        if (elemNode.getName().equals("String"))
        {
          _x12DateTimeString = new String(ch, start, len);
          _x12DateTimeStringElem = elemNode;
        }
        return;
      }

      // Control numbers present in the data replace the counters, so later end segments repeat
      // them; a value that does not parse leaves the counter as it was.
      if (_inSpecialSegment > 0)
      {
        if (isSpecialSegmentElem(elemNode))
        {
          switch (_inSpecialSegment)
          {
            case IN_INTERCHANGE_START:
              if (_currentSequence == _repNode.getInterchangeStartControlElement())
              {
                try
                {
                  _interchangeControl = Long.parseLong(new String(ch, start, len));
                }
                catch (NumberFormatException e)
                {
                  // FIXME - handle error
                  // Just use what we have got
                }
              }
              break;
            case IN_GROUP_START:
              if (_currentSequence == _repNode.getGroupStartControlElement())
              {
                try
                {
                  _groupControl = Long.parseLong(new String(ch, start, len));
                }
                catch (NumberFormatException e)
                {
                  // FIXME - handle error
                  // Just use what we have got
                }
              }
              break;

            case IN_TRANSACTION_START:
              if (_currentSequence == _repNode.getSetStartControlElement())
              {
                try
                {
                  _transactionControl = Long.parseLong(new String(ch, start, len));
                }
                catch (NumberFormatException e)
                {
                  // FIXME - handle error
                  // Just use what we have got
                }
              }
              break;
          }
        }
      }

      // Only date category data is converted; everything else is written as it is, with release
      // character escaping.
      if (!Types.isCategory(103, type))
      {
        write(ch, start, len);
        _dataWritten = true;
        if (_ediX12)
        {
          String elemRef = elemNode.getEdiElemRef();
          if ((elemRef != null) && elemRef.equals("1250"))
          {
            // A 1250 value is kept as the format qualifier for later X12 dates.
            _x12DateTimeQual = new String(ch, start, len);
          }
        }

        // If this is the sub element delimiter of the interchange segment,
        // we note it for all future elements to use
        if (_inSpecialSegment == IN_INTERCHANGE_START
          && _currentSequence == _repNode.getSubElemInterchangeElement())
        {
          // The sub element delimiter given in the interchange header replaces the configured one
          // for all later output, so this must run before any composite is written.
          _subElemDelim = ch[start];
        }
        return;
      }

      // Determine the Edifact format string
      // Normally, this will be
      // D8 CCYYMMDD (Date)
      // D8 CCYYMM (Month)
      // TM HHMM (Time)
      switch (_repNode.getEdiType())
      {
        case EdiRepNode.EDI_EDIFACT:
          // NB: If a normal string or numeric is combined with a date,
          // then there can never be a format string with it.
          if (elemNode.getDataFormat() == ElemNode.DF_DEFAULT)
          {
            // It's new type string, so it may have a qualifer
            // Wait till we see if there is
            _waitingForEdifactQual = true;
            // The buffer holds 100 characters, so a longer Edifact date value does not fit.
            System.arraycopy(ch, start, _edifactDateValue, 0, len);
            _edifactDateValueLen = len;
            _edifactDateElem = elemNode;
          }
          else
          {
            // It's an old style date
            convertAndWriteDate(ch, start, len, elemNode, null);
            _dataWritten = true;
          }
          break;

        case EdiRepNode.EDI_X12:
          // If this is a date time element, then we look for a different field
          // for the actual DateTime format
          if (!_x12InDateTimePeriodSequence)
          {
            convertAndWriteDate(ch, start, len, elemNode, _x12DateTimeQual);
          }
          _dataWritten = true;
          break;

        default:
          // We know only Edifact and X12
          StatusItemInternal re = _results.addItem(IStatus.ERROR, 19);
          re.setText(Messages.EdiWriter_EdiType + _repNode.getEdiType());
          break;
      }
    }
    catch (NumberFormatException e)
    {
      // Failed to convert a number

      StatusItemInternal re = _results.addItem(IStatus.ERROR, 611);
      re.addNode(getCurrentElem());
      re.addDescription("Value", new String(ch, start, len));
    }
  }

  @Override
  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
  {
    if (!_ignoreWhitespace)
    {
      write(ch, start, length);
    }
  }

  private void write(String s) throws SAXException
  {
    try
    {
      _output.write(s);
    }
    catch (IOException e)
    {
      throw new SAXException(e);
    }
  }

  private void write(char ch) throws SAXException
  {
    try
    {
      _output.write(ch);
    }
    catch (IOException e)
    {
      throw new SAXException(e);
    }
  }

  private void write(char[] ch, int start, int length) throws SAXException
  {
    // With a release character set, every segment, element or sub element delimiter in the data is
    // preceded by it; the repetition delimiter is not escaped, and strings written through
    // write(String) are never escaped.
    if (_releaseChar != 0)
    {
      for (int i = start; i < start + length; i++)
      {
        // Escape any delimiter found in the data with the release character
        if (isDelim(ch[i]))
        {
          write(_releaseChar);
        }
        write(ch[i]);
      }
      return;
    }
    try
    {
      _output.write(ch, start, length);
    }
    catch (IOException e)
    {
      throw new SAXException(e);
    }
  }

  @Override
  public void setOutputByteStream(OutputStream arg0)
  {
    // Uses the encoding of the rep, UTF-8 when none is set, as the reader does.
    _output = new OutputStreamWriter(arg0,
      Charset.forName(Util.getEncodingOrDefault(_repNode.getEncoding())));
  }

  @Override
  public void setOutputCharStream(Writer writer)
  {
    if (writer == null)
    {
      // A null writer sends output to standard output.
      _output = new OutputStreamWriter(System.out);
    }
    else
    {
      _output = writer;
    }
  }

  @Override
  public ContentHandler asContentHandler() throws IOException
  {
    return this;
  }

  @Override
  public void setResult(Result result)
  {
    // Only a StreamResult that carries a Writer or an OutputStream is accepted; any other result
    // fails the cast or is rejected.
    StreamResult sr = (StreamResult) result;
    if (sr.getWriter() != null)
    {
      setOutputCharStream(sr.getWriter());
    }
    else if (sr.getOutputStream() != null)
    {
      setOutputByteStream(sr.getOutputStream());
    }
    else
    {
      Util.impossible("Only a Writer or an OutputStream is supported here");
    }
  }

  @Override
  public OutputStream getOutputByteStream()
  {
    return null;
  }

  @Override
  public Writer getOutputCharStream()
  {
    return _output;
  }
}
