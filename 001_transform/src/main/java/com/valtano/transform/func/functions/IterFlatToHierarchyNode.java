/*
 * Defines the "FlatToHierarchyLoop" node. It extends the generic loop node with a "Level Number"
 * argument and turns on the input map element, sort key, filter and context parameters. It reports
 * recursive type 2, requires a level variable but not a direct loop variable, and marks itself as
 * a flat call. Compatibility checks accept only other expressions of this same function, and only
 * when the compatible map element is in scope for the target.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.utillog.Log;

public class IterFlatToHierarchyNode extends IterNodeImpl
{
  private static final Log _log       = LoggerSupport.makeLogger();

  /**
   * Holds the child index of the level-number argument, not a level value.
   */
  protected int    _argLevelNumber;

  public IterFlatToHierarchyNode()
  {
    this(null);
  }

  public IterFlatToHierarchyNode(BaseTypeNode baseType)
  {
    super(baseType);
    setName("FlatToHierarchyLoop");
    setHelpId("func_iterflattohier");
    // This relies on the superclass constructor having already created the argument at index
    // _argInputMapElem.
    FuncArgNode funcArg = (FuncArgNode) getChildAt(_argInputMapElem);

    funcArg.setAllowedMapElems(3);
  }

  @Override
  public String getShortName()
  {
    return "ftoh";
  }

  public int getArgLevelNumber() 
  {
    return _argLevelNumber;
  }

  public void setArgLevelNumber(int argLevelNumber)
  {
    _argLevelNumber = argLevelNumber;
  }

  @Override
  protected int addSubclassArgs(int argNum)
  {
    FuncArgNode.createArg(this, "Level Number", 100);
    // The new argument is assumed to sit at child index argNum; for example, with argNum 3 the
    // level argument is child 3 and the method returns 4 as the next free number.
    _argLevelNumber = argNum++;
    FuncArgNode funcArg = (FuncArgNode) getChildAt(_argLevelNumber);
    funcArg.setAllowedMapElems(2);
    return argNum;
  }

  /**
   * Each of these four overrides returns true, which enables the matching optional parameter in
   * the inherited argument setup.
   */
  @Override
  protected boolean isInputMapElemParam()
  {
    return true;
  }

  @Override
  protected boolean isSortKeysParam() {
    return true;
  }

  @Override
  protected boolean isFilterParam() 
  {
    return true;
  }

  @Override
  protected boolean isContextsParam() 
  {
    return true;
  }

  @Override
  public int getRecursiveType()
  {
    return 2;
  }

  @Override
  public boolean isRequiresDirectLoopVariable()
  {
    return false;
  }

  @Override
  public boolean isRequiresLevelVariable()
  {
    return true;
  }

  @Override
  public boolean isFlatCall()
  {
    return true;
  }

  @Override
  public boolean isCompatAncestorOf(ExprNode thisExpr, ExprNode exprTo) 
  {
    if (!(thisExpr.getFunc() instanceof IterFlatToHierarchyNode))
      return false;

    // Not the same type, but is it compatible?
    // Get the map elem associated with both ...
    final MapElemNode thisMapElem = getCompatMapElem(thisExpr);

    // A null compatible map element means nothing is in scope, so the expressions are not
    // compatible.
    if (thisMapElem == null)
      return false;

    // Delegates to the map-element overload to check whether that element is in scope for exprTo.
    if (!isCompatAncestorOf(thisMapElem, exprTo))
      return false;

    return true;
  }

}
