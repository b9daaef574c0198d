/*
 * Defines SetElementProperty, a function node with an Element argument and a Value argument. When
 * executed, it evaluates the value as a 32-bit integer and passes it to the execution engine as
 * the current element's byte offset, byte size or iteration count. _property picks which of the
 * three is set and defaults to byte offset. It appears on the property sheet and is read both in
 * execute and, through PROPERTY_DESCRIPTIONS, in the tree label.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PropertySupport;
import com.valtano.transform.Types;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.runtime.internal.ExecuteContext;
import com.valtano.utillog.Log;

import java.beans.PropertyDescriptor;

@SuppressWarnings("unchecked")
public class SetElemPropNode extends FuncNodeImpl
{
   private static final Log _log = LoggerSupport.makeLogger();

   public static final String PROPERTY = "property";

   /**
    * The selectors are 1, 2 and 3 with no gap, which exprTreeDisplayString relies on to index
    * PROPERTY_DESCRIPTIONS.
    */
   public static final int PROP_BYTE_OFFSET = 1;

   public static final int PROP_BYTE_SIZE = 2;

   public static final int PROP_ITER_COUNT = 3;

   protected int _property;

   public static final String ARG_ELEMENT = "Element";

   public static final String ARG_VALUE = "Value";

   /**
    * Static, so these indexes are shared by all instances; each constructor run writes the same
    * values 0 and 1, matching the order of the createArg calls.
    */
   protected static int _argProperty;

   protected static int _argValue;

   public SetElemPropNode()
   {
      this(null);
   }

   public SetElemPropNode(BaseTypeNode type)
   {
      super(type);
      setReturnType(0);
      setName("SetElementProperty"); //$NON-NLS-1$
      setHelpId("func_setelemprop");
      _variableArgs = false;

      FuncArgNode funcArg = FuncArgNode.createArg(this, "Element", 268435456, false, true);
      funcArg.setAllowedMapElems(3);
      funcArg.setConsiderInDefaultCalculation(false);

      _argProperty = 0;

      FuncArgNode.createArg(this, ARG_VALUE, 104, false, false);

      _argValue = 1;

      // Set to byte offset as default.
      _property = PROP_BYTE_OFFSET;
   }

   public int getArgProperty()
   {
      return _argProperty;
   }

   public int getValueProperty()
   {
      return _argValue;
   }

   /**
    * @return Returns the property.
    */
   public int getProperty()
   {
      return _property;
   }

   /**
    * @param property
    *           The property to set.
    */
   public void setProperty(int property)
   {
      _property = property;
   }

   /**
    * Applies the value argument to the selected property of the current
    * element in the execution engine.
    */
   public Object execute(int typeRequested, ExprNode thisExpr, ExprNode sourceInput, ExecuteContext context)
   {
      // getValueProperty returns _argValue, which is 1, so this reads the Value argument, not the
      // Element argument.
      ExprNode valueExpr = (ExprNode) thisExpr.getArgValue(getValueProperty(), sourceInput);

      // Must be an integer.
      Number numValue = (Number) valueExpr.execute(Types.SINT32, sourceInput, context);
      // A _property other than 1, 2 or 3 matches no case, so nothing is set on the engine.
      switch (_property)
      {
         case PROP_BYTE_OFFSET:
            context.getExecutionEngine().setOffset(numValue.intValue());
            break;

         case PROP_BYTE_SIZE:
            context.getExecutionEngine().setCurrentElemSize(numValue.intValue());
            break;

         case PROP_ITER_COUNT:
            context.getExecutionEngine().setCurrentElemCount(numValue.intValue());
            break;
      }

      // The function yields no value; its effect is the change made on the execution engine.
      return null;
   }

   /**
    * Alternating label and value pairs; the label for selector p sits at index 2*(p-1).
    */
   public static final Object[] PROPERTY_DESCRIPTIONS = {
         Messages.SetElemPropNode_ByteOffset, PROP_BYTE_OFFSET,
         Messages.SetElemPropNode_ByteSize, PROP_BYTE_SIZE,
         Messages.SetElemPropNode_IterCount, PROP_ITER_COUNT };

   public String exprTreeDisplayString(ExprNode exprNode)
   {
      // Example: _property 3 gives index 4, the iteration-count label; the code assumes _property
      // is 1, 2 or 3.
      return getName() + " [" + PROPERTY_DESCRIPTIONS[2 * (_property - 1)] + "]";
   }

   /**
    * Override to add the property selector to the property sheet.
    */
   protected PropertyDescriptor[] setupPropDescriptors()
   {
      PropertyDescriptor[] pd = {
            PropertySupport.createPropertyDescriptor(getClass(), PROPERTY, new Object[] {
                  "shortDescription", Messages.SetElemPropNode_PropertyToSet,
                  "displayName", Messages.SetElemPropNode_Property })
      };

      return PropertySupport.combinePds(pd, super.setupPropDescriptors());
   }

}
