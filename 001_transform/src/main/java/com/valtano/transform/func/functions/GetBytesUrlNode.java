/*
 * Defines the GetBytesFromURL function: its one URL argument is evaluated as a string and, when
 * not null, passed to RuntimeSupport.getBytesUrl, whose result is returned.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.Types;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.runtime.RuntimeSupport;
import com.valtano.transform.runtime.internal.ExecuteContext;
import com.valtano.utillog.Log;

/**
 *  GetBytesFromURL function node: the bytes read from a URL.
 * 
 */
@SuppressWarnings("unchecked")
public class GetBytesUrlNode extends FuncNodeImpl
{
   private static final Log _log = LoggerSupport.makeLogger();

   public GetBytesUrlNode()
   {
      this(null);
   }

   public GetBytesUrlNode(BaseTypeNode type)
   {
      super(type);
      setName("GetBytesFromURL");
      setHelpId("func_getbytesurl");
      setReturnType(3);

      // The single argument is at index 0, which is where execute reads it.
      FuncArgNode.createArg(this, "URL", 2, false, false);

      _variableArgs = false;
   }

   public Object execute(int typeRequested, ExprNode thisExpr, ExprNode sourceArg,
         ExecuteContext context)
   {
      ExprNode urlArg = (ExprNode) thisExpr.getArgValue(0, sourceArg);
      String url = (String) urlArg.execute(Types.STRING, sourceArg, context);
      // A null URL yields null without calling RuntimeSupport.getBytesUrl.
      return url == null ? null : RuntimeSupport.getBytesUrl(url);
   }
}
