package com.valtano.util;

import java.io.Writer;

/**
 * A writer that drops everything written to it.
 */
public class NullWriter extends Writer
{
    public NullWriter()
    {
    }

    @Override
    public void write(char[] cbuf, int off, int len)
    {
    }

    @Override
    public void write(int c)
    {
    }

    @Override
    public void write(String str, int off, int len)
    {
    }

    @Override
    public void flush()
    {
    }

    @Override
    public void close()
    {
    }
}
