/*
 * Base function node for variable access. It holds a variable name, shown on the property sheet as
 * variableName, and has a fixed argument count. It reports attention code 3018 while the name is
 * null. exprTreeDisplayString shows a prompt in that case and otherwise the name in brackets after
 * the function name. SetVariableNode builds on it.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PropertySupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.utillog.Log;

import java.beans.PropertyDescriptor;

@SuppressWarnings("unchecked")
public class VariableNode extends FuncNodeImpl
{
   private static final Log _log = LoggerSupport.makeLogger();

   public VariableNode()
   {
      this(null);
   }

   public VariableNode(BaseTypeNode type)
   {
      super(type);

      setReturnType(2);

      // No variable args
      _variableArgs = false;
   }

   public static final String VARIABLENAME = "variableName";

   protected String _variableName;

   public String getVariableName()
   {
      return _variableName;
   }

   public void setVariableName(String variableName)
   {
      _variableName = variableName;
   }

   public int needsAttention()
   {
      // Only null triggers the code; an empty name counts as set.
      if (getVariableName() == null)
         return 3018;

      return 0;
   }

   public String exprTreeDisplayString(ExprNode exprNode)
   {
      // The choice goes through exprNode.needsAttention(), so any positive code gives the prompt;
      // otherwise a variable named counter on a SetVariableNode is shown as SetVariable [counter].
      if (exprNode.needsAttention() > 0)
         return getName() + Messages.VariableNode_0;

      // need to return variablename if set
      return (getVariableName() == null ? getName() : getName() + " [" + getVariableName() + "]");
   }

   /**
    * Override to add the variable name property to the property sheet.
    */
   protected PropertyDescriptor[] setupPropDescriptors()
   {
      PropertyDescriptor[] pd = {
            PropertySupport.createPropertyDescriptor(getClass(), VARIABLENAME, new Object[] {
                  "shortDescription", Messages.GetVariableNode_0,
                  "displayName", Messages.GetVariableNode_1 }),

      };

      return PropertySupport.combinePds(pd, super.setupPropDescriptors());
   }

}
