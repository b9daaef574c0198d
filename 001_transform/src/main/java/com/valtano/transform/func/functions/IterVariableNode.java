/*
 * Defines a loop variable function node that extends the loop index node, adds one argument named
 * "Constant", and records where that argument sits.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.utillog.Log;

public class IterVariableNode extends IterIndexNode
{
  private static final Log _log = LoggerSupport.makeLogger();

  protected int _argConst;

  public IterVariableNode()
  {
    this(null);
  }

  public IterVariableNode(BaseTypeNode tree)
  {
    super(tree);

    setName("LoopVariable");
    setHelpId("func_itervariable");
    setReturnType(2);
    FuncArgNode.createArg(this, "Constant", 2);

    // The new argument is the last child, so its index is the child count minus one: two inherited
    // children make _argConst 2.
    _argConst = this.getChildCount() - 1;
  }

  public int getArgConst()
  {
    return _argConst;
  }
}
