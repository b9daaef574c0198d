/*
 * Gives a map node a report and a set of named properties, and makes ReportMapRuntimeImpl its
 * runtime, passing this node so the runtime can read both from it. Export writes the report by
 * reference, then the properties as a map of strings, then the base map's data. Import reads them
 * back in two phases: the report during the properties phase, the properties during the objects
 * phase, each before the base class's own step.
 */
package com.valtano.transform.report;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.transform.map.MapNodeImpl;
import com.valtano.transform.runtime.RuntimeAdaptor;
import com.valtano.transform.runtime.RuntimeEngineInternal;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.talend.transform.runtime.api.MapRuntime;

/**
 * The "XSLT report" map: its input struct is read as for any map and handed, as XML, to the
 * stylesheet of a report; the properties become the stylesheet's parameters, and the output goes
 * where the map's output element writes.
 */
public class ReportMapNodeImpl extends MapNodeImpl
{
    public static final String REPORT     = "report";

    public static final String PROPERTIES = "reportProperties";

    // The type number of report nodes
    protected static final int REPORT_TYPE = 250;

    protected ReportNode       _report;

    // Stylesheet parameters by name
    protected Map<String, Object> _properties = new LinkedHashMap<String, Object>();

    public ReportMapNodeImpl()
    {
        this(null);
    }

    public ReportMapNodeImpl(BaseTypeNode type)
    {
        super(type);
    }

    @Override
    protected MapRuntime createMapRuntime(RuntimeEngineInternal runtime, RuntimeAdaptor adaptor)
    {
        // The adaptor is not passed on; the runtime gets only the engine and this node.
        return new ReportMapRuntimeImpl(runtime, this);
    }

    public ReportNode getReport()
    {
        return _report;
    }

    public void setReport(ReportNode report)
    {
        _report = report;
    }

    public Map<String, Object> getProperties()
    {
        return _properties;
    }

    public void setProperty(String name, Object value)
    {
        // A null value removes the name, so the map never holds a null value. Putting an existing
        // name again keeps its place in the insertion order.
        if (value == null)
        {
            _properties.remove(name);
        }
        else
        {
            _properties.put(name, value);
        }
    }

    @Override
    public void doExport(ImportExportContext context) throws IOException
    {
        context.exportPropByRef(_report, REPORT);
        // Each value is written through String.valueOf, so Integer 5 is saved as "5". Import puts
        // back the String "5", so after a round trip every property value is a String.
        Map<String, String> props = new LinkedHashMap<String, String>();
        for (Map.Entry<String, Object> e : _properties.entrySet())
        {
            props.put(e.getKey(), String.valueOf(e.getValue()));
        }
        context.exportMapOfStrings(props, PROPERTIES);
        super.doExport(context);
    }

    @Override
    public void doImportProperties(ImportExportContext context) throws IOException
    {
        // The report is looked up by reference as a node of REPORT_TYPE.
        _report = (ReportNode)context.importPropByRef(REPORT, REPORT_TYPE);
        super.doImportProperties(context);
    }

    @Override
    public void doImportObjects(ImportExportContext context) throws IOException
    {
        Map<String, String> props = context.importMapOfStrings(PROPERTIES,
            new LinkedHashMap<String, String>());
        // A new map replaces the old one, so properties set before import are dropped, not merged.
        // If the import gives null, the map stays empty.
        _properties = new LinkedHashMap<String, Object>();
        if (props != null)
        {
            _properties.putAll(props);
        }
        super.doImportObjects(context);
    }
}
