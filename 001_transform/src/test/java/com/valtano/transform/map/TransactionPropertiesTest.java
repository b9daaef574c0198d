/*
 * Checks how TransactionProperties writes its settings to an ImportExportContext and reads them
 * back, using a proxy context that keeps the written strings in a map. A fresh instance writes
 * nothing, a changed transaction support survives a round trip, and an unrecognized stored value
 * makes the import throw IOException.
 */
package com.valtano.transform.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valtano.base.ImportExportContext;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

public class TransactionPropertiesTest
{
    /**
     * A context that keeps the string properties written and gives them back when read.
     */
    private static ImportExportContext context(Map<String, String> props)
    {
        // Export calls store args[0] under the key args[1], import calls look up args[0], and
        // every other method returns null.
        return (ImportExportContext)Proxy.newProxyInstance(
            TransactionPropertiesTest.class.getClassLoader(), new Class[] { ImportExportContext.class },
            (proxy, method, args) -> {
                if (method.getName().equals("exportPropString"))
                    props.put((String)args[1], (String)args[0]);
                else if (method.getName().equals("importPropString"))
                    return props.get(args[0]);
                return null;
            });
    }

    @Test
    public void onlySettingsOtherThanTheDefaultsAreWrittenAndReadBack() throws IOException
    {
        Map<String, String> props = new TreeMap<String, String>();
        TransactionProperties tp = new TransactionProperties();
        tp.doExport(context(props));
        // Default settings add no entries.
        assertEquals(0, props.size());

        tp.setTransactionSupport(TransactionProperties.TransactionSupport.DISTRIBUTED);
        // The same map now receives the changed transaction support, which a second, fresh
        // instance then imports.
        tp.doExport(context(props));
        TransactionProperties read = new TransactionProperties();
        read.doImportProperties(context(props), 11);

        assertEquals(TransactionProperties.TransactionSupport.DISTRIBUTED, read.getTransactionSupport());
    }

    @Test
    public void unknownTransactionSupportFailsTheImport()
    {
        Map<String, String> props = new TreeMap<String, String>();
        // A value the import can't map to a TransactionSupport.
        props.put("transactionSupport", "SOMETIMES");

        assertThrows(IOException.class,
            () -> new TransactionProperties().doImportProperties(context(props), 11));
    }
}
