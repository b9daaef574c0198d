package com.valtano.transform.expr;

import com.valtano.base.BaseNode;

/**
 * When a map inherits from a parent map, the expressions taken over from the parent must refer to
 * the child map's own elements: this gives the child's counterpart of a node of the parent.
 */
public interface ParentToChildInheritance
{
    /**
     * @return the node of the child map that inherits from the parent's node, or null if there is
     *         none
     */
    public BaseNode getInheritedChild(BaseNode parent);
}
