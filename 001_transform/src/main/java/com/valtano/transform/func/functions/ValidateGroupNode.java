package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.utillog.Log;

/**
 * Grouping variant of ValidateReport that adds a Condition argument before the Data argument.
 */
public class ValidateGroupNode extends ValidateReportNode
{
   private static final Log _log = LoggerSupport.makeLogger();

   public ValidateGroupNode()
   {
      this(null);
   }

   public ValidateGroupNode(BaseTypeNode type)
   {
      super(type);
      setName("ValidateGroup");
      setHelpId("func_validategroup");
      setReturnType(1);
   }

   /**
    * Returns 0 so this node never asks for a message or number, unlike the parent.
    */
   public int needsAttention()
   {
      // No attention required, we will show this just like the other
      // function, but the displays are slightly different (will just show
      // the severity since this is a grouping function, not a simple
      // validation)
      return 0;
   }

   public void addArgs()
   {
      // Condition must be created before super.addArgs(), which puts Data at index 1, matching
      // getDataArgNumber.
      FuncArgNode.createArg(this, "Condition", 1, false, true);

      super.addArgs();
   }

   public int getDataArgNumber()
   {
      return 1;
   }
}
