package com.valtano.base;

/**
 * A tree of nodes as shown to the user (e.g. a viewer). The number tells the trees of one
 * editor apart; the type tells what kind of tree it is.
 */
public interface IBaseTree
{
    public String getName();

    public int getNumber();

    public int getType();

    public void setRootNode(BaseNode root);

    public void refresh(BaseNode node);

    public void refreshViewer();

    public void expandNode(BaseNode node);

    /**
     * Unlike expandNode, this also expands every node below the given one.
     */
    public void expandNodeAndChildren(BaseNode node);

    /**
     * Selects the node in the tree
     */
    public void selectNode(BaseNode node);

    /**
     * Selects the node as if the user had selected it, so that listeners of the selection are
     * told
     */
    public void userSelectNode(BaseNode node);
}
