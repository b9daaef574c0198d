package com.valtano.base;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

/**
 * A node of the tree model. Every structure, map, function, representation and status object is
 * such a node: it has a type ({@link BaseTypeNode}), a name, a parent and an ordered list of
 * children, and belongs to a main node (the root object stored in one file).
 * <p>
 * Paths are the names of the nodes from the top of the main node's tree down to this node, each
 * preceded by {@link #SEPARATOR}, e.g. "/root/a/b".
 */
public interface BaseNode extends ImportExportObject
{
    /**
     * Separates the names in a node path
     */
    public static final String SEPARATOR = "/";

    /**
     * Lets the caller of {@link BaseNode#getVisibleXpathToAncestor(TreePath, Map, int, HandleQualifier)}
     * add a qualifying predicate to some of the steps of the path.
     */
    public interface HandleQualifier
    {
        /**
         * True if the node's step gets no qualifier at all
         */
        public boolean isUnqualified(BaseNode unqualCheckNode);

        /**
         * The predicate to append to the node's step, null for none
         */
        public String addQualifier(BaseNode addNode, Map nsNodeMap);
    }

    // ////////////////////////////////////////////
    // Type, name, identity
    // ////////////////////////////////////////////

    public BaseTypeNode getBaseTypeNode();

    /**
     * 0 for a node without a type.
     */
    public int getTypeNumber();

    /**
     * Finds another registered node type of the same runtime
     */
    public BaseTypeNode findType(int type);

    public AppRuntime getRuntime();

    public AppEditor getEditor();

    public String getName();

    public void setName(String name);

    /**
     * The name without any prefix or index; the name itself unless a subclass knows better
     */
    public String getLocalName();

    public String getDescription();

    public void setDescription(String description);

    public boolean hasDescriptions();

    /**
     * A node without a type is visible.
     */
    public boolean isVisible();

    public boolean isDeleted();

    public void setDeleted(boolean deleted);

    public String getIdentifyingPath();

    public String getFullIdentifyingPath();

    /**
     * The names from the root below the main node, each preceded by the separator; the main node's
     * name appears only in its own path.
     */
    public String getPathToRoot();

    public String getPathToRoot(char separator);

    public String getVisiblePath();

    public String treeDisplayString();

    public String listDisplayString();

    public String toString();

    // ////////////////////////////////////////////
    // Tree structure
    // ////////////////////////////////////////////

    public BaseNode getParentBaseNode();

    public void setParentBaseNode(BaseNode parent);

    public BaseMainNode getMainNode();

    public IProject getProjectNode();

    /**
     * The topmost node below the main node; a node with no main node above it gets the top of its
     * tree.
     */
    public BaseNode getRoot();

    public boolean isRoot();

    /**
     * 0 for the root.
     */
    public int getLevel();

    /**
     * 0 for a node without children; a node whose child has a child gives 2.
     */
    public int getMaxDepth();

    public int getChildCount();

    /**
     * Null when the node has no children at all; otherwise an index out of range throws.
     */
    public BaseNode getChildAt(int index);

    public int getIndex(BaseNode child);

    public int getPositionInParent();

    public Iterator children();

    public Object[] getChildren();

    /**
     * The read-only variants look only at the children already there, without letting a subclass
     * fill in more.
     */
    public List getReadOnlyChildren();

    /**
     * An invisible child is replaced by its own visible children, recursively.
     */
    public List getVisibleChildren();

    public List getReadOnlyVisibleChildren();

    public int getReadOnlyChildCount();

    public BaseNode getReadOnlyChildAt(int index);

    public Iterator allChildren();

    public BaseNode findChildByName(String name);

    public BaseNode findChildByNameReadOnly(String name);

    public BaseNode findChildByType(int type);

    public BaseNode findChildByType(BaseTypeNode type);

    /**
     * A leading separator starts at the root, whose name must be the first step; without it the
     * path is relative to this node. Null if a step is not found.
     */
    public BaseNode findChildByPath(String path);

    public BaseNode getFirstVisible();

    public BaseNode getSharedAncestor(BaseNode other);

    /**
     * Document order: an ancestor comes before its descendants, and siblings go by index. False
     * for nodes in different trees.
     */
    public boolean follows(BaseNode other);

