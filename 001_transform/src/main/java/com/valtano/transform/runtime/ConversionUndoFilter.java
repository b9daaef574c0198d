/*
 * SAX filter built on ElemLookupFilter that reverts date and time values to the format they had
 * before data format conversion. startElement looks up the current element and, when its data type
 * is in the date-or-time category, turns on buffering, so characters collects the text instead of
 * forwarding it. endElement runs the shared date converter on the buffered text in the direction
 * opposite to the input flag. It forwards either the converted output or, when the converter
 * returns -1, the original text, before closing the element.
 */
package com.valtano.transform.runtime;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.DataFormatConverterDate;
import com.valtano.transform.Types;
import com.valtano.utillog.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Filter to convert the possible output of the data format conversion process to the data format BEFORE the
 * conversion.
 */
public class ConversionUndoFilter
  extends ElemLookupFilter
{
  private static final Log         _log = LoggerSupport.makeLogger();
  protected MapExecutionContextInternal _mapEc;
  protected MapOrStructRuntimeInternal  _mapRuntime;

  /**
   * Set by startElement for date or time elements and cleared only by reset, which runs after a
   * buffered value has been emitted.
   */
  protected boolean                  _doConversion;
  /**
   * Null until the first characters call after a date or time element starts, so an element with
   * no text triggers no conversion.
   */
  protected StringBuffer             _buffer;
  protected DataFormatConverterDate  _dfConverter;
  
  public ConversionUndoFilter(MapExecutionContextInternal ec,
      RuntimeElemNode rootElem, boolean input)
  {
    super(rootElem, ec, input);
    _mapEc = ec;
    _mapRuntime = ec.getMapRuntime();
    _dfConverter = ec.getDataFormatConverterDate();
    reset();
  }

  protected void reset()
  {
    _doConversion = false;
    _buffer = null;
  }
  
  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts)
    throws SAXException
  {
    super.startElement(uri, localName, qName, atts);
    RuntimeElemNode elemNode = getCurrentElem();
    if (elemNode == null)
      return;
    
    if (Types.isCategory(Types.CAT_DATE_OR_TIME, elemNode.getDataType()))
      _doConversion = true;
    
    if (_doConversion)
    {
      _buffer = null;
    }
  }
  
  @Override
  public void characters(char ch[], int start, int length)
    throws SAXException
  {
    if (_doConversion)
    {
      if (_buffer == null)
        _buffer = new StringBuffer();
      if (_log.isDebugEnabled())
        _log.debug("characters - saving for conversion '"
            + new String(ch, start, length) + "'");

      _buffer.append(ch, start, length);
    } else
    {
      super.characters(ch, start, length);
    }

  }
  
  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException
  {
    if (_doConversion && _buffer != null)
    {

      int len = _buffer.length();
      char[] ch = new char[len];
      _buffer.getChars(0, len, ch, 0);

      // Direction is reversed because the conversion is being undone
      int outlen = _dfConverter.convert(!_input, ch, 0, len, -1, -1,
          getCurrentElem().getDataType(), getCurrentElem().getDataFormat(),
          null, getCurrentElem(), null);
      if (outlen == -1)
      {
        // No conversion done
        super.characters(ch, 0, len); 
      } else
      {
        super.characters(_dfConverter.getOutputBuffer(), 0, outlen);
      }
      reset();
    }
    super.endElement(uri, localName, qName);
  }
}
