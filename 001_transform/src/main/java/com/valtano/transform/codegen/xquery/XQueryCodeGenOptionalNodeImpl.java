/*
 * Generates an XQuery conditional so the element's content appears only when its emit expression
 * is true, and an empty sequence results otherwise. generateSubclass writes if (<emit expr>) then
 * ((, and generateSubclassAfter writes the matching )) else (). The content emitted between them
 * becomes the then branch, so the two calls must come in that order around it.
 */
package com.valtano.transform.codegen.xquery;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenExprNodeImpl;
import com.valtano.transform.codegen.CodeGenOptionalNode;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.expr.ExprNode;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

public class XQueryCodeGenOptionalNodeImpl extends CodeGenExprNodeImpl
   implements CodeGenOptionalNode
{

   private static final Log _log = LoggerSupport.makeLogger();
   
   public XQueryCodeGenOptionalNodeImpl(BaseTypeNode node)
   {
      super(node);
      _nodeType = "Optional";
   }

   protected GenerateCallContext generateSubclass(CodeGenContext cgc,
                                                  GenerateCallContext info)
   {
      StringBuffer sb = cgc.getCurrentSb();
      if (_log.isDebugEnabled())
      {
         _log.debug("generate: emit optional condition");
      }

      sb.append("\n");
      sb.append("(: optional - ").append(_mapElemNode.toString()).append(" :)\n");
      sb.append("  if (");
      // With trace logging on, the emit expression is wrapped in fn:trace. Its label and closing
      // parenthesis are added after the expression under the same check, keeping the parentheses
      // balanced.
      if (_logTrace.isDebugEnabled())
      {
         // Generate the emit expr with a trace
         sb.append("fn:trace(");
      }

      ExprNode emitExpr = _mapElemNode.getExpr(2);
      if (emitExpr != null)
      {
         info = cgc.getCodeGenExpr().generateText(sb, emitExpr, 
                                                   1, null,
                                                   cgc, info);
      }
      else
      {
         // A missing emit expression is reported through Util.impossible, and no test text is
         // written for it.
         Util.impossible("optional generation with no emit expr: " + _mapElemNode);
      }

      if (_logTrace.isDebugEnabled())
      {
         sb.append(", 'optional ").append(_mapElemNode.toString()).append(" emit: ')");
      }
      
      // The doubled parenthesis opens the then branch and a nested group inside it;
      // generateSubclassAfter closes both together.
      sb.append(")\n  then ((");
      return(info);
   }

   protected GenerateCallContext generateSubclassAfter(CodeGenContext cgc, 
                                                       GenerateCallContext info)
   {
      StringBuffer sb = cgc.getCurrentSb();
      sb.append("\n(: optional end ").append(_mapElemNode.toString()).append(" :) )) else () ");
      return(info);
   }
}
