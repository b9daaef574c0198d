/*
 * Decodes the bytes written to it and passes the resulting characters to the wrapped writer,
 * holding undecoded bytes between calls. Each write copies bytes into a fixed 128-byte input
 * buffer in chunks, and decodes after every chunk into a 1024-char buffer that is drained to the
 * writer. Close decodes with end of input, flushes the decoder and closes the writer.
 */
package com.valtano.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * An output stream that decodes the bytes written to it and passes the characters to a writer.
 * Bytes of a character split across two writes are kept until the character is complete.
 */
public class WriterOutputStream extends OutputStream
{
    protected final Writer         _writer;

    protected final CharsetDecoder _decoder;

    private final ByteBuffer       _in  = ByteBuffer.allocate(128);

    private final CharBuffer       _out = CharBuffer.allocate(1024);

    /**
     * Decodes with the default encoding ({@link Util#getDefaultEncoding()}).
     */
    public WriterOutputStream(Writer writer)
    {
        this(writer, Util.getDefaultEncoding());
    }

    public WriterOutputStream(Writer writer, String encoding)
    {
        _writer = writer;
        _decoder = Charset.forName(encoding).newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
    }

    @Override
    public void write(int b) throws IOException
    {
        write(new byte[] { (byte)b }, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        while (len > 0) {
            // The input buffer has a fixed size, so large writes go in pieces: with an empty
            // buffer, a 300-byte write is taken as 128, 128 and 44 bytes.
            int n = Math.min(len, _in.remaining());
            _in.put(b, off, n);
            off += n;
            len -= n;
            decode(false);
        }
    }

    private void decode(boolean endOfInput) throws IOException
    {
        // Flip makes the buffered bytes readable; the compact at the end moves any bytes of an
        // incomplete character to the front for the next put.
        _in.flip();
        // One decode pass stops when the char buffer fills, so passes repeat until a pass yields
        // no characters.
        while (true) {
            _decoder.decode(_in, _out, endOfInput);
            if (_out.position() == 0) {
                break;
            }
            _writer.write(_out.array(), 0, _out.position());
            _out.clear();
        }
        _in.compact();
    }

    @Override
    public void flush() throws IOException
    {
        _writer.flush();
    }

    @Override
    public void close() throws IOException
    {
        // With end of input set, trailing bytes of an incomplete character are treated as
        // malformed and replaced.
        decode(true);
        _decoder.flush(_out);
        if (_out.position() > 0) {
            _writer.write(_out.array(), 0, _out.position());
            _out.clear();
        }
        _writer.close();
    }
}
