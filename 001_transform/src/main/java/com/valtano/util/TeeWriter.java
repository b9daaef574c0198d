package com.valtano.util;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes everything to two writers: the main writer and a copy.
 */
public class TeeWriter extends Writer
{
    protected Writer _main;

    protected Writer _copy;

    public TeeWriter(Writer main, Writer copy)
    {
        _main = main;
        _copy = copy;
    }

    /**
     * @return the writer at the end of the chain of main writers (the writer itself when it is
     *         not a tee)
     */
    public static Writer getUltimateWriter(Writer w)
    {
        while (w instanceof TeeWriter) {
            // Only the main branch is followed; copies are never visited.
            w = ((TeeWriter)w)._main;
        }
        return w;
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException
    {
        // Main first: if it throws, the copy does not get this chunk.
        _main.write(cbuf, off, len);
        _copy.write(cbuf, off, len);
    }

    @Override
    public void flush() throws IOException
    {
        // If flushing the main writer throws, the copy is not flushed; only close guards the copy.
        _main.flush();
        _copy.flush();
    }

    /**
     * Closes both writers; the copy is closed even when closing the main writer fails.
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
