/*
 * Generates an XQuery conditional that emits the element's normal content unless its null
 * expression holds. When it holds, an element carrying xsi:nil='true' is produced instead.
 * generateSubclass opens if ( fn:not (( <null expr> )) ) then (, and generateSubclassAfter closes
 * the then branch and builds the nil element in the else branch, so the two must bracket the
 * element's content.
 */
package com.valtano.transform.codegen.xquery;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenExprNodeImpl;
import com.valtano.transform.codegen.CodeGenNullNode;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.expr.ExprNode;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

public class XQueryCodeGenNullNodeImpl extends CodeGenExprNodeImpl
   implements CodeGenNullNode
{

   private static final Log _log = LoggerSupport.makeLogger();
   
   public XQueryCodeGenNullNodeImpl(BaseTypeNode node)
   {
      super(node);
      _nodeType = "Null";
   }
   
   protected GenerateCallContext generateSubclass(CodeGenContext cgc,
                                                  GenerateCallContext info)
   {
      StringBuffer sb = cgc.getCurrentSb();

      if (_log.isDebugEnabled())
      {
         _log.debug("generate: emit null condition");
      }

      sb.append("\n");
      sb.append("(: null - ").append(_mapElemNode.toString()).append(" :)\n");
      sb.append("  if ( fn:not (( ");
      // With trace logging on, the expression is wrapped in fn:trace. Its label argument and
      // closing parenthesis are appended after the expression under the same check.
      if (_logTrace.isDebugEnabled())
      {
         // Generate the null expr with a trace
         sb.append("fn:trace(");
      }

      ExprNode nullExpr = _mapElemNode.getExpr(4);
      if (nullExpr != null)
      {
         // The returned context replaces info, so later generation sees any changes made while
         // emitting the null expression.
         info = cgc.getCodeGenExpr().generateText(sb, nullExpr, 
                                                  1, null,
                                                  cgc, info);
      }
      else
      {
         // A missing null expression is reported through Util.impossible, and no test text is
         // written for it.
         Util.impossible("null generation with no null expr: " + _mapElemNode);
      }

      if (_logTrace.isDebugEnabled())
      {
         sb.append(", 'null ").append(_mapElemNode.toString()).append(" emit: ')");
      }
      
      sb.append(")) )\n  then (");
      return(info);
   }

   protected GenerateCallContext generateSubclassAfter(CodeGenContext cgc, 
                                                       GenerateCallContext info)
   {
      StringBuffer sb = cgc.getCurrentSb();
      sb.append("\n(: null end ").append(_mapElemNode.toString()).append(" :) ) else (");
      // The start is called with no name expression, so the nil element is built from the map
      // element itself, with only the xsi:nil attribute as its content.
      _mapElemNode.genXqueryComputedConstStart(sb, null, _mapElemNode, cgc, info);
      sb.append(" attribute xsi:nil { 'true' } ");
      _mapElemNode.genXqueryComputedConstEnd(sb);
      sb.append(") ");
      return(info);
   }
}
