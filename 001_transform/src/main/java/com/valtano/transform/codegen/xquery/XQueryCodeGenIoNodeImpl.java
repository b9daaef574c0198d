/*
 * Generates the XQuery for an Io node of an output map element, marking the element with its
 * remembered index and, for a write-url function, its target url as computed attributes.
 * needsDummyElem and generateSubclass make the same remembered-node lookup on the element's
 * visible namespaced path, so a node seen as not remembered by one is seen the same way by the
 * other. Input nodes produce no text and never need a dummy element.
 */
package com.valtano.transform.codegen.xquery;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenExprNodeImpl;
import com.valtano.transform.codegen.CodeGenIoNode;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.functions.IoWriteUrlNode;
import com.valtano.transform.runtime.MapRuntimeInternal;
import com.valtano.transform.runtime.RuntimeSupport;
import com.valtano.transform.struct.ElemNode;
import com.valtano.utillog.Log;

public class XQueryCodeGenIoNodeImpl extends CodeGenExprNodeImpl
   implements CodeGenIoNode
{

   private static final Log _log = LoggerSupport.makeLogger();
   
   public XQueryCodeGenIoNodeImpl(BaseTypeNode node)
   {
      super(node);
      _nodeType = "Io";
   }

   // CGINTERFACE - Everything in _CGINTERFACE_ sections is part of the
   // CodeGen node API

   /* _CGINTERFACE_BEGIN_ */
   public boolean needsDummyElem(CodeGenContext cgc)
   {
      // Input elements never need a dummy, whatever their remembered state.
      if (_mapElemNode.isInput())
      {
         return(false);
      }

      MapRuntimeInternal mri = cgc._codeGen.getMapRuntime();
      String mapElemPath = ElemNode.getVisiblePathWithNamespaces(_mapElemNode);
      int ii = mri.getRememberedNodeIndex(2, mapElemPath);
      if (ii == -1)
      {
         return(false);
      }
      else
      {
         // If the node is remembered and is of element type 6
         // or is invisible then create it as a dummy element.
         if ((_mapElemNode.getElemType() == ElemNode.ELEM_ANY) ||
            !_mapElemNode.isVisible())
         {
            return(true);
         }
         else
         {
            return(false);
         }
      }
   }
   /* _CGINTERFACE_END_ */

   protected GenerateCallContext generateSubclass(CodeGenContext cgc,
                                                  GenerateCallContext info)
   {
      StringBuffer sb = cgc.getCurrentSb();

      MapRuntimeInternal mri = cgc._codeGen.getMapRuntime();

      // Nothing is emitted for input nodes
      if (!_mapElemNode.isInput())
      {
         // If the node is not remembered, our content is empty
         String mapElemPath = ElemNode.getVisiblePathWithNamespaces(_mapElemNode);
         int ii = mri.getRememberedNodeIndex(2, mapElemPath);
         if (ii == -1)
         {
            // The empty sequence still gives the node a valid XQuery value, and the early return
            // skips the url handling below.
            sb.append("()");
            return(info);
         }

         // The attribute value is the remembered index; for example, index 3 gives attribute
         // __osdt__mapelem_expr_io { 3 }.
         sb.append(" attribute __osdt__mapelem_expr_io");
         sb.append(" { ");
         sb.append(ii);
         sb.append(" } ");

         if (_exprNode != null)
         {
            // Only a write-url function adds the second attribute; any other function on the node
            // leaves just the index attribute.
            if (_exprNode.getFunc() instanceof IoWriteUrlNode)
            {
               sb.append(", attribute __osdt__mapelem_expr_url");
               sb.append(" { ");
               ExprNode childNode = (ExprNode)_exprNode.getArgValue(0, null);
               // If the first argument has child expressions, it is generated as XQuery. Otherwise
               // the url stored on the function is quoted and passed to the runtime
               // replaceExecProperties call, or an empty string is written when no url is set.
               if (childNode.getChildCount() > 0)
               {
                  // Emit the url expression
                  cgc.getCodeGenExpr().generateText(sb, childNode, 
                     2, null,
                     cgc, info);
               }
               else
               {
                  String url = ((IoWriteUrlNode)_exprNode.getFunc()).getUrl();
                  if (url != null)
                  {
                     RuntimeSupport.emitRuntimeSupportCall(sb, "replaceExecProperties");
                     sb.append("('").append(url).append("')");
                  }
                  else
                  {
                     sb.append("''");
                  }
               }
             
               sb.append(" } ");
            }
         }
      }
      
      return(info);
   }
}
