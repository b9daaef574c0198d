/*
 * Defines the Property function node, which keeps a property name and a value as editable strings
 * and offers two arguments, Property Name and Property Value, in that order. setupPropDescriptors
 * puts both fields on the property sheet ahead of the inherited entries. exprTreeDisplayString
 * builds the tree label from whichever of the two fields are set.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PropertySupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.utillog.Log;

import java.beans.PropertyDescriptor;

@SuppressWarnings("unchecked")
public class PropNode extends FuncNodeImpl
{

   private static final Log _log = LoggerSupport.makeLogger();

   /**
    * Bean property names for createPropertyDescriptor; under JavaBeans naming they match
    * getPropName/setPropName and getValue/setValue, so renaming either side breaks the property
    * sheet entry.
    */
   public static final String PROPNAME = "propName";

   public static final String VALUE = "value";

   /**
    * Argument indexes follow the order of the createArg calls in the constructor: the name
    * argument is created first, the value argument second.
    */
   public static final int ARG_PROPNAME = 0;

   public static final int ARG_VALUE = 1;

   protected String _propName;

   protected String _value;

   public PropNode()
   {
      this(null);
   }

   public PropNode(BaseTypeNode type)
   {
      super(type);
      setName("Property");
      setHelpId("func_prop");
      setReturnType(43);

      FuncArgNode.createArg(this, "Property Name", 2, false, true);

      FuncArgNode.createArg(this, "Property Value", 2, false, true);

      _variableArgs = false;
   }

   public String getPropName()
   {
      return _propName;
   }

   public void setPropName(String propName)
   {
      _propName = propName;
   }

   public String getValue()
   {
      return _value;
   }

   public void setValue(String value)
   {
      _value = value;
   }

   protected PropertyDescriptor[] setupPropDescriptors()
   {
      PropertyDescriptor[] pd = {
            PropertySupport.createPropertyDescriptor(getClass(), PROPNAME, new Object[] {
                  "displayName", Messages.MapPropNode_PropertyName }),

            PropertySupport.createPropertyDescriptor(getClass(), VALUE,
                  new Object[] { "displayName", Messages.MapPropNode_Value })

      };

      return PropertySupport.combinePds(pd, super.setupPropDescriptors());
   }

   public String exprTreeDisplayString(ExprNode exprNode)
   {
      String str;

      // Four cases, chosen by which fields are set. For name color and value red the label is the
      // function name, the name label, color, the value label, red and a closing quote. With
      // neither field set the inherited label is used.
      if ((_propName != null) && (_value != null))
      {
         str = getName() + Messages.MapPropNode_Name + _propName + Messages.MapPropNode_ValueSpace + _value + "'"; //$NON-NLS-1$
      }
      else if ((_propName != null) && (_value == null))
      {
         str = getName()
               + Messages.MapPropNode_Name
               + _propName
               + Messages.MapPropNode_valueNotSpecified;
      }
      else if ((_propName == null) && (_value != null))
      {
         str = getName()
               + Messages.MapPropNode_ValueColonSpace
               + _value
               + Messages.MapPropNode_NameNotSpecified;
      }
      else
      {
         str = super.exprTreeDisplayString(exprNode);
      }

      return str;
   }

}
