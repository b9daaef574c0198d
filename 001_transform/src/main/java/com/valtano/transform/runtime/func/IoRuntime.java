package com.valtano.transform.runtime.func;

import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.runtime.HasUrl;
import com.valtano.transform.runtime.IoRuntimeExecutionContext;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.rep.RepRuntime;

import org.talend.transform.runtime.api.MapExecutionContext;

/**
 * The data needed at runtime by an io function: where the document is read from or written to,
 * its representation and the map element it is attached to.
 */
public interface IoRuntime
    extends HasUrl
{
    public String getDocumentSystemId(MapExecutionContext ec);

    public String getDocumentSystemId(MapExecutionContext ec, String url);

    public void setTestDocumentSystemId(String id);

    public boolean isHasNestedIoExprs();

    public void setHasNestedIoExprs(boolean hasNestedIoExprs);

    public boolean isNested();

    public void setNested(boolean nested);

    public long getStartOffset();

    public void setStartOffset(long startOffset);

    public long getLength();

    public void setLength(long length);

    /**
     * @return the URL with the execution properties it refers to replaced
     */
    public String getUrlResolved();

    public String getEndpoint();

    public void setEndpoint(String endpoint);

    public String getFuncName();

    public void setFuncName(String funcName);

    public boolean isDocRefNeeded();

    public void setDocRefNeeded(boolean docRefNeeded);

    public MapOrStructRuntimeInternal getMapRuntime();

    public void setMapRuntime(MapOrStructRuntimeInternal mapRuntime);

    /**
     * @return a new io context for one execution of the map
     */
    public IoRuntimeExecutionContext getExecutionContext(MapExecutionContextInternal ec);

    public RepRuntime getRepRuntime();

    /**
     * @return the representation to use when running in the given map
     */
    public RepRuntime getRepRuntime(MapOrStructRuntimeInternal mapRuntime);

    public void setRepRuntime(RepRuntime repRuntime);

    public void cloneAndSetRepRuntime(RepRuntime repRuntime);

    public String getNamespacePrefix(String namespaceUri);

    /**
     * Sets the representation, unless one of another type is set already.
     * 
     * @return false if the representation conflicts with the one already set
     */
    public boolean setAndValidateRepRuntime(MapExecutionContextInternal ec,
        RuntimeElemNode elemNode, RepRuntime repNode);

    /**
     * Completes the setup from the io expression once the map is compiled.
     * 
     * @return false if the setup failed
     */
    public boolean finishSetup(MapExecutionContextInternal ec, ExprNode ioExpr,
        RuntimeElemNode elemNode, IoRuntime ioRuntime, RepRuntime repNode);

    public Object getExtraStupidContextObject();

    public void setExtraStupidContextObject(Object obj);

    public void setExpr(ExprNode expr);

    public String getMapElemName();

    public RuntimeElemNode getElemNode();

    public void setElemNode(RuntimeElemNode elem);
}
