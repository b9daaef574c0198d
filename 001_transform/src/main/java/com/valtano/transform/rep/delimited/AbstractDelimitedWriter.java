package com.valtano.transform.rep.delimited;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.DataFormatConverterDate;
import com.valtano.transform.Types;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.ElemLookupFilter;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOutputContentHandler;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.rep.DelimitedRepRuntimeImpl;
import com.valtano.util.Serializer;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;
import org.eclipse.core.runtime.IStatus;

import org.talend.transform.runtime.api.JavaObjectResult;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Converts XML to a delimited format. Input is events and
 * output is a stream.
 */
public abstract class AbstractDelimitedWriter extends ElemLookupFilter implements Serializer   {

   private static final Log _log = LoggerSupport.makeLogger();

   protected DelimitedRepRuntimeImpl _repNode;
   protected IoRuntime _ioRuntime;

   protected int _charsWrittenLen;

   protected String _encoding;

   protected RuntimeElemNode _currentElem;
   protected RuntimeElemNode _prevEndedElem;

   // Keeps track of number of instances of the current element
   // For fields it doesn't matter, but for groups it does.
   protected Map<RuntimeElemNode,Integer> _elemCounts;

   protected int _currentColumn;

   protected byte _padByte;
   protected byte _stringPadByte;

   protected boolean _positional;
   protected boolean _padOccurs;

   protected String _newLine;
   protected char _newLineTrigger;
   protected char _newLineIgnore;

   public AbstractDelimitedWriter(
         DelimitedRepRuntimeImpl repNode,
         IoRuntime runtime,
         MapExecutionContextInternal ec,
         RuntimeElemNode rootElem) {
      super(rootElem, ec, false);

      _repNode = repNode;
      _ec = ec;
      _ioRuntime = runtime;
      _elemCounts = new HashMap<>();
      _encoding = _repNode.getEncodingOrDefault();
      _positional = _repNode.isPositional();
      _padOccurs = _repNode.isPadOccurs();
      _newLine = _repNode.getNewLineToUse();

      String pad = new String(" ");
      try {
         // The pad byte for string data is the first byte of a space in the output encoding, so it
         // stays a single-byte character in that encoding.
         byte[] bytes = pad.getBytes(_encoding);
         _stringPadByte = bytes[0];
      } catch (UnsupportedEncodingException e) {
         Util.impossible(e);
      }

      // Only newline strings of zero, one or two characters are accepted; the first becomes the
      // trigger and an optional second the ignore character.
      if (_newLine.length() < 0 || _newLine.length() > 2) {
         Util.impossible(
               "Can't handle newline value of: " + _newLine);
      }

      // An empty newline falls back to a space as the trigger.
      _newLineTrigger = _newLine.length() == 0 ? ' '
            :  _newLine.charAt(0);
      if (_newLine.length() == 2) {
         _newLineIgnore = _newLine.charAt(1);
      }

      // Columns are 1-based; column layout in startElement only runs while this stays positive.
      _currentColumn = 1;

      if (!ec.isShowElem()) {
         _onlyVisible = false;
      }
   }

   @Override
   public void setResult(Result result)
   {
      // Both JavaObjectResult and StreamResult must wrap an OutputStream or a Writer; anything
      // else is reported as impossible.
      if (result instanceof JavaObjectResult) {
         JavaObjectResult javaObjectResult = (JavaObjectResult)result;
         if (javaObjectResult.getObject() instanceof OutputStream)
            setOutputByteStream((OutputStream) javaObjectResult.getObject());
         else if (javaObjectResult.getObject() instanceof Writer)
            setOutputCharStream((Writer) javaObjectResult.getObject());
         else {
            Util.impossible("JavaObjectResult object must be either an OutputStream "
                                  + "or a Writer");
         }
      }
      else if (result instanceof StreamResult) {
         StreamResult sr = (StreamResult)result;
         // The byte stream wins when a StreamResult holds both a stream and a writer.
         if (sr.getOutputStream() != null)
            setOutputByteStream(sr.getOutputStream());
         else if (sr.getWriter() != null)
            setOutputCharStream(sr.getWriter());
         else {
            Util.impossible("Only an OutputStream or a Writer are supported here");
         }
      }
      else {
         Util.impossible("Result of type " + result.getClass() + " is not supported");
      }
   }

