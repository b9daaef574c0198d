package com.valtano.base;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.MultiStatus;

import com.valtano.license.License;
import com.valtano.license.LicenseManager;
import com.valtano.license.LicensedCode;
import com.valtano.utillog.Log;

/**
 * The application runtime: the workspace with its projects, the main objects loaded from them
 * (one per file), the node types, the product's capabilities and licence, the editor when there
 * is one, and the threads that run work in the background.
 */
public interface AppRuntime
{
    /** Receives the errors of a runtime that has no editor to show them. */
    public interface ErrorHandler
    {
        /**
         * In AppRuntimeImpl this is used only when no editor is attached; without either one, the
         * error is logged.
         */
        public void showError(String message, Throwable ex);
    }

    // ------------------------------------------------------------------ workspace, projects

    public IWorkspaceRoot getWorkspaceRoot();

    /** The project of the workspace with the name, null when there is none. */
    public IProject findProject(String name);

    /**
     * Null until setCurrentProject is called.
     */
    public IProject getCurrentProject();

    /**
     * Null when there is no current project.
     */
    public String getCurrentProjectName();

    /** Relative object paths are taken in the current project. */
    public void setCurrentProject(IProject project);

    /** Adds the project held in a zip archive (a project folder at its top) to the workspace. */
    public IProject addProjectArchive(File archive) throws CoreException, IOException;

    /**
     * Adds a project whose content is at the location (a file: URL of a folder or a zip URI),
     * linked into the workspace; an existing project of the name is replaced when its location
     * differs.
     */
    public IProject addProjectWithLocation(String name, String locationUrl, IProgressMonitor pm,
        int options) throws IOException;

    /** Adds the project held in a data bundle (a project folder inside the bundle). */
    public IProject addDataPlugin(String symName, String projectName, boolean forceReload)
        throws CoreException, IOException;

    public IProject getBuiltinProject();

    /** True if a bundle of the name may hold projects (data bundles). */
    public boolean isAllowedDataBundle(String name);

    /**
     * Throws IOException when the archive has neither a manifest naming a project nor a top folder
     * holding a .project file.
     */
    public String projectNameFromArchive(File archive) throws IOException;

    /**
     * The Valtano-Project header comes before Bundle-Name. The result is trimmed, and null when
     * neither header is present.
     */
    public String getProjectNameFromManifestProperties(Properties manifest);

    /**
     * For example, archive /a/b.jar and project Shop give jar:file:/a/b.jar!/Shop/. The archive
     * path is made canonical first.
     */
    public String makeZipUriFromFile(File archive, String projectName) throws IOException;

    // ------------------------------------------------------------------ main objects

    /** The main object stored in the file, loaded once and kept; null if the file holds none. */
    public BaseMainNode findMainNode(IFile file);

    /** As findMainNode(IFile); problems found while loading go to the status when given. */
    public BaseMainNode findMainNode(IFile file, MultiStatus status, int options);

    /** The main object at the path in the project (the current project when null). */
    public BaseMainNode findMainNode(IProject project, IPath path);

    /** The main object of the type at the path (relative to the type's folder) in the project. */
    public BaseMainNode findMainNode(IProject project, BaseTypeNode type, String path);

    /** The main object at the path in the project (the current project when null). */
    public BaseMainNode findMainNode(IProject project, String path);

    /** The main object at the workspace path (or relative to the current project). */
    public BaseMainNode findMainNode(String path);

    /** The main object at the full workspace path "/Project/Folder/.../Name". */
    public BaseMainNode findMainNodeFullPath(String path);

    /**
     * A path with fewer than two segments (a project alone) gives null.
     */
    public BaseMainNode findMainNodeFullPath(IPath path);

    /** Forgets a loaded main object; it is loaded again from its file when next asked for. */
    public void forgetMainNode(BaseMainNode node);

    /** Makes a main object created in memory the one of the file. */
    public void setupMainNode(IFile file, BaseMainNode node, int order);

    /** The node type of the objects a resource holds, null if none. */
    public BaseTypeNode getResourceType(IResource resource);

    public NodeTypeManager getNodeTypeManager();

    public BaseTypeNode getType(int typeNumber);

    /** The node type that a name used in files of earlier versions stands for. */
    public BaseTypeNode getOldType(String oldName);

    // ------------------------------------------------------------------ product

    public LicensedCode getCapabilities();

    /**
     * False unless the capabilities object is a Cap that grants the capability.
     */
    public boolean hasCapability(int category, int capability);

    /** Throws IllegalStateException when the product needs a licence and has no valid one. */
    public void checkLicense() throws IllegalStateException;

    /**
     * Without an editor the message is only logged and printed, and the result is false.
     */
    public boolean showLicense(LicenseManager lm, License lic, String message,
        boolean showRegister, boolean failed);

    public String getPluginId();

    /**
     * The bundle's Bundle-Version header; null when the platform is not running.
     */
    public String getVersion();

