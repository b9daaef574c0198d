package org.talend.transform.runtime.api;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

/**
 * Converts a document from one representation of a structure to another, obtained from
 * RuntimeEngine.getStructRuntime(structure, sourceRepresentation, resultRepresentation).
 */
public interface StructRuntime extends MapOrStructRuntime
{
    /**
     * Builds the source and result representations.
     * 
     * @return the status of the runtime engine's context, with the problems found
     */
    public ExecutionStatus prepare();

    /**
     * Converts the source to the result.
     */
    public ExecutionStatus run(Source source, Result result);
}
