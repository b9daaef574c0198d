package com.valtano.transform.doc;

import com.valtano.base.AppRuntime;
import com.valtano.base.BaseNode;
import com.valtano.base.LoggerSupport;
import com.valtano.base.ResourceHelper;
import com.valtano.transform.ResourceProperties;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;

/**
 * Static helpers that find, list and create the doc files kept in a main node's doc folder, and
 * record a rep type number for each doc as a persistent property.
 */
public class DocHelper {
    private static final Log _log = LoggerSupport.makeLogger();

    // /////////////////////////////////////////////
    // Functions for looking up rep types for docs
    // /////////////////////////////////////////////

    public static void setRepTypeForDoc(IFile docNode, RepNode repNode,
            ExecutionStatusInternal ec) {
        try {
            // The type number is stored as a decimal string on the doc file, and getRepTypeForDoc
            // parses it back.
            repNode.getRuntime().getProjectProperties().setPersistentProperty(
                    docNode, ResourceProperties.REP_NODE_TYPE,
                    Integer.toString(repNode.getBaseTypeNode()
                            .getTypeNumber()));
        } catch (CoreException e) {
            // With an execution status, the failure is recorded there and not shown as a dialog.
            // Without one, it is shown to the user.
            if (ec != null) {
                ec.addItem(IStatus.ERROR, 21, e, null);
            } else {
                repNode.getRuntime().showError(e);
            }
        }

    }

    /**
     * Returns 0 when no property is set or reading it fails, so callers treat 0 as "no rep type".
     * Whitespace is removed before parsing, so " 12 " reads as 12. A non-numeric value throws
     * NumberFormatException.
     */
    public static int getRepTypeForDoc(IFile docNode,
            ExecutionStatusInternal ec, AppRuntime runtime) {
        String repTypeNum = null;
        try {
            repTypeNum = runtime.getProjectProperties().getPersistentProperty(
                    docNode, ResourceProperties.REP_NODE_TYPE);
        } catch (CoreException e) {
            if (ec != null) {
                ec.addItem(IStatus.ERROR, 21, e, null);
            } else {
                runtime.showError(e);
            }
            return 0;
        }

        if (repTypeNum != null) {
            return Integer.parseInt(StringUtils.deleteWhitespace(repTypeNum));
        }
        return 0;
    }

    public static RepNode getRepForDoc(DocRefNode docRefNode) {
        IFile docNode = docRefNode.getDocFile();
        if (docNode == null) {
            return null;
        }
        int repType = getRepTypeForDoc(docNode, null, docRefNode.getRuntime());
        if (repType == 0) {
            // No rep type recorded for this doc
            return null;
        }

        return docRefNode.getStructNode().getRepByType(repType);
    }

    ////
    // Functions for dealing with doc files in general
    ////

    public static String getAsString(IFile doc) throws IOException,
            CoreException {
        return Util.getStringFromInputStream(doc.getContents(), doc
                .getCharset());
    }

    /**
     * Returns the absolute path of the docs for a particular main node. If
     * fileName is not null, it is appended to the doc folder path. The
     * docRef is used to look up the doc folder. Returns null if the main node
     * is not found.
     **/
    public static IPath calcDocPath(AppRuntime runtime, IFile mainNode,
            DocRefNode docRef, String fileName) {
        // findMainNode must return a DocRefHolder, or the cast throws ClassCastException.
        DocRefHolder docRefHolder = (DocRefHolder) runtime
                .findMainNode(mainNode);
        if (docRefHolder == null) {
            return null;
        }
        IFolder folder = docRefHolder.getDocFolder(docRef);
        // When no folder is configured for this docRef, the holder's default doc folder is used.
        // The result is assumed to be non-null.
        if (folder == null) {
            folder = docRefHolder.getDefaultDocFolder(docRef);
        }

        IPath path = folder.getFullPath();
        if (fileName != null) {
            path = path.append(fileName);
        }
        return path.makeAbsolute();
    }

    /**
     * Returns the path of the doc folder, without a file name
     */
    public static IPath calcDocBasePath(AppRuntime runtime, IFile mainNode,
            DocRefNode docRef) {
        return calcDocPath(runtime, mainNode, docRef, null);
    }

    public static IFile getDefaultDoc(StructNode mainNode) {
        // The first listed member is the default doc. With an empty folder the result is null.
        IResource[] members = getDocList((DocRefNode) null, mainNode);
        if (members.length > 0) {
            return (IFile) members[0];
        }
        return null;
    }

    public static IFile getDefaultDoc(BaseNode mainNode, DocRefNode docRef) {
        IResource[] members = getDocList(docRef, mainNode);
        if (members.length > 0) {
            return (IFile) members[0];
        }
        return null;
    }

    /**
     * Return all the docs associated with a particular structure definition.
     */
    public static IResource[] getDocList(BaseNode mainNode) {
        return getDocList(null, mainNode);
    }

    /**
     * A node with no resource has no doc folder, so an empty array is returned.
     */
    public static IResource[] getDocList(DocRefNode docRef, BaseNode mainNode) {
        if (mainNode.getResource() == null) {
            return new IResource[0];
        }
        IResource[] docList = getDocList(mainNode.getRuntime(), mainNode
                .getResource(), docRef);
        // If the docRef's own file is not in the doc folder, put it first
        // in the list.
        if (docRef != null) {
            IResource doc = docRef.getDocFile();
            if (doc != null && doc.isAccessible()) {
                boolean found = false;
                // Linear search by equals. The docRef's file is prepended only when it is not
                // already listed, so it never appears twice. For example, [a, b] plus c gives [c,
                // a, b].
                for (int i = 0; i < docList.length; i++) {
                    if (doc.equals(docList[i])) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    IResource[] newDocList = new IResource[docList.length + 1];
                    System.arraycopy(docList, 0, newDocList, 1, docList.length);
                    newDocList[0] = doc;
                    docList = newDocList;
                }

                return docList;
            }
        }
        return docList;
    }