   protected void checkLength()
   {
      int maxSize = _currentElem.getMaxSize();
      // A maxSize of -1 means no upper bound, so nothing is checked; only overflow past maxSize is
      // reported, never shortness.
      if (maxSize != -1 && _charsWrittenLen > maxSize) {
         // We normally get data overflow if we output an ASCII character that
         // takes two bytes
         if (_charsWrittenLen == (maxSize + 1) && _currentElem.getDataType() == Types.DECIMAL)
            return;


         // The overflow is recorded as a status item against the current element with the written
         // length, rather than thrown, so the output continues.
         StatusItemInternal si = _ec.getExecutionStatusInternal().addItem(
               IStatus.ERROR, 500);
         si.addNode(_currentElem);
         si.addDescription(Messages.AbstractDelimitedWriter_0,
               Integer.toString(_charsWrittenLen));
      }
   }

   @Override
   public void setOutputCharStream(Writer writer) {
      Util.impossible("should not be called on this");
   }

   @Override
   public void setOutputByteStream(OutputStream output) {
      Util.impossible("should not be called on this");
   }

   /* (non-Javadoc)
    * @see com.valtano.transform.runtime.ElemLookupFilter#startDocument()
    */
   @Override
   public void startDocument() throws SAXException {
      super.startDocument();
   }

   /* (non-Javadoc)
    * @see com.valtano.transform.runtime.ElemLookupFilter#endDocument()
    */
   @Override
   public void endDocument() throws SAXException {
      super.endDocument();
   }

   protected void incrementElemInstanceCount(RuntimeElemNode elemNode)
   {
      // A missing entry stands for zero instances; getElemInstanceCount returns 0 in that case
      // too.
      Integer count = _elemCounts.get(elemNode);
      if (count == null)
         count = new Integer(1);
      else
         count = new Integer(count.intValue() + 1);

      _elemCounts.put(elemNode, count);
   }

   protected void resetElemInstanceCount(RuntimeElemNode elemNode)
   {
      _elemCounts.remove(elemNode);
   }

   protected int getElemInstanceCount(RuntimeElemNode elemNode)
   {
      Integer count = _elemCounts.get(elemNode);
      if (count == null)
         return 0;
      else
         return count.intValue();
   }

   protected void handleShortness(
         RuntimeElemNode prevEndedElem,
         int parentOccurs) throws SAXException
   {
      // Worked example: an element with occurs min 3 that ended after 1 instance gives a shortness
      // of 2 when parentOccurs is -1; with minSize 4 that writes 8 pad characters.
      int thisOccurs = prevEndedElem.getOccurMinTimes();
      int occursShortness;

      // A parentOccurs of -1 marks the top call for the element that just ended; recursive calls
      // pass the parent's shortness so whole missing subtrees are padded.
      if (parentOccurs == -1) {
         // We are processing the actual prevEndedElem
         if (thisOccurs > 0) {
            occursShortness = thisOccurs - getElemInstanceCount(prevEndedElem);
         } else {
            occursShortness = 0;
         }
      } else {
         // Not a repeater itself
         if (thisOccurs > 0) {
            // Case <a occurs="2"><c occurs=3 .../></a>
            occursShortness = parentOccurs * thisOccurs;
         } else {
            // Case <a occurs="2"><c .../></a>
            // or <a occurs="2"><c occurs=0 .../></a>
            occursShortness = parentOccurs;
         }

      }

      // A zero or negative shortness means enough instances were written, or more than the
      // minimum, and no padding or recursion is done.
      if (occursShortness <= 0)
         return;

      if (prevEndedElem.getMinSize() > 0) {
         int len = occursShortness * prevEndedElem.getMinSize();
         for (int j = 0; j < len; j++) {
            write((char) _padByte);
         }
      }

      // Recurse down children
      for (int i = 0, children = prevEndedElem.getChildCount(); i < children;
            i++) {
         // Children are padded with the shortness of this element, since each missing instance
         // implies missing children too.
         handleShortness(
               (RuntimeElemNode) prevEndedElem.getChildAt(i),
               occursShortness);
      }

   }

   protected void maybeShortOccursAtEndElement(RuntimeElemNode elemNode)
         throws SAXException
   {
      if (_prevEndedElem == null) {
         return;
      }

      if (elemNode != _prevEndedElem) {
         // Shortness is only settled once an ancestor of the last ended element closes, meaning no
         // more instances of it can follow inside that parent.
         if (elemNode.isAncestorOf(_prevEndedElem)) {
            // Clean up to deal with short occurs
            handleShortness(_prevEndedElem, -1);
            // The count is cleared so a later run of the same element under a new parent starts
            // from zero.
            resetElemInstanceCount(_prevEndedElem);
            _prevEndedElem = null;
         }
      }
      // Here is where we might handle cleaning up occurs values
      // if they are continuing to occur
   }

