package com.valtano.transform.struct;
import com.valtano.base.BaseNode;
import com.valtano.base.CompareTreesContext;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PathUtils;
import com.valtano.base.ResourceHelper;
import com.valtano.transform.DesignException;
import com.valtano.transform.MergeDelegate;
import com.valtano.transform.MergeNode;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.TransformCompareTreesContext;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.runtime.TransformCounters;
import com.valtano.util.Util;
import com.valtano.utillog.Log;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ElemNode extends RuntimeElemNodeImpl implements NamespaceHolderElem, MergeNode
{
  private static final Log _log = LoggerSupport.makeLogger();

  /**
   * The structure this element belongs to.
   */
  protected StructNode                _structNode;

  // The derived element as it was before it was changed to mirror the
  // inherited one.
  protected ElemNode                  _savedDerivedCopy;
  // The recursive element that is involved in this hierarchy - non-null indicates
  //  there is recursive inheritance
  protected ElemNode                  _recursiveInheritElem;

  // The number of sub elements have differences with inherited
  protected int                       _differentFromInheritedCount;

  // Thread specific storage
  static final private ThreadLocal<ThreadContext> _threadContext;

  private int _version;

  /**
   * Used to avoid validating the same element more than once.
   */

  private static class ValidationContext
  {
    public ExecutionStatusInternal      _es;
    public Set                          _validatedElems                  = new HashSet();
    public Map<ElemNode, StructNode>    _importerElemsToHookUp;

    // True if this validation is being done as the result of a
    // conditionalValidate call

    public boolean                      _inConditionalValidate;

    ValidationContext()
    {
    }

  }

  public void subTreeFinished(CompareTreesContext context, BaseNode derivedNode, int depth, boolean allAdded,
      boolean newElem)
  {
    // We're finished with one of the sub trees
    // If we were searching, and searches are good, mark it as search good
    TransformCompareTreesContext tcontext = (TransformCompareTreesContext) context;

    // The 0x1000 test comes before the 0x400000 test, so when both bits are set the merge delegate
    // is never called from here.
    if ((context._userData & 0x1000) != 0)
    {
      int maxDepth = ((TransformCompareTreesContext) context)._maxDepth;
      // A _maxDepth of -1 means there is no depth limit. A subtree that finishes exactly at the
      // limit is left unmarked.
      if (maxDepth != -1 && depth == maxDepth)
      {
        return;
      }

      // In this mode the derived node must be a MapElemNode, or the cast throws.
      MapElemNode mapElem = (MapElemNode) derivedNode;

      if (_log.isDebugEnabled())
      {
        _log.debug("subTreeFinished: " + mapElem + " marking SHOW_VALIDATED");
      }

      // Only do this if the elem can be validated and the options allow it
      if (canValidateMapElem(tcontext, mapElem) && (tcontext._mapStructValOptions & 0x80) == 0)
      {
        if (allAdded && (tcontext._uiValidateOptions & 0x40) != 0)
        {
          mapElem.setShownInSearch(true);
        }
      }
    }
    else if ((context._userData & 0x400000) != 0)
    {
      MergeDelegate.subTreeFinished(tcontext, this, derivedNode, depth);
    }
  }

  public BaseNode origMakeDerived(BaseNode derivedParent, CompareTreesContext context)
  {
    TransformCompareTreesContext tcontext = (TransformCompareTreesContext) context;
    if (_log.isDebugEnabled())
    {
      _log.debug("origMakeDerived: " + this);
    }

    if ((context._userData & 0x1000) != 0)
    {
      MapElemNode newNode = (MapElemNode) findType(200).createNode();
      TransformCounters.getCurrent_2()._mapElemCreation++;
      newNode.setupFromElemNode(tcontext._mapNode, this, tcontext._results,
          (context._userData & 1) != 0, false);

      if (_log.isDebugEnabled())
      {
        _log.debug("origMakeDerived: created new node: " + newNode);
      }

      if ((tcontext._mapStructValOptions & 0x200) != 0)
      {
        newNode.setUsed(true);
      }

      MapElemNode node = (MapElemNode) derivedParent;
      return newNode;
    }
    else if ((context._userData & 0x20000) != 0)
    {
      ElemNode elemDerivedParent = (ElemNode) derivedParent;

      // The importer's resource is set on this element before cloneNode(1) is called, so it is
      // already in place when the clone is made.
      if (getInheritsFromFile() == null)
      {
        ValidationContext valContext = _threadContext.get().getValContext();
        // The thread may have no validation context, or one without importer elements, and then
        // nothing is changed.
        if (valContext != null && valContext._importerElemsToHookUp != null)
        {
          StructNode structNode = valContext._importerElemsToHookUp.get(this);
          if (structNode != null)
          {
            setInheritsFromFile(structNode.getResource());
          }
        }
      }

      ElemNode newNode = (ElemNode) cloneNode(1);

      if (_useChildrenOf != null)
      {
        newNode._useChildrenOf = fixUseChildrenOf(elemDerivedParent);
      }

      // Indicate that this elem came from whichever struct we're processing
      newNode.setStructNode(tcontext._structNode);
      // The clone belongs to the struct now being processed, so all inheritance and difference
      // state taken from the source is reset.
      newNode.clearRecursiveInheritElem();
      newNode.setInheritsInThisStruct(false);
      newNode.setDifferentFromInheritedFlag(false, tcontext._condValOptions);
      newNode._differentFromInheritedCount = 0;
      newNode.setMaybeDifferentFromInherited(false);
      try
      {
        newNode.copyNamespaceUriFrom(this);
      }
      catch (DesignException ex)
      {
        // A namespace copy failure is recorded in the results rather than thrown, and the new node
        // is still returned.
        StatusItemImpl re = (StatusItemImpl) tcontext._results.addItem(4, 412, ex);
        re.addNode(this);
      }

      // The original from the other tree becomes our inherited element
      newNode.setInheritedElem(this);
      newNode.saveOrigCopy();
      return newNode;

    }
    else if ((context._userData & 0x400000) != 0)
    {
      return MergeDelegate.origMakeDerived(this, derivedParent, tcontext);
    }
    else
    {
      // Returns null when none of the handled mode bits are set.
      return null;
    }
  }

  protected void validateParentStruct(TransformCompareTreesContext tcontext, ElemNode origElem)
  {
    // This assumes a validation context is set for the thread; unlike origMakeDerived, there is no
    // null check here.
    ValidationContext valContext = _threadContext.get().getValContext();

    // Did we already validate this element
    if (valContext._validatedElems.contains(origElem))
    {
      if (_log.isDebugEnabled())
      {
        _log.debug("validateParentStruct: skipping already validated: " + origElem);
      }
      return;
    }
    else
    {
      // The element is marked before it is validated, so re-entering for the same element during
      // conditionalValidate returns early instead of validating again.
      valContext._validatedElems.add(origElem);
    }

    _log.debug("validateParentStruct - start validating parent");

    // Forces bit 2 on, clears 0x80 and keeps the other caller bits. For example, options 0x81
    // become 0x83, then 0x03.
    int parentOptions = 2 | tcontext._condValOptions;
    parentOptions &= ~0x80;
    origElem.conditionalValidate(tcontext._results, parentOptions);

    _log.debug("validateParentStruct - end validating parent");
  }

  /**
   * Given the structure that is being instantiated (derivedParent) look back up
   * the hierarchy to find the node corresponding to the location that inherits
   * from our element.
   */
  public ElemNode fixUseChildrenOf(ElemNode derivedParent)
  {
    // The caller must ensure _useChildrenOf is non-null.
    String usePath = _useChildrenOf.getIdentifyingPath();
    String thisPath = getIdentifyingPath();

    int usePathCount = PathUtils.getPathComponentCount(usePath);
    int thisPathCount = PathUtils.getPathComponentCount(thisPath);

    // Walk up from the derived parent by the difference in path depth
    int delta = thisPathCount - usePathCount;

    ElemNode lookNode = derivedParent;
    while (lookNode != null)
    {
      // delta is decremented before it is tested, so a difference of 1 returns derivedParent
      // itself. For example, 4 path components against 2 gives 2 and returns derivedParent's
      // parent. A difference of 0 or less never reaches 0, so the walk runs to the root and ends
      // in Util.impossible.
      delta--;
      if (delta == 0)
      {
        return lookNode;
      }
      lookNode = (ElemNode) lookNode.getParentBaseNode();
    }

    Util.impossible("Use children of not found in child structure: " + this + " parent: " + derivedParent + " usePath: "
        + usePath + " thisPath: " + thisPath);
    // Get rid of compile error
    return null;
  }

  /**
   * Check to see whether enough information is present to permit validation
   * 
   * @param tcontext
   * @param parentMapElem
   * @return true if this node can be validated
   */
  protected boolean canValidateMapElem(TransformCompareTreesContext tcontext, MapElemNode parentMapElem)
  {
    // 0x200 permits validation unconditionally. Without 0x100, validation is also always
    // permitted.
    if ((tcontext._mapStructValOptions & 0x200) != 0)
    {
      return true;
    }

    if ((tcontext._mapStructValOptions & 0x100) != 0)
    {
      // With 0x100, the parent needs children, or it or a descendant must be used. Otherwise
      // validation is refused.
      if (parentMapElem.getChildCount() > 0)
      {
        return true;
      }
      else if (!parentMapElem.isUsedOrAnyDescendentUsed())
      {
        return false;
      }
    }

    return true;
  }

  /**
   * See if there is an element in the base inheritance hierarchy that is the
   * recursive element
   */
  protected ElemNode findRecursiveInheritElem(StructNode structNode, RuntimeElemNode derivedElem)
  {
    if (_inheritsFromFile == null)
    {
      return null;
    }

    // Inheriting from the struct being processed means the hierarchy loops back on itself, so that
    // struct's root is the recursive element.
    if (ResourceHelper.equals(_inheritsFromFile, structNode.getResource()))
    {
      return structNode.getRootElem();
    }

    StructNode inheritsFrom = getInheritsFrom();
    if (inheritsFrom == null)
    {
      return null;
    }

    ElemNode inheritsRoot = inheritsFrom.getRootElem();
    if (inheritsRoot != null)
    {
      // Otherwise the recursive element already recorded on the inherited struct's root is reused.
      if (inheritsRoot.getRecursiveInheritElem() != null)
      {
        return inheritsRoot.getRecursiveInheritElem();
      }
    }
    return null;
  }

  /**
   * Search the containing derived parent for the original element that
   * represents the recursive element
   */
  public ElemNode figureOutRecursiveInheritElem(StructNode structNode, ElemNode origElem)
  {
    if (_log.isDebugEnabled())
    {
      _log.debug("figureOutRecursiveInheritElem: " + structNode + " this: " + this);
    }
    // The search order is the element already recorded on the original, then a lookup from this
    // element, then a lookup from the original.
    ElemNode recursiveElem = origElem._recursiveInheritElem;
    if (recursiveElem == null)
    {
      recursiveElem = findRecursiveInheritElem(structNode, this);
    }

    if (recursiveElem == null)
    {
      recursiveElem = origElem.findRecursiveInheritElem(structNode, this);
    }

    if (recursiveElem != null)
    {
      // A recursive element from another struct is replaced by the local ancestor that inherits
      // it, either directly or through its inherits-from root.
      if (recursiveElem.getStructNode() != getStructNode())
      {
        ElemNode lookElem = (ElemNode) getParentBaseNode();
        while (lookElem != null)
        {
          if (lookElem.getInheritedElem() == recursiveElem)
          {
            return lookElem;
          }
          if (lookElem.hasInheritsFrom())
          {
            if (lookElem.getInheritsFrom().getRootElem() == recursiveElem)
            {
              return lookElem;
            }
          }
          lookElem = (ElemNode) lookElem.getParentBaseNode();
        }

        if (lookElem == null)
        {
          Util.impossible("Can't find reference to recursive elem: " + recursiveElem + " in struct: "
              + recursiveElem.getStructNode() + " in this struct: " + getStructNode());
          return null;
        }
        else
        {
          return recursiveElem;
        }
      }
      return recursiveElem;
    }
    return null;
  }

  /**
   * @param structNode
   * @param origElem
   * @param addedToOrigAndDerived - node is just being introduced in new
   *          struct tree
   * @return true if recursive inheritance was found and set up
   */
  private boolean checkAndSetupRecursiveInheritance(StructNode structNode, ElemNode origElem,
      boolean addedToOrigAndDerived, TransformCompareTreesContext tcontext)
  {
    if (_log.isDebugEnabled())
    {
      _log.debug("checkAndSetupRecursive: " + structNode + " this: " + this);
    }

    ElemNode recursiveElem = figureOutRecursiveInheritElem(structNode, origElem);
    if (recursiveElem == null)
    {
      return false;
    }

    // This is recursive!

    _log.debug("checkAndSetupRecursive - not processing because recursive inheritance: " + recursiveElem);

    // After a true return, callers skip this element's children.
    setRecursiveInheritElem(recursiveElem, addedToOrigAndDerived, tcontext);

    // The children of this element are not kept in the derived tree
    removeAllChildren();

    return true;
  }

  /**
   * Compares the derived element with its original and updates the derived
   * one accordingly.
   * 
   * @return true if the children should be processed
   */
  @Override
  public boolean derivedSetOrigNode(BaseNode origNode, boolean addedToOrigAndDerived, int depth,
      CompareTreesContext context)
  {
    TransformCompareTreesContext tcontext = (TransformCompareTreesContext) context;
    ElemNode origElem = (ElemNode) origNode;

    // Merge mode is dispatched before the null check, so the merge delegate also receives a null
    // original.
    if ((context._userData & 0x400000) != 0)
    {
      return MergeDelegate.derivedSetOrigNode(origNode, this, addedToOrigAndDerived, depth, tcontext);
    }

    if (origNode == null)
    {
      return false;
    }

    boolean nodeAddedToOrigAndDerived = addedToOrigAndDerived;
    boolean addedToOrigOnly = isNewInChild();

    if (!addedToOrigOnly)
    {
      setDifferentFromInherited(false, tcontext._condValOptions);
    }

    if (addedToOrigAndDerived)
    {
      // Alignment runs with dirty marking suppressed. The previous suppression state is restored
      // in finally, even if alignment throws.
      boolean prevIgnore = startIgnoreSetDirty();
      try
      {
        // Align the expressions of a newly added element with the original
        int len = getExprCount();
        for (int i = 0; i < len; i++)
        {
          if (getExprText(i) != null)
          {
            alignExprWithOther(i, origElem, tcontext._exprFixupInfoList);
          }
        }
      }
      finally
      {
        endIgnoreSetDirty(prevIgnore);
      }

      checkAndSetupRecursiveInheritance(getStructNode(), origElem, addedToOrigAndDerived,
          (TransformCompareTreesContext) context);

      // Don't bother going further - we now match the orig
      return false;
    }

    if (_log.isDebugEnabled())
    {
      _log.debug("derivedSetOrig - derived: " + this + " orig: " + origNode + " depth: " + depth
          + (isMaybeDifferentFromInherited() ? " MAYBEDIFF" : ""));
    }

    // At the top level, children are only processed if the options ask for it
    boolean doChildren = true;
    // At the top level, children are processed only when bit 1 of _condValOptions is set.
    if (depth == 0)
    {
      if ((tcontext._condValOptions & 1) == 0)
      {
        doChildren = false;
      }
    }

    int copyRule = getInheritsFromCopyRule();
    boolean origIsInheritsFrom;
    int compareType;
    ElemNode savedOrig = null;
    boolean doInitialize = false;

    // Check to see if we are at the point of inheritance
    StructNode parentStruct = getInheritsFrom();
    // This is the point of inheritance, where the original is the root of the struct this element
    // inherits from.
    if (parentStruct != null && origElem == parentStruct.getRootElem())
    {
      _log.debug("derivedSetOrig: AT POINT of inheritance");

      origIsInheritsFrom = true;
      compareType = figureCompareType(origElem, origIsInheritsFrom);

      // Copy rule 0 leaves the inherited element and saved copy untouched here.
      if (copyRule != 0)
      {
        setInheritedElemAtInheritsFrom(origElem);

        // If we haven't already done so, copy the original to validate against
        if (isNeedInheritInit())
        {
          saveOrigCopy();
        }

        setMaybeDifferentFromInherited(false);
        savedOrig = getSavedOrigCopyAtInheritsFrom();
      }

      if (origElem.hasInheritsFrom())
      {
        validateParentStruct(tcontext, origElem);
      }

      if (checkAndSetupRecursiveInheritance(getStructNode(), origElem, addedToOrigAndDerived, tcontext))
      {
        return false;
      }

      // Change back to the saved derived state
      if (copyRule != 31 && isNeedInheritInit())
      {
        if (_savedDerivedCopy != null)
        {
          if (copyRule == 0)
          {
            _log.debug("derivedSetOrig: changing back to derived (NONE)");
            // Use the saved derived copy directly as the original
            savedOrig = _savedDerivedCopy;
            origElem = savedOrig;
            compareType = 31;
          }
          else
          {
            _log.debug("derivedSetOrig: changing back to derived (EXCEPT)");
            checkAndSetFromOrig(_savedDerivedCopy, _savedDerivedCopy,
                31, nodeAddedToOrigAndDerived, true, tcontext);
          }
        }
      }

      // The derived copy is saved at most once, and only when bit 1 of _condValOptions is set.
      if (_savedDerivedCopy == null && (tcontext._condValOptions & 1) != 0)
      {
        saveDerivedCopy();
      }

      doInitialize = isNeedInheritInit();
    }
    else
    {
      _log.debug("derivedSetOrig: processing normal inherited elem");

      setMaybeDifferentFromInherited(false);

      origIsInheritsFrom = false;
      setInheritedElem(origElem);

      // Make the useChildrenOf be correct for the new structure
      if (_version < 20 && _useChildrenOf != null && _useChildrenOf.getStructNode() != getStructNode())
      {
        _useChildrenOf = origElem.fixUseChildrenOf((ElemNode) getParentBaseNode());
        setElemType(_useChildrenOf.getElemType());
        setGroupType(_useChildrenOf.getGroupType());
        setDataType(_useChildrenOf.getDataType());
      }

      savedOrig = getSavedOrigCopy();
      // With no saved original copy, the element is treated as added to both trees and a copy is
      // taken now.
      if (savedOrig == null)
      {
        _log.debug("derivedSetOrig: node added both to derived and orig");
        nodeAddedToOrigAndDerived = true;
        addedToOrigOnly = false;
        saveOrigCopy();
        savedOrig = getSavedOrigCopy();
      }

      // An element deleted in the derived tree is marked different, and its children are not
      // visited.
      if (isDeleted())
      {
        _log.debug("derivedSetOrig: previously deleted in derived");
        setDifferentFromInherited(true, tcontext._condValOptions, true);

        return false;
      }

      if (_inheritsFromFile != null)
      {
        if (_log.isDebugEnabled())
        {
          _log.debug("derivedSetOrig: inheritsFrom: " + _inheritsFromFile);
        }

        // When the inheritance is declared in this struct from a file other than the original's
        // struct, children are skipped and the parent is not validated.
        if (isInheritsInThisStruct() && !ResourceHelper.equals(_inheritsFromFile, origElem.getStructNode().getResource()))
        {
          // don't do the children
          if (_log.isDebugEnabled())
          {
            _log.debug("derivedSetOrig: bypassing children - depth " + depth);
          }
          doChildren = false;
        }
        else
        {
          // The parent struct is always validated at the top level. Deeper down, it is validated
          // only when either element has children.
          if (depth == 0)
          {
            validateParentStruct(tcontext, origElem);
          }
          else
          {
            // At a deeper level, only validate if either of the compared
            // elements has children
            if (getChildCountSuper() > 0 || origElem.getChildCountSuper() > 0)
            {
              validateParentStruct(tcontext, origElem);
            }
          }
        }
      }

      if (checkAndSetupRecursiveInheritance(getStructNode(), origElem, addedToOrigAndDerived, tcontext))
      {
        doChildren = false;
      }

      if (isInheritsInThisStruct())
      {
        compareType = figureCompareType(origElem, origIsInheritsFrom);
      }
      else
      {
        // Elements not inheriting in this struct use a fixed compare type.
        compareType = 16777247;
      }
    }

    if (_log.isDebugEnabled())
    {
      _log.debug("derivedSetOrig: doChildren: " + doChildren);
    }

    // With no saved original there is nothing to compare against, so only the children decision is
    // returned.
    if (savedOrig == null)
    {
      _log.debug("deriredSetOrig: no saved original - not comparing");
      return doChildren;
    }

    checkAndSetFromOrig(origElem, savedOrig, compareType, nodeAddedToOrigAndDerived, doInitialize, tcontext);

    return doChildren;
  }

  public BaseNode derivedBeforeCompare(CompareTreesContext context, BaseNode origParent)
  {
    if ((context._userData & 0x400000) != 0)
    {
      return origParent;
    }

    // Outside merge mode, the icon is reset before every comparison.
    setIconType(-1);

    return origParent;
  }

  /**
   * Called when the derived tree has a node that the orig doesn't.
   * 
   * @return true if the node was deleted from the derived tree
   */
  public boolean derivedMissingOrig(CompareTreesContext context)
  {
    _log.debug("derivedMissingOrig");

    if ((context._userData & 0x400000) != 0)
    {
      return MergeDelegate.derivedMissingOrig(this, context);
    }

    // The node came from the orig and is no longer there, so remove it
    // from the derived
    if (getSavedOrigCopy() != null)
    {
      setInheritedElem(null);

      boolean prevIgnore = startIgnoreSetDirty();
      try
      {
        nodeDelete();
      }
      finally
      {
        endIgnoreSetDirty(prevIgnore);
      }

      return true;
    }
    else
    {
      TransformCompareTreesContext tcontext = (TransformCompareTreesContext) context;
      // Mark this as different - the node was added in the derived tree
      setDifferentFromInherited(true, tcontext._condValOptions);

      return false;
    }
  }

  /**
   * @return - true if we added newChild to the derivedParent
   */
  public boolean origMissingDerived(BaseNode derivedParent, CompareTreesContext context)
  {
    TransformCompareTreesContext tcontext = (TransformCompareTreesContext) context;

    if ((context._userData & 0x400000) != 0)
    {
      return MergeDelegate.origMissingDerived(this, derivedParent, tcontext);
    }

    if ((context._userData & 0x1000) != 0)
    {
      // Elements of type 5 are never added to the map tree.
      if (getElemType() == 5)
      {
        return false;
      }

      // Do we have another element with the same name that is there?
      MapElemNode parentMapElem = (MapElemNode) derivedParent;
      ElemNode parentElem = (ElemNode) getParentBaseNode();
      // Siblings with this name are counted in the original parent, which must be non-null. An
      // existing map element is reused only when the name is unique, because findChildByName
      // matches by name alone.
      int count = 0;
      int len = parentElem.getChildCount();
      for (int i = 0; i < len; i++)
      {
        if (parentElem.getChildAt(i).getName().equals(this.getName()))
        {
          count++;
        }
      }

      if (count == 1)
      {
        BaseNode mapElem;
        if ((mapElem = parentMapElem.findChildByName(getName())) != null)
        {
          // The reused map element is moved to this element's position and resynchronised. false
          // is returned so no new node is created.
          mapElem.move(getPositionInParent());
          mapElem.derivedSetOrigNode(this, false, 0, tcontext);
          return false;
        }
      }

      if (!canValidateMapElem(tcontext, parentMapElem))
      {
        return false;
      }

      if ((tcontext._mapStructValOptions & 0x80) == 0)
      {
        // Don't add children of a parent that can be recursively expanded
        // but is not expanded
        if (!parentMapElem.isRecursiveExpanded())
        {
          if (parentMapElem.allowsRecursiveExpand())
          {
            return false;
          }
        }
      }

      // If the parent is used - we should add children
      if (parentMapElem.isUsedOrAnyDescendentUsed())
      {
        return true;
      }

      if ((tcontext._mapStructValOptions & 0x40) != 0)
      {
        return true;
      }

      return false;
    }
    else if ((context._userData & 0x20000) != 0)
    {
      ElemNode parentNode = (ElemNode) derivedParent;

      // The checks run in order: no inherits-from, pending inherit initialisation, ignored
      // additions, then option bit 0x10. The first one that applies decides the result.
      if (!parentNode.hasInheritsFrom())
      {
        if (_log.isDebugEnabled())
        {
          _log.debug("origMissingDerived: parent._inheritsFrom NULL:  adding ");
        }
        return true;
      }

      if (parentNode.isNeedInheritInit())
      {
        if (_log.isDebugEnabled())
        {
          _log.debug("origMissingDerived: adding (init inherit)");
        }
        return true;
      }

      // Don't create it if the parent ignores inherited additions
      if (parentNode.isIgnoreInheritedAdditions())
      {
        if (_log.isDebugEnabled())
        {
          _log.debug("origMissingDerived: NOT adding - ignoreInheritedAdditions");
        }
        return false;
      }

      if ((tcontext._condValOptions & 0x10) != 0)
      {
        return false;
      }

      _log.debug("origMissingDerived: adding");
      return true;
    }
    return false;
  }

  private void diffInteger(ElemNode other, List<ElemDiff> diffs, String name, long origValue, long otherValue, int diffType)
  {
    // Integers are compared as decimal strings.
    diffString(other, diffs, name, Long.toString(origValue), Long.toString(otherValue), diffType);
  }

  private String lookupEnum(long value, Object[] enumValues)
  {
    String stringVal = "??? not found";

    // enumValues holds name and value pairs and must have an even length. The scan does not stop
    // at a match, so the last matching name wins. Entries that are neither Long nor Integer
    // compare as -1.
    for (int i = 0; i < enumValues.length; i += 2)
    {
      long longVal = -1;
      if (enumValues[i + 1] instanceof Long)
      {
        longVal = ((Long) enumValues[i + 1]).longValue();
      }
      else if (enumValues[i + 1] instanceof Integer)
      {
        longVal = ((Integer) enumValues[i + 1]).intValue();
      }

      if (value == longVal)
      {
        stringVal = (String) enumValues[i];
      }
    }
    return stringVal;
  }

  /**
   * One field-level difference between two elements, with both values and a reason.
   */
  public static class ElemDiff
  {
    /** What type of difference */
    public String _field;

    /** Various info about the difference */
    public String _value1;
    public String _value2;
    public String _reason;

    @Override
    public String toString()
    {
      return _field + " val1: " + _value1 + " val2: " + _value2 + " reason: " + _reason;
    }
  }
}
