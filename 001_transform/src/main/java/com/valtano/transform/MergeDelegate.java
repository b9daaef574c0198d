package com.valtano.transform;

import com.valtano.base.BaseNode;
import com.valtano.base.CompareTreesContext;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.struct.ElemNode;
import com.valtano.utillog.Log;

import org.eclipse.core.runtime.IStatus;

/**
 * The steps of a tree comparison in merge mode (CompareTreesContext._userData bit 0x400000): a
 * three-way merge of the orig tree into the derived tree. The common ancestor of both
 * (TransformCompareTreesContext._ancestorStruct) decides which side made a change:
 * <ul>
 * <li>a node only the orig has is added to the derived tree, unless the ancestor has it too (then
 * the derived side deleted it);
 * <li>a node only the derived tree has is kept, unless the ancestor has it too (then the orig side
 * deleted it, and it is deleted from the derived tree);
 * <li>a node both have takes the values the orig changed since the ancestor, and keeps the values
 * the derived side changed.
 * </ul>
 * Without an ancestor the merge only adds: nothing is deleted and values are not taken over.
 */
public class MergeDelegate
{
    private static final Log _log = LoggerSupport.makeLogger();

    /**
     * @return the ancestor's node at the place of the given node, or null when there is none (or
     *         no ancestor)
     */
    protected static BaseNode findAncestor(MergeNode node, BaseNode placeNode,
        TransformCompareTreesContext context)
    {
        // Without an ancestor every lookup gives null. Nothing then counts as deleted, and no
        // values are taken over.
        if (context._ancestorStruct == null)
        {
            return null;
        }
        return node.findAncestor(placeNode, context);
    }

    /**
     * The orig node has no counterpart in the derived tree.
     * 
     * @return true if it is to be added to the derived tree
     */
    public static boolean origMissingDerived(MergeNode origNode, BaseNode derivedParent,
        TransformCompareTreesContext context)
    {
        // With no derived parent there is nowhere to add the copy, so nothing is added.
        if (derivedParent == null)
        {
            return false;
        }
        // The orig node is looked up in the ancestor at its own place. If the ancestor has it but
        // the derived tree lacks it, the derived side deleted it.
        boolean deletedInDerived = findAncestor(origNode, origNode, context) != null;
        if (_log.isDebugEnabled())
        {
            _log.debug("merge origMissingDerived: " + origNode
                + (deletedInDerived ? " deleted in derived" : " adding"));
        }
        return !deletedInDerived;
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
                // Sets the struct before the namespace is copied, so the URI is entered into the
                // target struct's own namespace entries. Without a struct in the context, the
                // clone keeps its struct.
                newElem.setStructNode(context._structNode);
            }
            // Cleared so the copy does not refer to an element inherited in the orig tree.
            newElem.setInheritedElem(null);
            try
            {
                newElem.copyNamespaceUriFrom((ElemNode)origNode);
            }
            catch (DesignException ex)
            {
                // A namespace the target cannot take is reported under the exception's reason code
                // when results are collected. Either way the copy is still returned, without that
                // namespace.
                if (context._results != null)
                {
                    context._results.addItem(IStatus.ERROR, ex.getReason(), ex);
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
     * Both trees have the node: the derived node takes the values the orig changed since the
     * ancestor.
     * 
     * @return true, so the children are merged too; false when there is no orig node
     */
    public static boolean derivedSetOrigNode(BaseNode origNode, MergeNode derivedNode,
        boolean addedToOrigAndDerived, int depth, TransformCompareTreesContext context)
    {
        if (origNode == null)
        {
            // Without an orig node the children are not compared.
            return false;
        }
        BaseNode ancestorNode = findAncestor(derivedNode, origNode, context);
        if (ancestorNode != null)
        {
            // Values are taken over only when the ancestor has the node. Otherwise the derived
            // values stay as they are.
            derivedNode.checkAndSetFromOrig(origNode, ancestorNode, context);
        }
        else if (_log.isDebugEnabled())
        {
            _log.debug("merge derivedSetOrigNode: no ancestor, keeping " + derivedNode);
        }
        // Children are merged whether or not values were taken over.
        return true;
    }

    /**
     * The derived tree has a node the orig lacks.
     * 
     * @return true if the node was deleted from the derived tree (the orig deleted it)
     */
    public static boolean derivedMissingOrig(MergeNode derivedNode, CompareTreesContext context)
    {
        // Merge mode expects a TransformCompareTreesContext; any other context fails this cast.
        TransformCompareTreesContext tcontext = (TransformCompareTreesContext)context;
        // Absent from the ancestor means the derived side added the node, so it is kept.
        if (findAncestor(derivedNode, derivedNode, tcontext) == null)
        {
            // Added in the derived tree
            return false;
        }
        if (_log.isDebugEnabled())
        {
            _log.debug("merge derivedMissingOrig: deleted in orig, deleting " + derivedNode);
        }
        // Dirty marking is suppressed during the delete. The previous setting is restored in
        // finally, so a failing delete does not leave it switched off.
        boolean prevIgnore = derivedNode.startIgnoreSetDirty();
        try
        {
            derivedNode.nodeDelete();
        }
        finally
        {
            derivedNode.endIgnoreSetDirty(prevIgnore);
        }
        return true;
    }

    /**
     * A subtree of the orig tree has been merged into the derived node: the derived node is marked
     * changed.
     */
    public static void subTreeFinished(TransformCompareTreesContext context, MergeNode origNode,
        BaseNode derivedNode, int depth)
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("merge subTreeFinished: " + origNode + " into: " + derivedNode + " depth: "
                + depth);
        }
        if (derivedNode != null)
        {
            // Runs once the whole subtree is merged. A null derived node is skipped.
            derivedNode.modified(0);
        }
    }
}
