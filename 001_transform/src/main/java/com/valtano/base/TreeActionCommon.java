package com.valtano.base;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * What single tree actions and composites of them have in common: they can be done and undone
 */
public interface TreeActionCommon
{
    /**
     * Does the action and lets the editor record it for undo
     */
    public void doAction();

    /**
     * Does the action
     * 
     * @param record
     *            true to let the editor record it for undo
     */
    public void doAction(boolean record);

    /**
     * Composites undo their members through this; a failure comes as ExecutionException.
     */
    public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException;

    /**
     * Composites do only members not done and undo only members that are done.
     */
    public boolean isDone();

    public void addOption(int option);

    public int getOptions();

    public String getLabel();

    /**
     * The composite this action is part of, null if none
     */
    public TreeActionComposite getEnclosingAction();

    /**
     * Adds an action to be done with this one; only a composite can hold other actions
     */
    public void add(TreeActionCommon action);

    /**
     * Set by TreeActionComposite.add for each action added.
     */
    public void setEnclosingAction(TreeActionComposite enclosingAction);
}
