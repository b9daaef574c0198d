/*
 * Defines a loop-reference function node on top of the reference-copy loop node, with sort-key and
 * filter parameters turned on. When older expressions are loaded, it moves one argument index to
 * the contexts argument. When it resolves the loop expression it refers to, it rejects a
 * fixed-count loop as the target. That rejection is recorded in the execution status if one is
 * given and treated as impossible otherwise, and null is returned in both cases.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.util.Util;
import com.valtano.utillog.Log;
import org.eclipse.core.runtime.IStatus;

public class IterRefNode extends IterRefCopyNode
{
  private static final Log _log = LoggerSupport.makeLogger();

  public IterRefNode()
  {
    this(null);
  }

  public IterRefNode(BaseTypeNode tree)
  {
    super(tree);

    // Name, help id and return type are set after the superclass constructor runs, so they replace
    // any values the superclass set.
    setName("LoopReference");
    setHelpId("func_iterref");
    setReturnType(268435456);
  }

  public String getShortName()
  {
    return "iterRef";
  }

  protected boolean isSortKeysParam()
  {
    return true;
  }

  protected boolean isFilterParam()
  {
    return true;
  }

  /**
   * The version is that of the holder that stored the expression: version 10 with child index 1
   * returns _argContexts, while version 11 or later, or any other index, returns the index
   * unchanged.
   */
  public int handleExprArgVersionChange(int exprHolderVersion,
    int childInd,
    BaseNode exprArgNode)
  {
    // Before version 11, argument 1 is remapped to the contexts argument
    if (exprHolderVersion < 11 && childInd == 1)
    {
      return _argContexts;
    }
    return childInd;
  }

  public ExprNode getReferencedIterExpr(ExprNode exprNode,
    ExecutionStatusInternal es)
  {
    // The superclass result is dereferenced without a null check, so super must return a non-null
    // expression here.
    ExprNode refedExpr = super.getReferencedIterExpr(exprNode, es);

    if (refedExpr.getFunc() instanceof IterFixedNode)
    {
      if (es != null)
      {
        StatusItemInternal re = es
          .addItem(IStatus.ERROR, 342);
        // The enclosing node of the referencing expression is attached to the status item, tying
        // the error to where the reference appears.
        re.addNode(101, exprNode.getEnclosingNode());
      }
      else
      {
        Util
          .impossible("IterRef points to IterFixed: " + this);
      }
      
      // Callers must handle null, which comes back whether or not a status object was supplied.
      return null;
    }

    return refedExpr;
  }
}
