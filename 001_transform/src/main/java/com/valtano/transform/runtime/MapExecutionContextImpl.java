package com.valtano.transform.runtime;

import com.valtano.base.AppRuntime;
import com.valtano.base.LoggerSupport;
import com.valtano.base.SAXEventRecorder;
import com.valtano.base.xquery.CompileContext;
import com.valtano.base.xquery.RuntimeAdaptorStorage;
import com.valtano.transform.ClasspathModel;
import com.valtano.transform.DataFormatConverterBinary;
import com.valtano.transform.DataFormatConverterDate;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.expr.ExprParser;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.rep.db.DatabaseExecContext;
import com.valtano.transform.runtime.func.IoReadRuntime;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.func.IoWriteRuntime;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.testsuite.TestCaseNode;
import com.valtano.transform.testsuite.TestSuiteFilter;
import com.valtano.util.StringUtils;
import com.valtano.utillog.Log;

import java.io.File;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.core.runtime.IStatus;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.JavaMapReader;
import org.talend.transform.runtime.api.MapRuntime;
import org.talend.transform.runtime.api.MessageAdaptor;
import org.xml.sax.ContentHandler;

public class MapExecutionContextImpl
    implements MapExecutionContextInternal
{
    private static final Log _log = LoggerSupport.makeLogger();

    /**
     * The map we are executing
     */
    public MapOrStructRuntimeInternal _mapRuntime;

    /**
     * The source that we are reading from
     */
    public Source _source;

    /**
     * The result that we are writing to
     */
    public Result _result;

    /**
     * The adaptor result for sending it to an output <br>
     * This is the result after the adaption stage <br>
     * The _result remains as the original result from this map's perspective <br>
     * Note, this might have been recorded (that would be here, not in the
     * original result)
     */
    public Result _adaptorResult;

    /**
     * The source for sending it to an input <br>
     * This is the source after the adaption stage <br>
     * The _source becomes the original source from this map's perspective <br>
     */
    public Source _adaptorSource;

    /**
     * Stack of nested source maps. Adaption to input results in a new source to
     * be nested
     */
    public Stack<MapRuntime> _sourceMapStack;

    protected Source _sourceToParse;

    /**
     * The input file, if there is one
     */
    protected File _inputFile;

    /**
     * The results of this run
     */
    public ExecutionStatusInternal _results;

    /**
     * The values that we have saved for OUTPUT maps. This can be more than one
     * context if we are doing a lookup in an iteration. Keyed by the map
     * runtime, then the element name, then the source context (saved values are
     * immutable)
     */
    protected Map<MapOrStructRuntimeInternal, Map> _outputValueMaps;

    /**
     * The iteration values that we have saved for OUTPUT maps.
     */
    protected Map<MapOrStructRuntimeInternal, Map> _outputValueIterContexts;

    /**
     * A map of standard execution properties
     */
    public Map<String, Object> _executionProperties;

    /**
     * Output properties for serialization
     */
    public Properties _outputProperties;

    /**
     * For recording outputs
     */
    public SAXEventRecorder _outputRecorder;

    /**
     * For recording the input stream
     */
    public SAXEventRecorder _inputRecorder;

    /**
     * For testing, a locator handler
     */
    public ContentHandler _locatorReader;

    /**
     * Set to true if we are doing output verification
     */
    public boolean _outputValidating;

    /**
     * Map from output elements to validators
     */
    public Map _validationElemMap;

    /**
     * True if we should be recording the output stream to a buffer (result
     * should be a stream)
     */
    public boolean _recordOutputStream;

    /**
     * The source of data where we have recorded the output
     */
    public StreamSource _recordedOutputStream;

    public RuntimeEngineInternal _runtime;

    public RuntimeEditor _runtimeEditor;

    /**
     * For testing. Set if we should be testing this map execution with a
     * structure runtime, otherwise a traditional DOM runtime
     */
    protected boolean _useStructRuntime;

    /**
     * For test driver, information about the test (the saved state, etc.)
     */
    public RuntimeTestContext _testContext;

    /**
     * For the test driver, this is in a test case, if we are running a testcase
     */
    public TestCaseNode _testCase;

    /**
     * For the test driver, this is true if we are running a testcase, and the
     * testcase input is being used.
     */
    public boolean _testCaseInput;

    public Writer _writerToDisplay;
    public boolean _forTestDisplay;
    public boolean _emitXmlHeader;
    public boolean _testRun;

    public String _testDocInputMapPath;
    public String _testDocOutputMapPath;

    public int _testInputDocType;

    public MapElemNode _testIoReadRootMapElem;

    public TestSuiteFilter _testInputFilter;

    public TestSuiteFilter _testOutputFilter;

    public DataFormatConverterBinary _dataFormatConverterBinary;
    public DataFormatConverterDate _dataFormatConverterDate;

    /**
     * This is a set of map element source URLs
     */
    static class MapElemSource
    {
        MapElemSource(String mapElemStr, Source source)
        {
            _mapElemStr = mapElemStr;
            _source = source;
        }

        String _mapElemStr;
        Source _source;
        IoRuntime _ioRuntime;

        @Override
        public String toString()
        {
            return _mapElemStr + " source: " + _source;
        }
    }

    /**
     * This is a set of map element result URLs
     */
    static class MapElemResult
    {
        MapElemResult(String mapElemStr, Result result)
        {
            _mapElemStr = mapElemStr;
            _result = result;
        }

        String _mapElemStr;
        Result _result;
        IoRuntime _ioRuntime;

        @Override
        public String toString()
        {
            return _mapElemStr + " result: " + _result;
        }
    }

    /**
     * This is a list of map element source URLs. There can be multiple so we
     * can have the most specific one used. <br>
     * We use a special format where a simple url is stored in a StreamSource
     */
    public List<MapElemSource> _mapElemSources;

    /**
     * This is a list of map element result URLs. There can be multiple so we
     * can have the most specific one used. <br>
     * We use a special format where a simple url is stored in a StreamResult
     */
    public List<MapElemResult> _mapElemResults;

    protected boolean _showOutput;

    protected int _maxRowCount;

    /**
     * Set to the number of iterations to run. -1 means run all (default)
     */
    protected int _maxIterCount = -1;

    protected long _readRowCount;

    protected long _writeRowCount;

    /**
     * These are used to keep track of the trees created for the IoRuntime
     */
    protected Map _ioRuntimeExecutionContextMap;

    /**
     * An enclosing NestedLookupFilter, for example from a direct select
     */
    protected NestedLookupFilter _enclosingNestedLookupFilter;

    /**
     * The top level execution listener, set when the top level execution starts
     */
    protected MapExecutionListener _executionListener;

    /**
     * Set if the automatic output map is to be skipped (so we can reuse one
     * that has already been run), set by the editor
     */
    protected boolean _skipAutoOutMap;

    /**
     * Set if we want to keep the classpath file (set during preparer)
     */
    private boolean _keepClasspath;

    /**
     * If true, keep the editor, this means we will have to do a close, setting
     * up a source will start things out again
     */
    protected boolean _keepEditor;

    /**
     * For user defined purposes before we run the map, this is not used by
     * Liaison
     */
    protected Object _userObject;

    /**
     * For transferring various stageEnvelope and BAPI message information
     */
    protected MessageAdaptor _messageAdaptor;

    /**
     * The MapRuntime used for execution status rows
     */
    protected MapRuntime _executionStatusMap;

    protected boolean _executionStatusProcessing;

    protected DatabaseExecContext _databaseExecContext;

    protected ClassLoader _testClassLoader;

    protected boolean _savesObjects;

    protected boolean _exitToAllowCallback;

    protected boolean _useJavaMapReader;

    protected JavaMapReader _javaMapReader;

    public boolean _async;

    public boolean _showElem;
    public RepRuntime _showElemRep;

    /**
     * Remember the sources that have been setup for running. The result is
     * looked up and manipulated as the map runs
     */
    private Set<IoRuntime> _ioSetup;

    /**
     * The stack of StreamResults (actually WriterResults) for use in parsing
     * nested documents. When this stack is empty, the _result is used, if not,
     * the top item of the stack is used.
     */
    protected Stack<StreamResult> _currentStreamResultStack;

    /**
     * init runs first, so the runtime, the editor and the execution status exist before the
     * defaults below are applied.
     */
    public MapExecutionContextImpl(AppRuntime runtime)
    {
        init(runtime);

        _emitXmlHeader = true;
        _useStructRuntime = true;

        _validationElemMap = new HashMap();
        _currentStreamResultStack = new Stack<StreamResult>();

        // Set of IoRuntime's that have been setup in this execution
        _ioSetup = new HashSet<IoRuntime>();
    }

    protected void init(AppRuntime runtime)
    {
        // The cast requires the AppRuntime to be a RuntimeEngineInternal. A different type throws
        // ClassCastException.
        _runtime = (RuntimeEngineInternal)runtime;

        _runtimeEditor = (RuntimeEditor)_runtime.getEditor();

        // If there is no user execution status, create one
        if (_results == null) {
            _results = (ExecutionStatusInternal)_runtime.createExecutionStatus();
            _results.setMapExecutionContext(this);
            _results.setCausingActivity(1);
        }
    }

    @Override
    public void synchronizeExecutionProperties()
    {
        // The order matters. Properties first fill in a missing source or result. The current
        // system ids are then written back, so a source or result that was already set overrides a
        // URL held in the properties.
        Map<String, Object> ecProps = getOrCreateExecutionProperties();

        // A source or result given only as a URL becomes a bare StreamSource or StreamResult that
        // carries just the system id.
        if (getSource() == null && ecProps.get("valtano.source.url") != null) {
            Source s = new StreamSource();
            s.setSystemId((String)ecProps.get("valtano.source.url"));
            setSource(s);
        }

        if (getResult() == null && ecProps.get("valtano.result.url") != null) {
            Result s = new StreamResult();
            s.setSystemId((String)ecProps.get("valtano.result.url"));
            setResult(s);
        }

        // Now put the source or result back into the properties, this is
        // because there is sometimes different input sources
        if (getSource() != null && getSource().getSystemId() != null)
            ecProps.put("valtano.source.url", getSource().getSystemId());
        if (getResult() != null && getResult().getSystemId() != null)
            ecProps.put("valtano.result.url", getResult().getSystemId());
    }

    @Override
    public void setupSourceProperty()
    {
        // Only fills the property when it is absent and never overwrites it. If both are set, the
        // source-to-parse id wins, because it is put second.
        Map<String, Object> ecProps = getOrCreateExecutionProperties();

        if (ecProps.get("valtano.source.url") == null) {
            if (getSource() != null && getSource().getSystemId() != null)
                ecProps.put("valtano.source.url", getSource().getSystemId());
            if (getSourceToParse() != null && getSourceToParse().getSystemId() != null)
                ecProps.put("valtano.source.url", getSourceToParse().getSystemId());
        }
    }

    /**
     * To facilitate variable substitution
     */
    protected Map<String, String> _variableMap;

    @Override
    public Map<String, String> getVariableMap()
    {
        return _variableMap;
    }

    @Override
    public void setVariableMap(Map<String, String> map)
    {
        _variableMap = map;
    }

    @Override
    public DataFormatConverterBinary getDataFormatConverterBinary()
    {
        if (_dataFormatConverterBinary == null)
            _dataFormatConverterBinary = new DataFormatConverterBinary(this);
        return _dataFormatConverterBinary;
    }

    @Override
    public DataFormatConverterDate getDataFormatConverterDate()
    {
        if (_dataFormatConverterDate == null)
            _dataFormatConverterDate = new DataFormatConverterDate(this);
        return _dataFormatConverterDate;
    }

    /**
     * Removes the saved iteration values for this context from every element of the current map
     * runtime only. Other map runtimes keep their entries.
     */
    @Override
    public void resetIterSaved(Object context)
    {
        if (_outputValueIterContexts == null)
            return;

        // The absence of either level means nothing was saved, so there is nothing to remove.
        Map contextElemMap = _outputValueIterContexts.get(_mapRuntime);

        if (contextElemMap == null)
            return;

        Iterator elemValuesIt = contextElemMap.values().iterator();

        while (elemValuesIt.hasNext()) {
            Map contextMap = (Map)elemValuesIt.next();
            contextMap.remove(context);
        }
    }

    @Override
    public List saveOutputIterValues(String elem, List values, List contexts)
    {
        if (_outputValueIterContexts == null)
            _outputValueIterContexts = new HashMap();

        Map contextElemMap = _outputValueIterContexts.get(_mapRuntime);

        if (contextElemMap == null) {
            contextElemMap = new HashMap();
            _outputValueIterContexts.put(_mapRuntime, contextElemMap);
        }

        Map contextMap = (Map)contextElemMap.get(elem);

        if (contextMap == null) {
            contextMap = new HashMap();
            contextElemMap.put(elem, contextMap);
        }

        // Note - not that these store the actual value, not a copy, they look
        // at the context
        Iterator it = contexts.iterator();
        // Map runtime, then element name, then context: missing levels are created on demand, and
        // the lookup uses the current _mapRuntime, so the map runtime must be set before saving.
        while (it.hasNext()) {
            Object context = it.next();
            List foundValues = (List)contextMap.get(context);
            if (foundValues != null)
                foundValues.addAll(values);
            else
                contextMap.put(context, values);

        }
        return values;
    }

    @Override
    public List getSavedOutputIterValues(String elem, Object context)
    {
        // Each missing level yields null rather than an empty list.
        if (_outputValueIterContexts == null)
            return null;

        Map contextElemMap = _outputValueIterContexts.get(_mapRuntime);

        if (contextElemMap == null)
            return null;

        Map contextMap = (Map)contextElemMap.get(elem);

        if (contextMap == null)
            return null;

        // Note - not that these store the actual value, not a copy, they look
        // at the context
        return (List)contextMap.get(context);
    }

    /**
     * Overwrites any earlier value for the same map runtime, element and context. The value is
     * stored as given and returned so the caller can use it inline.
     */
    @Override
    public Object saveOutputValue(String elem, Object value, Object context)
    {
        if (_outputValueMaps == null)
            _outputValueMaps = new HashMap();

        Map valueElemMap = _outputValueMaps.get(_mapRuntime);

        if (valueElemMap == null) {
            valueElemMap = new HashMap();
            _outputValueMaps.put(_mapRuntime, valueElemMap);
        }

        Map valueMap = (Map)valueElemMap.get(elem);

        if (valueMap == null) {
            valueMap = new HashMap();
            valueElemMap.put(elem, valueMap);
        }

        valueMap.put(context, value);

        return value;
    }

    /**
     * Returns null both when nothing was saved and when null itself was saved; callers cannot tell
     * the two apart.
     */
    @Override
    public Object getSavedOutputValue(String elem, Object context)
    {
        if (_outputValueMaps == null)
            return null;

        Map valueElemMap = _outputValueMaps.get(_mapRuntime);

        if (valueElemMap == null)
            return null;

        Map valueMap = (Map)valueElemMap.get(elem);

        if (valueMap == null)
            return null;

        return valueMap.get(context);
    }

    @Override
    public RuntimeTestContext getTestContext()
    {
        return _testContext;
    }

    @Override
    public void setTestContext(RuntimeTestContext testContext)
    {
        _testContext = testContext;
    }

    @Override
    public boolean isAsync()
    {
        return _async;
    }

    @Override
    public void setAsync(boolean async)
    {
        _async = async;
    }

    @Override
    public boolean isShowElem()
    {
        return _showElem;
    }

    @Override
    public void setShowElem(boolean showElem)
    {
        _showElem = showElem;
    }

    @Override
    public RepRuntime getShowElemRepRuntime()
    {
        return _showElemRep;
    }

    @Override
    public void setShowElemRepRuntime(RepRuntime showElemRep)
    {
        _showElemRep = showElemRep;
    }

    /**
     * One IoRuntimeExecutionContext is created lazily per IoRuntime and reused for the rest of the
     * run, until mapTermination clears them.
     */
    @Override
    public IoRuntimeExecutionContext getIoRuntimeExecutionContext(IoRuntime runtime)
    {
        if (_ioRuntimeExecutionContextMap == null)
            _ioRuntimeExecutionContextMap = new HashMap();

        IoRuntimeExecutionContext ioEc = (IoRuntimeExecutionContext)_ioRuntimeExecutionContextMap
            .get(runtime);

        if (ioEc == null) {
            ioEc = runtime.getExecutionContext(this);
            if (_log.isDebugEnabled())
                _log.debug("creating new ioRuntimeEc on: " + runtime);
            _ioRuntimeExecutionContextMap.put(runtime, ioEc);
        }

        return ioEc;
    }

    /**
     * Called at the termination of map execution
     */
    @Override
    public void mapTermination()
    {
        if (_ioRuntimeExecutionContextMap == null)
            return;

        Iterator it = _ioRuntimeExecutionContextMap.values().iterator();

        // Each context is cleaned up and then removed, so a second termination call does nothing.
        // Removal goes through the iterator so the map can be changed while it is being walked.
        // The map itself stays allocated, empty.
        while (it.hasNext()) {
            IoRuntimeExecutionContext ec = (IoRuntimeExecutionContext)it.next();
            ec.cleanup(this);
            it.remove();
        }
    }

    protected void addMapElemIoSource(String mapElemStr, Source source)
    {
        if (_mapElemSources == null)
            _mapElemSources = new ArrayList();
        _mapElemSources.add(new MapElemSource(mapElemStr, source));
    }

    protected void addMapElemIoResult(String mapElemStr, Result result)
    {
        if (_mapElemResults == null)
            _mapElemResults = new ArrayList();
        _mapElemResults.add(new MapElemResult(mapElemStr, result));
    }

    public List getMapElemSources()
    {
        return _mapElemSources;
    }

    public List getMapElemResults()
    {
        return _mapElemResults;
    }

    /**
     * Check for any leftover sources or results that did not get used
     */
    @Override
    public void checkForUnusedSourcesOrResults()
    {
        // Each unused source is reported on its own. Results are judged as a group below, so a
        // single matched result suppresses the report for all of them.
        if (_mapElemSources != null) {
            Iterator it = _mapElemSources.iterator();

            while (it.hasNext()) {
                MapElemSource ms = (MapElemSource)it.next();
                if (ms._ioRuntime == null) {
                    StatusItemImpl re1 = getExecutionStatusInternal().addItem(ExecutionStatus.FATAL, 315);
                    re1.addNode(DescriptionItemInternal.REASON_NODE, 0, null, NodeTypeNumbers.MAP_ELEM, ms._mapElemStr);
                }
            }
        }

        if (_mapElemResults != null) {
            boolean used = false;
            Iterator it = _mapElemResults.iterator();
            while (it.hasNext()) {
                MapElemResult ms = (MapElemResult)it.next();
                if (ms._ioRuntime != null) {
                    // If any result is used, all results count as used
                    used = true;
                    break;
                }
            }

            if (!used) {
                it = _mapElemResults.iterator();
                while (it.hasNext()) {
                    MapElemResult ms = (MapElemResult)it.next();
                    StatusItemImpl re1 = getExecutionStatusInternal().addItem(ExecutionStatus.FATAL, 315);
                    re1.addNode(DescriptionItemInternal.REASON_NODE, 0, null, NodeTypeNumbers.MAP_ELEM, ms._mapElemStr);
                }

            }
        }
    }

    /**
     * Get a Source for the IoRuntime
     */
    @Override
    public Source getSourceForIoRuntime(IoRuntime ioRuntime)
    {
        if (_mapElemSources == null)
            return null;

        // Entries are tried in the order they were added and the first match wins. Matching stops
        // there, so later entries are never marked by this lookup.
        Iterator it = _mapElemSources.iterator();
        while (it.hasNext()) {
            MapElemSource mapElemSource = (MapElemSource)it.next();
            if (matchSource(mapElemSource, ioRuntime))
                return mapElemSource._source;
        }

        return null;
    }

    /**
     * Get a Result for the IoRuntime
     */
    @Override
    public Result getResultForIoRuntime(IoRuntime ioRuntime)
    {
        if (_mapElemResults == null)
            return null;

        // Same first-match-wins order as getSourceForIoRuntime, and matching marks the chosen
        // entry as used.
        Iterator it = _mapElemResults.iterator();
        while (it.hasNext()) {
            MapElemResult mapElemResult = (MapElemResult)it.next();
            if (matchResult(mapElemResult, ioRuntime))
                return mapElemResult._result;
        }

        return null;

    }

    /**
     * Matching records the IoRuntime on the entry as a side effect. checkForUnusedSourcesOrResults
     * later relies on that mark to tell whether an entry was used.
     */
    protected boolean matchSource(MapElemSource mapElemSource, IoRuntime ioRuntime)
    {
        if (ioRuntime.getMapElemName() == null) {

            // A top level read (no element name) is the default if the map
            // element path has at most one element name, since reads at this
            // level are always in the root element. That is, they are named
            // as /@x instead of /x/@y for example.
            if (StringUtils.countMatches(mapElemSource._mapElemStr, "/") <= 1
                    && ioRuntime instanceof IoReadRuntime) {
                mapElemSource._ioRuntime = ioRuntime;
                return true;
            }

            return false;
        }

        // Exact string match against the stored path, which carries the INREF or OUTREF prefix
        // added when the entry was registered.
        if (ioRuntime.getMapElemName().equals(mapElemSource._mapElemStr)) {
            mapElemSource._ioRuntime = ioRuntime;
            return true;
        }
        
        return false;
    }

    protected boolean matchResult(MapElemResult mapElemResult, IoRuntime ioRuntime)
    {
        if (ioRuntime.getMapElemName() == null) {

            // A top level write (no element name) is the default if the map
            // element path has at most one element name, since writes at this
            // level are always in the root element. That is, they are named
            // as /@x instead of /x/@y.
            
            if (StringUtils.countMatches(mapElemResult._mapElemStr, "/") <= 1 &&
                    ioRuntime instanceof IoWriteRuntime) {
                mapElemResult._ioRuntime = ioRuntime;
                return true;
            }
            return false;
        }

        if (ioRuntime.getMapElemName().equals(mapElemResult._mapElemStr)) {
            mapElemResult._ioRuntime = ioRuntime;
            return true;
        }
        
        return false;
    }

    /**
     * @return Returns the adaptorResult.
     */
    @Override
    public Result getAdaptorResult()
    {
        return _adaptorResult;
    }

    /**
     * @param adaptorResult The adaptorResult to set.
     */
    @Override
    public void setAdaptorResult(Result adaptorResult)
    {
        this._adaptorResult = adaptorResult;
    }

    /**
     * @return Returns the adaptorSource.
     */
    @Override
    public Source getAdaptorSource()
    {
        return _adaptorSource;
    }

    /**
     * @param adaptorSource The adaptorSource to set.
     */
    @Override
    public void setAdaptorSource(Source adaptorSource)
    {
        this._adaptorSource = adaptorSource;
    }

    /**
     * If set, test display formatting is turned off so that the real document
     * is shown
     */
    public static boolean _testDisplayRealDocument;

    /**
     * Clears the static flag shared by every instance, so that one test's setting does not carry
     * into the next.
     */
    public static void resetTest()
    {
        _testDisplayRealDocument = false;
    }

    @Override
    public boolean isForTestDisplay()
    {
        return _forTestDisplay;
    }

    /**
     * The static _testDisplayRealDocument flag wins over the argument: while it is set, test
     * display formatting is always off.
     */
    @Override
    public void setForTestDisplay(boolean suppressNamespaces)
    {
        _forTestDisplay = suppressNamespaces;

        // If we want to display the real document, this is
        // used when displaying a TestSuite document so that it
        // will be properly redisplayed
        if (_testDisplayRealDocument) {
            _forTestDisplay = false;
            return;
        }

    }

    @Override
    public boolean isTestRun()
    {
        return _testRun;
    }

    @Override
    public void setTestRun(boolean testRun)
    {
        _testRun = testRun;
    }

    @Override
    public SAXEventRecorder getInputRecorder()
    {
        return _inputRecorder;
    }

    @Override
    public void setInputRecorder(SAXEventRecorder inputRecorder)
    {
        this._inputRecorder = inputRecorder;
    }

    @Override
    public ContentHandler getLocatorReader()
    {
        return _locatorReader;
    }

    @Override
    public void setLocatorReader(ContentHandler locatorReader)
    {
        this._locatorReader = locatorReader;
    }

    @Override
    public MapOrStructRuntimeInternal getMapRuntime()
    {
        return _mapRuntime;
    }

    /**
     * The field is assigned before the check. If the map belongs to another runtime the exception
     * is thrown, but _mapRuntime already holds the rejected map.
     */
    @Override
    public void setMapRuntime(MapOrStructRuntimeInternal mapRuntime)
    {
        this._mapRuntime = mapRuntime;
        if (this._mapRuntime.getRuntime() != _runtime)
            throw new IllegalArgumentException(Messages.MapExecutionContextImpl_RuntimeNotSameAsMap);
    }

    @Override
    public Map<String, Object> getExecutionProperties()
    {
        return _executionProperties;
    }

    @Override
    public Map<String, Object> getOrCreateExecutionProperties()
    {
        if (_executionProperties == null)
            _executionProperties = new HashMap();
        return _executionProperties;
    }

    @Override
    public void setExecutionProperties(Map<String, Object> executionProperties)
    {
        this._executionProperties = executionProperties;
    }

    @Override
    public Properties getOutputProperties()
    {
        return _outputProperties;
    }

    @Override
    public void setOutputProperties(Properties outputProperties)
    {
        this._outputProperties = outputProperties;
    }

    @Override
    public SAXEventRecorder getOutputRecorder()
    {
        return _outputRecorder;
    }

    @Override
    public void setOutputRecorder(SAXEventRecorder outputRecorder)
    {
        this._outputRecorder = outputRecorder;
    }

    @Override
    public void setRecordOutputStream(boolean record)
    {
        _recordOutputStream = record;
    }
    
    @Override
    public boolean isRecordOutputStream()
    {
        return _recordOutputStream;
    }

    @Override
    public void setRecordedOutputStream(StreamSource src)
    {
        _recordedOutputStream = src;
    }

    @Override
    public StreamSource getRecordedOutputStream()
    {
        return _recordedOutputStream;
    }

    @Override
    public boolean isOutputValidating()
    {
        return _outputValidating;
    }

    @Override
    public void setOutputValidating(boolean outputValidating)
    {
        this._outputValidating = outputValidating;
    }

    @Override
    public Result getResult()
    {
        return _result;
    }

    @Override
    public void setResult(Result result)
    {
        this._result = result;
    }

    @Override
    public ExecutionStatus getExecutionStatus()
    {
        return _results;
    }

    @Override
    public ExecutionStatusInternal getExecutionStatusInternal()
    {
        return _results;
    }

    @Override
    public void setExecutionStatus(ExecutionStatusInternal results)
    {
        this._results = results;
    }

    @Override
    public boolean isIoSetup(IoRuntime ioRuntime)
    {
        return _ioSetup.contains(ioRuntime);
    }

    @Override
    public void ioIsSetup(IoRuntime ioRuntime)
    {
        _ioSetup.add(ioRuntime);
    }

    @Override
    public Map getValidationElemMap()
    {
        return _validationElemMap;
    }

    @Override
    public RuntimeEngineInternal getRuntime()
    {
        return _runtime;
    }

    @Override
    public void setRuntime(RuntimeEngineInternal runtime)
    {
        this._runtime = runtime;
    }

    @Override
    public RuntimeEditor getRuntimeEditor()
    {
        return _runtimeEditor;
    }

    @Override
    public Source getSource()
    {
        return _source;
    }

    @Override
    public void setSource(Source source)
    {
        this._source = source;
    }

    /**
     * Throws EmptyStackException if nothing was pushed or the stack is empty. peekSourceMap
     * returns null instead.
     */
    @Override
    public MapRuntime popSourceMap()
    {
        return _sourceMapStack.pop();
    }

    @Override
    public void pushSourceMap(MapRuntime sourceMap)
    {
        if (_sourceMapStack == null)
            _sourceMapStack = new Stack();

        _sourceMapStack.push(sourceMap);
    }

    @Override
    public MapRuntime peekSourceMap()
    {
        if (_sourceMapStack == null)
            return null;

        if (_sourceMapStack.size() == 0)
            return null;

        return _sourceMapStack.peek();
    }

    /**
     * Requires at least one earlier pushSourceMap, since the stack is created lazily.
     */
    @Override
    public int getSourceMapDepth()
    {
        return _sourceMapStack.size();
    }

    @Override
    public TestCaseNode getTestCase()
    {
        return _testCase;
    }

    @Override
    public void setTestCase(TestCaseNode testCase)
    {
        this._testCase = testCase;
    }

    @Override
    public boolean isTestCaseInput()
    {
        return _testCaseInput;
    }

    @Override
    public void setTestCaseInput(boolean testCaseInput)
    {
        this._testCaseInput = testCaseInput;
    }

    @Override
    public String getTestDocInputMapPath()
    {
        return _testDocInputMapPath;
    }

    @Override
    public void setTestDocInputMapPath(String testDocInputMapPath)
    {
        this._testDocInputMapPath = testDocInputMapPath;
    }

    @Override
    public String getTestDocOutputMapPath()
    {
        return _testDocOutputMapPath;
    }

    @Override
    public void setTestDocOutputMapPath(String testDocOutputMapPath)
    {
        this._testDocOutputMapPath = testDocOutputMapPath;
    }

    @Override
    public int getTestInputDocType()
    {
        return _testInputDocType;
    }

    @Override
    public void setTestInputDocType(int testInputDocType)
    {
        this._testInputDocType = testInputDocType;
    }

    @Override
    public TestSuiteFilter getTestInputFilter()
    {
        return _testInputFilter;
    }

    @Override
    public void setTestInputFilter(TestSuiteFilter testInputFilter)
    {
        this._testInputFilter = testInputFilter;
    }

    @Override
    public void setEnclosingNestedLookupFilter(NestedLookupFilter nlf)
    {
        _enclosingNestedLookupFilter = nlf;
    }

    @Override
    public NestedLookupFilter getEnclosingNestedLookupFilter()
    {
        return _enclosingNestedLookupFilter;
    }

    @Override
    public MapElemNode getTestIoReadRootMapElem()
    {
        return _testIoReadRootMapElem;
    }

    @Override
    public void setTestIoReadRootMapElem(MapElemNode testIoReadRootMapElem)
    {
        this._testIoReadRootMapElem = testIoReadRootMapElem;
    }

    @Override
    public TestSuiteFilter getTestOutputFilter()
    {
        return _testOutputFilter;
    }

    @Override
    public void setTestOutputFilter(TestSuiteFilter testOutputFilter)
    {
        this._testOutputFilter = testOutputFilter;
    }

    /**
     * Input was specified as an attribute of a map element
     */
    @Override
    public void addInputUrl(String mapElemPath, String url)
    {
        // The INREF prefix is what matchSource compares against IoRuntime.getMapElemName.
        addMapElemIoSource(ExprParser.INREF + mapElemPath, new StreamSource(url));
    }

    /**
     * Input was specified as an attribute of a map element
     */
    @Override
    public void addInputFile(String mapElemPath, File file)
    {
        // The file is turned into a URI string so that it is stored as a plain URL in a
        // StreamSource, like addInputUrl.
        addMapElemIoSource(ExprParser.INREF + mapElemPath,
                           new StreamSource(file.toURI().toString()));
    }

    /**
     * Input was specified as an attribute of a map element
     */
    public void addInputSource(String mapElemPath, Source source)
    {
        addMapElemIoSource(ExprParser.INREF + mapElemPath, source);
    }

    /**
     * Output was specified as an attribute of a map element
     */
    @Override
    public void addOutputUrl(String mapElemPath, String url)
    {
        // The OUTREF prefix is what matchResult compares against IoRuntime.getMapElemName.
        addMapElemIoResult(ExprParser.OUTREF + mapElemPath, new StreamResult(url));
    }

    /**
     * Output was specified as an attribute of a map element
     */
    @Override
    public void addOutputFile(String mapElemPath, File file)
    {
        // Stored as a URI string in a StreamResult, in the same form as addOutputUrl.
        addMapElemIoResult(ExprParser.OUTREF + mapElemPath,
                           new StreamResult(file.toURI().toString()));
    }

    public void addOutputResult(String mapElemPath, Result result)
    {
        addMapElemIoResult(ExprParser.OUTREF + mapElemPath, result);
    }

    @Override
    public Source getSourceToParse()
    {
        return _sourceToParse;
    }

    @Override
    public void setSourceToParse(Source source)
    {
        this._sourceToParse = source;
    }

    /**
     * Throws EmptyStackException when the stack is empty. When it is empty, _result is the output
     * in use.
     */
    @Override
    public StreamResult popCurrentStreamResult()
    {
        return _currentStreamResultStack.pop();
    }

    /**
     * Returns null on an empty stack, so callers fall back to _result.
     */
    @Override
    public StreamResult peekCurrentStreamResult()
    {
        if (_currentStreamResultStack.size() > 0)
            return _currentStreamResultStack.peek();
        return null;
    }

    @Override
    public void pushCurrentStreamResult(StreamResult sr)
    {
        _currentStreamResultStack.push(sr);
    }

    @Override
    public void setUseStructRuntime(boolean testRun)
    {
        _useStructRuntime = testRun;
    }

    @Override
    public boolean isUseStructRuntime()
    {
        return _useStructRuntime;
    }

    @Override
    public boolean isShowOutput()
    {
        return _showOutput;
    }

    @Override
    public void setShowOutput(boolean showOutput)
    {
        this._showOutput = showOutput;
    }

    @Override
    public int getMaxRowCount()
    {
        return _maxRowCount;
    }

    @Override
    public void setMaxRowCount(int maxRowCount)
    {
        this._maxRowCount = maxRowCount;
    }

    @Override
    public int getMaxIterCount()
    {
        return _maxIterCount;
    }

    @Override
    public void setMaxIterCount(int maxIterCount)
    {
        this._maxIterCount = maxIterCount;
    }

    @Override
    public long getReadRowCount()
    {
        return _readRowCount;
    }

    @Override
    public void setReadRowCount(long readRowCount)
    {
        this._readRowCount = readRowCount;
    }

    @Override
    public long getWriteRowCount()
    {
        return _writeRowCount;
    }

    @Override
    public void setWriteRowCount(long writeRowCount)
    {
        this._writeRowCount = writeRowCount;
    }

    @Override
    public DatabaseExecContext getDatabaseExecContext()
    {
        return _databaseExecContext;
    }

    @Override
    public void setDatabaseExecContext(DatabaseExecContext databaseExecContext)
    {
        _databaseExecContext = databaseExecContext;
    }

    public boolean isTransactional()
    {
        return true;
    }

    /**
     * The old loader is closed only when it is cleared to null. Replacing it with another non-null
     * loader leaves the old one open.
     */
    @Override
    public void setTestClassLoader(final ClassLoader testClassLoader)
    {
        if (_testClassLoader != null && testClassLoader == null)
            ClasspathModel.closeClassLoader(_testClassLoader);
        this._testClassLoader = testClassLoader;
    }

    @Override
    public ClassLoader getTestClassLoader()
    {
        return _testClassLoader;
    }

    @Override
    public File getInputFile()
    {
        return _inputFile;
    }

    @Override
    public void setInputFile(File file)
    {
        _inputFile = file;
    }

    @Override
    public boolean isSkipAutoOutMap()
    {
        return _skipAutoOutMap;
    }

    @Override
    public void setSkipAutoOutMap(boolean skipAutoOutMap)
    {
        this._skipAutoOutMap = skipAutoOutMap;
    }

    @Override
    public boolean isKeepEditor()
    {
        return _keepEditor;
    }

    @Override
    public void setKeepEditor(boolean keepEditor)
    {
        this._keepEditor = keepEditor;
    }

    @Override
    public void setKeepClasspath(boolean keepClasspath)
    {
        this._keepClasspath = keepClasspath;
    }

    @Override
    public boolean isKeepClasspath()
    {
        return _keepClasspath;
    }

    @Override
    public void setExecutionListener(MapExecutionListener l)
    {
        this._executionListener = l;
    }

    @Override
    public MapExecutionListener getExecutionListener()
    {
        return _executionListener;
    }

    @Override
    public MessageAdaptor getMessageAdaptor()
    {
        return _messageAdaptor;
    }

    @Override
    public void setMessageAdaptor(MessageAdaptor adaptor)
    {
        this._messageAdaptor = adaptor;
    }

    /**
     * The CompileContext is not used here; the exception is recorded as an item on the execution
     * status.
     */
    public void compileException(CompileContext cc, Exception ex)
    {
        getExecutionStatusInternal().addItem(IStatus.ERROR, 201, ex, null);
    }

    /**
     * Delegates to the current map's runtime adaptor, so _mapRuntime must be set first.
     */
    public boolean parseDocument(ContentHandler ch, RuntimeAdaptorStorage storage)
    {
        return _mapRuntime.getRuntimeAdaptor().parseDocument(this, ch, storage);
    }

    @Override
    public boolean isSavesObjects()
    {
        return _savesObjects;
    }

    @Override
    public void setSavesObjects(boolean saves)
    {
        this._savesObjects = saves;
    }

    @Override
    public boolean isExecutionStatusProcessing()
    {
        return _executionStatusProcessing;
    }

    @Override
    public void setExecutionStatusProcessing(boolean processing)
    {
        this._executionStatusProcessing = processing;
    }

    @Override
    public MapRuntime getExecutionStatusMapRuntime()
    {
        return _executionStatusMap;
    }

    /**
     * Returns the name of the resolved map runtime, which need not be the same string as the path
     * that was passed to the setter.
     */
    public String getExecutionStatusMap()
    {
        if (_executionStatusMap != null)
            return _executionStatusMap.getName();
        return null;
    }

    /**
     * The path is resolved through the runtime right away. A null path clears the map used for
     * execution status rows.
     */
    public void setExecutionStatusMap(String path)
    {
        if (path != null)
            _executionStatusMap = _runtime.getMapRuntime(path);
        else
            _executionStatusMap = null;
    }

    public void setUseJavaMapReader(boolean useJavaMapReader)
    {
        this._useJavaMapReader = useJavaMapReader;
    }

    @Override
    public void setExitToAllowCallback(boolean exit)
    {
        _exitToAllowCallback = exit;
    }

    @Override
    public boolean isExitToAllowCallback()
    {
        return _exitToAllowCallback;
    }

    @Override
    public boolean isUseJavaMapReader()
    {
        return _useJavaMapReader;
    }

    public JavaMapReader getJavaMapReader()
    {
        return _javaMapReader;
    }

    @Override
    public void setJavaMapReader(JavaMapReader javaMapReader)
    {
        this._javaMapReader = javaMapReader;
    }

    /**
     * Falls back to a fixed message when no source or source system id is set.
     */
    @Override
    public String toString()
    {
        if (_source != null && _source.getSystemId() != null)
            return _source.getSystemId();
        return Messages.MapExecutionContextImpl_SystemIdNotSpecified;
    }

}
