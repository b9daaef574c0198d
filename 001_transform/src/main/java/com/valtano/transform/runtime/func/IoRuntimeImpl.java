package com.valtano.transform.runtime.func;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.NamespaceHolderDelegate;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.functions.IoNode;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.runtime.IoRuntimeExecutionContext;
import com.valtano.transform.runtime.IoStreamRuntimeExecutionContextImpl;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeHelper;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.runtime.rep.XmlRepRuntimeImpl;
import com.valtano.transform.struct.RepTypeNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.utillog.Log;

import java.util.Map;

import javax.xml.transform.Result;

import org.eclipse.core.runtime.IStatus;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.MapExecutionContext;

/**
 * This is the data that is needed at runtime for all of the io functions.
 * 
 */

public abstract class IoRuntimeImpl
    implements IoRuntime
{
    /**
     * Shared by every instance; debug output is only built when this logger has debug enabled.
     */
    private static final Log _log = LoggerSupport.makeLogger();

    /**
     * Placeholder used in toString and log text until finishSetup copies the function name from
     * the io expression.
     */
    protected String _funcName = "<Unknown function>";

    // Information about what map element is nested within this expression
    protected MapOrStructRuntimeInternal _mapRuntime;

    /**
     * When set, every call to getDocumentSystemId that passes no url returns this value instead of
     * asking the subclass.
     */
    protected String _testDocumentSystemId;

    protected String _url;

    private String _endpoint;

    protected boolean _docRefNeeded;

    // The representation that is for this expression
    protected RepRuntime _repRuntime;

    // Whether or not we need to check the enclosing node for document
    // input or output

    protected boolean _hasNestedIoExprs;

    // If this io function should write its content inline within the
    // output
    protected boolean _nested;

    protected long _startOffset;

    protected long _length;

    // IO target/source (depending on the use of the represenation)
    protected Result _result;

    // This is different (for output maps the data is really an
    // OutputStream to call writeToStream() on, on an input map it's a
    // Node which needs to be converted).
    protected Object _extraStupidContext;

    /**
     * Returns the result the execution context holds for this runtime if there is one, otherwise
     * the result passed in; a null passed result stays null when the context holds none.
     */
    protected Result getEffectiveResult(MapExecutionContextInternal ec, Result result) {
        // Check for one in the ec object
        Result ecResult = ec.getResultForIoRuntime(this);
        if (ecResult != null) {
            if(_log.isDebugEnabled()) {
                _log.debug("Using overridden Source: " + this + " url: " + ecResult);
            }
            result = ecResult;
        }
        return result;
    }

    public String getDocumentSystemId(MapExecutionContext ec) {
        return getDocumentSystemId(ec, null);
    }

    /**
     * A test id wins only when url is null; an explicit url always goes to the subclass, so
     * per-call urls are never masked by the test override.
     */
    public String getDocumentSystemId(MapExecutionContext ec, String url) {
        // If this is overridden then all documents are this URL. This is
        // intended for testing purposes - it cannot be overridden per
        // io function - it is only global for all functions
        if (_testDocumentSystemId != null && url == null) {
            return _testDocumentSystemId;
        }

        // The cast assumes every execution context handed in is the internal implementation; any
        // other type throws ClassCastException.
        return getDocumentSystemIdSubclass((MapExecutionContextInternal)ec, url);
    }

    public abstract String getDocumentSystemIdSubclass(MapExecutionContextInternal ec,
                                                       String url);

    /**
     * Documents are referenced by default; callers must clear the flag explicitly.
     */
    public IoRuntimeImpl() {
        _docRefNeeded = true;
    }

    public void setTestDocumentSystemId(String id) {
        _testDocumentSystemId = id;
    }

    public boolean isHasNestedIoExprs() {
        return _hasNestedIoExprs;
    }

    public void setHasNestedIoExprs(boolean hasNestedIoExprs) {
        _hasNestedIoExprs = hasNestedIoExprs;
    }

    public boolean isNested() {
        return _nested;
    }

    public void setNested(boolean nested) {
        _nested = nested;
    }

    /**
     * @return Returns the startOffset.
     */
    public long getStartOffset() {
        return _startOffset;
    }

    /**
     * @param startOffset The startOffset to set.
     */
    public void setStartOffset(long startOffset) {
        _startOffset = startOffset;
    }

    /**
     * @return Returns the length.
     */
    public long getLength() {
        return _length;
    }

    /**
     * @param length The length to set.
     */
    public void setLength(long length) {
        _length = length;
    }

    public String getUrl() {
        return _url;
    }

    /**
     * Expands execution property references in the url each time it is called, so the result can
     * change when the properties change.
     */
    public String getUrlResolved() {
        return RuntimeHelper.replaceExecutionProperties(getUrl());
    }

    public void setUrl(String url) {
        _url = url;
    }

    public void setEndpoint(String endpoint) {
        _endpoint = endpoint;
    }

    public String getEndpoint() {
        return _endpoint;
    }

    public String getFuncName() {
        return _funcName;
    }

    public void setFuncName(String funcName) {
        _funcName = funcName;
    }

    public boolean isDocRefNeeded() {
        return _docRefNeeded;
    }

    public void setDocRefNeeded(boolean docRefNeeded) {
        _docRefNeeded = docRefNeeded;
    }

    public MapOrStructRuntimeInternal getMapRuntime() {
        return _mapRuntime;
    }

    public void setMapRuntime(MapOrStructRuntimeInternal mapRuntime) {
        _mapRuntime = mapRuntime;
    }

    /**
     * Falls back to a plain stream context when there is no rep, or the rep supplies no context of
     * its own.
     */
    public IoRuntimeExecutionContext getExecutionContext(MapExecutionContextInternal ec) {
        IoRuntimeExecutionContext c = null;
        if (_repRuntime != null) {
            c = _repRuntime.getIoExecutionContext(ec);
        }
        if (c != null) {
            return c;
        }

        return new IoStreamRuntimeExecutionContextImpl();
    }

    public RepRuntime getRepRuntime() {
        return _repRuntime;
    }

    public void setRepRuntime(RepRuntime repRuntime) {
        _repRuntime = repRuntime;
    }

    /**
     * Cloning happens only when the rep asks for it, so the same rep instance may end up shared
     * between io functions when it does not.
     */
    public void cloneAndSetRepRuntime(RepRuntime repRuntime) {
        // XXX THIS COULD BE MUCH MORE FINE GRANED - e.g. only clone the freaking
        // xml rep - although most io funcs only use 1 anyway
        if (repRuntime.needsClone()) {
            // This typically occurs when using the same representation
            // for input and output, in that case we clone to avoid
            // setting the IoNode multiple times.
            repRuntime = (RepRuntime)repRuntime.cloneNode(2);
        }
        setRepRuntime(repRuntime);
    }

    public String getNamespacePrefix(String namespaceUri) {
        // Assumes the map runtime has been set; a null map runtime throws NullPointerException
        // here.
        Map<String, NamespaceNode> namespaceMap = getMapRuntime().getNamespaceMap();

        // If there is no namespace context we must have no prefix
        if (namespaceMap == null) {
            // Needs to be the name of the rep because the name of the
            // function says if it's an attribute or not
            return getRepRuntime().getRepType().getName();
        }

        // Both fallbacks return the rep type name, so the caller always gets a non-null prefix as
        // long as the rep runtime is set.
        String prefix = NamespaceHolderDelegate.getNamespacePrefix(namespaceMap, namespaceUri);

        // Should not happen - we built it up
        if (prefix == null) {
            return getRepRuntime().getRepType().getName();
        }
        return prefix;
    }

    /**
     * Returns false and records an error when a rep of a different type is already set; the same
     * instance is accepted without rebuilding.
     */
    public boolean setAndValidateRepRuntime(MapExecutionContextInternal ec,
                                            RuntimeElemNode elemNode,
                                            RepRuntime repNode) {
        if (_repRuntime != null) {
            if (_repRuntime.getRepType() != repNode.getRepType()) {
                StatusItemInternal re = (StatusItemInternal)ec.getExecutionStatusInternal()
                    .addItem(IStatus.ERROR, 323, null);
                re.addDescription(Messages.IoRuntimeImpl_0, _repRuntime.getRepType()
                    .getName());
                re.addDescription(Messages.IoRuntimeImpl_1, repNode.getName());
                if (elemNode != null) {
                    // The node added here is for the line number
                    re.addNode(elemNode);
                }
                return false;
            }
            // Only the identical instance skips the clone and build; an equal-typed but different
            // rep is cloned and built again.
            if(_repRuntime == repNode) {
                return true;
            }
        }

        // This must be cloned/copied as a new one is created for each
        // io function, the rep expr values are not the same
        cloneAndSetRepRuntime(repNode);
        // Build must follow the clone so that it configures this function's own copy and not the
        // shared rep.
        _repRuntime.build(ec, elemNode, this);
        return true;
    }

    /**
     * Setup is done once per runtime per execution context; returns false only when the rep type
     * conflicts with one already set.
     */
    public boolean finishSetup(MapExecutionContextInternal ec,
                               ExprNode ioExpr,
                               RuntimeElemNode elemNode,
                               IoRuntime ioRuntime,
                               RepRuntime repNode) {
        // If this is an Io function that is within a oputput iteration
        // it may be processed more than once - this is not only
        // wasteful but also causes reps to be setup multiple times -
        // which breaks
        if (ec.isIoSetup(this)) {
            return true;
        }
        // Marked before any work, so a second call returns early even if this one later records an
        // error.
        ec.ioIsSetup(this);

        if (ioExpr != null && ioExpr.getFunc() != null) {
            _funcName = ioExpr.getFunc().getName();
        }

        if (_log.isDebugEnabled()) {
            _log.debug("finishSetup: " + this + " repNode: " + repNode);
        }
        // Falls back to the expression's enclosing node; the cast assumes that node is a runtime
        // element node.
        if (elemNode == null && ioExpr != null) {
            // This is the case of a read function being in a map that
            // is not used (e.g. an otherwise)
            elemNode = (RuntimeElemNode)ioExpr.getEnclosingNode();
        }
        StructNode structNode = IoNode.getStructForExprHolder(elemNode);

        // First see if we're doing a test run and the represenation
        // node has been specifically set to xml, if so, then that's
        // what we use for the rep run time.
        if (ec.isTestRun()) {
            // In a test run an XML rep may replace the chosen one when either the requested rep or
            // the current one asks for XML during test runs.
            RepRuntime localRepNode = repNode;
            if (localRepNode == null && structNode != null) {
                localRepNode = structNode.getEffectiveRepRuntime();
            }

            // Input versus output decides which test-run XML flag is checked.
            boolean input = ioRuntime instanceof IoReadRuntime;

            // Only do this if the rep has been set
            if ((localRepNode != null && localRepNode.isUseXmlDuringTestRun(input)) ||
                (_repRuntime != null && _repRuntime.isUseXmlDuringTestRun(input))) {

                // Try to find the xml rep in the schema
                if (structNode != null && structNode.getXmlRep(null) != null) {
                    // The schema's own XML rep is preferred over the requested rep when the schema
                    // defines one.
                    localRepNode = structNode.getXmlRep(null).getRepRuntime();
                }
                if (localRepNode != null) {
                    cloneAndSetRepRuntime(localRepNode);
                }
                if (localRepNode == null) {
                    // If that fails create a new one out of whole cloth
                    _repRuntime = new XmlRepRuntimeImpl((RepTypeNode)ec.getRuntime()
                        .getType(NodeTypeNumbers.REP_XML));
                }
            }
        }

        // If the rep wasn't specified by the user
        if (_repRuntime == null) {


        // If a particular node was not specified, use the default one from the struct
        if (repNode == null && structNode != null) {
            // This block runs only when no rep was set earlier, including by the test-run branch
            // above.
            repNode = structNode.getEffectiveRepRuntime();
        }

        // If it can't be found use XML
        if (repNode == null) {
            // This is the default for all types of systems
            if(_log.isDebugEnabled()) {
                _log.debug("finishSetup: selecting XML rep by default");
            }
            // Type 172 is looked up as the rep type for the default XML rep, the same lookup as
            // the test-run fallback.
            _repRuntime = new XmlRepRuntimeImpl((RepTypeNode)ec.getRuntime()
                    .getType(NodeTypeNumbers.REP_XML));
        }
        else if (!setAndValidateRepRuntime(ec, elemNode, repNode)) {
            return false;
        }

        }

        // Rep setup below relies on _repRuntime being non-null; every path above either sets it or
        // returns false.
        if (elemNode != null) {
            // This is the case when the rep wants name information,
            // for example, reading JSON and creating an element with
            // the name that was read from the JSON
            if (_repRuntime.isNeedsRootElem()) {
                setElemNode(elemNode);
            }
            // If this element happens to be the root element of the
            // schema, then it needs the element also.
            else if (elemNode.isRoot() || elemNode.hasInheritsFrom()) {
                // A root or inheriting element is only handed over when this function is nested or
                // contains nested io expressions.
                if (isNested() || isHasNestedIoExprs()) {
                    // Need the current element for nesting
                    setElemNode(elemNode);
                }
            }
        }

        // Add the namespace containers to the map runtime
        if (_repRuntime.getNamespaceContainers() != null) {
            for (NamespaceContainerNode nsCont : _repRuntime.getNamespaceContainers()) {
                // Namespace containers are dropped when the context has no map runtime.
                MapOrStructRuntimeInternal mapRuntime = ec.getMapRuntime();
                if (mapRuntime != null) {
                    if (this instanceof IoReadRuntime) {
                        mapRuntime.addNamespaceContainer(nsCont, true);
                    }
                    else {
                        // Only output functions set the map's default namespace, and only the
                        // first container's default is kept; later ones do not overwrite it.
                        String defaultUri = nsCont.getDefaultNamespaceUri();
                        // The first default namespace declared for this map becomes
                        // the default for the map
                        if (mapRuntime.getDefaultNamespace() == null) {
                            mapRuntime.setDefaultNamespace(defaultUri);
                        }
                        mapRuntime.addNamespaceContainer(nsCont, false);
                    }
                }
            }
        }


        // Even though we have selected a simple rep rt, the rep could
        // be giving us trouble (i.e. configuring itself with
        // expressions - which cause all the errors in the world)
        try {
            // A failure in rep setup is recorded as a status item with the exception, and setup
            // still reports success.
            _repRuntime.setup(ec, ioExpr, elemNode, ioRuntime);
        }
        catch (Exception ex) {
            ec.getExecutionStatusInternal().addItem(ExecutionStatus.FATAL,
                                                    306,
                                                    // Add the exception to get the stack trace
                                                    ex);
        }

        if(_log.isDebugEnabled()) {
            _log.debug("finishSetup: selecting rep: " + _repRuntime);
        }

        return true;
    }

    public Object getExtraStupidContextObject() {
        return _extraStupidContext;
    }

    public void setExtraStupidContextObject(Object obj) {
        _extraStupidContext = obj;
    }

    @Override
    public String toString() {
        return " " + _funcName + " Rep: " + _repRuntime;
    }

}
