package com.valtano.transform.rep.edi;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.rep.AbstractFileReader;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.rep.EdiRepRuntimeImpl;
import com.valtano.util.ByteLocator;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.text.DecimalFormat;

import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;
import org.eclipse.core.runtime.IStatus;

import org.xml.sax.SAXException;

/**
 * Parses the syntax of an EDI file and generates SAX events.
 * 
 * EDI types: 1 is EDIFACT (UNA), 2 is X12 (ISA), 3 is HL7 (MSH).
 */
public class EdiSyntaxParser extends AbstractFileReader implements
      ByteLocator, SourceLocator {
   private static final Log _log = LoggerSupport.makeLogger();

   // Codes for the kind of delimiter that ended an element, reported
   // with the element events
   public static final String ELEM_TERM = "E";
   public static final String ELEM_REPEAT = "R";
   public static final String SUBELEM_TERM = "U";
   public static final String SUBCOMPONENT_TERM = "C";
   public static final String SEGMENT_TERM = "S";
   public static final String EMPTY_ELEM = "EE";

   protected EdiRepRuntimeImpl _repNode;

   protected char _segmentDelim;
   protected char _elemDelim;
   protected char _subElemDelim;
   protected char _subComponentDelim;
   protected char _repetitionDelim;
   protected char _decimalChar;
   protected char _releaseChar;
   protected boolean _charReleased;
   protected boolean _unaFound;

   protected char[] _currentElem;

   protected String _currentSegment;
   protected String _currentElemName;
   protected String _currentSubElemName;
   protected String _currentSubComponentName;
   protected int _elemPosition;
   protected int _prevDelim;

   protected char[] _ignoreChars;
   protected boolean _firstSegment;
   protected boolean _segmentStartElementEmitted;
   protected boolean _readSecondSegmentDelimChar;
   protected boolean _inStartSegment;
   protected boolean _nextIsSegmentStart;
   protected int _segmentStartLine;
   protected int _segmentStartCol;
   protected boolean _inStartElement;
   protected boolean _nextIsElemStart;
   protected int _elemStartLine;
   protected int _elemStartCol;

   protected DecimalFormat _decimalFormat;
   protected int _ediType;

   protected static final int IN_DOC = 1;
   protected static final int IN_SEG_HEADER = 2;
   protected static final int IN_SEG = 3;
   protected static final int IN_ELEM = 4;

   protected static final int ELEM_DELIM_POS = 3;

   // This is the position of the subelement separator in ISA
   protected static final int ISA_SUBELEM = 16;
   protected static final int ISA_REPETITION = 11;
   // This is the position of the version in ISA, element 12
   protected static final int ISA_VERSION = 12;
   // Version length always 5
   protected static final int X12_VERSION_LEN = 5;
   // Versions up to this one have no repetition separator
   protected static final int X12_LAST_NON_REPETITION_VERSION = 401;

   protected static final int MAX_ELEM = 10000;

   EdiSyntaxParser(EdiRepRuntimeImpl repNode, IoRuntime ioRuntime,
         ExecutionStatusInternal results) {

      super(results);
      _ioRuntime = ioRuntime;
      _log.debug("init");
      _repNode = repNode;
      _currentElem = new char[MAX_ELEM];
      _ignoreChars = new char[2];
      _ignoreChars[0] = '\n';
      _ignoreChars[1] = '\r';
      _firstSegment = true;
      _segmentStartLine = 1;
      _segmentStartCol = 1;
      _elemStartLine = 1;
      _elemStartCol = 1;
      _prevDelim = -1;

      _ediType = _repNode.getEdiType();
      switch (_ediType) {
      case EdiRepNode.EDI_EDIFACT:
         // EDIFACT ids append a literal zero after two digits, the inverse of the division in
         // sequenceIdToInt.
         _decimalFormat = new DecimalFormat("00'0'");
         break;
      case EdiRepNode.EDI_X12:
         _decimalFormat = new DecimalFormat("00");
         break;
      case EdiRepNode.EDI_HL7V2:
         // HL7 segments are terminated by a carriage return
         _decimalFormat = new DecimalFormat("0");
         setSegmentDelim(checkDelim(_results, "\r", "Segment", this));
         break;
      default:
         // An unknown type leaves _decimalFormat null, so makeElemSequenceId would fail if parsing
         // went on.
         _results.addItem(IStatus.ERROR, 607);
         break;
      }

      // For HL7 the segment delimiter is fixed to carriage return and the rest come from the MSH
      // segment, so configured delimiters are ignored.
      if (_ediType != EdiRepNode.EDI_HL7V2) {

         if (_repNode.getSegmentDelim() != null)
            setSegmentDelim(checkDelim(_results, _repNode.getSegmentDelim(),
                  "Segment", this));

         if (_repNode.getElemDelim() != null)
            setElemDelim(checkDelim(_results, _repNode.getElemDelim(),
                  "Element", this));

         if (_repNode.getSubElemDelim() != null)
            setSubElemDelim(checkDelim(_results, _repNode.getSubElemDelim(),
                  "Sub Element", this));

         if (_repNode.getSubComponentDelim() != null)
            setSubComponentDelim(checkDelim(_results, _repNode
                  .getSubComponentDelim(), "Sub Component", this));

         if (_repNode.getRepetitionDelim() != null)
            setRepetitionDelim(checkDelim(_results, _repNode
                  .getRepetitionDelim(), "Repetition", this));

         if (_repNode.getDecimalChar() != null)
            setDecimalChar(checkDelim(_results, _repNode.getDecimalChar(),
                  "Decimal", this));

         if (_repNode.getReleaseChar() != null)
            setReleaseChar(checkDelim(_results, _repNode.getReleaseChar(),
                  "Release", this));
      }
   }

   // Returns true if c is the segment delimiter; for HL7 the character
   // following the first segment delimiter is consumed as well
   protected boolean isSegmentDelimMaybeConsume(int c) throws IOException {
      // Any non-delimiter character re-arms the HL7 pair skip, so the extra character is consumed
      // only once, on the first match after ordinary data.
      if (c != _segmentDelim) {
         _readSecondSegmentDelimChar = true;
         return false;
      }

      // For HL7 skip over the character after the delimiter, so that a
      // \r\n pair is treated as a single delimiter.
      if (_ediType == EdiRepNode.EDI_HL7V2 && !_readSecondSegmentDelimChar) {
         // This is a raw read that bypasses processBuffer, so the skipped character never reaches
         // line and column counting or the state machine.
         _reader.read();
         _readSecondSegmentDelimChar = true;
      }

      return true;
   }

   static char checkDelim(ExecutionStatusInternal results, String delim,
         String delimName, EdiSyntaxParser syntaxParser) {

      if (delim == null)
         return 0;

      // Strip off escapes
      String newDelim = Util.unescapeNewline(delim);

      // Check for proper length
      if (newDelim.length() > 1) {
         // The error is recorded but processing continues with only the first character of the
         // value.
         StatusItemInternal re = results.addItem(IStatus.ERROR, 605);
         re.setText(delimName + " delimiter, Value: " + delim);
      }
      // An empty string after unescaping throws StringIndexOutOfBoundsException here.
      char ret = newDelim.charAt(0);

      if (syntaxParser != null)
         syntaxParser.resetIgnoreChars(ret);

      return ret;
   }

   // Convert a position identifier into an integer element position
   public int sequenceIdToInt(String sequenceId) {
      // Throws NumberFormatException on a non-numeric id; no check is made here.
      int id = Integer.parseInt(sequenceId);
      switch (_ediType) {
      case EdiRepNode.EDI_EDIFACT:
         // Drop the last digit
         return id / 10;

      case EdiRepNode.EDI_X12:
      case EdiRepNode.EDI_HL7V2:
         return id;

      default:
         Util.impossible("Invalid EDI type: " + _ediType);
      }
      return -1; // never
   }

   /**
    * Read the string following the current element up to the limit number of
    * characters, but does not extend beyond the specified terminator.
    */
   String readNextElement(int chars) throws SAXException {
      // The buffer holds at most chars characters; when no delimiter is met, the result is exactly
      // that long.
      char[] elem = new char[chars];
      int len = 0;
      try {
         // Indicate that we want to be able to reset to this point
         _reader.mark(chars);
         for (int i = 0; i < chars; i++) {
            _reader.read(elem, i, 1);
            if (elem[i] == _elemDelim
                  || isSegmentDelimMaybeConsume(elem[i]))
               break;
            len++;
         }

         // Resetting makes this a pure lookahead; the next processBuffer call sees the same
         // characters again.
         _reader.reset();
      } catch (IOException ex) {
         throw new SAXException(ex);
      }
      return new String(elem, 0, len);
   }

   // Convert a position into the element sequence id for this EDI type
   // position is 1 based
   public String makeElemSequenceId(int elemNum) {
      // Example: position 3 becomes "030" for EDIFACT, "03" for X12 and "3" for HL7.
      return _decimalFormat.format(elemNum);
   }

   public char getElemDelim() {
      return _elemDelim;
   }

   public void setElemDelim(char elemDelim) {
      _elemDelim = elemDelim;
   }

   public char getRepetitionDelim() {
      return _repetitionDelim;
   }

   public void setRepetitionDelim(char repetitionDelim) {
      _repetitionDelim = repetitionDelim;
   }

   public char getSegmentDelim() {
      return _segmentDelim;
   }

   public void setSegmentDelim(char segmentDelim) {
      _segmentDelim = segmentDelim;
   }

   public char getSubElemDelim() {
      return _subElemDelim;
   }

   public void setSubElemDelim(char subElemDelim) {
      _subElemDelim = subElemDelim;
   }

   public char getSubComponentDelim() {
      return _subComponentDelim;
   }

   public void setSubComponentDelim(char subComponentDelim) {
      _subComponentDelim = subComponentDelim;
   }

   public char getDecimalChar() {
      return _decimalChar;
   }

   public void setDecimalChar(char decimalChar) {
      _decimalChar = decimalChar;
   }

   public char getReleaseChar() {
      return _releaseChar;
   }

   public void setReleaseChar(char releaseChar) {
      _releaseChar = releaseChar;
   }

   protected void logDelims() {
      if (_log.isDebugEnabled()) {
         _log.debug("Seg: " + Character.toString(_segmentDelim)
               + " Elem: " + Character.toString(_elemDelim) + " SubElem: "
               + Character.toString(_subElemDelim) + " SubComp: "
               + Character.toString(_subComponentDelim) + " Repeat: "
               + Character.toString(_repetitionDelim) + " Decimal: "
               + Character.toString(_decimalChar) + " Release: "
               + Character.toString(_releaseChar));
      }
   }

   @Override
   public void parse(Source source) throws IOException, SAXException {
      _state = IN_DOC;
      _count = 0;
      _elemPosition = 1;
      super.parse(source);
   }

   @Override
   protected boolean processBuffer(int c) throws SAXException, IOException {

      // Newline and carriage return are dropped unless they were claimed as delimiters, which
      // removes them from this array.
      for (int i = 0; i < _ignoreChars.length; i++) {
         if (c == _ignoreChars[i]) {

            // These characters never appear in any state outside of the
            // first line of the file. They can happen in the first line if
            // not yet determined what type of EDI file we are processing -
            // we don't know what the segment terminator is yet.

            // If not in the first line, it always means to ignore
            if (!_firstSegment)
               return true;

            // In the X12 header they are ignored before the sub-element
            // separator.
            if (_ediType == EdiRepNode.EDI_X12 && _elemPosition < ISA_SUBELEM)
               return true;

            // If we have gotten past these, they are part of the data,
            // so don't ignore and fall to other checks.
         }
      }

      // Handle the release character
      if (c == _releaseChar) {
         // We must always consume this character
         _charReleased = true;
         return true;
      }

      if (_nextIsSegmentStart) {
         _segmentStartCol = _currentCol;
         _segmentStartLine = _currentLine;
         // If we are doing newline termination we want to set the
         // line number to the previous one.
         if (_segmentDelim == '\n' || _segmentDelim == '\r')
            _segmentStartLine--;
      }

      // Remember if we consumed this character for a segment delim.
      // Note that releaseChar just marks a character as non-functional,
      // it does NOT mean that it is consumed.
      if (!_charReleased && isSegmentDelimMaybeConsume(c))
         _nextIsSegmentStart = true;
      else
         _nextIsSegmentStart = false;

      if (_nextIsElemStart) {
         _elemStartCol = _currentCol;
      }

      if (!_charReleased && IsElemDelim(c))
         _nextIsElemStart = true;
      else
         _nextIsElemStart = false;

      switch (_state) {
      case IN_DOC:

         // Any character other than a delimiter starts a new segment name; a delimiter here means
         // an empty segment or element and is reported as an error.
         if (_charReleased || !isSegmentDelimMaybeConsume(c)
               && c != _elemDelim) {
            // If we didn't find another segment, then this must be a segment
            appendElemChar(c);
            _state = IN_SEG_HEADER;
         } else {
            // Huh - segment delim or element delim as the first
            // character
            StatusItemInternal re = _results.addItem(IStatus.ERROR, 601);
            re.setLocator(this);
            _count++;
            _prevDelim = c;
         }

         break;

      case IN_SEG_HEADER:

         // The header name is checked once exactly three characters are buffered, so c is the
         // character right after the name; for ISA and MSH that character is the element
         // delimiter, for UNA the sub-element delimiter.
         if (_firstSegment && _count == 3) {
            if (_currentElem[0] == 'I' && _currentElem[1] == 'S'
                  && _currentElem[2] == 'A') {
               // This is ISA, the X12 interchange header
               if (_ediType == EdiRepNode.EDI_UNSPECIFIED) {
                  _ediType = EdiRepNode.EDI_X12;
               }

               _elemDelim = (char)c;

               // This ensures that a good state of the startline and
               // elemstartcol
               _nextIsElemStart = true;

               resetIgnoreChars(_elemDelim);

               logDelims();

               _state = IN_SEG;

            } else if (_currentElem[0] == 'U' && _currentElem[1] == 'N'
                  && _currentElem[2] == 'A') {
               // This is UNA
               if (_ediType == EdiRepNode.EDI_UNSPECIFIED) {
                  _ediType = EdiRepNode.EDI_EDIFACT;
               }

               _subElemDelim = (char)c;
               // UNA carries its delimiters in fixed order after the sub-element one: element,
               // decimal, release, repetition, segment; five further reads consume them directly
               // from the reader.
               _elemDelim = (char)_reader.read();

               resetIgnoreChars(_elemDelim);

               _decimalChar = (char)_reader.read();
               _releaseChar = (char)_reader.read();
               _repetitionDelim = (char)_reader.read();
               _segmentDelim = (char)_reader.read();

               resetIgnoreChars(_segmentDelim);

               _unaFound = true;

               logDelims();

               _count = 0;
               _state = IN_DOC;
               // The five characters read straight from the reader bypass the column tracking in
               // processBuffer, so the column is advanced by hand to keep locators right.
               _currentCol += 5;
               _firstSegment = false;
               // UNA produces no SAX events; the parser returns to IN_DOC so the next segment
               // starts cleanly with the delimiters just learned.
               break;
            } else if (_currentElem[0] == 'M'
                  && _currentElem[1] == 'S'
                  && _currentElem[2] == 'H') {
               // This is the HL7 intro segment
               if (_ediType == EdiRepNode.EDI_UNSPECIFIED) {
                  _ediType = EdiRepNode.EDI_HL7V2;
               }

               _elemDelim = (char)c;

               // This ensures that a good state of the startline and
               // elemstartcol
               _nextIsElemStart = true;

               resetIgnoreChars(_elemDelim);

               logDelims();

               _state = IN_SEG;

            } else {
               // Only a file starting with ISA, UNA or MSH defines its own delimiters; any other
               // first segment needs the element delimiter to have been configured up front.
               if (_elemDelim == 0)
                  throw new SAXException(Messages.EdiSyntaxParser_ElementDelimNotSpecified);
               _firstSegment = false;
            }
         }

         // The segment name runs until an element or segment delimiter, so a segment with no
         // elements is also handled here.
         if (_charReleased || c != _elemDelim
               && !isSegmentDelimMaybeConsume(c)) {
            // We have not yet found the element delimiter, so we are
            // still building the segment

            appendElemChar(c);
         } else {
            // We've found an element delimiter - we now know what
            // the segment is named
            _state = IN_SEG;
            _currentSegment = new String(_currentElem, 0, _count);
            _segmentStartElementEmitted = false;
            _count = 0;
            _prevDelim = c;

            // Did we have a single element segment?
            if (isSegmentDelimMaybeConsume(c)) {
               // Send a start segment, end segment event with no embedded
               // element.
               _inStartSegment = true;
               _contentHandler.startElement("", _currentSegment, "",
                     XmlUtils.EMPTY_ATTR);
               _inStartSegment = false;
               _contentHandler.endElement("", _currentSegment,
                     convertDelimChar(c));
               _firstSegment = false;
               _state = IN_DOC;
            }
         }
         _elemPosition = 1;
         break;

      case IN_SEG:

         // The name is computed before the branch since both the new-element path and the
         // empty-element path use it.
         _currentElemName = makeElemSequenceId(_elemPosition);

         // Sub-element and sub-component delimiters are not checked in the first segment, since in
         // ISA and MSH these characters appear as data before their roles are known.
         if (_charReleased
               || (c != _elemDelim
                     && !(c == _subElemDelim && !_firstSegment) && !(c == _subComponentDelim && !_firstSegment))) {

            // A segment delimiter right after an element delimiter ends
            // the segment
            if (!_charReleased && _segmentDelim == c) {
               if (!_charReleased && isSegmentDelimMaybeConsume(c)) {
                  _contentHandler.endElement("", _currentSegment,
                        convertDelimChar(c));
                  _firstSegment = false;
                  _state = IN_DOC;
                  _prevDelim = c;
               }
               break;
            }

            // This is the first character of a new element; the start
            // of the first element is emitted together with the segment
            if (_segmentStartElementEmitted) {
               _inStartElement = true;
               _contentHandler.startElement("", _currentElemName, "",
                     XmlUtils.EMPTY_ATTR);
               _inStartElement = false;
            }

            _state = IN_ELEM;
            // Note that the character will be put into the current element
            // under this state.
            appendElemChar(c);
            break;
         }

         // We've found an element delimiter - we don't need to put this thing
         // into the element buffer at all.
         String empty = EMPTY_ELEM;

         // Consecutive delimiters at the start of a segment still need the segment start emitted
         // first.
         if (!_segmentStartElementEmitted) {
            _inStartSegment = true;
            _contentHandler.startElement("", _currentSegment, "",
                  XmlUtils.EMPTY_ATTR);
            _inStartSegment = false;
         }

         _segmentStartElementEmitted = true;

         // This is when we emit an empty element (consecutive element delims)
         _inStartElement = true;
         // EMPTY_ELEM passed as the qName marks the element as having no content for the handler.
         _contentHandler.startElement("", _currentElemName, empty,
               XmlUtils.EMPTY_ATTR);
         _inStartElement = false;

         _contentHandler.endElement("", _currentElemName, convertDelimChar(c));
         _elemPosition++;
         _prevDelim = c;
         break;

      case IN_ELEM:
         // In the X12 header the character following the sub-element
         // separator is the segment terminator
         if (_firstSegment) {
            // In ISA the segment terminator is the character right after the one-character
            // sub-element separator, so it is taken from c while element 16 is still open.
            if (_ediType == EdiRepNode.EDI_X12 && _elemPosition == ISA_SUBELEM) {
               _segmentDelim = (char)c;

               // This ensures that a good state of the startline and
               // elemstartcol
               _nextIsSegmentStart = true;
               resetIgnoreChars(_segmentDelim);
               logDelims();
            }
         }

         if (_charReleased
               || (!IsElemDelim(c) && !isSegmentDelimMaybeConsume(c))) {

            appendElemChar(c);
            break;
         }

         // We've found an element delimiter, finish the current element
         if (!_segmentStartElementEmitted) {
            _inStartSegment = true;
            // Emit the start element event
            _contentHandler.startElement("", _currentSegment, "",
                  XmlUtils.EMPTY_ATTR);
            _inStartSegment = false;

            _inStartElement = true;
            // In MSH the field separator itself is the first element

            if (_firstSegment && _ediType == EdiRepNode.EDI_HL7V2
                  && _elemPosition == 1) {

               _contentHandler.startElement("", _currentElemName, "",
                     XmlUtils.EMPTY_ATTR);
               _contentHandler.characters(new char[] { _elemDelim }, 0, 1);

               _contentHandler.endElement("", _currentElemName, ELEM_TERM);
               _elemPosition = 2;
               _currentElemName = makeElemSequenceId(_elemPosition);
            }

            _contentHandler.startElement("", _currentElemName, "",
                  XmlUtils.EMPTY_ATTR);
            _inStartElement = false;

         }
         _segmentStartElementEmitted = true;

         _contentHandler.characters(_currentElem, 0, _count);

         if (_firstSegment) {
            try {
               switch (_ediType) {
               // ANSI X12 segment extraction
               case EdiRepNode.EDI_X12:
                  if (_elemPosition == ISA_VERSION) {

                     // Reads a fixed five characters; a shorter or non-numeric element throws
                     // NumberFormatException, which is reported as error 604 below.
                     int version = Integer.parseInt(new String(_currentElem, 0,
                           X12_VERSION_LEN));

                     // No repetition separator up to this version
                     if (version <= X12_LAST_NON_REPETITION_VERSION) {
                        // This clears a repetition delimiter set earlier from element 11, because
                        // in these versions that element is not a separator.
                        _repetitionDelim = 0;
                     }
                  } else if (_elemPosition == ISA_REPETITION) {

                     _repetitionDelim = _currentElem[0];
                     logDelims();

                  } else if (_elemPosition == ISA_SUBELEM) {
                     _subElemDelim = _currentElem[0];

                     logDelims();
                  }

                  break;

               // HL7 encoding characters in MSH
               case EdiRepNode.EDI_HL7V2:
                  // MSH-2 holds the encoding characters in order: component, repetition, escape,
                  // sub-component; all four are read without a length check.
                  if (_elemPosition == 2) {

                     _subElemDelim = _currentElem[0];
                     _repetitionDelim = _currentElem[1];
                     _releaseChar = _currentElem[2];
                     _subComponentDelim = _currentElem[3];

                     logDelims();

                  }
                  break;
               default:
                  break;
               }

            } catch (NumberFormatException e) {
               StatusItemInternal re = _results.addItem(IStatus.ERROR, 604);

               re.setLocator(this);
            }
         }

         _contentHandler.endElement("", _currentElemName, convertDelimChar(c));
         _state = IN_SEG;

         if (isSegmentDelimMaybeConsume(c)) {
            _contentHandler.endElement("", _currentSegment, convertDelimChar(c));
            _firstSegment = false;
            _state = IN_DOC;
         } else {
            // A repetition keeps the same element position, so repeated values share one sequence
            // id.
            if (c != _repetitionDelim)
               _elemPosition++;
         }

         _count = 0;
         _prevDelim = c;
         break;
      default:
         break;
      }
      _charReleased = false;

      return true;
   }

   @Override
   protected void processEof() {

      if (_state == IN_DOC)
         return;

      // Handle blanks at the end of the header.
      // This is for files that turn off line wrapping and then
      // all the invisibles wind up on the line with the header
      if (_state == IN_SEG_HEADER) {
         int i;
         // Only whitespace buffered in the segment name at end of file is tolerated; any other
         // partial content falls through to error 602.
         for (i = 0; i < _count && Character.isWhitespace(_currentElem[i]); i++)
            ;

         if (_count == i)
            return; // We can ignore this
      }

      // we got EOF in the middle of a token, maybe
      // their delim was omitted from the end of the
      // segment
      StatusItemInternal re = _results.addItem(IStatus.ERROR, 602);
      re.setLocator(this);
   }

   // Returns the type of element (like E, U, R ..)
   protected String convertDelimChar(int c) {
      // Order matters when delimiters coincide: an element delimiter wins over all others, and the
      // segment delimiter over sub-element ones.
      if (c == _elemDelim)
         return ELEM_TERM;
      else if (c == _segmentDelim)
         return SEGMENT_TERM;
      else if (c == _subElemDelim)
         return SUBELEM_TERM;
      else if (c == _subComponentDelim)
         return SUBCOMPONENT_TERM;
      else if (c == _repetitionDelim)
         return ELEM_REPEAT;

      Util.impossible("Invalid delim char: " + c);
      return null;
   }

   protected void resetIgnoreChars(char c) {
      // A character used as a delimiter is no longer ignored
      boolean found = false;

      for (int i = 0; i < _ignoreChars.length; i++) {
         if (c == _ignoreChars[i])
            found = true;
      }

      if (!found)
         return;

      // The array shrinks by one per removed character; duplicates are all removed, so the new
      // array assumes each character appears once.
      char[] newIc = new char[_ignoreChars.length - 1];
      int newIndex = 0;
      for (int index = 0; index < _ignoreChars.length; index++) {
         if (c != _ignoreChars[index]) {
            newIc[newIndex] = _ignoreChars[index];
            newIndex++;
         }
      }
      _ignoreChars = newIc;
   }

   /**
    * Returns the element at the given element position, may go back into the
    * stream
    */
   public String getElemAt(int elementNumber) throws IOException {
      // Element 0 is the text buffered so far rather than a lookahead.
      if (elementNumber == 0) {
         return new String(_currentElem, 0, _count);
      }

      int elementCount = 1;

      // Lookahead past 1000 characters breaks reset with an IOException.
      _reader.mark(1000);
      StringBuffer sb = new StringBuffer();
      while (true) {
         int c = _reader.read();
         if (c == -1)
            break;

         boolean skipAdd = false;
         for (int i = 0; i < _ignoreChars.length; i++) {
            if (c == _ignoreChars[i]) {
               skipAdd = true;
               break;
            }
         }

         if (skipAdd)
            continue;

         // With HL7 this may consume the character after a delimiter during lookahead; reset below
         // restores the stream, but the flag stays set.
         if (isSegmentDelimMaybeConsume(c))
            break;

         if (c == _elemDelim) {
            elementCount++;
            if (elementCount > elementNumber)
               break;
         } else {
            if (elementCount == elementNumber)
               sb.append((char)c);
         }
      }
      _reader.reset();
      return sb.toString();
   }

   /**
    * Append a character to the current element, growing the buffer as needed.
    */
   private void appendElemChar(int c) {
      if (_count >= _currentElem.length) {
         // Grows at least by doubling so appends stay amortized constant, even though the buffer
         // starts at MAX_ELEM.
         char[] newElem = new char[Math.max(_currentElem.length * 2,
               _count + 1)];
         System.arraycopy(_currentElem, 0, newElem, 0, _currentElem.length);
         _currentElem = newElem;
      }
      _currentElem[_count++] = (char)c;
   }

   /**
    * Check to see if the passed character is an element, sub-element,
    * sub-component or repetition delimiter.
    */
   private boolean IsElemDelim(int c) {
      if (c == _elemDelim || c == _subElemDelim || c == _subComponentDelim)
         return true;
      if (c == _repetitionDelim) {
         // EDIFACT has a special case, that if the repetition delimiter is
         // a space, then it is not a delimiter
         if (c == ' ') {
            if (_ediType == EdiRepNode.EDI_EDIFACT)
               return false;
         }
         return true;
      }
      return false;
   }

   @Override
   public int getColumnNumber() {
      // During a start event the reported column is where that segment or element began, not the
      // current read position.
      if (_inStartSegment)
         return _segmentStartCol;
      if (_inStartElement)
         return _elemStartCol;
      return _currentCol;
   }

   @Override
   public int getLineNumber() {
      return _currentLine;
   }

   @Override
   public String getPublicId() {
      return _inputSource.getPublicId();
   }

   @Override
   public String getSystemId() {
      return _inputSource.getSystemId();
   }

   @Override
   public int getOffset() {
      return 0;
   }

   public boolean isByteLocator() {
      return false;
   }
}
