package com.valtano.util;

import java.io.OutputStream;

/**
 * An output stream that drops everything written to it.
 */
public class NullOutputStream extends OutputStream
{
    public NullOutputStream()
    {
    }

    @Override
    public void write(int b)
    {
    }

    @Override
    public void write(byte[] b, int off, int len)
    {
    }
}
