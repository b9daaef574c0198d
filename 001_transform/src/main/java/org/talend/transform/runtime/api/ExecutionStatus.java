package org.talend.transform.runtime.api;

import java.util.List;

/**
 * Result of validating, preparing or running a map or a structure. It holds the status items that
 * were reported and the highest severity among them. Severities are those of
 * org.eclipse.core.runtime.IStatus (OK 0, INFO 1, WARNING 2, ERROR 4), and 64 for fatal.
 */
public interface ExecutionStatus
{
    /** Severity of a problem that stops the execution */
    public static final int FATAL = 64;

    /**
     * @return the highest severity of all the items
     */
    public int getOverallSeverity();

    /**
     * @return true if no item is more severe than INFO
     */
    public boolean isOK();

    /**
     * @return the status items in the order they were added, null if none was added
     */
    public List<StatusItem> getItems();

    /**
     * @return the item at the index in getItems()
     */
    public StatusItem getItem(int index);

    /**
     * @return the root section of the document that was processed, null if the document was not
     *         divided into sections
     */
    public Section getSection();

    /**
     * @return the map this status belongs to, null if not a map execution status
     */
    public MapRuntime getMap();

    /**
     * @return the execution this status belongs to, null if not a map execution status
     */
    public MapExecutionContext getMapExecutionContext();

    /**
     * @return the runtime engine that created this status
     */
    public RuntimeEngine getRuntime();

    /**
     * @return the items and the severity as text
     */
    public String toString();
}