    /**
     * A node counts as its own ancestor.
     */
    public boolean isAncestorOf(BaseNode node);

    /**
     * 1-based among the siblings with the same local name; e.g. the second a of the children a, b,
     * a gets 2.
     */
    public int getNodeNameIndex();

    public int getNodeNameIndexUsingComparator();

    public boolean hasMultipleWithSameName();

    public String getQualifiedName(String name, int qualifyingIndexOffset);

    public String getQualifiedName(int options, String name, int qualifyingIndexOffset);

    public BaseNode findChildByLocalQualifiedNameIgnoreCase(String qualifiedName);

    /**
     * Includes the root and this node, but not the main node.
     */
    public TreePath getTreePathToRoot();

    /**
     * The ancestor itself is left out; null if it is not above this node.
     */
    public TreePath getTreePathToAncestor(BaseNode ancestor);

    /**
     * Both ends are included; null if the node is neither this node nor below it.
     */
    public TreePath getTreePathToNode(BaseNode node);

    public IBaseTree getTree();

    public void setTree(IBaseTree tree);

    public IDeltaListener getListener();

    public String getVisibleXpathToAncestor(TreePath path, Map nsNodeMap, int options);

    public String getVisibleXpathToAncestor(TreePath path, Map nsNodeMap, int options,
            HandleQualifier handleQualifier);

    public List getVisibleXpathListToAncestor(TreePath path, Map nsNodeMap, int options);

    public List getVisibleXpathListToAncestor(TreePath path, Map nsNodeMap, int options,
            HandleQualifier handleQualifier);

    /**
     * Option bit 1 gives the bare local name, without "[n]".
     */
    public String getXpathName(Map nsNodeMap, int options, int qualifyingIndexOffset);

    // ////////////////////////////////////////////
    // Changing the tree
    // ////////////////////////////////////////////

    public void nodeInsert(BaseNode parent, IBaseTree tree, int position);

    /**
     * INSERT_NO_MODIFY, INSERT_NO_CREATED and INSERT_NO_FIRE each skip one step.
     */
    public void nodeInsert(BaseNode parent, IBaseTree tree, int position, int options);

    public void nodeInsert(TreeAction action, BaseNode parent, int options);

    /**
     * beforeDelete runs while the node is still in the tree and afterDelete after its removal; the
     * whole subtree is marked deleted.
     */
    public void nodeDelete();

    public void nodeDelete(TreeActionCommon action);

    public void nodeDeleteAllChildren(TreeActionCommon action);

    /**
     * Runs no hooks, sets no deleted flags and fires no listener event; the old parent is marked
     * modified.
     */
    public void removeFromParent();

    /**
     * The index counts the siblings after this node is taken out; -1 or an index past the end puts
     * it last.
     */
    public void move(int newIndex);

    public void uiExpand(IBaseTree tree, int levels);

    public void uiPaste(BaseNode sourceNode, int position, int transferAction,
            TreeActionComposite cAction) throws PasteException;

    public boolean isFollowingSibling(BaseNode other);

    /**
     * Runs no hook and marks nothing modified.
     */
    public void allRemove(int index);

    public void uiDelete();

    public void uiDelete(TreeActionComposite cAction);

    public void fireAdd(int index);

    public void fireRefresh();

    public void doPaste(IBaseTree tree, BaseNode sourceNode, int transferAction,
            int position, String newName) throws PasteException;

    public void doPaste(IBaseTree tree, BaseNode sourceNode, int transferAction,
            int position, String newName, TreeActionComposite cAction)
            throws PasteException;

    public void allowsPaste(IBaseTree tree, BaseNodeImpl pasteCandidate, int transferAction)
            throws PasteException;

    /**
     * The children are copied in order; the copy has no parent.
     */
    public BaseNode cloneTree(int reason);

    /**
     * Only the node itself: it has no parent and no children, and is neither deleted nor dirty.
     */
    public Object cloneNode(int reason);

    /**
     * Called once the copy is in place, with the main node it now belongs to; level is 0 at the
     * top of the copy.
     */
    public void postCloneFixup(BaseNode newReposNode, int level);

    // ////////////////////////////////////////////
    // State, hooks
    // ////////////////////////////////////////////

    public void modified(int options);

    public void treeCellModified();

