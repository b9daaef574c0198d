/*
 * Stand-in for the SAP connector library (not served by any registry; these machines have no SAP system).
 * A "SAP system" here is a local folder of IDoc type definitions in the JSON form that SapIDocsUtils.load reads,
 * named by the connection property "idoc.folder" (in the URL: sap:cimt://user:pw@host/client;idoc.folder=/path).
 */
package org.talend.sap.impl.model.idoc;

import java.util.ArrayList;
import java.util.List;

import org.talend.sap.model.idoc.ISAPSegmentField;
import org.talend.sap.model.idoc.ISAPSegmentFieldValue;

public class SAPSegmentField implements ISAPSegmentField {

    private String name;
    private String description;
    private String dataType;
    private int length;
    private List<SAPSegmentFieldValue> values = new ArrayList<SAPSegmentFieldValue>();

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getDataType() {
        return dataType;
    }

    public int getLength() {
        return length;
    }

    public int getValueCount() {
        return values == null ? 0 : values.size();
    }

    public ISAPSegmentFieldValue getValue(int index) {
        return values.get(index);
    }

    public static class SAPSegmentFieldValue implements ISAPSegmentFieldValue {

        private String value;
        private String description;

        public String getValue() {
            return value;
        }

        public String getDescription() {
            return description;
        }
    }
}
