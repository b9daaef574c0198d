package com.valtano.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import javax.xml.transform.Result;

import org.xml.sax.ContentHandler;

/**
 * Something that turns SAX events into output of a data format, written to a byte stream, a
 * character stream or a result.
 */
public interface Serializer
{
    /**
     * @return the handler that receives the SAX events to write
     */
    ContentHandler asContentHandler() throws IOException;

    OutputStream getOutputByteStream();

    Writer getOutputCharStream();

    /**
     * One of three ways to name the target, along with setOutputCharStream and setResult; the
     * events reach it through asContentHandler.
     */
    void setOutputByteStream(OutputStream output);

    void setOutputCharStream(Writer output);

    /**
     * Sets where the output goes; the kinds of result accepted depend on the serializer.
     */
    void setResult(Result result);
}
