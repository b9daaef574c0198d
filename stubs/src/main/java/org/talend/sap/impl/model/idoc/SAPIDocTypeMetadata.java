/*
 * Stand-in for the SAP connector library (not served by any registry; these machines have no SAP system).
 * A "SAP system" here is a local folder of IDoc type definitions in the JSON form that SapIDocsUtils.load reads,
 * named by the connection property "idoc.folder" (in the URL: sap:cimt://user:pw@host/client;idoc.folder=/path).
 */
package org.talend.sap.impl.model.idoc;

import java.util.ArrayList;
import java.util.List;

import org.talend.sap.model.idoc.ISAPIDocType;
import org.talend.sap.model.idoc.ISAPIDocTypeMetadata;
import org.talend.sap.model.idoc.ISAPSegment;

/** An IDoc type as stored in JSON (read with Gson): its names and its segments in document order. */
public class SAPIDocTypeMetadata implements ISAPIDocTypeMetadata, ISAPIDocType {

    private String name;
    private String extensionName;
    private String description;
    private String release;
    private List<SAPSegment> segments = new ArrayList<SAPSegment>();

    public String getName() {
        return name;
    }

    public String getExtensionName() {
        return extensionName;
    }

    public String getDescription() {
        return description;
    }

    public String getRelease() {
        return release;
    }

    public int getSegmentCount() {
        return segments == null ? 0 : segments.size();
    }

    public ISAPSegment getSegment(int index) {
        return segments.get(index);
    }

    /**
     * Links each segment to the nearest earlier segment one hierarchy level up, which then counts it
     * as a child.
     */
    public void setUpParentChildRelation() {
        List<SAPSegment> open = new ArrayList<SAPSegment>();
        for (int i = 0; i < getSegmentCount(); i++) {
            SAPSegment segment = segments.get(i);
            segment.children = new ArrayList<SAPSegment>();
            while (!open.isEmpty() && open.get(open.size() - 1).getHierarchyLevel() >= segment.getHierarchyLevel())
                open.remove(open.size() - 1);
            segment.parent = open.isEmpty() ? null : open.get(open.size() - 1);
            if (segment.parent != null)
                segment.parent.children.add(segment);
            open.add(segment);
        }
    }
}
