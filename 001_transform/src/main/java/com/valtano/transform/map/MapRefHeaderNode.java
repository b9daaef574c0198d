/*
 * Tree node under a map node that lets a standard map be pasted in as a parent map of its own
 * standard map, and handles dropping a map ref. allowsPaste rejects a candidate unless both maps
 * are standard and the candidate defines every struct side that the child defines. doPasteSubclass
 * then picks an anchor map elem for each side. In batch test mode it takes the anchors from the
 * two test fields. Otherwise it asks the GUI handler, and it links the maps with addParentMap.
 * doAction and undoAction pair up for DROP_MAP: the first inserts the ref node and revalidates,
 * and the second deletes it.
 */
package com.valtano.transform.map;

import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.Environment;
import com.valtano.base.IBaseTree;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PasteException;
import com.valtano.base.TreeAction;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.TransformTreeActions;
import com.valtano.utillog.Log;

import org.eclipse.osgi.util.NLS;

public class MapRefHeaderNode extends BaseNodeImpl
{
   private static final Log _log = LoggerSupport.makeLogger();

   /**
    * Test-related variables to allow attachment without popping up the GUI. Any
    * that is not filled in is obtained from the GUI handler.
    */
   public MapElemNode       _testInputMapElem;
   public MapElemNode       _testOutputMapElem;

   public MapRefHeaderNode()
   {
      this(null);
   }

   public MapRefHeaderNode(BaseTypeNode typeNode)
   {
      super(typeNode);
   }

   @Override
   public BaseMainNode getMainNode()
   {
      // The parent must be a BaseMainNode, or the cast throws ClassCastException.
      return (BaseMainNode) getParentBaseNode();
   }

   @Override
   public void allowsPaste(IBaseTree tree, BaseNodeImpl pasteCandidate, int xferKind)
      throws PasteException
   {
      // Can only paste a standard map into a standard map
      MapNode childMapNode = (MapNode) getParentBaseNode();
      // Any other pairing, including a non-standard child or candidate, ends in the OnlyStandard
      // exception.
      if (childMapNode instanceof StandardMapNode
         && pasteCandidate instanceof StandardMapNode)
      {
         // The child needs at least one of its input or output map elems before anything can be
         // attached to it.
         if (childMapNode.getInputMapElem() == null
            && childMapNode.getOutputMapElem() == null)
            throw new PasteException(Messages.MapRefHeaderNode_MustDefineStructs, true);
         MapNode mapNode = (MapNode) pasteCandidate;
         // Each side that the child defines must also exist in the candidate. For example, a child
         // with an input elem rejects a candidate without one, while a child with no output elem
         // ignores the candidate's output.
         if ((childMapNode.getInputMapElem() != null && mapNode.getInputMapElem() == null)
            || (childMapNode.getOutputMapElem() != null && mapNode.getOutputMapElem() == null))
            throw new PasteException(
               Messages.MapRefHeaderNode_ParentMapMissingStructs, true);
      }
      else
         throw new PasteException(Messages.MapRefHeaderNode_OnlyStandard, true);
   }