    /**
     * Returns only the files directly in the doc folder. Subfolders are skipped. If the folder is
     * missing, inaccessible or unreadable, an empty array is returned.
     */
    public static IResource[] getDocList(AppRuntime runtime, IFile mainResource,
            DocRefNode docRef) {
        IPath path = calcDocBasePath(runtime, mainResource, docRef);

        // A null path from calcDocBasePath, which happens when the main node is not found, gives
        // an empty array.
        if (path == null) {
            return new IFile[0];
        }
        IFolder doc = runtime.getWorkspaceRoot().getFolder(path);
        if (doc != null && doc.isAccessible()) {
            try {
                // Filter out folders
                List<IResource> output = new ArrayList<IResource>();
                IResource[] members = doc.members();
                for (int i = 0; i < members.length; i++) {
                    if (members[i] instanceof IFile) {
                        output.add(members[i]);
                    }
                }
                return output.toArray(new IResource[0]);
            } catch (CoreException e) {
                runtime.showError(e);
            }
        }

        return new IFile[0];
    }

    /**
     * Get just a document file from a StructNode
     */
    public static IFile getDocFile(StructNode stuctNode, String name) {
        AppRuntime runtime = stuctNode.getRuntime();
        IContainer root = runtime.getWorkspaceRoot();
        IPath path = DocHelper.calcDocPath(runtime, stuctNode.getResource(),
                null, name);
        if (path == null) {
            return null;
        }
        return root.getFile(path);
    }

    public static IFile getDocFile(BaseNode mainNode, DocRefNode docRef,
            String name) {
        AppRuntime runtime = mainNode.getRuntime();
        IContainer root = runtime.getWorkspaceRoot();
        IPath path = DocHelper.calcDocPath(runtime, mainNode.getResource(),
                docRef, name);
        if (path == null) {
            return null;
        }
        return root.getFile(path);
    }

    /**
     * Tries name, then name1, name2 and so on, and returns the first file that does not exist. The
     * file is not created. For example, with "doc" and "doc1" taken, the result is "doc2". The
     * loop relies on getDocFile never returning null.
     */
    public static IFile getProposedNewDocFile(BaseNode mainNode,
            DocRefNode docRef, String name) {
        // Append an increasing number until the file name is not taken

        String fileName = name;
        int suffix = 0;
        while (true) {
            IFile file = getDocFile(mainNode, docRef, fileName);
            if (!file.exists()) {
                return file;
            }
            fileName = name + ++suffix;
        }
    }

    /**
     * Create a new doc and associate it with a particular docref
     * 
     * @param mainNode
     *            main project node
     * @param docRef
     *            docref node this doc is associated with (may be null)
     * @param docName
     *            doc name relavent only to the main node target
     * @param contents
     *            contents of the new doc
     * @return the created doc, or null on error
     */
    public static IFile createDoc(BaseNode mainNode, DocRefNode docRef,
            String docName, String contents) {
        // The string is encoded with the platform default charset.
        return createDoc(mainNode, docRef, new ByteArrayInputStream(contents
                .getBytes()), docName);
    }

    /**
     * Create a new doc and associate it with a particular docref
     * 
     * @param mainNode
     *            main project node
     * @param docRef
     *            docref node this doc is associated with (may be null)
     * @param file
     *            file whose contents and name are used for the doc
     * @return the created doc, or null on error
     */
    public static IFile createDoc(BaseNode mainNode, DocRefNode docRef,
            File file) {
        AppRuntime runtime = mainNode.getRuntime();
        try {
            // The stream opened here is handed to createDoc and is not closed in this method.
            return createDoc(mainNode, docRef, new BufferedInputStream(
                    new FileInputStream(file)), file.getName());
        } catch (FileNotFoundException e) {
            runtime.showError(e);
            return null;
        }
    }

    public static IFile createDoc(BaseNode mainNode, DocRefNode docRef,
            InputStream is, String docName) {
        AppRuntime runtime = mainNode.getRuntime();
        IFile docNode = getDocFile(mainNode, docRef, docName);
        try {
            // Parent folders must exist before IFile.create, which fails otherwise.
            ResourceHelper.createRequiredFolders(docNode, null);

            if (is != null) {
                // With a null stream, no file is created, yet the handle is still returned.
                docNode.create(is, true, null);
            }
        } catch (CoreException e) {
            runtime.showError(e);
            return null;
        }
        if (_log.isDebugEnabled()) {
            _log.debug("createDoc: " + mainNode + " docName: " + docName
                    + " IFile: " + docNode);
        }
        return docNode;
    }

    public static boolean canCreateDoc(BaseNode mainNode, DocRefNode docRef) {
        if (mainNode.getResource() == null) {
            return false;
        }
        // Any name works here. Only the folder path and whether the project is read-only matter.
        IFile docNode = getDocFile(mainNode, docRef, "doesNotMatter"); //$NON-NLS-1$
        if (docNode == null) {
            return false;
        }
        return !ResourceHelper.isReadOnly(docNode.getProject());
    }
}
