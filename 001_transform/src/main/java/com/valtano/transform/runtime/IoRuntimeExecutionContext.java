package com.valtano.transform.runtime;

import javax.xml.transform.Result;

/**
 * The state of one io function during one map execution. The execution context creates it on
 * first use through IoRuntime.getExecutionContext and calls cleanup when the map terminates.
 */
public interface IoRuntimeExecutionContext
{
    /**
     * @return the result given for the map element of the io function, null if none
     */
    public Result getElemResult();

    /**
     * Replaces any result set before; only one result is kept.
     */
    public void setElemResult(Result result);

    /**
     * Releases what this context holds; called once when the map execution terminates.
     */
    public void cleanup(MapExecutionContextInternal ec);
}
