/*
 * Holds one major section of a transform run: a section that carries sender and receiver
 * identifiers, a control number, counters of child and rejected sections, an overall severity and
 * an ordered list of child sections. The runtime fills it through the setters, the add methods and
 * the increment methods, then calls executionTerminated once the run is over to tidy the child
 * tree. After that the section can be rendered as indented text through toString, or written out
 * field by field through doExport.
 */
package com.valtano.transform.runtime;

import com.valtano.base.ImportExportContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.talend.transform.runtime.api.Section;
import org.xml.sax.Locator;

public class MajorSectionImpl extends SectionImpl implements
        MajorSectionInternal
{
    public MajorSectionImpl(String id, Locator locator)
    {
        super(id, locator);
    }

    public List<String> getAdditionalIdentifiers()
    {
        return _additionalIdentifiers;
    }

    public void setAdditionalIdentifiers(List<String> additionalIdentifiers)
    {
        _additionalIdentifiers = additionalIdentifiers;
    }

    public String getSenderQualifier()
    {
        return _senderQualifier;
    }

    public void setSenderQualifier(String senderQualifier)
    {
        _senderQualifier = senderQualifier;
    }

    public String getSender()
    {
        return _sender;
    }

    public void setSender(String sender)
    {
        _sender = sender;
    }

    public String getReceiverQualifier()
    {
        return _receiverQualifier;
    }

    public void setReceiverQualifier(String receiverQualifier)
    {
        _receiverQualifier = receiverQualifier;
    }

    public String getReceiver()
    {
        return _receiver;
    }

    public void setReceiver(String receiver)
    {
        _receiver = receiver;
    }

    public String getControlNumber()
    {
        return _controlNumber;
    }

    public void setControlNumber(String controlNumber)
    {
        _controlNumber = controlNumber;
    }

    public int getChildSectionCount()
    {
        return _childSectionCount;
    }

    public void incrementChildSectionCount()
    {
        _childSectionCount++;
    }

    public int getRejectStructureValidationCount()
    {
        return _rejectStructureValidationCount;
    }

    public void incrementRejectStructureValidationCount()
    {
        _rejectStructureValidationCount++;
    }

    public int getRejectOtherValidationCount()
    {
        return _rejectOtherValidationCount;
    }

    public void incrementRejectOtherValidationCount()
    {
        _rejectOtherValidationCount++;
    }

    public int getRejectValidationGroupFilterCount()
    {
        return _rejectValidationGroupFilterCount;
    }

    public void incrementRejectValidationGroupFilterCount()
    {
        _rejectValidationGroupFilterCount++;
    }

    public int getOverallSeverity()
    {
        return _overallSeverity;
    }

    public void setOverallSeverity(int overallSeverity)
    {
        _overallSeverity = overallSeverity;
    }

    public List<Section> getSections()
    {
        return _sections;
    }

    public void setSections(List<Section> sections)
    {
        _sections = sections;
    }

    /**
     * The list is created lazily, so getAdditionalIdentifiers returns null until the first add or
     * set. The getter returns the live list, so callers see later additions.
     */
    public void addAdditionalIdentifier(String id)
    {
        if (_additionalIdentifiers == null) {
            _additionalIdentifiers = new ArrayList<String>();
        }

        _additionalIdentifiers.add(id);
    }

    /**
     * Like the identifier list, the child list stays null until the first section is added.
     * Children keep their insertion order, which is the order used by both rendering and export.
     */
    public void addSection(SectionInternal section)
    {
        if (_sections == null) {
            _sections = new ArrayList<Section>();
        }
        _sections.add(section);
    }

    /**
     * Walks the direct children, calls countSection on each one and recurses into nested major
     * sections. A plain child whose getStatusItems is null is dropped from the list. A section
     * that never had children returns at once.
     */
    public void executionTerminated()
    {
        if (_sections == null) {
            return;
        }

        // An explicit Iterator is needed because it.remove is the only way to delete entries
        // during this loop without a ConcurrentModificationException.
        for (Iterator it = _sections.iterator(); it.hasNext();) {
            SectionInternal section = (SectionInternal)it.next();

            section.countSection();
            // Major sections are never removed here, even when they report no status items; only
            // their own children are pruned.
            if (section instanceof MajorSectionInternal) {
                ((MajorSectionInternal)section).executionTerminated();
            }
            else {
                // Get rid of empty sections
                if (section.getStatusItems() == null) {
                    it.remove();
                }
            }
        }

    }

    /**
     * Writes the header for this section, then its children one level deeper. Each qualifier is
     * appended on its own in parentheses, even when its sender or receiver is null. For example,
     * sender "ABC" with qualifier "ZZ" gives Messages.SectionImpl_1 + "ABC(ZZ)".
     */
    @Override
    protected void appendSectionSubclass(StringBuffer sb, int sectionDepth)
    {
        if (_controlNumber != null) {
            sb.append(Messages.SectionImpl_0 + _controlNumber);
        }

        if (_sender != null) {
            sb.append(Messages.SectionImpl_1 + _sender);
        }

        if (_senderQualifier != null) {
            sb.append("(" + _senderQualifier + ")");
        }

        if (_receiver != null) {
            sb.append(Messages.SectionImpl_2 + _receiver);
        }

        if (_receiverQualifier != null) {
            sb.append("(" + _receiverQualifier + ")");
        }

        sb.append("\n");

        // The counters print in the order structure, other, filter. For example, 4 children with 1
        // structure reject print "Sections: 4 rej struct: 1 rej other: 0 rej filter: 0".
        sb.append("Sections: " + _childSectionCount + " rej struct: "
                + _rejectStructureValidationCount + " rej other: "
                + _rejectOtherValidationCount + " rej filter: "
                + _rejectValidationGroupFilterCount);
        sb.append("\n\n");

        if (_sections != null) {
            int len = _sections.size();
            for (int i = 0; i < len; i++) {
                // Every child must be a SectionImpl, or this cast throws ClassCastException.
                SectionImpl section = (SectionImpl)_sections.get(i);
                section.appendSection(sb, sectionDepth + 1);
            }
        }

    }

    /**
     * The superclass fields are exported first. Additional identifiers are written only when the
     * list has at least one entry, while the five strings are passed on even when null.
     */
    @Override
    public void doExport(ImportExportContext ctx) throws IOException
    {
        super.doExport(ctx);
        if (_additionalIdentifiers != null && _additionalIdentifiers.size() > 0) {
            ctx.exportListOfStrings(_additionalIdentifiers,
                    ADDITIONAL_IDENTIFIERS);
        }
        ctx.exportString(_senderQualifier, SENDER_QUALIFIER);
        ctx.exportString(_sender, SENDER);
        ctx.exportString(_receiverQualifier, RECEIVER_QUALIFIER);
        ctx.exportString(_receiver, RECEIVER);
        ctx.exportString(_controlNumber, CONTROL_NUMBER);
        // Counters are exported as decimal strings, so a count of 12 becomes "12". The
        // other-validation count is written before the structure count.
        ctx.exportString(Integer.toString(_childSectionCount),
                CHILD_SECTION_COUNT);
        ctx.exportString(Integer.toString(_rejectOtherValidationCount),
                REJECT_OTHER_VALIDATION_COUNT);
        ctx.exportString(Integer.toString(_rejectStructureValidationCount),
                REJECT_STRUCTURE_VALIDATION_COUNT);
        ctx.exportString(Integer.toString(_rejectValidationGroupFilterCount),
                REJECT_VALIDATION_GROUP_FILTER_COUNT);
        ctx.exportString(Integer.toString(_overallSeverity), OVERALL_SEVERITY);

        ctx.exportList(_sections, SECTIONS);
    }
    
    /**
     * Rendering starts at depth 0 through the inherited appendSection, so nested children indent
     * from the top level.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        appendSection(sb, 0);
        return sb.toString();
    }

    protected List<String> _additionalIdentifiers;

    protected String _senderQualifier;

    protected String _sender;

    protected String _receiverQualifier;

    protected String _receiver;

    protected String _controlNumber;

    // Section counts
    protected int _childSectionCount;

    protected int _rejectStructureValidationCount;

    protected int _rejectOtherValidationCount;

    protected int _rejectValidationGroupFilterCount;

    protected int _overallSeverity;

    protected List<Section> _sections;

    protected int _segmentCount;
    
    /**
     * Key names passed to the ImportExportContext with each exported field.
     */
    public static final String ADDITIONAL_IDENTIFIERS = "additionalIdentifiers";
    public static final String SENDER_QUALIFIER = "senderQualifier";
    public static final String SENDER = "sender";
    public static final String RECEIVER_QUALIFIER = "receiverQualifier";
    public static final String RECEIVER = "receiver";
    public static final String CONTROL_NUMBER = "controlNumber";
    public static final String CHILD_SECTION_COUNT = "childSectionCount";
    public static final String REJECT_STRUCTURE_VALIDATION_COUNT = "rejectStructureValidationCount";
    public static final String REJECT_OTHER_VALIDATION_COUNT = "rejectOtherValidationCount";
    public static final String REJECT_VALIDATION_GROUP_FILTER_COUNT = "rejectValidationGroupFilterCount";
    public static final String OVERALL_SEVERITY = "overallSeverity";
    public static final String SECTIONS = "sections";
}