   protected void maybeShortOccursAtStartElement(RuntimeElemNode elemNode)
         throws SAXException
   {
      if (_prevEndedElem == null) {
         return;
      }

      if (elemNode != _prevEndedElem) {
         // A following sibling starting also means the repeated element is finished, so its
         // missing instances are padded before the sibling's output.
         if (elemNode.isFollowingSibling(_prevEndedElem)) {
            // Clean up to deal with short occurs
            handleShortness(_prevEndedElem, -1);
            resetElemInstanceCount(_prevEndedElem);
            _prevEndedElem = null;
         }
      }
      // Here is where we might handle cleaning up occurs values
      // if they are continuing to occur
   }

   /**
    * Called when startElement is called, after the standard processing
    * that outputs the column padding, offset and initiator.
    *
    * @param uri
    * @param localName
    * @param qName
    * @param atts
    * @throws SAXException
    */
   protected void startElementSubclass(
         String uri,
         String localName,
         String qName,
         Attributes atts)
      throws SAXException
   {
   }

   /* (non-Javadoc)
    * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
    */
   @Override
   public void startElement(
         String uri,
         String localName,
         String qName,
         Attributes atts)
      throws SAXException
   {
      if (_ignoreCount > 0)
         return;

      // In the case where we are not treating root as visible,
      // this will return true
      // TODO Figure out performance
      if (MapOutputContentHandler.isShowRoot(_stack, localName))
         return;

      super.startElement(uri, localName, qName, atts);

      RuntimeElemNode elemNode = getCurrentElem();
      if (elemNode == null)
         return;

      // Pending short occurs must be padded before this element's column, offset or initiator is
      // written, so the padding lands in the earlier element's place.
      if (_padOccurs) {
         maybeShortOccursAtStartElement(elemNode);
      }

      if (_currentColumn > 0) {
         int column = elemNode.getColumn();
         if (column > 0) {
            // If the target column is already passed, a new line is started before padding out to
            // the column.
            if (_currentColumn > column)
               write(_newLine);
            while (_currentColumn < column)
               write((char) _padByte);
         }
      }

      int startOffset = elemNode.getStartOffset();
      if (startOffset > 0) {
         for (int i = 0; i < startOffset; i++)
            write((char) _padByte);
      }

      // Initiators flagged as included in the data are expected inside the characters, so they are
      // not written here.
      if (elemNode.getDelimInitiator() != null &&
            !elemNode.isDelimIncludeInitiator()) {
         writeInitTerm(elemNode.getDelimInitiator());
      }

      // The written length is reset per element; checkLength and end padding compare against it.
      _charsWrittenLen = 0;
      _currentElem = elemNode;

      startElementSubclass(uri, localName, qName, atts);
   }

   @Override
   public void characters(char[] ch, int start, int len) throws SAXException
   {
      if (_ignoreCount > 0)
         return;

      try {

         // Data type 0 passes characters through unchanged; the date types go through the date
         // converter; all other types go to handleBinary.
         int simpleType = _currentElem.getDataType();

         int outlen = -1;
         char[] outChars;
         switch (simpleType) {
         case 0:
            outlen = len;
            outChars = ch;
            break;

         case 23:
         case 30:
         case 31:
         case 32:
            DataFormatConverterDate dfConverter = _ec
                  .getDataFormatConverterDate();

            outlen = dfConverter.convert(
                  false,
                  ch,
                  start,
                  len,
                  _currentElem.getMinSize(),
                  _currentElem.getMaxSize(),
                  simpleType,
                  _currentElem.getDataFormat(),
                  null,
                  _currentElem,
                  _encoding);

            outChars = dfConverter.getOutputBuffer();
            // A converter result of -1 means no conversion happened and the raw input is written
            // as it is.
            if (outlen == -1) {
               outlen = len;
               outChars = ch;
            }
            else {
               // Converted output sits at the start of the converter's own buffer, so the offset
               // into the input no longer applies.
               start = 0;
            }
            break;

            default:
               int[] outlenArray = new int[1];
               outChars = handleBinary(simpleType, ch, start, len, outlenArray);
               outlen = outlenArray[0];
               start = 0;
               break;
         }

         if (outlen != -1) {
            writeConverted(outChars, start, outlen);
         } else {
            Util.impossible("Should have been conversion");
         }

         // TODO
         // Should do this on simple types, doesn't work well with
         // objects, like serialized Java classes
         // Also may be better to do this on word boundaries,
         // whenever outputting something as it comes.
         // Worry about multi-byte chars?
         if (_positional) {
            checkLength();
         }

      } catch (IOException ex) {
         throw new SAXException(ex);
      }
   }

   /**
    * Handles the non-string types for the characters method.
    *
    * @param simpleType
    * @param ch
    * @param start
    * @param len
    * @param outLen (has one element in which the length of the output is returned)
    * @return the converted characters
    * @throws IOException
    * @throws SAXException
    */
   protected abstract char[] handleBinary(
         int simpleType,
         char[] ch,
         int start,
         int len,
         int[] outLen)
      throws IOException, SAXException;

