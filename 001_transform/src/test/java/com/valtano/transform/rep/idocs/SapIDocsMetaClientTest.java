/*
 * Drives SapIDocsMetaClient through connection-URL parsing, wildcard search and fetch, with IDoc
 * types served from a temporary folder of JSON files that the idoc.folder URL option names. Each
 * test builds an ExecutionStatusImpl over a proxied runtime and wraps it in the
 * StructWriterErrorReportImpl the client reports into. The test then checks the reporter's error
 * flag or the status items for the outcome. setConnectionProperties runs before search and fetch
 * because the folder comes from the URL.
 */
package com.valtano.transform.rep.idocs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtano.transform.rep.StructWriterErrorReportImpl;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.RuntimeEngineInternal;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.eclipse.core.runtime.IStatus;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.sap.model.idoc.ISAPIDocTypeMetadata;

/**
 * The SAP importer's client: the connection URL, the search for IDoc types and their fetch, here
 * against a SAP system given as a folder of IDoc type files.
 */
public class SapIDocsMetaClientTest
{
    /**
     * Writes a type file named name, plus "." and the extension when one is given, plus ".json";
     * ORDERS05 with ZORD gives ORDERS05.ZORD.json. Its JSON holds the name, an optional
     * extensionName, the description "IDoc: " plus the name, the release, and one header segment
     * with a single field.
     */
    static void idocType(Path folder, String name, String extension, String release) throws Exception
    {
        Files.writeString(folder.resolve(name + (extension == null ? "" : "." + extension) + ".json"),
            "{\"name\":\"" + name + "\"," + (extension == null ? "" : "\"extensionName\":\"" + extension + "\",")
                + "\"description\":\"IDoc: " + name + "\",\"release\":\"" + release + "\",\"segments\":["
                + "{\"definitionName\":\"E2EDK01005\",\"description\":\"Header\",\"hierarchyLevel\":2,"
                + "\"minimumOccurrence\":1,\"maximumOccurrence\":1,\"fields\":[{\"name\":\"CURCY\","
                + "\"dataType\":\"CUKY\",\"length\":3}]}]}");
    }

    /** The client's reports go to a status whose runtime answers nothing: it asks for nothing */
    static ExecutionStatusImpl status()
    {
        // The handler returns Object, so false and 0 are boxed; a null for a primitive boolean or
        // int return would fail when unboxed, while every other return type gets null.
        return new ExecutionStatusImpl((RuntimeEngineInternal)Proxy.newProxyInstance(
            RuntimeEngineInternal.class.getClassLoader(), new Class[] { RuntimeEngineInternal.class },
            (p, m, args) -> m.getReturnType() == boolean.class ? Boolean.FALSE
                : m.getReturnType() == int.class ? Integer.valueOf(0) : null));
    }

    @Test
    public void searchFindsMatchingTypesInOrderAndFetchGetsTheirSegments(@TempDir Path folder) throws Exception
    {
        // Two ORDERS05 variants, one plain and one with extension ZORD, plus an INVOIC02 that the
        // search pattern must leave out.
        idocType(folder, "ORDERS05", null, "700");
        idocType(folder, "ORDERS05", "ZORD", "700");
        idocType(folder, "INVOIC02", null, "46C");
        ExecutionStatusImpl status = status();
        SapIDocsMetaClient client = new SapIDocsMetaClient(new StructWriterErrorReportImpl(status));
        // The idoc.folder option after the semicolon points the client at the temporary folder
        // instead of a live system.
        client.setConnectionProperties("sap:cimt://user:pw@host:00/800?lang=EN;idoc.folder=" + folder);

        // The trailing asterisk matches by prefix: ORD* takes both ORDERS05 files and skips
        // INVOIC02, which is why two results are expected.
        client.setQueryName("ORD*");
        assertTrue(client.search());
        List<SapIDocsMetaProvider.SearchResult> found = client.getSearchResults();
        assertEquals(2, found.size());
        // Without an extension first
        assertNull(found.get(0).getIDocTypeExtension());
        // The friendly name is built from name.extension, then " - " and the description, then the
        // release in brackets: ORDERS05.ZORD - IDoc: ORDERS05 [700].
        assertEquals("ORDERS05.ZORD - IDoc: ORDERS05 [700]", found.get(1).getIDocTypeFriendlyName());

        // fetch takes the same dotted name.extension key that the friendly name starts with.
        ISAPIDocTypeMetadata fetched = client.fetch("ORDERS05.ZORD");
        assertEquals("ZORD", fetched.getExtensionName());
        assertEquals("E2EDK01005", fetched.getSegment(0).getDefinitionName());
        // Warnings may still be present; only a severity of IStatus.ERROR or higher fails, with
        // the status text as the message.
        assertFalse(status.getOverallSeverity() >= IStatus.ERROR, String.valueOf(status));
    }

    @Test
    public void urlNotOfTheModelIsReported()
    {
        ExecutionStatusImpl status = status();
        StructWriterErrorReportImpl reporter = new StructWriterErrorReportImpl(status);
        // A URL with an http scheme is rejected during setConnectionProperties itself, with no
        // search needed.
        new SapIDocsMetaClient(reporter).setConnectionProperties("http://host/sap");
        assertTrue(reporter.errorReported());
        assertEquals(755, status.getItems().get(0).getCode());
    }

    /** An option with an empty value sets it empty; an option without '=' is reported */
    @Test
    public void urlOptionWithAnEmptyValueOrWithoutEqualsSign()
    {
        ExecutionStatusImpl status = status();
        StructWriterErrorReportImpl reporter = new StructWriterErrorReportImpl(status);
        SapIDocsMetaClient client = new SapIDocsMetaClient(reporter)
            .setConnectionProperties("sap:cimt://user:pw@host:00/800?lang=EN;jco.client.trace=");
        assertFalse(reporter.errorReported(), String.valueOf(status));
        assertEquals("", client.getConnectionProperties().get("jco.client.trace"));

        // The client is reused; the first call reported nothing, so items.get(0) is the item from
        // this call.
        client.setConnectionProperties("sap:cimt://user:pw@host:00/800?lang=EN;jco.client.trace");
        assertTrue(reporter.errorReported());
        assertEquals(755, status.getItems().get(0).getCode());
    }

    /** A URL with a typo in the scheme is reported without its password */
    @Test
    public void urlWithATypoIsReportedWithoutItsPassword()
    {
        ExecutionStatusImpl status = status();
        // The single slash after the scheme makes the URL fail to parse; the assertion scans the
        // whole status text for the password.
        new SapIDocsMetaClient(new StructWriterErrorReportImpl(status))
            .setConnectionProperties("sap:cimt:/user:s3cret@host:00/800?lang=EN");
        assertFalse(status.toString().contains("s3cret"), status.toString());
    }
}
