/*
 * Holds the element result of one io function for one map execution. Cleanup only drops the
 * reference, so the Result is not kept after the map terminates.
 */
package com.valtano.transform.runtime;

import javax.xml.transform.Result;

public class IoRuntimeExecutionContextImpl
    implements IoRuntimeExecutionContext
{
    protected Result _elemResult;

    public Result getElemResult()
    {
        return _elemResult;
    }

    public void setElemResult(Result result)
    {
        _elemResult = result;
    }

    public void cleanup(MapExecutionContextInternal ec)
    {
        _elemResult = null;
    }

    public String toString()
    {
        return getClass().getName() + " elemResult: " + _elemResult;
    }
}
