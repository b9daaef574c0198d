package com.valtano.base;

import com.valtano.utillog.Log;

import java.beans.PropertyDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayInputStream;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * Base of every node of the tree model.
 * <p>
 * A node has a type, a name, an optional description, a parent and an ordered list of children.
 * The topmost node of a tree stored in one file is the main node ({@link BaseMainNode}); every
 * other node finds its main node through its parents. Changing a node (see
 * {@link #modified(int)}) marks its main node dirty, unless dirty marking is suppressed with
 * {@link #startIgnoreSetDirty()}.
 * <p>
 * Subclasses take part in the tree operations through hooks that do nothing here:
 * {@link #created(TreeActionCommon)}, {@link #beforeDelete(TreeActionCommon)},
 * {@link #afterDelete(BaseNode, TreeActionCommon)}, {@link #modifiedSubclass(int)},
 * {@link #doPasteSubclass(IBaseTree, BaseNodeImpl, int, int, String, TreeActionComposite)},
 * {@link #postCloneFixup(BaseNode, int)}, and the import/export methods.
 */
public abstract class BaseNodeImpl implements BaseNode, Cloneable
{
    private static final Log _log = LoggerSupport.makeLogger();

    /**
     * Transfer action bit: the source node is moved, i.e. it is removed from where it was once
     * its copy is in place
     */
    public static final int TRANSFER_MOVE = 2;

    /**
     * Reason given to {@link #cloneNode(int)} / {@link #cloneTree(int)} for a copy made by a
     * paste
     */
    public static final int CLONE_PASTE = 1;

    /**
     * Options of {@link #nodeInsert(BaseNode, IBaseTree, int, int)}: the parent is not marked
     * modified
     */
    public static final int INSERT_NO_MODIFY = 1;

    /**
     * Options of {@link #nodeInsert(BaseNode, IBaseTree, int, int)}: the created hook is not
     * called
     */
    public static final int INSERT_NO_CREATED = 2;

    /**
     * Options of {@link #nodeInsert(BaseNode, IBaseTree, int, int)}: the listener is not told
     * (e.g. while the display is refreshed as a whole afterwards)
     */
    public static final int INSERT_NO_FIRE = 4;

    /**
     * Set in tests: each modification is written to standard out
     */
    public static boolean _testLogModified;

    /**
     * Action option: the action can not be undone
     */
    public static final int OPTION_NO_UNDO = 2;

    /**
     * Composite option: the parent of the nodes is being deleted too
     */
    public static final int OPTION_PARENT_DELETED = 4;

    /**
     * An iterator over nothing
     */
    public static final Iterator EMPTY_ITERATOR = Collections.emptyList().iterator();

    // Version written to and expected in import/export
    private static final int CURRENT_VERSION = 1;

    /**
     * Thrown by a delete hook to stop a delete; the tree is left as it was
     */
    public static class DeleteAbortException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public DeleteAbortException(String message)
        {
            super(message);
        }
    }

    protected BaseTypeNode _type;

    protected BaseNode _parent;

    protected List<BaseNode> _children;

    protected String _name;

    protected String _description;

    protected boolean _deleted;

    protected IBaseTree _tree;

    protected IDeltaListener _listener;

    protected boolean _ignoreSetDirty;

    /**
     * Only kept on main nodes: modified and not yet saved
     */
    protected boolean _dirty;

    /**
     * Only kept on main nodes: bumped each time something in the tree is modified
     */
    protected int _incarnation;

    protected UserPropertyDescriptor[] _userPropDescs;

    protected Map<String, String> _userProps;

    /**
     * Only kept on main nodes: where the node is stored
     */
    protected ReposDelegate _reposDelegate;

    /**
     * The project of a main node that has no file (yet)
     */
    protected IProject _projectNode;

    /**
     * False if the children are not to be written by {@link #doExport(ImportExportContext)}
     * (e.g. when they are made again from elsewhere when the node is read)
     */
    protected boolean _childrenExported = true;

    /**
     * Set while the node is being read (from the start of its import to its end step)
     */
    protected boolean _importing;

    /**
     * The version read by the last import of this node
     */
    protected int _baseVersion;

    public BaseNodeImpl()
    {
        this(null);
    }

    /**
     * The node starts with the initial name of its type and the default state that
     * {@link #initNodeState()} sets
     */
    public BaseNodeImpl(BaseTypeNode type)
    {
        _type = type;
        if (type != null && type.getInitialNodeName() != null)
        {
            _name = type.getInitialNodeName();
        }
        initNodeState();
    }

    // ////////////////////////////////////////////
    // Type, name, identity
    // ////////////////////////////////////////////

    public BaseTypeNode getBaseTypeNode()
    {
        return _type;
    }

    public void setBaseTypeNode(BaseTypeNode type)
    {
        _type = type;
    }

    public BaseTypeNode getBaseTypeNode(ImportExportContext context)
    {
        return _type;
    }

    public int getTypeNumber()
    {
        if (_type == null)
            return 0;
        return _type.getTypeNumber();
    }

    public BaseTypeNode findType(int type)
    {
        AppRuntime runtime = getRuntime();
        if (runtime == null)
            return null;
        return runtime.getType(type);
    }

    public AppRuntime getRuntime()
    {
        if (_type != null && _type.getRuntime() != null)
            return _type.getRuntime();
        if (_parent != null)
            return _parent.getRuntime();
        return null;
    }

    public AppEditor getEditor()
    {
        AppRuntime runtime = getRuntime();
        if (runtime == null)
            return null;
        return runtime.getEditor();
    }

    public AppEditorApi getAppEditorApi()
    {
        AppEditor editor = getEditor();
        if (editor == null)
            return null;
        return editor.getAppEditorApi();
    }

    public String getName()
    {
        return _name;
    }

    /**
     * Sets the name after checking it; an invalid name throws {@link InvalidNameException} and
     * leaves the node unchanged. Setting the name a node already has does nothing.
     */
    public void setName(String name)
    {
        if (name == null ? _name == null : name.equals(_name))
            return;
        checkForEmptyName(name);
        checkName(name);
        _name = name;
        modified(0);
    }

    /**
     * Sets the name without any check and without marking the node modified
     */
    public void setNameInternal(String name)
    {
        _name = name;
    }

    /**
     * Refuses a null or blank name
     */
    protected void checkForEmptyName(String newName) throws InvalidNameException
    {
        if (newName == null || newName.trim().length() == 0)
        {
            throw new InvalidNameException("A name must be specified for: " + this,
                InvalidNameException.EMPTY);
        }
    }

    /**
     * Checks a new name: it may not hold the path separator, and if the type wants unique
     * children, no sibling may have it already
     */
    protected void checkName(String newName) throws InvalidNameException
    {
        if (newName.indexOf(PathUtils.SEPARATOR_CHAR) >= 0)
        {
            throw new InvalidNameException("The name may not contain '" + SEPARATOR + "': "
                + newName, InvalidNameException.ILLEGAL_CHARACTER);
        }
        if (_parent != null && _parent.getBaseTypeNode() != null
            && _parent.getBaseTypeNode().isChildrenMustBeUnique())
        {
            BaseNode other = _parent.findChildByName(newName);
            if (other != null && other != this)
            {
                throw new InvalidNameException("The name is already used: " + newName,
                    InvalidNameException.DUPLICATE);
            }
        }
    }

    public String getLocalName()
    {
        return getName();
    }

    public String getDescription()
    {
        return _description;
    }

    public void setDescription(String description)
    {
        _description = description;
        modified(0);
    }

    /**
     * True if this node or any node below it has a description
     */
    public boolean hasDescriptions()
    {
        if (_description != null && _description.length() > 0)
            return true;
        int len = getChildCount();
        for (int i = 0; i < len; i++)
        {
            if (getChildAt(i).hasDescriptions())
                return true;
        }
        return false;
    }

    public boolean isVisible()
    {
        if (_type == null)
            return true;
        return !_type.isInvisible();
    }

    public boolean isDeleted()
    {
        return _deleted;
    }

    public void setDeleted(boolean deleted)
    {
        _deleted = deleted;
    }

    /**
     * The names from the top node of the tree down to this one, each preceded by the separator,
     * e.g. "/root/a/b". The main node itself is not part of the path of the nodes below it.
     */
    public String getIdentifyingPath()
    {
        if (this instanceof BaseMainNode && getResource() != null)
            return getResource().getProjectRelativePath().toPortableString();
        return getPathToRoot(PathUtils.SEPARATOR_CHAR);
    }

    /**
     * The path of the main node's file, then "|", then the identifying path of this node
     */
    public String getFullIdentifyingPath()
    {
        BaseMainNode main = getMainNode();
        String mainPath = null;
        if (main != null && main.getResource() != null)
            mainPath = main.getResource().getFullPath().toPortableString();
        else if (main != null)
            mainPath = main.getName();
        if (main == this)
            return mainPath;
        return mainPath + "|" + getIdentifyingPath();
    }

    public String getPathToRoot()
    {
        return getPathToRoot(PathUtils.SEPARATOR_CHAR);
    }

    public String getPathToRoot(char separator)
    {
        StringBuilder sb = new StringBuilder();
        BaseNode node = this;
        List<String> names = new ArrayList<String>();
        while (node != null && !(node instanceof BaseMainNode && node != this))
        {
            names.add(node.getName());
            node = node.getParentBaseNode();
        }
        for (int i = names.size() - 1; i >= 0; i--)
        {
            sb.append(separator);
            sb.append(names.get(i));
        }
        return sb.toString();
    }

    /**
     * Like {@link #getPathToRoot()}, but nodes that are not visible are left out
     */
    public String getVisiblePath()
    {
        StringBuilder sb = new StringBuilder();
        TreePath tp = getTreePathToRoot();
        for (int i = 0; i < tp.getPathCount(); i++)
        {
            BaseNode node = tp.getPathComponent(i);
            if (!node.isVisible())
                continue;
            sb.append(SEPARATOR);
            sb.append(node.getLocalName());
        }
        return sb.toString();
    }

    public String treeDisplayString()
    {
        return toString();
    }

    /**
     * How the node is named in lists (e.g. of results): the path of its main node, then its
     * own path
     */
    public String listDisplayString()
    {
        BaseMainNode main = getMainNode();
        if (main == this || main == null)
            return getIdentifyingPath();
        return main.listDisplayString() + " " + getIdentifyingPath();
    }

    public String toString()
    {
        if (_name != null)
            return _name;
        if (_type != null)
            return _type.getName();
        return super.toString();
    }

    /**
     * A multi-line picture of the tree from this node down, for debugging
     */
    public String dumpToTree()
    {
        StringBuilder sb = new StringBuilder();
        dumpToTree(sb, 0);
        return sb.toString();
    }

    protected void dumpToTree(StringBuilder sb, int level)
    {
        for (int i = 0; i < level; i++)
            sb.append("  ");
        sb.append(treeDisplayString());
        sb.append(" (").append(getClass().getSimpleName()).append(")\n");
        int len = getChildCount();
        for (int i = 0; i < len; i++)
        {
            BaseNode child = getChildAt(i);
            if (child instanceof BaseNodeImpl)
                ((BaseNodeImpl)child).dumpToTree(sb, level + 1);
        }
    }

    // ////////////////////////////////////////////
    // Tree structure
    // ////////////////////////////////////////////

    public BaseNode getParentBaseNode()
    {
        return _parent;
    }

    public void setParentBaseNode(BaseNode parent)
    {
        _parent = parent;
    }

    /**
     * The nearest main node going up from this node (this node if it is one)
     */
    public BaseMainNode getMainNode()
    {
        if (this instanceof BaseMainNode)
            return (BaseMainNode)this;
        if (_parent != null)
            return _parent.getMainNode();
        return null;
    }

    public IProject getProjectNode()
    {
        IFile resource = getResource();
        if (resource != null)
            return resource.getProject();
        BaseMainNode main = getMainNode();
        if (main == this || main == null)
            return _projectNode;
        return main.getProjectNode();
    }

    /**
     * Sets the project of a main node that is not stored in a file of it
     */
    public void setProjectNode(IProject project)
    {
        _projectNode = project;
    }

    /**
     * The main node at the same path as the referenced one, but in this node's project (the
     * referenced one if it is in the same project, or if there is no such node here)
     */
    public BaseMainNode fixReferenceForThisProject(BaseMainNode referenced)
    {
        if (referenced == null || referenced.getResource() == null)
            return referenced;
        IProject project = getProjectNode();
        IFile refFile = referenced.getResource();
        if (project == null || project.equals(refFile.getProject()) || getRuntime() == null)
            return referenced;
        BaseMainNode here = getRuntime().findMainNode(project, refFile.getProjectRelativePath());
        return here != null ? here : referenced;
    }

    /**
     * The dependency manager of the editor, null without an editor
     */
    public DependencyManager getDependencyManager()
    {
        AppEditor editor = getEditor();
        return editor == null ? null : editor.getDependencyManager();
    }

    /**
     * The class of the form the editor shows for this node; null for the default form
     */
    public Class getFormClass()
    {
        return null;
    }

    public ReposDelegate getReposDelegate()
    {
        BaseMainNode main = getMainNode();
        if (main == null)
            return null;
        if (main == this)
            return _reposDelegate;
        return main.getReposDelegate();
    }

    public void setReposDelegate(ReposDelegate reposDelegate)
    {
        _reposDelegate = reposDelegate;
    }

    /**
     * The name without the file extension
     */
    public String getUserName()
    {
        return BaseTypeNode.removeExtensionStatic(getName());
    }

    /**
     * The help context id for the node, the one of its type
     */
    public String getHelpId()
    {
        return _type == null ? null : _type.getHelpId();
    }

    public boolean isReposNode()
    {
        return this instanceof BaseMainNode;
    }

    /**
     * The file the node is stored in, which is the file of its main node
     */
    public IFile getResource()
    {
        BaseMainNode main = getMainNode();
        if (main == null)
            return null;
        if (main == this)
            return _reposDelegate == null ? null : _reposDelegate.getResource();
        return main.getResource();
    }

    /**
     * The topmost node of the tree below the main node
     */
    public BaseNode getRoot()
    {
        BaseNode node = this;
        while (node.getParentBaseNode() != null
            && !(node.getParentBaseNode() instanceof BaseMainNode))
        {
            node = node.getParentBaseNode();
        }
        return node;
    }

    public boolean isRoot()
    {
        return getRoot() == this;
    }

    /**
     * The number of nodes above this one up to the root; 0 for the root
     */
    public int getLevel()
    {
        int level = 0;
        BaseNode node = this;
        BaseNode root = getRoot();
        while (node != root && node != null)
        {
            level++;
            node = node.getParentBaseNode();
        }
        return level;
    }

    /**
     * The number of levels of the subtree below this node; 0 for a node with no children
     */
    public int getMaxDepth()
    {
        int max = 0;
        int len = getChildCount();
        for (int i = 0; i < len; i++)
        {
            int depth = getChildAt(i).getMaxDepth() + 1;
            if (depth > max)
                max = depth;
        }
        return max;
    }

    public int getChildCount()
    {
        if (_children == null)
            return 0;
        return _children.size();
    }

    public BaseNode getChildAt(int index)
    {
        // A node without children has none at any index (e.g. an argument left empty)
        if (_children == null)
            return null;
        return _children.get(index);
    }

    public int getIndex(BaseNode child)
    {
        if (_children == null)
            return -1;
        for (int i = 0; i < _children.size(); i++)
        {
            if (_children.get(i) == child)
                return i;
        }
        return -1;
    }

    public int getPositionInParent()
    {
        if (_parent == null)
            return -1;
        return _parent.getIndex(this);
    }

    /**
     * Iterates the children; removing through the iterator takes the child out of this node
     * (the child is not deleted and no hooks are called)
     */
    public Iterator children()
    {
        return childrenNoExpandCheck();
    }

    /**
     * Iterates the children that are there, without letting a subclass fill in children on
     * demand first; removing through the iterator takes the child out of this node
     */
    public Iterator childrenNoExpandCheck()
    {
        if (_children == null)
            return EMPTY_ITERATOR;
        final Iterator<BaseNode> it = _children.iterator();
        return new Iterator()
        {
            BaseNode _last;

            public boolean hasNext()
            {
                return it.hasNext();
            }

            public Object next()
            {
                _last = it.next();
                return _last;
            }

            public void remove()
            {
                it.remove();
                if (_last != null && _last.getParentBaseNode() == BaseNodeImpl.this)
                    _last.setParentBaseNode(null);
                modified(0);
            }
        };
    }

    /**
     * The children as an array (a copy)
     */
    public Object[] getChildren()
    {
        return childrenArray();
    }

    /**
     * The children as an array
     */
    public Object[] childrenArray()
    {
        if (_children == null)
            return new BaseNode[0];
        return _children.toArray(new BaseNode[_children.size()]);
    }

    /**
     * A copy of the list of the children that are there
     */
    public List childrenList()
    {
        if (_children == null)
            return new ArrayList();
        return new ArrayList(_children);
    }

    /**
     * All children, including ones a subclass does not count as regular children; the regular
     * children here
     */
    public Iterator allChildren()
    {
        return children();
    }

    public Object[] allChildrenArray()
    {
        return childrenArray();
    }

    /**
     * The child at the index among all children (see {@link #allChildren()})
     */
    public BaseNode getAllChildAt(int index)
    {
        // A node without children has none at any index (e.g. an argument left empty)
        if (_children == null)
            return null;
        return _children.get(index);
    }

    /**
     * The read-only children (see {@link #getReadOnlyChildCount()}) as a list
     */
    public List getReadOnlyChildren()
    {
        List list = new ArrayList();
        int len = getReadOnlyChildCount();
        for (int i = 0; i < len; i++)
            list.add(getReadOnlyChildAt(i));
        return list;
    }

    /**
     * The children as the user sees them: an invisible child is replaced by its own visible
     * children
     */
    public List getVisibleChildren()
    {
        List list = new ArrayList();
        int len = getChildCount();
        for (int i = 0; i < len; i++)
        {
            BaseNode child = getChildAt(i);
            if (child.isVisible())
                list.add(child);
            else if (child instanceof BaseNodeImpl)
                list.addAll(((BaseNodeImpl)child).getVisibleChildren());
        }
        return list;
    }

    /**
     * Like {@link #getVisibleChildren()}, over the read-only children
     */
    public List getReadOnlyVisibleChildren()
    {
        List list = new ArrayList();
        int len = getReadOnlyChildCount();
        for (int i = 0; i < len; i++)
        {
            BaseNode child = getReadOnlyChildAt(i);
            if (child.isVisible())
                list.add(child);
            else if (child instanceof BaseNodeImpl)
                list.addAll(((BaseNodeImpl)child).getReadOnlyVisibleChildren());
        }
        return list;
    }

    /**
     * The children as seen without changing anything; a subclass that fills its children on
     * demand counts here only what is already there
     */
    public int getReadOnlyChildCount()
    {
        return getChildCount();
    }

    public BaseNode getReadOnlyChildAt(int index)
    {
        return getChildAt(index);
    }

    /**
     * Adds the child at the end without any hook or modification; used while building a tree,
     * e.g. when importing it
     */
    public void add(BaseNode child)
    {
        insertChildInternal(child, -1);
    }

    /**
     * Puts the child at the index (-1: at the end) without any hook or modification; used
     * while building a tree
     */
    public void insert(BaseNode child, int index)
    {
        if (child.getParentBaseNode() instanceof BaseNodeImpl)
            ((BaseNodeImpl)child.getParentBaseNode()).removeChildInternal(child);
        insertChildInternal(child, index);
    }

    /**
     * Takes all children out without any hook; they are not deleted
     */
    public void removeAllChildren()
    {
        if (_children == null)
            return;
        for (BaseNode child : _children)
        {
            if (child.getParentBaseNode() == this)
                child.setParentBaseNode(null);
        }
        _children.clear();
    }

    /**
     * Moves this node to the index among its siblings
     */
    public void move(int newIndex)
    {
        if (_parent == null)
            return;
        BaseNodeImpl parent = (BaseNodeImpl)_parent;
        parent.removeChildInternal(this);
        parent.insertChildInternal(this, newIndex);
        parent.modified(0);
        parent.fireRefresh();
    }

    /**
     * Puts the child into the children list at the position (-1 or past the end: at the end)
     */
    protected void insertChildInternal(BaseNode child, int position)
    {
        if (_children == null)
            _children = new ArrayList<BaseNode>();
        if (position < 0 || position > _children.size())
            _children.add(child);
        else
            _children.add(position, child);
        child.setParentBaseNode(this);
    }

    public BaseNode findChildByName(String name)
    {
        if (name == null)
            return null;
        int len = getChildCount();
        for (int i = 0; i < len; i++)
        {
            BaseNode child = getChildAt(i);
            if (name.equals(child.getName()))
                return child;
        }
        return null;
    }

    public BaseNode findChildByNameReadOnly(String name)
    {
        if (name == null)
            return null;
        int len = getReadOnlyChildCount();
        for (int i = 0; i < len; i++)
        {
            BaseNode child = getReadOnlyChildAt(i);
            if (name.equals(child.getName()))
                return child;
        }
        return null;
    }

    public BaseNode findChildByType(BaseTypeNode type)
    {
        if (type == null)
            return null;
        return findChildByType(type.getTypeNumber());
    }

    public BaseNode findChildByType(int type)
    {
        if (_children == null)
            return null;
        for (BaseNode child : _children)
        {
            if (child.getTypeNumber() == type)
                return child;
        }
        return null;
    }

    /**
     * Finds a node below this one by a path of names. A path starting with the separator is
     * taken from the root, so that the value of {@link #getPathToRoot()} finds the node again;
     * otherwise it is relative to this node. Returns null if a name is not found.
     */
    public BaseNode findChildByPath(String path)
    {
        return findChildByPath(path, false);
    }

    /**
     * Like {@link #findChildByPath(String)}; with readOnly, through the read-only children
     */
    public BaseNode findChildByPath(String path, boolean readOnly)
    {
        if (path == null)
            return null;
        List comps = PathUtils.getPathAsList(path);
        BaseNode node = this;
        int start = 0;
        if (path.startsWith(SEPARATOR))
        {
            node = getRoot();
            if (comps.isEmpty())
                return node;
            if (!comps.get(0).equals(node.getName()))
                return null;
            start = 1;
        }
        for (int i = start; i < comps.size() && node != null; i++)
        {
            String name = (String)comps.get(i);
            node = readOnly ? node.findChildByNameReadOnly(name) : node.findChildByName(name);
        }
        return node;
    }

    /**
     * This node if it is visible, otherwise the first visible node below it (depth first), null
     * if there is none
     */
    public BaseNode getFirstVisible()
    {
        if (isVisible())
            return this;
        int len = getChildCount();
        for (int i = 0; i < len; i++)
        {
            BaseNode found = getChildAt(i).getFirstVisible();
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * The nearest node that is an ancestor of (or the same as) both nodes, null if they are not
     * in the same tree
     */
    public BaseNode getSharedAncestor(BaseNode other)
    {
        if (other == null)
            return null;
        for (BaseNode node = this; node != null; node = node.getParentBaseNode())
        {
            if (node == other || node.isAncestorOf(other))
                return node;
        }
        return null;
    }

    /**
     * True if this node has the same parent as the other node and comes after it
     */
    public boolean isFollowingSibling(BaseNode other)
    {
        if (other == null || other == this || _parent == null
            || other.getParentBaseNode() != _parent)
            return false;
        return _parent.getIndex(this) > _parent.getIndex(other);
    }

    public boolean isAncestorOf(BaseNode node)
    {
        for (BaseNode look = node; look != null; look = look.getParentBaseNode())
        {
            if (look == this)
                return true;
        }
        return false;
    }

    /**
     * True if this node comes after the other node in document order (depth first, parents
     * before their children)
     */
    public boolean follows(BaseNode other)
    {
        if (other == null || other == this)
            return false;
        if (other.isAncestorOf(this))
            return true;
        if (isAncestorOf(other))
            return false;
        BaseNode shared = getSharedAncestor(other);
        if (shared == null)
            return false;
        BaseNode myBranch = this;
        while (myBranch.getParentBaseNode() != shared)
            myBranch = myBranch.getParentBaseNode();
        BaseNode otherBranch = other;
        while (otherBranch.getParentBaseNode() != shared)
            otherBranch = otherBranch.getParentBaseNode();
        return shared.getIndex(myBranch) > shared.getIndex(otherBranch);
    }

    /**
     * The 1-based position of this node among the siblings with the same name
     */
    public int getNodeNameIndex()
    {
        if (_parent == null)
            return 1;
        int index = 1;
        int len = _parent.getChildCount();
        for (int i = 0; i < len; i++)
        {
            BaseNode sibling = _parent.getChildAt(i);
            if (sibling == this)
                break;
            if (isSameNameForIndex(sibling))
                index++;
        }
        return index;
    }

    /**
     * Like {@link #getNodeNameIndex()}, but siblings count when
     * {@link #isSameNameForIndex(BaseNode)} says so, which a subclass can widen (e.g. to all
     * text nodes)
     */
    public int getNodeNameIndexUsingComparator()
    {
        return getNodeNameIndex();
    }

    /**
     * True if the sibling counts as having the same name as this node for the name index
     */
    protected boolean isSameNameForIndex(BaseNode sibling)
    {
        String name = getLocalName();
        return name != null && name.equals(sibling.getLocalName());
    }

    /**
     * The name qualified by the position of the node among the siblings with the same name,
     * e.g. "a[2]"; the name alone if no sibling has the same name
     * 
     * @param qualifyingIndexOffset
     *            how many levels up the node is whose position qualifies the name (0: this
     *            node)
     */
    public String getQualifiedName(String name, int qualifyingIndexOffset)
    {
        return getQualifiedName(0, name, qualifyingIndexOffset);
    }

    /**
     * Like {@link #getQualifiedName(String, int)}
     * 
     * @param options
     *            bit 1: add the position even if no sibling has the same name
     */
    public String getQualifiedName(int options, String name, int qualifyingIndexOffset)
    {
        BaseNode node = this;
        for (int i = 0; i < qualifyingIndexOffset && node.getParentBaseNode() != null; i++)
            node = node.getParentBaseNode();
        if ((options & 1) == 0 && !node.hasMultipleWithSameName())
            return name;
        return name + "[" + node.getNodeNameIndex() + "]";
    }

    /**
     * The child whose qualified local name (see {@link #getQualifiedName(String, int)}) is the
     * name, ignoring case; null if none
     */
    public BaseNode findChildByLocalQualifiedNameIgnoreCase(String qualifiedName)
    {
        if (qualifiedName == null)
            return null;
        int len = getChildCount();
        for (int i = 0; i < len; i++)
        {
            BaseNode child = getChildAt(i);
            String localName = child.getLocalName();
            if (localName == null)
                continue;
            if (child.getQualifiedName(localName, 0).equalsIgnoreCase(qualifiedName))
                return child;
        }
        return null;
    }

    /**
     * Appends the position of this node among the siblings with the same name, between the
     * brackets, e.g. "[2]"; nothing if no sibling has the same name
     */
    public void appendNodeIndex(StringBuffer path, char openBracket, char closeBracket)
    {
        if (!hasMultipleWithSameName())
            return;
        path.append(openBracket);
        path.append(getNodeNameIndex());
        path.append(closeBracket);
    }

    public boolean hasMultipleWithSameName()
    {
        if (_parent == null)
            return false;
        int len = _parent.getChildCount();
        for (int i = 0; i < len; i++)
        {
            BaseNode sibling = _parent.getChildAt(i);
            if (sibling != this && isSameNameForIndex(sibling))
                return true;
        }
        return false;
    }

    /**
     * The nodes from the root down to this node
     */
    public TreePath getTreePathToRoot()
    {
        return getTreePathToAncestor(null);
    }

    /**
     * The nodes below the ancestor down to this node (the ancestor itself left out); with a null
     * ancestor, from the root down. Null if the ancestor is not an ancestor of this node.
     */
    public TreePath getTreePathToAncestor(BaseNode ancestor)
    {
        List<BaseNode> nodes = new ArrayList<BaseNode>();
        BaseNode root = getRoot();
        BaseNode node = this;
        while (node != null && node != ancestor)
        {
            nodes.add(node);
            if (ancestor == null && node == root)
                break;
            node = node.getParentBaseNode();
        }
        if (ancestor != null && node != ancestor)
            return null;
        Collections.reverse(nodes);
        return new TreePath(nodes.toArray(new BaseNode[nodes.size()]));
    }

    public TreePath getTreePathToAncestor(BaseNode ancestor, Object unused)
    {
        return getTreePathToAncestor(ancestor);
    }

    /**
     * The names of the nodes below the ancestor down to this node, each preceded by the
     * separator; the whole path to the root if the ancestor is null or not an ancestor
     */
    public String getPathToAncestor(BaseNode ancestor)
    {
        TreePath tp = ancestor == null ? null : getTreePathToAncestor(ancestor);
        if (tp == null)
            return getPathToRoot();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tp.getPathCount(); i++)
        {
            sb.append(SEPARATOR);
            sb.append(tp.getPathComponent(i).getName());
        }
        return sb.toString();
    }

    /**
     * The visible nodes from the root down to this node
     */
    public TreePath getVisibleTreePathToRoot()
    {
        TreePath all = getTreePathToRoot();
        List<BaseNode> nodes = new ArrayList<BaseNode>();
        for (int i = 0; i < all.getPathCount(); i++)
        {
            if (all.getPathComponent(i).isVisible())
                nodes.add(all.getPathComponent(i));
        }
        return new TreePath(nodes.toArray(new BaseNode[nodes.size()]));
    }

    /**
     * The nodes from this node down to the node (both included), null if the node is not this
     * node or below it
     */
    public TreePath getTreePathToNode(BaseNode node)
    {
        List<BaseNode> nodes = new ArrayList<BaseNode>();
        BaseNode look = node;
        while (look != null && look != this)
        {
            nodes.add(look);
            look = look.getParentBaseNode();
        }
        if (look != this)
            return null;
        nodes.add(this);
        Collections.reverse(nodes);
        return new TreePath(nodes.toArray(new BaseNode[nodes.size()]));
    }

    public IBaseTree getTree()
    {
        if (_tree != null)
            return _tree;
        if (_parent != null)
            return _parent.getTree();
        return null;
    }

    public void setTree(IBaseTree tree)
    {
        _tree = tree;
    }

    public IDeltaListener getListener()
    {
        if (_listener != null)
            return _listener;
        if (_parent instanceof BaseNodeImpl)
            return ((BaseNodeImpl)_parent).getListener();
        return null;
    }

    public void setListener(IDeltaListener listener)
    {
        _listener = listener;
    }

    public String getVisibleXpathToAncestor(TreePath path, Map nsNodeMap, int options)
    {
        return getVisibleXpathToAncestor(path, nsNodeMap, options, null);
    }

    /**
     * The xpath from the start of the path (the root when the path is null) to this node: the
     * {@link #getXpathName(Map, int, int)} steps of the visible nodes of the path, each preceded
     * by "/". The step of a node that is below invisible nodes is told how many invisible levels
     * lie between it and its visible parent. The qualifier, when given, may add a predicate to
     * each step that it does not call unqualified.
     * 
     * @param options
     *            passed on to getXpathName; bit 2: no occurrence indexes (the steps get bit 1,
     *            the bare names)
     */
    public String getVisibleXpathToAncestor(TreePath path, Map nsNodeMap, int options,
        HandleQualifier handleQualifier)
    {
        if (path == null)
            path = getTreePathToRoot();
        int stepOptions = (options & 2) != 0 ? options | 1 : options;
        StringBuilder sb = new StringBuilder();
        int invisibleLevels = 0;
        for (int i = 0; i < path.getPathCount(); i++)
        {
            BaseNode node = path.getPathComponent(i);
            if (!node.isVisible())
            {
                invisibleLevels++;
                continue;
            }
            String step = node.getXpathName(nsNodeMap, stepOptions, invisibleLevels);
            invisibleLevels = 0;
            if (step == null)
                continue;
            sb.append('/');
            sb.append(step);
            if (handleQualifier != null && !handleQualifier.isUnqualified(node))
            {
                String qual = handleQualifier.addQualifier(node, nsNodeMap);
                if (qual != null)
                    sb.append(qual);
            }
        }
        return sb.toString();
    }

    public List getVisibleXpathListToAncestor(TreePath path, Map nsNodeMap, int options)
    {
        return getVisibleXpathListToAncestor(path, nsNodeMap, options, null);
    }

    /**
     * All the xpaths by which this node can be reached; one here
     */
    public List getVisibleXpathListToAncestor(TreePath path, Map nsNodeMap, int options,
        HandleQualifier handleQualifier)
    {
        List list = new ArrayList();
        list.add(getVisibleXpathToAncestor(path, nsNodeMap, options, handleQualifier));
        return list;
    }

    /**
     * The xpath step of this node: its local name, qualified by its position among the siblings
     * of the same name (see {@link #getQualifiedName(String, int)}) unless options bit 1 asks
     * for the bare name
     */
    public String getXpathName(Map nsNodeMap, int options, int qualifyingIndexOffset)
    {
        if ((options & 1) != 0)
            return getLocalName();
        return getQualifiedName(getLocalName(), qualifyingIndexOffset);
    }

    // ////////////////////////////////////////////
    // Changing the tree
    // ////////////////////////////////////////////

    public void nodeInsert(BaseNode parent, IBaseTree tree, int position)
    {
        nodeInsert(parent, tree, position, 0);
    }

    /**
     * Inserts this node as a child of the parent at the position (-1: at the end), then calls
     * {@link #created(TreeActionCommon)}, tells the listener and marks the parent modified.
     * 
     * @param options
     *            {@link #INSERT_NO_MODIFY}, {@link #INSERT_NO_CREATED}
     */
    public void nodeInsert(BaseNode parent, IBaseTree tree, int position, int options)
    {
        nodeInsert(parent, tree, position, options, null);
    }

    /**
     * Like {@link #nodeInsert(BaseNode, IBaseTree, int, int)}; the action is passed to
     * {@link #created(TreeActionCommon)}
     */
    public void nodeInsert(BaseNode parent, IBaseTree tree, int position, int options,
        TreeActionCommon action)
    {
        if (parent == null)
            throw new IllegalArgumentException("No parent to insert " + this + " into");
        if (_parent != null)
            removeFromParent();
        BaseNodeImpl parentImpl = (BaseNodeImpl)parent;
        parentImpl.insertChildInternal(this, position);
        if (tree != null && _tree == null && parent.getTree() == null)
            _tree = tree;
        _deleted = false;
        if ((options & INSERT_NO_CREATED) == 0)
            created(action);
        if ((options & INSERT_NO_FIRE) == 0)
            fireAdd(parent.getIndex(this));
        if ((options & INSERT_NO_MODIFY) == 0)
            parent.modified(0);
    }

    /**
     * Inserts the node as part of an action, at the action's insert location (-1: at the end);
     * the action's undo removes it again
     */
    public void nodeInsert(TreeAction action, BaseNode parent, int options)
    {
        nodeInsert(parent, action == null ? null : action.getTree(),
            action == null ? -1 : action.getInsertLocation(), options, action);
        if (action != null)
        {
            action.setNewNode(this);
            action.setInsertLocation(parent.getIndex(this));
        }
    }

    public void nodeDelete()
    {
        nodeDelete(null);
    }

    /**
     * Deletes the node: calls {@link #beforeDelete(TreeActionCommon)}, takes it out of its
     * parent, marks it (and its subtree) deleted and calls
     * {@link #afterDelete(BaseNode, TreeActionCommon)}. A main node's file is deleted too.
     */
    public void nodeDelete(TreeActionCommon action)
    {
        BaseNode parent = _parent;
        beforeDelete(action);
        if (parent != null)
        {
            int index = parent.getIndex(this);
            ((BaseNodeImpl)parent).removeChildInternal(this);
            IDeltaListener listener = parent.getListener();
            if (listener != null && index >= 0)
                listener.remove(parent, this);
            parent.modified(0);
        }
        markDeleted(true);
        afterDelete(parent, action);
        if (parent == null && this instanceof BaseMainNode && getResource() != null)
            deleteMainNodeFile(action);
    }

    protected void markDeleted(boolean deleted)
    {
        _deleted = deleted;
        int len = getChildCount();
        for (int i = 0; i < len; i++)
        {
            BaseNode child = getChildAt(i);
            if (child instanceof BaseNodeImpl)
                ((BaseNodeImpl)child).markDeleted(deleted);
        }
    }

    protected void removeChildInternal(BaseNode child)
    {
        if (_children == null)
            return;
        for (int i = 0; i < _children.size(); i++)
        {
            if (_children.get(i) == child)
            {
                _children.remove(i);
                break;
            }
        }
        if (child.getParentBaseNode() == this)
            child.setParentBaseNode(null);
    }

    public void nodeDeleteAllChildren(TreeActionCommon action)
    {
        while (getChildCount() > 0)
        {
            getChildAt(getChildCount() - 1).nodeDelete(action);
        }
    }

    /**
     * Takes the node out of its parent without calling any hook; the node is not deleted
     */
    public void removeFromParent()
    {
        if (_parent != null)
        {
            BaseNode parent = _parent;
            ((BaseNodeImpl)parent).removeChildInternal(this);
            parent.modified(0);
        }
    }

    /**
     * Removes the child at the index without calling any hook
     */
    public void allRemove(int index)
    {
        if (_children == null)
            return;
        BaseNode child = _children.remove(index);
        if (child.getParentBaseNode() == this)
            child.setParentBaseNode(null);
    }

    public void uiDelete()
    {
        uiDelete(null);
    }

    /**
     * A delete asked for by the user: refused if the node type does not allow deleting;
     * otherwise done through delete actions, recorded in the composite if one is given
     */
    public void uiDelete(TreeActionComposite cAction)
    {
        if (_type != null && !_type.isAllowDelete())
        {
            throw new IllegalStateException("Nodes of type " + _type.getName()
                + " can not be deleted: " + this);
        }
        doDelete(cAction);
    }

    /**
     * Deletes the node through delete actions: they are put in a composite of their own, which
     * is added to the given composite (if any) and done
     */
    public void doDelete(TreeActionComposite cAction)
    {
        TreeActionComposite local = new TreeActionComposite("Delete " + this, getEditor());
        local.setParentNode(_parent);
        try
        {
            createDeleteActions(getEditor(), local, getTree(), 0, true);
        }
        catch (DeleteAbortException ex)
        {
            _log.debug("Delete of " + this + " aborted: " + ex.getMessage());
            return;
        }
        if (cAction != null)
            cAction.add(local);
        local.doAction(cAction == null);
    }

    /**
     * Adds to the composite the actions that delete this node (its children go with it)
     * 
     * @param topLevel
     *            true for the node the user asked to delete, false for nodes deleted with it
     * @throws DeleteAbortException
     *             if the node is not to be deleted after all
     */
    public void createDeleteActions(AppEditor editor, TreeActionComposite cAction,
        IBaseTree tree, int treeNumber, boolean topLevel) throws DeleteAbortException
    {
        if (_deleted)
            return;
        TreeAction action = new TreeAction("Delete " + this, TreeAction.DELETE, tree, editor)
        {
        };
        action.setTargetNode(this);
        action.setSourceTreeNumber(treeNumber);
        cAction.add(action);
    }

    /**
     * Deletes the nodes as one undoable step, recorded in the composite if one is given
     */
    public void createAndRunDelete(IBaseTree tree, String label, List nodes,
        TreeActionComposite cAction)
    {
        TreeActionComposite local = new TreeActionComposite(label, getEditor());
        local.setParentNode(this);
        for (Object o : nodes)
        {
            try
            {
                ((BaseNodeImpl)o).createDeleteActions(getEditor(), local, tree, 0, true);
            }
            catch (DeleteAbortException ex)
            {
                _log.debug("Delete of " + o + " aborted: " + ex.getMessage());
            }
        }
        if (cAction != null)
            cAction.add(local);
        local.doAction(cAction == null);
    }

    /**
     * A paste asked for by the user: the source node is pasted into this node at the position
     */
    public void uiPaste(BaseNode sourceNode, int position, int transferAction,
        TreeActionComposite cAction) throws PasteException
    {
        doPaste(getTree(), sourceNode, transferAction, position, null, cAction);
    }

    /**
     * A node dragged onto this node: pasted at the location
     * 
     * @param topLevelNode
     *            true for the node the user dragged, false for nodes dropped with it
     */
    public void uiDrop(IBaseTree uiTree, BaseNode uiDragNode, int transferAction, int location,
        boolean topLevelNode) throws PasteException
    {
        if (_type != null && uiDragNode.getBaseTypeNode() != null
            && !_type.getDragTypes().isEmpty()
            && !_type.isDragType(uiDragNode.getBaseTypeNode())
            && !_type.isAllowedSubordinateType(uiDragNode.getBaseTypeNode()))
        {
            throw new PasteException("Can not drop " + uiDragNode + " on " + this, true);
        }
        doPaste(uiTree, uiDragNode, transferAction, location, null, null);
    }

    /**
     * Shows the node expanded in the tree (its tree if none is given) to the number of levels
     * (0: just this node)
     */
    public void uiExpand(IBaseTree tree, int levels)
    {
        IBaseTree useTree = tree != null ? tree : getTree();
        if (useTree == null)
            return;
        if (levels > 0)
            useTree.expandNodeAndChildren(this);
        else
            useTree.expandNode(this);
    }

    /**
     * The type of the node a paste of this node into the target makes: this node's type here
     */
    public BaseTypeNode getNodeTypeAfterPaste(IBaseTree tree, BaseNode pasteTarget)
    {
        return _type;
    }

    /**
     * Checks the paste an action asks for; if it is not allowed, the reason is shown (unless
     * it is to be omitted silently) and false is returned
     */
    protected boolean checkAllowsPaste(TreeAction action)
    {
        Object source = action.getSourceNode();
        if (!(source instanceof BaseNodeImpl))
            return true;
        try
        {
            allowsPaste(action.getTree(), (BaseNodeImpl)source, action.getTransferAction());
            return true;
        }
        catch (PasteException ex)
        {
            if (!ex.isSilentlyOmitPaste())
            {
                AppRuntime runtime = getRuntime();
                if (runtime != null)
                    runtime.showError(ex.getMessage());
                else
                    _log.warn("Paste refused: " + ex.getMessage());
            }
            return false;
        }
    }

    /**
     * Inserts the action's new node (or its source node) into the target at the insert
     * location; a node deleted by an undo is put back as it was. With option
     * {@link #OPTION_NO_UNDO} the target has placed the node itself, and nothing is inserted.
     */
    protected void doActionPaste(TreeAction action)
    {
        BaseNode target = (BaseNode)action.getTargetNode();
        BaseNode newNode = action.getNewNode() != null ? action.getNewNode()
            : (BaseNode)action.getSourceNode();
        if ((action.getOptions() & OPTION_NO_UNDO) != 0)
        {
            // The subclass has put the node in place already
            action.setNewNode(newNode);
            return;
        }
        if (newNode.isDeleted() && newNode.getParentBaseNode() == null)
        {
            ((BaseNodeImpl)target).insertChildInternal(newNode, action.getInsertLocation());
            ((BaseNodeImpl)newNode).markDeleted(false);
            newNode.recreated();
            target.modified(0);
        }
        else
        {
            newNode.nodeInsert(target, action.getTree(), action.getInsertLocation());
        }
        action.setNewNode(newNode);
    }

    /**
     * Reverts {@link #doActionPaste(TreeAction)}: the new node is deleted
     */
    protected void undoActionPaste(TreeAction action)
    {
        BaseNode newNode = action.getNewNode();
        if (newNode != null && !newNode.isDeleted())
            newNode.nodeDelete(action);
    }

    /**
     * Something shown for this node in a tree changed; the view is refreshed
     */
    public void treeStringModified()
    {
        fireRefresh();
    }

    /**
     * True if copying this node needs a generated copy utility; false here
     */
    public boolean isCopyUtilityNeeded()
    {
        return false;
    }

    public boolean isChildrenExported()
    {
        return _childrenExported;
    }

    public void setChildrenExported(boolean childrenExported)
    {
        _childrenExported = childrenExported;
    }

    /**
     * Validates the node as asked for by the user; the results are shown by the editor (or
     * logged without one)
     */
    public BaseExecutionStatus uiValidate(int options)
    {
        AppRuntime runtime = getRuntime();
        BaseExecutionStatus status = runtime == null ? null : runtime.createExecutionStatus();
        uiValidate(options, status);
        AppEditor editor = getEditor();
        if (status != null && !status.isOK())
        {
            if (editor != null)
                editor.showResultsView(status);
            else
                _log.info("Validation of " + this + ": " + status);
        }
        return status;
    }

    /**
     * Validates the node as asked for by the user; if something was found, the editor shows
     * the node with the show options
     */
    public BaseExecutionStatus uiValidate(int options, BaseNode showNode, int showOptions)
    {
        BaseExecutionStatus status = uiValidate(options);
        AppEditor editor = getEditor();
        if (status != null && !status.isOK() && editor != null && showNode != null)
            editor.showNode(showNode, showOptions);
        return status;
    }

    /**
     * Validates the node, adding what is found to the status
     */
    public void uiValidate(int options, BaseExecutionStatus status)
    {
        doValidate(options, status);
    }

    /**
     * The validation itself; nothing to check here
     */
    public void doValidate(int options, BaseExecutionStatus status)
    {
    }

    public void fireAdd(int index)
    {
        IDeltaListener listener = getListener();
        if (listener != null && _parent != null)
            listener.add(_parent, this);
    }

    public void fireRefresh()
    {
        IDeltaListener listener = getListener();
        if (listener != null)
            listener.refresh(this);
    }

    public void doPaste(IBaseTree tree, BaseNode sourceNode, int transferAction,
        int position, String newName) throws PasteException
    {
        doPaste(tree, sourceNode, transferAction, position, newName, null);
    }

    /**
     * Pastes the source node into this node at the position (-1: at the end): checks with
     * {@link #allowsPaste(IBaseTree, BaseNodeImpl, int)}, then lets
     * {@link #doPasteSubclass(IBaseTree, BaseNodeImpl, int, int, String, TreeActionComposite)}
     * do the work.
     */
    public void doPaste(IBaseTree tree, BaseNode sourceNode, int transferAction,
        int position, String newName, TreeActionComposite cAction) throws PasteException
    {
        if (sourceNode == null)
            throw new PasteException("Nothing to paste on " + this);
        BaseNodeImpl source = (BaseNodeImpl)sourceNode;
        allowsPaste(tree, source, transferAction);
        doPasteSubclass(tree, source, transferAction, position, newName, cAction);
    }

    /**
     * Refuses a paste that the types do not allow: anything into a node whose type takes no
     * pastes, a node into itself or its own subtree, a node whose type may not be copied (or
     * cut, for a move), or a node of a type that this node's type neither takes as a
     * subordinate nor as a dragged type
     */
    public void allowsPaste(IBaseTree tree, BaseNodeImpl pasteCandidate, int transferAction)
        throws PasteException
    {
        if (_type != null && !_type.isAllowPaste())
        {
            throw new PasteException("Nothing can be pasted into " + this, true);
        }
        if (pasteCandidate == this || pasteCandidate.isAncestorOf(this))
        {
            throw new PasteException("Can not paste " + pasteCandidate + " into itself", true);
        }
        BaseTypeNode candType = pasteCandidate.getBaseTypeNode();
        if (candType != null)
        {
            if ((transferAction & TRANSFER_MOVE) != 0 && !candType.isAllowCut())
                throw new PasteException("Nodes of type " + candType.getName()
                    + " can not be moved", true);
            if ((transferAction & TRANSFER_MOVE) == 0 && !candType.isAllowCopy())
                throw new PasteException("Nodes of type " + candType.getName()
                    + " can not be copied", true);
        }
        if (_type != null && !_type.isAllowedSubordinateType(candType)
            && !_type.isDragType(candType))
        {
            throw new PasteException("Can not paste " + pasteCandidate + " ("
                + (candType == null ? null : candType.getName()) + ") into " + this, true);
        }
    }

    /**
     * The paste itself: paste actions are made for a copy of the source node (inserted here at
     * the position, named newName if one is given) and for copies of the items that the
     * source's {@link #doPasteGetChildren(int)} gives (inserted into the copy); for a move, delete
     * actions for the source node follow. The actions are done as one composite, which is added
     * to the outer composite if one is given.
     */
    protected void doPasteSubclass(IBaseTree tree, BaseNodeImpl sourceNode, int transferAction,
        int position, String newName, TreeActionComposite outerCAction) throws PasteException
    {
        TreeActionComposite cAction = new TreeActionComposite("Paste " + sourceNode + " on "
            + this, getEditor());
        cAction.setParentNode(this);
        TreeAction top = createPasteActions(cAction, tree, sourceNode, transferAction, position,
            newName);
        setupTopLevelPasteAction(top, transferAction);
        if ((transferAction & TRANSFER_MOVE) != 0)
        {
            try
            {
                sourceNode.createDeleteActions(getEditor(), cAction, sourceNode.getTree(), 0,
                    true);
            }
            catch (DeleteAbortException ex)
            {
                throw new PasteException("The source can not be removed: " + ex.getMessage(), ex);
            }
        }
        if (outerCAction != null)
            outerCAction.add(cAction);
        cAction.doAction(outerCAction == null);
        BaseNode newNode = top.getNewNode();
        if (newNode instanceof BaseNodeImpl && !newNode.isDeleted())
            newNode.postCloneFixup(newNode.getMainNode(), 0);
    }

    /**
     * Adds to the composite the action that pastes a copy of the source node into this node
     * at the position, then those that paste copies of the items the source gives for pasting
     * into the copy; returns the first action
     */
    protected TreeAction createPasteActions(TreeActionComposite cAction, IBaseTree tree,
        BaseNodeImpl sourceNode, int transferAction, int position, String newName)
    {
        BaseNodeImpl copy = (BaseNodeImpl)sourceNode.cloneNode(CLONE_PASTE);
        if (newName != null)
            copy._name = newName;
        TreeAction action = makeTreeAction("Paste " + sourceNode, TreeAction.PASTE, tree);
        action.setTargetNode(this);
        action.setSourceNode(copy);
        action.setTransferAction(transferAction);
        action.setInsertLocation(position);
        setupTreeActionForPaste(action, copy, sourceNode, transferAction);
        cAction.add(action);
        int childAction = transferAction & ~TRANSFER_MOVE;
        Iterator it = sourceNode.doPasteGetChildren(transferAction);
        while (it.hasNext())
        {
            Object item = it.next();
            if (item instanceof PasteGetChildrenHelper)
            {
                PasteGetChildrenHelper helper = (PasteGetChildrenHelper)item;
                TreeAction helperAction = copy.createPasteActions(cAction, tree,
                    (BaseNodeImpl)helper.getNode(), childAction, -1, null);
                helperAction.setSourceTreeNumber(helper.getIndex());
            }
            else
            {
                copy.createPasteActions(cAction, tree, (BaseNodeImpl)item, childAction, -1, null);
            }
        }
        return action;
    }

    /**
     * The paste exception with the source node and this node named in its message; whether it
     * is a user error and whether it is to be omitted silently are kept
     */
    protected PasteException makePasteExceptionContext(BaseNode sourceNode, PasteException ex)
    {
        PasteException pe = new PasteException("Paste of " + sourceNode + " on " + this + ": "
            + ex.getMessage(), ex);
        pe._userError = ex.isUserError();
        pe.setSilentlyOmitPaste(ex.isSilentlyOmitPaste());
        return pe;
    }

    /**
     * A tree action of the runtime's kind, or a plain one without a runtime
     */
    protected TreeAction makeTreeAction(String label, int actionType, IBaseTree tree)
    {
        AppRuntime runtime = getRuntime();
        TreeAction action = runtime == null ? null : runtime.createTreeAction(label, actionType,
            tree);
        if (action == null)
        {
            action = new TreeAction(label, actionType, tree, getEditor())
            {
            };
        }
        return action;
    }

    /**
     * Hook to complete the action that pastes the source node (a copy of origSourceNode) into
     * this node; nothing here
     */
    public void setupTreeActionForPaste(TreeAction action, BaseNode sourceNode,
        BaseNode origSourceNode, int transferAction)
    {
    }

    /**
     * Hook to complete the action that pastes the node the user asked to paste; nothing here
     */
    protected void setupTopLevelPasteAction(TreeAction action, int transferAction)
    {
    }

    /**
     * What is copied along with this node when it is pasted: its children, or
     * {@link PasteGetChildrenHelper}s for things held otherwise
     */
    protected Iterator doPasteGetChildren(int transferAction)
    {
        return childrenList().iterator();
    }

    /**
     * A copy of this node and all nodes below it; the copy has no parent
     */
    public BaseNode cloneTree(int reason)
    {
        BaseNodeImpl newNode = (BaseNodeImpl)cloneNode(reason);
        int len = getChildCount();
        for (int i = 0; i < len; i++)
        {
            BaseNode childCopy = getChildAt(i).cloneTree(reason);
            newNode.insertChildInternal(childCopy, -1);
        }
        return newNode;
    }

    /**
     * A copy of this node alone: same type, name, description and properties, no parent, no
     * children, not deleted
     */
    public Object cloneNode(int reason)
    {
        try
        {
            BaseNodeImpl newNode = (BaseNodeImpl)super.clone();
            newNode._parent = null;
            newNode._children = null;
            newNode._deleted = false;
            newNode._tree = null;
            newNode._listener = null;
            newNode._dirty = false;
            newNode._ignoreSetDirty = false;
            newNode._importing = false;
            if (_userProps != null)
                newNode._userProps = new LinkedHashMap<String, String>(_userProps);
            return newNode;
        }
        catch (CloneNotSupportedException ex)
        {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Called on a copied tree once it is in place, with the main node it is now in, for the
     * copy to fix up what refers to the original; passed on to the children here
     */
    public void postCloneFixup(BaseNode newReposNode, int level)
    {
        int len = getChildCount();
        for (int i = 0; i < len; i++)
        {
            getChildAt(i).postCloneFixup(newReposNode, level + 1);
        }
    }

    // ////////////////////////////////////////////
    // State, hooks
    // ////////////////////////////////////////////

    /**
     * Marks the node modified: {@link #modifiedSubclass(int)} is called, and the main node is
     * marked dirty and gets a new incarnation, unless dirty marking is suppressed
     */
    public void modified(int options)
    {
        modifiedSubclass(options);
        if (_testLogModified)
            System.out.println("modified: " + getClass().getSimpleName() + " " + this);
        if (isIgnoreSetDirty())
            return;
        BaseMainNode main = getMainNode();
        if (main == this)
        {
            _incarnation++;
            setDirty(true);
        }
        else if (main != null)
        {
            main.modified(options);
        }
    }

    /**
     * Hook called by {@link #modified(int)}
     */
    protected void modifiedSubclass(int options)
    {
    }

    /**
     * Something shown for this node changed; the view is refreshed
     */
    public void treeCellModified()
    {
        fireRefresh();
    }

    /**
     * The incarnation of the main node: it changes each time the tree is modified
     */
    public int getIncarnation()
    {
        BaseMainNode main = getMainNode();
        if (main instanceof BaseNodeImpl)
            return ((BaseNodeImpl)main)._incarnation;
        return _incarnation;
    }

    /**
     * Marks the main node modified and not saved (or saved); the runtime's dirty listener is
     * told
     */
    public void setDirty(boolean dirty)
    {
        BaseMainNode main = getMainNode();
        if (main != null && main != this)
        {
            main.setDirty(dirty);
            return;
        }
        if (dirty && isIgnoreSetDirty())
            return;
        _dirty = dirty;
        AppRuntime runtime = getRuntime();
        if (runtime != null && runtime.getDirtyListener() != null)
            runtime.getDirtyListener().setDirty(this, dirty);
    }

    /**
     * True if the main node has no changes that are not saved
     */
    public boolean isSaved()
    {
        return !isDirty();
    }

    public boolean isDirty()
    {
        BaseMainNode main = getMainNode();
        if (main instanceof BaseNodeImpl && main != this)
            return ((BaseNodeImpl)main)._dirty;
        return _dirty;
    }

    /**
     * Stops modifications of this node's tree from making the main node dirty, until
     * {@link #endIgnoreSetDirty(boolean)} is called with the value returned
     */
    public boolean startIgnoreSetDirty()
    {
        BaseNodeImpl holder = getIgnoreHolder();
        boolean prev = holder._ignoreSetDirty;
        holder._ignoreSetDirty = true;
        return prev;
    }

    public void endIgnoreSetDirty(boolean previous)
    {
        // A node that joined a main node since the start (as on a load) holds the flag itself
        (_ignoreSetDirty ? this : getIgnoreHolder())._ignoreSetDirty = previous;
    }

    public boolean isIgnoreSetDirty()
    {
        return _ignoreSetDirty || getIgnoreHolder()._ignoreSetDirty;
    }

    /**
     * The node that holds the suppression flag for this tree: the main node, or this node if
     * it is in none
     */
    protected BaseNodeImpl getIgnoreHolder()
    {
        BaseMainNode main = getMainNode();
        if (main instanceof BaseNodeImpl)
            return (BaseNodeImpl)main;
        return this;
    }

    /**
     * Sets the default state of the node; called when the node is made, and again to reset the
     * state derived at run time (e.g. before the node is used again after a load). A subclass
     * sets its defaults here rather than in its constructor.
     */
    public void initNodeState()
    {
    }

    /**
     * Hook called once the node has been inserted in a tree as a new node
     */
    public void created(TreeActionCommon cAction)
    {
    }

    /**
     * Hook called when a deleted node is put back (e.g. by an undo)
     */
    public void recreated()
    {
        _deleted = false;
    }

    /**
     * Hook called before the node is deleted, while it is still in the tree
     */
    public void beforeDelete(TreeActionCommon action)
    {
    }

    /**
     * Hook called after the node was taken out of the parent
     */
    public void afterDelete(BaseNode parent, TreeActionCommon action)
    {
    }

    /**
     * Hook called on a main node before it is saved
     */
    public void beforeSave()
    {
    }

    /**
     * Hook called when the node is opened (e.g. in an editor)
     */
    public void doOpen()
    {
    }

    /**
     * Performs the actions a tree action asks of its target node: insert (1), delete (2),
     * rename (3), paste (4), property change (5). A subclass handles its own action codes and
     * passes the others here.
     */
    public void doAction(TreeAction action)
    {
        BaseNode target = (BaseNode)action.getTargetNode();
        switch (action.getAction())
        {
            case TreeAction.INSERT:
            case TreeAction.PASTE:
                doActionPaste(action);
                break;
            case TreeAction.DELETE:
            {
                BaseNode parent = target.getParentBaseNode();
                action.setOldValue(parent);
                if (parent != null)
                    action.setInsertLocation(parent.getIndex(target));
                target.nodeDelete(action);
                break;
            }
            case TreeAction.RENAME:
            {
                action.setOldValue(target.getName());
                target.setName((String)action.getNewValue());
                break;
            }
            case TreeAction.PROPERTY:
            {
                String prop = action.getPropertyName();
                action.setOldValue(target.getProperty(prop));
                target.setProperty(prop, action.getNewValue());
                break;
            }
            default:
                break;
        }
    }

    /**
     * A deleted main node's file goes too, and the runtime forgets the node; the file is kept
     * in the action (as its new value) for the undo
     */
    protected void deleteMainNodeFile(TreeActionCommon action)
    {
        IFile file = getResource();
        if (action instanceof TreeAction)
            ((TreeAction)action).setNewValue(file);
        AppRuntime runtime = getRuntime();
        if (runtime != null)
            runtime.forgetMainNode((BaseMainNode)this);
        if (file != null && file.exists())
        {
            try
            {
                file.delete(true, null);
            }
            catch (CoreException ex)
            {
                throw new IllegalStateException("Can not delete " + file, ex);
            }
        }
    }

    /**
     * Undoes {@link #deleteMainNodeFile(TreeAction)}: the node is in use again and is written
     * to its file again
     */
    protected void restoreMainNodeFile(TreeAction action)
    {
        markDeleted(false);
        recreated();
        IFile file = action.getNewValue() instanceof IFile ? (IFile)action.getNewValue() : null;
        AppRuntime runtime = getRuntime();
        if (file == null)
            return;
        if (runtime != null)
        {
            runtime.setupMainNode(file, (BaseMainNode)this, 0);
        }
        else
        {
            _dirty = true;
            doSave(1);
        }
    }

    /**
     * Reverts what {@link #doAction(TreeAction)} did
     */
    public void undoAction(TreeAction action)
    {
        BaseNode target = (BaseNode)action.getTargetNode();
        switch (action.getAction())
        {
            case TreeAction.INSERT:
            case TreeAction.PASTE:
                undoActionPaste(action);
                break;
            case TreeAction.DELETE:
            {
                BaseNode parent = (BaseNode)action.getOldValue();
                if (parent != null)
                {
                    ((BaseNodeImpl)parent).insertChildInternal(target,
                        action.getInsertLocation());
                    ((BaseNodeImpl)target).markDeleted(false);
                    target.recreated();
                    parent.modified(0);
                }
                else if (target instanceof BaseMainNode)
                {
                    ((BaseNodeImpl)target).restoreMainNodeFile(action);
                }
                break;
            }
            case TreeAction.RENAME:
                target.setName((String)action.getOldValue());
                break;
            case TreeAction.PROPERTY:
                target.setProperty(action.getPropertyName(), action.getOldValue());
                break;
            default:
                break;
        }
    }

    /**
     * Shows the properties of the node; with no editor there is nothing to show and the result
     * is "not accepted"
     */
    public void doProperties(IBaseTree tree, PropertyResultListener prl,
        TreeActionComposite cAction)
    {
        if (prl != null)
            prl.propertiesResult(this, false);
    }

    public boolean isAskPropertiesOnAdd()
    {
        return _type != null && _type.isAskPropertiesOnAdd();
    }

    /**
     * Adds the main nodes this node refers to; none here, the children are asked
     */
    public void getReferencedNodes(Set nodeSet, boolean needSubreferences)
    {
        int len = getChildCount();
        for (int i = 0; i < len; i++)
        {
            getChildAt(i).getReferencedNodes(nodeSet, needSubreferences);
        }
    }

    /**
     * Told that a file this node refers to changed
     */
    public void referencedNodeModified(IFile file)
    {
    }

    /**
     * Told that a file this node refers to was moved; true if the node changed because of it
     */
    public boolean referencedNodeMoved(IFile oldFile, IFile newFile)
    {
        return false;
    }

    // ////////////////////////////////////////////
    // Properties
    // ////////////////////////////////////////////

    /**
     * The descriptors of the node's properties (read with their read method); none here
     */
    public PropertyDescriptor[] getPropertyDescriptors()
    {
        return null;
    }

    protected PropertyDescriptor findPropertyDescriptor(String name)
    {
        PropertyDescriptor[] pds = getPropertyDescriptors();
        if (pds == null)
            return null;
        for (int i = 0; i < pds.length; i++)
        {
            if (pds[i].getName().equals(name))
                return pds[i];
        }
        return null;
    }

    /**
     * The object whose read and write methods the descriptor names; this node here
     */
    protected Object getPropTarget(PropertyDescriptor pd)
    {
        return this;
    }

    /**
     * The value of a property: by its descriptor, else by a getter named after it, else a user
     * property of that name
     */
    public Object getProperty(String name)
    {
        PropertyDescriptor pd = findPropertyDescriptor(name);
        Method getter = pd != null ? pd.getReadMethod() : null;
        Object target = pd != null ? getPropTarget(pd) : this;
        if (getter == null)
            getter = findAccessor(name, true);
        if (getter == null)
            return getUserProp(name);
        try
        {
            return getter.invoke(target);
        }
        catch (Exception ex)
        {
            throw new IllegalStateException("Can not get property " + name + " of " + this, ex);
        }
    }

    /**
     * Sets a property by its write method; the value is converted to the type of the property
     * if it is a string
     */
    public void setProperty(String name, Object value)
    {
        PropertyDescriptor pd = findPropertyDescriptor(name);
        Method setter = pd != null ? pd.getWriteMethod() : null;
        Object target = pd != null ? getPropTarget(pd) : this;
        if (setter == null)
            setter = findAccessor(name, false);
        if (setter == null)
        {
            if (value == null || value instanceof String)
            {
                setUserProp(name, (String)value);
                return;
            }
            throw new IllegalArgumentException("No property " + name + " on " + this);
        }
        Class type = setter.getParameterTypes()[0];
        Object useValue = value;
        if (value instanceof String && type != String.class)
            useValue = propValueFromString(name, type, (String)value);
        try
        {
            setter.invoke(target, useValue);
        }
        catch (Exception ex)
        {
            throw new IllegalStateException("Can not set property " + name + " of " + this, ex);
        }
        modified(0);
    }

    public void setProperty(String name, String value)
    {
        setProperty(name, (Object)value);
    }

    /**
     * The value a property of the type gets from the string; a subclass converts the values of
     * its own properties (e.g. enumerations by name)
     */
    protected Object propValueFromString(String propName, Class type, String value)
    {
        return PropertySupport.valueFromString(value, type);
    }

    protected Method findAccessor(String name, boolean getter)
    {
        String cap = PropertySupport.capitalize(name);
        for (Method m : getClass().getMethods())
        {
            if (getter && m.getParameterTypes().length == 0
                && (m.getName().equals("get" + cap) || m.getName().equals("is" + cap))
                && m.getReturnType() != void.class)
                return m;
            if (!getter && m.getParameterTypes().length == 1 && m.getName().equals("set" + cap))
                return m;
        }
        return null;
    }

    public UserPropertyDescriptor[] getUserPropDescs()
    {
        return _userPropDescs;
    }

    public void setUserPropDescs(UserPropertyDescriptor[] descs)
    {
        _userPropDescs = descs;
    }

    /**
     * The value of a user property, its default value if it was not set
     */
    public String getUserProp(String name)
    {
        if (_userProps != null && _userProps.containsKey(name))
            return _userProps.get(name);
        if (_userPropDescs != null)
        {
            for (int i = 0; i < _userPropDescs.length; i++)
            {
                if (_userPropDescs[i].getName().equals(name))
                    return _userPropDescs[i].getDefaultValue();
            }
        }
        return null;
    }

    public void setUserProp(String name, String value)
    {
        if (_userProps == null)
            _userProps = new LinkedHashMap<String, String>();
        if (value == null)
            _userProps.remove(name);
        else
            _userProps.put(name, value);
        modified(0);
    }

    // ////////////////////////////////////////////
    // Import/export
    // ////////////////////////////////////////////

    /**
     * Writes the name, the description, the user properties and the children
     */
    public void doExport(ImportExportContext context) throws IOException
    {
        context.exportVersion(0, CURRENT_VERSION);
        context.exportPropString(_name, "name");
        if (_description != null)
            context.exportPropString(_description, "description");
        if (_userProps != null && !_userProps.isEmpty())
            context.exportMapOfStrings(_userProps, "userProps");
        // The children that are there, without letting a subclass fill in more on demand
        if (_childrenExported && _children != null && !_children.isEmpty())
            context.exportList(childrenList(), "children");
    }

    public void doImportProperties(ImportExportContext context) throws IOException
    {
        _importing = true;
        _baseVersion = context.importVersion(0, CURRENT_VERSION);
        String name = context.importPropString("name");
        if (name != null)
            _name = name;
        String desc = context.importPropString("description");
        if (desc != null)
            _description = desc;
    }

    /**
     * Reads the user properties and the children (appended in the order they were written)
     */
    public void doImportObjects(ImportExportContext context) throws IOException
    {
        Map<String, String> props = context.importMapOfStrings("userProps", null);
        if (props != null && !props.isEmpty())
            _userProps = new LinkedHashMap<String, String>(props);
        List children = context.importList("children");
        if (children != null)
        {
            for (Object child : children)
            {
                if (child instanceof BaseNode)
                    insertChildInternal((BaseNode)child, -1);
            }
        }
    }

    /**
     * The node is complete; it is no longer being imported. A main node that wants to check
     * itself after an import ({@link CheckAfterImport}) does so now.
     */
    public void doImportEnd(ImportExportContext context) throws IOException
    {
        _importing = false;
        // A main node read from its file checks itself once it is complete
        if (this instanceof CheckAfterImport && this instanceof BaseMainNode
            && getResource() != null)
        {
            ((CheckAfterImport)this).checkAfterImport(getResource());
        }
    }

    /**
     * True while the node is being read, before the end step of its import
     */
    public boolean isImporting()
    {
        return _importing;
    }

    public ImportExportObject getChildAtIE(int i)
    {
        return getChildAt(i);
    }

    public ImportExportObject getAllChildAtIE(int i)
    {
        return getChildAtIE(i);
    }

    public int getAllChildCount()
    {
        return getChildCount();
    }

    /**
     * Writes a Java class body that rebuilds the node; a subclass that can be exported this way
     * overrides it
     */
    public void exportToJava(int indent, IPath packagePath, String packageBase, Writer os)
        throws IOException
    {
        throw new UnsupportedOperationException("Export to Java is not supported for: " + this);
    }

    /**
     * Writes a CSV line for the node, then (if asked) those of the nodes below it. The first
     * pathColumns + 1 columns hold the path: the node's name is in the column of its depth
     * below the node the export started with, the other path columns are empty; the
     * description follows.
     * 
     * @param path
     *            the names of the nodes above this one, down from where the export started;
     *            null for the node the export starts with
     * @param pathColumns
     *            the depth of the deepest node exported (e.g. {@link #getMaxDepth()} of the
     *            starting node)
     */
    public void exportToCsv(Writer os, List path, int pathColumns, boolean exportChildren)
        throws IOException
    {
        int depth = path == null ? 0 : path.size();
        for (int i = 0; i < depth; i++)
            os.write(',');
        os.write(csvQuote(getName()));
        for (int i = depth; i < pathColumns; i++)
            os.write(',');
        os.write(',');
        os.write(csvQuote(_description));
        os.write('\n');
        if (exportChildren)
        {
            List childPath = path == null ? new ArrayList() : new ArrayList(path);
            childPath.add(getName());
            int len = getChildCount();
            for (int i = 0; i < len; i++)
                getChildAt(i).exportToCsv(os, childPath, pathColumns, true);
        }
    }

    protected static String csvQuote(String s)
    {
        if (s == null)
            return "";
        if (s.indexOf(',') < 0 && s.indexOf('"') < 0 && s.indexOf('\n') < 0)
            return s;
        return "\"" + s.replace("\"", "\"\"") + "\"";
    }

    /**
     * The node as readable XML
     */
    public String exportToPrintableXmlString(boolean exportChildren) throws IOException
    {
        List<BaseNode> saved = null;
        if (!exportChildren)
        {
            saved = _children;
            _children = null;
        }
        try
        {
            return ImportExportXml.exportToXmlString(getRuntime(), this,
                _type != null && _type.getShortName() != null ? _type.getShortName()
                    : "node", true);
        }
        finally
        {
            if (!exportChildren)
                _children = saved;
        }
    }

    // ////////////////////////////////////////////
    // Comparing trees (see CompareTreesContext)
    // ////////////////////////////////////////////

    /**
     * Same name (and same type) as the derived node
     */
    public boolean isIdEqualToDerived(BaseNode derived, CompareTreesContext context)
    {
        if (derived == null)
            return false;
        if (getTypeNumber() != derived.getTypeNumber())
            return false;
        String name = getName();
        return name == null ? derived.getName() == null : name.equals(derived.getName());
    }

    /**
     * A max depth of 0 or less means no limit
     */
    public boolean checkDepth(CompareTreesContext context, int currentDepth, int maxDepth)
    {
        return maxDepth <= 0 || currentDepth < maxDepth;
    }

    public BaseNode checkOrigBeforeOpen(CompareTreesContext context, BaseNode derivedNode)
    {
        return this;
    }

    public boolean origMissingDerived(BaseNode derivedParent, CompareTreesContext context)
    {
        return true;
    }

    /**
     * A copy of this node alone; the comparison puts it into derivedParent
     */
    public BaseNode origMakeDerived(BaseNode derivedParent, CompareTreesContext context)
    {
        return (BaseNode)cloneNode(0);
    }

    public boolean derivedSetOrigNode(BaseNode origNode, boolean addedToOrigAndDerived, int depth,
        CompareTreesContext context)
    {
        return true;
    }

    public boolean derivedMissingOrig(CompareTreesContext context)
    {
        return false;
    }

    /**
     * Called on a derived node before its children are compared with those of the orig node:
     * the orig node whose children are to be used; the one given here
     */
    public BaseNode derivedBeforeCompare(CompareTreesContext context, BaseNode origParent)
    {
        return origParent;
    }

    public void subTreeFinished(CompareTreesContext context, BaseNode derivedNode, int depth,
        boolean allAdded, boolean newElem)
    {
    }

    // ////////////////////////////////////////////
    // Main node support
    // ////////////////////////////////////////////

    /**
     * Writes the main node to its file if it is dirty (with option 1: even if it is not); while
     * the runtime is in deferred save mode, the node is handed to the runtime, which saves it
     * when the mode ends
     */
    public void doSave(int options)
    {
        BaseMainNode main = getMainNode();
        if (main != null && main != this)
        {
            main.doSave(options);
            return;
        }
        if (main == null || (!isDirty() && (options & 1) == 0))
            return;
        AppRuntime runtime = getRuntime();
        if (runtime != null && runtime.isDeferredSaveMode())
        {
            runtime.addDeferredSaveNode((BaseMainNode)this);
            return;
        }
        IFile file = getResource();
        if (file == null)
        {
            _log.warn("No file to save " + this + " to");
            return;
        }
        beforeSave();
        try
        {
            ImportExportXml xml = new ImportExportXml(getRuntime(), file.getProject());
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            xml.exportMainNode(this, bos);
            InputStream is = new ByteArrayInputStream(bos.toByteArray());
            if (file.exists())
                file.setContents(is, true, false, null);
            else
                file.create(is, true, null);
            setDirty(false);
        }
        catch (IOException ex)
        {
            throw new IllegalStateException("Saving " + this + " to " + file, ex);
        }
        catch (CoreException ex)
        {
            throw new IllegalStateException("Saving " + this + " to " + file, ex);
        }
    }

    /**
     * Opens the node as asked for by the user: the editor shows it
     */
    public void uiOpen()
    {
        doOpen();
        AppEditor editor = getEditor();
        if (editor != null)
            editor.showNode(this, 0);
    }

    /**
     * A save asked for by the user
     */
    public void uiSave()
    {
        doSave(0);
    }

    /**
     * Saves the main node if its type says to save on each modification of a property
     */
    public void modifiedAndConditionalSave()
    {
        modified(0);
        BaseMainNode main = getMainNode();
        if (main != null && main.getBaseTypeNode() != null
            && main.getBaseTypeNode().isSaveOnPropModification())
            main.doSave(0);
    }

    /**
     * The first element of the iterator, or an exception if there is none
     */
    protected static BaseNode first(Iterator it)
    {
        if (!it.hasNext())
            throw new NoSuchElementException();
        return (BaseNode)it.next();
    }
}
