package com.valtano.base.xquery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerFactory;

import com.valtano.utillog.Log;

/**
 * The base of an adaptor to an XQuery engine: the engine compiles the query text generated for
 * a map, stores the input documents and runs the compiled query into the result of the run.
 * Everything that depends on the engine is left to the subclass; this class keeps the settings
 * that apply to every engine.
 */
public abstract class XQueryAbstractAdaptor
{
    /** Classes whose static methods the generated queries call as extension functions. */
    protected List<Class<?>> _runtimeSupportClasses = new ArrayList<Class<?>>();
    protected Log            _traceLog;
    protected Log            _infrequentLog;
    /**
     * Queries are optimised unless this is turned off.
     */
    protected boolean        _optimize = true;

    public void addRuntimeSupportClass(Class<?> cls)
    {
        // Each class is added once, and the order of first addition is kept.
        if (!_runtimeSupportClasses.contains(cls))
        {
            _runtimeSupportClasses.add(cls);
        }
    }

    public List<Class<?>> getRuntimeSupportClasses()
    {
        // This is a read-only view. Classes added later show in it, but it cannot be changed
        // through it.
        return Collections.unmodifiableList(_runtimeSupportClasses);
    }

    /** Where the query's trace output goes. */
    public void setTraceLog(Log traceLog)
    {
        _traceLog = traceLog;
    }

    public Log getTraceLog()
    {
        return _traceLog;
    }

    /** Where messages are written that should appear only now and then. */
    public void setInfrequentLog(Log infrequentLog)
    {
        _infrequentLog = infrequentLog;
    }

    public Log getInfrequentLog()
    {
        return _infrequentLog;
    }

    /** Whether the engine optimises the queries it compiles (off for test runs). */
    public void setOptimize(boolean optimize)
    {
        _optimize = optimize;
    }

    public boolean isOptimize()
    {
        return _optimize;
    }

    /** True if the engine reports the line of an error in the query. */
    public boolean isSupportsLineNumber()
    {
        // False here. An adaptor whose engine reports line numbers overrides this.
        return false;
    }

    /** True if the engine reports the column of an error in the query. */
    public boolean isSupportsColumnNumber()
    {
        // False here as well. A run goes through the steps below: createCompileContext and compile
        // once, then storeInput and executeQuery for each input, because the compiled form is kept
        // for repeated runs.
        return false;
    }

    /** Makes the context that holds a query compiled for the execution context. */
    public abstract CompileContext createCompileContext(ExecutionContext ec);

    /** Compiles the query text into the compile context; errors go to the listener. */
    public abstract void compile(CompileContext cc, ExecutionContext ec, String queryString,
        ErrorListener errorListener);

    /** The storage the input of a run of the compiled query is read into. */
    public abstract RuntimeAdaptorStorage getStorage(CompileContext cc);

    /**
     * Reads the input of the execution context into storage (a new one when null) and returns
     * the storage.
     */
    public abstract RuntimeAdaptorStorage storeInput(ExecutionContext ec, CompileContext cc,
        RuntimeAdaptorStorage storage) throws Exception;

    /** Runs the compiled query over the stored input into the result of the execution context. */
    public abstract void executeQuery(ExecutionContext ec, CompileContext cc,
        RuntimeAdaptorStorage storage, ErrorListener errorListener) throws Exception;

    /** The engine's transformer factory, for XSL reports. */
    public abstract TransformerFactory getTransformerFactory();

    /** The feature of the transformer factory that switches the version warning. */
    public abstract String getVersionWarningFeatureKey();

    /** The string value of a value of the engine. */
    public abstract String valueToString(Object obj);

    /** The items of a sequence of the engine. */
    public abstract List sequenceToList(Object obj);
}
