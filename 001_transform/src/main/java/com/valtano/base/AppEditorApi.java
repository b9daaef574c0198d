package com.valtano.base;

import org.eclipse.core.resources.IFolder;

/**
 * The authoring operations of an application (creating projects, folders and objects) that do
 * not need a user interface; the editor and programs without an editor both use them.
 */
public interface AppEditorApi
{
    /**
     * The runtime on which the operations create projects, folders and objects.
     */
    public AppRuntime getRuntime();

    /** The action that creates the folder, to run on the editor's undo stack. */
    public TreeAction createFolderAction(IFolder dir);
}
