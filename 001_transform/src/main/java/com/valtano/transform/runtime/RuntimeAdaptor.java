package com.valtano.transform.runtime;

import com.valtano.base.BaseNode;
import com.valtano.base.xquery.CompileContext;
import com.valtano.base.xquery.RuntimeAdaptorStorage;
import com.valtano.transform.codegen.CodeGen;
import com.valtano.transform.codegen.CodeGenBaseNode;
import com.valtano.transform.struct.StructNode;

import java.util.List;

import org.xml.sax.ContentHandler;

/**
 * Interface implemented by classes that know about a specific type of map
 * runtime (streaming, xslt, xquery) These method are invoked to compile and
 * execute the runtime, and depending on the runtime type one or more of these
 * methods are used, the rest are a no-op (but some of them usually are)
 * 
 */
public interface RuntimeAdaptor {
    /**
     * Depending on the runtime type, some methods of this interface are no-ops. Callers can't rely
     * on every method doing work.
     */
    String getRootExpr();

    /**
     * Compile the runtime
     * 
     * @return collection for xquery queries, call rep header for xslt
     */
    CompileContext compile(MapExecutionContextInternal ec, CodeGen cgenMain,
            CodeGenBaseNode inputNode, CodeGenBaseNode outputNode);

    /**
     * Compiles against a single node and a called structure, not an input and output node pair. It
     * returns the same kind of CompileContext as compile.
     */
    CompileContext compileShowElem(MapExecutionContextInternal ec,
            BaseNode node, StructNode calledStruct);

    /**
     * Parse the source document
     * 
     * @return true if more input needs to be loaded, false if we are done
     */
    boolean parseDocument(MapExecutionContextInternal ec, ContentHandler ch,
            RuntimeAdaptorStorage callerStorage);

    /**
     * Return the storage for this compile
     * 
     * @param holder compile holder
     * @return storage
     */
    RuntimeAdaptorStorage getStorage(CompileContext holder);

    /**
     * Load the input data that has been parsed as a document or added as
     * streaming elements
     * 
     * @return the input document or the input element that has been parsed
     */

    RuntimeAdaptorStorage storeInput(MapExecutionContextInternal ec,
            CompileContext holder, RuntimeAdaptorStorage storage)
            throws Exception;

    /**
     * For streaming, there is nothing to do, for others invoke the execution of
     * the runtime
     */
    void executeQuery(MapExecutionContextInternal ec, CompileContext holder)
            throws Exception;

    /**
     * Used to run a map nested within another
     */
    public void executeQuery(MapExecutionContextInternal ec,
            CompileContext holder, RuntimeAdaptorStorage storage)
            throws Exception;

    /**
     * Generate a string from a value returned by the xquery engine (storage)
     */
    public String valueToString(Object value);

    /**
     * Generate a list from a value returned by the xquery engine (storage)
     */
    public List sequenceToList(Object value);
}
