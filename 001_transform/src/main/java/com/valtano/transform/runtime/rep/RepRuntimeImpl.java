/*
 * Base behavior shared by representation runtimes: most RepRuntime queries get fixed defaults here
 * for subclasses to override, and the rest covers row discovery, source and result type checks,
 * lazily built namespace containers, replaying recorded SAX events to a serializer, and export and
 * import of settings. Rows come from setup, which calls setUpRows; that fills _rows and the
 * parallel _rowPaths list that isRow later searches, so isRow answers false until setup has run
 * with a root element. showUsingRep swaps the thread's execution context for the replay, restores
 * it afterwards, and may route events through a date-conversion undo filter.
 */
package com.valtano.transform.runtime.rep;

import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.SAXEventRecorder;
import com.valtano.transform.ClasspathModel;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.runtime.ConversionUndoFilter;
import com.valtano.transform.runtime.IoRuntimeExecutionContext;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;
import com.valtano.transform.runtime.MapRuntimeImpl;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.SourceResultDescriber;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.func.IoWriteRuntime;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepTypeNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.Serializer;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.core.runtime.CoreException;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Superclass for Representation runtimes.
 */

public abstract class RepRuntimeImpl
    extends BaseNodeImpl
    implements RepRuntime, Cloneable
{
    /**
     * Representation type for this rep.
     */
    protected RepTypeNode _repType;

    /**
     * This is encoding that should be used, null for the default.
     */
    protected String _encoding;

    /**
     * This is the path to the element that represents the row (starting with a
     * slash).
     */
    protected String _rowElemPath;

    /**
     * These are all the row elements in top down order.
     */
    protected List<RuntimeElemNode> _rows;

    /**
     * These are all the row paths corresponding to the above elements.
     */
    protected List<String> _rowPaths;

    /**
     * Whether or not the rep should pad its output.
     */
    protected boolean _padOutput;

    /**
     * Whether or not the rep should trim whitespace from input values.
     */
    protected boolean _trimInput;

    /**
     * Was this rep cloned from another rep?
     */
    protected boolean _cloned;

    /**
     * Namespace containers defined for this rep.
     */
    protected List<NamespaceContainerNode> _namespaceContainers = new ArrayList<>();

    /**
     * Version of this type of node. For import/export.
     */
    protected int _importerVersion;

    private int _version;

    /**
     * Written by doExport and checked by importVersion when importing.
     */
    private static final int CURRENT_VERSION = 1;

    public RepRuntimeImpl(BaseTypeNode node)
    {
        super(node);
    }

    // =============================================================
    // These methods are only for setup
    // =============================================================

    public void setRepType(RepTypeNode type)
    {
        _repType = type;
    }

    public RepTypeNode getRepType()
    {
        return _repType;
    }

    /**
     * Null unless set; calcRows then searches the tree for repeating elements instead of resolving
     * a path.
     */
    public String getRowElemPath()
    {
        return _rowElemPath;
    }

    /**
     * The path starts with a slash; resolveRowPath drops its first segment when resolving from a
     * non-root element.
     */
    public void setRowElemPath(String path)
    {
        _rowElemPath = path;
    }

    // Base implementations, subclasses should override what they need to

    public IoRuntimeExecutionContext getIoExecutionContext(
        MapExecutionContextInternal execCtx)
    {
        // By default there is no I/O context, so callers get null unless a subclass overrides
        // this.
        return null;
    }

    public String getNamespaceUri()
    {
        // getNamespaceContainers passes a null URI to Util.impossible, so any rep that relies on
        // the default container building must return a URI here.
        return null;
    }

    public boolean checkSource(MapExecutionContextInternal ec, Source source)
    {
        // getExpectedSource is asked even for a null source, and a null source is then accepted
        // without any type test.
        Class srcClass = getExpectedSource(ec);

        if (source == null)
            return true;

        // isAssignableFrom accepts the expected class and its subclasses: with StreamSource
        // expected, a StreamSource passes and a DOMSource fails.
        if (srcClass.isAssignableFrom(source.getClass()))
            return true;

        // A mismatch is recorded as a FATAL status item with two descriptions, the given source
        // and the expected class, each followed by a readable description of its class; returning
        // false tells the caller to stop.
        StatusItemInternal si =
            ec.getExecutionStatusInternal().addItem(
                ExecutionStatus.FATAL,
                338);
        si.addDescription(
            "Source",
            source
                + " ("
                + SourceResultDescriber.getDescription(source.getClass())
                + ")");
        si.addDescription(Messages.RepRuntimeImpl_0 + " Source", srcClass.getName()
            + " ("
            + SourceResultDescriber.getDescription(srcClass)
            + ")");

        return false;
    }

    /**
     * Static counterpart of checkSource for results: the caller supplies the expected Result
     * class, a null result passes, and a mismatch adds a FATAL status item and returns false.
     */
    public static boolean checkResult(
        MapExecutionContextInternal ec,
        Result result,
        Class resultClass)
    {
        if (result == null)
            return true;

        if (resultClass.isAssignableFrom(result.getClass()))
            return true;

        StatusItemInternal si =
            ec.getExecutionStatusInternal().addItem(
                ExecutionStatus.FATAL,
                345);
        si.addDescription(
            "Result",
            result
                + " ("
                + SourceResultDescriber.getDescription(result.getClass())
                + ")");
        si.addDescription(
            Messages.RepRuntimeImpl_0 + " Result",
            resultClass.getName()
                + " ("
                + SourceResultDescriber.getDescription(resultClass)
                + ")");

        return false;
    }

    public List<NamespaceContainerNode> getNamespaceContainers()
    {
        // Built lazily on the first call: while the list is empty, one generated container holding
        // one namespace node is added, so later calls return the same list without rebuilding it.
        if (_namespaceContainers.size() == 0)
        {
            NamespaceContainerNode namespaceContainer =
                (NamespaceContainerNode) _repType.findType(
                    NodeTypeNumbers.NAMESPACE_CONTAINER).createNode();
            _namespaceContainers.add(namespaceContainer);

            NamespaceNode nsNode =
                (NamespaceNode) _repType.findType(
                    NodeTypeNumbers.NAMESPACE).createBaseNode();

            // Names follow the rep type: for a rep type named Flat the container becomes
            // "Generated Flat" and its namespace node "Flat".
            namespaceContainer.setName("Generated " + _repType.getName());
            namespaceContainer.setReposDelegate(null);

            // Inserted as a child of the container's namespace root, before it is named: a
            // namespace node reaches its container through its parent.
            nsNode.nodeInsert(
                namespaceContainer.getNamespaceRoot(),
                null,
                -1,
                0);
            nsNode.setName(_repType.getName());

            // The URI is read after the node has been inserted and named; a null URI goes to
            // Util.impossible with the message shown.
            String uri = getNamespaceUri();
            if (uri == null)
                Util.impossible(
                    "Non XML reps must override getNamespaceUri()");

            nsNode.setNamespaceUri(uri);
        }
        return _namespaceContainers;
    }

    /**
     * The defaults from here down to isAttributesGenerated are fixed answers; a subclass overrides
     * those where its rep behaves differently.
     */
    public boolean isSupportsDocuments()
    {
        return true;
    }

    public boolean isRequiresSource()
    {
        return true;
    }

    public boolean isUseXmlDuringTestRun(boolean input)
    {
        return false;
    }

    public boolean isProvidesDateConverter()
    {
        return false;
    }

    public boolean isSupportsElemQualification()
    {
        return false;
    }

    public boolean isAllowsImplicit(RepRuntime enclosingRep)
    {
        return false;
    }

    /**
     * By default implicit elements stay in this same rep.
     */
    public RepRuntime getPreferredImplicitRep(StructNode structNode)
    {
        // Default
        return this;
    }

    public Result getPreferredResult(
        MapExecutionContextInternal execContext)
    {
        // A fresh StreamResult on each call, with no stream or writer set yet.
        return new StreamResult();
    }

    // By default expects a stream source
    public Class getExpectedSource(MapExecutionContextInternal execContext)
    {
        // checkSource compares the given source against this class; reps that read other Source
        // kinds override it.
        return StreamSource.class;
    }

    public boolean isOutputOnlyVisibleElements()
    {
        return false;
    }

    public boolean isEmitEmptyOptionalElems()
    {
        return false;
    }

    public boolean isShowOutputStreamResult()
    {
        return true;
    }

    public boolean isTestRunAllowed()
    {
        return true;
    }

    public boolean allowLengthChecking()
    {
        return true;
    }

    public boolean isExpandMandatoryElems()
    {
        return true;
    }

    public boolean isIgnoreAttributeValueExprForOptional()
    {
        return false;
    }

    public boolean requiresFullMapValidation()
    {
        return false;
    }

    public boolean isAttributesGenerated()
    {
        return false;
    }

    public boolean isPadOutput()
    {
        return _padOutput;
    }

    public void setPadOutput(boolean val)
    {
        _padOutput = val;
    }

    public boolean isTrimInput()
    {
        return _trimInput;
    }

    public void setTrimInput(boolean val)
    {
        _trimInput = val;
    }

    public boolean needsClone()
    {
        return false;
    }

    public int getImporterVersion()
    {
        return _importerVersion;
    }

    public void setImporterVersion(int version)
    {
        _importerVersion = version;
    }

    public String getEncoding()
    {
        return _encoding;
    }

    public String getEncodingOrDefault()
    {
        // A null encoding, which includes an empty string passed to setEncoding, is resolved by
        // Util.getEncodingOrDefault.
        return Util.getEncodingOrDefault(_encoding);
    }

    public void setEncoding(String encoding)
    {
        // Convert empty string to null
        if (encoding != null)
        {
            // An empty string is stored as null, so an encoding that came through this setter is
            // never empty and the default applies instead.
            if (encoding.equals(""))
            {
                encoding = null;
            }
        }
        _encoding = encoding;
    }

    public boolean isUseBinaryStream()
    {
        return false;
    }

    // ==============================================================
    // Public Io Rep runtime -
    // ==============================================================

    public void setup(
        MapExecutionContextInternal ec,
        ExprNode ioExpr,
        RuntimeElemNode clonedRootElem,
        IoRuntime ioRuntime)
    {
        // The default setup only gathers rows; ioExpr and ioRuntime are not used here.
        setUpRows(clonedRootElem);
    }

    public void setUpRows(RuntimeElemNode rootElem)
    {
        // With no root the early return leaves _rows and _rowPaths as they were, null if setup
        // never ran with an element, so getRows can return null and isRow answers false.
        if (rootElem == null)
        {
            // No element, no rows
            return;
        }

        // Gather row information
        _rows = calcRows(rootElem);

        // _rowPaths is built in the same order as _rows, so index i of both lists refers to the
        // same row; isRow looks rows up by path rather than by element identity.
        _rowPaths = new ArrayList<>(_rows.size());
        for (int i = 0; i < _rows.size(); i++)
        {
            _rowPaths.add(_rows.get(i).getPathToRoot());
        }
    }

    public List<RuntimeElemNode> calcRows(RuntimeElemNode rootElem)
    {
        // Resolves against the path given to setRowElemPath, or searches the tree when that path
        // is null.
        return calcRows(rootElem, getRowElemPath());
    }

    public void initializeContentHandler(
        MapExecutionContextInternal execCtx,
        ContentHandler sourceHandler,
        IoRuntime ioRuntime)
    {
        // Default does nothing
    }

    public StreamResult showUsingRep(
        SAXEventRecorder recorder,
        Properties props,
        MapExecutionContextInternal execContext,
        MapOrStructRuntimeInternal runtime,
        IoRuntime ioRuntime,
        RuntimeElemNode rootElem)
        throws SAXException,
            IOException
    {
        // The outer try turns a CoreException into a status item, and its finally clears the test
        // class loader on every exit; SAXException and IOException are not caught and reach the
        // caller.
        try
        {
            // We need to set up the class loader here.
            ClasspathModel.getClassLoader(
                execContext,
                rootElem.getProjectNode(),
                Thread.currentThread().getContextClassLoader());

            // The rep's own serializer is the final sink; useSer starts out as this serializer and
            // is switched to undoSer only when a date conversion has to be undone.
            final Serializer endSer = getWriter(props, execContext, ioRuntime, rootElem);
            Serializer useSer = endSer;

            // The filter forwards to endSer's content handler, so filtered events still end up in
            // the same serializer.
            final ConversionUndoFilter cf =
                new ConversionUndoFilter(execContext, rootElem, false);

            cf.setContentHandler(endSer.asContentHandler());

            // Wraps endSer so that stream, writer and result settings go straight to endSer, while
            // SAX events enter through the filter cf.
            Serializer undoSer = new Serializer()
            {
                public ContentHandler asContentHandler() throws IOException
                {
                    return cf;
                }

                public OutputStream getOutputByteStream()
                {
                    return endSer.getOutputByteStream();
                }

                public Writer getOutputCharStream()
                {
                    return endSer.getOutputCharStream();
                }

                public void setOutputByteStream(OutputStream output)
                {
                    endSer.setOutputByteStream(output);
                }

                public void setOutputCharStream(Writer output)
                {
                    endSer.setOutputCharStream(output);
                }

                public void setResult(Result output)
                {
                    endSer.setResult(output);
                }
            };

            // When an element is being shown, the comparison is made with the shown element's rep;
            // otherwise it is made with the map's output rep.
            if (execContext.isShowElem())
            {
                if (execContext.getShowElemRepRuntime() != null)
                {
                    // If the shown element's rep provides a date converter
                    // and this one does not, the date conversion has to be
                    // undone.
                    RepRuntime showElemRepRuntime =
                        execContext.getShowElemRepRuntime();

                    // The undo applies only when the other rep is a different object, has its own
                    // date converter, and this rep has none; when both reps convert, or neither
                    // does, events go straight to endSer.
                    if (this != showElemRepRuntime
                        && showElemRepRuntime.isProvidesDateConverter()
                        && !isProvidesDateConverter())
                    {
                        // This is a case that requires undoing date format
                        // conversion
                        useSer = undoSer;
                        // The flag passed to the filter differs between the two cases: true here,
                        // false for the map output case below.
                        cf.setInput(true);
                    }
                }
            }
            else
            {
                // For map entries we apply the date undo if the map's
                // output rep needs it.

                RepRuntime mapRepRuntime = null;
                // Uses the override write runtime if one is set, otherwise the default; with
                // neither, mapRepRuntime stays null and no undo happens.
                IoWriteRuntime ioWriteRuntime =
                    runtime.getOverrideOrDefaultIoWriteRuntime();
                if (ioWriteRuntime != null)
                {
                    mapRepRuntime = ioWriteRuntime.getRepRuntime();
                }

                if (mapRepRuntime != null
                    && mapRepRuntime != this
                    && mapRepRuntime.isProvidesDateConverter()
                    && !isProvidesDateConverter())
                {
                    // This is a case that requires undoing date format
                    // conversion
                    useSer = undoSer;
                    cf.setInput(false);
                }
            }

            // The thread's current execution context is saved and execContext installed for the
            // replay, then restored in the finally block even if the replay throws, so the
            // caller's context survives.
            MapExecutionContextInternal oldEc =
                MapRuntimeImpl.getThreadExecutionContext();
            MapRuntimeImpl.setThreadExecutionContext(execContext);
            try
            {
                // The rep type replays the recorded events into the chosen serializer, and its
                // return value becomes this method's result.
                return _repType.replayToSerializer(
                    useSer,
                    this,
                    recorder,
                    execContext);
            } finally
            {
                MapRuntimeImpl.setThreadExecutionContext(oldEc);
            }
        } catch (CoreException e)
        {
            // A CoreException becomes a FATAL status item that holds the exception and is marked
            // transient, and null is returned, so callers must handle a null StreamResult.
            StatusItemInternal si = (StatusItemInternal)
                execContext.getExecutionStatusInternal().addItem(
                    ExecutionStatus.FATAL,
                    306,
                    e);
            si.setTransient(true);
            // We already reported the status plus the reason,
            // so we can just return null here.
            return null;
        } finally
        {
            execContext.setTestClassLoader(null);
        }
    }

    public void build(
        MapExecutionContextInternal ecInt,
        RuntimeElemNode rootElem,
        IoRuntime ioRuntime)
    {
        // Default does nothing
    }

    // ===============================================================
    // Private methods
    // ===============================================================

    /**
     * Gathers the row elements: the element at the row path if one is set,
     * otherwise the repeating elements found under the root, or the root
     * itself if there are none.
     */
    private List<RuntimeElemNode> calcRows(RuntimeElemNode rootElem, String rowElemPath)
    {
        // startCondValidateAllow and endCondValidateAllow are paired through finally, so the
        // allowance ends even when resolveRowPath throws.
        try
        {
            // Allow valiation node type checking since we may be
            // used after validation has passed, but we are still performing
            // node operations.
            ElemNode.startCondValidateAllow();

            List<RuntimeElemNode> rows = new ArrayList<>();

            // An explicit path yields exactly one row and skips the search; a path that cannot be
            // resolved throws from resolveRowPath.
            if (rowElemPath != null)
            {
                // Row explicitly set, find the element
                rows.add(resolveRowPath(rootElem, rowElemPath));
                return rows;
            }

            boolean ok = addRows(rootElem, rows);
            // When addRows returns false it has added nothing to rows, so the root becomes the
            // single row; this also covers a root with no children, where addRows finds no rows.
            if (!ok || rows.isEmpty())
            {
                // No rows found, so just use the root element
                rows.add(rootElem);
            }
            return rows;
        } finally
        {
            ElemNode.endCondValidateAllow();
        }
    }

    public RuntimeElemNode resolveRowPath(
        RuntimeElemNode elemNode,
        String rowPath)
    {
        RuntimeElemNode row = null;

        // A root element resolves the full path; for any other element the first segment names the
        // root and is dropped, so from a non-root node "/Doc/Body/Line" is resolved as
        // "/Body/Line".
        if (elemNode.isRoot())
        {
            row = (RuntimeElemNode) elemNode.findChildByPath(rowPath);
        }
        else if (rowPath.startsWith("/"))
        {
            // Not from the root, so skip the first path segment
            int pos = rowPath.indexOf('/', 1);
            // A one-segment path such as "/Doc", or a path without a leading slash, leaves row
            // null and ends in the exception below.
            if (pos > -1)
            {
                row =
                    (RuntimeElemNode) elemNode.findChildByPath(
                        rowPath.substring(pos));
            }
        }
        // Any unresolved path raises an IllegalArgumentException that names both the path and the
        // element's own path to root.
        if (row == null)
            throw new IllegalArgumentException(
                "Can' find row " + rowPath + " under " + elemNode.getPathToRoot());

        return row;
    }

    /**
     * Adds the repeating descendants of elem to rows, descending through
     * non-repeating children.
     *
     * @return true if all the children of elem are group containers and rows
     *         were found under it
     */
    private boolean addRows(RuntimeElemNode elem, List<RuntimeElemNode> rows)
    {
        // All the children of this element must be groups
        for (int i = 0; i < elem.getChildCount(); i++)
        {
            RuntimeElemNode child = (RuntimeElemNode) elem.getChildAt(i);
            // A single child that is not a group container makes this subtree unusable for rows,
            // so false is returned before anything is collected.
            if (!child.isGroupContainer())
            {
                return false;
            }
        }

        // Rows are collected locally and copied to the caller only on success, so a failed branch
        // leaves the caller's list unchanged.
        List<RuntimeElemNode> subRows = new ArrayList<>();

        // A repeating child is a row, otherwise look below it
        for (int i = 0; i < elem.getChildCount(); i++)
        {
            RuntimeElemNode child = (RuntimeElemNode) elem.getChildAt(i);
            // A repeating child is taken as a row and its descendants are not searched, while a
            // non-repeating group is searched recursively and its failure fails this level too;
            // for example, a root holding Header, which contains a repeating Line, followed by a
            // repeating Item gives rows [Line, Item] in child order.
            if (child.canIterNotRoot())
            {
                subRows.add(child);
            }
            else
            {
                if (!addRows(child, subRows))
                {
                    return false;
                }
            }
        }
        // A group with no repeating descendants gives false, which sends calcRows to the root
        // fallback.
        if (subRows.size() == 0)
            // No rows
            return false;

        rows.addAll(subRows);

        return true;
    }

    public boolean isRow(RuntimeElemNode elem)
    {
        // Only group containers can be rows, and matching is by path string, so any element at a
        // row's path counts as a row, including one from another copy of the tree.
        if (!elem.isGroupContainer())
            return false;

        if (_rowPaths == null)
            return false;

        if (_rowPaths.contains(elem.getPathToRoot()))
            return true;

        return false;
    }

    public List<RuntimeElemNode> getRows()
    {
        // May be null before setUpRows has run with an element.
        return _rows;
    }

    public static boolean isPrettyPrint(Properties props)
    {
        // True only when an "indent" property is present and not exactly "no": "yes" gives true, a
        // missing property or null props gives false, and because equals is case-sensitive, "NO"
        // gives true.
        if (props == null)
            return false;

        if (props.getProperty("indent") == null)
            return false;

        if (props.getProperty("indent").equals("no"))
            return false;

        return true;
    }

    // ================================================================================
    // Clone
    // ================================================================================

    public Object cloneNode(int reason)
    {
        RepRuntimeImpl newRep = null;

        // Copy the fields
        newRep = (RepRuntimeImpl) super.cloneNode(reason);

        // Marks the copy so it can be told apart from the rep it was cloned from; its field values
        // come from the superclass clone.
        newRep._cloned = true;

        return newRep;
    }

    // ==================================================================
    // Import/Export
    // ===================================================================

    public void doExport(ImportExportContext context)
        throws IOException
    {
        // Export always writes CURRENT_VERSION, then the pad, encoding, trim, importer version and
        // row path properties under fixed keys that doImportProperties reads back.
        int versionForExport = CURRENT_VERSION;

        context.exportVersion(NodeTypeNumbers.REP_RUNTIME, versionForExport);

        context.exportPropBoolean(_padOutput, "padOutput");

        context.exportPropString(_encoding, "encoding");

        context.exportPropBoolean(_trimInput, "trimInput");

        context.exportPropInt(_importerVersion, "importerVersion");

        // Path to row element, if set
        context.exportPropString(getRowElemPath(), "rowElemPath");
    }

    public void doImportProperties(ImportExportContext context)
        throws IOException
    {
        // The version is checked against CURRENT_VERSION before the properties are read; encoding
        // and row path go through their setters, so an empty encoding string is stored as null.
        context.importVersion(NodeTypeNumbers.REP_RUNTIME, CURRENT_VERSION);

        _padOutput = context.importPropBoolean("padOutput");

        setEncoding(context.importPropString("encoding"));

        _trimInput = context.importPropBoolean("trimInput");

        setImporterVersion(context.importPropInt("importerVersion"));

        setRowElemPath(context.importPropString("rowElemPath"));
    }

    public String toString()
    {
        // The text is derived from the rep type through StringUtils.defaultStringNone.
        return StringUtils.defaultStringNone(_repType);
    }
}
