/*
 * Defines SetVariable, which adds a single Value argument to the variable-name handling of
 * VariableNode. When executed, it evaluates that argument as a string and stores it through
 * RuntimeSupport under the configured variable name. It returns null and reports side effects.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.Types;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.runtime.RuntimeSupport;
import com.valtano.transform.runtime.internal.ExecuteContext;
import com.valtano.utillog.Log;

/**
 *  SetVariable function node.
 * 
 */
@SuppressWarnings("unchecked")
public class SetVariableNode extends VariableNode
{
   private static final Log _log = LoggerSupport.makeLogger();

   public SetVariableNode()
   {
      this(null);
   }

   public SetVariableNode(BaseTypeNode type)
   {
      super(type);
      setName("SetVariable");
      setHelpId("func_setvariable");

      setReturnType(0);

      FuncArgNode.createArg(this, ARG_VALUE, 2);

   }

   public static final String ARG_VALUE = "Value";

   /**
    * Index 0, the only argument this constructor creates.
    */
   public static final int ARG_VALUE_INDEX = 0;

   public boolean isHasSideEffects()
   {
      return true;
   }

   public Object execute(int typeRequested, ExprNode thisExpr, ExprNode sourceArg,
         ExecuteContext context)
   {
      ExprNode dataArg = (ExprNode) thisExpr.getArgValue(ARG_VALUE_INDEX, sourceArg);
      // Requesting Types.STRING is what allows the result to be cast to String below; the variable
      // name comes from VariableNode and is null until set.
      Object data = dataArg.execute(Types.STRING, sourceArg, context);

      // Set the variable
      RuntimeSupport.setVariable(getVariableName(), (String) data);

      return null;
   }

}
