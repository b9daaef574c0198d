/*
 * Defines ValidateReport, a validation function node with one Data argument and three settings on
 * the property sheet: a severity from SEVERITY_ENUM, a message and a number. The node starts at
 * error severity and reports needing attention until a message or a non-zero number is set.
 * exprTreeDisplayString uses that check to choose between a prompt and a label built from the
 * message and number. Subclasses change the argument layout by overriding addArgs and
 * getDataArgNumber together.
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

public class ValidateReportNode extends FuncNodeImpl
{
   private static final Log _log = LoggerSupport.makeLogger();

   public static final String MESSAGE = "message";

   public static final String SEVERITY = "severity";

   public static final String NUMBER = "number";

   /**
    * Severity codes are 1, 2 and 4; SEVERITY_ENUM pairs each with its display label and is passed
    * as enumerationValues for the severity property.
    */
   public static final int INFO = 1;

   public static final int WARN = 2;

   public static final int ERROR = 4;

   protected int _severity;

   public static Object[] SEVERITY_ENUM = {
         Messages.ValidateReportNode_Information,
         INFO,
         Messages.ValidateReportNode_Warning,
         WARN,
         Messages.ValidateReportNode_Error,
         ERROR
   };

   protected String _message;

   protected int _number;

   public ValidateReportNode()
   {
      this(null);
   }

   public ValidateReportNode(BaseTypeNode type)
   {
      super(type);
      setName("ValidateReport");
      setHelpId("func_validatereport");
      setReturnType(268435560);
      setRequiresArg(false);
      setSeverity(ERROR);

      // addArgs is overridable and runs from this constructor, so an override executes before the
      // subclass constructor body; ValidateGroupNode's override adds Condition first, which leaves
      // Data at index 1.
      addArgs();
   }

   public void addArgs()
   {
      FuncArgNode.createArg(this, "Data", 105, true,
            true);
   }

   public int getDataArgNumber()
   {
      // Data is the only argument added here, so it is index 0; an addArgs override that adds
      // arguments ahead of it must return the new position, as ValidateGroupNode does with 1.
      return 0;
   }

   /**
    * @return Returns the severity.
    */
   public int getSeverity()
   {
      return _severity;
   }

   /**
    * @param argSeverity
    *           The severity to set.
    */
   public void setSeverity(int argSeverity)
   {
      // TODO validate it
      _severity = argSeverity;
   }

   /**
    * @return Returns the message.
    */
   public String getMessage()
   {
      return _message;
   }

   /**
    * @param argMessage
    *           The message to set.
    */
   public void setMessage(String argMessage)
   {
      // TODO validate it
      _message = argMessage;
   }

   /**
    * @return Returns the number.
    */
   public int getNumber()
   {
      return _number;
   }

   /**
    * @param argNumber
    *           The number to set.
    */
   public void setNumber(int argNumber)
   {
      // TODO validate it
      _number = argNumber;
   }

   public int needsAttention()
   {
      // Returns attention code 3005 when neither message nor number is set; a number of 0 counts
      // as unset.
      if (_message == null && _number == 0)
         return 3005;

      return 0;
   }

   /**
    * Override to add the severity, message and number properties to the
    * property sheet.
    */

   public PropertyDescriptor[] setupPropDescriptors()
   {
      PropertyDescriptor[] pd = {
            PropertySupport.createPropertyDescriptor(
                  getClass(),
                  SEVERITY,
                  new Object[] { "displayName",
                        Messages.ValidateReportNode_Severity,
                        "enumerationValues", SEVERITY_ENUM }),

            PropertySupport.createPropertyDescriptor(getClass(), MESSAGE, new Object[] {
                  "displayName", Messages.ValidateReportNode_Message }),

            PropertySupport.createPropertyDescriptor(getClass(), NUMBER,
                  new Object[] { "displayName",
                        Messages.ValidateReportNode_ErrorNumber })

      };

      return PropertySupport.combinePds(pd, super.setupPropDescriptors());
   }

   public String exprTreeDisplayString(ExprNode exprNode)
   {
      // Example: message Bad and number 7 give the name, then Bad in quotes padded with spaces,
      // then (7); with only a number set the label is the name followed by the number in
      // parentheses.
      if (exprNode.needsAttention() > 0)
         return getName() + Messages.ValidateReportNode_SpecifyErrorMessageOrNumber;

      String message = "";
      if (_message != null)
         message = " '" + _message + "' ";

      String number = "";
      if (_number != 0)
         number = " (" + _number + ")";

      return getName() + message + number;
   }
}
