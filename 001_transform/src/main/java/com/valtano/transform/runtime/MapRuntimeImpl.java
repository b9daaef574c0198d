package com.valtano.transform.runtime;

import com.valtano.base.AppRuntime;
import com.valtano.base.AppRuntimeRunnable;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.Environment;
import com.valtano.base.ImportExportContentHandler;
import com.valtano.base.ImportExportObject;
import com.valtano.base.LoggerSupport;
import com.valtano.base.SAXEventRecorder;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.doc.DocRefNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.rep.db.DatabaseExecContext;
import com.valtano.transform.runtime.rep.JavaRepRuntimeImpl;
import com.valtano.transform.runtime.rep.MapRepRuntimeImpl;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructWithMapRuntime;
import com.valtano.transform.testsuite.TestSuiteFilter;
import com.valtano.util.AbstractXmlReader;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.core.runtime.IStatus;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.MapExecutionContext;
import org.talend.transform.runtime.api.MapRuntime;
import org.talend.transform.runtime.api.RuntimeEngine;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class MapRuntimeImpl extends MapOrStructRuntimeImpl implements MapRuntimeInternal
{
    private static final Log _log = LoggerSupport.makeLogger();

    // Log for messages that occur over and over again
    // eg. beginning and ending of map.
    Log                                 _frequentLog = _runtime.getFrequentLog(); // Log for messages that

    // do not occur over and over
    // again
    Log                                 _infrequentLog = _runtime
                                                               .getInfrequentLog();

    protected String                    _mapName;

    protected MapNode                   _map;

    protected MapElemNode               _runMapElem;

    public boolean                      _useStructValidation;

    public boolean                      _useOutputValidation;

    protected boolean                   _shutdownRequested;

    protected int                       _shutdownOptions;

    protected MapRuntime                _nextMapRuntime;

    protected StructWithMapRuntime      _outputStructRuntime;

    // Total number of characters processed by this map runtime
    // plus the total time executed
    // (used for the overall throughput of this map)
    protected long                      _charsProcessed;

    protected long                      _timeExecuted;
    protected long                      _timeExecutedStart;
    protected int                       _timeExecutedCount;

    // Number of milliseconds this map takes to start
    // up (dynamic compile and other setup)
    protected int                       _startupTime;

    protected MapRuntime                _executionStatusMap;

    protected String                    _sampleDocPath;

    private static ThreadLocal          _threadLocal        = new ThreadLocal();

    public static ExecutionStatus       _testExecutionStatusMapEs;

    protected static final boolean      FOREVER             = true;

    static public void resetTest()
    {
        _testExecutionStatusMapEs = null;
    }

    public MapRuntimeImpl(RuntimeEngineInternal runtime, MapNode map)
    {
        super(runtime);
        _map = map;
        _docRefHolder = map;
        _mapName = _map.getFullIdentifyingPath();

        // Get document paths from doc refs, for reference by MDC
        List docRefs = _map.getDocRefs(1);
        for (Iterator iter = docRefs.iterator(); iter.hasNext();) {
            DocRefNode docRef = (DocRefNode)iter.next();
            if (docRef.getDocFullPath() == null)
                continue;
            // If there are multiple docRefs, use the first one that has a
            // test input document
            _sampleDocPath = docRef.getDocFullPath();
            if (_sampleDocPath != null)
                break;
        }

        _useStructValidation = map.isUseStructValidation();
        _useOutputValidation = map.isUseOutputValidation();
        // A clone, so runtime changes do not alter the map's own transaction properties.
        _transactionProperties = map.getTransactionProperties().clone();
    }

    public static MapExecutionContextInternal getThreadExecutionContext()
    {
        return (MapExecutionContextInternal)_threadLocal.get();
    }

    static public void setThreadExecutionContext(MapExecutionContextInternal ec)
    {
        // Remove the reference in the thread local so we do not
        // cause leaking memory when all thread locals point to
        // the same instance of the model object.
        // The idea is that the model object is being garbage
        // collected when the editor has been closed, but
        // the map runs for a long time, and only the thread
        // state holds onto a reference to the model - then
        // if we don't unset the thread local, the model
        // will not be garbage collected.
        if (ec == null)
            _threadLocal.remove();
        else
            _threadLocal.set(ec);
    }

    public String getName()
    {
        return _mapName;
    }

    public MapNode getMapNode()
    {
        return _map;
    }

    public void setMapNode(MapNode argMap)
    {
        _map = argMap;
    }

    public RuntimeEngine getRuntime()
    {
        return _runtime;
    }

    public static MapRuntimeImpl getCurrentMapRuntime()
    {
        // Assumes a context is set on this thread; if none is set, this throws
        // NullPointerException.
        return (MapRuntimeImpl)getThreadExecutionContext().getMapRuntime();
    }

    public void setRunMapElem(MapElemNode mapElem)
    {
        _runMapElem = mapElem;
    }

    public MapElemNode getRunMapElem()
    {
        return _runMapElem;
    }

    public void setUseStructValidation(boolean useStructValidation)
    {
        _useStructValidation = useStructValidation;
    }

    public boolean isUseStructValidation()
    {
        return _useStructValidation;
    }

    public void setUseOutputValidation(boolean useOutputValidation)
    {
        _useOutputValidation = useOutputValidation;
    }

    public boolean isUseOutputValidation()
    {
        return _useOutputValidation;
    }

    public boolean requiresJavaInput()
    {
        if (_map.getInputRepRuntime() instanceof JavaRepRuntimeImpl) {
            return true;
        }

        if (_map.getInputRepRuntime() instanceof MapRepRuntimeImpl) {
            return true;
        }

        return false;
    }

    public boolean requiresJavaOutput()
    {
        if (_map.getOutputRepRuntime() instanceof JavaRepRuntimeImpl) {
            return true;
        }

        if (_map.getOutputRepRuntime() instanceof MapRepRuntimeImpl) {
            return true;
        }

        return false;
    }

    /**
     * Retrieve a TRaX Result of the appropriate type that will accept data for
     * the given element of the output. This should be called before Execute is
     * called, if it is desires to set the target of the output before Execute
     * is called. Execute calling this internally, and obviously that must come
     * after execute is called. An example where this would be needed is to call
     * it before the source is read, so that any global variables are resolved.
     * 
     * @param element
     *            An untransformed xpath expression giving the element of the
     *            output for which a runtime is desired. (needed?)
     * @return an object that extends Result that supports the preferred output
     *         format.
     */
    public Result getRequiredResult(String element)
    {
        // Returns null if there is no output element, no child at the given path, or no effective
        // representation.
        if (_map == null) {
            throw new IllegalStateException(
                    Messages.MapRuntimeImpl_MustCallBeforeExecute);
        }

        if (_map.getOutputMapElem() == null) {
            // No output defined, so nothing is required
            return null;
        }

        MapElemNode mapElem = (MapElemNode)(_map.getOutputMapElem()
                .findChildByPath(element));

        if (mapElem == null)
            return null;

        RepRuntime rep = mapElem.getEffectiveRep();
        if (rep == null)
            return null;

        return rep.getPreferredResult(null);
    }

    
    protected void createIoRuntimes(MapExecutionContextInternal ec,
            RepRuntime inputRep, RepRuntime outputRep)
    {
        super.createIoRuntimes(ec, inputRep, outputRep);

        // Establish the map element/runtime map
        createIoReadRuntimes(ec, _map.getInputMapElem(), inputRep, outputRep);
        createIoWriteRuntimes(ec, _map.getOutputMapElem(), outputRep);

        RepRuntime repRuntime = _map.getInputXmlRepRuntime();
        if (repRuntime != null && repRuntime.getNamespaceContainers() != null) {
            for (NamespaceContainerNode nsCont : repRuntime
                    .getNamespaceContainers()) {
                addNamespaceContainer(nsCont, true);
            }
        }

        repRuntime = _map.getOutputXmlRepRuntime();
        if (repRuntime != null && repRuntime.getNamespaceContainers() != null) {
            for (NamespaceContainerNode nsCont : repRuntime
                    .getNamespaceContainers()) {
                addNamespaceContainer(nsCont, false);
            }
        }

    }

    protected int getRuntimeValidateOptions()
    {
        return 0;
    }
    
    protected void validateInternal(MapExecutionContextInternal ec)
    {
        // Holds the time needed to compile the various items
        long startTime = 0;
        boolean validationStarted = false;
        MapExecutionContextInternal oldEc = getThreadExecutionContext();
        // The engine lock is held across the whole validation; the _validated check inside it
        // makes a second concurrent caller return without validating again.
        try {
            _runtime.lock();

            // If we were validated using another thread, we are done.
            if (_validated)
                return;

            // Set up the current map runtime so that functions
            // have access to the compilation context
            ec.setMapRuntime(this);

            // Future runtime validation requests will find this
            setThreadExecutionContext(ec);

            startTime = System.currentTimeMillis();

            int valOptions = getRuntimeValidateOptions(); // 0 is default

            // If the map needs runtime validation, it is a map that was
            // saved in an older Origami version so does not have all the
            // appropriate info in the elements - so runtime validation
            // would give false errors and warnings.
            if (_map.isNeedsRuntimeValidation()) {
                valOptions = 0;
                if (_log.isInfoEnabled()) {
                    _log.info("run: old version of map - validating structure against map");
                }
            }
            else {
                if (_log.isDebugEnabled()) {
                    _log.debug("run: current version of map - no struture validation against map");
                }
            }

            _map.validate(valOptions, ec.getExecutionStatusInternal());

            if (_map.getInputMapElem() != null) {
                _needsRootIoExprInput = _map
                        .isNeedsRootIoExpr(_map.getInputMapElem());
            }
            if (_map.getOutputMapElem() != null) {
                _needsRootIoExprOutput = _map
                        .isNeedsRootIoExpr(_map.getOutputMapElem());
            }

            validateSubclass(ec);

            // Get the representations for the top level of the input and the
            // output which might actually be underneath choose etc
            // so we have to do this more detailed type of detection.
            RepRuntime inputRep = _map.getEffectiveInputRepRuntime();
            RepRuntime outputRep = _map.getEffectiveOutputRepRuntime();

            if (outputRep != null) {
                // See if we have an automatic output mapping
                MapNode nextMap = _map.getNextMap();
                if (nextMap != null) {
                    _nextMapRuntime = nextMap.getMapRuntime(_runtime);

                    if (_log.isDebugEnabled()) {
                        _log.debug("run: using autoMapOut"
                                + _nextMapRuntime);
                    }

                    propagateProperties((MapRuntimeInternal)_nextMapRuntime);
                }
            }

            if (_map.getOutputStruct() != null) {
                _outputStructRuntime = _map.getOutputStruct().getStructRuntime();
            }

            // Conditional-validation mode is only ended in finally if it was started, so an
            // exception thrown earlier never ends a mode that was not begun.
            ElemNode.startCondValidateAllow();
            validationStarted = true;

            // This sets up the connections for the map input/output
            // only do this if we are actually an executable map
            createIoRuntimes(ec, inputRep, outputRep);

            // Set last, so a failure anywhere above leaves the map unvalidated and a later call
            // tries again.
            _validated = true;
        }
        finally {
            // Restore the old execution context from which this
            // map was validated (if it wasn't null
            setThreadExecutionContext(oldEc);
            if (validationStarted)
                ElemNode.endCondValidateAllow();

            // Only the first validation records the startup time; if it returned early before
            // startTime was set, the value is measured from 0.
            if (_startupTime == 0) {
                _startupTime = (int)(System.currentTimeMillis() - startTime);
                _infrequentLog.info(this
                        + Messages.MapRuntimeImpl_startedTime + _startupTime);
            }
            _runtime.unlock();
        }
    }

    protected void validateSubclass(MapExecutionContextInternal ec)
    {
    }

    public ExecutionStatus validate()
    {
        return validate(_runtime.getMapExecutionContext());
    }

    
    public void propagateProperties(MapRuntimeInternal other)
    {
        other.setUseStructValidation(isUseStructValidation());
        other.setUseOutputValidation(isUseOutputValidation());
    }

    public ExecutionStatus prepare()
    {
        return prepare(null);
    }

    /**
     * A null context falls back to the engine's context; only its status is returned, and nothing
     * else is prepared.
     */
    public ExecutionStatus prepare(MapExecutionContext ec)
    {
        if (ec == null) {
            ec = _runtime.getMapExecutionContext();
        }

        return ec.getExecutionStatus();
    }

    
    public ExecutionStatus run(Source source, Result result)
    {
        MapExecutionContextInternal ec = (MapExecutionContextInternal)_runtime
                .getMapExecutionContext();
        ec.setSource(source);
        ec.setResult(result);
        return run(ec);
    }

    
    ExecutionStatus runMap(MapExecutionContext execContext)
    {
        MapExecutionContextInternal ec = (MapExecutionContextInternal)execContext;

        // A chained map runs instead of this one: this runtime is pushed as the source map, and
        // the next map's runSubclass executes it first and reads its output.
        if (_nextMapRuntime != null && !ec.isSkipAutoOutMap()) {
            ec.pushSourceMap(this);
            return _nextMapRuntime.run(ec);
        }

        if (ec.getTestContext() != null) {
            ec.getTestContext().setupTestSuiteFilters(null, _map.getOutputMapElem(), ec);
        }

        if (_runtime.getModalProgressMonitor().isCanceled()) {
            return ec.getExecutionStatus();
        }

        if (_frequentLog.isInfoEnabled()) {
            _frequentLog.info(this
                    + Messages.MapRuntimeImpl_executing + ec);
        }

        _runtime.runSansEditor(new Runnable() {
            public void run()
            {
                // If the result is set up to be the struct and
                // there is a runtime struct present, use a place holder
                // result that will be filled in by the struct at the end.
                if (ec.isUseStructRuntime() && _outputStructRuntime != null)
                {
                    ec.setResult(_outputStructRuntime.getOutputResult(ec));
                }
                
                try {
                    runSubclass(ec);
                }
                finally {
                    // Some situations might call exit to (simulates _at an
                    // interior element), in that case we must not consider
                    // the map runtime to have terminated. The code which
                    // implements that will call terminated() at the appropriate
                    // time later.
                    if (ec.isExitToAllowCallback())
                        return;

                    // Reset the state - assuming we are exiting a get state
                    // (when the map completes so that we can call it again.
                    terminated(ec);
                }
            }
        }, ec);

        return execContext.getExecutionStatus();
    }

    /**
     * Running a map from a start rule in async mode (another thread) is
     * different enough from running a map from some other thread, that it is
     * done by it's own code path.
     * @param forever whether to repeat the execution until shutdown or failure
     */
    protected void runAsync(MapExecutionContext execContext, boolean forever)
    {
        MapExecutionContextInternal ec = (MapExecutionContextInternal)execContext;
        ec.setAsync(true);
        ec.setMapRuntime(this);

        // The map has to be validated before runSubclass is called on the
        // asynchronous thread.
        _runtime.runSansEditor(new Runnable() {
            public void run()
            {
                validateInternal(ec);
            }
        }, ec);
        
        // If an error occurred in the context where we have to propagate the
        // status, get out here, return from run.
        if (execContext.getExecutionStatus().getOverallSeverity() >= ExecutionStatus.FATAL)
        {
            terminated(ec);
            return;
        }

        // The synchronize is so we don't mess up the map runtime as we are
        // adding variables here.
        synchronized (this)
        {
            RunAsync asyncThread = new RunAsync(ec);
            asyncThread._loopForever = forever;
            ((AppRuntime)getRuntime()).executeRunnable(asyncThread);
        }
    }

    public void runAsyncForever(MapExecutionContext ecxx)
    {
        runAsync(ecxx, true);
    }

    public void runAsync(MapExecutionContext ecxx)
    {
        runAsync(ecxx, false);
    }

    class RunAsync extends AppRuntimeRunnable
    {
        MapExecutionContextInternal _mapExecutionContext;

        boolean                     _loopForever; // Repeat the execution

        // constantly

        // Start time for the current run
        long                        _startTime;

        long                        _bytesProcessed;

        public RunAsync(MapExecutionContextInternal ec)
        {
            super(ec.getRuntime(), MapRuntimeImpl.this);
            _mapExecutionContext = ec;
        }

        public void runSubclass()
        {

            if (_loopForever && _frequentLog.isInfoEnabled()) {
                _frequentLog.info(MapRuntimeImpl.this
                        + Messages.MapRuntimeImpl_startingAsync
                        + _mapExecutionContext);
            }
            do {
                if (!_loopForever && _frequentLog.isInfoEnabled()) {
                    _frequentLog.info(MapRuntimeImpl.this
                            + Messages.MapRuntimeImpl_executing
                            + _mapExecutionContext);
                }

                _startTime = System.currentTimeMillis();

                // This is done in run normally. Temporary logging
                // run stats for the run to the log
                MapRuntimeImpl.this.startTimeExecuted();

                // Bytes are counted only when the input is a file; other sources add 0 to the
                // throughput totals.
                if (_mapExecutionContext.getInputFile() != null) {
                    _bytesProcessed = _mapExecutionContext.getInputFile()
                            .length();
                }

                MapRuntimeImpl.this.runSubclass(_mapExecutionContext);

                // Execution will hit an event collector and then push the data
                // and return, so some other thread will be invoking the
                // subclass.

            } while (_loopForever
                    && _mapExecutionContext.getExecutionStatus()
                            .getOverallSeverity() < ExecutionStatus.FATAL
                    && getState() != 3);
        }

        
        public void terminated(Throwable ex)
        {
            // Indicate when this was terminated so we can see delays in the
            // data flow.
            int execTime = (int)(System.currentTimeMillis() - _startTime);

            // Must pair with the startTimeExecuted call made at the start of this iteration;
            // otherwise the active-run count never returns to zero and the total time is never
            // folded into _timeExecuted.
            long cumExecTime = MapRuntimeImpl.this.stopTimeExecuted();
            long cumBytes = MapRuntimeImpl.this.incrementCharsProcessed(_bytesProcessed);

            // Cumulative throughput in MB/s: for example 5,242,880 bytes over 2500 ms gives 5.0 MB
            // / 2.5 s = 2.0. A cumulative time of 0 yields an infinite or NaN value in the log
            // text, not an exception.
            float cumMBytes = (float)cumBytes / (1024.0f * 1024.0f);
            float cumSeconds = (float)cumExecTime / 1000.0f;
            float throughput = cumMBytes / cumSeconds;

            if (_frequentLog.isInfoEnabled()) {
                _frequentLog.info(MapRuntimeImpl.this
                        + Messages.MapRuntimeImpl_terminated
                        + _mapExecutionContext
                        + Messages.MapRuntimeImpl_time + execTime
                        + Messages.MapRuntimeImpl_bytes
                        + _bytesProcessed
                        + Messages.MapRuntimeImpl_currentThroughput
                        + throughput + Messages.MapRuntimeImpl_MBs);
            }

            // Stop any source event collectors from waiting for the map to
            // complete if they are
            if (_mapExecutionContext.getExecutionListener() != null) {
                _mapExecutionContext.getExecutionListener()
                        .mapExecutionTerminated(_mapExecutionContext);
            }

            // Reset the states.
            MapRuntimeImpl.this.terminated(_mapExecutionContext);
            super.terminated(ex);
        }

        public String toString()
        {
            return _mapExecutionContext.toString();
        }
    }

    protected void runSubclass(MapExecutionContextInternal ec)
    {

        if (_log.isDebugEnabled()) {
            _log.debug("runSubclass: " + this);
        }

        // A source map is present when this runtime was reached through a chained map; that map
        // runs first and its output becomes this map's input.
        MapRuntimeImpl sourceMap = (MapRuntimeImpl)ec.peekSourceMap();

        if (sourceMap != null) {
            if (_log.isDebugEnabled()) {
                _log.debug("run: using sourceMap"
                        + ec.peekSourceMap());
            }

            try {
                Result saveResult = ec.getResult();

                TestSuiteFilter saveOutputFilter = ec.getTestOutputFilter();
                TestSuiteFilter inputFilter = null;

                SAXEventRecorder saveRecorder = ec.getOutputRecorder();
                RuntimeTestContext saveTestContext = ec.getTestContext();

                if (ec.getTestContext() != null) {
                    // Depth 1 means the outermost call in the chain, so the full test filters are
                    // set up only there.
                    if (ec.getSourceMapDepth() == 1) {
                        // The top level call tree, need to do the complete
                        // setup.
                        ec.getTestContext().setupTestSuiteFilters(
                                sourceMap.getMapNode().getInputMapElem(), null, ec);

                        inputFilter = ec.getTestInputFilter();
                    }
                    inputFilter = ec.getTestInputFilter();

                    // The called map will read from the output of the caller
                    // map
                    // and write to a stream
                    RuntimeTestContext tc = ec.getTestContext()
                            .createCalledMapTestContext(ec);
                    ec.setTestContext(tc);
                    tc.executeSetupWriteToSingleStream(ec, this, null);
                }

                // The source map is popped before it runs so that its own runSubclass does not see
                // itself as a source and recurse.
                ec.popSourceMap();

                // Get a result set up to get the output back from
                // the source map
                StringWriter sw = new StringWriter();

                // The source map's output is collected in memory, and test filters and recorders
                // are cleared so they apply only to this map, not to the source.
                ec.setResult(new StreamResult(sw));
                ec.setTestOutputFilter(null);
                ec.setOutputRecorder(null);
                ec.setMapRuntime(sourceMap);

                // Execute the source map
                sourceMap.runSubclass(ec);

                sw.close();

                // Put the results back how we found them
                ec.setResult(saveResult);
                ec.setTestInputFilter(inputFilter);
                ec.setTestOutputFilter(saveOutputFilter);
                ec.setOutputRecorder(saveRecorder);
                ec.setTestContext(saveTestContext);
                ec.setMapRuntime(this);
                ec.setSource(new StreamSource(new StringReader(sw.toString())));
            }
            catch (Exception ex) {
                // Any failure while running the source map is recorded at severity 64 and this map
                // does not run.
                ec.getExecutionStatusInternal().addItem(ExecutionStatus.FATAL, 306, ex);
                return;
            }
        }
        else if (ec.getTestContext() != null) {
            // Going directly from the input to the output through this
            // map
            ec.getTestContext().setupTestSuiteFilters(_map.getInputMapElem(), null, ec);
        }

        // Give a log item giving properties of the execution
        StatusItemImpl statusItem = ec.getExecutionStatusInternal().addItem(IStatus.INFO, 328);
        statusItem.setText(Messages.MapRuntimeImpl_Map
                        + BaseTypeNode.removeExtensionStatic(getName())
                        + Messages.MapRuntimeImpl_Properties
                        + ec.getOrCreateExecutionProperties().toString());

        // Keep track of the map in case we get an exception
        // later (also for the runtime connections)
        ec.getExecutionStatusInternal().setMap(this);
    }

    
    /**
     * Execute the map and return an InputStream that can be used to read the
     * output. <br>
     * This can cause all sorts of synchronization difficulties, since when the
     * stream is read, the map output will back up if the input stream is not
     * open, and this can cause a deadlock.
     * 
     * @param ec
     * @return
     */
    public InputStream getResultAsInputStream(final MapExecutionContext ec)
    {

        // The pipe is attached to the result's output stream, so any other Result type cannot be
        // used here.
        if (!(ec.getResult() instanceof StreamResult)) {
            throw new IllegalStateException(
                    "The Result of the map must be set to a StreamResult"); //$NON-NLS-1$
        }

        // Set up the output file
        // will just block until that condition is met, if you are not
        // careful.
        // tbd not sure if we will need a bigger buffer
        // there will be a conflict in when a parse must be completed. as
        // well as the number of packets in the connection.
        PipedInputStream in = new PipedInputStream(
                256 * 1024);
        try {
            final PipedOutputStream out = new PipedOutputStream(in);

            // Fork a thread to execute the map
            Thread thread = new Thread(new Runnable() {
                public void run()
                {
                    // Clear out the editor so we do not run
                    // using more than one thread in the editors
                    // since we have to execute this now.
                    RuntimeEngineInternal runtime = (RuntimeEngineInternal)getRuntime();
                    RuntimeEditor editor = (RuntimeEditor)runtime.getEditor();
                    // The editor is detached for the run on this thread and put back in finally,
                    // even if the map throws.
                    runtime.setEditor(null);
                    try {
                        StreamResult sr = (StreamResult)ec.getResult();
                        sr.setOutputStream(out);

                        if (_log.isDebugEnabled()) {
                            _log.debug("getResultAsInputStream: starting map: "
                                    + ec);
                        }

                        MapRuntimeImpl.this.run(ec);

                        if (_log.isDebugEnabled()) {
                            _log.debug("getResultAsInputStream: map finished: "
                                    + ec);
                        }
                    }
                    finally {
                        runtime.setEditor(editor);
                        try {
                            // Closing the output end signals end of stream to the reader; without
                            // it, reads of the returned stream would block.
                            out.close();
                        }
                        catch (IOException e) {
                            _log.warn("Unable to close PipedOutputStream");
                        }
                    }
                }
            });

            // Execute the map - this will result in data flowing in
            // the input stream.
            thread.start();
        }
        catch (IOException e) {
            // This cannot happen, since it is generated locally in the try
            Util.impossible(e);
        }

        return in;
    }

    protected void terminated(MapExecutionContextInternal ec)
    {
        if (_log.isDebugEnabled()) {
            _log.debug("map terminated: " + ec);
        }

        super.terminated(ec);

        // The database context is closed and cleared before the status check so it is released
        // even when status processing is skipped.
        DatabaseExecContext dec = ec.getDatabaseExecContext();
        if (dec != null) {
            dec.close(ec);
            ec.setDatabaseExecContext(null);
        }

        // Check to see if we are already processing this status, if so
        // we do not process it again (it has already been sent on for
        // execution status processing - this happens when we haveMDC
        // calling other maps both to provide feedback to the user as well
        // to give feedback to the MDC output collector). We do not want to
        // double process.
        if (ec.isExecutionStatusProcessing())
            return;

        // Check to make sure that the test suite did not have
        // inputs / outputs that were not used
        ec.checkForUnusedSourcesOrResults();

        MapRuntime execStatusMap = null;

        // See if we have an execution status to process
        // Order: execution context, this map runtime, runtime engine
        execStatusMap = ec.getExecutionStatusMapRuntime();
        if (execStatusMap == null)
            execStatusMap = getExecutionStatusMapRuntime();
        if (execStatusMap == null)
            execStatusMap = _runtime.getExecutionStatusMapRuntime();

        if (execStatusMap != null) {

            MapExecutionContextInternal esEc = (MapExecutionContextInternal)_runtime
                    .getMapExecutionContext();

            esEc.setExecutionStatusProcessing(true);

            // Propagate initial settings
            esEc.setExecutionProperties(ec.getExecutionProperties());
            esEc.setMessageAdaptor(ec.getMessageAdaptor());

            // Do this since the ExecutionStatus is the initial source of this
            // map
            XMLReader reader = new AbstractXmlReader() {
                public void parse(Source input) throws IOException,
                        SAXException
                {
                    ImportExportContentHandler.exportToContentHandler(MapRuntimeImpl.this._runtime,
                            _contentHandler, "ExecutionStatus",
                            (ImportExportObject)ec.getExecutionStatus());
                }

                public void parse(InputSource input) throws IOException,
                        SAXException
                {
                    parse((Source)null);
                }

            };

            SAXSource saxSource = new SAXSource();
            saxSource.setXMLReader(reader);
            esEc.setSource(saxSource);
            ExecutionStatus processingStatus = execStatusMap.run(esEc);

            if (Environment.isBatchTestMode()) {
                _testExecutionStatusMapEs = processingStatus;
            }

            // Report any errors
            if (_log.isErrorEnabled()
                    && processingStatus.getOverallSeverity() >= IStatus.ERROR) {

                _log.error("Error executing map that processes execution status: "
                        + execStatusMap);
                _log.error("Execution status of execution status map: "
                        + processingStatus);
                _log.error("Execution status of original map: " + ec);
            }

        }
    }

    
    public void shutdown(int options)
    {
        ((AppRuntime)getRuntime()).shutdownSource(this, options);
    }

    public long getCharsProcessed()
    {
        return _charsProcessed;
    }

    /**
     * Synchronized so that concurrent async runs don't lose updates; the returned value is the new
     * cumulative total.
     */
    public long incrementCharsProcessed(long charsProcessed)
    {
        synchronized (this) {
            return (_charsProcessed += charsProcessed);
        }
    }

    public void setCharsProcessed(long charsProcessed)
    {
        _charsProcessed = charsProcessed;
    }

    public long getTimeExecuted()
    {
        return _timeExecuted;
    }

    public void startTimeExecuted()
    {
        // We synchronize to avoid messing with the thread state variables
        // while running. It is OK for this time to not be good for any single
        // invocation, as we only care about the total.
        synchronized (this) {
            // Only the first of any overlapping runs records the start time; later runs just raise
            // the count.
            if (_timeExecutedCount == 0) {
                _timeExecutedStart = System.currentTimeMillis();
                System.out.println(this + "!!!! time started: " + _timeExecutedStart);
            }
            _timeExecutedCount++;
        }
    }

    /**
     * Stop the time being accumulated. Returns the total time for all
     * currently active runs of this map.
     */
    public long stopTimeExecuted()
    {
        synchronized (this) {
            // The total only grows when the last overlapping run ends. For example, two runs
            // starting at 1000 and 1500 and ending at 3000 and 4000 add 4000 - 1000 = 3000 once,
            // not 2000 + 2500.
            if (--_timeExecutedCount == 0) {
                _timeExecuted += (System.currentTimeMillis() - _timeExecutedStart);
                _timeExecutedStart = 0;
                System.out.println(this + Messages.MapRuntimeImpl_20 + _timeExecuted);
                return _timeExecuted;
            }
        
            // On the fly addition to the current value - not stored
            // in the permanent variables.
            return _timeExecuted + (System.currentTimeMillis() - _timeExecutedStart);
        }
    }

    public void setTimeExecuted(long timeExecuted)
    {
        _timeExecuted = timeExecuted;
    }

    public int getStartupTime()
    {
        return _startupTime;
    }

    public void setStartupTime(int startupTime)
    {
        _startupTime = startupTime;
    }

    public MapRuntime getExecutionStatusMapRuntime()
    {
        return _executionStatusMap;
    }

    public String getExecutionStatusMap()
    {
        if (_executionStatusMap != null) {
            return _executionStatusMap.getName();
        }
        return null;
    }

    public void setExecutionStatusMap(String path)
    {
        // A null path clears the status map; otherwise the path is resolved through the engine
        // now, not at run time.
        if (path != null) {
            _executionStatusMap = _runtime.getMapRuntime(path);
        }
        else {
            _executionStatusMap = null;
        }
    }

    public String getSampleDocumentPath()
    {
        return _sampleDocPath;
    }

    public String toString()
    {
        return Messages.MapRuntimeImpl_Map
                + _mapName;
    }

    public String getRuntimeCodeString(MapExecutionContext ec)
    {
        return Messages.MapRuntimeImpl_22;
    }
}
