/*
 * Declares PutBytesToURL, a function node with a URL argument and an Input argument and a fixed
 * argument count; it holds no state of its own.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.utillog.Log;

/**
 *  PutBytesUrl function node.
 * 
 */
@SuppressWarnings("unchecked")
public class PutBytesUrlNode extends FuncNodeImpl
{
   private static final Log _log = LoggerSupport.makeLogger();

   public PutBytesUrlNode()
   {
      this(null);
   }

   public PutBytesUrlNode(BaseTypeNode type)
   {
      super(type);
      setName("PutBytesToURL");
      setHelpId("func_putbytesurl");
      setReturnType(0);

      FuncArgNode.createArg(this, "URL", 2, false, false);

      FuncArgNode.createArg(this, "Input", 3, false, false);

      _variableArgs = false;
   }

   /**
    * Always true, so any code that checks this flag treats every call of this function as having
    * side effects.
    */
   public boolean isHasSideEffects()
   {
      return true;
   }
}
