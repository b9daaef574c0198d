package org.talend.transform.runtime.api;

/**
 * What maps and executable structures have in common: they are validated and run with a
 * MapExecutionContext and report to its ExecutionStatus.
 */
public interface MapOrStructRuntime
{
    /**
     * @return the full name, starting with the project
     */
    public String getName();

    /**
     * @return the name relative to the project
     */
    public String getRelativeName();

    /**
     * Validates the map or structure.
     * 
     * @return the status of the context, with the problems found
     */
    public ExecutionStatus validate(MapExecutionContext ec);

    /**
     * Runs on the source and result of the context.
     * 
     * @return the status of the context
     */
    public ExecutionStatus run(MapExecutionContext ec);
}
