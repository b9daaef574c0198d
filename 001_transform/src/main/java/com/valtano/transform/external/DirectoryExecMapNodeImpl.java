package com.valtano.transform.external;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.runtime.RuntimeAdaptor;
import com.valtano.transform.runtime.RuntimeEngineInternal;

import java.io.IOException;

import org.talend.transform.runtime.api.MapRuntime;

/**
 * A directory polling map that runs another map (the execute map) on each file found: the file is
 * the execute map's input, and its output goes to a file of the same name in the output
 * directory. The input file can then be moved to a success or an error directory, and the status
 * of failed runs written to a results directory.
 */
public class DirectoryExecMapNodeImpl extends DirectoryPollingMapNodeImpl
{
    /**
     * These names are the property keys of the exported form; changing one leaves that property
     * unread in earlier exports.
     */
    public static final String EXECUTE_MAP             = "executeMap";

    public static final String OUTPUT_DIR              = "outputDir";

    public static final String SUCCESS_MOVED_INPUT_DIR = "successMovedInputDir";

    public static final String ERROR_MOVED_INPUT_DIR   = "errorMovedInputDir";

    public static final String RESULTS_DIR             = "resultsDir";

    /**
     * Exported by reference, not as a copy of the map, and imported again by looking up that
     * reference.
     */
    protected MapNode          _executeMap;

    protected String           _outputDir;

    // Where the input file goes when its map succeeds, null to leave it
    protected String           _successMovedInputDir;

    // Where the input file goes when its map fails, null to leave it
    protected String           _errorMovedInputDir;

    // Where the status of a failed map is written, null to only log it
    protected String           _resultsDir;

    public DirectoryExecMapNodeImpl()
    {
        this(null);
    }

    public DirectoryExecMapNodeImpl(BaseTypeNode type)
    {
        super(type);
    }

    /**
     * Each file's run is done by the exec runtime, which is given this node; the adaptor is not
     * passed on.
     */
    @Override
    protected MapRuntime createMapRuntime(RuntimeEngineInternal runtime, RuntimeAdaptor adaptor)
    {
        return new DirectoryExecMapRuntimeImpl(runtime, this);
    }

    public MapNode getExecuteMap()
    {
        return _executeMap;
    }

    public void setExecuteMap(MapNode executeMap)
    {
        _executeMap = executeMap;
    }

    public String getOutputDir()
    {
        return _outputDir;
    }

    public void setOutputDir(String outputDir)
    {
        _outputDir = outputDir;
    }

    public String getSuccessMovedInputDir()
    {
        return _successMovedInputDir;
    }

    public void setSuccessMovedInputDir(String dir)
    {
        _successMovedInputDir = dir;
    }

    public String getErrorMovedInputDir()
    {
        return _errorMovedInputDir;
    }

    public void setErrorMovedInputDir(String dir)
    {
        _errorMovedInputDir = dir;
    }

    public String getResultsDir()
    {
        return _resultsDir;
    }

    public void setResultsDir(String dir)
    {
        _resultsDir = dir;
    }

    @Override
    public void doExport(ImportExportContext context) throws IOException
    {
        // The execute map's properties are written before those of the superclass, and
        // doImportProperties reads them by the same keys.
        context.exportPropByRef(_executeMap, EXECUTE_MAP);
        context.exportPropString(_outputDir, OUTPUT_DIR);
        context.exportPropString(_successMovedInputDir, SUCCESS_MOVED_INPUT_DIR);
        context.exportPropString(_errorMovedInputDir, ERROR_MOVED_INPUT_DIR);
        context.exportPropString(_resultsDir, RESULTS_DIR);
        super.doExport(context);
    }

    @Override
    public void doImportProperties(ImportExportContext context) throws IOException
    {
        // 190 is the type number of maps
        _executeMap = (MapNode)context.importPropByRef(EXECUTE_MAP, 190);
        _outputDir = context.importPropString(OUTPUT_DIR);
        _successMovedInputDir = context.importPropString(SUCCESS_MOVED_INPUT_DIR);
        _errorMovedInputDir = context.importPropString(ERROR_MOVED_INPUT_DIR);
        _resultsDir = context.importPropString(RESULTS_DIR);
        // The superclass's properties are read after this class's own, matching the order of
        // doExport.
        super.doImportProperties(context);
    }
}
