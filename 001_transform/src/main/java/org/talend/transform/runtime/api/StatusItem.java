package org.talend.transform.runtime.api;

import java.util.List;

/**
 * One problem or piece of information reported during an execution, with its severity, its code
 * and the location in the document it refers to.
 */
public interface StatusItem
{
    /**
     * @return the severity, one of the constants of org.eclipse.core.runtime.IStatus or
     *         ExecutionStatus.FATAL
     */
    public int getSeverity();

    /**
     * @return true if the severity is at most INFO
     */
    public boolean isOK();

    /**
     * @return the code telling what kind of problem this is
     */
    public int getCode();

    /**
     * @return the message describing the item
     */
    public String getMessage();

    /**
     * @return the exception that caused the item, may be null
     */
    public Throwable getException();

    /**
     * @return the line in the document, 0 if not known
     */
    public int getLineNumber();

    /**
     * @return the column in the document, 0 if not known
     */
    public int getColumnNumber();

    /**
     * @return the public id of the document, may be null
     */
    public String getPublicId();

    /**
     * @return the system id of the document, may be null
     */
    public String getSystemId();

    /**
     * @return the number of this item within its status, starting at 1
     */
    public int getSequenceNumber();

    /**
     * @return the descriptions of this item, sorted by priority
     */
    public List<DescriptionItem> getDescriptionItems();

    /**
     * @return the items contained in this one, may be null
     */
    public List<StatusItem> getContainedItems();
}
