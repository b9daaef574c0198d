/*
 * Defines the "EnclosingContext" function node, which requires one argument. getContextIter
 * resolves argument 0 against the user function expression and accepts it only when it is a map
 * element reference. While the expression needs attention, its tree label asks for an output map
 * element.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.utillog.Log;

public class IterContextEnclosingNode extends IterContextNode
{
  private static final Log _log = LoggerSupport.makeLogger();

  public IterContextEnclosingNode(BaseTypeNode baseType)
  {
    super(baseType);
    setName("EnclosingContext");
    setHelpId("func_itercontextenclosing");
    setVarArgType(268435456);
    setReturnType(268435456);
    setRequiresArg(true);
  }

  ExprMapElemRefNode getContextIter(ExprNode thisExprNode,
                                          ExprNode userFuncExpr)
  {
    // Argument 0 is resolved in the context of userFuncExpr.
    ExprNode outContext = (ExprNode) thisExprNode.getArgValue(0, userFuncExpr);

    if (outContext == null) //NOPMD
      return null;

    // Any value that is not a map element reference, such as another expression type, gives null
    // just like a missing argument.
    if (!(outContext instanceof ExprMapElemRefNode))
      return null;

    return (ExprMapElemRefNode) outContext;
  }
  
  @Override
  public String exprTreeDisplayString(ExprNode exprNode)
  {
    // Prompt for the missing output map element
    int problem = exprNode.needsAttention();
    // Any positive needsAttention value shows the prompt; zero or negative falls through to the
    // inherited label.
    if (problem > 0)
    {
      return getName() + Messages.IterContextEnclosingNode_AddOutputMapElem;
    }

    return super.exprTreeDisplayString(exprNode);
  }
}
