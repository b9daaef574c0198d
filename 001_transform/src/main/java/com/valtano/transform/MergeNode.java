package com.valtano.transform;

import com.valtano.base.BaseNode;
import com.valtano.base.CompareTreesContext;

/**
 * A node whose tree can be merged into another tree of the same kind by a tree comparison in merge
 * mode (CompareTreesContext._userData bit 0x400000). In that mode the node hands each comparison
 * step to MergeDelegate, which runs a three-way merge: the orig tree is merged into the derived
 * tree, and the common ancestor of both (TransformCompareTreesContext._ancestorStruct) tells which
 * side made each change.
 */
public interface MergeNode extends BaseNode
{
    /**
     * Bit of CompareTreesContext._userData that selects merge mode.
     */
    public static final int MERGE_MODE = 0x400000;

    /**
     * Called on the orig node when the derived tree has no counterpart.
     * 
     * @return true if a derived copy is to be made (by origMakeDerived) and added to derivedParent
     */
    public boolean origMissingDerived(BaseNode derivedParent, CompareTreesContext context);

    /**
     * @return the new derived node made from this orig node
     */
    public BaseNode origMakeDerived(BaseNode derivedParent, CompareTreesContext context);

    /**
     * Called on the derived node with its counterpart in the orig tree.
     * 
     * @return true if the children should be compared too
     */
    public boolean derivedSetOrigNode(BaseNode origNode, boolean addedToOrigAndDerived, int depth,
        CompareTreesContext context);

    /**
     * Called on the derived node when the orig tree has no counterpart.
     * 
     * @return true if the node was deleted from the derived tree
     */
    public boolean derivedMissingOrig(CompareTreesContext context);

    /**
     * @return the node of the common ancestor tree at the same place as the given node, or null if
     *         the ancestor has none
     */
    public BaseNode findAncestor(BaseNode origElem, TransformCompareTreesContext context);

    /**
     * Takes over into this (derived) node the values the orig changed since the ancestor
     * (savedOrig), keeping the values this node changed itself.
     */
    public void checkAndSetFromOrig(BaseNode origElem, BaseNode savedOrig,
        TransformCompareTreesContext context);
}
