package com.valtano.base;

import org.eclipse.core.resources.IFile;

/**
 * The top node of a tree that is stored in a file of its own (a structure, a map, a function,
 * a database, ...)
 */
public interface BaseMainNode extends BaseNode
{
    /**
     * The file the tree is stored in; in BaseNodeImpl it is null while the node has no repository
     * delegate.
     */
    public IFile getResource();

    public ReposDelegate getReposDelegate();

    public void setReposDelegate(ReposDelegate reposDelegate);

    /**
     * The name the user knows the node by: its name without the file extension
     */
    public String getUserName();

    /**
     * Changes each time the tree is modified
     */
    public int getIncarnation();

    /**
     * The runtime's dirty listener is told too. Marking dirty is ignored while dirty marking is
     * suppressed; marking saved never is.
     */
    public void setDirty(boolean dirty);

    public boolean isDirty();

    /**
     * True if there are no changes that are not saved
     */
    public boolean isSaved();

    /**
     * True while the node is being read from its file
     */
    public boolean isImporting();

    /**
     * Option bit 1 writes even a node that is not dirty.
     */
    public void doSave(int options);

    public void uiSave();

    public void uiOpen();

    public void setProjectNode(org.eclipse.core.resources.IProject project);

    /**
     * For a reference into another project, this gives the main node at the same project-relative
     * path here, or the reference itself if there is none.
     */
    public BaseMainNode fixReferenceForThisProject(BaseMainNode referenced);

    public void modifiedAndConditionalSave();

    /**
     * The help context id of the editor of this node, null for none
     */
    public String getHelpId();
}
