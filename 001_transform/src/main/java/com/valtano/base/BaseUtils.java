package com.valtano.base;

import java.util.Collection;
import java.util.Iterator;

/**
 * Helpers over sets of nodes
 */
public class BaseUtils
{
    /**
     * The nearest node that is an ancestor of (or the same as) every node of the collection;
     * null for an empty collection or for nodes not in one tree
     */
    public static BaseNode findCommonRoot(Collection nodes)
    {
        BaseNode common = null;
        Iterator it = nodes.iterator();
        while (it.hasNext())
        {
            BaseNode node = (BaseNode)it.next();
            // Null entries are skipped, so a collection holding only nulls gives null as well.
            if (node == null)
                continue;
            if (common == null)
            {
                common = node;
                continue;
            }
            common = common.getSharedAncestor(node);
            // Once two nodes share no ancestor no later node can give them one, so the loop stops
            // early.
            if (common == null)
                return null;
        }
        return common;
    }
}
