/*
 * Supplies the JSON representation's runtime: reading goes through a JsonTokenStreamReader and
 * writing through a JsonWriter. The writer gets its pretty-print flag from the output properties.
 * Export and import carry only a version tag for REP_RUNTIME_JSON in front of the superclass
 * state.
 */
package com.valtano.transform.runtime.rep;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.rep.json.JsonTokenStreamReader;
import com.valtano.transform.rep.json.JsonWriter;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.struct.RepTypeNode;
import com.valtano.util.Serializer;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.util.Properties;

import org.xml.sax.XMLReader;

public class JsonRepRuntimeImpl extends RepRuntimeImpl implements RepRuntime
{
    private static final Log _log = LoggerSupport.makeLogger();

    public JsonRepRuntimeImpl (BaseTypeNode repType)
    {
        super(repType);
        // A null repType is accepted and leaves the rep type null.
        setRepType(repType == null ? null : (RepTypeNode)repType.findType(NodeTypeNumbers.REP_JSON));
    }

    public boolean isOutputOnlyVisibleElements()
    {
        return true;
    }

    /**
     * JSON maps always ask for full map validation.
     */
    public boolean requiresFullMapValidation()
    {
        return true;
    }

    public String getNamespaceUri()
    {
        // A made-up namespace for JSON
        return "urn:valtano:rep:json";
    }

    // Do we need the root elem for the serializer
    public boolean isNeedsRootElem()
    {
        return true;
    }

    public org.xml.sax.XMLReader getReader(ExecutionStatusInternal results,
                                           MapExecutionContextInternal ec,
                                           IoRuntime runtime,
                                           RuntimeElemNode rootElem)
    {
        return new JsonTokenStreamReader(ec, runtime, rootElem);
    }

    public Serializer getWriter(Properties props,
                                MapExecutionContextInternal ec,
                                IoRuntime runtime, RuntimeElemNode rootElem)
    {
        // The pretty-print flag comes from the given properties through isPrettyPrint; a new
        // writer is created on each call.
        return new JsonWriter(ec.getExecutionStatusInternal(),
                              this, runtime, ec, null, rootElem, isPrettyPrint(props));
    }

    private static final int CURRENT_VERSION = 1;

    /**
     * The version tag must come before the superclass state, since doImportProperties reads it in
     * that order.
     */
    public void doExport(ImportExportContext context) throws IOException
    {
        int version = CURRENT_VERSION;
        context.exportVersion(NodeTypeNumbers.REP_RUNTIME_JSON, version);
        super.doExport(context);
    }

    public void doImportProperties(ImportExportContext context)
            throws IOException
    {
        // The returned version is not kept, so the JSON runtime has no version-dependent state.
        context.importVersion(NodeTypeNumbers.REP_RUNTIME_JSON, CURRENT_VERSION);
        super.doImportProperties(context);
    }

}
