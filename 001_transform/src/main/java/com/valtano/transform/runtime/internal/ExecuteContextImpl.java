/*
 * Plain holder implementing ExecuteContext: it keeps the execution engine fixed at construction
 * and the output map element, which stays null until it is set.
 */
package com.valtano.transform.runtime.internal;

import com.valtano.transform.map.MapElemNode;

public class ExecuteContextImpl
    implements ExecuteContext
{
    /**
     * Final, so every getExecutionEngine call returns the engine passed to the constructor, null
     * included.
     */
    protected final ExecutionEngine _executionEngine;

    protected MapElemNode _outputMapElem;

    /**
     * @param executionEngine the engine supplying element values, may be null
     */
    public ExecuteContextImpl(ExecutionEngine executionEngine)
    {
        _executionEngine = executionEngine;
    }

    public ExecutionEngine getExecutionEngine()
    {
        return _executionEngine;
    }

    public MapElemNode getOutputMapElem()
    {
        return _outputMapElem;
    }

    public void setOutputMapElem(MapElemNode outputMapElem)
    {
        _outputMapElem = outputMapElem;
    }
}
