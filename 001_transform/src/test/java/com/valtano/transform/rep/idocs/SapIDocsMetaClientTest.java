package com.valtano.transform.rep.idocs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtano.transform.rep.RepRoundTrip;
import com.valtano.transform.rep.StructWriterErrorReportImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.sap.model.idoc.ISAPIDocTypeMetadata;

/**
 * The SAP importer's client: the connection URL, the search for IDoc types and their fetch, here
 * against a SAP system given as a folder of IDoc type files.
 */
public class SapIDocsMetaClientTest
{
    static void idocType(Path folder, String name, String extension, String release) throws Exception
    {
        Files.writeString(folder.resolve(name + (extension == null ? "" : "." + extension) + ".json"),
            "{\"name\":\"" + name + "\"," + (extension == null ? "" : "\"extensionName\":\"" + extension + "\",")
                + "\"description\":\"IDoc: " + name + "\",\"release\":\"" + release + "\",\"segments\":["
                + "{\"definitionName\":\"E2EDK01005\",\"description\":\"Header\",\"hierarchyLevel\":2,"
                + "\"minimumOccurrence\":1,\"maximumOccurrence\":1,\"fields\":[{\"name\":\"CURCY\","
                + "\"dataType\":\"CUKY\",\"length\":3}]}]}");
    }

    @Test
    public void searchFindsMatchingTypesInOrderAndFetchGetsTheirSegments(@TempDir Path folder) throws Exception
    {
        idocType(folder, "ORDERS05", null, "700");
        idocType(folder, "ORDERS05", "ZORD", "700");
        idocType(folder, "INVOIC02", null, "46C");
        RepRoundTrip rt = new RepRoundTrip();
        SapIDocsMetaClient client = new SapIDocsMetaClient(new StructWriterErrorReportImpl(rt.status));
        client.setConnectionProperties("sap:cimt://user:pw@host:00/800?lang=EN;idoc.folder=" + folder);

        client.setQueryName("ORD*");
        assertTrue(client.search());
        List<SapIDocsMetaProvider.SearchResult> found = client.getSearchResults();
        assertEquals(2, found.size());
        // Without an extension first
        assertNull(found.get(0).getIDocTypeExtension());
        assertEquals("ORDERS05.ZORD - IDoc: ORDERS05 [700]", found.get(1).getIDocTypeFriendlyName());

        ISAPIDocTypeMetadata fetched = client.fetch("ORDERS05.ZORD");
        assertEquals("ZORD", fetched.getExtensionName());
        assertEquals("E2EDK01005", fetched.getSegment(0).getDefinitionName());
        assertFalse(rt.status.getOverallSeverity() >= 4, String.valueOf(rt.status));
    }

    @Test
    public void urlNotOfTheModelIsReported()
    {
        RepRoundTrip rt = new RepRoundTrip();
        StructWriterErrorReportImpl reporter = new StructWriterErrorReportImpl(rt.status);
        new SapIDocsMetaClient(reporter).setConnectionProperties("http://host/sap");
        assertTrue(reporter.errorReported());
        assertEquals(755, rt.status.getItems().get(0).getCode());
    }
}
