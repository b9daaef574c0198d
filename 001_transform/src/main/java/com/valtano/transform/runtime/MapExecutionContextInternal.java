package com.valtano.transform.runtime;

import com.valtano.base.SAXEventRecorder;
import com.valtano.base.xquery.ExecutionContext;
import com.valtano.transform.DataFormatConverterBinary;
import com.valtano.transform.DataFormatConverterDate;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.rep.db.DatabaseExecContext;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.testsuite.TestCaseNode;
import com.valtano.transform.testsuite.TestSuiteFilter;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.talend.transform.runtime.api.JavaMapReader;
import org.talend.transform.runtime.api.MapExecutionContext;
import org.talend.transform.runtime.api.MapRuntime;
import org.xml.sax.ContentHandler;

/**
 * Internal APIs for the map execution context.
 */
public interface MapExecutionContextInternal extends MapExecutionContext,
        ExecutionContext
{
    // Saved output values

    /**
     * Called when an output location is executed in "create" mode. The new
     * output object is stored in the execution context so other output
     * locations that reference it can merge into the same node or element before
     * it is output to the I/O.
     * 
     * @param outputName the name of the output location.
     * @param key an opaque object that will be combined with the value. This is
     * to prevent problems with multiple output structures using the same name,
     * for example, @FirstName and @SecondLastName could potentially have the
     * same value, but they are actually logically two different fields.
     * @param outputValue the new output object
     * @return previous value associated with the key and output name, or null if
     * there was no mapping for the key and output name
     */
    public Object saveOutputValue(String outputName, Object key, Object outputValue);

    /**
     * The value that was stored as a result of a previous call to {@link
     * #saveOutputValue}
     * 
     * @param outputName the name of the output location.
     * @param key an opaque object that will be combined with the value. This is
     * to prevent problems with multiple output structures using the same name.
     * @return the saved value associated with the key and output name. An empty
     * value will be returned if there is no mapping for the key and output
     * name.
     */
    public Object getSavedOutputValue(String outputName, Object key);

    /**
     * Resets the output iteration map of values for tracking the iteration when
     * a new row is being written
     * 
     * @param key an opaque object that will be combined with the value. This is
     * to prevent problems with multiple output structures using the same name,
     */
    public void resetIterSaved(Object key);

    /**
     * Called when an iterator value is ready to be stored in the output mode.
     * This stores the value in a special list and retrieves any existing value
     * from the list. This is done because within a single output iteration
     * multiple output targets all could reference the same value within the
     * structure. We need these locations to all find the same thing.
     * 
     * @param key the name of the iterator.
     * @return previous value associated with the key and iterator name, or null
     * if there was no mapping for the key and iterator name
     */
    public List saveOutputIterValues(String key, List values, List outputValues);

    /**
     * Called to retrieve a collection of output values for an iterator.
     * 
     * @see #saveOutputIterValues
     * @param key the name of the iterator.
     * @return the saved value that corresponds to the iterator name and key,
     * warning this can be null (unlike the above methods.)
     */
    public List getSavedOutputIterValues(String key, Object values);

    /**
     * Returns true if the IO for this runtime has been set up already.
     */
    public boolean isIoSetup(IoRuntime runtime);

    /**
     * Tell the map execution context that the IO for this runtime has already
     * been set up.
     */
    public void ioIsSetup(IoRuntime runtime);

    /**
     * Set only for test runs; may be null otherwise.
     */
    public RuntimeTestContext getTestContext();

    public void setTestContext(RuntimeTestContext ctx);

    public boolean isAsync();

    /**
     * Determine if the transformation should be synchronous or asynchronous
     */
    public void setAsync(boolean isAsync);

    /**
     * If true, only source objects are saved, otherwise source and results are
     * saved.
     */
    public boolean isSavesObjects();

    /** If true, only the source objects in map elements are saved */
    public void setSavesObjects(boolean savesObjects);

    public boolean isShowElem();

    public void setShowElem(boolean showElem);

    public RepRuntime getShowElemRepRuntime();

    public void setShowElemRepRuntime(RepRuntime runtime);

    /**
     * Creates the map on first use, so callers always get a map back;
     * synchronizeExecutionProperties must be called to apply changes made to it.
     */
    public Map<String, Object> getOrCreateExecutionProperties();

    public void synchronizeExecutionProperties();

    public void setupSourceProperty();

    public Map<String, String> getVariableMap();

    public void setVariableMap(Map<String, String> variableMap);

    public ExecutionStatusInternal getExecutionStatusInternal();

    public void setExecutionStatus(ExecutionStatusInternal status);

    public DataFormatConverterBinary getDataFormatConverterBinary();

    public DataFormatConverterDate getDataFormatConverterDate();

    /**
     * Gives the per-runtime context for one I/O runtime.
     */
    public IoRuntimeExecutionContext getIoRuntimeExecutionContext(
            IoRuntime runtime);

    /**
     * Called when the map finishes running; checkForUnusedSourcesOrResults is meant to be called
     * at that point too.
     */
    public void mapTermination();

    public void checkForUnusedSourcesOrResults();

    /**
     * Source and result here are looked up per I/O runtime, so two runtimes in one map can read
     * and write different streams.
     */
    public Source getSourceForIoRuntime(IoRuntime runtime);

    public Result getResultForIoRuntime(IoRuntime runtime);

    public Source getSourceToParse();

    public void setSourceToParse(Source sourceToParse);

    /**
     * The current stream result is kept on a stack: push when a nested output starts, pop when it
     * ends. Pushes and pops must pair up, or later output goes to the wrong stream.
     */
    public StreamResult popCurrentStreamResult();

    /**
     * Reads the top of the stack without removing it.
     */
    public StreamResult peekCurrentStreamResult();

    public void pushCurrentStreamResult(StreamResult streamResult);

    public Result getAdaptorResult();

    public void setAdaptorResult(Result stackableStreamResult);

    public Source getAdaptorSource();

    public void setAdaptorSource(Source stackableStreamSource);

    public boolean isForTestDisplay();

    public void setForTestDisplay(boolean isForTestDisplay);

    public boolean isTestRun();

    public void setTestRun(boolean isTestRun);

    public SAXEventRecorder getInputRecorder();

    public void setInputRecorder(SAXEventRecorder recorder);

    public ContentHandler getLocatorReader();

    public void setLocatorReader(ContentHandler handler);

    public MapOrStructRuntimeInternal getMapRuntime();

    public void setMapRuntime(MapOrStructRuntimeInternal mapRuntime);

    public Properties getOutputProperties();

    public void setOutputProperties(Properties properties);

    public SAXEventRecorder getOutputRecorder();

    public void setOutputRecorder(SAXEventRecorder outputRecorder);

    public boolean isOutputValidating();

    public void setOutputValidating(boolean outputValidating);

    public Map getValidationElemMap();

    public RuntimeEngineInternal getRuntime();

    public void setRuntime(RuntimeEngineInternal runtime);

    public RuntimeEditor getRuntimeEditor();

    /**
     * Source maps form a stack like the stream results; getSourceMapDepth returns its current
     * size, and each push must be matched by one pop.
     */
    public MapRuntime popSourceMap();

    public void pushSourceMap(MapRuntime runtime);

    public MapRuntime peekSourceMap();

    /**
     * Depth 0 means no source map is being run.
     */
    public int getSourceMapDepth();

    public void setUseStructRuntime(boolean use);

    public boolean isUseStructRuntime();

    public TestCaseNode getTestCase();

    public void setTestCase(TestCaseNode testCase);

    public boolean isTestCaseInput();

    public void setTestCaseInput(boolean testCaseInput);

    public void setRecordOutputStream(boolean recordOutputStream);

    public boolean isRecordOutputStream();

    public void setRecordedOutputStream(StreamSource recordedOutputStream);

    public StreamSource getRecordedOutputStream();

    public String getTestDocInputMapPath();

    public void setTestDocInputMapPath(String testDocInputMapPath);

    public String getTestDocOutputMapPath();

    public void setTestDocOutputMapPath(String testDocOutputMapPath);

    public int getTestInputDocType();

    public void setTestInputDocType(int testInputDocType);

    public TestSuiteFilter getTestInputFilter();

    public void setTestInputFilter(TestSuiteFilter testInputFilter);

    /**
     * Holds the innermost nested lookup filter being run, or null outside of one.
     */
    public void setEnclosingNestedLookupFilter(
            NestedLookupFilter enclosingNestedLookupFilterElem);

    public NestedLookupFilter getEnclosingNestedLookupFilter();

    public MapElemNode getTestIoReadRootMapElem();

    public void setTestIoReadRootMapElem(MapElemNode testIoReadRootMapElem);

    public TestSuiteFilter getTestOutputFilter();

    public void setTestOutputFilter(TestSuiteFilter testOutputFilter);

    public boolean isShowOutput();

    public void setShowOutput(boolean showOutput);

    /**
     * Limits for test or display runs; how a value of 0 or below is handled depends on the
     * implementation.
     */
    public int getMaxRowCount();

    public void setMaxRowCount(int maxRowCount);

    public void setMaxIterCount(int maxIterCount);

    public int getMaxIterCount();

    /**
     * Row counters are long, so very large inputs do not overflow them as an int would.
     */
    public long getReadRowCount();

    public void setReadRowCount(long readRowCount);

    public long getWriteRowCount();

    public void setWriteRowCount(long writeRowCount);

    public DatabaseExecContext getDatabaseExecContext();

    public void setDatabaseExecContext(DatabaseExecContext executionContext);

    public void setTestClassLoader(ClassLoader testClassLoader);

    public ClassLoader getTestClassLoader();

    public File getInputFile();

    public void setInputFile(File inputFile);

    public boolean isSkipAutoOutMap();

    public void setSkipAutoOutMap(boolean skipAutoOutMap);

    public boolean isKeepEditor();

    public void setKeepEditor(boolean keepEditor);

    public void setKeepClasspath(boolean keepClasspath);

    public boolean isKeepClasspath();

    /**
     * Listener that is called as the map runs; may be null when nothing is listening.
     */
    public void setExecutionListener(MapExecutionListener debugExecutionListener);

    public MapExecutionListener getExecutionListener();

    public MapRuntime getExecutionStatusMapRuntime();

    public void setExecutionStatusProcessing(boolean executionStatusProcessing);

    public boolean isExecutionStatusProcessing();

    /**
     * When set, execution stops early so a callback can run.
     */
    public void setExitToAllowCallback(boolean exitToAllowCallback);

    public boolean isExitToAllowCallback();

    /**
     * True once a Java map reader has been set with setJavaMapReader.
     */
    public boolean isUseJavaMapReader();

    public void setJavaMapReader(JavaMapReader reader);
}
