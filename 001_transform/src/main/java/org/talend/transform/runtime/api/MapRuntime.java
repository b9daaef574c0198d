package org.talend.transform.runtime.api;

import java.io.InputStream;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

/**
 * A map ready to be run, obtained from RuntimeEngine.getMapRuntime(path). prepare() compiles it;
 * run executes it with a MapExecutionContext.
 */
public interface MapRuntime extends MapOrStructRuntime
{
    /**
     * Validates and compiles the map with the context of the runtime engine.
     * 
     * @return the status of the preparation
     */
    public ExecutionStatus prepare();

    /**
     * Validates and compiles the map with the given context; a null context means the context of
     * the runtime engine.
     */
    public ExecutionStatus prepare(MapExecutionContext ec);

    /**
     * Validates the map with the context of the runtime engine.
     */
    public ExecutionStatus validate();

    /**
     * Runs the map from the source to the result with a new context of the runtime engine.
     */
    public ExecutionStatus run(Source source, Result result);

    /**
     * Runs the map once in a thread of its own.
     */
    public void runAsync(MapExecutionContext ec);

    /**
     * Runs the map again and again in a thread of its own until it is shut down.
     */
    public void runAsyncForever(MapExecutionContext ec);

    /**
     * Runs the map in a thread of its own and gives its output as a stream.
     */
    public InputStream getResultAsInputStream(MapExecutionContext ec);

    /**
     * Stops the map started by runAsync or runAsyncForever.
     */
    public void shutdown(int options);
}
