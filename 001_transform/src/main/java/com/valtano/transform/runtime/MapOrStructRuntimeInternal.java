package com.valtano.transform.runtime;

import com.valtano.base.BaseNode;
import com.valtano.base.xquery.CompileContext;
import com.valtano.transform.db.DatabaseNode;
import com.valtano.transform.map.TransactionProperties;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.rep.db.DatabaseMainRuntimeContext;
import com.valtano.transform.rep.db.MapTransactionContext;
import com.valtano.transform.runtime.func.IoWriteRuntime;
import com.valtano.transform.struct.StructNode;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.talend.transform.runtime.api.MapOrStructRuntime;
import org.talend.transform.runtime.api.RuntimeEngine;

public interface MapOrStructRuntimeInternal extends MapOrStructRuntime
{
    /** Remembered nodes kind and last index */

    /**
     * Remember the values list for write node expressions that have more than
     * one write node
     */
    public static final int RN_VALUES = 0;

    /**
     * Remember IoRuntime from map expressions - also for the browse expression.
     */
    public static final int RN_IO_READ = 1;

    /**
     * Remember the IoWriteRuntime
     */
    public static final int RN_IO_WRITE = 2;

    /**
     * Remember the array of expression values used for group validation
     */
    public static final int RN_VALIDATE_GROUPS = 3;

    /**
     * Remember the map of qualified names -> elements for an element that has
     * qualified children
     */
    public static final int RN_QUALIFIED_ELEMS = 4;

    /**
     * Remember the map of qualified names -> qualified child names for an
     * element that has qualified children
     */
    public static final int RN_QUALIFIED_ELEM_NAMES = 5;

    /**
     * The values from an expression used for hashing groups.
     */
    public static final int RN_VALUES_HASH = 6;

    /**
     * Remember the stream loop input node
     */
    public static final int RN_STREAM_LOOP_INPUT = 8;

    /**
     * Remember the stream loop execution context
     */
    public static final int RN_STREAM_LOOP_EXPR = 9;

    /**
     * Remember the output stream loop execution context for the iteration
     * elements
     */
    public static final int RN_STREAM_LOOP_OUTPUT = 7;

    /**
     * RN_LAST is set to RN_STREAM_LOOP_EXPR (9), the highest value, even though
     * RN_STREAM_LOOP_OUTPUT (7) is declared after it; the kinds run 0 to 9 with no gaps.
     */
    public static final int RN_LAST = RN_STREAM_LOOP_EXPR;

    public RuntimeEngine getRuntime();

    public RuntimeAdaptor getRuntimeAdaptor();
    
    public CompileContext getCompileContext();

    public boolean isQueryTextReported();

    public void setQueryTextReported(boolean v);

    /**
     * The first argument is one of the RN_ kinds above; the return value is the index that
     * getRememberedNode and setRememberedNode take for that kind.
     */
    public int addRememberedNode(int j, Object node, Object v);

    public void setRememberedNode(int j, Object v, int index);

    /**
     * The output handler calls this with RN_IO_WRITE and the index parsed from an element's
     * __osdt__mapelem_expr_io attribute, then casts the result to IoWriteRuntime.
     */
    public Object getRememberedNode(int j, int i);

    public int getRememberedNodeIndex(int j, Object node);

    public List getRememberedNodes(int j);

    public IoWriteRuntime getDefaultWriteIoRuntime();

    public void setDefaultWriteIoRuntime(IoWriteRuntime ioRuntime);

    /** Used for the browser */
    public void setOverrideIoWriteRuntime(IoWriteRuntime ioRuntime);

    /** Returns our override runtime (the browser input) */
    public IoWriteRuntime getOverrideIoWriteRuntime();

    /**
     * The output handler's startDocument calls this to install the first runtime; a null return
     * means no output runtime gets installed for the document.
     */
    public IoWriteRuntime getOverrideOrDefaultIoWriteRuntime();

    public void compileShowElem(MapExecutionContextInternal ec,
        BaseNode arg, StructNode struct);

    public Map<String,NamespaceNode> getNamespaceMap();

    public void setNamespaceMap(Map<String, NamespaceNode> namespaceMap);

    /**
     * INPUT is true; it is meant to be passed as the isInput argument of addNamespaceContainer.
     */
    public boolean INPUT = true;

    public void addNamespaceContainer(NamespaceContainerNode mapElem,
        boolean isInput);

    public Set<NamespaceContainerNode> getNamespaceContainers();

    public void setNamespaceContainers(
        Set<NamespaceContainerNode> namespaceContainers);

    public boolean hasInputNamespace();

    public String getDefaultNamespace();

    public void setDefaultNamespace(String defaultNamespace);

    public Map<DatabaseNode, DatabaseMainRuntimeContext> getDatabaseMainContextMap();

    public MapTransactionContext getMapTransactionContext();

    public TransactionProperties getTransactionProperties();

    public void setTransactionProperties(TransactionProperties trProps);

    public boolean isOutputToBrowser();
}
