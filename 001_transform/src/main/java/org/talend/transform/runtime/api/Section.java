package org.talend.transform.runtime.api;

import java.util.List;

/**
 * Part of a processed document (for example a message or a segment group) with its position in the
 * document and the status items reported inside it.
 */
public interface Section
{
    /**
     * @return the identifier of the section
     */
    public String getIdentifier();

    /**
     * @return the position of this section within its enclosing section, starting at 1
     */
    public int getPosition();

    /**
     * @return the line on which the section starts
     */
    public int getLineNumber();

    /**
     * @return the column at which the section starts
     */
    public int getColumnNumber();

    /**
     * @return the status items reported inside this section, may be null
     */
    public List<StatusItem> getStatusItems();

    /**
     * @return the section holding this one, null for the root section
     */
    public MajorSection getEnclosingSection();
}
