package com.valtano.transform.rep.delimited;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.DataFormatConverterBinary;
import com.valtano.transform.rep.RepHandlerStructs;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.rep.DelimitedRepRuntimeImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.util.NullWriter;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import org.eclipse.core.runtime.IStatus;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DelimitedCharWriter extends AbstractDelimitedWriter
{

	private static final Log _log = LoggerSupport.makeLogger();

	private Writer _output;
	private boolean _ignoreWhitespace;
	protected boolean _outputChars;

	/**
	 * True if the 'header' has been written for a csv table.
	 */
	protected boolean _headerWritten;
	protected boolean _firstHeaderDelimiterWritten;
	protected boolean _firstBodyDelimiterWritten;

	private final DelimitedRepRuntimeImpl _repRuntime;

	/** The text of the current field with quotes, written when it ends */
	private final StringBuilder _quotedText = new StringBuilder();

	public DelimitedCharWriter(DelimitedRepRuntimeImpl repNode, IoRuntime ioRuntime, MapExecutionContextInternal ec, RuntimeElemNode rootElem)
	{
		super(repNode, ioRuntime, ec, rootElem);
		_repRuntime = repNode;
		// Character output pads with spaces.
		_padByte = ' ';
		_ignoreWhitespace = false;
	}

	@Override
	public void flush() throws IOException
	{
		_output.flush();
	}

	@Override
	public void setOutputCharStream(Writer output)
	{
		_output = output;
	}

	@Override
	public void setOutputByteStream(OutputStream output)
	{
		_output = new OutputStreamWriter(output, Charset.forName(_encoding));
	}

	@Override
	public void startDocument() throws SAXException
	{
		if (_output == null)
		{
			_output = new NullWriter();
		}
		super.startDocument();
	}

	@Override
	public void endDocument() throws SAXException
	{
		if (_output != null)
		{
			try
			{
				_output.close();
			}
			catch (IOException e)
			{
				throw new SAXException(e);
			}
		}
		super.endDocument();
	}

	protected void writeName(RuntimeElemNode childElem, int suffix) throws SAXException
	{
		String localName = childElem.getLocalName();

		// The delimiter goes before every header name except the first, so the header has no
		// leading or trailing delimiter.
		if (_firstHeaderDelimiterWritten)
			write(_repNode.getDelimiterToUse());

		_firstHeaderDelimiterWritten = true;
		write(localName);
		// Handle case where there are multiple children with the same name
		if (childElem.hasMultipleWithSameName())
		{
			write("_");
			write(Integer.toString(childElem.getNodeNameIndex()));
		}

		// If there are more than one columns with the same name (repetition
		// or occurmax = occurmin > 1)
		if (suffix > 0)
		{
			write("_");
			write(Integer.toString(suffix));
		}
	}

	// Write the delimited header
	protected void writeHeader(RuntimeElemNode startElem, String prefix, int level) throws SAXException
	{
		int len = startElem.getChildCount();

		for (int idx = 0; idx < len; idx++)
		{
			RuntimeElemNode childElem = (RuntimeElemNode)startElem.getChildAt(idx);
			// Group elements write no column of their own; only their leaves do. The prefix is
			// built but not written into the names.
			if (childElem.getChildCount() > 0)
			{
				String localName = childElem.getLocalName();
				String nextPrefix = prefix != null ? prefix + "_" + localName : localName;
				writeHeader(childElem, nextPrefix, level + 1);
			}
			// A field that holds nothing, like a row's terminator, has no column
			else if (childElem.getMaxSize() != 0)
			{
				int repeatCount = childElem.getOccurMinTimes();
				// An optional leaf, with a min of 0, still gets one column.
				if (repeatCount == 0)
					repeatCount = 1;
				// An unbounded or variable count cannot be shown as a fixed set of columns, so a
				// status item is added; the min count is still used.
				if (repeatCount != childElem.getOccurMaxTimes() || childElem.getOccurMaxTimes() == -1)
				{
					// Report that the min and max occurrences differ
					StatusItemInternal statusItem = _ec.getExecutionStatusInternal()
							.addItem(IStatus.ERROR, 818);
					statusItem.addNode(childElem);
				}

				// Generate as many 'columns' as specified in the map
				if (repeatCount > 1)
				{
					for (int r = 0; r < repeatCount; r++)
					{
						writeName(childElem, r + 1);
					}
				}
				else
				{
					writeName(childElem, 0);
				}
			}
		}
	}

	@Override
	protected void startElementSubclass(String uri, String localName,
			String qName, Attributes atts) throws SAXException
	{
		// The header is written once, when the first row element starts, and is followed by a
		// newline.
		if (!_headerWritten && _repNode.isOutputDelimitedHeader() && _repRuntime.isRow(_currentElem))
		{
			writeHeader(_currentElem, null, 0);
			write(_repNode.getNewLineToUse());
			_headerWritten = true;
		}

		if (!_repNode.isOutputAsDelimited())
			return;

		// The delimiter goes before every leaf field except the first in a row (none before a
		// field that holds nothing, like a row's terminator); the flag is reset at the end of each
		// row.
		if (!_repRuntime.isRow(_currentElem) && _currentElem.getChildCount() == 0
				&& _currentElem.getMaxSize() != 0)
		{
			if (_firstBodyDelimiterWritten)
				write(_repNode.getDelimiterToUse());
			_firstBodyDelimiterWritten = true;
		}
	}

	@Override
	public void characters(char[] ch, int start, int len) throws SAXException
	{
		// The text of a field whose rep handler quotes it is written when the field ends
		if (_ignoreCount == 0 && _currentElem != null && _currentElem.getRepHandlerStruct() != null)
		{
			_quotedText.append(ch, start, len);
			return;
		}
		super.characters(ch, start, len);
	}

	@Override
	public void endElementSubclass(String uri, String localName, String qName)
			throws SAXException
	{
		// A field with quotes (RepHandlerStructs): quoted when they are required or when the text
		// holds the delimiter, a quote or a line end, a quote in it doubled (the release of the
		// closing quote)
		if (_currentElem.getRepHandlerStruct() != null)
		{
			String text = _quotedText.toString();
			_quotedText.setLength(0);
			String delimiter = DelimitedRepRuntimeImpl.unescape(_repNode.getDelimiterToUse(), _newLine);
			if (RepHandlerStructs.REQUIRED_QUOTES.equals(_currentElem.getRepHandlerStruct().getName())
					|| text.contains(delimiter) || text.contains("\"") || text.contains("\n")
					|| text.contains("\r"))
			{
				text = "\"" + text.replace("\"", "\"\"") + "\"";
			}
			write(text);
			_charsWrittenLen += text.length();
		}

		if (!_repNode.isOutputAsDelimited())
			return;

		// Ending a row writes the newline and clears the flag, so the next row starts with no
		// delimiter.
		if (_repRuntime.isRow(_currentElem))
		{
			write(_repNode.getNewLineToUse());
			_firstBodyDelimiterWritten = false;
			return;
		}
	}

	@Override
	protected char[] handleBinary(int simpleType, char[] ch, int start, int len,
			int[] outlenArray) throws IOException, SAXException
	{
		// Binary types are always converted
		if (simpleType == 3)
		{
			return binaryConvert(simpleType, ch, start, len, outlenArray);
		}

		// Byte data formats are always converted
		if (_currentElem.getDataFormat() == ElemNode.DF_INT_SAP_IDOC
				|| _currentElem.getDataFormat() == ElemNode.DF_DEC_SAP_IDOC)
		{
			return binaryConvert(simpleType, ch, start, len, outlenArray);
		}

		// Decimals are converted only when binary encoding of decimals is enabled
		if (simpleType == 22
				&& (_repRuntime.isBinaryEncodeDecimals()))
		{
			return binaryConvert(simpleType, ch, start, len, outlenArray);
		}

		outlenArray[0] = len;
		// When start is 0, the caller's array is returned as it is, and its true length is passed
		// in outlenArray[0].
		if (start == 0)
		{
			// This happens with String that are marked with type binary, but aren't
			return ch;
		}

		// Otherwise the slice is copied so that the returned array starts at 0.
		char[] res = new char[len];
		System.arraycopy(ch, start, res, 0, len);

		return res;
	}

	private char[] binaryConvert(int simpleType, char[] ch, int start, int len,
			int[] outlenArray)
	{

		DataFormatConverterBinary dfConverter = _ec.getDataFormatConverterBinary();
		// Output is always big-endian here.
		outlenArray[0] = dfConverter.convert(false, ch, start, len, _currentElem.getMinSize(),
				simpleType, _currentElem.getDataFormat(), null, _encoding,
				true, true, !_repNode.isBinaryEncodeDecimals(),
				_currentElem.getDecimalPositions());

		return dfConverter.getOutputBuffer();
	}

	@Override
	protected void writeConverted(char[] outChars, int start,
			int outlen) throws IOException, SAXException
	{
		write(outChars, start, outlen);
		_charsWrittenLen += outlen;
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException
	{
		// Whitespace is dropped while content is being ignored.
		if (_ignoreCount > 0)
			return;

		if (_ignoreWhitespace)
			return;
		write(ch, start, length);
	}

	protected void updateColumn(char[] ch, int start, int length)
	{
		for (int i = 0; i < length; i++)
		{
			if (ch[start + i] == _newLineTrigger)
			{
				_currentColumn = 1;
			}
			else if (ch[start + i] != _newLineIgnore)
				_currentColumn++;
		}
	}

	@Override
	protected void write(String s) throws SAXException
	{
		try
		{
			updateColumn(s.toCharArray(), 0, s.length());
			_output.write(s);
		}
		catch (IOException e)
		{
			throw new SAXException(e);
		}
	}

	@Override
	protected void write(char ch) throws SAXException
	{
		try
		{
			updateColumn(new char[] {ch}, 0, 1);
			_output.write(ch);
		}
		catch (IOException e)
		{
			throw new SAXException(e);
		}
	}

	protected void write(char[] ch, int start, int length) throws SAXException
	{
		try
		{
			updateColumn(ch, start, length);
			_output.write(ch, start, length);
		}
		catch (IOException e)
		{
			throw new SAXException(e);
		}
	}

	@Override
	public Writer getOutputCharStream()
	{
		return _output;
	}

	@Override
	protected void checkLength()
	{
		// The length is not checked here for these data formats
		if (_currentElem.getDataFormat() == ElemNode.DF_DEC_PACKED_SIGNED ||
				_currentElem.getDataFormat() == ElemNode.DF_DEC_PACKED)
			return;

		super.checkLength();
	}

	@Override
	protected void writeInitTerm(String s) throws SAXException
	{
		// Initiators equal to the delimiter or the new line are not written here, because the
		// field delimiter is already written in startElementSubclass and the new line at the end
		// of each row.
		if (_repNode.isOutputAsDelimited() && (s.equals(_repNode.getDelimiter())
				|| DelimitedRepRuntimeImpl.unescape(s, _newLine).equals(_newLine)))
		{
			// Initiator delimiters are only output when the node is not
			// output as
			// delimited.
			return;
		}
		super.writeInitTerm(s);
	}

}
