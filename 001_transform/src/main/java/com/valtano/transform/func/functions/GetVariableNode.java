package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.runtime.RuntimeSupport;
import com.valtano.transform.runtime.internal.ExecuteContext;
import com.valtano.utillog.Log;

/**
 *  GetVariable function node: the string value of the runtime variable named by the variableName
 *  property, as last set by SetVariable.
 * 
 */
@SuppressWarnings("unchecked")
public class GetVariableNode extends VariableNode
{
   private static final Log _log = LoggerSupport.makeLogger();

   public GetVariableNode()
   {
      this(null);
   }

   public GetVariableNode(BaseTypeNode type)
   {
      super(type);
      setName("GetVariable");
      setHelpId("func_getvariable");
   }

   public Object execute(int typeRequested, ExprNode thisExpr, ExprNode sourceArg,
         ExecuteContext context)
   {
      // The name comes from the variableName property inherited from VariableNode. The value is
      // read at each evaluation, so it reflects the latest SetVariable. The arguments and context
      // are unused.
      return RuntimeSupport.getVariable(getVariableName());
   }
}
