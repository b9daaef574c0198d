package com.valtano.transform.runtime;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Io context that can carry a stream given by the caller: an input stream to read instead of the
 * URL, or an output stream to write to instead of the URL.
 */
public interface IoStreamRuntimeExecutionContext
    extends IoRuntimeExecutionContext
{
    public InputStream getInputStream();

    /**
     * IoStreamRuntimeExecutionContextImpl closes a stream set here when the map terminates.
     */
    public void setInputStream(InputStream inputStream);

    public OutputStream getOutputStream();

    /**
     * IoStreamRuntimeExecutionContextImpl closes a stream set here when the map terminates.
     */
    public void setOutputStream(OutputStream outputStream);
}
