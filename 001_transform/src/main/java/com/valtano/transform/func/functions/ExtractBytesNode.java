package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.Types;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.runtime.internal.ExecuteContext;
import com.valtano.utillog.Log;

/**
 *  ExtractBytes function node: the bytes of the input from a start position (0 based) for a
 *  length.
 * 
 */
@SuppressWarnings("unchecked")
public class ExtractBytesNode extends FuncNodeImpl
{
   private static final Log _log = LoggerSupport.makeLogger();

   public static final int ARG_INPUT = 0;

   public static final int ARG_START = 1;

   public static final int ARG_LENGTH = 2;

   public ExtractBytesNode()
   {
      this(null);
   }

   public ExtractBytesNode(BaseTypeNode type)
   {
      super(type);
      setName("ExtractBytes");
      setHelpId("func_extractbytes");
      setReturnType(3);

      // The order must match the ARG_ indexes
      FuncArgNode.createArg(this, "Input", 3, false, false);
      FuncArgNode.createArg(this, "Start", 13, false, false);
      FuncArgNode.createArg(this, "Length", 13, false, false);

      _variableArgs = false;
   }

   /**
    * The part of the input past its end is left out, so the result may be shorter than the length.
    */
   public Object execute(int typeRequested, ExprNode thisExpr, ExprNode sourceArg,
         ExecuteContext context)
   {
      byte[] input = (byte[]) ((ExprNode) thisExpr.getArgValue(ARG_INPUT, sourceArg)).execute(Types.BINARY,
            sourceArg, context);
      Number start = (Number) ((ExprNode) thisExpr.getArgValue(ARG_START, sourceArg)).execute(Types.SINT64,
            sourceArg, context);
      Number length = (Number) ((ExprNode) thisExpr.getArgValue(ARG_LENGTH, sourceArg)).execute(
            Types.SINT64, sourceArg, context);
      // Any null argument gives null, not an empty array.
      if (input == null || start == null || length == null)
         return null;

      // A negative start counts as 0; intValue keeps only the low 32 bits of a larger start.
      int from = Math.max(0, start.intValue());
      // Example: 10 input bytes, start 8, length 5 gives from 8 and to min(10, 13) = 10, so 2
      // bytes. A negative length counts as 0. If from plus length passes the int range, to goes
      // negative and the result is empty.
      int to = Math.min(input.length, from + Math.max(0, length.intValue()));
      // This covers a start at or past the end and a length of 0: both give an empty array.
      if (from >= to)
         return new byte[0];
      byte[] result = new byte[to - from];
      System.arraycopy(input, from, result, 0, result.length);
      return result;
   }
}
