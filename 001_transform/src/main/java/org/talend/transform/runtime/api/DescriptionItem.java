package org.talend.transform.runtime.api;

/**
 * A named piece of description attached to a status item, such as the node that caused the item,
 * an exception or a value.
 */
public interface DescriptionItem
{
    /**
     * @return the name of the description
     */
    public String getName();

    /**
     * @return the description itself
     */
    public Object getDescription();

    /**
     * @return why the description was added (the node or value kind it holds)
     */
    public int getReason();

    /**
     * @return the reason as text
     */
    public String getReasonName();

    /**
     * @return the priority used to order the descriptions of an item
     */
    public int getPriority();
}
