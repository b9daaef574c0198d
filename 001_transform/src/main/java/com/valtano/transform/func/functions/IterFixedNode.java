package com.valtano.transform.func.functions;

import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PropertySupport;
import com.valtano.transform.Compatibility;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.utillog.Log;

import java.beans.PropertyDescriptor;

import org.eclipse.osgi.util.NLS;

/** 
 * A node that executes a fixed number of times.
 * see superclass for additional information.<p>
 * 
 */
public class IterFixedNode extends IterNodeImpl
{
  private static final Log _log = LoggerSupport.makeLogger();

  public static final String COUNT = "count";

  protected int              _count;

  public static final int    ARG_COUNT = 0;

  public IterFixedNode()
  {
    this(null);
    // The delegated constructor already sets the count to 1, so this assignment repeats that
    // default.
    _count = 1;
  }

  public IterFixedNode(BaseTypeNode baseType)
  {
    super(baseType);
    setName("FixedLoop");
    setHelpId("func_iterfixed");

    // The first argument for this function
    FuncArgNode.createArg(this, "Number of Times", 12, false, true);

    // Default count
    _count = 1;
  }

  /**
   * Number of times to execute the action.
   * @return int
   */
  public int getCount()
  {
    return _count;
  }

  /**
   * Sets the number of times to execute the action.
   * @param count The count to set
   */
  public void setCount(int count)
  {
    _count = count;
  }

  // Get the reference that we are iterating
  @Override
  public ExprMapElemRefNode getElemRef(ExprNode thisExprNode,
                                                 ExprNode userFuncExpr)
  {
    // Fixed iters don't do anything with MapElemNodes
    return null;
  }

  /**
   * @param thisExprNode
   * @return null if the map elem associated with thisExprNode
   * is not in scope at the function; otherwise, returns the map elem.
   */
  @Override
  public MapElemNode getCompatMapElem(ExprNode thisExprNode)
  {
    // Searches the enclosing map elements for the nearest ancestor whose loop iterates a map
    // element, and returns that loop's compatible map element. It returns null if the root is
    // reached first.
    MapElemNode anc = (MapElemNode) thisExprNode.getEnclosingNode();

    while (anc != null)
    {
      anc = anc.findFirstAncestor(0, 1);
      if (anc == null)
        return null;

      // Ancestors without an expression are skipped
      final ExprNode iterExpr = anc.getExpr(0);
      if (iterExpr != null)
      {
        final IterNode iterFunc = (IterNode) iterExpr.getFunc();
        final MapElemNode mapElem = iterFunc.getMapElem(iterExpr, null);

        if (mapElem != null)
        {
          return iterFunc.getCompatMapElem(iterExpr);
        }

        // When the ancestor has a loop that does not iterate a map element, the search stops at
        // the root.
        if (anc.isRoot())
          return null;
      }

      anc = (MapElemNode) anc.getParentBaseNode();
    }

    return null;
  }

  /**
   * A fixed loop never has an associated map element.
   */
  public MapElemNode getMapElem(ExprNode exprNode)
  {
    return null;
  }

  @Override
  public boolean isCompatAncestorOf(MapElemNode mapElem, ExprNode exprTo)
  {
    final MapElemNode toMapElem = (MapElemNode) exprTo.getEnclosingNode();

    return toMapElem.isAncestorOf(mapElem);
  }

  // e.g. are they compatible - one works inside the other
  // this mapElem is the context, the exprTo is the new one we are trying
  // to iterate
  /**
   * @param thisExpr
   * @param exprTo
   * @return true if thisExpr contains nested map-elems that are in scope for
   * exprTo
   */
  @Override
  public boolean isCompatAncestorOf(ExprNode thisExpr, ExprNode exprTo)
  {
    if (!(thisExpr.getFunc() instanceof IterFixedNode))
      return false;

    // Not the same type, but is it compatible?
    // Get the map elem associated with both ...
    final MapElemNode thisMapElem = (MapElemNode) thisExpr.getEnclosingNode();

    if (!isCompatAncestorOf(thisMapElem, exprTo))
      return false;

    return true;
  }

  @Override
  public Compatibility getHowIterates(ExprNode thisExprNode)
  {

    // get the nearest parent map that iterates
    final MapElemNode thisMapElemNode = (MapElemNode) thisExprNode.getEnclosingNode();
    // The search starts from the parent, so this node's own loop is never the one that is chosen.
    MapElemNode anc = thisMapElemNode;
    anc = (MapElemNode) anc.getParentBaseNode();
    if (anc == null)
      return null;

    anc = anc.findFirstAncestor(0, 1);
    if (anc == null)
      return null;

    final ExprNode iterExpr = anc.getExpr(0);
    if (iterExpr != null)
    {
      final IterNode iterFunc = (IterNode) iterExpr.getFunc();
      return iterFunc.getHowIterates(iterExpr);
    }

    return null;
  }

  /**
   * Maps the argument position of an expression saved with an older
   * version to the current argument layout.
   */
  @Override
  public int handleExprArgVersionChange(final int version,
                                              int exprHolderArgNum,
                                              final BaseNode exprArgNode)
  {
    // Versions up to 3 keep the same argument layout as now.
    if (version <= 3)
    {
      return exprHolderArgNum;
    }

    // For versions 4 to 10, an existing argument at position 0 stays at 0, other positions below 3
    // are dropped, and positions 3 and above move to 0. For example, position 5 maps to 0.
    if (version < 11)
    {
      if (exprArgNode != null && exprHolderArgNum == 0)
        return 0;

      // Arguments below 3 are dropped
      if (exprHolderArgNum < 3)
        return -1;
      return 0;
    }

    // If we get here, the structure hasn't changed
    return exprHolderArgNum;
  }

  @Override
  public PropertyDescriptor[] setupPropDescriptors()
  {
    PropertyDescriptor pd[] = 
    { 
      PropertySupport.createPropertyDescriptor(getClass(), COUNT, new Object[]
                               { "shortDescription", Messages.IterFixedNode_NumberOfTimes, 
                                 "displayName", Messages.IterFixedNode_Count }),
    };

    return PropertySupport.combinePds(pd, super.setupPropDescriptors());
  }

  @Override
  public String exprTreeDisplayString(ExprNode argExpr)
  {
    return super.exprTreeDisplayString(argExpr)
                               + NLS.bind(Messages.IterFixedNode_DefaultTimes, _count);
  }
}
