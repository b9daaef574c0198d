package com.valtano.base;

/**
 * An item to be pasted with a node that is not one of its regular children, e.g. an expression
 * held at an index of its holder. The paste puts it at the same index of the copy.
 */
public class PasteGetChildrenHelper
{
    protected BaseNode _node;

    protected int _index;

    /**
     * Neither the node nor the index is checked; a null node shows as "null at 2" in toString.
     */
    public PasteGetChildrenHelper(BaseNode node, int index)
    {
        _node = node;
        _index = index;
    }

    public BaseNode getNode()
    {
        return _node;
    }

    public int getIndex()
    {
        return _index;
    }

    public String toString()
    {
        return _node + " at " + _index;
    }
}
