package com.valtano.transform.func.functions;

import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PropertySupport;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprRefCommonNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.runtime.internal.ExecuteContext;
import com.valtano.utillog.Log;

import java.beans.PropertyDescriptor;

/**
 * Gets the name, the level (depth in the tree) or the byte offset of an element, chosen by
 * _property. The element is the one referenced by the Element argument, or the element the
 * expression belongs to when the argument is empty. The byte offset is known while a document is
 * read by a rep that records element offsets.
 */
@SuppressWarnings("unchecked")
public class GetElemPropNode extends FuncNodeImpl
{
   private static final Log _log = LoggerSupport.makeLogger();

   public static final String PROPERTY = "property";

   public static final int PROP_NAME = 1;

   public static final int PROP_LEVEL = 2;

   public static final int PROP_BYTE_OFFSET = 3;

   protected int _property;

   /**
    * The index of the element argument.
    */
   protected static int _argElem;

   public GetElemPropNode()
   {
      this(null);
   }

   public GetElemPropNode(BaseTypeNode type)
   {
      super(type);
      setName("GetElementProperty"); //$NON-NLS-1$
      setHelpId("func_getelemprop");
      _variableArgs = false;

      FuncArgNode funcArg = FuncArgNode.createArg(this, "Element", 268435456, false, true);
      funcArg.setAllowedMapElems(3);
      funcArg.setConsiderInDefaultCalculation(false);
      // The field is static and shared by all instances. Every constructor sets it to 0.
      _argElem = 0;

      setProperty(PROP_NAME);
   }

   public int getArgElem()
   {
      return _argElem;
   }

   public int getProperty()
   {
      return _property;
   }

   /**
    * The name is text, the level and the offset are numbers.
    */
   public void setProperty(int property)
   {
      _property = property;
      // The declared return type follows the property, so it must be set here and not only in the
      // constructor.
      setReturnType(property == PROP_NAME ? 2 : 13);
   }

   /**
    * @return the element the property is taken from
    */
   protected ExprHolderNode getTargetElem(ExprNode exprNode, ExprNode userFuncExpr)
   {
      ExprNode argExpr = (ExprNode) exprNode.getArgValue(getArgElem(), userFuncExpr);
      // Only a reference as the argument's first child picks the target. An empty argument, any
      // other expression, or a reference with no resolved node falls back to the enclosing
      // element.
      if (argExpr != null && argExpr.getChildCount() > 0
            && argExpr.getChildAt(0) instanceof ExprRefCommonNode)
      {
         ExprHolderNode ref = ((ExprRefCommonNode) argExpr.getChildAt(0)).getReferencedNode();
         if (ref != null)
            return ref;
      }
      return exprNode.getEnclosingNode();
   }

   /**
    * @return the identifying path of the element whose byte offset this call gets, or null if the
    *         call gets another property
    */
   public String getByteOffsetElemPath(ExprNode exprNode, ExprNode userFuncExpr)
   {
      // Name and level calls return null here, so only byte offset calls give a path.
      if (_property != PROP_BYTE_OFFSET)
         return null;
      ExprHolderNode target = getTargetElem(exprNode, userFuncExpr);
      return target == null ? null : target.getIdentifyingPath();
   }

   /**
    * The byte offset is read from the execution engine of the reading rep; the name and level are
    * produced by the generated code.
    */
   public Object execute(int typeRequested, ExprNode thisExpr, ExprNode sourceInput, ExecuteContext context)
   {
      if (_property == PROP_BYTE_OFFSET)
      {
         String path = getByteOffsetElemPath(thisExpr, sourceInput);
         return Integer.valueOf(context.getExecutionEngine().getElemOffset(path));
      }
      ExprHolderNode target = getTargetElem(thisExpr, sourceInput);
      if (_property == PROP_NAME)
         return target == null ? null : target.getName();
      int level = 0;
      // Counts the steps up to the root, not counting the root, then adds one. The root gives 1, a
      // child of the root gives 2, and a null target gives 1. Any property other than name or byte
      // offset falls through to the level.
      for (BaseNode n = target; n != null && !n.isRoot(); n = n.getParentBaseNode())
         level++;
      return Integer.valueOf(level + 1);
   }

   /**
    * Pairs of label and code.
    */
   public static final Object[] PROPERTY_DESCRIPTIONS = {
         Messages.GetElemPropNode_Name, PROP_NAME,
         Messages.GetElemPropNode_Level, PROP_LEVEL,
         Messages.GetElemPropNode_ByteOffset, PROP_BYTE_OFFSET };

   public String exprTreeDisplayString(ExprNode exprNode)
   {
      return getName() + " [" + PropertySupport.findStringFromIntValue(_property,
            PROPERTY_DESCRIPTIONS) + "]";
   }

   protected PropertyDescriptor[] setupPropDescriptors()
   {
      PropertyDescriptor[] pd = {
            PropertySupport.createPropertyDescriptor(getClass(), PROPERTY, new Object[] {
                  "shortDescription", Messages.GetElemPropNode_PropToGet,
                  "displayName", Messages.GetElemPropNode_Prop })
      };

      return PropertySupport.combinePds(pd, super.setupPropDescriptors());
   }
}