   /**
    * Called by characters once the data has been converted to characters
    * and is ready for output.
    *
    * @param chars
    * @param start
    * @param len
    * @throws IOException
    * @throws SAXException
    */
   protected abstract void writeConverted(
         char[] chars,
         int start,
         int len)
      throws IOException, SAXException;

   /**
    * Called when endElement is called, before the padding and terminator
    * are output.
    */
   public void endElementSubclass(
         String uri,
         String localName,
         String qName)
      throws SAXException
   {

   }

   /* (non-Javadoc)
    * @see com.valtano.transform.runtime.ElemLookupFilter#endElement(java.lang.String, java.lang.String, java.lang.String)
    */
   @Override
   public void endElement(
         String uri,
         String localName,
         String qName)
      throws SAXException
   {

      if (_ignoreCount == 0) {
         // In the case where we are not treating root as visible,
         // this will return true
         // TODO Figure out performance
         if (MapOutputContentHandler.isShowRoot(_stack, localName))
            return;

         // Must get current element before calling super, or it won't
         // be there.
         RuntimeElemNode elemNode = getCurrentElem();
         if (elemNode == null)
            return;

         endElementSubclass(uri, localName, qName);

         // The current element is cleared before padding and terminator output, which are not
         // element content.
         _currentElem = null;

         if (_padOccurs) {
            maybeShortOccursAtEndElement(elemNode);
         }

         // Min or max is used depending on whether this is positional
         // or delimited. Normally at this point they will be the same,
         // but in weird cases where they are different, we use min
         // since it will fail on read
         int size = elemNode.getMinSize();
         if (_positional)
            size = elemNode.getMaxSize();
         // Pad if necessary
         // What about binary items?
         // Padding is not a good idea!
         if (size > 0 && elemNode.getGroupType() == 0) {
            byte padByte = _padByte;
            if (elemNode.getDataType() == Types.STRING)
               // Use this for the padding or a multi-byte letter
               // may get created inadvertently
               padByte = _stringPadByte;

            int padding = size - _charsWrittenLen;
            if (padding > 0) {
               for (int i = 0; i < padding; i++)
                  write((char) padByte);
            }
         }
         _charsWrittenLen = 0;

         // Write out the terminator
         // NOTE: we don't handle the "find" part of it.
         if (elemNode.getDelimTerminator() != null &&
               !elemNode.isDelimIncludeTerminator()) {
            writeInitTerm(elemNode.getDelimTerminator());
         }

         // The ended element is remembered so the next start or end event can decide whether its
         // occurrences are short.
         _prevEndedElem = elemNode;

         // Increment instance count for element
         incrementElemInstanceCount(elemNode);

         super.endElement(uri, localName, qName);

         // After the pop, the current element becomes the enclosing one, so character data
         // following a child lands on its parent.
         StackElem se = getCurrentStackElem();

         if (se != null) {
            _currentElem = (RuntimeElemNode) se.getBaseNode();
         }
      }
      else {
         super.endElement(uri, localName, qName);
      }

      // NOTE: we don't handle the "newLine" trigger
      // it is specific to reading, doesn't work for writing

   }

   /* (non-Javadoc)
    * @see org.xml.sax.helpers.DefaultHandler#ignorableWhitespace(char[], int, int)
    */
   @Override
   public void ignorableWhitespace(
         char[] ch,
         int start,
         int length)
      throws SAXException
   {
   }

   protected void writeInitTerm(String initTerm) throws SAXException
   {
      // Process escaped characters (\\, \n, etc)
      String output = DelimitedRepRuntimeImpl.unescape(initTerm, _newLine);
      // TODO: These special characters are disallowed
      // for write and read, check this during model creation -->
      // Replace \w with space
      output = StringUtils.replace(output, "\\w", " ");
      // Replace \W with space
      output = StringUtils.replace(output, "\\W", " ");

      // Replace \\ with \
      output = StringUtils.replace(output, "\\\\", "\\");

      write(output);
   }

   /**
    * Safe to call without checking for ignoring or not.
    *
    * @param b
    * @throws SAXException
    */
   protected abstract void write(String b) throws SAXException;

   /**
    * Safe to call without checking for ignoring or not.
    *
    * @param b
    * @throws SAXException
    */
   protected abstract void write(char b) throws SAXException;

   /**
    * @throws IOException
    */
   protected abstract void flush() throws IOException;

   @Override
   public ContentHandler asContentHandler() throws IOException
   {
      return this;
   }

   @Override
   public OutputStream getOutputByteStream()
   {
      return null;
   }

   @Override
   public Writer getOutputCharStream()
   {
      return null;
   }

}
