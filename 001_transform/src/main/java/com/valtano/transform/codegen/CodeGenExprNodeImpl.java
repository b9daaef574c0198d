package com.valtano.transform.codegen;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.functions.IterIndexNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.utillog.Log;

public class CodeGenExprNodeImpl extends CodeGenBaseNodeImpl implements
    CodeGenExprNode
{
  private static final Log _log = LoggerSupport.makeLogger();

  protected ExprNode       _exprNode;

  public CodeGenExprNodeImpl(BaseTypeNode typeNode)
  {
    super(typeNode);
  }

  public ExprNode getExprNode()
  {
    return _exprNode;
  }

  // Find a iter index nodes so the code generation can use a
  // generated iterator to get looping behavior if the expression
  // uses index
  protected void markIterIndexMapElems(ExprNode expr, CodeGen codegen)
  {
    // TODO: Need more test cases for this

    if (expr.getFunc() instanceof IterIndexNode)
    {
      MapElemNode mapElem = CodeGenGenFuncIterImpl.getIterIndexMapElem(expr,
          null, codegen);

      CodeGenMapElemNode cgMapElem = (CodeGenMapElemNode) codegen
          ._mapElemToCg.get(mapElem);
      // Map elems without a code gen node are skipped silently.
      if (cgMapElem != null)
      {
        cgMapElem.setRequiresIterOutput(true);
      }
    }

    int len = expr.getChildCount();
    for (int i = 0; i < len; i++)
    {
      ExprNode childExpr = (ExprNode) expr.getChildAt(i);
      markIterIndexMapElems(childExpr, codegen);
    }
  }

  @Override
  public void setExprNode(ExprNode exprNode, CodeGen codegen)
  {
    _exprNode = exprNode;

    // A null expression is stored but starts no marking.
    if (exprNode != null)
    {
      markIterIndexMapElems(exprNode, codegen);
    }
  }

}
