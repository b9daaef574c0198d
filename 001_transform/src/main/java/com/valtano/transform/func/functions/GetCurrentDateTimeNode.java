/*
 * Defines the GetCurrentDateTime function, which takes no arguments and returns whatever
 * RuntimeSupport.getCurrentDateTime gives at each evaluation.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.runtime.RuntimeSupport;
import com.valtano.transform.runtime.internal.ExecuteContext;
import com.valtano.utillog.Log;

/**
 *  GetCurrentDateTime function node: the date and time at which it is evaluated.
 * 
 */
@SuppressWarnings("unchecked")
public class GetCurrentDateTimeNode extends FuncNodeImpl
{
   private static final Log _log = LoggerSupport.makeLogger();

   public GetCurrentDateTimeNode()
   {
      this(null);
   }

   public GetCurrentDateTimeNode(BaseTypeNode type)
   {
      super(type);
      setName("GetCurrentDateTime");
      setHelpId("func_getcurrentdatetime");
      setReturnType(30);
      // The argument count is fixed, and the constructor creates no argument, so the call takes
      // none.
      _variableArgs = false;
   }

   public Object execute(int typeRequested, ExprNode thisExpr, ExprNode sourceArg,
         ExecuteContext context)
   {
      // Ignores every parameter; the value is fetched on each evaluation and never stored in the
      // node.
      return RuntimeSupport.getCurrentDateTime();
   }
}
