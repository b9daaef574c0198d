/*
 * Represents one value in a value-map display, on either the source or the target side, and links
 * it to an element and to a partner node on the other side. A drop onto it is always treated as a
 * move. A paste onto it marks the pasted node as used. It then finds this node's child with the
 * same name, flags that child as used and as input, and points the child back at the pasted node.
 * Deleting a node clears the used flag on its partner, so the other side no longer shows it as
 * taken.
 */
package com.valtano.transform.map;

import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.IBaseTree;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PasteException;
import com.valtano.base.TreeActionCommon;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.struct.ElemNode;
import com.valtano.utillog.Log;

import java.awt.dnd.DnDConstants;

/**
 * One of value 1..2.. together in the valuemap display representing one
 * side. These nodes should be displayed horizontally.
 */
public class ValueMapElemNode extends BaseNodeImpl
{
    static private final Log _log = LoggerSupport.makeLogger();

    /**
     * Set to true for both the pasted node and its matching child during a paste, and cleared on
     * the partner when a node is deleted.
     */
    protected boolean        _used;

    /**
     * Set on the matching child during a paste. While it is true, allowsPaste rejects any further
     * paste onto this node.
     */
    protected boolean        _input;

    // Element on normalized side
    protected ElemNode       _elemNode;

    // On the source if target and vice versa
    protected ValueMapElemNode _inputSidePartner;

    public ValueMapElemNode(BaseTypeNode type)
    {
        super(type);
    }

    /**
     * Value-map element nodes report no owning main node.
     */
    public BaseMainNode getMainNode()
    {
        return null;
    }

    public boolean isUsed()
    {
        return _used;
    }

    public void setUsed(boolean used)
    {
        _used = used;
    }

    public boolean isInput()
    {
        return _input;
    }

    public void setInput(boolean input)
    {
        _input = input;
    }

    public ElemNode getElemNode()
    {
        return _elemNode;
    }

    public void setElemNode(ElemNode elemNode)
    {
        _elemNode = elemNode;
    }

    public ValueMapElemNode getInputSidePartner()
    {
        return _inputSidePartner;
    }

    public void setInputSidePartner(ValueMapElemNode inputSidePartner)
    {
        _inputSidePartner = inputSidePartner;
    }

    /**
     * The caller's transferAction is ignored and replaced with ACTION_MOVE before the base drop
     * runs.
     */
    public void uiDrop(IBaseTree uiTree, BaseNode uiDragNode,
      int transferAction, int location, boolean topLevelNode)
      throws PasteException
    {

        // Drag and drop is always a move
        super.uiDrop(uiTree, uiDragNode, DnDConstants.ACTION_MOVE, location,
          topLevelNode);
    }

    public void allowsPaste(IBaseTree clipboardTree,
      BaseNodeImpl clipboardPasteNode, int actualAction) throws PasteException
    {
        // The base checks run first, so their exceptions win over the two rejections below.
        super.allowsPaste(clipboardTree, clipboardPasteNode, actualAction);
        if (isInput())
        {
            throw new PasteException(
              Messages.ValueMapElemNode_CannotPasteOnInputValue);
        }
        // Do not allow a paste from the input side
        if ((clipboardPasteNode.getParentBaseNode() instanceof ValueMapElemNode))
        {
            throw new PasteException(
              Messages.ValueMapElemNode_CannotPasteFromInputValue);
        }
    }

    protected void doPasteSubclass(IBaseTree clipboardTree,
      BaseNodeImpl clipboardPasteNode, int actualAction, int location,
      String containerName, TreeActionComposite outerCAction)
    {
        super.doPasteSubclass(clipboardTree, clipboardPasteNode, actualAction,
          location, containerName, outerCAction);

        ((ValueMapElemNode)clipboardPasteNode).setUsed(true);

        // Find the right one on the other side and set the same
        for (int i = 0, len = getChildCount(); i < len; i++)
        {
            ValueMapElemNode childNode = (ValueMapElemNode)getChildAt(i);
            if (!childNode.getName().equals(clipboardPasteNode.getName()))
            {
                continue;
            }
            childNode.setUsed(true);
            childNode.setInput(true);
            // The back-link lets afterDelete on this child clear the used flag on the pasted node.
            childNode.setInputSidePartner((ValueMapElemNode)clipboardPasteNode);
            childNode.treeCellModified();
            break;
        }

        // Both nodes are refreshed so that their changed used flags show in the tree.
        treeCellModified();
        clipboardPasteNode.treeCellModified();
    }

    public void afterDelete(com.valtano.base.BaseNode baseParent,
      TreeActionCommon cAction)
    {
        // The value is on the other side, and the used flag needs to be
        // cleared there too
        if (getInputSidePartner() != null)
        {
            getInputSidePartner().setUsed(false);
            getInputSidePartner().treeCellModified();
        }

        // The parent is marked first and then the whole viewer is refreshed, so the removed node's
        // row and its siblings are redrawn.
        baseParent.treeCellModified();

        IBaseTree tree = baseParent.getTree();
        tree.refreshViewer();
    }
}
