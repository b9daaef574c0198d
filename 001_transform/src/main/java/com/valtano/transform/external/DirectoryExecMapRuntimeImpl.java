/*
 * Runs a second, separately configured map once for every file that the directory-polling base
 * class finds, instead of feeding the file's contents in as SAX events. validateSubclass must
 * succeed first: it resolves the target map runtime and checks the output and optional
 * move/results directories. processDpStruct then opens the input file and a same-named output file
 * and starts the target map on them. This object registers itself as the execution listener.
 * mapExecutionTerminated then moves the input file to the success or error directory and, on
 * failure, writes the status text to the results directory or logs it.
 */
package com.valtano.transform.external;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapExecutionListener;
import com.valtano.transform.runtime.MapRuntimeInternal;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.util.FileUtils;
import com.valtano.utillog.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.MapExecutionContext;

public class DirectoryExecMapRuntimeImpl extends DirectoryPollingMapRuntimeImpl
        implements MapExecutionListener {

    private static final Log _log = LoggerSupport.makeLogger();

    /**
     * Field initializers run after the superclass constructor returns, so these read the loggers
     * from _runtime as that constructor left it.
     */
    Log _frequentLog = _runtime.getFrequentLog();

    Log _infrequentLog = _runtime.getInfrequentLog();

    protected DirectoryExecMapNodeImpl _deMap;

    protected MapRuntimeInternal _executeMapRuntime;

    public DirectoryExecMapRuntimeImpl(
            RuntimeEngineInternal runtime,
            MapNode map) {
        super(runtime, map);
        // _dpMap is assigned by the superclass constructor from map, so map must actually be a
        // DirectoryExecMapNodeImpl or this cast throws ClassCastException.
        _deMap = (DirectoryExecMapNodeImpl)_dpMap;
    }

    protected void validateSubclass(MapExecutionContextInternal ec) {
        super.validateSubclass(ec);

        // Returns at once because every later step dereferences getExecuteMap().
        if (_deMap.getExecuteMap() == null) {
            ec.getExecutionStatusInternal()
                    .addItem(ExecutionStatus.FATAL,
                            2010, null);
            return;
        }

        // No return here, so a missing output directory is recorded but the remaining directory
        // checks still run and add their own status items.
        if (_deMap.getOutputDir() == null) {
            ec.getExecutionStatusInternal()
                    .addItem(ExecutionStatus.FATAL,
                            2013, null);
        }

        if (_deMap.getSuccessMovedInputDir() != null) {
            checkDir(ec, _deMap.getSuccessMovedInputDir(),
                    2015);
        }

        if (_deMap.getErrorMovedInputDir() != null) {
            checkDir(ec, _deMap.getErrorMovedInputDir(),
                    2016);
        }

        if (_deMap.getResultsDir() != null) {
            checkDir(ec, _deMap.getResultsDir(),
                    2014);
        }

        // Looks up the target map's runtime by its full identifying path. A null result means no
        // runtime is registered under that path.
        _executeMapRuntime = (MapRuntimeInternal)ec
                .getRuntime()
                .getMapRuntime(
                        _deMap.getExecuteMap().getFullIdentifyingPath());
        if (_executeMapRuntime == null) {
            StatusItemImpl se = (StatusItemImpl)ec.getExecutionStatusInternal()
                    .addItem(ExecutionStatus.FATAL,
                            2011, null);
            se.setText(Messages.DirectoryExecMapRuntimeImpl_Map
                    +  _deMap.getExecuteMap().getIdentifyingPath());
            return;
        }

        // Rejects a configuration that names this same map as its target, which would make each
        // polled file start another run of this poller.
        if (_executeMapRuntime.getMapNode() == _deMap) {
            StatusItemImpl se = (StatusItemImpl)ec.getExecutionStatusInternal()
                    .addItem(ExecutionStatus.FATAL,
                            2012, null);
            se.setText(Messages.DirectoryExecMapRuntimeImpl_Map
                    +  _deMap.getExecuteMap().getIdentifyingPath());
            return;
        }

        // Propagate the same properties to the internal map
        _executeMapRuntime.propagateProperties(this);
        // Also validate the map in case it was never done
        _executeMapRuntime.validate();

    }

    /**
     * Adds a FATAL item with the caller's code both when the path does not exist and when it
     * exists but is a plain file, so the two cases are not told apart.
     */
    protected void checkDir(
            MapExecutionContextInternal ec,
            String dir,
            int errorCode) {

        File f = new File(dir);
        if (!f.exists() || !f.isDirectory()) {
            ec.getExecutionStatusInternal()
                    .addItem(ExecutionStatus.FATAL, errorCode, null);
        }
    }

    @Override
    protected void processDpStruct(
            MapExecutionContextInternal ec,
            DirectoryPollingStruct dpStruct) {

        try {
            File inFile = new File(dpStruct._fileName);
            // Remember the input file even before we have a map execution context
            ec.setInputFile(inFile);

            InputStream is = new BufferedInputStream(new FileInputStream(inFile));

            // The output keeps the input's simple name, e.g. output dir "/out" and input
            // "/in/a.xml" give "/out/a.xml". An existing file of that name is overwritten.
            File outFile = new File(_deMap.getOutputDir() + File.separatorChar
                    + inFile.getName());
            OutputStream os = new BufferedOutputStream(new FileOutputStream(outFile));

            StreamResult result = new StreamResult();
            result.setOutputStream(os);
            result.setSystemId(outFile);

            StreamSource source = new StreamSource();
            source.setInputStream(is);
            source.setSystemId(inFile);

            // Match the async, result and source settings of the external map
            // runtime
            MapExecutionContextInternal execMapEc = (MapExecutionContextInternal)getRuntime()
                    .getMapExecutionContext();

            // Copies the poller's async flag so the target map runs on its own thread only when
            // this poll is async. In the synchronous case run blocks inside the base class's
            // synchronized loop.
            execMapEc.setAsync(ec.isAsync());

            execMapEc.setResult(result);
            execMapEc.setSource(source);
            // So we can get the notification
            execMapEc.setExecutionListener(this);
            // The input file is stored on the target context because mapExecutionTerminated reads
            // it from there to name the moved and results files.
            execMapEc.setInputFile(inFile);

            if (ec.isAsync()) {
                _executeMapRuntime.runAsync(execMapEc);
            } else {
                _executeMapRuntime.run(execMapEc);
            }

        } catch (FileNotFoundException ex) {
            _log.error(Messages.DirectoryExecMapRuntimeImpl_ExceptionWhenProcessingFile
                    + dpStruct._fileName,
                    ex);
        }
    }

    /**
     * Called with the target map's context, not the poller's. Success and failure are decided only
     * by ExecutionStatus.isOK().
     */
    public void mapExecutionTerminated(MapExecutionContext ec) {

        MapExecutionContextInternal ecint = (MapExecutionContextInternal)ec;

        ExecutionStatus results = ec.getExecutionStatus();
        if (_log.isDebugEnabled()) {
            _log.debug(ecint.getInputFile() + " execution results: \n" + results);
        }

        if (results.isOK()) {
            // Without a success directory the input file stays where it is. The poller's
            // modification-time filter skips it on later polls unless it is modified again.
            if (_deMap.getSuccessMovedInputDir() != null) {
                doRename((MapExecutionContextInternal)ec,
                        _deMap.getSuccessMovedInputDir());
            }
        } else {
            if (_deMap.getErrorMovedInputDir() != null) {
                doRename((MapExecutionContextInternal)ec,
                        _deMap.getErrorMovedInputDir());
            }

            if (_deMap.getResultsDir() != null) {
                // Results are named after the input file, e.g. results dir "/res" and input
                // "a.xml" give "/res/a.xml", holding the status text.
                File resultsFile = new File(_deMap.getResultsDir()
                        + File.separator + ecint.getInputFile().getName());
                String resultStr = results.toString();
                try {

                    OutputStream os = new BufferedOutputStream(
                            new FileOutputStream(resultsFile));
                    // getBytes() uses the platform default charset. The stream is closed only on
                    // the success path.
                    os.write(resultStr.getBytes());
                    os.close();

                    if (_log.isDebugEnabled()) {
                        _log.debug("wrote results file: " + resultsFile);
                    }

                } catch (Exception e) {
                    _log.error(Messages.DirectoryExecMapRuntimeImpl_ProblemWritingResults
                            + resultsFile
                            +  Messages.DirectoryExecMapRuntimeImpl_for
                            + ecint.getMapRuntime()
                            +  Messages.DirectoryExecMapRuntimeImpl_results
                            + results, e);
                }
            } else {
                // With no results directory, the failure status is only logged.
                _log.error(Messages.DirectoryExecMapRuntimeImpl_MapFailure
                        + ecint.getMapRuntime()
                        +  Messages.DirectoryExecMapRuntimeImpl_results
                        + results);
            }
        }
    }

    /**
     * Moves the context's input file into outDir under the same simple name. A failed rename is
     * logged and leaves the file in the polled directory.
     */
    protected void doRename(MapExecutionContextInternal ecint, String outDir) {

        File movedFile = new File(outDir + File.separator
                + ecint.getInputFile().getName());
        if (_log.isDebugEnabled()) {
            _log.debug("renaming: " + ecint.getInputFile() + " to: "
                    + movedFile);
        }

        if (!FileUtils.renameFileTo(ecint.getInputFile(), movedFile)) {
            _log.error(Messages.DirectoryExecMapRuntimeImpl_ProblemRenamingFile
                    + ecint.getInputFile()
                    +  Messages.DirectoryExecMapRuntimeImpl_to + movedFile
                    +  Messages.DirectoryExecMapRuntimeImpl_forMap
                    + ecint.getMapRuntime());
        }
    }

}
