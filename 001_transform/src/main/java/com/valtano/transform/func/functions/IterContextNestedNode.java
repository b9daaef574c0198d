/*
 * Defines the "NestedContext" function node, which requires one argument. While the expression
 * needs attention, its tree label asks for a loop function; otherwise the inherited label is
 * shown.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.utillog.Log;

public class IterContextNestedNode extends IterContextNode
{
  private static final Log _log = LoggerSupport.makeLogger();

  public IterContextNestedNode(BaseTypeNode baseType)
  {
    super(baseType);
    setName("NestedContext");
    setHelpId("func_itercontextnested");
    setVarArgType(268435456);
    setReturnType(268435456);

    setRequiresArg(true);
  }

  @Override
  public String exprTreeDisplayString(ExprNode exprNode)
  {
    // Prompt for the missing loop function
    int problem = exprNode.needsAttention();
    // Only a positive needsAttention value triggers the loop-function prompt.
    if (problem > 0)
    {
      return getName() + Messages.IterContextNestedNode_AddLoopFunc;
    }

    return super.exprTreeDisplayString(exprNode);
  }
}
