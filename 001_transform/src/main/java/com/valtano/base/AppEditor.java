package com.valtano.base;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The editor (user interface) attached to a runtime. A runtime without an editor works alone;
 * with one, it shows errors, results and questions through it and tells it when objects become
 * dirty.
 */
public interface AppEditor extends DirtyListener
{
    public AppRuntime getRuntime();

    public void setRuntime(AppRuntime runtime);

    public AppEditorApi getAppEditorApi();

    public DependencyManager getDependencyManager();

    /** Adds the editor's own node types, after the runtime's. */
    public void createEditorNodeTypes();

    /**
     * This may return null. AppEditorHelper.reportProgress checks for that before using it.
     */
    public IProgressMonitor getModalProgressMonitor();

    /** The platform log the editor writes statuses to. */
    public ILog getLog();

    public void showNode(BaseNode node, int options);

    public void showNode(IResource resource, int options);

    public void showError(String message);

    /**
     * The exception may be null; the runtime passes null for messages that have no cause.
     */
    public void showError(String message, Throwable ex);

    /**
     * Returns true for yes. The runtime hands the answer on as its own.
     */
    public boolean showQuestion(String title, String question);

    public void showResultsView(BaseExecutionStatus status);

    /**
     * Returns at once; the results are shown later.
     */
    public void showResultsViewAsync(BaseExecutionStatus status);

    public void showResultsDialog(String title, BaseExecutionStatus status);

    /** GUI updates of the kind are held back until the matching end. */
    public void suppressGuiUpdateBegin(int kind);

    /**
     * Ends the holding back started by suppressGuiUpdateBegin with the same kind. Every begin
     * needs its end, or updates of that kind stay held.
     */
    public void suppressGuiUpdateEnd(int kind);

    /**
     * The runtime's isSuppressGuiUpdate asks this only when an editor is attached.
     */
    public boolean isSuppressGuiUpdate();

    /** Runs the action when GUI updates are no longer suppressed (at once if they are not). */
    public void addAfterSuppressGuiUpdateAction(Runnable action);

    /** Runs the runnable showing the wait cursor. */
    public void showWaitCursorWhile(Runnable runnable, int options);

    public void showWaitCursorWhileProgress(Runnable runnable, String taskName);

    /** Runs the runnable showing a progress display with the task name. */
    public void showWaitCursorWhileProgress(Runnable runnable, String taskName, int options);

    /** The main object open in the editor, null when none is. */
    public BaseMainNode getCurrentMainNode();

    /**
     * Shows the current main object again, as refreshMainNode does for a given one.
     */
    public void refreshCurrentMainNode();

    /** Shows the main object again after it was changed. */
    public void refreshMainNode(BaseMainNode node);

    /** Shows the documents of the main object again. */
    public void refreshMainNodeDoc(BaseMainNode node);

    /** Forgets the results of the last execution of the main object. */
    public void forgetExecStatus(BaseMainNode node);

    /** The listener told of the selection in the main object open in the editor. */
    public NodeSelectListener getCurrentMainObjectNodeSelectListener();

    /** Shows the properties of the node, after the current action. */
    public void asyncShowProperties(BaseNode node);

    public void asyncShowProperties(BaseNode node, TreeActionComposite cAction);

    /** Shows the properties of the node, not to be changed. */
    public void showPropertySheetReadOnly(BaseNode node);

    /** Pastes the clipboard onto the target node of the tree. */
    public void doPaste(IBaseTree tree, BaseNode target, int position, int transferAction,
        String newName, boolean ask);
}
