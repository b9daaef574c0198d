/*
 * Adds caller-given input and output streams to the io context. Cleanup first clears the element
 * result through the base class. It then closes each stream that is set and clears its field.
 */
package com.valtano.transform.runtime;

import com.valtano.base.LoggerSupport;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoStreamRuntimeExecutionContextImpl
    extends IoRuntimeExecutionContextImpl
    implements IoStreamRuntimeExecutionContext
{
    private static final Log _log = LoggerSupport.makeLogger();

    protected InputStream _inputStream;

    protected OutputStream _outputStream;

    public InputStream getInputStream()
    {
        return _inputStream;
    }

    public void setInputStream(InputStream inputStream)
    {
        _inputStream = inputStream;
    }

    public OutputStream getOutputStream()
    {
        return _outputStream;
    }

    public void setOutputStream(OutputStream outputStream)
    {
        _outputStream = outputStream;
    }

    /**
     * The streams set here were opened for this execution, so they are closed when it terminates.
     */
    public void cleanup(MapExecutionContextInternal ec)
    {
        super.cleanup(ec);
        // A failure to close is logged, not thrown, so an input-stream error still lets the output
        // stream be closed and cleanup finish. The field is cleared even when close fails, so a
        // second cleanup skips the stream.
        if (_inputStream != null)
        {
            try
            {
                _inputStream.close();
            }
            catch (IOException ex)
            {
                _log.warn("Problem closing input stream of: " + this, ex);
            }
            _inputStream = null;
        }
        if (_outputStream != null)
        {
            try
            {
                _outputStream.close();
            }
            catch (IOException ex)
            {
                _log.warn("Problem closing output stream of: " + this, ex);
            }
            _outputStream = null;
        }
    }

    /**
     * Used in the cleanup warnings to say which context's stream failed to close.
     */
    public String toString()
    {
        return getClass().getName() + " in: " + _inputStream + " out: "
            + _outputStream + " elemResult: " + _elemResult;
    }
}