    /**
     * Returns the previous flag. Hand it to endIgnoreSetDirty so that nested uses restore the
     * outer state.
     */
    public boolean startIgnoreSetDirty();

    public void endIgnoreSetDirty(boolean previous);

    public boolean isIgnoreSetDirty();

    /**
     * Called from the constructor, so it runs before a subclass's own field initializers.
     */
    public void initNodeState();

    public void created(TreeActionCommon cAction);

    public void recreated();

    public void beforeDelete(TreeActionCommon action);

    public void afterDelete(BaseNode parent, TreeActionCommon action);

    public void beforeSave();

    public void doOpen();

    public void doAction(TreeAction action);

    public void undoAction(TreeAction action);

    public void doProperties(IBaseTree tree, PropertyResultListener prl,
            TreeActionComposite cAction);

    public boolean isAskPropertiesOnAdd();

    /**
     * The status is null when there is no runtime.
     */
    public BaseExecutionStatus uiValidate(int options);

    public void uiValidate(int options, BaseExecutionStatus status);

    public void getReferencedNodes(Set nodeSet, boolean needSubreferences);

    public void referencedNodeModified(IFile file);

    public boolean referencedNodeMoved(IFile oldFile, IFile newFile);

    public IFile getResource();

    // ////////////////////////////////////////////
    // Properties
    // ////////////////////////////////////////////

    public Object getProperty(String name);

    /**
     * Uses the property's write method, else a public setter named after it. Failing both, a null
     * or string value goes to a user property.
     */
    public void setProperty(String name, Object value);

    public void setProperty(String name, String value);

    public java.beans.PropertyDescriptor[] getPropertyDescriptors();

    public UserPropertyDescriptor[] getUserPropDescs();

    public void setUserPropDescs(UserPropertyDescriptor[] descs);

    /**
     * Gives the default of its descriptor if the property was never set or was set to null.
     */
    public String getUserProp(String name);

    public void setUserProp(String name, String value);

    // ////////////////////////////////////////////
    // Import/export
    // ////////////////////////////////////////////

    public void exportToJava(int indent, IPath packagePath, String packageBase, Writer os)
            throws IOException;

    public void exportToCsv(Writer os, List path, int pathColumns, boolean exportChildren)
            throws IOException;

    public String exportToPrintableXmlString(boolean exportChildren) throws IOException;

    // ////////////////////////////////////////////
    // Comparing an original tree with a derived one (see CompareTreesContext)
    // ////////////////////////////////////////////

    /**
     * Called on an orig node: true if the derived node is its counterpart
     */
    public boolean isIdEqualToDerived(BaseNode derived, CompareTreesContext context);

    /**
     * Called on an orig node: true if its children are to be compared at this depth
     */
    public boolean checkDepth(CompareTreesContext context, int currentDepth, int maxDepth);

    /**
     * Called on an orig node before its children are compared: the node whose children are to
     * be used, null to not compare them
     */
    public BaseNode checkOrigBeforeOpen(CompareTreesContext context, BaseNode derivedNode);

    /**
     * Called on an orig node when the derived tree has no counterpart: true if one is to be
     * made by {@link #origMakeDerived(BaseNode, CompareTreesContext)}
     */
    public boolean origMissingDerived(BaseNode derivedParent, CompareTreesContext context);

    /**
     * Called on an orig node: makes its counterpart for the derived tree, which the comparison
     * then puts into derivedParent; null for none
     */
    public BaseNode origMakeDerived(BaseNode derivedParent, CompareTreesContext context);

    /**
     * Called on a derived node with its counterpart: true if the children are to be compared
     */
    public boolean derivedSetOrigNode(BaseNode origNode, boolean addedToOrigAndDerived, int depth,
        CompareTreesContext context);

    /**
     * Called on a derived node that has no counterpart: true if it was deleted
     */
    public boolean derivedMissingOrig(CompareTreesContext context);

    /**
     * Called on a derived node before its children are compared: the orig node whose children
     * are to be used, null to not compare them
     */
    public BaseNode derivedBeforeCompare(CompareTreesContext context, BaseNode origParent);

    /**
     * Called on an orig node when the comparison of its subtree is done
     */
    public void subTreeFinished(CompareTreesContext context, BaseNode derivedNode, int depth,
        boolean allAdded, boolean newElem);
}
