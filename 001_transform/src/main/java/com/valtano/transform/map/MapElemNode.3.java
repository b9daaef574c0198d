package com.valtano.transform.map;

import com.valtano.base.AppEditor;
import com.valtano.base.BaseNode;
import com.valtano.base.CompareTreesContext;
import com.valtano.base.HasChildrenToShow;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PasteException;
import com.valtano.transform.Compatibility;
import com.valtano.transform.IsInput;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.TransformCompareTreesContext;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.expr.ExprHolderNodeImpl;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprParseException;
import com.valtano.transform.expr.ExprParser;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.ElemNode;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import com.valtano.utillog.Log;
import java.util.ArrayList;
import java.util.List;
import org.eclipse.osgi.util.NLS;

/**
 * MapElemNodes must be NamespaceHolderElem because they can contain expressions
 * in them.
 */
public class MapElemNode
    extends RuntimeElemNodeImpl
    implements Compatibility, NamespaceHolderElem, IsInput, HasChildrenToShow
{
  public void setUsed(boolean argUsed, int index)
  {
    // The general used state is always updated, even when the value expression bookkeeping below
    // returns early.
    setUsed(argUsed);

    // Index 6 is the value expression
    if (index == 6 && (argUsed != _usedValueExpr))
    {
      // We don't specifically reference the default expression of an element
      // that came from a mapping, but this really doesn't make
      // any sense for the interface anyway, although we could get
      // rid of an expr that is the same as the whatever the inherited
      // is - but the inherited (for default value at least) doesn't
      // come from the mapping anyway, and that is sort of the degenerate
      // case of using the value, but it is already handled by
      // considering whether the parent is used. So don't deal with
      // default value as "used" for maps.
      if (isDefaultValue() && !isInput())
      {
        // A default value on the output side is not counted as used, so the parent counts are left
        // unchanged.
        return;
      }
      int delta = argUsed ? 1 : -1;
      // Only the parent chain is adjusted; this element's own _usedCountValueExpr is not changed
      // by its own value expression.
      if (!isRoot())
      {
        ((MapElemNode)getParentBaseNode()).updateUsedCountValueExpr(delta);
      }
      // The flag is stored only after the parents are updated; the check above makes sure each
      // real change is counted once, so a repeated call with the same value does not double-count.
      _usedValueExpr = argUsed;
      treeCellModified();
    }
  }

  // This is "recursive", but not currently used for recursion
  // Used for optimization of expressions (bypassing recursive elements with no
  // value)
  public void updateUsedCountValueExpr(int number)
  {
    // Every change is passed up to the root, so each ancestor's count equals the number of used
    // value expressions in its subtree. For example, two used leaves under one parent give the
    // parent and all its ancestors a count of two each.
    _usedCountValueExpr += number;

    // A negative count means more removals than additions reached this node, which the counting
    // rules never allow.
    if (_usedCountValueExpr < 0)
    {
      Util.impossible();
    }

    if (!isRoot())
    {
      ((MapElemNode)getParentBaseNode()).updateUsedCountValueExpr(number);
    }
    treeCellModified();
  }

  public boolean hasChildrenToShow()
  {
    if ((_mapElemFlags & 0x400) != 0)
    {
      return true;
    }
    return false;
  }

  /**
   * @see com.valtano.base.HasChildrenToShow#setChildrenToShow(boolean)
   */
  public void setChildrenToShow(boolean hasChildrenToShow)
  {
    if (hasChildrenToShow)
    {
      _mapElemFlags |= 0x400;
    }
    else
    {
      _mapElemFlags &= ~0x400;
    }
  }

  /**
   * Add a reference to this output element - keep the count and collect the list
   * so that we can find the input elements that do not have reference to output
   * elements and therefore do not need to iterate.
   */
  public void updateOutputRef(MapElemNode outputElem, boolean add, int exprType)
  {
    if (_log.isDebugEnabled())
    {
      _log.debug("updateOutput: " + this + " output: " + outputElem + " add?: " + add);
    }
    // A null output element is rejected before the list is touched, so no reference with a null
    // target is ever stored.
    if (outputElem == null)
    {
      throw new NullPointerException();
    }

    // The list for an expression type is created lazily on the first reference, so an entry in
    // _outputElems may be null until then.
    if (_outputElems[exprType] == null)
    {
      _outputElems[exprType] = new ArrayList<MapElemRef>();
    }

    int len = _outputElems[exprType].size();
    for (int i = 0; i < len; i++)
    {
      MapElemRef ref = (MapElemRef)_outputElems[exprType].get(i);
      if (ref._outputElem == outputElem)
      {
        if (add)
        {
          ref._count++;
        }
        else
        {
          ref._count--;
        }
        if (_log.isDebugEnabled())
        {
          _log.debug("new ref count: " + ref._count);
        }
        // A reference is dropped as soon as its count reaches zero, so every stored reference has
        // a count of at least one.
        if (ref._count == 0)
        {
          _log.debug("removed");
          _outputElems[exprType].remove(i);

          // Only the last reference at the moment of removal leaves the list empty; len was read
          // before the remove, so 1 means the list just went from one entry to none and the
          // expression is no longer used.
          if (len == 1)
          {
            // We went from 1 to empty
            setUsed(false, exprType);
          }
        }
        // Only one reference per output element is kept, so after a match the count change is the
        // whole update.
        return;
      }
    }

    // A removal that finds no matching reference means the add and remove calls are out of
    // balance; reaching here is treated as impossible.
    if (!add)
    {
      String error = "In " + this + " trying to remove reference to " + outputElem + " but its not there";
      Util.impossible(error);
    }

    // Ok, its a new ref
    MapElemRef ref = new MapElemRef();
    ref._inputElem = this;
    ref._outputElem = outputElem;
    ref._count = 1;

    _outputElems[exprType].add(ref);
    _log.debug("added new");

    // len was read before the add, so 0 means this is the first reference for this expression type
    // and the element just became used.
    if (len == 0)
    {
      // We didn't have any references before
      setUsed(true, exprType);
    }

  }

  public boolean isStructElemExists()
  {
    if ((_mapElemFlags & 0x100) != 0)
    {
      return true;
    }
    return false;
  }

  /**
   * Set whether or not this struct element exists.
   */
  public void setStructElemExists(boolean structElemExists)
  {
    ElemNode oldElemNode = _elemNode;

    if (structElemExists)
    {
      _mapElemFlags |= 0x100;
    }
    else
    {
      _mapElemFlags &= ~0x100;
    }

    // Clearing the element node when the element stops existing keeps no stale link to the
    // structure.
    if (!structElemExists)
    {
      // If it doesn't exist, don't remember what the old element node
      // was
      setElemNode(null);
    }

    // The tree cell is refreshed only when the element node actually changed, which happens only
    // on the non-existing path.
    if (oldElemNode != _elemNode)
    {
      treeCellModified();
    }
  }

  public void setInput(boolean input)
  {
    if (input)
    {
      _mapElemFlags |= 1;
    }
    else
    {
      _mapElemFlags &= ~1;
    }
  }

  /** From interface */
  @Override
  public boolean isInput()
  {
    if ((_mapElemFlags & 1) != 0)
    {
      return true;
    }
    return false;
  }

  public boolean isSplit()
  {
    if ((_mapElemFlags & 4) != 0)
    {
      return true;
    }
    return false;
  }

  public void setSplit(boolean unrolled)
  {
    if (unrolled)
    {
      _mapElemFlags |= 4;
    }
    else
    {
      _mapElemFlags &= ~4;
    }
  }

  public boolean isUnrolled()
  {
    if ((_mapElemFlags & 2) != 0)
    {
      return true;
    }
    return false;
  }

  public void setUnrolled(boolean unrolled)
  {
    if (unrolled)
    {
      _mapElemFlags |= 2;
    }
    else
    {
      _mapElemFlags &= ~2;
    }
  }

  public boolean isUnrolledOrSplit()
  {
    // Unrolled (2) or split (4)
    if ((_mapElemFlags & 6) != 0)
    {
      return true;
    }
    return false;
  }


  private void fixPreVersion7Recursion()
  {
    ElemNode elemNode = getElemNode();

    if (elemNode == null)
    {
      return;
    }

    // If it has no inherits from it it is not recursive
    if (elemNode.getInheritsFromFile() == null)
    {
      return;
    }

    // The recursive inheritance bit is recomputed from the element node instead of trusting the
    // old flag value.
    setRecursiveInheritance(hasRecursiveInheritance(elemNode));

    // The version is set so that the conversion is not checked again
    _version = 7;

    if (!isRecursiveExpanded() && isRecursiveInheritance())
    {
      // this can ONLY be done if there are children - it is impossible
      // for it to legitimately be fully collapsed.
      if (getChildCount() > 0)
      {
        // Fully expand it since we know we fully expanded it before (this is
        // necessary, even if distasteful because we can't tell if it is
        // "just recursive", vs. recursive inheritance, or both). We rely on the
        // status check to stop us if there is some infinite expansion that
        // should not be there
        setRecursiveExpanded(true);
      }
    }
    // The conversion changes the stored state, so the node is marked modified so that it gets
    // saved again.
    modified(0);
  }

  /**
   * Return true if this element node node has been fully recursive expanded. (compare with
   * getElemNode ().isRecursiveInheritance() ) which indicated that the element
   * node can be expanded. (hence the MapElemNode can be expaned or not). Also
   * used for recursive trees.
   */
  public boolean isRecursiveExpanded()
  {
    boolean is = (_mapElemFlags & 0x40) != 0;
    return is;
  }

  public void setRecursiveExpanded(boolean recursiveExpanded)
  {
    if (recursiveExpanded)
    {
      _mapElemFlags |= 0x40;
    }
    else
    {
      _mapElemFlags &= ~0x40;
    }
  }

  public boolean isRecursiveInheritance()
  {
    // A version of 0 is taken as needing no conversion; only versions 1 to 6 are converted, and
    // only on the first read, because the fix sets the version to 7.
    if (_version > 0 && _version < 7)
    {
      fixPreVersion7Recursion();
    }

    boolean is = (_mapElemFlags & 0x80) != 0;
    return is;
  }

  public void setRecursiveInheritance(boolean recursiveInheritance)
  {
    if (recursiveInheritance)
    {
      _mapElemFlags |= 0x80;
    }
    else
    {
      _mapElemFlags &= ~0x80;
    }
  }

  public boolean isShownInSearch()
  {
    if ((_mapElemFlags & 0x200) != 0)
    {
      return true;
    }
    return false;
  }

  public void setShownInSearch(boolean shown)
  {
    if (shown)
    {
      _mapElemFlags |= 0x200;
    }
    else
    {
      _mapElemFlags &= ~0x200;
    }
  }

  public RuntimeElemNode getRecursiveExpandElemInRecursiveExpanded()
  {
    // Returns the element the recursive expansion is done from: the element
    // whose children are used, else the recursive inherit element, else
    // the element node itself.
    // Note the the recursive element does not necessarily have a parent
    ElemNode elemNode = getElemNode();
    if (elemNode == null)
    {
      return null;
    }
    if (elemNode.getUseChildrenOf() != null)
    {
      return elemNode.getUseChildrenOf();
    }
    if (elemNode.getRecursiveInheritElem() != null)
    {
      return elemNode.getRecursiveInheritElem();
    }
    return elemNode;
  }

  public int getValueSetIndex()
  {
    return _valueSetIndex;
  }

  public void setValueSetIndex(int index)
  {
    _valueSetIndex = index;
  }

  /**
   * Note - Can be null even if we "should have one". Use getEffectiveRep to be
   * sure it is set.
   */
  @Override
  public RepRuntime getRepRuntime()
  {
    return _repRuntime;
  }

  public ElemNode getElemNodeOfChildrenToShow()
  {
    // If it has children - all set
    if (getReadOnlyChildCount() == 0)
    {
      ElemNode elemNode = getElemNode();
      if (elemNode != null)
      {
        if (elemNode.containsValues())
        {
          return elemNode;
        }
      }
    }

    return null;
  }

  public int getResultErrorSide()
  {
    // 1 is the input side, 2 the output side
    if (isInput())
    {
      return 1;
    }

    return 2;
  }

  // //
  // These routines are used in setting up the UI
  // //

  public boolean doesIter()
  {
    // If the iterate expr is non null, it DOES iterate
    if (getExpr(0) != null)
    {
      return true;
    }
    return false;
  }

  public boolean doesIterNonRoot()
  {
    // If the iterate expr is non null, it DOES iterate
    if (getExpr(0) != null && getParentBaseNode() != null)
    {
      return true;
    }
    return false;
  }

  // If it isn't in the struct it doesn't exist yet and we don't
  // allow any new expressions.
  @Override
  public boolean isExprAllowed(int index, int purpose)
  {
    // If it isn't in the struct (or is flagged as not existing),
    // only expressions that are already there are allowed
    if (!isStructElemExists())
    {
      // An element that is not in the structure keeps the expressions it already has but gets no
      // new ones.
      if (getExpr(index) != null || getExprText(index) != null)
      {
        return true;
      }
      return false;
    }

    switch (index)
    {
      case 0:
        return canIter();

      case 2:
        if (canChoose())
        {
          return true;
        }
        break;

      // Input only
      case 3:
        if (isInput())
        {
          return true;
        }
        return false;

      case 6:
        // If it is the default value (which only exist on the input or group
        // container), it is always ok.
        if (isDefaultValue() || (!isInput() && !isGroupContainer()))
        {
          return true;
        }
        return false;

      case 8:
        return false;

      case 4098:
        break;

      case 8194:
        if (canChoose())
        {
          return true;
        }
        return false;

      default:
        return super.isExprAllowed(index, purpose);
    }

    // Index 4098 reaches here only by the break above; if the element can choose, it is refused.
    if (index == 4098 && canChoose())
    {
      return false;
    }

    // Purposes 2, 3 and 4 skip the optional check and defer to the general rules.
    if (purpose == 2 || purpose == 4 || purpose == 3)
    {
      return super.isExprAllowed(index, purpose);
    }

    // If the element node is optional, it is always ok to have expressions
    if (isOptional())
    {
      return true;
    }

    return false;
  }

  // Only makes sense if the element is in a struct
  @Override
  public boolean isExprAllowedForUi(int index)
  {
    boolean retValue;
    // The purpose depends on the side: 3 for input elements and 1 for output elements.
    if (isInput())
    {
      retValue = isExprAllowed(index, 3);
    }
    else
    {
      retValue = isExprAllowed(index, 1);
    }
    return retValue;
  }

  @Override
  public int getExprWeight(int index)
  {
    // Quick rejection to save time
    if (!isExprAllowedForUi(index))
    {
      // Expressions not allowed in the UI get weight 0, so the element-node weight is never looked
      // up for them.
      return 0;
    }

    if (index == 6)
    {
      // The value expression gets a fixed weight of 500 whatever the element node says.
      return 500;
    }
    if (index == 8)
    {
      return 0;
    }

    if (_elemNode == null)
    {
      return 0;
    }

    return _elemNode.getExprWeight(index);
  }

  @Override
  public int getExprDataType(int index)
  {
    switch (index)
    {
      case 1:
      case 8:
        return 1;

      default:
        // We actually use the data type from the element, since we could
        // be problematic to change this depending on what is currently
        // being used on the output
        // (not dataTypes don't matter at this point in the proj)
        if (index == 6)
        {
          return getDataType();
        }

        return super.getExprDataType(index);
    }
  }

  // End routines used by the UI

  /** On change of an expression, update whether it is used */
  @Override
  public void setExprInternal(int index, ExprNode argExpr)
  {
    // The change is captured before the super call, because after it the stored expression already
    // equals argExpr.
    boolean changed = _exprs[index] != argExpr;

    super.setExprInternal(index, argExpr);

    // // Hack
    if (index == 6 && getElemNode() != null)
    {
      // The default value state is refreshed whenever the value expression is set, even if it did
      // not change.
      updateElemStateDefaultValue(getElemNode());
    }
    // End hack

    if (changed)
    {
      // Used counts are tracked only for expressions allowed for purpose 1, so disallowed ones
      // never touch the parent counts.
      if (isExprAllowed(index, 1))
      {
        setUsed(argExpr != null, index);
      }
    }
  }

  /** Get text from the parent that applies to this expression. */
  @Override
  protected String getExprParentText(int exprIndex, ExprHolderNode otherElem, int options)
  {
    if ((options & 4) != 0)
    {
      // We handle the reverse mapping value expression here because we
      // may have to fix up element references into the mapping expr
      // which can't be easily handled with just text replacement.
      if (exprIndex == 6)
      {
        // The reverse value text is computed from the other element's references rather than
        // copied as text, because element references must be rewritten.
        return ((MapElemNode)otherElem).calcReverseTextFromParent();
      }

      // Its an iterate expr, for non top level, there is never a reverse
      if (canIter() && exprIndex == 0)
      {
        return null;
      }

      if (exprIndex == 3)
      {
        return null;
      }

      if (exprIndex == 4)
      {
        return null;
      }
    }

    return super.getExprParentText(exprIndex, otherElem, options);
  }

  @Override
  protected String getExprText(int exprIndex, int options)
  {
    // Map specific decisions
    if ((options & 4) != 0)
    {
      if (exprIndex == 6)
      {
        // If attributes are generated, don't display any expression for
        // the attribute element.
        if (getElemType() == 1)
        {
          // getEffectiveRep is used here because getRepRuntime may return null.
          RepRuntime rep = getEffectiveRep();
          if (rep.isAttributesGenerated())
          {
            return null;
          }
        }
      }

      // Its an iterate expr, for non top level, there is never a reverse
      if (canIter() && exprIndex == 0)
      {
        return null;
      }

      if (exprIndex == 3)
      {
        return null;
      }

      if (exprIndex == 4)
      {
        return null;
      }
    }

    return super.getExprText(exprIndex, options);
  }

  public boolean isExprsSameAsInherited()
  {
    // With nothing to inherit from, or no map reference, the expressions are treated as matching.
    if (getInheritedExprHolder() == null)
    {
      return true;
    }

    MapRefNode mapRef = ((StandardMapNode)getMapNode()).findMapRef(this);
    if (mapRef == null)
    {
      return true;
    }

    ExprHolderNode parentElem = getInheritedExprHolder();
    // Options 5 add the reverse flag 4 to 1, while a normal mapping compares with options 2.
    int options = mapRef.isReverseMapping() ? 5 : 2;

    int len = getExprCount();
    for (int i = 0; i < len; i++)
    {
      if (!isExprSameAsOther(i, parentElem, options))
      {
        return false;
      }
    }

    return true;
  }

  protected void alignExprsWithInherited(StandardMapNodeImpl.FixupContext fc, boolean resetInheritance, boolean reverseMapping)
  {
    ExprHolderNode parent = getInheritedExprHolder();

    // If there is no inherited we don't do anything since
    // this represents a local expression that needs to be aligned
    if (parent == null)
    {
      return;
    }

    // GUI updates are suppressed around the loop and restored in finally, so an exception partway
    // through cannot leave them suppressed.
    AppEditor editor = getEditor();
    if (editor != null)
    {
      editor.suppressGuiUpdateBegin(2);
    }
    try
    {
      int len = getExprCount();
      for (int i = 0; i < len; i++)
      {
        // If we're resetting it from the parent, we align even though it
        // was manually modified
        if (resetInheritance || !isExprModifiedFromInherited(i))
        {
          if (reverseMapping)
          {
            handleReverseMapping(fc, i, (MapElemNode)parent);
          }
          else
          {
            alignExprWithOther(i, parent, null);
          }
        }
      }
    }
    finally
    {
      if (editor != null)
      {
        editor.suppressGuiUpdateEnd(2);
      }
    }
  }

  protected void handleReverseMapping(StandardMapNodeImpl.FixupContext fc, int exprInd, MapElemNode parent)
  {
    if (isInput())
    {
      // Only the output side gets reverse mapping
      return;
    }

    if (exprInd != 6)
    {
      // We only do it for value expressions
      return;
    }

    String reverseText = parent.calcReverseTextFromParent();
    if (reverseText != null)
    {
      try
      {
        setExprText(exprInd, reverseText);
      }
      catch (ExprParseException ex)
      {
        // A parse failure of the generated text is reported as a paste error that names the text.
        throw new PasteException(NLS.bind(Messages.MapElemNode_ReverseMappingProblem, reverseText), ex);
      }
    }

  }

  /**
   * Calculate a reverse mapping expression based on reverse mapping from the
   * parent. We handle reverse mapping only of the value expression, and only
   * when the parent sets that value (that is, the mapping goes from the parent
   * to the current element). This routine is called on ourselves (this is the
   * element that would get the reverse expression).
   */
  protected String calcReverseTextFromParent()
  {
    // If the output is an attribute and attributes are generated,
    // there is no reverse expression
    if (getElemType() == 1)
    {
      RepRuntime rep = getEffectiveRep();
      if (rep.isAttributesGenerated())
      {
        return null;
      }
    }
    // If our inherited has only a single reference to ourselves
    // for the value expression, then we can create
    // an expression that represents using that reference.
    List outputElems = getOutputElems(6);
    // A reverse expression can be derived only when exactly one output reference exists; zero or
    // several give null.
    if (outputElems != null && outputElems.size() == 1)
    {
      MapElemRef mapElemRef = (MapElemRef)outputElems.get(0);

      // OK, we have a single reference from the parent for value
      // this is the case where the reverse expression can be computed.
      // The output reference becomes an input reference
      return mapElemRef._outputElem.toString().replace(ExprParser.OUTREF, ExprParser.INREF);
    }

    return null;
  }

  /**
   * Computes the parent's value expression text from a single reference
   * of the parent's value expression.
   */
  protected String calcParentTextFromReverse(MapElemNode parent)
  {
    List outputElems = parent.getOutputElems(6);
    if (outputElems != null && outputElems.size() == 1)
    {
      MapElemRef mapElemRef = (MapElemRef)outputElems.get(0);

      // OK, we have a single reference from the parent for value
      // this is the case where the reverse expression can be computed.
      // The output reference becomes an input reference
      return mapElemRef._outputElem.toString().replace(ExprParser.OUTREF, ExprParser.INREF);
    }

    return null;
  }

  /**
   * Align an expression with one from another element.
   */
  @Override
  protected void alignExprWithOther(int exprInd, ExprHolderNode other, List<ExprHolderNodeImpl.ExprFixupInfo> fixupList)
  {
    if ((other instanceof MapElemNode))
    {
      if (exprInd == 6)
      {
        // When the other element's value is a default value, no expression is copied, so an
        // expression set from the parent is not replaced by the default.
        if (((MapElemNode)other).isDefaultValue())
        {
          // This is a special case and is only meaningful when
          // the comparison is on other map elements.
          // If the default value IS default on the parent, then
          // the elemnode state on the child should NOT be set
          // to default value (this could potentially remove the
          // expression assigned from the parent).
          updateElemStateDefaultValue(getElemNode());

          // Don't set any expressions since we are based on the inherited value
          return;
        }
      }
    }

    super.alignExprWithOther(exprInd, other, fixupList);
  }

  // This routine MUST ONLY be called if we absolutely know that
  // the do not exist in the struct, anything inside will be
  // deleted if something undoes this action!
  public void setStructElemExistsOnlyChildren(boolean argValid, TransformCompareTreesContext context)
  {
    // The output side uses the children not the root, this makes sure
    // we don't bother to fix up the output side twice
    int len = getReadOnlyChildCount();
    for (int i = 0; i < len; i++)
    {
      MapElemNode childElem = (MapElemNode)getReadOnlyChildAt(i);

      // The loop starts at the children, so this element's own state is never changed here.
      childElem.setStructElemExists(argValid);

      // If the mapNode is null, as would be the case if this
      // element was directly added and had no associated mapNode
      // then set the mapNode now from the context
      if (!argValid && childElem.getMapNode() == null)
      {
        // An element without a map node gets one from the context, so it can still be found once
        // it no longer exists.
        childElem.setMapNode(context._mapNode);
      }

      // One status item is recorded for each child visited, and the side comes from the low two
      // bits of the context's user data.
      StatusItemImpl re = context._results.addItem(2, 100);
      re.setSide(context._userData & 3);
      re.addNode(this);

      childElem.setStructElemExistsOnlyChildren(argValid, context);
    }
  }

  /**
   * This routine MUST ONLY called in structure compat mode and only if we are
   * absolutely certain that we should switch the state of the expression.
   */
  public void setStructElemExistsWithChildren(boolean argValid, MapNode mapNode)
  {
    setStructElemExists(argValid);

    // Note the special case where a map element does not have a mapping
    // file, it will not have the associated map Node
    if (!argValid && getMapNode() == null)
    {
      // The map node is filled in only when the element is being marked as not existing and has
      // none.
      setMapNode(mapNode);
    }

    int len = getReadOnlyChildCount();
    for (int i = 0; i < len; i++)
    {
      ((MapElemNode)getReadOnlyChildAt(i)).setStructElemExistsWithChildren(argValid, mapNode);
    }
  }

  @Override
  public boolean isDifferentFromInherited()
  {
    if ((_mapElemFlags & 8) != 0)
    {
      return true;
    }
    return false;
  }

  /**
   * Sets the flag that indicates the element node is different from inherited
   * (or its position)
   */
  @Override
  public void setDifferentFromInherited(boolean diff)
  {
    if (diff)
    {
      _mapElemFlags |= 8;
    }
    else
    {
      _mapElemFlags &= ~8;
    }
  }

  // This returns the expressions to the default for that
  // position (based on the inherited)
  public void revertToParent()
  {
    // Indexes 0 through 8 are cleared and marked not modified, so setupParentInheritance then
    // fills every one from the parent.
    for (int i = 0; i <= 8; i++)
    {
      setExpr(i, null);
      setExprModifiedFromInherited(i, false);
    }

    StandardMapNodeImpl.FixupContext fc = new StandardMapNodeImpl.FixupContext();
    // Remember all the messages
    fc._results = new ExecutionStatusImpl(getRuntime());
    fc._childMap = getMapNode();
    fc._parentToChildLookup = ((StandardMapNode)getMapNode()).findMapRef(this);
    setupParentInheritance(getParentMapElem(), fc, true, false);
    // Any non-zero severity is shown in the results view when an editor is present, and is treated
    // as impossible otherwise.
    if (fc._results.getOverallSeverity() != 0)
    {
      // This really can't happen
      if (getEditor() != null)
      {
        fc._results.setTitle(Messages.MapElemNode_RevertToParentResults);
        ((RuntimeEditor)getEditor()).showResultsView(fc._results);
      }
      else
      {
        Util.impossible("Revert to parent results not OK: " + fc._results);
      }
    }
  }

  /**
   * Restores the old expressions, undoing the above revertToParent.
   */
  public void undoRevertToParent(ExprNode[] oldValues)
  {
    for (int i = 0; i <= 8; i++)
    {
      // Only expressions allowed for purpose 1 are restored, and each one is marked as modified
      // from inherited.
      if (isExprAllowed(i, 1))
      {
        deleteExprTree(null, i);
        setExpr(i, oldValues[i]);
        setExprModifiedFromInherited(i, true);
      }
    }

    // Unset, so it is recalculated
    setIconType(-1);
  }

  private void setIconType(int iconType)
  {
    if (iconType != -1 && _log.isDebugEnabled())
    {
      _log.debug("setIconType: " + this + " iconType: " + iconType);
    }
    _iconType = iconType;
  }

  public int getIconType()
  {
    if (_iconType > -1)
    {
      return _iconType;
    }

    // We don't ever want to recalc - if there is a change we need to
    // set it
    setIconType(0);

    // If it isn't in the current structure no need to check anything
    if (!isStructElemExists())
    {
      return _iconType;
    }

    // If we aren't the same as inherited, set altered
    if (!isExprsSameAsInherited())
    {
      // 2 marks an element whose expressions differ from the inherited ones.
      setIconType(2);
      return _iconType;
    }

    return _iconType;
  }

  protected void handleExprFromStruct(int exprIndex, String replaceString, boolean useReal, String elemExpr)
  {
    // If this expression is modified from inherited, do nothing
    if (isExprModifiedFromInherited(exprIndex))
    {
      // Expressions modified from inherited are never overwritten from the structure.
      return;
    }

    if (elemExpr != null && elemExpr.contains(ExprParser.ELEMREF))
    {
      ElemNode realElemNode = null;
      if (useReal)
      {
        // Use the element node to use only when the element is not from
        // the input structure of the map
        if (_elemNode.getStructNode() != getMapNode().getInputStruct())
        {
          realElemNode = getElemNodeToUse(null);
        }
      }
      if (realElemNode == null)
      {
        realElemNode = _elemNode;
      }

      // The element reference in the element's expression is replaced
      // with the given replace string.
      elemExpr = realElemNode.getExprText(exprIndex);
      // The element's own expression text is reloaded and every element reference in it is
      // replaced by the given string.
      elemExpr = StringUtils.replace(elemExpr, ExprParser.ELEMREF, replaceString);
    }

    _mapNode.addExprToProcess(this, exprIndex, elemExpr);
  }

  @Override
  public boolean isIdEqualToDerived(BaseNode other, CompareTreesContext context)
  {
    boolean equal = super.isIdEqualToDerived(other, context);
    if (!equal)
    {
      return false;
    }

    if (other instanceof MapElemNode)
    {
      MapElemNode otherMapElem = (MapElemNode)other;
      // Elements that are equal otherwise still differ when only one of them is unrolled or split.
      if (isUnrolledOrSplit() != otherMapElem.isUnrolledOrSplit())
      {
        return false;
      }
    }

    return true;
  }

  private static final Log _log = LoggerSupport.makeLogger();

  // Flag bits: 1 input, 2 unrolled, 4 split, 8 different from inherited,
  // 0x40 recursive expanded, 0x80 recursive inheritance, 0x100 struct element
  // exists, 0x200 shown in search, 0x400 has children to show
  private int _mapElemFlags;
  protected MapNode _mapNode;
  protected int _valueSetIndex;

  // We keep a repRuntime instead of the repName, because when we run
  // the map file, we want it to be immune to changes, and even if changes
  // are made, this does keep it fixed, and it is more efficient on both
  // counts
  protected RepRuntime _repRuntime;

  // Whether or not the value is used - tells whether or not the
  // value could actually have an effect on the output
  protected boolean _usedValueExpr;

  // This is the count of the number of components that are used
  // beneath it. If an element has no components beneath it used,
  // it is not used
  protected int _usedCountValueExpr;

  // This is the association of the input to output elements, It is used to
  // tell which input elements do not have any output attached, and when
  // a output is set to emit, this list is used to tell what should
  // iterate.
  // There is ONE list of references for each expression type
  protected List[] _outputElems;

  protected ElemNode _elemNode;

  private int _iconType;

  // Version 7 altered the semantic of RECURSIVE_EXPANDED, it used to only mean
  // that if the element was marked as recursive, it was expanded. Upon going
  // to version 7, that semantic changed to indicate that everything the element
  // was fully recursive expanded. This means that some elements were collapsed
  // in the old version that should be full recursive expanded. This variable
  // tells if it has been converted yet. If it has not been converted, then
  // code should check for the bit being set, force the expaned and then set the
  // version.
  private int _version;

}
