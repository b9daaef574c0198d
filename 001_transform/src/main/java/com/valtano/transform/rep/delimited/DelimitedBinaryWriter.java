/*
 * Writes delimited output as raw bytes to an OutputStream, turning each char into one byte. Binary
 * field values go through the execution context's binary converter, using the byte order chosen
 * from the rep node's number encoding. Every write also updates the column counter. A missing
 * stream is replaced at document start by one that discards output, and the stream is closed at
 * document end before the base class finishes.
 */
package com.valtano.transform.rep.delimited;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.DataFormatConverterBinary;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.rep.DelimitedRepRuntimeImpl;
import com.valtano.util.NullOutputStream;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.io.OutputStream;

import org.xml.sax.SAXException;

public class DelimitedBinaryWriter extends AbstractDelimitedWriter
{

	private static final Log _log = LoggerSupport.makeLogger();

	private OutputStream _output;
	protected boolean _bigEndian;

	public DelimitedBinaryWriter(DelimitedRepRuntimeImpl repNode, IoRuntime ioRuntime, MapExecutionContextInternal ec, RuntimeElemNode rootElem)
	{
		super(repNode, ioRuntime, ec, rootElem);

		// 0 is little endian, 1 is big endian
		switch (_repNode.getNumberEncoding())
		{
			case 0:
				_bigEndian = false;
				break;
			case 1:
				_bigEndian = true;
				break;
			default:
				Util.impossible("Invalid number encoding: " + _repNode.getNumberEncoding());
				break;
		}
	}

	@Override
	protected void flush() throws IOException
	{
		_output.flush();
	}

	@Override
	public void setOutputByteStream(OutputStream output)
	{
		_output = output;
	}

	@Override
	public void startDocument() throws SAXException
	{
		// Without a stream from setOutputByteStream, output is discarded instead of failing on a
		// null stream.
		if (_output == null)
		{
			_output = new NullOutputStream();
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
				// The close failure is rethrown as a SAXException so the SAX caller sees it.
				throw new SAXException(e);
			}
		}
		super.endDocument();
	}

	protected void updateColumn(byte[] ch, int start, int length)
	{
		// The newline trigger resets the column to 1, the ignored byte leaves it unchanged, and
		// any other byte adds one; for example, "ab\ncd" with trigger '\n' ends at column 3.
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
	protected char[] handleBinary(int simpleType, char[] ch, int start, int len,
			int[] outlenArray) throws IOException, SAXException
	{
		DataFormatConverterBinary dfConverter = _ec.getDataFormatConverterBinary();
		// The result length goes into outlenArray[0], and the bytes are read from the converter's
		// output buffer.
		outlenArray[0] = dfConverter.convert(false, ch, start, len, _currentElem.getMinSize(),
				simpleType, _currentElem.getDataFormat(), null, _encoding, _bigEndian, false,
				true,
				_currentElem.getDecimalPositions());

		return dfConverter.getOutputBuffer();
	}

	@Override
	protected void writeConverted(char[] outChars, int start,
			int outlen) throws IOException
	{
		// Create internal array for binary, we want all 8 bits in the bytes
		byte[] outByteCh = new byte[outlen];
		for (int i = 0; i < outByteCh.length; i++)
		{
			// The cast keeps only the low 8 bits, so chars above 255 lose their high byte.
			outByteCh[i] = (byte)outChars[i + start];
		}
		updateColumn(outByteCh, 0, outlen);
		_output.write(outByteCh);
		// Only converted field output adds to _charsWrittenLen; the single write methods below do
		// not.
		_charsWrittenLen += outlen;
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException
	{
		// Don't write any whitespace
	}

	protected void write(byte ch) throws SAXException
	{
		try
		{
			updateColumn(new byte[] {ch}, 0, 1);
			_output.write(ch);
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
			updateColumn(new byte[] {(byte)ch}, 0, 1);
			// OutputStream.write(int) writes only the low 8 bits of ch, the same byte the column
			// update saw.
			_output.write(ch);
		}
		catch (IOException e)
		{
			throw new SAXException(e);
		}
	}

	@Override
	protected void write(String s) throws SAXException
	{
		try
		{

			byte[] bytes;
			if (_encoding == null)
			{
				// With no encoding set, the platform default charset is used.
				bytes = s.getBytes();
			}
			else
			{
				bytes = s.getBytes(_encoding);
			}

			updateColumn(bytes, 0, bytes.length);
			_output.write(bytes);
		}
		catch (IOException e)
		{
			throw new SAXException(e);
		}
	}

	@Override
	public OutputStream getOutputByteStream()
	{
		return _output;
	}

}
