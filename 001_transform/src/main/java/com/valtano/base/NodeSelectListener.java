package com.valtano.base;

/**
 * Told when a node of a tree is selected (or a new node is to be shown selected)
 */
public interface NodeSelectListener
{
    /**
     * The tree argument tells a listener attached to several trees which one changed.
     */
    public void selectionChanged(IBaseTree tree, BaseNode node, boolean reveal);
}
