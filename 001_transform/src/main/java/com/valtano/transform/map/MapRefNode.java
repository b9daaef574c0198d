package com.valtano.transform.map;

import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.IBaseTree;
import com.valtano.base.ImportExportContext;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PasteException;
import com.valtano.base.PropertyResultListener;
import com.valtano.base.TreeActionCommon;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.expr.ParentToChildInheritance;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.util.Map;
import org.eclipse.core.runtime.IStatus;

/**
 * Reference from a child map to the parent map it inherits from, naming the input and output map
 * elements of the child map that anchor the inheritance. It lives two levels below the child map,
 * under a ref header node.
 */
public class MapRefNode extends BaseNodeImpl implements
              ParentToChildInheritance
{
   private static final com.valtano.utillog.Log _log = LoggerSupport.makeLogger();

   public static final String PARENTMAP = "parentMap"; //$NON-NLS-1$

   public static final String INPUTMAPELEM = "inputMapElem"; //$NON-NLS-1$

   public static final String OUTPUTMAPELEM = "outputMapElem"; //$NON-NLS-1$

   public static final String REVERSEMAPPING = "reverseMapping"; //$NON-NLS-1$

   public static final String PARENTMAPINCARNATION = "parentMapIncarnation"; //$NON-NLS-1$

   protected MapElemNode _inputMapElem;

   protected MapElemNode _outputMapElem;

   protected boolean _reverseMapping;

   // Incarnation of the referenced parent map
   protected int _parentMapIncarnation;

   /**
    * Keyed by node of the parent map, valued by the equivalent inherited node in the child map; it
    * has to be set before getInheritedChild is called.
    */
   private Map _parentChildMap;

   public MapRefNode()
   {
      this(null);
   }

   public MapRefNode(BaseTypeNode type)
   {
      super(type);
   }

   public void setParentChildMap(Map parentChildMap)
   {
      _parentChildMap = parentChildMap;
   }

   public Map getParentChildMap()
   {
      return _parentChildMap;
   }

   public BaseNode getInheritedChild(BaseNode parent)
   {
      // Returns null for a parent node that has no inherited counterpart; throws if the
      // parent-child map was never set.
      return (BaseNode)_parentChildMap.get(parent);
   }

   public BaseMainNode getMainNode()
   {
      // The ref node's parent is the ref header, whose parent is the map itself, so the main node
      // is two levels up.
      if (getParentBaseNode() != null)
      {
         return (BaseMainNode)getParentBaseNode().getParentBaseNode();
      }
      return null;
   }

   public void beforeDelete(TreeActionCommon action)
   {
      super.beforeDelete(action);

      StandardMapNode childMap;
      // Deleting the reference changes what the child map inherits, so the child map is marked
      // dirty and revalidated against this reference before the deletion completes.
      if ((childMap = getChildMap()) != null)
      {
         // Validate the changed child map
         childMap.setDirty(true);
         ExecutionStatusInternal results = new ExecutionStatusImpl(
               getRuntime());
         childMap.validateParent(
                                 16384,
                                 this, getParentMap(), getInputMapElem(),
                                 getOutputMapElem(), results);
         // Any non-zero severity here is treated as an internal inconsistency, not a user error.
         if (results.getOverallSeverity() != IStatus.OK)
         {
            Util.impossible("Problem with map inheritance deletion: " //$NON-NLS-1$
                  + results);
         }
         if (getEditor() != null)
            getEditor().refreshMainNode(childMap);
      }
   }

   protected void modifiedSubclass(int indexPathCount)
   {
      super.modifiedSubclass(indexPathCount);
      // If the map is modified, then the child map
      // has to be validated
      if (getChildMap() != null)
         getChildMap().setDirty(true);

      // Other files may depend on the child map, so they are told it has changed too.
      if (getDependencyManager() != null && getChildMap() != null)
         getDependencyManager().referencedFilesChanged(getChildMap());
   }

   public StandardMapNode getChildMap()
   {
      BaseNode parent;
      if ((parent = getParentBaseNode()) != null)
      {
         return (StandardMapNode)parent.getParentBaseNode();
      }
      return null;
   }

   /**
    * Returns true when parentMap is the child map itself or, through the references in the ref
    * headers of the maps it inherits from, reaches the child map. This reference and references
    * without a parent map are skipped to avoid trivial recursion, so a true result means
    * inheriting would form a cycle.
    */
   public boolean checkForInheritLoop(StandardMapNode parentMap,
         StandardMapNode childMap)
   {

      if (_log.isDebugEnabled())
         _log.debug("checkForInheritLoop: " + parentMap); //$NON-NLS-1$

      if (parentMap == childMap)
         return true;

      // Check for all other inheritance below this point
      MapRefHeaderNode mapRefHeader = parentMap.getRefHeader();
      int len = mapRefHeader.getChildCount();
      for (int i = 0; i < len; i++)
      {
         MapRefNode mapRef = (MapRefNode)mapRefHeader.getChildAt(i);
         if (mapRef == this)
            continue; // Skip this one because we already checked
         if (mapRef.getParentMap() == null)
            continue;
         if (mapRef.checkForInheritLoop(mapRef.getParentMap(), childMap))
            return true;
      }

      return false;
   }

   /**
    * Returns true if this child map element is an ancestor of the child map
    * element for the otherMapRef for the given side (1 is the input side,
    * anything else the output side).
    */
   public boolean isAncestorOf(MapRefNode otherMapRef, int side)
   {
      // Any side value other than 1, including 0 or negative values, selects the output side.
      if (side == 1)
         return getInputMapElem().isAncestorOf(otherMapRef.getInputMapElem());
      else
         return getOutputMapElem().isAncestorOf(
               otherMapRef.getOutputMapElem());
   }

   public StandardMapNode getParentMap()
   {
      return _parentMap;
   }

   protected StandardMapNode _parentMap;

   public void setParentMap(StandardMapNode argMap) throws PasteException
   {
      _parentMap = argMap;
      if (_parentMap != null)
      {
         // Records the parent's incarnation at the time of setting, so a later change to the
         // parent map can be detected by comparing incarnations.
         _parentMapIncarnation = _parentMap.getIncarnation();
      }
   }

   public MapElemNode getInputMapElem()
   {
      return _inputMapElem;
   }

   public void setInputMapElem(MapElemNode argInputMapElem)
   {
      _inputMapElem = argInputMapElem;
   }

   public MapElemNode getOutputMapElem()
   {
      return _outputMapElem;
   }

   public void setOutputMapElem(MapElemNode argOutputMapElem)
   {
      _outputMapElem = argOutputMapElem;
   }

   public boolean isReverseMapping()
   {
      return _reverseMapping;
   }

   public void setReverseMapping(boolean reverseMapping)
   {
      _reverseMapping = reverseMapping;
   }

   public Object getReferencedObject()
   {
      StandardMapNode map = getParentMap();
      if (map == null)
         return null;

      return map;
   }

   public void setReferenceIncarnation(int inc)
   {
      _parentMapIncarnation = inc;
   }

   public int getReferenceIncarnation()
   {
      return _parentMapIncarnation;
   }

   /**
    * When we do properties, validate the child map first
    */
   public void doProperties(IBaseTree tree, PropertyResultListener subPrl,
         TreeActionComposite action)
   {
      // Throws if this node is not attached under a child map, since getChildMap then returns
      // null.
      getChildMap().uiValidate(0);
      super.doProperties(tree, subPrl, action);
   }

   /**
    * Here origNode is the cloned child map, not the original reference. The element references
    * still point into the original map, so they are resolved again by identifying path in the
    * clone; a side the reference leaves null stays null.
    */
   public void postCloneFixup(BaseNode origNode, int depth)
   {
      // After doing a clone, we need to find the proper child
      // map elem node that is equivalent and reset the references

      StandardMapNode childMap = (StandardMapNode)origNode;

      if (_log.isDebugEnabled())
         _log.debug("postCloneFixup: " + this + " childMap: " + childMap + " input: " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
               + _inputMapElem);

      if (_inputMapElem != null)
      {
         _inputMapElem = (MapElemNode)childMap.getInputMapElem()
               .findChildByPath(_inputMapElem.getIdentifyingPath());
         if (_inputMapElem == null)
            Util.impossible("Input map elem not found in child map"); //$NON-NLS-1$
      }

      if (_outputMapElem != null)
      {
         _outputMapElem = (MapElemNode)childMap.getOutputMapElem()
               .findChildByPath(_outputMapElem.getIdentifyingPath());
         if (_outputMapElem == null)
            Util.impossible("Output map elem not found in child map"); //$NON-NLS-1$
      }
   }

   private int _version;

   /**
    * Version 1 writes the parent map reference and both map elements; version 2 adds the parent
    * incarnation and the reverse flag. Raising this value requires a matching block in both export
    * and import.
    */
   private static final int CURRENT_VERSION = 2;

   public void doExport(ImportExportContext context) throws IOException
   {
      int version = CURRENT_VERSION;
      context.exportVersion(NodeTypeNumbers.MAP_REF, version);
      // Export always writes the current version, so both checks pass; they mirror the import
      // checks so the two stay in step.
      if (version >= 1)
      {
         context.exportPropByRef(_parentMap, PARENTMAP);
         context.exportObject(_inputMapElem, INPUTMAPELEM);
         context.exportObject(_outputMapElem, OUTPUTMAPELEM);
      }
      if (version >= 2)
      {
         context.exportPropInt(_parentMapIncarnation, PARENTMAPINCARNATION);
         context.exportPropBoolean(_reverseMapping, REVERSEMAPPING);
      }
      super.doExport(context);
   }

   public void doImportProperties(ImportExportContext context)
         throws IOException
   {
      // The version read here is kept in a field because doImportObjects runs later and must
      // decide, from the same version, whether the element objects were written.
      _version = context.importVersion(NodeTypeNumbers.MAP_REF,
            CURRENT_VERSION);
      if (_version >= 1)
      {
         _parentMap = (StandardMapNode)context.importPropByRef(PARENTMAP,
               190);
      }
      if (_version >= 2)
      {
         // Files written at version 1 lack these properties, so the incarnation and reverse flag
         // keep their default values.
         _parentMapIncarnation = context.importPropInt(PARENTMAPINCARNATION);
         _reverseMapping = context.importPropBoolean(REVERSEMAPPING);
      }
      super.doImportProperties(context);
   }

   public void doImportObjects(ImportExportContext context) throws IOException
   {
      if (_version >= 1)
      {
         _inputMapElem = (MapElemNode)context.importObject(INPUTMAPELEM);
         _outputMapElem = (MapElemNode)context.importObject(OUTPUTMAPELEM);
      }

      super.doImportObjects(context);
   }

   public String treeDisplayString()
   {
      String result = super.treeDisplayString();

      // Show the reverse spec if it is set
      if (isReverseMapping())
         result += Messages.MapRefNode_ReverseParen;

      return result;
   }

   public String toString()
   {
      return super.toString() + " input: " + _inputMapElem + " output: " //$NON-NLS-1$//$NON-NLS-2$
            + _outputMapElem;
   }

}
