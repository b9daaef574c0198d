/*
 * A doc reference node links a map or structure element to a sample document file in the workspace
 * and feeds that file to map execution. The file's location is stored as a path string.
 * setupIoRuntime resolves the file, picks the representation recorded for it through DocHelper,
 * and gives the I/O runtime either a filtered input stream or a raw file output stream. doExport
 * writes the type, path, element and structure under version 5. Import reads them back in two
 * passes, properties then objects, and flags older data so that getDocFullPath adds the project
 * and Sample Data prefix on first use. Changes and deletes also mark the main node modified.
 */
package com.valtano.transform.doc;

import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.IBaseTree;
import com.valtano.base.ImportExportContext;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PropertyResultListener;
import com.valtano.base.ResourceHelper;
import com.valtano.base.TreeActionCommon;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.func.functions.IoNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.IoStreamRuntimeExecutionContext;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeTestContext;
import com.valtano.transform.runtime.func.IoReadRuntime;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;

public class DocRefNodeImpl extends BaseNodeImpl implements DocRefNode {

    private static final Log _log = LoggerSupport.makeLogger();

    protected int _docType;

    protected StructNode _structNode;

    protected RuntimeElemNode _elemNode;

    /**
     * Full workspace path of the doc, including the project segment once any version 3 fixup has
     * run. It is null when no doc is attached or after a read fails.
     */
    protected String _docReposPath; // not IPaths, strings

    // Used for migrating from version 3 to 4
    protected boolean _needVersion3Fixup;

    /**
     * Format version written by doExport; imports of older data pick their keys and the path fixup
     * by their own version number.
     */
    private final static int CURRENT_VERSION = 5;

    /**
     * Set in doImportProperties and read in doImportObjects, so properties must be imported before
     * objects.
     */
    private int _version;

    public DocRefNodeImpl(BaseTypeNode type) {
        super(type);
    }

    @Override
    public BaseMainNode getMainNode() {
        // The parent of our parent is the main node
        if (getParentBaseNode() != null && !getParentBaseNode().isDeleted()) {
            return (BaseMainNode) getParentBaseNode().getParentBaseNode();
        }
        // A missing or deleted parent yields null, which is why beforeDelete and modifiedSubclass
        // check before marking the main node.
        return null;
    }

    @Override
    public String calcDocPath() {

        // Goes through getDocFullPath, so it also triggers a pending version 3 fixup.
        return "Sample Data" + getDocFullPath();
    }

    @Override
    public void doProperties(IBaseTree tree, PropertyResultListener prl,
            TreeActionComposite cAction) {
        getEditor().showPropertySheetReadOnly(this);
    }

    //
    // Functions to handle repeated logic
    //

    @Override
    public void beforeDelete(TreeActionCommon action) {
        // Mark the main node modified as well
        if (getMainNode() != null) {
            getMainNode().modified(0);
        }
        super.beforeDelete(action);
    }

    @Override
    protected void modifiedSubclass(int options) {
        super.modifiedSubclass(options);
        // Mark the main node modified as well
        if (getMainNode() != null) {
            getMainNode().modified(0);
        }
    }

    @Override
    public int getDocType() {
        return _docType;
    }

    @Override
    public void setDocType(int docType) {
        _docType = docType;
    }

    @Override
    public RuntimeElemNode getElemNode() {
        return _elemNode;
    }

    @Override
    public void setElemNode(RuntimeElemNode node) {
        _elemNode = node;
        // A null element clears the link but keeps the previous display name.
        if (node != null) {
            // Set the name of the doc node so we can display it; the name is the element's path,
            // which holds '/', so the name check is passed by
            setNameInternal(node.toString());
        }
    }

    @Override
    public void setStructNode(StructNode structNode) {
        _structNode = structNode;
    }

    @Override
    public String getDocFullPath() {
        // Version 3 data stored the path relative to the project's Sample Data folder; this
        // rewrites it once into a full workspace path. Example: /in.xml in project P becomes
        // /P/Sample Data/in.xml. The flag is then cleared so the prefix is never added twice.
        // getMainNode must return a node at this point.
        if (_needVersion3Fixup && _docReposPath != null) {
            _docReposPath = "/" + getMainNode().getProjectNode().getName()
                    + "/" + "Sample Data" + _docReposPath;
            _needVersion3Fixup = false;
        }
        return _docReposPath;
    }

    @Override
    public IPath getDocFullPathAsIPath() {
        String path = getDocFullPath();
        if (path == null) {
            return null;
        }
        return new Path(path);
    }

    @Override
    public void setDocFullPath(String path) {
        // A path set explicitly is taken as already complete, so any pending fixup is dropped.
        _needVersion3Fixup = false;
        _docReposPath = path;
    }

    @Override
    public void setDocFullPath(IPath path) {
        _needVersion3Fixup = false;
        // Stores the portable form with forward slashes, which getDocFullPathAsIPath parses back
        // with new Path.
        _docReposPath = path == null ? null : path.toPortableString();
    }

