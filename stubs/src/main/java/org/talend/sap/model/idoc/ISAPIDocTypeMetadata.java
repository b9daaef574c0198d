/*
 * Stand-in for the SAP connector library (not served by any registry; these machines have no SAP system).
 * A "SAP system" here is a local folder of IDoc type definitions in the JSON form that SapIDocsUtils.load reads,
 * named by the connection property "idoc.folder" (in the URL: sap:cimt://user:pw@host/client;idoc.folder=/path).
 */
package org.talend.sap.model.idoc;

public interface ISAPIDocTypeMetadata extends ISAPIDocType {

    String getName();

    String getExtensionName();

    String getDescription();

    int getSegmentCount();

    /** The segments in document order, children after their parent. */
    ISAPSegment getSegment(int index);
}
