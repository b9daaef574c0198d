package com.valtano.base;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A change of a tree that can be undone. The action code tells what is done; the target node
 * (or node type) does it in its doAction(TreeAction) and reverts it in its
 * undoAction(TreeAction).
 */
public abstract class TreeAction extends AbstractOperation implements TreeActionCommon
{
    /** Inserts the new (or source) node into the target at the insert location */
    public static final int INSERT = 1;

    /** Deletes the target node */
    public static final int DELETE = 2;

    /** Creates the folder (and the folders above it that are missing) */
    public static final int CREATE_FOLDER = 3;

    /** Pastes the source node into the target at the insert location */
    public static final int PASTE = 4;

    /** Sets the property named by the property name to the new value */
    public static final int PROPERTY = 5;

    /** Creates a main node in the folder (the target is its type) */
    public static final int CREATE_MAIN_NODE = 6;

    /** Renames the target node to the new value */
    public static final int RENAME = 7;

    /** Nothing to do: the change was already made (see createDoneAction) */
    public static final int DONE = 8;

    /** Option: not recorded for undo */
    public static final int OPTION_NO_RECORD = 1;

    protected int _action;

    protected IBaseTree _tree;

    protected AppEditor _editor;

    protected Object _targetNode;

    protected Object _sourceNode;

    protected BaseNode _newNode;

    protected Object _oldValue;

    protected Object _newValue;

    protected String _propertyName;

    protected int _insertLocation = -1;

    protected int _transferAction;

    protected int _sourceTreeNumber = -1;

    protected int _options;

    protected IFolder _folder;

    protected boolean _done;

    /**
     * The folders made by a folder creation, the innermost first
     */
    protected java.util.List<IFolder> _createdFolders;

    protected TreeActionComposite _enclosingAction;

    /**
     * Set when the action was abandoned: it is then neither done nor undone
     */
    protected boolean _dead;

    public TreeAction(String label, int action, IBaseTree tree, AppEditor editor)
    {
        super(label == null ? "" : label);
        _action = action;
        _tree = tree;
        _editor = editor;
    }

    /**
     * An action for a change that was made already: doing it does nothing, undoing it deletes
     * the new node (or, for a main node, its file)
     */
    public static TreeAction createDoneAction(String label, int options)
    {
        // An empty subclass, since TreeAction is abstract.
        TreeAction action = new TreeAction(label, DONE, null, null)
        {
        };
        action._options = options;
        // Done already, so doAction does nothing and only undoAction acts.
        action._done = true;
        return action;
    }

    public void doAction()
    {
        doAction(true);
    }

    /**
     * Does the action on its target; an action that is done already is not done again
     */
    public void doAction(boolean record)
    {
        // Repeated calls do nothing once the action is done.
        if (_done || _dead)
            return;
        if (_action == CREATE_FOLDER)
        {
            createFolder();
        }
        else if (_action != DONE)
        {
            // For any other target nothing is done, yet the action still counts as done.
            if (_targetNode instanceof BaseNode)
                ((BaseNode)_targetNode).doAction(this);
            else if (_targetNode instanceof BaseTypeNode)
                ((BaseTypeNode)_targetNode).doAction(this);
        }
        _done = true;
    }

    /**
     * Undoes the action on its target
     */
    public void undoAction()
    {
        // With option bit 2 set, undo does nothing.
        if (!_done || _dead || (_options & 2) != 0)
            return;
        if (_action == CREATE_FOLDER)
        {
            deleteCreatedFolders();
        }
        else if (_action == DONE)
        {
            // A main node is deleted through its type node; another new node is deleted unless it
            // is gone already.
            if (_newNode instanceof BaseMainNode && _targetNode instanceof BaseTypeNode)
                ((BaseTypeNode)_targetNode).deleteMainNode((BaseMainNode)_newNode);
            else if (_newNode != null && !_newNode.isDeleted())
                _newNode.nodeDelete(this);
        }
        else if (_targetNode instanceof BaseNode)
        {
            ((BaseNode)_targetNode).undoAction(this);
        }
        else if (_targetNode instanceof BaseTypeNode)
        {
            ((BaseTypeNode)_targetNode).undoAction(this);
        }
        _done = false;
    }

    /**
     * Makes the folder and the missing folders above it, remembering which were made
     */
    protected void createFolder()
    {
        // Reset even without a folder, so undo never deletes folders of an earlier run.
        _createdFolders = new java.util.ArrayList<IFolder>();
        if (_folder == null)
            return;
        java.util.List<IFolder> missing = new java.util.ArrayList<IFolder>();
        org.eclipse.core.resources.IContainer look = _folder;
        // Stops at the first folder that exists or at a container that is not a folder.
        while (look instanceof IFolder && !look.exists())
        {
            // Outermost first, because a folder can be made only inside an existing one: for
            // missing b and b/c the list is b, b/c.
            missing.add(0, (IFolder)look);
            look = look.getParent();
        }
        try
        {
            for (IFolder f : missing)
            {
                // If a creation fails, the folders made before it stay listed, so undo can still
                // delete them.
                f.create(true, true, null);
                // Innermost first, so undo deletes children before their parents.
                _createdFolders.add(0, f);
            }
        }
        catch (org.eclipse.core.runtime.CoreException ex)
        {
            throw new IllegalStateException("Can not create folder " + _folder, ex);
        }
    }

