package com.valtano.base;

/**
 * A plain node (e.g. a folder of references) that is a direct child of its main node; it has
 * no content of its own beyond its name and children
 */
public class ParentIsMainNodeImpl extends BaseNodeImpl
{
    /**
     * Without a node type; the one-argument constructor also accepts a null type.
     */
    public ParentIsMainNodeImpl()
    {
        this(null);
    }

    public ParentIsMainNodeImpl(BaseTypeNode type)
    {
        super(type);
    }

    /**
     * The parent, which must be a main node
     */
    public BaseMainNode getMainNode()
    {
        BaseNode parent = getParentBaseNode();
        if (parent == null)
            return null;
        // A parent that is not itself a main node is asked for its own main node, so deeper
        // nesting still finds one.
        if (parent instanceof BaseMainNode)
            return (BaseMainNode)parent;
        return parent.getMainNode();
    }
}
