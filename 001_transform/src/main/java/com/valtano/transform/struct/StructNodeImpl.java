/*
 * Represents one structure in the repository: a tree of elems under a root elem, an optional row
 * elem inside that tree, and a set of reps kept as children of the header returned by
 * getHeader(162). The XML rep is the child of that header found by type 172, and namespace data
 * goes through a shared NamespaceHolderDelegate. Validation runs through validate, which a counter
 * keeps from re-entering; it batches saves, checks namespaces, validates each rep that asks for it
 * and the elems' expression trees, then refreshes the editor and the doc refs. Export writes
 * fields tagged with CURRENT_VERSION. Import reads properties first, which sets _version; object
 * import then uses that version to pick fields and remove old headers, and doImportEnd parses
 * expression trees. Paste, undo and clone hooks keep the root elem, the row elem and the default
 * rep bound to this struct.
 */
package com.valtano.transform.struct;

import com.valtano.base.AppEditor;
import com.valtano.base.BaseExecutionStatus;
import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.CheckAfterImport;
import com.valtano.base.Environment;
import com.valtano.base.IBaseTree;
import com.valtano.base.ImportExportContext;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PasteException;
import com.valtano.base.ResourceHelper;
import com.valtano.base.TreeAction;
import com.valtano.base.TreeActionCommon;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.NamespaceHolderDelegate;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.TransformCompareTreesContext;
import com.valtano.transform.TransformMainNodeImpl;
import com.valtano.transform.doc.DocRefNode;
import com.valtano.transform.expr.ValidateExprTreesContext;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.rep.xml.XmlRepNode;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.runtime.TransformCounters;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.runtime.rep.XmlRepRuntimeImpl;
import com.valtano.util.JavaUtils;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.joda.time.DateTime;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Superclass for all implementations of struct reposnodes.
 */
