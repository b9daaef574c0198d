/*
 * Defines ValueMapping, a function node that pairs an Output Value argument with Input Values
 * arguments and adds outputValue, inputValue and default settings to the property sheet. Both
 * arguments share one paste checker. Pasting a structure element is rejected if any argument of
 * the target expression already holds a Constant with that element's name; otherwise the check is
 * referred to the MapValues expression three parent levels up. An element paste is converted by
 * convertPasteSource into the General/Constant function, and afterPasteProcess then fills that
 * constant from the element's name and description and refreshes the tree.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.IBaseTree;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PasteException;
import com.valtano.base.PropertySupport;
import com.valtano.transform.expr.ExprAllowsPaste;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.utillog.Log;

import java.beans.PropertyDescriptor;

import org.eclipse.osgi.util.NLS;

public class ValueMappingNode extends FuncNodeImpl
{

   private static final Log _log = LoggerSupport.makeLogger();

   public static final String OUTPUTVALUE = "outputValue";

   public static final String INPUTVALUE = "inputValue";

   public static final String DEFAULT = "default";

   public static final String INPUTVALUE_DISPLAY = "Input Values";


   public static final String OUTPUTVALUE_DISPLAY = "Output Value";

   /**
    * Indexes follow the order of the createArg calls in the constructor.
    */
   public static final int ARG_OUTPUTVALUES = 0;

   public static final int ARG_INPUTVALUES = 1;

   protected String _outputValue;

   protected String _inputValue;

   /**
    * Read only through isDefault; in the code here it affects nothing but the tree label, where a
    * marker is appended.
    */
   private boolean _default;


   public ValueMappingNode()
   {
      this(null);
   }

   public ValueMappingNode(BaseTypeNode type)
   {
      super(type);
      setName("ValueMapping");
      setHelpId("func_valuemapping");
      setReturnType(45);

      // Shared by both arguments; it examines only ElemNode candidates and lets any other
      // candidate through without checks.
      ExprAllowsPaste allowsPaste = new ExprAllowsPaste() {
         public void allowsExprPaste(IBaseTree tree, ExprNode exprNode, BaseNodeImpl pasteCandidate,
               int transferAction) throws PasteException
         {
            if (pasteCandidate instanceof ElemNode)
            {
               // Reject duplicates, then let the enclosing MapValues node check the paste
               ElemNode checkValue = (ElemNode) pasteCandidate; 
               // Runs first, so a duplicate throws PasteException before MapValues is consulted.
               checkInputValue(exprNode, checkValue);
               // Three getParentBaseNode steps up from the expression being pasted into; the casts
               // assume that node is an ExprNode whose function is a MapValuesNode, and otherwise
               // a ClassCastException ends the check.
               ExprNode mapValuesExpr = (ExprNode) exprNode.getParentBaseNode().getParentBaseNode().getParentBaseNode();               
               
               ((MapValuesNode) mapValuesExpr.getFunc()).allowsExprPaste(tree, mapValuesExpr, pasteCandidate, transferAction);
            }
         }
      };

      FuncArgNode funcArg = FuncArgNode.createArg(this, "Output Value", 2
            , false, true);
      funcArg.setAllowPasteChecker(allowsPaste);

      funcArg = FuncArgNode.createArg(this, "Input Values", 2, true, true);
      funcArg.setAllowPasteChecker(allowsPaste);

      _variableArgs = false;
   }

   public String getOutputValue()
   {
      return _outputValue;
   }

   public void setOutputValue(String outputValue)
   {
      _outputValue = outputValue;
   }

   public String getInputValue()
   {
      return _inputValue;
   }

   public void setInputValue(String inputValue)
   {
      _inputValue = inputValue;
   }

   public void setDefault(boolean value)
   {
      _default = value;
   }

   public boolean isDefault()
   {
      return _default;
   } 

   /**
    * A pasted element is replaced by the Constant function.
    */
   public BaseNode convertPasteSource(BaseNode pasteSource)
   {
      // Only convert ElemNode objects
      // convert into the ConstNode function
      if (!(pasteSource instanceof ElemNode))
      {
         return pasteSource;
      }
      // Returns the Constant function found by path in the runtime instead of the element, which
      // is why afterPasteProcess expects a ConstNode behind the pasted argument when origSource is
      // an ElemNode.
      return ((RuntimeEngineInternal) getRuntime()).findFunc("General/Constant");

   }

   public void afterPasteProcess(ExprNode pastedArgExpr, BaseNode origSource)
   {
      if (!(origSource instanceof ElemNode))
      {
         // nothings needs to be done if the source is not an ElemNode
         return;
      }
      // The cast relies on convertPasteSource having swapped the element for the Constant
      // function; for example, pasting an element named CODE_A yields a constant whose value is
      // CODE_A.
      ConstNode constNode = (ConstNode) pastedArgExpr.getFunc();
      constNode.setValue(origSource.getName());

      constNode.setDescription(origSource.getDescription());
      IBaseTree tree = (pastedArgExpr).getTree();
      // The tree can be null, in which case the constant is updated without a refresh.
      if (tree != null)
      {
         tree.refresh(pastedArgExpr);
      }
   }

   protected PropertyDescriptor[] setupPropDescriptors()
   {
      PropertyDescriptor[] pd = {
            PropertySupport.createPropertyDescriptor(getClass(), OUTPUTVALUE, new Object[] {
                  "displayName", Messages.ValueMappingNode_OutputValue }),
            PropertySupport.createPropertyDescriptor(getClass(), INPUTVALUE, new Object[] {
                  "displayName", Messages.ValueMappingNode_InputValue }),
            PropertySupport.createPropertyDescriptor(getClass(), DEFAULT, new Object[] {
                  "displayName", Messages.ValueMappingNode_0 })};

      return PropertySupport.combinePds(pd, super.setupPropDescriptors());
   }

   void checkInputValue(ExprNode exprNode, ElemNode checkValue)
   {
      int len = exprNode.getArgCount(/*sourceExpr*/null);
      for (int i = 0; i < len; i++)
      {
         ExprNode exprArg = (ExprNode) exprNode.getArgValue(i, /*sourceExpr*/null);
         FuncNode constNode = exprArg.getFunc();
         String foundValue = null;
         // Only Constant arguments are compared; any other function leaves foundValue null and
         // never matches. Example: with arguments Constant A and Constant B, pasting element B
         // matches at index 1 and throws, with the element bound into the message.
         if (constNode instanceof ConstNode)
         {
            foundValue = ((ConstNode) constNode).getValue();
         }
         if (foundValue != null && foundValue.equals(checkValue.getName()))
         {
            throw new PasteException
            (NLS.bind(Messages.ValueMappingNode_ValueExists, checkValue), true);
         }
      }
   }
   
   public String exprTreeDisplayString(ExprNode exprNode)
   {
      // defaultValue is appended to every label below, including the inherited one used when
      // neither value is set.
      String defaultValue = "";
      if (isDefault())
      {  defaultValue = Messages.ValueMappingNode_1;
      }
      // Example: output X and input Y with default off give the name, the output label, X, the
      // input label, Y and a closing quote.
      if ((_outputValue != null) && (_inputValue != null))
      {
         return getName()
               + Messages.ValueMappingNode_outputValue 
               + _outputValue + Messages.ValueMappingNode_inputValue + _inputValue + "'" + defaultValue; //$NON-NLS-1$
      }
      if ((_outputValue != null) && (_inputValue == null))
      {
         return getName()
         + Messages.ValueMappingNode_outputValue 
         + _outputValue + Messages.ValueMappingNode_inputValueNotSpecified + defaultValue;
      }
      if ((_outputValue == null) && (_inputValue != null))
      {
         return getName()
         + Messages.ValueMappingNode_inputValue + _inputValue 
         + Messages.ValueMappingNode_outputValueNotSpecified + defaultValue;
      }
      return super.exprTreeDisplayString(exprNode) + defaultValue;
  }

}
