package com.valtano.base;

/**
 * A node together with the index of a child of it, e.g. the child that a lookup is positioned
 * on; -1 when there is none.
 */
public interface NodeAndIndex
{
    public BaseNode getBaseNode();

    public void setBaseNode(BaseNode node);

    /**
     * -1 when no child is meant.
     */
    public int getIndex();

    public void setIndex(int index);
}
