package com.valtano.transform.struct;

import com.valtano.transform.runtime.MapExecutionContextInternal;

import javax.xml.transform.Result;

/**
 * The runtime of a struct that takes the output of a map itself (instead of a document), for
 * example the importer structs that build structs from the map's output.
 */
public interface StructWithMapRuntime
{
    /**
     * @return the result the map writes its output to, or null if it cannot be made (the error is
     *         in the execution status)
     */
    public Result getOutputResult(MapExecutionContextInternal ec);
}