public class StructNodeImpl extends TransformMainNodeImpl implements
        CheckAfterImport, StructNode
{
    private static final Log _log = LoggerSupport.makeLogger();

    /**
     * Top of the elem tree; setRootElem also points the elem back at this struct, and clone, paste
     * and undo replace it.
     */
    protected ElemNode _rootElem;

    /**
     * The elem that represents each record.
     */
    protected ElemNode _rowElem;

    /**
     * Rep used when the editor gives no current rep; postCloneFixup rebinds it to this struct's
     * own rep of the same base type.
     */
    protected RepNode _defaultRep;

    /** Delegate for namespace information */
    protected NamespaceHolderDelegate _nsHolderDelegate = new NamespaceHolderDelegate(
            this);

    /**
     * Set from Environment.getTimestamp() on create and recreate, exported, and imported only from
     * version 8 on.
     */
    protected long _creationTimestamp;

    /** Only show Elems that are visible in the mapping ui */
    protected boolean _showOnlyVisibleElems;

    /**
     * The repository folder for documents.
     */
    protected IFolder _docFolder;

    /**
     * Repository path of the expression or map that was applied to the top
     * level struct.
     */
    protected String _appliedTemplatePath;

    /**
     * Validation in progress count
     */
    protected int _validating;

    /**
     * Results sink that validate publishes while it runs and clears in its finally block, so
     * outside a validation this is normally null.
     */
    protected ExecutionStatusImpl _currentResults;

    /**
     * Need root IO expr for open of document.
     */
    protected boolean _needsRootIoExpr;

    /**
     * For test purposes, will throw a bug in beforeSave if set to true.
     */
    public static boolean _testThrowSaveBug;

    /**
     * Version number written by doExport and passed to importVersion as the current one; the
     * branches in doImportObjects compare older files against it.
     */
    private static final int CURRENT_VERSION = 13;

    /**
     * Version of the data being imported, set in doImportProperties and read by doImportObjects,
     * so properties must be imported before objects.
     */
    private int _version;

    /**
     * Clears the one-shot save failure flag so one test cannot leave it set for the next.
     */
    public static void resetTest()
    {
        _testThrowSaveBug = false;
    }

    public StructNodeImpl()
    {
        this(null);
    }

    /**
     * Each construction increments the struct creation count in the current TransformCounters.
     */
    public StructNodeImpl(BaseTypeNode type)
    {
        super(type);
        TransformCounters.getCurrentTransformCounters()._structCreation++;
    }

    /**
     * Resets the validation nesting count and drops any published results, so a reinitialised node
     * is never seen as mid-validation.
     */
    @Override
    public void initNodeState()
    {
        super.initNodeState();
        _validating = 0;
        _currentResults = null;
    }

    public String getRepositoryType()
    {
        return "Structures";
    }

    @Override
    public boolean isExecutable()
    {
        return false;
    }

    @Override
    public boolean isSavesObjects()
    {
        return false;
    }

    @Override
    public boolean requiresFullMapValidation()
    {
        return false;
    }

    /**
     * Fills nodeSet with what this struct depends on: the structs the elem tree refers to,
     * whatever each rep reports, and the file of each doc ref from getDocRefs(1); doc refs with no
     * file add nothing.
     */
    @Override
    public void getReferencedNodes(Set nodeSet, boolean needSubreferences)
    {
        if (getRootElem() != null)
        {
            getRootElem().getReferencedStructs(nodeSet, needSubreferences);
        }
        // The header may be missing, so reps are visited only when it exists.
        BaseNode repHeader = getHeader(162);
        if (repHeader != null)
        {
            int len = repHeader.getChildCount();
            for (int i = 0; i < len; i++)
            {
                RepNode repNode = (RepNode) repHeader.getChildAt(i);
                repNode.getReferencedNodes(nodeSet);
            }
        }

        // Get any node from a document reference
        List<DocRefNode> docRefs = getDocRefs(1);
        for (DocRefNode docRef : docRefs)
        {
            IFile file = docRef.getDocFile();
            if (file != null)
            {
                nodeSet.add(file);
            }
        }
    }

    /**
     * When a referenced file moves, the elem tree is told about the new struct, or gets null when
     * no main node is found for newFile. Every rep is then told about the move, and the method
     * always returns true.
     */
    @Override
    public boolean referencedNodeMoved(IFile oldFile, IFile newFile)
    {
        // If it is a struct -- we need to find the new node
        BaseMainNode newMainNode = getRuntime().findMainNode(newFile);

        // The cast below is only reached when the new main node is a StructNode or null, so it
        // cannot throw ClassCastException here.
        if (getRootElem() != null
                && (newMainNode instanceof StructNode || newMainNode == null))
        {
            getRootElem().moveReferencedStruct(oldFile, (StructNode)newMainNode);
        }
        BaseNode repHeader = getHeader(162);
        int len = repHeader.getChildCount();
        for (int i = 0; i < len; i++)
        {
            RepNode repNode = (RepNode) repHeader.getChildAt(i);
            repNode.referencedNodeMoved(oldFile, newFile);
        }

        return true;
    }

    /**
     * Passes a change to a referenced file on to every rep under the header from getHeader(162).
     */
    @Override
    public void referencedNodeModified(IFile file)
    {
        BaseNode repHeader = getHeader(162);
        int len = repHeader.getChildCount();
        for (int i = 0; i < len; i++)
        {
            RepNode repNode = (RepNode) repHeader.getChildAt(i);
            repNode.referencedNodeModified(file);
        }
    }

    /**
     * Resolves a path against the elem tree; with no root elem the answer is null rather than an
     * exception.
     */
    public BaseNode findReferencingNode(String referencingPath)
    {
        if (getRootElem() == null)
        {
            return null;
        }
        return getRootElem().findChildByPath(referencingPath);
    }

    @Override
    public long getCreationTimestamp()
    {
        return _creationTimestamp;
    }

    @Override
    public void setCreationTimestamp(long creationTimestamp)
    {
        _creationTimestamp = creationTimestamp;
    }

    /**
     * Namespace containers come only from the XML rep, so a struct without one returns null, not
     * an empty list.
     */
    @Override
    public List<NamespaceContainerNode> getNamespaceContainers()
    {
        XmlRepNode xmlRep = getXmlRep(null);
        if (xmlRep == null)
        {
            return null;
        }
        return xmlRep.getNamespaceContainers();
    }

    /**
     * The same delegate is returned whatever refNode is passed, so all elems of the struct share
     * one namespace list.
     */
    @Override
    public NamespaceHolderDelegate getNsHolderDelegate(NamespaceHolderElem refNode)
    {
        return _nsHolderDelegate;
    }

    /**
     * refNode is not used; the namespace is added to the struct-wide delegate.
     */
    @Override
    public int addElemNamespace(NamespaceNode nsNode, NamespaceHolderElem refNode)
    {
        // Add the namespace to this node
        return _nsHolderDelegate.addElemNamespace(nsNode);
    }

    @Override
    public NamespaceNode getElemNamespace(NamespaceHolderElem refNode)
    {
        return _nsHolderDelegate.getElemNamespace(refNode);
    }

    @Override
    public String getElemNamespaceUri(NamespaceHolderElem refNode,
            boolean ignoreDefault)
    {
        return _nsHolderDelegate.getElemNamespaceUri(refNode, ignoreDefault);
    }

    @Override
    public String getElemQName(String localname, NamespaceHolderElem refNode)
    {
        return _nsHolderDelegate.getElemQName(localname, refNode);
    }

    /**
     * refNode is ignored; the rep is looked up by type 172 and cast to XmlRepNode, so it is null
     * when that rep is absent.
     */
    @Override
    public XmlRepNode getXmlRep(BaseNode refNode)
    {
        // Find the XML rep node under here
        return (XmlRepNode) getRepByType(172);
    }

    /**
     * Same lookup as getXmlRep, returning the rep's runtime cast to XmlRepRuntimeImpl, or null
     * when there is no such rep.
     */
    @Override
    public XmlRepRuntimeImpl getXmlRepRuntime(BaseNode refNode)
    {
        RepNode repNode = getRepByType(172);
        if (repNode != null)
        {
            return (XmlRepRuntimeImpl) repNode.getRepRuntime();
        }
        return null;
    }

    @Override
    public void setupValidationContext(TransformCompareTreesContext tcontext)
    {
        tcontext._autoFixNamespaceMismatch = isAutoFixNamespaceMismatch();
    }

    /**
     * Reads the setting from the XML rep when one exists, so validation contexts made by
     * setupValidationContext follow the rep.
     */
    @Override
    public boolean isAutoFixNamespaceMismatch()
    {
        XmlRepNode xmlRep = getXmlRep(null);
        if (xmlRep != null)
        {
            return xmlRep.isAutoFixNamespaceMismatch();
        }
        // By default auto fix namespace mismatches
        return true;
    }

    @Override
    public ExecutionStatusImpl getCurrentResults()
    {
        return _currentResults;
    }

    /**
     * Written by validate and doOpen around a validation; pass null to clear it.
     */
    public void setCurrentResults(ExecutionStatusImpl currentResults)
    {
        _currentResults = currentResults;
    }

    @Override
    public String producesNonDocumentOutput()
    {
        return null;
    }

    @Override
    public boolean isShowOnlyVisibleElems()
    {
        return _showOnlyVisibleElems;
    }

    @Override
    public void setShowOnlyVisibleElems(boolean show)
    {
        _showOnlyVisibleElems = show;
    }

    @Override
    public IFolder getDocFolder(DocRefNode docRef)
    {
        return _docFolder;
    }

    @Override
    public IFolder getDocFolder()
    {
        return _docFolder;
    }

    @Override
    public void setDocFolder(IFolder documentFolder)
    {
        _docFolder = documentFolder;
    }

    /**
     * The elem argument is ignored; one flag covers the whole struct, and validate and
     * validateStructDocRefs set it to true.
     */
    @Override
    public boolean isNeedsRootIoExpr(RuntimeElemNode elemNode)
    {
        return _needsRootIoExpr;
    }

    @Override
    public void setNeedsRootIoExpr(RuntimeElemNode elemNode, boolean needs)
    {
        _needsRootIoExpr = needs;
    }

    public BaseNode getMainNodeRoot()
    {
        return getRootElem();
    }

    /**
     * The node must be an ElemNode or the cast throws ClassCastException.
     */
    public void setMainNodeRoot(BaseNode node)
    {
        setRootElem((ElemNode) node);
    }

    @Override
    public ElemNode getRootElem()
    {
        return _rootElem;
    }

    /**
     * Stores the root and binds it to this struct; null clears the root. When GUI updates are not
     * suppressed and an editor is open, the new root is also selected in its tree.
     */
    @Override
    public void setRootElem(ElemNode rootElem)
    {
        _rootElem = rootElem;
        if (rootElem != null)
        {
            rootElem.setStructNode(this);
        }
        // Bring the root elem into view for convenience
        if (!getRuntime().isSuppressGuiUpdate())
        {
            RuntimeEditor e = (RuntimeEditor) getEditor();
            // Selection needs an editor, a root and a tree that holds the root; if any is missing,
            // no node is selected.
            if (e != null && _rootElem != null && _rootElem.getTree() != null)
            {
                _rootElem.getTree().selectNode(_rootElem);
            }
        }
    }

    /**
     * A row elem that has been deleted from the tree is reported as null, so callers never get a
     * stale node; the field itself keeps the old reference.
     */
    @Override
    public ElemNode getRowElem()
    {
        if (_rowElem != null && _rowElem.isDeleted())
        {
            return null;
        }
        return _rowElem;
    }

    @Override
    public void setRowElem(ElemNode rowElem)
    {
        _rowElem = rowElem;
    }

    @Override
    public String getAppliedTemplatePath()
    {
        return _appliedTemplatePath;
    }

    @Override
    public void setAppliedTemplatePath(String appliedTemplatePath)
    {
        _appliedTemplatePath = appliedTemplatePath;
    }

    /**
     * Returns the Elem node found at path. Ensures validation is done.
     */
    @Override
    public ElemNode findElem(String path)
    {
        return findElem(path, true);
    }

    /**
     * Looks up an elem by path from the root and returns null when there is no root or no match.
     * With doValidate true, the lookup runs inside ElemNode's cond-validate-allow mode.
     */
    @Override
    public ElemNode findElem(String path, boolean doValidate)
    {
        if (getRootElem() == null)
        {
            return null;
        }

        ElemNode node;

        // The begin and end calls are paired in try/finally so the static mode on ElemNode is
        // restored even if the lookup throws.
        try
        {
            if (doValidate)
            {
                ElemNode.startCondValidateAllow();
            }

            node = (ElemNode) getRootElem().findChildByPath(path);
            // Touch the children so they are set up as well
            if (node != null)
            {
                node.getChildCount();
            }
        }
        finally
        {
            if (doValidate)
            {
                ElemNode.endCondValidateAllow();
            }
        }
        return node;
    }

    /**
     * An open editor's current rep takes priority; the default rep is used only when there is no
     * editor or the editor has no current rep.
     */
    @Override
    public RepNode getEffectiveRep()
    {
        // If we are in an editor we get the current rep there
        RuntimeEditor editor = (RuntimeEditor) getEditor();
        if (editor != null)
        {
            RepNode repNode = editor.getCurrentEffectiveRep();
            if (repNode != null)
            {
                return repNode;
            }
        }
        // Just use the default
        return _defaultRep;
    }

    @Override
    public RepRuntime getEffectiveRepRuntime()
    {
        RepNode rep = getEffectiveRep();
        if (rep == null)
        {
            return null;
        }
        return rep.getRepRuntime();
    }

    @Override
    public RepNode getDefaultRep(DocRefNode refNode)
    {
        return getDefaultRep();
    }

    /**
     * Returns the stored default rep without asking the editor; see getEffectiveRep for the
     * editor-aware choice.
     */
    @Override
    public RepNode getDefaultRep()
    {
        return _defaultRep;
    }

    @Override
    public void setDefaultRep(RepNode defaultRep)
    {
        _defaultRep = defaultRep;
    }

    /**
     * Returns false only when an effective rep exists and does not support documents; with no
     * effective rep the document view is shown.
     */
    @Override
    public boolean isShowDocument()
    {
        // If the effective rep does not support documents, do not
        // show the text view
        if (getEffectiveRep() != null
                && !getEffectiveRep().isSupportsDocuments())
        {
            return false;
        }
        return true;
    }

    /**
     * Export this structure to CSV writing it to the provided writer.
     */
    public void exportToCsv(Writer os) throws IOException
    {
        // Validates before writing so the elem tree is complete when exported; a struct with no
        // root writes only the heading lines.
        uiValidate(0);

        os.write(Messages.StructNodeImpl_Structure);
        os.write(getIdentifyingPath());
        os.write("\n\n"); //$NON-NLS-1$

        if (getRootElem() == null)
        {
            return;
        }

        // The deepest path in the tree fixes how many path columns the root's exportToCsv is
        // given.
        int pathColumns = getRootElem().getMaxDepth();

        getRootElem().exportToCsv(os, null, pathColumns, true);
    }

    /**
     * Writes a Java source file: a generated-by line with the struct path and the current time, a
     * package line, the root elem's description, then a class named from this struct whose body
     * holds one member export per direct child of the root.
     */
    @Override
    public void exportToJava(int indent, IPath packagePath,
        String packageBase,
        Writer os)
        throws IOException
    {
        os.write("// Generated by Sample Transformer from " //$NON-NLS-1$
                + getIdentifyingPath()
                + " at " //$NON-NLS-1$
                + new DateTime().toString()
                + "\n\n"); //$NON-NLS-1$

        // The slash-separated path becomes a dotted package name, for example "com/acme/model"
        // gives "package com.acme.model;".
        os.write("package " //$NON-NLS-1$
                + packagePath.toString().replace("/", ".") //$NON-NLS-1$//$NON-NLS-2$
                + ";\n\n"); //$NON-NLS-1$

        ElemNode rootElem = getRootElem();
        if (rootElem != null)
        {
            rootElem.writeJavaDescription(0, Util.indent(indent), packageBase
                    .replace("/", "."), os); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // The struct name goes through JavaUtils.fixJavaClassName before it is used as the class
        // identifier.
        os.write("public class " + JavaUtils.fixJavaClassName(getName()) + " {\n"); //$NON-NLS-1$ //$NON-NLS-2$

        if (rootElem != null)

        {
            // Only the root's direct children are exported here, each indented two more than the
            // given indent; deeper levels are left to each child's own exportToJava.
            int len = rootElem.getChildCount();
            for (int i = 0; i < len; i++)
            {
                rootElem.getChildAt(i).exportToJava(indent + 2, packagePath,
                    packageBase, os);
            }
        }
        os.write("}\n"); //$NON-NLS-1$
    }

    /**
     * Counts nesting: true while at least one startValidating has not yet been matched by
     * endValidating.
     */
    @Override
    public boolean isValidating()
    {
        if (_validating > 0)
        {
            return true;
        }
        return false;
    }

    @Override
    public void startValidating()
    {
        _validating++;
    }

    @Override
    public void endValidating()
    {
        _validating--;
    }

    /**
     * Forces the elems of this struct to have the contents specified in the xml
     * (must have a root element).
     */
    @Override
    public void setElemsFromString(String xmlString) throws SAXException,
            IOException
    {
        // XmlUtils.getXMLHeader() is prepended to the caller's string before it is parsed, and the
        // string must have a single root element.
        xmlString = XmlUtils.getXMLHeader() + xmlString;
        setElemsFromInputSource(new InputSource(new StringReader(xmlString)));
    }

    @Override
    public void setElemsFromInputSource(InputSource is) throws SAXException,
            IOException
    {
        // A StructReader is the SAX content handler that builds elems into this struct from the
        // parse events.
        StructReader sreader = new StructReader(this, getProjectNode(),
                getRuntime());

        XMLReader xr = XmlUtils.getXmlReader();
        xr.setContentHandler(sreader);

        xr.parse(is);
    }

    /**
     * Finds the rep child of the given type number; null when the header or a matching child is
     * missing.
     */
    @Override
    public RepNode getRepByType(int repType)
    {
        BaseNode repHeader = getHeader(162);
        if (repHeader == null)
        {
            return null;
        }
        return (RepNode) repHeader.findChildByType(repType);
    }

    @Override
    public RepNode getRepByName(String repName)
    {
        BaseNode repHeader = getHeader(162);
        if (repHeader == null)
        {
            return null;
        }
        return (RepNode) repHeader.findChildByName(repName);
    }

    @Override
    public RepNode getRepByType(BaseTypeNode repType)
    {
        BaseNode repHeader = getHeader(162);
        if (repHeader == null)
        {
            return null;
        }
        return (RepNode) repHeader.findChildByType(repType);
    }

    @Override
    public RepNode addRep(int repType, TreeActionCommon cAction)
    {
        return addRep(findType(repType), cAction);
    }

    /**
     * A rep of the given type is returned as it is if one exists, so at most one rep per type is
     * made here; otherwise the type creates a new node under the header as part of the given
     * composite action.
     */
    @Override
    public RepNode addRep(BaseTypeNode repType, TreeActionCommon cAction)
    {
        RepNode repNode = getRepByType(repType);
        if (repNode != null)
        {
            return repNode;
        }
        // cAction is cast to TreeActionComposite, so callers must pass one or the cast throws.
        BaseNode repHeader = getHeader(162);
        return (RepNode) repType.createNode(repHeader, null,
                (TreeActionComposite) cAction);
    }

    /**
     * Validates the struct, then also the elem tree when bit 2 of options is set, for example
     * options 2 or 3 but not 1. baseEs must be an ExecutionStatusInternal.
     */
    public void doValidate(int options, BaseExecutionStatus baseEs)
    {
        ExecutionStatusInternal es = (ExecutionStatusInternal) baseEs;
        validate(options, es, 0);
        // Bit 2 requests validation of the elem tree as well
        if ((options & 2) != 0
                && getRootElem() != null)
        {
            getRootElem().doValidate(0, baseEs);
        }
    }

    /**
     * Only runs when the delegate holds namespaces. Without an XML rep, error 408 is added
     * instead, since the check needs the XML rep's runtime.
     */
    @Override
    public void validateNamespaces(ExecutionStatusInternal results)
    {
        if (_nsHolderDelegate.hasNamespaces())
        {
            XmlRepNode xmlRep = (XmlRepNode) getRepByType(172);
            if (xmlRep == null)
            {
                results.addItem(IStatus.ERROR, 408);
            }
            else
            {
                _nsHolderDelegate.validateNamespaces(results,
                    (XmlRepRuntimeImpl) xmlRep.getRepRuntime());
            }
        }
    }

    @Override
    public void validate(ExecutionStatusInternal results)
    {
        validate(0, results, 0);
    }

    /**
     * Skips when a validation is already in progress and reports error 411 for a deleted struct.
     * Otherwise it runs namespace, rep and expression-tree checks under a wait cursor, then
     * refreshes the editor and validates doc refs.
     */
    @Override
    public void validate(int uiValidateOptions,
        final ExecutionStatusInternal results, final int validateFor)
    {
        // Don't need to do this if already doing it, or
        // it is being deleted.
        if (isValidating())
        {
            return;
        }

        // A deleted struct is reported with error 411 tied to this node and is not validated
        // further.
        if (isDeleted())
        {
            StatusItemImpl si = results.addItem(IStatus.ERROR, 411);
            si.addNode(this);
            return;
        }
        if (_log.isDebugEnabled())
            _log.debug("validate: " + this); //$NON-NLS-1$

        // From here the count is 1, because the early return above ensures it was 0; the runner
        // lowers it to 0 when it completes.
        startValidating();

        // Batch any saves caused by the validation
        getRuntime().startDeferredSaveMode(1);

        // Set before the checks run so doc refs validated at the end see the struct as needing a
        // root IO expression.
        setNeedsRootIoExpr(_rootElem, true);
        setCurrentResults((ExecutionStatusImpl) results);

        // Everything started above is undone in the finally block: the published results, the
        // deferred save mode and, if the runner did not finish, the validating count.
        try
        {
            // Wrap in a runner, so we can set busy cursor
            Runnable runner = new Runnable()
            {
                @Override
                public void run()
                {
                    validateNamespaces(results);

                    // Only reps that report isValidationRequired are validated, each with the same
                    // results and validateFor.
                    BaseNode repHeader = getHeader(162);
                    int len = repHeader.getChildCount();
                    for (int i = 0; i < len; i++)
                    {
                        RepNode rep = (RepNode) repHeader.getChildAt(i);
                        if (rep.isValidationRequired())
                        {
                            rep.validate(results, validateFor);
                        }
                    }

                    // Validate the expression trees of the elems
                    if (_rootElem != null)
                    {
                        ValidateExprTreesContext context = new ValidateExprTreesContext();
                        context._results = results;
                        try
                        {
                            ElemNode.startCondValidateIgnore();
                            _rootElem.validateExprTrees(context);
                        }
                        finally
                        {
                            ElemNode.endCondValidateIgnore();
                        }
                    }
                    // Reached only when every check above returned normally; if one threw, the
                    // finally block below lowers the count instead.
                    endValidating();
                }
            };

            // Progress flags are 2, plus 64 when bit 0x20 of uiValidateOptions is set: options
            // 0x20 gives 66 and options 0 gives 2.
            getRuntime().showWaitCursorWhileProgress(
                    runner,
                    Messages.StructNodeImpl_Validating + this,
                    2 | (((uiValidateOptions & 0x20) != 0)
                                    ? 64
                                    : 0));

            // The doc-ref header refresh is queued through the editor rather than run now, so it
            // waits until GUI updates are allowed again.
            AppEditor editor = getEditor();
            if (editor != null)
            {
                Runnable r = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Doc headers might change when things are
                        // materialized
                        BaseNodeImpl docRefHeader = (BaseNodeImpl) getHeader(165);
                        docRefHeader.fireRefresh();
                    }
                };
                editor.addAfterSuppressGuiUpdateAction(r);
            }
        }
        finally
        {
            // Allow rogue errors to occur and still have
            // saving of the resources work properly
            setCurrentResults(null);
            // Pairs with startDeferredSaveMode(1) above so saves held during validation are
            // released even when validation fails.
            getRuntime().endDeferredSaveMode(null);
            // If the runner threw before its own endValidating, the count is still 1 here; this
            // brings it back to 0 so later validate calls are not skipped forever.
            if (isValidating())
            {
                endValidating();
            }
        }

        // Get the struct ui roughly in sync with this validation
        if (getEditor() != null
                && getEditor().getCurrentMainNode() == this)
        {
            getEditor().refreshCurrentMainNode();
        }

        // Doc refs are validated after the save mode and count are reset, starting from the root
        // elem as input.
        validateDocRefs(_rootElem, true);

        if (_log.isDebugEnabled())
            _log.debug("validate: " + this + " FINISH"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public void validateStructDocRefs()
    {
        // Just validate the docrefs that might have IOExpr expressions which
        // are dependent on this struct
        setNeedsRootIoExpr(_rootElem, true);

        validateDocRefs(_rootElem, true);
    }

    /**
     * Besides the superclass work, a null elemNode also makes this struct add its doc refs through
     * addDocRefs(null, this).
     */
    @Override
    public void validateDocRefs(RuntimeElemNode elemNode, boolean input)
    {
        super.validateDocRefs(elemNode, input);
        if (elemNode == null)
        {
            addDocRefs(null, this);
        }
    }

    /**
     * Parses every expression tree in the elem tree after import, using 406 as the code given to
     * the root, with elem modification tracking switched off so parsing does not count as an edit.
     */
    @Override
    public void parseExprTreesAfterImportSubclass(
        ExecutionStatusInternal results, int userData)
    {
        if (getRootElem() != null)
        {
            // Search the entire structure and parse all of the expression
            // trees
            try
            {
                // Paired with endModificationIgnore in finally so the static ignore mode cannot
                // leak if parsing throws.
                ElemNode.startModificationIgnore();
                getRootElem().parseExprTreesAfterImport(results, null,
                    406);
            }
            finally
            {
                ElemNode.endModificationIgnore();
            }
        }
    }

    /**
     * Runs the superclass preparation, then the elem tree's. When the test flag is set, it first
     * fails once with a NullPointerException.
     */
    @Override
    public void beforeSave()
    {
        super.beforeSave();
        // The flag is cleared before throwing, so only the next save fails and later saves
        // proceed.
        if (_testThrowSaveBug)
        {
            _testThrowSaveBug = false;
            throw new NullPointerException("test bug"); //$NON-NLS-1$
        }
        if (getRootElem() != null)
        {
            getRootElem().beforeSave();
        }
    }

    /**
     * Opening validates first so auxiliary data is ready and errors are collected, then runs the
     * superclass open, and shows the results view only when the worst severity is above OK.
     */
    @Override
    public void doOpen()
    {
        // Validate now to get various auxilary data set up
        // and to get validation errors
        ExecutionStatusImpl results = new ExecutionStatusImpl(getRuntime());
        setCurrentResults(results);

        validate(0, results, 0);

        super.doOpen();

        // If there has been an unusual error open the log panel
        // so the user will notice
        if (results.getOverallSeverity() > IStatus.OK)
        {
            // assertHasGui receives the results text and is called before the editor is cast and
            // used to show the view.
            results.setTitle(Messages.StructNodeImpl_StructValResults);
            getRuntime().assertHasGui(results.toString());
            ((RuntimeEditor) getEditor()).showResultsView(results);
        }

        setCurrentResults(null);
    }

    /**
     * Shared by created and recreated so both paths stamp the current time.
     */
    protected void createdRecreatedCommon()
    {
        _creationTimestamp = Environment.getTimestamp();

    }

    @Override
    public void created(TreeActionCommon cAction)
    {
        super.created(cAction);

        createdRecreatedCommon();
    }

    @Override
    public void recreated()
    {
        super.recreated();
        createdRecreatedCommon();
    }

    /**
     * Every modification is counted unless bit 4 of options is set; for example options 4 or 5
     * leave the counter unchanged.
     */
    @Override
    protected void modifiedSubclass(int options)
    {
        if ((options & 4) == 0)
        {
            TransformCounters.getCurrentTransformCounters()._structModification++;
        }
    }

    /**
     * Turns a request with bit 1 set into action 2 when the tree is a map elem tree or an
     * elem-type tree; any other case returns the action unchanged, so 1 on an elem tree gives 2
     * and 3 on another tree stays 3.
     */
    public int getPreferredTransferAction(IBaseTree tree, int transferAction,
            BaseNode targetNode)
    {
        if ((transferAction & 1) != 0)
        {
            if (MapElemNode.isMapElemTree(tree)
                    || tree.getType() == RuntimeEditor.TREE_TYPE_ELEM)
            {
                return 2;
            }
        }
        return transferAction;
    }

    /**
     * Enforces where struct elems (type 167) may go: only into an elem-type tree, and only while
     * the struct has no root. Anything else may not go into an elem-type tree, and type 167 may
     * not go anywhere else. The superclass then pastes under a wait cursor.
     */
    @Override
    protected void doPasteSubclass(final IBaseTree tree,
        final BaseNodeImpl sourceNode, final int transferAction,
        final int position,
        final String newName, final TreeActionComposite outerCAction)
            throws PasteException
    {

        if (_log.isDebugEnabled())
        {
            _log.debug("doPasteSubclass: " + tree + " node: " + sourceNode); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // This really only works for copying elements from one tree to another
        if (tree != null && tree.getType() == RuntimeEditor.TREE_TYPE_ELEM)
        {
            // Only allow copy of struct elems to root elem
            if (sourceNode.getTypeNumber() != 167)
            {
                // In an elem-type tree only type 167 nodes may be pasted.
                throw new PasteException(Messages.StructNodeImpl_OnlyStructElems);
            }

            // Already have a root node?
            if (getRootElem() != null)
            {
                // Only one root is allowed, so pasting into an elem-type tree fails once a root
                // exists.
                throw new PasteException(Messages.StructNodeImpl_CannotPasteToTree);
            }
        }
        else
        {
            // Struct elems can only be pasted into the elem tree
            if (sourceNode.getTypeNumber() == 167)
            {
                // Outside the elem-type tree, including when tree is null, type 167 nodes are
                // rejected.
                throw new PasteException(
                        Messages.StructNodeImpl_StructElemCannotBePaste);
            }

        }

        try
        {
            getRuntime().showWaitCursorWhile(new Runnable()
            {
                @Override
                public void run()
                {
                    StructNodeImpl.super.doPasteSubclass(tree, sourceNode,
                        transferAction, position, newName, outerCAction);
                }
            }, 2);
        }
        finally
        {
            // The root refresh is queued in finally so the tree view is updated even if the paste
            // throws.
            AppEditor editor = getEditor();
            if (editor != null)
            {
                Runnable r = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Refresh the root node
                        if (getRootElem() != null)
                        {
                            getRootElem().fireRefresh();
                        }
                    }
                };
                editor.addAfterSuppressGuiUpdateAction(r);
            }
        }
    }

    /**
     * For a paste that checkAllowsPaste refuses, the method returns without calling the
     * superclass. A paste into an elem-type tree makes the pasted node the new root and marks the
     * action with option 2 before the superclass runs.
     */
    @Override
    public void doAction(TreeAction action)
    {
        int actionEnum = action.getAction();
        switch (actionEnum)
        {

        case TreeAction.PASTE:
            if (!checkAllowsPaste(action))
            {
                return;
            }
            if (action.getTree() != null
                    && action.getTree().getType() == RuntimeEditor.TREE_TYPE_ELEM)
            {
                if (getRootElem() != null)
                {
                    Util.impossible("Found unexpected root elem" + getRootElem()); //$NON-NLS-1$
                }
                // The source node must be an ElemNode; setRootElem also binds it to this struct
                // and may select it.
                setRootElem((ElemNode) action.getSourceNode());
                // Dont allow an undo, as we can't undo this easily (to reset
                // the root elem to null).
                action.addOption(2);
            }
            break;
        }
        super.doAction(action);
    }

    /**
     * The superclass undo runs first; an undone paste into an elem-type tree then clears the root
     * and reopens the editor's current main node to redraw it.
     */
    @Override
    public void undoAction(TreeAction action)
    {
        super.undoAction(action);

        int actionEnum = action.getAction();
        switch (actionEnum)
        {

        case TreeAction.PASTE:
            if (action.getTree() != null
                    && action.getTree().getType() == RuntimeEditor.TREE_TYPE_ELEM)
            {
                setRootElem(null);
                getEditor().getCurrentMainNode().uiOpen();
            }
            break;
        }
    }

    /**
     * Deep-clones the elem tree, then finds the row elem in the copy by its identifying path, so
     * the clone's row elem belongs to its own tree and not to the original's.
     */
    @Override
    public Object cloneNode(int reason)
    {
        StructNodeImpl structNew = (StructNodeImpl) super.cloneNode(reason);
        if (_rootElem != null)
        {
            structNew._rootElem = (ElemNode) _rootElem.cloneTree(reason);
        }
        if (_rowElem != null)
        {
            // The lookup uses the original row elem's path; if the copied tree has no node there,
            // the clone's row elem is null.
            structNew._rowElem = (ElemNode) structNew._rootElem
                    .findChildByPath(_rowElem.getIdentifyingPath());
        }
        return structNew;
    }

    /**
     * Fixes up the elem tree first, then rebinds the default rep to this struct's own rep of the
     * same base type, and finally runs the superclass fixup with this node.
     */
    @Override
    public void postCloneFixup(BaseNode newReposNode, int level)
    {
        if (_rootElem != null)
        {
            _rootElem.postCloneFixup(this, 0);
        }

        // Reset this to the rep that this one has specified
        if (_defaultRep != null)
        {
            // Becomes null when this struct has no rep of that base type.
            _defaultRep = getRepByType(_defaultRep.getBaseTypeNode());
        }

        super.postCloneFixup(this, level);
    }

    /**
     * Reports a damaged file when a required header is missing; when the header from
     * getHeader(162) is absent it stops there, so only one problem per file is reported.
     */
    public void checkAfterImport(IFile file) throws IOException
    {
        if (getHeader(162) == null)
        {
            getRuntime().handleMessedUpFile(file, "Missing Rep header"); //$NON-NLS-1$
            return;
        }
        if (getHeader(165) == null)
        {
            getRuntime().handleMessedUpFile(file, "Missing DocRef header"); //$NON-NLS-1$
        }
    }

    /**
     * Only for a document.
     */
    @Override
    public IFolder getDefaultDocFolder(DocRefNode docRef)
    {
        // Builds a folder under "Sample Data" in the project from this resource's
        // project-root-relative path, passed through removeExtensionStatic and then stripped of
        // its first segment; for example a path a/b/c keeps b/c.
        return ResourceHelper
                .getProjectFolder(
                        getProjectNode(),
                        new Path("Sample Data").append(BaseTypeNode.removeExtensionStatic(ResourceHelper.getProjectRootRelativePath(getProjectNode(), getResource().getProjectRelativePath(), getRuntime())) //$NON-NLS-1$
                                .removeFirstSegments(1)),
                getRuntime());
    }

    @Override
    public String getStructRuntimeName()
    {
        return null;
    }

    @Override
    public StructWithMapRuntime getStructRuntime()
    {
        return null;
    }

    /**
     * Writes the version, then root elem, default rep, namespace list, creation timestamp,
     * visibility flag and row elem, then the doc folder when set, and lets the superclass write
     * its own data last.
     */
    @Override
    public void doExport(ImportExportContext context) throws IOException
    {
        final int version = CURRENT_VERSION;
        context.exportVersion(NodeTypeNumbers.STRUCT, version);
        context.exportObject(_rootElem, "rootElem"); //$NON-NLS-1$
        context.exportObject(_defaultRep, "defaultRep"); //$NON-NLS-1$

        _nsHolderDelegate.doExport(context, "namespaceList"); //$NON-NLS-1$
        context.exportPropLong(_creationTimestamp, "creationTimestamp"); //$NON-NLS-1$
        context.exportPropBoolean(_showOnlyVisibleElems,
            "showOnlyVisibleElems"); //$NON-NLS-1$
        // Uses getRowElem, so a deleted row elem is exported as null.
        context.exportObject(getRowElem(), "rowElem"); //$NON-NLS-1$

        // The doc folder is stored as a portable full workspace path and is written only when one
        // is set.
        if (_docFolder != null)
        {
            String docFolderStr = _docFolder.getFullPath().toPortableString();
            context.exportPropString(docFolderStr, "docFolder"); //$NON-NLS-1$
        }

        super.doExport(context);
    }

    /**
     * Reads the version first, because the other property reads and all of doImportObjects depend
     * on it.
     */
    @Override
    public void doImportProperties(ImportExportContext context)
            throws IOException
    {
        // The creation timestamp only exists from version 8; older files keep the value the node
        // already had.
        _version = context.importVersion(NodeTypeNumbers.STRUCT, CURRENT_VERSION);
        if (_version >= 8)
        {
            _creationTimestamp = context.importPropLong("creationTimestamp"); //$NON-NLS-1$
        }
        _showOnlyVisibleElems = context
                .importPropBoolean("showOnlyVisibleElems"); //$NON-NLS-1$
        // A stored doc folder path is resolved against the workspace root; with no property the
        // field is left unchanged.
        String docFolderStr = context.importPropString("docFolder"); //$NON-NLS-1$
        if (docFolderStr != null)
        {
            _docFolder = ResourcesPlugin.getWorkspace().getRoot()
                    .getFolder(new Path(docFolderStr));
        }
        super.doImportProperties(context);
    }

    /**
     * Reads objects according to _version and then cleans up headers that old files carry. For
     * example a version 7 file gets a default rep and namespaces, skips the row elem, reads and
     * discards docRef, gets a new doc-ref header, and has its Documents header removed.
     */
    @Override
    public void doImportObjects(ImportExportContext context) throws IOException
    {
        _rootElem = (ElemNode) context.importObject("rootElem"); //$NON-NLS-1$
        if (_version >= 2)
        {
            _defaultRep = (RepNode) context.importObject("defaultRep"); //$NON-NLS-1$
        }
        // Files before version 11 hold a docRef object that is read so the object stream moves
        // past it, and then not kept.
        if (_version < 11)
        {
            context.importObject("docRef"); //$NON-NLS-1$
        }
        if (_version >= 6)
        {
            _nsHolderDelegate.doImport(context, "namespaceList"); //$NON-NLS-1$
        }
        if (_version >= 9)
        {
            _rowElem = (ElemNode) context.importObject("rowElem"); //$NON-NLS-1$
        }
        // Files before version 10 have no doc-ref header, so one is created from its type and
        // added here.
        if (_version < 10)
        {
            BaseNode docRefHeader = context.getRuntime().getType(
                NodeTypeNumbers.DOCREF_HEADER).createBaseNode();
            add(docRefHeader);
        }

        // Header cleanup below runs after the superclass import, so the children it looks for are
        // already in place.
        super.doImportObjects(context);

        // Versions 0 to 6 may carry an "Inherits From" child, which is removed.
        if (_version < 7)
        {
            // Remove extraneous headers
            BaseNode oldStructHeader = findChildByName("Inherits From"); //$NON-NLS-1$
            if (oldStructHeader != null)
            {
                oldStructHeader.removeFromParent();
            }
        }
        // Versions up to 11 drop any "Documents" child and one doc ref of doc type 3 from the
        // header found with getHeader(165).
        if (_version <= 11)
        {
            // Remove extraneous headers
            BaseNode oldStructHeader = findChildByName("Documents"); //$NON-NLS-1$
            if (oldStructHeader != null)
            {
                oldStructHeader.removeFromParent();
            }

            // Remove any internal documents
            BaseNode docHeader = getHeader(165);
            if (docHeader != null)
            {
                int len = docHeader.getChildCount();
                for (int i = 0; i < len; i++)
                {
                    DocRefNode docRef = (DocRefNode) docHeader.getChildAt(i);
                    if (docRef.getDocType() == 3)
                    {
                        docRef.removeFromParent();
                        // The loop stops after the first removal, so at most one such doc ref is
                        // removed per import.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Finishes import by checking namespaces and parsing expression trees into a fresh results
     * object, then copies those results into the import context's status before the superclass
     * finishes.
     */
    @Override
    public void doImportEnd(ImportExportContext context) throws IOException
    {
        ExecutionStatusInternal results = new ExecutionStatusImpl(getRuntime());

        // Most namespace data will get setup as a result of parsing the
        // Expr trees below. However we do this to be complete.
        validateNamespaces(results);
        // Parsing runs after validateNamespaces so namespace errors from the existing data are
        // recorded before parsing.
        parseExprTreesAfterImport(results, null, 0);
        results.extractToMultiStatus(context.getState().getStatus());

        super.doImportEnd(context);
    }
}
