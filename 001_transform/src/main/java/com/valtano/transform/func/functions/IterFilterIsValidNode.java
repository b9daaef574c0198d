package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.utillog.Log;

/** 
 * A loop filter that indicates whether the associated input element is 
 * valid. There is no argument to this, the input element is implied.
 * see superclass for additional information.<p>
 * 
 */
public class IterFilterIsValidNode extends IterFilterNode
{
  private static final Log _log = LoggerSupport.makeLogger();

  public IterFilterIsValidNode()
  {
    this(null);
  }

  public IterFilterIsValidNode(BaseTypeNode baseType)
  {
    super(baseType);
    setName("IsValid");
    setHelpId("func_iterfilterisvalid");
    setReturnType(1);
    setVariableArgs(false);
  }

  /**
   * Walks up from this node's parent until it reaches an expression whose function is an IterNode.
   * There is no null check, so the walk fails with an exception when a filter is not inside a
   * loop.
   */
  public MapElemNode getInputMapElem(ExprNode thisExprNode,
                                               ExprNode myFuncExpr)
  {
    // Find the loop that this node belongs to, then use that input
    // map elem
    ExprNode lookExprNode = (ExprNode) thisExprNode.getParentBaseNode();
    while (!(lookExprNode.getFunc() instanceof IterNode))
    {
      lookExprNode = (ExprNode) lookExprNode.getParentBaseNode();
    }

    final ExprNode iterExpr = lookExprNode;
    final IterNode iterNode = (IterNode) iterExpr.getFunc();
    return iterNode.getMapElem(iterExpr, myFuncExpr);
  }

}
