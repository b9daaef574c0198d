package com.valtano.base;

/**
 * The results of an activity (a validation, an import, an execution): the items found, with
 * their severities. Made by {@link AppRuntime#createExecutionStatus()}.
 */
public interface BaseExecutionStatus
{
    /**
     * Adds the items of the other status that this one does not have yet
     */
    public void add(BaseExecutionStatus other);

    /**
     * True if no item worse than information was found
     */
    public boolean isOK();
}
