/*
 * Defines a value-mapping function node with two arguments, a source map element and a values
 * argument, and a fixed argument count. When an element is pasted onto an expression using it,
 * each entry of the values argument has its ValueMappingNode check the pasted element against that
 * entry's input values. Any PasteException from those checks reaches the caller. The handle
 * property is hidden and the display string is the inherited one.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.IBaseTree;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PasteException;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.utillog.Log;

public class MapValuesNode extends FuncNodeImpl
{
  private static final Log _log = LoggerSupport.makeLogger();

  /**
   * These positions follow the creation order in the constructor: source map element first, values
   * second.
   */
  public static final int ARG_MAPELEM = 0;
  public static final int ARG_VALUES = 1;

  public static final String HELP_CONTEXT = "func_mapvalues";

  public MapValuesNode(BaseTypeNode tree)
  {
    super(tree);

    setName("MapValues");
    setHelpId(HELP_CONTEXT);

    setReturnType(2);

    FuncArgNode.createArg(this, "Source Map Element",
                          2,
                          false,
                          false);
    FuncArgNode.createArg(this, "Values",
                          45,
                          true,
                          false);
    
    // Turns off variable arguments, leaving only the two arguments created above.
    _variableArgs = false;
  }

  /**
   * Determine if the "handle" property is to be displayed for this node
   */
  public boolean showHandleProperty()
  {
    return false;
  }

  public void allowsExprPaste(IBaseTree tree,
                              ExprNode pasteExprNode,
                              BaseNodeImpl pasteCandidate,
                              int transferAction) throws PasteException
  {
    // Only element pastes are checked against the input values
    if (!(pasteCandidate instanceof ElemNode))
    {
      return;
    }

    // The literal index 1 equals ARG_VALUES.
    ExprNode valuesArg = (ExprNode) pasteExprNode.getArgValue(1, null);
    int len = valuesArg.getArgCount(null);
    for (int i = 0; i < len; i++)
    {
      // Each entry must be an expression whose function is a ValueMappingNode, or the cast below
      // throws.
      ExprNode mapValues = (ExprNode) valuesArg.getArgValue(i, null);
      
      // Argument 1 of the entry holds its input values, which are what the pasted element is
      // checked against.
      ExprNode mapInputValues = (ExprNode) mapValues.getArgValue(1, null);
      ((ValueMappingNode)mapValues.getFunc()).checkInputValue(mapInputValues, (ElemNode) pasteCandidate);
    }

  }

  public String exprTreeDisplayString(ExprNode exptNode)
  {
    return super.exprTreeDisplayString(exptNode);
  }

}
