package com.valtano.util;

import java.io.OutputStream;

/**
 * Writes everything to two streams: the main stream and a copy (commons-io's tee, which closes
 * both).
 */
public class TeeOutputStream extends org.apache.commons.io.output.TeeOutputStream
{
    public TeeOutputStream(OutputStream main, OutputStream copy)
    {
        super(main, copy);
    }

    /**
     * @return the stream at the end of the chain of main streams (the stream itself when it is
     *         not a tee)
     */
    public static OutputStream getUltimateOutputStream(OutputStream os)
    {
        // Only tees of this class are followed; a plain commons-io tee ends the walk.
        while (os instanceof TeeOutputStream) {
            // out is the main stream; the copy branch is never visited.
            os = ((TeeOutputStream)os).out;
        }
        return os;
    }
}