   @Override
   public void doPasteSubclass(IBaseTree tree, BaseNodeImpl source_Node,
      int xferKind, int flavor, String dataFlavorId,
      TreeActionComposite treeActionComposite) throws PasteException
   {
      StandardMapNode childMapNode = (StandardMapNode) getParentBaseNode();
      MapElemNode inputMapElem = null;
      MapElemNode outputMapElem = null;

      // This cast relies on the source being a StandardMapNode, as allowsPaste requires.
      StandardMapNode mapNode = (StandardMapNode) source_Node;

      // Preset test anchors must each pass isPossibleRefAnchorWith against the candidate's
      // matching map elem. A null preset falls through to the GUI handler below.
      if (Environment.isBatchTestMode())
      {
         inputMapElem = _testInputMapElem;
         if (inputMapElem != null
            && !inputMapElem.isPossibleRefAnchorWith(mapNode.getInputMapElem()))
         {
            throw new PasteException(NLS.bind(
               Messages.MapRefHeaderNode_NoPossibleAnchor,
               mapNode.getInputMapElem()), true);
         }
         outputMapElem = _testOutputMapElem;
         if (outputMapElem != null
            && !outputMapElem.isPossibleRefAnchorWith(mapNode.getOutputMapElem()))
         {
            throw new PasteException(NLS.bind(
               Messages.MapRefHeaderNode_NoPossibleAnchor,
               mapNode.getOutputMapElem()), true);
         }
      }

      // Ensures that all the path prefixes are set for the map we are going
      // to paste in (this will do nothing if they are already set).
      mapNode.uiValidate(32);

      // Show it
      getEditor().showNode(childMapNode, 0);

      // The GUI handler that chooses anchors comes from the type found by findType and is cast to
      // GuiHandler.
      BaseTypeNode parentType = findType(202);
      GuiHandler handler = (GuiHandler) parentType.getGuiHandler();

      // The handler is asked only when no anchor is set yet and the child has an input map elem. A
      // null reply aborts the paste. A side that the child lacks stays null and is passed as null
      // to addParentMap.
      if (inputMapElem == null && childMapNode.getInputMapElem() != null)
      {
         inputMapElem = handler.getAttachElem(childMapNode.getInputMapElem(),
            mapNode.getInputMapElem(), MapNode.INPUT);
         if (inputMapElem == null)
            throw new PasteException(NLS.bind(
               Messages.MapRefHeaderNode_NoPossibleAnchor,
               mapNode.getInputMapElem()), true);
      }

      if (outputMapElem == null && childMapNode.getOutputMapElem() != null)
      {
         outputMapElem = handler.getAttachElem(childMapNode.getOutputMapElem(),
            mapNode.getOutputMapElem(), !MapNode.INPUT);
         if (outputMapElem == null)
            throw new PasteException(NLS.bind(
               Messages.MapRefHeaderNode_NoPossibleAnchor,
               mapNode.getOutputMapElem()), true);
      }

      // Links the pasted map as a parent through the chosen anchors and records the change in
      // treeActionComposite.
      childMapNode.addParentMap(mapNode, inputMapElem, outputMapElem,
         treeActionComposite);

      if (getEditor() != null)
         getEditor().refreshMainNode(childMapNode);
   }

   @Override
   public void doAction(TreeAction tAction)
   {
      int action = tAction.getAction();

      switch (action)
      {
         case TransformTreeActions.DROP_MAP:
            // For DROP_MAP the action's source node is expected to be a MapRefNode, which is
            // inserted as the first child of this header.
            MapRefNode mapRefNode = (MapRefNode) tAction.getSourceNode();
            // We are inserting it in the tree, so do that.
            mapRefNode.nodeInsert(tAction, this, 0);
            StandardMapNode childMap = (StandardMapNode) getParentBaseNode();
            // Marks the child map to be initialized again from its parents and flags it as
            // modified.
            childMap.setNeedInitFromParent(true);
            childMap.modified(0);

            // Indicate that the parent map ref needs redoing
            childMap.invalidateParentMap(mapRefNode.getParentMap());

            // Don't do full validation of all things
            childMap.uiValidate(0);
            if (getEditor() != null)
               getEditor().refreshMainNode(childMap);
            break;

         default:
            super.doAction(tAction);
      }
   }

   @Override
   public void undoAction(TreeAction tAction)
   {
      int action = tAction.getAction();

      switch (action)
      {
         case TransformTreeActions.DROP_MAP:
            // Reverses the insertion made by doAction by deleting the dropped ref node.
            MapRefNode mapRef = (MapRefNode) tAction.getSourceNode();
            mapRef.nodeDelete();
            _log.debug("Reset drop map on " + this);
            break;

         default:
            super.undoAction(tAction);
      }
   }

   /**
    * Callback that chooses where a parent map attaches. It starts from the child's map elem and
    * returns the anchor for attachMapElem, with input true for the input side. A null return
    * becomes a PasteException in doPasteSubclass.
    */
   public static interface GuiHandler
   {
      static final boolean INPUT = true;

      public MapElemNode getAttachElem(MapElemNode start,
         MapElemNode attachMapElem, boolean input);
   }

}
