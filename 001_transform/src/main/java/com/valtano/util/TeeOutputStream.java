package com.valtano.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes everything to two streams: the main stream and a copy.
 */
public class TeeOutputStream extends OutputStream
{
    protected OutputStream _main;

    protected OutputStream _copy;

    public TeeOutputStream(OutputStream main, OutputStream copy)
    {
        _main = main;
        _copy = copy;
    }

    /**
     * @return the stream at the end of the chain of main streams (the stream itself when it is
     *         not a tee)
     */
    public static OutputStream getUltimateOutputStream(OutputStream os)
    {
        while (os instanceof TeeOutputStream) {
            os = ((TeeOutputStream)os)._main;
        }
        return os;
    }

    @Override
    public void write(int b) throws IOException
    {
        _main.write(b);
        _copy.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        _main.write(b, off, len);
        _copy.write(b, off, len);
    }

    @Override
    public void flush() throws IOException
    {
        _main.flush();
        _copy.flush();
    }

    /**
     * Closes both streams; the copy is closed even when closing the main stream fails.
     */
    @Override
    public void close() throws IOException
    {
        try {
            _main.close();
        } finally {
            _copy.close();
        }
    }
}
