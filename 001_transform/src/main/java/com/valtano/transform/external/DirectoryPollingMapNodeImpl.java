package com.valtano.transform.external;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.transform.map.MapNodeImpl;
import com.valtano.transform.runtime.RuntimeAdaptor;
import com.valtano.transform.runtime.RuntimeEngineInternal;

import java.io.IOException;

import org.talend.transform.runtime.api.MapRuntime;

/**
 * A map that polls a directory: each new file found in the input directory becomes one input of
 * the map (a DirectoryPollingStruct naming the file). The directory is polled again after the
 * polling interval.
 */
public class DirectoryPollingMapNodeImpl extends MapNodeImpl
{
    /**
     * Property keys of the exported form; renaming one leaves that property unread in earlier
     * exports.
     */
    public static final String INPUT_DIR            = "inputDir";

    public static final String POLLING_INTERVAL     = "pollingInterval";

    /**
     * Milliseconds between two polls when none is set.
     */
    public static final long   DEFAULT_POLLING_INTERVAL = 5000;

    // The directory polled (a file system path)
    protected String           _inputDir;

    // Milliseconds between two polls
    protected long             _pollingInterval     = DEFAULT_POLLING_INTERVAL;

    public DirectoryPollingMapNodeImpl()
    {
        this(null);
    }

    public DirectoryPollingMapNodeImpl(BaseTypeNode type)
    {
        super(type);
    }

    @Override
    protected MapRuntime createMapRuntime(RuntimeEngineInternal runtime, RuntimeAdaptor adaptor)
    {
        // The polling runtime is given this node; the adaptor is not passed on.
        return new DirectoryPollingMapRuntimeImpl(runtime, this);
    }

    public String getInputDir()
    {
        return _inputDir;
    }

    public void setInputDir(String inputDir)
    {
        _inputDir = inputDir;
    }

    public long getPollingInterval()
    {
        return _pollingInterval;
    }

    /**
     * A negative interval is taken as no wait.
     */
    public void setPollingInterval(long pollingInterval)
    {
        _pollingInterval = Math.max(0, pollingInterval);
    }

    @Override
    public void doExport(ImportExportContext context) throws IOException
    {
        context.exportPropString(_inputDir, INPUT_DIR);
        // Written as a long but read back by doImportProperties as a string and parsed.
        context.exportPropLong(_pollingInterval, POLLING_INTERVAL);
        super.doExport(context);
    }

    @Override
    public void doImportProperties(ImportExportContext context) throws IOException
    {
        _inputDir = context.importPropString(INPUT_DIR);
        String interval = context.importPropString(POLLING_INTERVAL);
        // Import assigns the field directly, so it does not go through the clamp in
        // setPollingInterval. A missing property gives 5000 ms, and text that is not a whole
        // number throws NumberFormatException.
        _pollingInterval = interval == null ? DEFAULT_POLLING_INTERVAL : Long.parseLong(interval.trim());
        super.doImportProperties(context);
    }
}