    /**
     * The thread's context class loader is tried first, then the runtime's own. A failure of the
     * second one propagates.
     */
    public Class loadClass(String className) throws ClassNotFoundException;

    // ------------------------------------------------------------------ editor

    public AppEditor getEditor();

    public void setEditor(AppEditor editor);

    public AppEditorApi getEditorApi();

    public void setEditorApi(AppEditorApi editorApi);

    public DirtyListener getDirtyListener();

    public void setDirtyListener(DirtyListener dirtyListener);

    /**
     * In AppRuntimeImpl this is a new NullProgressMonitor on each call, never null.
     */
    public IProgressMonitor getModalProgressMonitor();

    /**
     * Used only while no editor is attached.
     */
    public void setErrorHandler(ErrorHandler handler);

    public void showError(String message);

    public void showError(String message, Throwable ex);

    /**
     * The message is the exception's own message, which may be null.
     */
    public void showError(Throwable ex);

    /** True if an editor (user interface) is attached. */
    public boolean hasGui();

    /** The message is for the user of an editor; without one it is logged as an error. */
    public void assertHasGui(String message);

    /** True while the editor holds back its updates (always false without an editor). */
    public boolean isSuppressGuiUpdate();

    /** Runs the runnable, with the editor's wait cursor when there is an editor. */
    public void showWaitCursorWhile(Runnable runnable, int options);

    public void showWaitCursorWhileProgress(Runnable runnable, String taskName);

    /** Runs the runnable, with the editor's progress display when there is an editor. */
    public void showWaitCursorWhileProgress(Runnable runnable, String taskName, int options);

    /** Reports a stored file that is not as it should be. */
    public void handleMessedUpFile(IFile file, String problem);

    /** Asks a yes/no question (of the editor); without an editor the answer is yes. */
    public boolean showQuestion(String title, String question);

    // ------------------------------------------------------------------ settings

    public ProjectProperties getProjectProperties();

    /**
     * Null in AppRuntimeImpl.
     */
    public List<String> getClasspathList();

    /** True when only running (no authoring): references that only the editor needs are skipped. */
    public boolean isRuntimeOnly();

    /**
     * False in AppRuntimeImpl.
     */
    public boolean isCaching();

    public Log getInfrequentLog();

    public Log getFrequentLog();

    public TreeAction createTreeAction(String label, int actionType, IBaseTree tree);

    /** An action on no particular tree. */
    public TreeAction createTreeAction(String label, int actionType);

    public BaseExecutionStatus createExecutionStatus();

    public void assignDefaultPersistentProps(IProject project, IProgressMonitor pm)
        throws CoreException;

    // ------------------------------------------------------------------ threads, locks

    /** Runs the runnable on a thread of the runtime's pool. */
    public void executeRunnable(AppRuntimeRunnable runnable);

    /** Asks the running runnables of the source to stop. */
    public void shutdownSource(Object source, int options);

    /**
     * A value below 1 throws IllegalArgumentException. A pool that is already running is resized
     * at once.
     */
    public void setThreadCountMax(int max);

    public int getThreadCountMax();

    /** The runtime's lock (reentrant), held while main objects are loaded or changed. */
    public void lock();

    /**
     * Must pair with a lock() on the same thread. The lock is a ReentrantLock, which throws
     * IllegalMonitorStateException when the caller does not hold it.
     */
    public void unlock();

    /** True if the current thread holds the lock. */
    public boolean isLocked();

    public boolean isDisableLockCheck();

    /**
     * True from the first close() on.
     */
    public boolean isClosed();

    /**
     * Calling this again does nothing. It stops the running runnables, shuts the pool down and
     * forgets every loaded main object.
     */
    public void close();

    // ------------------------------------------------------------------ deferred save

    /** From now on modified main objects are kept in memory instead of being saved. */
    public void startDeferredSaveMode(int options);

    /** Ends deferred saving: the objects kept are given back their stored state. */
    public void endDeferredSaveMode(IProgressMonitor pm);

    /** As endDeferredSaveMode(pm); each object saved counts as the work given on the monitor. */
    public void endDeferredSaveMode(IProgressMonitor pm, int workedPerNode);

    /**
     * True while starts outnumber ends.
     */
    public boolean isDeferredSaveMode();

    /**
     * The object is also dropped from the marked set.
     */
    public void removeDeferredSaveNode(BaseMainNode node);

    /** A main object modified in deferred save mode; it is saved when the mode ends. */
    public void addDeferredSaveNode(BaseMainNode node);

    public boolean isDeferredSaveNode(BaseMainNode node);

    /** Marks the objects kept so far, to keep them when the others are discarded. */
    public void markDeferredSaveObjects();

    /**
     * Objects discarded here are loaded again from their unchanged files when next asked for.
     */
    public void discardAllButMarkedDeferredSaveObjects();
}
