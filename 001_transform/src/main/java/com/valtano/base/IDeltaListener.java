package com.valtano.base;

/**
 * Told about changes of the tree below a node, e.g. by the viewer that shows the tree
 */
public interface IDeltaListener
{
    /**
     * The child is the node just added below the parent.
     */
    public void add(BaseNode parent, BaseNode child);

    public void remove(BaseNode parent, BaseNode child);

    public void refresh(BaseNode node);
}
