package com.valtano.transform.runtime;

import org.talend.transform.runtime.api.MapExecutionContext;

/**
 * Told when a map execution that it listens to has terminated, successfully or not.
 */
public interface MapExecutionListener
{
    /**
     * Called whether the execution succeeded or failed.
     */
    public void mapExecutionTerminated(MapExecutionContext ec);
}
