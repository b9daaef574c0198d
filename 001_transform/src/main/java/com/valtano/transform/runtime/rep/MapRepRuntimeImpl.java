/*
 * Supplies the runtime of the representation used to pass data to and from another map, with a
 * MapReader for input and a MapWriter for output. Java objects are the expected source and the
 * preferred result, and a plain IO execution context is used. Documents and test runs are turned
 * off, while XML is used during test runs. Export and import carry only a REP_RUNTIME_MAP version
 * tag ahead of the superclass state.
 */
package com.valtano.transform.runtime.rep;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.rep.map.MapReader;
import com.valtano.transform.rep.map.MapWriter;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.IoRuntimeExecutionContext;
import com.valtano.transform.runtime.IoRuntimeExecutionContextImpl;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.struct.RepTypeNode;
import com.valtano.util.Serializer;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.util.Properties;

import javax.xml.transform.Result;

import org.talend.transform.runtime.api.JavaObjectResult;
import org.talend.transform.runtime.api.JavaObjectSource;
import org.xml.sax.XMLReader;

/**
 * This is the representation used to communicate with a map.
 */
public class MapRepRuntimeImpl extends RepRuntimeImpl implements RepRuntime
{
    private static final Log _log = LoggerSupport.makeLogger();

    public MapRepRuntimeImpl (BaseTypeNode repType)
    {
        super(repType);
        // A null repType leaves the rep type null rather than failing.
        setRepType(repType != null ? (RepTypeNode)repType.findType(NodeTypeNumbers.REP_MAP) : null);
    }

    public IoRuntimeExecutionContext getIoExecutionContext(
            MapExecutionContextInternal ec)
    {
        // A plain context is returned, unlike the Java representation, which needs its own context
        // holding a recorder.
        return new IoRuntimeExecutionContextImpl();
    }

    // --------------------------
    // These methods control what happens for a map representation

    @Override
    public boolean isSupportsDocuments()
    {
        // Map representations do not support documents.
        return false;
    }

    public boolean isTestRunAllowed()
    {
        // Test runs are refused for this representation.
        return false;
    }

    public boolean isUseXmlDuringTestRun(boolean input)
    {
        // XML is used during test runs for input and output alike; the argument is ignored.
        return true;
    }

    /**
     * What kind of result do we want for this type
     */
    public Result getPreferredResult(MapExecutionContextInternal ec)
    {
        return new JavaObjectResult();
    }

    /**
     * What kind of source do we require for this type
     */
    public Class getExpectedSource(MapExecutionContextInternal ec)
    {
        return JavaObjectSource.class;
    }

    public String getNamespaceUri()
    {
        return "urn:valtano:rep:map";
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
        // A new MapReader over the given root element is returned on each call.
        return new MapReader(this, runtime, ec, rootElem);
    }

    public Serializer getWriter(Properties props,
                                MapExecutionContextInternal ec,
                                IoRuntime runtime, RuntimeElemNode rootElem)
    {
        // A new MapWriter is made for each call and reports problems to the context's execution
        // status.
        MapWriter writer = new MapWriter(ec.getExecutionStatusInternal(),
                                         this, runtime, ec, rootElem);
        return writer;
    }

    private static final int CURRENT_VERSION = 1;

    /**
     * The version tag is written before the superclass state, matching the read order in
     * doImportProperties.
     */
    public void doExport(ImportExportContext context) throws IOException
    {
        int version = CURRENT_VERSION;
        context.exportVersion(NodeTypeNumbers.REP_RUNTIME_MAP, version);
        super.doExport(context);
    }

    public void doImportProperties(ImportExportContext context)
            throws IOException
    {
        // The version read back is not kept.
        context.importVersion(NodeTypeNumbers.REP_RUNTIME_MAP, CURRENT_VERSION);
        super.doImportProperties(context);
    }

}
