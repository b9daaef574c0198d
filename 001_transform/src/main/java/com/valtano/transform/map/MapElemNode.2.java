package com.valtano.transform.map;
import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.base.HasChildrenToShow;
import com.valtano.transform.Compatibility;
import com.valtano.transform.DesignException;
import com.valtano.transform.IsInput;
import com.valtano.transform.NamespaceHolderDelegate;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.functions.IterNode;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.rep.xml.XmlRepNode;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.runtime.rep.XmlRepRuntimeImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MapElemNode extends RuntimeElemNodeImpl implements Compatibility, NamespaceHolderElem, IsInput, HasChildrenToShow
{
   
   private int                _mapElemFlags;

   protected MapNode          _mapNode;
   
   // 0 means no such set (not just no codes)
   protected int              _valueSetIndex;
   
   // The user name of the element this one inherits from
   protected String           _inheritsFromUserName;

   // The number of uses of this node and all the descendents of this node.
   protected int              _usedCount;
   
   // True if this node is used for a value mapping
   protected boolean          _usedValueExpr;

   // The number of uses for a value mapping (including any descendents as
   // descendents)
   protected int              _usedCountValueExpr;

   // The output element lists, one per expression index
   protected List[]           _outputElems;

   protected ElemNode         _elemNode;
   
   protected MapElemNode      _parentMapElem;
   
   protected static boolean   _gettingElemNodeToUse;

   /**
    * @return a set of strings containing the code values that are valid
    *         to use
    */
   public Set getCodeValues()
   {
      // The value set stored at _valueSetIndex is one string with codes separated by '|'; e.g.
      // "A|B|A" gives the set {A, B}, duplicates collapsing.
      String[] valueArray = StringUtils.split((String)getMapNode().getValueSets().get(_valueSetIndex),
                                              '|');

      Set valueSet = new HashSet();

      for (int i = 0; i < valueArray.length; i++)
      {
         valueSet.add(valueArray[i]);
      }

      return valueSet;
   }

   /**
    * @return true if this element contains a set of values
    */
   public boolean containsValues()
   {
      // Index 0 means there is no value set, so any non-zero index counts as having values.
      if (_valueSetIndex != 0)
         return true;
      
      return false;
   }

   /**
    * Resets the used state of this node.
    */
   protected void allocateUsedState()
   {
      _usedValueExpr = false;
      _usedCountValueExpr = 0;
      // One slot per expression index; every slot starts null, which getOutputElems() returns to
      // mean no output elements.
      _outputElems = new ArrayList[9];
     
      setChildrenToShow(false);
   }

   public void markUsed()
   {
      getMapNode().getNsHolderDelegate(this).markNamespaceUsed(getNamespaceIndex());
   }

   public RuntimeElemNode getRootElem()
   {
      if (isInput())
      {
         return getMapNode().getInputMapElem();
      }
      return getMapNode().getOutputMapElem();
   }

   public RepRuntime getEffectiveRep()
   {
      // Always use one from the element if there is one
      if (getRepRuntime() != null)
      {
         return getRepRuntime();
      }
      return getMainEffectiveRep();
   }

   /**
    * Returns the appropriate Rep for the main node.
    */
   public RepRuntime getMainEffectiveRep()
   {
      if (isInput())
      {
         return getMapNode().getEffectiveInputRepRuntime();
      }
      return getMapNode().getEffectiveOutputRepRuntime();
   }

   protected XmlRepRuntimeImpl getAndCheckXmlRepRuntime()
   {
      RepRuntime repRuntime = null;
      if (isInput())
      {
         if (_mapNode.getInputStruct() != null)
         {
            repRuntime = _mapNode.getInputStruct().getXmlRepRuntime(null);
         }
         else
         {
            repRuntime = _mapNode.getInputXmlRepRuntime();
         }
      }
      else
      {
         if (_mapNode.getOutputStruct() != null)
         {
            repRuntime = _mapNode.getOutputStruct().getXmlRepRuntime(null);
         }
         else
         {
            repRuntime = _mapNode.getOutputXmlRepRuntime();
         }
      }

      if (repRuntime instanceof XmlRepRuntimeImpl)
      {
         return (XmlRepRuntimeImpl)repRuntime;
      }

      throw new DesignException(112, ElemNode.NSCHECK_NO_REP_MSG + getStructNode());
   }

   public void setName(String namespaceUri, String localname)
   {
      // If there is a namespace uri, check it
      // Don't set the namespace index here, it happened before
      getMapNode().getNsHolderDelegate(this).checkName(this, localname, namespaceUri,
	 namespaceUri != null ? getAndCheckXmlRepRuntime(): null);
      super.setName(localname);
   }

   public void setNamespaceUri(String namespaceUri, XmlRepRuntimeImpl xmlRepNode)
   {
      getMapNode().getNsHolderDelegate(this).checkNamespaceUri(
         this, namespaceUri, xmlRepNode);
   }

   /**
    * Sets the namespace URI, performing checking if necessary
    */
   protected void setNamespaceUri(String namespaceUri)
   {
      // A null URI means no namespace, stored as index 0, without needing a rep.
      if (namespaceUri == null)
      {
         setNamespaceIndex(0);
         return;
      }

      XmlRepRuntimeImpl xmlRep = getAndCheckXmlRepRuntime();

      // There isn't even a rep to set the namespace
      if (xmlRep == null)
      {
         setNamespaceIndex(0);
         return;
      }

      setNamespaceUri(namespaceUri, xmlRep);
   }

   public String getName()
   {
      if (_mapNode == null)
      {
         return super.getName();
      }
      // -1 marks a namespace index not yet resolved; it is fixed up lazily on first use.
      if (_namespaceIndex == -1)
      {
         fixupVersion2NamespaceIndex();
      }

      return getMapNode().getElemQName(super.getName(), this);
   }
   
   public String getName(Map<String,NamespaceNode> nsNodeMap)
   {
      String namespaceUri = getNamespaceUriForRuntime();
      return NamespaceHolderDelegate.makeQName(this, nsNodeMap, namespaceUri, getLocalName());
   }

   public String getLocalName()
   {
      return XmlUtils.qNameToLocalName(super.getName());
   }

   /**
    * Fixes up the namespace index (when it is -1) and the local name from the
    * XML rep of the struct.
    */
   private void fixupVersion2NamespaceIndex()
   {
      StructNode structNode;
      if (isInput())
      {
         structNode = getMapNode().getInputStruct();
      }
      else
      {
         structNode = getMapNode().getOutputStruct();
      }

      // With no struct, no XML rep or no element found, the index falls to 0 (no namespace) so
      // that later getName() calls do not retry the fixup.
      if (structNode == null)
      {
         _namespaceIndex = 0;
         return;
      }

      XmlRepNode xmlRep = (XmlRepNode)structNode.getRepByType(172);
      if (xmlRep == null)
      {
         _namespaceIndex = 0;
         return;
      }
      
      NamespaceHolderDelegate nsHolder = getMapNode().getNsHolderDelegate(this);
      if (nsHolder == null)
         return;
      
      // checkName() may leave _namespaceIndex at -1 when it cannot resolve the name; the block
      // below then takes the namespace from the matching struct element.
      String qName = nsHolder.checkName(this, _name, (XmlRepRuntimeImpl)xmlRep.getRepRuntime());

      // If we didn't work on the first pass (through checkName, indicated by a
      // _namespaceIndex (of -1) we'll have to go and look at the element itself
      // to get the namespace
      if (_namespaceIndex == -1)
      {
         ElemNode elemNode;
         // A node with no parent maps to the struct's root element; otherwise the parent's path is
         // looked up and the child found by name.
         if (getParentBaseNode() == null)
         {
            elemNode = structNode.getRootElem();
         }
         else
         {
            String parentPath = getParentBaseNode().getIdentifyingPath();
            elemNode = structNode.findElem(parentPath);
            if (elemNode == null)
            {
               _namespaceIndex = 0;
               return;
            }
            
            // Map this elem to the child by name
            elemNode = (ElemNode)elemNode.findChildByName(_name);
            if (elemNode == null)
            {
               _namespaceIndex = 0;
               return;
            }
         }

         NamespaceNode nsNode = elemNode.getNamespaceNode();
         if (nsNode == null)
         {
            _namespaceIndex = 0;
         }
         else
         {
            _namespaceIndex = nsHolder.addElemNamespace(nsNode);
         }
      }

      // Fix up the name to use the localname
      _name = XmlUtils.qNameToLocalName(qName);
   }

   public String getNamespaceUri()
   {
      return getNamespaceUri(false);
   }

   public String getNamespaceUri(boolean ignoreDefault)
   {
      if (_namespaceIndex == -1)
      {
         fixupVersion2NamespaceIndex();
      }
      
      // Attributes NEVER have the default namespace
      if (_elemType == 1)
      {
         ignoreDefault = true;
      }
      return getMapNode().getElemNamespaceUri(this, ignoreDefault);
   }
   
   public String getXpathName(Map nsNodeMap, int options, int qualifyingIndexOffset)
   {
      String namespaceUri = getNamespaceUriForRuntime();
      return getXpathName(nsNodeMap, namespaceUri, options,
         qualifyingIndexOffset);
   }


   // ///////////////////////////////////////////////////////////////////
   // Execution
   // ///////////////////////////////////////////////////////////////////

   protected void setMainNodeNeedsRootIoExpr(boolean needs)
   {
      _mapNode.setNeedsRootIoExpr(this, needs);
   }

   // ///////////////////////////////////////////////////////////////////
   // Screen flow
   // ///////////////////////////////////////////////////////////////////

   /**
    * Returns the input and output elems that are mapped by elems in this
    * subtree.
    */
   void getMappedElems(List mappedInputElems, List mappedOutputElems)
   {
      boolean found = false;

      // An input element is recorded once if any expression index maps it to at least one output
      // element.
      int len = getExprCount();
      for (int i = 0; i < len; i++)
      {
         List<MapElemRef> elems = getOutputElems(i);
         if (elems != null && elems.size() > 0)
         {
            for (MapElemRef outRef: elems)
            {
               found = true;
               mappedOutputElems.add(outRef._outputElem);
            }
         }
      }

      if (found)
      {
         mappedInputElems.add(this);
      }

      // Now all the children
      int len1 = getReadOnlyChildCount();
      for (int i1 = 0; i1 < len1; i1++)
      {
         MapElemNode temp = (MapElemNode)getReadOnlyChildAt(i1);
         temp.getMappedElems(mappedInputElems, mappedOutputElems);
      }
   }

   /**
    * Adds the elements in this subtree whose value expression uses no input
    * elements.
    */
   void getNoInputMapElems(List mappedOutputElems)
   {
      // Expression index 6 is the one checked here; an element qualifies only when that expression
      // exists and references no input elements.
      ExprNode expr = getExpr(6);
      if (expr != null)
      {
         LinkedHashSet inElems = new LinkedHashSet();
        expr.getInputMapElems(inElems);
        if (inElems.size() == 0)
        {
           mappedOutputElems.add(this);
        }
      }

      // Now all the children
      int len1 = getReadOnlyChildCount();
      for (int i1 = 0; i1 < len1; i1++)
      {
         MapElemNode temp = (MapElemNode)getReadOnlyChildAt(i1);
         temp.getNoInputMapElems(mappedOutputElems);
      }
   }

   public String getStructUserName()
   {
      if (isInput())
      {
         return getMapNode().getInputStructUserName();
      }
      else
      {
         return getMapNode().getOutputStructUserName();
      }
   }

   public String getInheritsFromUserName()
   {
      return _inheritsFromUserName;
   }

   public void setInheritsFromUserName(String name)
   {
      _inheritsFromUserName = name;
   }

   /**
    * Exports the map element to CSV including the expressions used.
    * If writeInputDesc is true, a column with the input description is
    * written; if writeOutputDesc is true, a column with the output
    * description is written.
    */
   public void exportToCsvWithExpr(Writer os, boolean writeInputDesc, boolean writeOutputDesc) throws IOException
   {
      // Write out all the expressions and where they are actually mapped
      int len = getExprCount();
      for (int i = 0; i < len; i++)
      {
         List<MapElemRef> elems = getOutputElems(i);
         if (elems != null && elems.size() > 0)
         {
            for (MapElemRef outRef: elems)
            {
               exportExprLineToCsv(os, i, outRef._outputElem, writeInputDesc, writeOutputDesc);
            }
         }
      }

      // Now all the children
      int len1 = getReadOnlyChildCount();
      for (int i = 0; i < len1; i++)
      {
         MapElemNode temp = (MapElemNode)getReadOnlyChildAt(i);
         temp.exportToCsvWithExpr(os, writeInputDesc, writeOutputDesc);
      }
   }

   /**
    * Exports a single CSV line of the map element with an attached expression
    */
   protected void exportExprLineToCsv(Writer os, int exprIndex, MapElemNode outputElem, boolean writeInputDesc, boolean writeOutputDesc)
      throws IOException
   {
      // Identifying paths begin with a separator, which substring(1) strips before writing.
      os.write(getIdentifyingPath().substring(1));
      os.write(",");
      if (writeInputDesc)
      {
         if (getDescription() != null)
         {
            os.write(Util.escapeForCsv(getDescription()));
         }
         os.write(",");
      }
      os.write(getExprDisplayNames()[exprIndex]);
      os.write(",");
      os.write(outputElem.getIdentifyingPath().substring(1));
      os.write(",");

      if (writeOutputDesc)
      {
         if (outputElem.getDescription() != null)
         {
            os.write(Util.escapeForCsv(outputElem.getDescription()));
         }
         os.write(",");
      }

      ExprNode expr = outputElem.getExpr(exprIndex);
      String exprText = null;
      ExprMapElemRefNode elemRefExpr = null;
      
      // Remove a Concat with a single argument
      if (expr.getFunc() != null && expr.getFunc().getName().equals("Concat") 
     	     && expr.getArgCount(null) == 1)
      {
     	  expr = (ExprMapElemRefNode)expr.getArgValue(0, null);
      }
      if (expr instanceof ExprMapElemRefNode)
         elemRefExpr = (ExprMapElemRefNode)expr;

      if (elemRefExpr != null && elemRefExpr.getReferencedNode() == this)
         exprText = Messages.MapElemNode_DefaultMapping;
      if (exprText == null)
      {
         StringBuffer sb = new StringBuffer();
         // The original expression is exported, not the unwrapped one, so the text shows the
         // single-argument Concat as stored.
         outputElem.getExpr(exprIndex).exportAsText(sb, 0);
   
         exprText = Util.escapeForCsv(sb.toString());
      }
      os.write(exprText);
      os.write("\n");
   }
   
   /**
    * Exports a line for an output which is not mapped.
    */
   void exportOutputOnlyLineToCsv(Writer os, int exprIndex, boolean writeInputDesc, boolean writeOutputDesc)
      throws IOException
   {
      os.write(Messages.MapElemNode_none);
      os.write(",");
      // Write the input field and description
      if (writeInputDesc)
      {
         // An empty input description column keeps the columns aligned with exportExprLineToCsv().
         os.write(",");
      }
      os.write(getExprDisplayNames()[exprIndex]);
      os.write(",");
      os.write(getIdentifyingPath().substring(1));
      os.write(",");
      
      if (writeOutputDesc)
      {
         if (getDescription() != null)
         {
            os.write(Util.escapeForCsv(getDescription()));
         }
         os.write(",");
      }
      
      StringBuffer sb = new StringBuffer();
      ExprNode expr = getExpr(exprIndex);
      if (expr != null)
         expr.exportAsText(sb, 0);
      os.write(Util.escapeForCsv(sb.toString()));
      os.write("\n");
   }

   public boolean isCompatAncestorOf(Compatibility other, int itemType)
   {
      if (other instanceof MapElemNode)
      {
         return isAncestorOf((MapElemNode)other);
      }

      // Else it is an iter expr
      if (itemType == 0)
      {
         ExprNode otherExpr = (ExprNode)other;
         if (!(otherExpr.getFunc() instanceof IterNode))
         {
            Util.impossible("May only be used on iter expr");
         }

         IterNode iterNode = (IterNode)otherExpr.getFunc();

         return iterNode.isCompatDescendentOf(this, otherExpr);
      }
      return false;
   }

   public String toCompatString()
   {
      return toString();
   }

   // ////////////////////////////////////////////////////////////
   // Getters and setters
   // ////////////////////////////////////////////////////////////

   public BaseMainNode getMainNode()
   {
      return _mapNode;
   }
   
   public StructNode getStructNode()
   {
      if (isInput())
         return getMapNode().getInputStruct();
      else
         return getMapNode().getOutputStruct();
   }

   public MapNode getMapNode()
   {
      return (MapNode)getMainNode();
   }

   public void setMapNode(MapNode argMapNode)
   {
      _mapNode = argMapNode;
   }

   public ElemNode getElemNodeToUse(String childElem)
   {
      // Always start off with the one in the map elem
      ElemNode elemNode = getElemNode();

      if (elemNode == null)
         return elemNode;

      StructNode structToUse;

      if (isInput())
      {
         structToUse = _mapNode.getInputStruct();
      }
      else
      {
         structToUse = _mapNode.getOutputStruct();
      }

      // There just is no struct node
      if (structToUse == null)
         return elemNode;

      // Look the element up in the struct to use if it belongs to another
      // struct; the assertion for element not found is disabled meanwhile
      try
      {
         // Lookups in the other struct may not find the element; the conditional validation stays
         // allowed until the finally block ends it, even when an exception is thrown.
         ElemNode.startCondValidateAllow();
         // The path lookup is done only when the map element's ElemNode belongs to a struct other
         // than the current input or output struct.
         if (elemNode.getStructNode() != structToUse)
         {
            // Tells appendNodeIndex() to add sibling indexes while the path
            // is built
            try
            {
               _gettingElemNodeToUse = true;
               String elemPath = getIdentifyingPath();
               elemNode = structToUse.findElem(elemPath);
            }
            finally
            {
               // Cleared in finally so a failed lookup does not leave later path building in
               // sibling-index mode.
               _gettingElemNodeToUse = false;
            }
         }

         if (childElem == null)
            return elemNode;

         return (ElemNode)elemNode.findChildByName(childElem);
      }
      finally
      {
         ElemNode.endCondValidateAllow();
      }
   }

   @Override
   public void appendNodeIndex(StringBuffer path, char openBracket, char closeBracket)
   {
      // This flag is set only while getElemNodeToUse() builds a path to look the element up in
      // another struct, so a sibling index is written only when it tells same-named siblings
      // apart; otherwise the normal index is appended.
      if (_gettingElemNodeToUse)
      {
         // Only add an index if we actually need one - if there isn't
         // another index with this name (the situation where there are no
         // previous siblings with the same name)
         
         ElemNode elemNode = getElemNode();
         // Unrolled or split elements never get an index and are not counted as same-named
         // siblings below.
         if (isUnrolledOrSplit())
         {
            // These are never unique, they never get a number
            return;
         }
         // Only repeating elements (max occurs unbounded as -1, or above 1) can have same-named
         // siblings that need an index.
         if ((elemNode.getOccurMaxTimes() == -1) || (elemNode.getOccurMaxTimes() > 1))
         {
            int nodeIndex = getNodeNameIndex();
            if (nodeIndex > 1)
            {
              BaseNode parentNode = getParentBaseNode();
              if (parentNode == null)
              {
                 // Defensive
                 return;
              }
              int childLen = parentNode.getReadOnlyChildCount();
      
              // The number of times we have found one with the same name
              int index = 0;
              // Counts the same-named, non-unrolled siblings before this node; if none come first,
              // this node is addressed by name alone, e.g. the first of two "item" children gets
              // no index and the second gets one.
              for (int j = 0; j < childLen ; j++)
              {
                MapElemNode childNode = (MapElemNode)parentNode.getReadOnlyChildAt(j);
         
                // We are at the one we mean
                if (this == childNode)
                {
                   if (index == 0)
                   {
                      // We must be unique
                      return;
                   }
                   super.appendNodeIndex(path, openBracket, closeBracket);
                   return;
                }
                
                // Is the same name
                if (getName().equals(childNode.getName()))
                {
                   if (!childNode.isUnrolledOrSplit())
                   {
                      // Bump the count
                      index++;
                   }
                }
              }
            }
         }
      }

      super.appendNodeIndex(path, openBracket, closeBracket);
   }

   public ElemNode getElemNode()
   {
      return _elemNode;
   }

   public void setElemNode(ElemNode elem)
   {
      _elemNode = elem;
   }

   public boolean mustIter()
   {
      // Unrolled elements never iterate
      if (!isUnrolled())
      {
         return super.canIter();
      }

      return false;
   }

   public boolean canIter()
   {
      // Unrolled elements never iterate
      if (!isUnrolled())
      {
         boolean retValue = super.canIter();

         // When the base rule forbids iteration, a recursive expand may still allow it.
         if (!retValue)
         {
            // They might be the case for a recursive expand
            return allowsRecursiveExpand();
         }
         else
            return retValue;
      }

      return false;
   }

   public boolean isOptional()
   {
      // Unrolled elements are optional only if their minimum occurrence is 0
      if (!isUnrolled())
      {
         return super.isOptional();
      }
      // An unrolled element is optional only when its own minimum occurrence is 0.
      if (super.getOccurMinTimes() == 0)
      {
         return true;
      }

      return false;
   }

   public int getOccurMaxTimes()
   {
      // All unrolled elements are 1
      if (!isUnrolled())
      {
         return super.getOccurMaxTimes();
      }
      // Each unrolled element stands for one occurrence, so its max occurrence is 1.
      return 1;
   }

   public MapElemNode getParentMapElem()
   {
      return _parentMapElem;
   }

   public void setParentMapElem(MapElemNode argParentMapElem)
   {
      _parentMapElem = argParentMapElem;
   }

   public ExprHolderNode getInheritedExprHolder()
   {
      return getParentMapElem();
   }

   
   public int getUsedCountValueExpr()
   {
      return _usedCountValueExpr;
   }

   /**
    * Sets the value mapping which includes any descendents, that are used with
    * value mapping. This is a count because it gets set and unset and we don't
    * want it to go away if one of many are unset.
    */
   private void setUsedCountValueExpr(int usedCount)
   {
      _usedCountValueExpr = usedCount;
   }

   /**
    * Returns the list of output elements this is mapped to for the given
    * expression index, or null if there is none.
    */
   public List getOutputElems(int index)
   {
      return _outputElems[index];
   }

   /**
    * Adds the output elem pairs for the given index to the list
    */
   public void getOutputElemPairs(List<MapElemRef> list, int index)
   {
      if (_outputElems[index] == null)
         return;

      int len = _outputElems[index].size();
      for (int i = 0; i < len; i++)
      {
         list.add((MapElemRef)_outputElems[index].get(i));
      }
   }

   /**
    * Recursively gets the output elements and their mapped elements.
    */
   public void getOutputElemPairsForChildren(List<MapElemRef> list, int index)
   {
      getOutputElemPairs(list, index);
      
      // Children are visited only when some descendant is used in a value mapping, since otherwise
      // none has output pairs to add.
      if (_usedCountValueExpr > 0)
      {
         int len = getReadOnlyChildCount();
         for (int i = 0; i < len; i++)
         {
            MapElemNode child = (MapElemNode)getReadOnlyChildAt(i);
            child.getOutputElemPairsForChildren(list, index);
         }
      }
   }

   public List[] getOutputElems()
   {
      return _outputElems;
   }

   /**
    * Sets the list of elements that should be populated from this element
    * for the given expression index.
    */
   public void setOutputElems(ArrayList outputElems, int index)
   {
      _outputElems[index] = outputElems;
   }

   public boolean isDefaultValue()
   {
      if ((_mapElemFlags & 0x10) != 0)
      {
         return true;
      }
      return false;
   }

   /**
    * Sets or clears the default value flag of the map element.
    */
   public void setDefaultValue(boolean def)
   {
      if (def)
      {
         _mapElemFlags |= 0x10;
      }
      else
      {
         _mapElemFlags &= ~0x10;
      }
   }

   public boolean isRowElem()
   {
      if ((_mapElemFlags & 0x20) != 0)
      {
         return true;
      }
      return false;
   }

   public void setRowElem(boolean re)
   {
      if (re)
      {
         _mapElemFlags |= 0x20;
      }
      else
      {
         _mapElemFlags &= ~0x20;
      }
   }

   /**
    * Returns true if the element exists in the struct, is used in a value
    * mapping and is not a default value.
    */
   public boolean hasValueMapping()
   {
      if (!isStructElemExists())
         return false;

      // A default-value element never counts as having a value mapping, even when it or a
      // descendant is used.
      if (isUsedOrAnyDescendentUsedValueExpr() && !isDefaultValue())
      {
         return true;
      }
      return false;
   }

   /**
    * Returns true if this map element or any descendent is used in a value
    * mapping.
    */
   public boolean isUsedOrAnyDescendentUsedValueExpr()
   {
      if (_usedCountValueExpr > 0 || _usedValueExpr)
      {
         return true;
      }
      return false;
   }

   /**
    * Returns true if this map element or any descendent is used in an
    * expression.
    */
   public boolean isUsedOrAnyDescendentUsed()
   {
      // The count includes uses by descendants, because setUsed() propagates each change up to
      // every ancestor.
      boolean val = (_usedCount > 0);
      
      return val;
   }

   /**
    * Returns true if any of the children are used in an expression.
    */
   public boolean isAnyDescendentUsed()
   {
      int len = getReadOnlyChildCount();
      for (int i = 0; i < len; i++)
      {
         MapElemNode child = (MapElemNode)getReadOnlyChildAt(i);
         // Only direct children are checked; their counts already include their own descendants.
         if (child._usedCount > 0)
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Sets this node used
    */
   public void setUsed(boolean argUsed)
   {
      // Uses are counted rather than flagged, so each setUsed(true) must be matched by one
      // setUsed(false); a count below zero means an unmatched release and is treated as
      // impossible.
      _usedCount += argUsed ? 1 : -1;

      if (_usedCount < 0)
      {
         Util.impossible();
      }

      // Recurse up to propagate the "descendent used" to all parents
      if (!isRoot())
      {
         ((MapElemNode)getParentBaseNode()).setUsed(argUsed);
      }
   }
}
