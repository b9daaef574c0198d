package com.valtano.transform.runtime.internal;

import com.valtano.transform.map.MapElemNode;

/**
 * The context in which the expressions of a map are executed directly (without generated code).
 */
public interface ExecuteContext
{
    /**
     * @return the engine that supplies element values, null if the expressions only use constants
     */
    public ExecutionEngine getExecutionEngine();

    /**
     * @return the output map element being produced
     */
    public MapElemNode getOutputMapElem();

    /**
     * emitOutput produces the output of the element set here.
     */
    public void setOutputMapElem(MapElemNode outputMapElem);
}
