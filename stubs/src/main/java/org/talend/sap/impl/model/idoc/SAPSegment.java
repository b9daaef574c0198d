/*
 * Stand-in for the SAP connector library (not served by any registry; these machines have no SAP system).
 * A "SAP system" here is a local folder of IDoc type definitions in the JSON form that SapIDocsUtils.load reads,
 * named by the connection property "idoc.folder" (in the URL: sap:cimt://user:pw@host/client;idoc.folder=/path).
 */
package org.talend.sap.impl.model.idoc;

import java.util.ArrayList;
import java.util.List;

import org.talend.sap.model.idoc.ISAPSegment;
import org.talend.sap.model.idoc.ISAPSegmentField;

public class SAPSegment implements ISAPSegment {

    private String definitionName;
    private String description;
    private int hierarchyLevel;
    private long minimumOccurrence;
    private long maximumOccurrence;
    private List<SAPSegmentField> fields = new ArrayList<SAPSegmentField>();
    transient SAPSegment parent;
    transient List<SAPSegment> children = new ArrayList<SAPSegment>();

    public String getDefinitionName() {
        return definitionName;
    }

    public String getDescription() {
        return description;
    }

    public int getHierarchyLevel() {
        return hierarchyLevel;
    }

    public long getMinimumOccurrence() {
        return minimumOccurrence;
    }

    public long getMaximumOccurrence() {
        return maximumOccurrence;
    }

    public int getChildCount() {
        return children == null ? 0 : children.size();
    }

    public int getFieldCount() {
        return fields == null ? 0 : fields.size();
    }

    public ISAPSegmentField getField(int index) {
        return fields.get(index);
    }
}
