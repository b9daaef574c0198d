package com.valtano.transform;

import com.valtano.base.BaseNode;
import com.valtano.base.CompareTreesContext;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.struct.ElemNode;
import com.valtano.utillog.Log;

/**
 * The steps of a tree comparison in merge mode (CompareTreesContext._userData bit 0x400000). A
 * merge brings the nodes of the orig tree into the derived tree: nodes that only the orig has are
 * copied into the derived tree, nodes that only the derived tree has are kept, and for nodes that
 * both have, the derived node keeps its own values and takes from the orig only the descriptive
 * texts it has none of.
 */
public class MergeDelegate
{
    private static final Log _log = LoggerSupport.makeLogger();

    /**
     * The orig node has no counterpart in the derived tree: it is added, as long as there is a
     * derived parent to add it to.
     */
    public static boolean origMissingDerived(MergeNode origNode, BaseNode derivedParent,
        TransformCompareTreesContext context)
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("merge origMissingDerived: " + origNode + " parent: " + derivedParent);
        }
        return derivedParent != null;
    }

    /**
     * Makes the derived copy of an orig node that the derived tree lacks. The copy is of the node
     * alone (its children are merged in turn); an element copy belongs to the struct being merged
     * into and carries no inheritance from the orig.
     */
    public static BaseNode origMakeDerived(MergeNode origNode, BaseNode derivedParent,
        TransformCompareTreesContext context)
    {
        BaseNode newNode = (BaseNode)origNode.cloneNode(1);
        if (newNode instanceof ElemNode && origNode instanceof ElemNode)
        {
            ElemNode newElem = (ElemNode)newNode;
            if (context._structNode != null)
            {
                newElem.setStructNode(context._structNode);
            }
            newElem.setInheritedElem(null);
            try
            {
                newElem.copyNamespaceUriFrom((ElemNode)origNode);
            }
            catch (DesignException ex)
            {
                if (context._results != null)
                {
                    context._results.addItem(4, ex.getReason(), ex);
                }
            }
        }
        if (_log.isDebugEnabled())
        {
            _log.debug("merge origMakeDerived: " + origNode + " made: " + newNode);
        }
        return newNode;
    }

    /**
     * Both trees have the node. The derived node keeps its values; the descriptive texts that it
     * lacks are taken from the orig.
     * 
     * @return true, so the children are merged too; false when there is no orig node
     */
    public static boolean derivedSetOrigNode(BaseNode origNode, MergeNode derivedNode,
        boolean addedToOrigAndDerived, int depth, TransformCompareTreesContext context)
    {
        if (origNode == null)
        {
            return false;
        }

        if (origNode instanceof ElemNode && derivedNode instanceof ElemNode)
        {
            ElemNode orig = (ElemNode)origNode;
            ElemNode derived = (ElemNode)derivedNode;
            boolean changed = false;
            for (int i = ElemNode.TEXT_FIRST; i <= ElemNode.TEXT_LAST; i++)
            {
                String origText = orig.getText(i);
                String derivedText = derived.getText(i);
                if ((derivedText == null || derivedText.length() == 0) && origText != null
                    && origText.length() > 0)
                {
                    derived.setText(i, origText);
                    changed = true;
                }
            }
            if (changed && _log.isDebugEnabled())
            {
                _log.debug("merge derivedSetOrigNode: took texts from orig: " + orig);
            }
        }
        return true;
    }

    /**
     * The derived tree has a node the orig lacks: a merge only adds, so the node stays.
     * 
     * @return false, nothing was deleted
     */
    public static boolean derivedMissingOrig(MergeNode derivedNode, CompareTreesContext context)
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("merge derivedMissingOrig: keeping " + derivedNode);
        }
        return false;
    }

    /**
     * A subtree of the orig tree has been merged into the derived node.
     */
    public static void subTreeFinished(TransformCompareTreesContext context, MergeNode origNode,
        BaseNode derivedNode, int depth)
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("merge subTreeFinished: " + origNode + " into: " + derivedNode + " depth: "
                + depth);
        }
    }
}
