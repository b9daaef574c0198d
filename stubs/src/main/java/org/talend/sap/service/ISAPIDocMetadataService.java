/*
 * Stand-in for the SAP connector library (not served by any registry; these machines have no SAP system).
 * A "SAP system" here is a local folder of IDoc type definitions in the JSON form that SapIDocsUtils.load reads,
 * named by the connection property "idoc.folder" (in the URL: sap:cimt://user:pw@host/client;idoc.folder=/path).
 */
package org.talend.sap.service;

import org.talend.sap.exception.SAPException;
import org.talend.sap.model.idoc.ISAPIDocTypeMetadata;
import org.talend.sap.model.idoc.query.ISAPIDocTypeQuery;

public interface ISAPIDocMetadataService {

    ISAPIDocTypeQuery createIDocTypeQuery();

    /** The type of that name and extension (null for none); an exception when the system has no such type. */
    ISAPIDocTypeMetadata getIDocMetadataByName(String name, String extension) throws SAPException;
}
