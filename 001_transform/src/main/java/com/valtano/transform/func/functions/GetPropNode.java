/*
 * Defines the GetMapProperty function. The property name is held in the node as a bean property
 * and edited through the descriptor from setupPropDescriptors; the call takes no arguments.
 * execute looks the name up with RuntimeSupport.getExecProperty and returns the value's toString,
 * or null when there is no value. needsAttention flags a null or empty name.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PropertySupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.runtime.RuntimeSupport;
import com.valtano.transform.runtime.internal.ExecuteContext;
import com.valtano.utillog.Log;

import java.beans.PropertyDescriptor;

/**
 *  GetMapProperty function node: the value of an execution property of the running map (a
 *  property given to the map when it was started), named by the property property.
 * 
 */
@SuppressWarnings("unchecked")
public class GetPropNode extends FuncNodeImpl
{
   private static final Log _log = LoggerSupport.makeLogger();

   public static final String PROPERTY = "property";

   /**
    * Name of the property to look up; it is null until set, a case that needsAttention and
    * exprTreeDisplayString both handle.
    */
   protected String _property;

   public GetPropNode()
   {
      this(null);
   }

   public GetPropNode(BaseTypeNode type)
   {
      super(type);
      setName("GetMapProperty");
      setHelpId("func_getprop");
      setReturnType(2);
      _variableArgs = false;
   }

   public String getProperty()
   {
      return _property;
   }

   public void setProperty(String property)
   {
      _property = property;
   }

   /**
    * Needs the name of the property.
    */
   public int needsAttention()
   {
      // Both null and "" count as unset and give the nonzero code 3006; a name made only of spaces
      // passes.
      if (_property == null || _property.length() == 0)
         return 3006;
      return 0;
   }

   public Object execute(int typeRequested, ExprNode thisExpr, ExprNode sourceArg,
         ExecuteContext context)
   {
      Object value = RuntimeSupport.getExecProperty(_property);
      // A value of any type is turned into text, so an Integer 5 comes back as "5".
      return value == null ? null : value.toString();
   }

   public String exprTreeDisplayString(ExprNode exprNode)
   {
      // An unset name shows only the function name, while an empty name still shows brackets, as
      // "GetMapProperty []".
      return _property == null ? getName() : getName() + " [" + _property + "]";
   }

   protected PropertyDescriptor[] setupPropDescriptors()
   {
      PropertyDescriptor[] pd = {
            PropertySupport.createPropertyDescriptor(getClass(), PROPERTY, new Object[] {
                  "shortDescription", Messages.GetPropNode_PropToGet,
                  "displayName", Messages.GetPropNode_Prop }) };

      return PropertySupport.combinePds(pd, super.setupPropDescriptors());
   }
}
