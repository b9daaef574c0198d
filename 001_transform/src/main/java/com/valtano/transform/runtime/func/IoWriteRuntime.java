package com.valtano.transform.runtime.func;

import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;
import com.valtano.transform.runtime.MapOutputContentHandler;

import org.xml.sax.ContentHandler;

/**
 * Runtime of an io function that writes a document.
 */
public interface IoWriteRuntime
    extends IoRuntime
{
    public boolean isAppend();

    public void setAppend(boolean append);

    /**
     * @return true if the result of the execution context is written to when no other is given
     */
    public boolean isUseExecutionContextResult();

    public void setUseExecutionContextResult(boolean useExecutionContextResult);

    /**
     * @return the handler that receives the output of the map element and writes the document
     */
    public ContentHandler createContentHandler(MapExecutionContextInternal ec,
        MapOrStructRuntimeInternal mapRuntime, MapOutputContentHandler moCh,
        int ioExprInt, String url);

    /**
     * Ends the document written through the handler from createContentHandler.
     */
    public void finishContentHandler(MapExecutionContextInternal ec,
        MapOrStructRuntimeInternal mapRuntime, ContentHandler ch);
}
