/*
 * Defines the AnyConcat function node: it names itself, sets a help context id, and takes a
 * variable list of arguments with fixed vararg and return types. Its expression tree label adds a
 * message text only while the using expression needs attention.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.utillog.Log;

public class AnyConcatNode extends FuncNodeImpl 
{
  private static final Log _log = LoggerSupport.makeLogger();
  
  public static final String HELP_CONTEXT = "func_anyconcat";

    public AnyConcatNode()
    {
        this(null);
    }

    public AnyConcatNode(BaseTypeNode type)
    {
        super(type);
        setName("AnyConcat"); //$NON-NLS-1$
        setHelpId(HELP_CONTEXT);

        setVarArgType(268435456);
        setReturnType(0);
    }

  public String exprTreeDisplayString(ExprNode exprNode)
  {
    if (exprNode.needsAttention() > 0) {
      return this.getName() + Messages.AnyConcatNode_DropPasteMapElemsHere;
    }
    
    return this.getName();
  }
}