    /**
     * Deletes the folders the action made, as long as they are empty
     */
    protected void deleteCreatedFolders()
    {
        if (_createdFolders == null)
            return;
        try
        {
            for (IFolder f : _createdFolders)
            {
                // A folder that got content since it was made is kept.
                if (f.exists() && f.members().length == 0)
                    f.delete(true, null);
            }
        }
        catch (org.eclipse.core.runtime.CoreException ex)
        {
            throw new IllegalStateException("Can not delete folder " + _folder, ex);
        }
        // Left set when a deletion fails, so a later undo tries again.
        _createdFolders = null;
    }

    public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
        // Not recorded: the operation history records the operation itself.
        doAction(false);
        return Status.OK_STATUS;
    }

    public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
        doAction(false);
        return Status.OK_STATUS;
    }

    public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
        try
        {
            undoAction();
        }
        catch (RuntimeException ex)
        {
            // Runtime failures of undo reach the history as ExecutionException.
            throw new ExecutionException("Undo of " + getLabel() + " failed", ex);
        }
        return Status.OK_STATUS;
    }

    public boolean isDone()
    {
        // A dead action counts as done, so a composite does not do it again; its undo does
        // nothing.
        return _done || _dead;
    }

    /**
     * Abandons the action (e.g. when the target refused it while it was being done)
     */
    public void die()
    {
        // The done flag is left as it is.
        _dead = true;
    }

    public boolean isDead()
    {
        return _dead;
    }

    /**
     * A single action holds no other actions
     */
    public void add(TreeActionCommon action)
    {
        throw new UnsupportedOperationException("Not a composite action: " + this);
    }

    public void setDone(boolean done)
    {
        _done = done;
    }

    public int getAction()
    {
        return _action;
    }

    public void setAction(int action)
    {
        _action = action;
    }

    /**
     * The name of the action code, for debugging
     */
    public String actionTypeName()
    {
        switch (_action)
        {
            case INSERT:
                return "INSERT";
            case DELETE:
                return "DELETE";
            case RENAME:
                return "RENAME";
            case PASTE:
                return "PASTE";
            case PROPERTY:
                return "PROPERTY";
            case CREATE_MAIN_NODE:
                return "CREATE_MAIN_NODE";
            case CREATE_FOLDER:
                return "CREATE_FOLDER";
            case DONE:
                return "DONE";
            default:
                // Other codes appear as the number, e.g. "0" for a composite.
                return Integer.toString(_action);
        }
    }

    public IBaseTree getTree()
    {
        return _tree;
    }

    public void setTree(IBaseTree tree)
    {
        _tree = tree;
    }

    public AppEditor getEditor()
    {
        return _editor;
    }

    public Object getTargetNode()
    {
        return _targetNode;
    }

    public void setTargetNode(Object targetNode)
    {
        _targetNode = targetNode;
    }

    public Object getSourceNode()
    {
        return _sourceNode;
    }

    public void setSourceNode(Object sourceNode)
    {
        _sourceNode = sourceNode;
    }

    public BaseNode getNewNode()
    {
        return _newNode;
    }

    public void setNewNode(BaseNode newNode)
    {
        _newNode = newNode;
    }

    public Object getOldValue()
    {
        return _oldValue;
    }

    public void setOldValue(Object oldValue)
    {
        _oldValue = oldValue;
    }

    public Object getNewValue()
    {
        return _newValue;
    }

    public void setNewValue(Object newValue)
    {
        _newValue = newValue;
    }

    public String getPropertyName()
    {
        return _propertyName;
    }

    public void setPropertyName(String propertyName)
    {
        _propertyName = propertyName;
    }

    public int getInsertLocation()
    {
        return _insertLocation;
    }

    public void setInsertLocation(int insertLocation)
    {
        _insertLocation = insertLocation;
    }

    public int getTransferAction()
    {
        return _transferAction;
    }

    public void setTransferAction(int transferAction)
    {
        _transferAction = transferAction;
    }

    public int getSourceTreeNumber()
    {
        return _sourceTreeNumber;
    }

    public void setSourceTreeNumber(int sourceTreeNumber)
    {
        _sourceTreeNumber = sourceTreeNumber;
    }

    public void addOption(int option)
    {
        _options |= option;
    }

    public int getOptions()
    {
        return _options;
    }

    public IFolder getFolder()
    {
        return _folder;
    }

    public void setFolder(IFolder folder)
    {
        _folder = folder;
    }

    public TreeActionComposite getEnclosingAction()
    {
        return _enclosingAction;
    }

    public void setEnclosingAction(TreeActionComposite enclosingAction)
    {
        _enclosingAction = enclosingAction;
    }

    public String toString()
    {
        return actionTypeName() + " " + getLabel() + " target: " + _targetNode + " source: "
            + _sourceNode;
    }
}
