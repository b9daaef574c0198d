package com.valtano.base;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A list of tree actions done and undone as one. Doing the composite does the actions that are
 * not done yet, in order; undoing it undoes the done ones in reverse order.
 */
public class TreeActionComposite extends TreeAction
{
    protected List<TreeActionCommon> _edits = new ArrayList<TreeActionCommon>();

    protected BaseNode _parentNode;

    public TreeActionComposite(String label, AppEditor editor)
    {
        // Code 0 is none of the named actions, so doAction here never reaches a target.
        super(label, 0, null, editor);
    }

    public void add(TreeActionCommon action)
    {
        _edits.add(action);
        // The member learns its composite as it is added.
        action.setEnclosingAction(this);
    }

    public List getEdits()
    {
        return _edits;
    }

    public void setLabel(String label)
    {
        super.setLabel(label == null ? "" : label);
    }

    /**
     * The node the actions are about, e.g. to show after undo
     */
    public BaseNode getParentNode()
    {
        return _parentNode;
    }

    public void setParentNode(BaseNode parentNode)
    {
        _parentNode = parentNode;
    }

    /**
     * Does the actions that are not done yet; if one fails, the ones done by this call are
     * undone again and the failure is passed on
     */
    public void doAction(boolean record)
    {
        // Only the actions done by this call are rolled back; those done earlier stay done.
        List<TreeActionCommon> doneNow = new ArrayList<TreeActionCommon>();
        try
        {
            // The list may grow while the actions run
            for (int i = 0; i < _edits.size(); i++)
            {
                // Indexing, not an iterator, takes in actions added meanwhile without a
                // ConcurrentModificationException.
                TreeActionCommon edit = _edits.get(i);
                if (edit.isDone())
                    continue;
                edit.doAction(false);
                doneNow.add(edit);
            }
        }
        catch (RuntimeException ex)
        {
            for (int i = doneNow.size() - 1; i >= 0; i--)
            {
                try
                {
                    // Rolled back in reverse order of doing.
                    doneNow.get(i).undo(null, null);
                }
                catch (ExecutionException ex1)
                {
                    // Undo failures are attached to the original failure, which is still thrown.
                    ex.addSuppressed(ex1);
                }
            }
            throw ex;
        }
        // Not reached on failure, so the composite is not marked done.
        _done = true;
    }

    public void undoAction()
    {
        for (int i = _edits.size() - 1; i >= 0; i--)
        {
            TreeActionCommon edit = _edits.get(i);
            if (!edit.isDone())
                continue;
            try
            {
                edit.undo(null, null);
            }
            catch (ExecutionException ex)
            {
                // Actions before the failing one stay done and the composite stays marked done.
                throw new IllegalStateException(ex);
            }
        }
        _done = false;
    }

    public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
        undoAction();
        return Status.OK_STATUS;
    }

    /**
     * True if every action is done (an empty composite is done once it was done)
     */
    public boolean isDone()
    {
        // Without members only the composite's own flag counts.
        if (_edits.isEmpty())
            return _done;
        for (TreeActionCommon edit : _edits)
        {
            if (!edit.isDone())
                return false;
        }
        return true;
    }
}
