/*
 * Defines Trim, a function with any number of arguments that evaluates each as a string, strips it
 * with StringUtils.strip and returns the results joined in argument order. With no arguments it
 * returns an empty string; with one it returns the stripped value directly, without a buffer.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.Types;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.runtime.internal.ExecuteContext;
import com.valtano.util.StringUtils;
import com.valtano.utillog.Log;

@SuppressWarnings("unchecked")
public class TrimNode extends FuncNodeImpl
{
   private static final Log _log = LoggerSupport.makeLogger();

   public TrimNode()
   {
      this(null);
   }

   public TrimNode(BaseTypeNode type)
   {
      super(type);

      setReturnType(2);

      setName("Trim");
      setHelpId("func_trim");

      _variableArgs = true;
   }

   public Object execute(int typeRequested, ExprNode thisExpr, ExprNode sourceArg,
         ExecuteContext context)
   {
      int numArgs = thisExpr.getArgCount(sourceArg);

      if (numArgs == 0)
      {
         return ""; //$NON-NLS-1$
      }

      if (numArgs == 1)
      {
         ExprNode childNode = (ExprNode) thisExpr.getArgValue(0, sourceArg);
         return StringUtils.strip((String) childNode.execute(Types.STRING, sourceArg,
               context));
      }

      // There can be an unlimited number of arguments
      StringBuffer sb = new StringBuffer();
      // Each argument's result is stripped on its own before it is appended, so stripping applies
      // per argument and never to the joined text as a whole.
      for (int i = 0; i < numArgs; i++)
      {
         ExprNode childNode = (ExprNode) thisExpr.getArgValue(i, sourceArg);
         sb.append(StringUtils.strip((String) childNode.execute(Types.STRING, sourceArg,
               context)));
      }

      return sb.toString();
   }
}