    @Override
    public StructNode getStructNode() {
        if (_structNode != null) {
            return _structNode;
        }

        // With no structure set explicitly, it is derived from the element node.
        return IoNode.getStructForExprHolder(_elemNode);
    }

    @Override
    public IFile getDocFile() {
        IPath path = getDocFullPathAsIPath();
        if (path == null) {
            return null;
        }

        // Resolved against the workspace root, so the stored path must begin with the project; the
        // returned handle may not exist.
        return getRuntime().getWorkspaceRoot().getFile(path);
    }

    @Override
    public IFile getResource() {
        return getDocFile();
    }

    @Override
    public InputStream getInputStream(boolean reportError) {
        IFile doc = getDocFile();
        InputStream is = null;
        try {
            // Sync the workspace with the file system for this doc
            doc.refreshLocal(IResource.DEPTH_ZERO, null);
            // An inaccessible file leaves the stream null, which below clears the stored path.
            if (doc.isAccessible()) {
                is = doc.getContents();

                // Get a filtered stream for this doc (if any)
                RepNode repNode = getRepNode(null);
                if (repNode == null) {
                    // Default rep
                    DocRefHolder docHolder = (DocRefHolder) getMainNode();
                    if (docHolder != null) {
                        repNode = docHolder.getDefaultRep(this);
                    }
                }
                if (repNode != null) {
                    // The rep may wrap the raw contents in a filter for its encoding; a null
                    // result keeps the raw stream.
                    InputStream localIs = repNode.getDocFilterInputStream(this,
                            is, repNode.getEncoding());
                    if (localIs != null) {
                        is = localIs;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a null doc file, lands here; it is shown to the user only
            // when reportError is set.
            if (reportError) {
                getRuntime()
                        .showError(
                                Messages.DocRefNodeImpl_ErrorAccessing
                                        + getDocFullPath(), e);
            }
            is = null;
        }
        if (is == null) {
            // A doc that cannot be read is detached: later getDocFile calls return null and
            // getDocFullPath returns null.
            setDocFullPath((String) null);
        }
        return is;
    }

    /**
     * Get output stream for a doc node
     */
    protected OutputStream getOutputStream() {
        IFile doc = getDocFile();
        IPath path = doc.getLocation();

        // getLocation is null when the file has no local file system location, so there is nothing
        // java.io can write to.
        if (path == null) {
            getRuntime()
                    .showError(
                            NLS
                                    .bind(
                                            Messages.DocRefNodeImpl_ProblemSavingFile,
                                            doc, doc.getLocationURI()));
            return null;
        }
        File docFile = path.toFile();
        try {
            // Create the directory of the file so that we can write it
            ResourceHelper.createRequiredFolders(doc, null);
            // Writing through java.io bypasses the workspace, which is why getInputStream
            // refreshes the file before reading it.
            return new BufferedOutputStream(new FileOutputStream(docFile));
        } catch (FileNotFoundException e) {
            getRuntime().showError(
                    Messages.DocRefNodeImpl_ErrorAttemptingToSave + docFile, e);
        } catch (CoreException e) {
            getRuntime().showError(
                    Messages.DocRefNodeImpl_ErrorAttemptingToCreateFolders
                            + docFile, e);
        }
        // Null tells the caller no stream could be opened; setupIoRuntime passes it on unchanged.
        return null;
    }

    protected RepNode getRepNode(ExecutionStatusInternal results) {

        int repTypeNum = DocHelper.getRepTypeForDoc(getDocFile(), results,
                getRuntime());
        // getRepTypeForDoc returns 0 when no type is recorded or the lookup fails. Since 0 passes
        // this test, getRepByType is then asked for type 0; only a negative recorded number skips
        // the lookup.
        if (repTypeNum >= 0) {
            return getStructNode().getRepByType(repTypeNum);
        }
        return null;
    }

    @Override
    public void setupIoRuntime(MapExecutionContextInternal ec,
            RuntimeElemNode elemNode, IoRuntime ioRuntime) {
        String docFullPath = getDocFullPath();
        // With no doc attached, the runtime gets no stream and no system id.
        if (docFullPath == null) {
            return;
        }
        IFile docFile = getDocFile();
        if (docFile.isAccessible()) {
            RepNode repNode = getRepNode(ec.getExecutionStatusInternal());
            if (repNode != null) {
                if (!ioRuntime.setAndValidateRepRuntime(ec, elemNode, repNode
                        .getRepRuntime())) {
                    // A rep runtime that fails validation stops setup before any system id or
                    // stream is set.
                    return;
                }
            }
        } else if (ioRuntime instanceof IoReadRuntime) {
            // The error is not shown during automatic test runs
            RuntimeTestContext tc = ec.getTestContext();
            if ((tc == null) || !tc.isAutomatic()) {
                getRuntime().showError(
                        Messages.DocRefNodeImpl_ErrorAccessing
                                + docFile.getFullPath().toString());
            }
            return;
        }

        // The file system location of the doc is used as the system id
        String systemId = null;

        systemId = docFile.getLocationURI().toString();

        ioRuntime.setTestDocumentSystemId(systemId);

        // The execution context for this runtime is cast to the stream kind, where the input or
        // output stream is placed.
        IoStreamRuntimeExecutionContext ioEc = (IoStreamRuntimeExecutionContext) ec
                .getIoRuntimeExecutionContext(ioRuntime);
        if (ioRuntime instanceof IoReadRuntime) {
            // Passes true so a read failure is shown; such a failure also clears the doc path and
            // sets a null stream.
            ioEc.setInputStream(getInputStream(true));
        } else {
            ioEc.setOutputStream(getOutputStream());
        }
    }

    @Override
    public void postCloneFixup(BaseNode mainNode, int level) {

        // Look up the element node by name in the new main node
        if (_elemNode != null) {

            if (mainNode instanceof MapNode) {
                MapNode mapNode = (MapNode) mainNode;
                // The cloned element reference still points into the old main node, so it is
                // looked up again by its path string in the new one. Any main node that is not a
                // MapNode is taken to be a StructNode.
                _elemNode = mapNode.findMapElem(_elemNode.toString());
            } else {
                StructNode structNode = (StructNode) mainNode;
                _elemNode = structNode.findElem(_elemNode.toString());
            }
        }

        super.postCloneFixup(mainNode, level);
    }

    @Override
    public String treeDisplayString() {
        return toString();
    }

    @Override
    public String getDocTypeString() {
        // Type 1 is input and 2 is output. Any other value, including the default 0, gives the
        // unknown marker with the number.
        switch (_docType) {
        case 1: {
            return Messages.DocRefNodeImpl_Input;
        }
        case 2: {
            return Messages.DocRefNodeImpl_Output;
        }
        default: {
            return "??? Unknown: " + _docType; //$NON-NLS-1$
        }
        }
    }

    @Override
    public String toString() {
        String str = getDocTypeString();
        if (_elemNode != null) {
            str = _elemNode.toString() + " (" + str + ")";
        }

        // Reads the field directly, so it neither triggers nor reflects a pending version 3 fixup.
        // Example: element a/b of type 1 shows as a/b, the input label in parentheses, then " doc:
        // " and the stored path.
        if (_docReposPath != null) {
            str += " doc: " + _docReposPath;
        }
        if (_log.isDebugEnabled()) {
            // In debug logging a hex identity value is appended to tell instances apart.
            return str + " id: 0x" + Integer.toHexString(Util.id(this));
        } else {
            return str;
        }
    }

    @Override
    public void doExport(ImportExportContext context) throws IOException {
        // The keys and types written here must match what doImportProperties and doImportObjects
        // read for version 5.
        context.exportVersion(NodeTypeNumbers.DOCREF, CURRENT_VERSION);

        context.exportPropInt(_docType, "docType"); //$NON-NLS-1$
        context.exportPropString(_docReposPath, "docReposPath"); //$NON-NLS-1$

        context.exportObject(_elemNode, "elemNode"); //$NON-NLS-1$
        context.exportObject(_structNode, "structNode"); //$NON-NLS-1$

        super.doExport(context);
    }

    @Override
    public void doImportProperties(ImportExportContext context)
            throws IOException {
        _version = context.importVersion(NodeTypeNumbers.DOCREF, CURRENT_VERSION);

        // Version 0 data carries no properties here, leaving the type at 0 and the path null.
        if (_version >= 1) {
            _docType = context.importPropInt("docType"); //$NON-NLS-1$
            _docReposPath = context.importPropString("docReposPath"); //$NON-NLS-1$
        }

        super.doImportProperties(context);
    }

    @Override
    public void doImportObjects(ImportExportContext context) throws IOException {
        // Each format stored the element under a different key: mapElemNode before version 3,
        // exprHolderNode for 3 and 4, and elemNode from 5.
        if (_version < 3) {
            _elemNode = (MapElemNode) context.importObject("mapElemNode");//$NON-NLS-1$
        } else if (_version < 5) {
            _elemNode = (RuntimeElemNode) context.importObject("exprHolderNode");//$NON-NLS-1$
        } else {
            _elemNode = (RuntimeElemNode) context.importObject("elemNode");//$NON-NLS-1$
        }

        // The structure reference exists from version 2 on; for older data getStructNode derives
        // it from the element.
        if (_version >= 2) {
            _structNode = (StructNode) context.importObject("structNode");//$NON-NLS-1$
        }

        if (_version < 4) {
            // Versions up to 3 stored a path relative to the Sample Data folder. The rewrite is
            // left to getDocFullPath, which needs the main node's project name.
            _needVersion3Fixup = true;
        }

        super.doImportObjects(context);
    }
}
