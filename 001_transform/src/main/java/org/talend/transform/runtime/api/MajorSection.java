package org.talend.transform.runtime.api;

import java.util.List;

/**
 * A section that holds other sections, such as an interchange or a functional group. It carries
 * the envelope data of the section and counts of what was rejected inside it.
 */
public interface MajorSection extends Section
{
    /**
     * Identifiers of the envelope besides sender, receiver and control number.
     */
    public List<String> getAdditionalIdentifiers();

    public String getSenderQualifier();

    public String getSender();

    public String getReceiverQualifier();

    public String getReceiver();

    /**
     * Kept as text, so a control number with leading zeros keeps them.
     */
    public String getControlNumber();

    /**
     * @return the number of child sections
     */
    public int getChildSectionCount();

    /**
     * @return the number of child sections rejected by structure validation
     */
    public int getRejectStructureValidationCount();

    /**
     * @return the number of child sections rejected by other validation
     */
    public int getRejectOtherValidationCount();

    /**
     * @return the number of child sections rejected by a validation group filter
     */
    public int getRejectValidationGroupFilterCount();

    /**
     * @return the highest severity in this section and its children
     */
    public int getOverallSeverity();

    /**
     * @return the child sections, may be null
     */
    public List<Section> getSections();
}
