package com.valtano.transform;

import com.valtano.transform.runtime.RuntimeEngineInternal;

/**
 * A class that the command line (-exec) can name and run inside a started runtime. It is created
 * through its no-argument constructor, so implementations must have one.
 */
public interface ExecutableInRuntime
{
    /**
     * Implementations may throw any exception and need not wrap checked ones.
     */
    public void execute(RuntimeEngineInternal runtime) throws Exception;
}
