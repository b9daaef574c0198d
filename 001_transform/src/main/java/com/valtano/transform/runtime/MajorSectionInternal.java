/*
 * Defines the writable side of a major section that the runtime uses while building it: setters
 * for the identifying strings, increment-only counters, an append-only child list and severity
 * access. Counters can only go up by one per call. executionTerminated should run after the last
 * child has been added, because it may prune children from the list.
 */
package com.valtano.transform.runtime;

import java.util.List;

import org.talend.transform.runtime.api.MajorSection;
import org.talend.transform.runtime.api.Section;

public interface MajorSectionInternal extends MajorSection, SectionInternal
{
    public void setAdditionalIdentifiers(List<String> additionalIdentifiers);

    // Add to the end of the list
    public void addAdditionalIdentifier(String id);

    public void setSenderQualifier(String senderQualifier);

    public void setSender(String sender);

    public void setReceiverQualifier(String receiverQualifier);

    public void setReceiver(String receiver);

    public void setControlNumber(String controlNumber);

    public int getChildSectionCount();

    public void incrementChildSectionCount();

    public int getRejectStructureValidationCount();

    public void incrementRejectStructureValidationCount();

    public int getRejectOtherValidationCount();

    public void incrementRejectOtherValidationCount();

    public int getRejectValidationGroupFilterCount();

    public void incrementRejectValidationGroupFilterCount();

    public void setSections(List<Section> sections);

    // Add to the end of the list
    public void addSection(SectionInternal section);

    public void setOverallSeverity(int overallSeverity);

    public int getOverallSeverity();

    /**
     * Called once execution has finished, so that each child section is counted and nested
     * sections are processed recursively.
     */
    public void executionTerminated();
}
