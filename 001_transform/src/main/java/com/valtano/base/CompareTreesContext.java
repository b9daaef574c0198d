package com.valtano.base;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Compares an original tree with a tree derived from it (e.g. a map's elements with the
 * structure they come from) and lets the nodes bring the derived tree in line. The nodes decide
 * through the comparison hooks of {@link BaseNode}: which derived node is the counterpart of an
 * original one, how deep to go, what to do with a node found on one side only.
 * <p>
 * The subclass carries what the nodes need to know about the comparison in progress;
 * {@link #_userData} holds flags telling the nodes what kind of comparison it is.
 */
public abstract class CompareTreesContext
{
    /**
     * Flags of the comparison, meaningful to the nodes
     */
    public int _userData;

    /**
     * The depth below which original nodes are not opened; 0 for no limit
     */
    public int _maxDepth;

    /**
     * Use the read-only children of the original nodes
     */
    public boolean _origUseReadOnly;

    /**
     * Use all children of the derived nodes (see {@link BaseNode#allChildren()})
     */
    public boolean _derivedUseAll;

    /**
     * Check added derived nodes too
     */
    public boolean _checkAddedNode;

    /**
     * The options derived nodes made for original ones are inserted with (see
     * {@link BaseNodeImpl#nodeInsert(BaseNode, IBaseTree, int, int)})
     */
    public int _insertNewOptions;

    /**
     * Set by a derived node told its counterpart when the children of the pair are not to be
     * compared; cleared again once the pair is done
     */
    public boolean _stayOnSameOrig;

    /**
     * The original nodes being compared, from the top down to the current one
     */
    protected Stack<BaseNode> _origStack = new Stack<BaseNode>();

    /**
     * The root of the derived tree of the comparison in progress
     */
    protected BaseNode _derivedRoot;

    /**
     * Compares the subtree of the original node with the one of its derived counterpart
     */
    public void compareSubTree(BaseNode origNode, BaseNode derivedNode)
    {
        // A fresh stack per comparison, so nodes left by an earlier, aborted call do not count as
        // reentered.
        _origStack = new Stack<BaseNode>();
        _derivedRoot = derivedNode;
        // Runs after the derived root is set; a subclass can push the ancestors of origNode so
        // that they count as reentered too.
        initOrigStack();
        compare(origNode, derivedNode, 0, false);
    }

    /**
     * Puts on the stack the original nodes above the one the comparison starts with; none here
     */
    public void initOrigStack()
    {
    }

    /**
     * True if the original node is already being compared further up (a recursive
     * definition); it is then not opened again
     */
    protected boolean reenteredOrig(BaseNode origNode, BaseNode derivedRoot)
    {
        for (BaseNode look : _origStack)
        {
            if (look == origNode)
                return true;
        }
        return false;
    }

    /**
     * Compares one pair and, if the nodes allow, their children: each original child is matched
     * with a derived child it calls equal; an original child with no counterpart may get one
     * made, which is inserted with {@link #_insertNewOptions} after the derived child of the
     * previous original child; a derived child with no counterpart is told so.
     * 
     * @param addedToBoth
     *            true if the derived node was just made for the original one
     */
    protected void compare(BaseNode origNode, BaseNode derivedNode, int depth, boolean addedToBoth)
    {
        // Cleared first so only a flag raised by this pair's derivedSetOrigNode counts.
        _stayOnSameOrig = false;
        // False means the derived node refuses the pair: nothing else happens, not even
        // subTreeFinished.
        if (!derivedNode.derivedSetOrigNode(origNode, addedToBoth, depth, this))
            return;
        if (_stayOnSameOrig)
        {
            // Cleared before subTreeFinished so the hooks run there see no stale flag.
            _stayOnSameOrig = false;
            origNode.subTreeFinished(this, derivedNode, depth, false, addedToBoth);
            return;
        }
        // The stack holds only ancestors of this pair, so a hit means a recursive definition; it
        // returns without subTreeFinished.
        if (reenteredOrig(origNode, _derivedRoot))
            return;
        // Stays true only if no original child found an existing derived child, including when
        // there are no children.
        boolean allAdded = true;
        if (!origNode.checkDepth(this, depth, _maxDepth))
        {
            origNode.subTreeFinished(this, derivedNode, depth, false, addedToBoth);
            return;
        }
        // Either hook may return null to skip the children; derivedBeforeCompare may also hand
        // back another original node whose children are used instead.
        BaseNode openOrig = origNode.checkOrigBeforeOpen(this, derivedNode);
        if (openOrig != null)
            openOrig = derivedNode.derivedBeforeCompare(this, openOrig);
        if (openOrig == null)
        {
            origNode.subTreeFinished(this, derivedNode, depth, false, addedToBoth);
            return;
        }
        // origNode is pushed, not openOrig, because reentrance is checked on origNode; the pop in
        // finally keeps the stack balanced when a hook throws.
        _origStack.push(origNode);
        try
        {
            List<BaseNode> origChildren = origChildren(openOrig);
            // A copy from which matched children are removed, so each derived child pairs with at
            // most one original child, the first equal one in order.
            List<BaseNode> unmatched = derivedChildren(derivedNode);
            BaseNode previousDerived = null;
            for (BaseNode origChild : origChildren)
            {
                BaseNode match = null;
                for (BaseNode derivedChild : unmatched)
                {
                    if (origChild.isIdEqualToDerived(derivedChild, this))
                    {
                        match = derivedChild;
                        break;
                    }
                }
                if (match != null)
                {
                    unmatched.remove(match);
                    allAdded = false;
                    previousDerived = match;
                    compare(origChild, match, depth + 1, false);
                }
                else if (origChild.origMissingDerived(derivedNode, this))
                {
                    BaseNode made = origChild.origMakeDerived(derivedNode, this);
                    if (made != null)
                    {
                        // origMakeDerived may already have inserted the node; it is inserted here
                        // only otherwise. The index is taken now because earlier insertions shift
                        // it: previous at 2 gives position 3, no previous gives 0.
                        if (made.getParentBaseNode() != derivedNode)
                        {
                            int position = previousDerived == null ? 0
                                : derivedNode.getIndex(previousDerived) + 1;
                            ((BaseNodeImpl)made).nodeInsert(derivedNode, null, position,
                                _insertNewOptions);
                        }
                        // The made node becomes the anchor, so later made nodes keep the order of
                        // the original children.
                        previousDerived = made;
                        compare(origChild, made, depth + 1, true);
                    }
                }
            }
            // Leftovers are handled only after all original children, since any of them could
            // still have matched.
            for (BaseNode derivedChild : unmatched)
            {
                // A derived child may have been deleted while earlier children were compared.
                if (!derivedChild.isDeleted())
                    derivedChild.derivedMissingOrig(this);
            }
        }
        finally
        {
            _origStack.pop();
        }
        // Reached only when the children were walked; every early exit above calls its own
        // subTreeFinished or none.
        origNode.subTreeFinished(this, derivedNode, depth, allAdded, addedToBoth);
    }

    protected List<BaseNode> origChildren(BaseNode node)
    {
        List<BaseNode> list = new ArrayList<BaseNode>();
        // The count and the accessor must come from the same kind of children, read-only or not.
        int len = _origUseReadOnly ? node.getReadOnlyChildCount() : node.getChildCount();
        for (int i = 0; i < len; i++)
            list.add(_origUseReadOnly ? node.getReadOnlyChildAt(i) : node.getChildAt(i));
        return list;
    }

    protected List<BaseNode> derivedChildren(BaseNode node)
    {
        List<BaseNode> list = new ArrayList<BaseNode>();
        if (_derivedUseAll)
        {
            java.util.Iterator it = node.allChildren();
            while (it.hasNext())
                list.add((BaseNode)it.next());
        }
        else
        {
            int len = node.getChildCount();
            for (int i = 0; i < len; i++)
                list.add(node.getChildAt(i));
        }
        return list;
    }

    public String toString()
    {
        return getClass().getSimpleName() + " userData: 0x" + Integer.toHexString(_userData)
            + " maxDepth: " + _maxDepth;
    }
}
