package com.valtano.transform.runtime.func;

import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;

import org.xml.sax.ContentHandler;
import org.xml.sax.XMLReader;

/**
 * Runtime of an io function that reads a document.
 */
public interface IoReadRuntime
    extends IoRuntime
{
    /**
     * @return the reader that parses the document of this io function into the map reader, null
     *         if it cannot be read
     */
    public XMLReader createReader(MapExecutionContextInternal ec,
        MapOrStructRuntimeInternal mapRuntime, ContentHandler mapReader);
}
