/*
 * Base for readers that turn a character stream into SAX events. parse checks that the source is a
 * StreamSource and records a fatal result item otherwise. It then opens a buffered reader using
 * the encoding and binary settings from the IoRuntime, if one was set. It registers itself as the
 * document locator and wraps parseSubclass between startDocument and endDocument, closing the
 * reader in every case. The default parseSubclass feeds one character at a time to the subclass's
 * processBuffer and keeps the line and column that the locator methods report.
 */
package com.valtano.transform.rep;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.SourceResultDescriber;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.util.AbstractXmlReader;
import com.valtano.util.ByteLocator;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;
import com.valtano.utillog.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.stream.StreamSource;
import org.talend.transform.runtime.api.ExecutionStatus;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/***
 * Provides basic support for reading text files.
 * 
 * This class is a base class used by other classes that process specific file
 * types.
 */
public abstract class AbstractFileReader extends AbstractXmlReader implements
                                                                   ByteLocator,
                                                                   SourceLocator
{

    private static final Log _log = LoggerSupport.makeLogger();

    private static final int EOF = -1;

    protected BufferedReader _reader;
    /**
     * Line and column are 1-based; the constructor starts both at 1.
     */
    protected int _currentLine;
    protected int _currentCol;
    protected StreamSource _inputSource;

    /**
     * Optional. When it is null, parse uses a null encoding and a non-binary stream, so it must be
     * set before parse to take effect.
     */
    protected IoRuntime _ioRuntime;

    // Used for counting chars read
    protected int _count;

    // Current state for analysis
    protected int _state;

    // The result container for this operation
    protected ExecutionStatusInternal _results;

    /**
     * Failures are added as items to the shared results container rather than thrown.
     */
    protected AbstractFileReader(ExecutionStatusInternal results)
    {
        _log.debug("init");
        _results = results;
        _currentLine = 1;
        _currentCol = 1;
    }

    public void setIoRuntime(IoRuntime runtime)
    {
        _ioRuntime = runtime;
    }

    /**
     * A null source also fails the instanceof test; it only skips the description of the given
     * source.
     */
    protected boolean checkSource(Source inputSource)
    {
        if (!(inputSource instanceof StreamSource))
        {
            StatusItemInternal si = _results.addItem(ExecutionStatus.FATAL,
                                                     338);
            if (inputSource != null)
            {
                si.addDescription("Source",
                                  inputSource
                                      + " ("
                                      + SourceResultDescriber.getDescription(inputSource.getClass())
                                      + ")");
            }
            si.addDescription(Messages.AbstractFileReader_0 + " Source",
                              StreamSource.class.getName()
                                  + " ("
                                  + SourceResultDescriber.getDescription(StreamSource.class)
                                  + ")");
            return false;
        }
        return true;
    }

    @Override
    public void parse(Source inputSource)
        throws IOException,
            SAXException
    {
        ContentHandler ch = getContentHandler();
        // On a rejected source parse returns quietly with no document events, so callers must
        // inspect the results for the fatal item.
        if (!checkSource(inputSource))
        {
            return;
        }
        _inputSource = (StreamSource) inputSource;

        if (_log.isDebugEnabled())
            _log.debug("parse from: " + _inputSource + " ch: " + ch);

        boolean binary = false;
        String encoding = null;
        if (_ioRuntime != null)
        {
            binary = _ioRuntime.getRepRuntime().isUseBinaryStream();
            encoding = _ioRuntime.getRepRuntime().getEncoding();
        }
        _reader = XmlUtils.bufferedReaderFromStreamSource(_inputSource,
                                                          encoding,
                                                          binary);
        // Null this out so it does not close the input stream when closing the
        // Reader
        _inputSource.setReader(null);

        // The locator is registered before startDocument so the handler can keep it for the whole
        // parse.
        ch.setDocumentLocator(this);
        ch.startDocument();
        try
        {
            // endDocument runs only if parseSubclass finishes without an exception; the finally
            // block closes the reader either way.
            parseSubclass();
            ch.endDocument();
        }
        finally
        {
            _log.debug("closing reader");
            _reader.close();
        }
    }

    protected void parseSubclass()
        throws IOException,
            SAXException
    {
        // Reset at the start of each pass for subclasses to count characters.
        _count = 0;

        while (true)
        {
            int c = _reader.read();
            if (c == EOF)
            {
                processEof();
                break;
            }
            boolean incrCol = false;
            // The line moves before processBuffer runs, so a newline is reported at column 1 of
            // the next line. For "ab\nc" the positions are a 1:1, b 1:2, \n 2:1 and c 2:1.
            if (c == '\n')
            {
                _currentLine++;
                _currentCol = 1;
            }
            else if (c != '\r')
            // Don't count carriage returns as an increment in column
            {
                incrCol = true;
            }

            // Stopping here skips processEof, which runs only when the stream is exhausted.
            if (!processBuffer(c))
                break;
            // The column moves only after processBuffer, so each character sees its own column.
            if (incrCol)
                _currentCol++;
        }

    }

    /**
     * Process the current buffer of data.
     */
    // Returns true if all is OK, or false if processing should stop.
    abstract protected boolean processBuffer(int c)
        throws SAXException,
            IOException;

    /**
     * Process the end of file. Subclasses should override if necessary.
     * 
     * @throws SAXException
     */

    protected void processEof()
        throws SAXException
    {
    }

    /*** Tells us the current column number. */
    @Override
    public int getColumnNumber()
    {
        return _currentCol;
    }

    /*** Tells us the line number. */
    @Override
    public int getLineNumber()
    {
        return _currentLine;
    }

    // Come from source locator
    @Override
    public String getPublicId()
    {
        // Valid only after parse has accepted a StreamSource; before that _inputSource is null.
        return _inputSource.getPublicId();
    }

    @Override
    public int compareTo(Object other)
    {
        Util.impossible("should not be called here");
        return 0;
    }

    @Override
    public String getSystemId()
    {
        return _inputSource.getSystemId();
    }

    /*** Reads up to length chars from the reader into buffer at offset; returns the number read. */
    public static int readFully(Reader input,
                                char[] buffer,
                                int offset,
                                int length)
        throws IOException
    {
        // A zero length returns 0 without reading.
        if (length < 0)
        {
            throw new IllegalArgumentException("Length must not be negative: "
                + length);
        }
        int remaining;
        for (remaining = length; remaining > 0;)
        {
            int location = length - remaining;
            // read may return fewer characters than asked, so the loop continues at the next
            // offset. With length 10 and reads of 6 then 4 the result is 10; if EOF follows the
            // first 6, it is 6.
            int count = input.read(buffer, offset + location, remaining);
            if (-1 == count)
            { // EOF
                break;
            }
            remaining -= count;
        }
        return length - remaining;
    }

    public static BufferedReader toBufferedReader(Reader reader)
    {
        // An existing BufferedReader is returned as is rather than wrapped a second time.
        return reader instanceof BufferedReader
            ? (BufferedReader) reader
            : new BufferedReader(reader);
    }

}
