/*
 * Stand-in for the SAP connector library (not served by any registry; these machines have no SAP system).
 * A "SAP system" here is a local folder of IDoc type definitions in the JSON form that SapIDocsUtils.load reads,
 * named by the connection property "idoc.folder" (in the URL: sap:cimt://user:pw@host/client;idoc.folder=/path).
 */
package org.talend.sap.model.idoc.query;

import java.util.List;

import org.talend.sap.exception.SAPException;
import org.talend.sap.model.idoc.ISAPIDocType;

/** A search over the IDoc types; null or blank criteria match all, '*' stands for any text. */
public interface ISAPIDocTypeQuery {

    ISAPIDocTypeQuery name(String name);

    ISAPIDocTypeQuery description(String description);

    ISAPIDocTypeQuery extension(String extension);

    Release release();

    List<ISAPIDocType> query() throws SAPException;

    interface Release {

        ISAPIDocTypeQuery before(String release);

        ISAPIDocTypeQuery after(String release);

        ISAPIDocTypeQuery equalTo(String release);
    }
}
