package com.valtano.base;

import java.util.ArrayList;
import java.util.List;

/**
 * Visits the nodes of a subtree depth first, parents before their children. The subclass says
 * in {@link #visit(BaseNode)} whether the children of a node are to be visited too.
 */
public abstract class VisitNodes
{
    protected BaseNode _root;

    protected boolean _useReadOnly;

    protected boolean _changePossible;

    public VisitNodes(BaseNode root)
    {
        this(root, false);
    }

    /**
     * @param useReadOnly
     *            true to go through the read-only children (those there already, nothing is
     *            filled in on demand)
     */
    public VisitNodes(BaseNode root, boolean useReadOnly)
    {
        _root = root;
        _useReadOnly = useReadOnly;
    }

    /**
     * Set when the tree may change while it is visited: the children of each node are then
     * taken before they are visited, and nodes deleted meanwhile are skipped
     */
    public void setChangePossible(boolean changePossible)
    {
        _changePossible = changePossible;
    }

    /**
     * @return true to visit the children of the node too
     */
    public abstract boolean visit(BaseNode node);

    public void start()
    {
        // A null root visits nothing.
        if (_root != null)
            visitTree(_root);
    }

    protected void visitTree(BaseNode node)
    {
        // A false result skips only this node's subtree, not its siblings.
        if (!visit(node))
            return;
        if (_changePossible)
        {
            // The children are taken first, so nodes that visit adds, removes or moves do not
            // shift the indexes being walked.
            List<BaseNode> children = new ArrayList<BaseNode>();
            int len = childCount(node);
            for (int i = 0; i < len; i++)
                children.add(childAt(node, i));
            for (BaseNode child : children)
            {
                // A child deleted while an earlier sibling was visited is skipped.
                if (child.isDeleted())
                    continue;
                visitTree(child);
            }
        }
        else
        {
            // Indexes are read live here, so visit must not change the children of nodes on the
            // current path.
            int len = childCount(node);
            for (int i = 0; i < len; i++)
                visitTree(childAt(node, i));
        }
    }

    protected int childCount(BaseNode node)
    {
        // The read-only calls return only the children already there.
        return _useReadOnly ? node.getReadOnlyChildCount() : node.getChildCount();
    }

    protected BaseNode childAt(BaseNode node, int i)
    {
        return _useReadOnly ? node.getReadOnlyChildAt(i) : node.getChildAt(i);
    }
}
