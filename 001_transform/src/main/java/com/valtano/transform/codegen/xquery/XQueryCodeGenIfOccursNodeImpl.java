/*
 * Wraps a node's generated XQuery in a guard so it is produced only when the mapped element occurs
 * at least once. generateSubclass opens an if that compares the standard count expression with
 * zero, and generateSubclassAfter closes it with an empty else, giving if (<count> > 0 ) then (
 * ... ) else ().
 */
package com.valtano.transform.codegen.xquery;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.codegen.CodeGenBaseNodeImpl;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenIfOccursNode;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.utillog.Log;

public class XQueryCodeGenIfOccursNodeImpl extends CodeGenBaseNodeImpl
    implements CodeGenIfOccursNode
{

   private static final Log _log = LoggerSupport.makeLogger();
   
   public XQueryCodeGenIfOccursNodeImpl(BaseTypeNode node)
   {
      super(node);
      _nodeType = "IfOccurs";
   }

   protected GenerateCallContext generateSubclass(CodeGenContext cgc,
                                                  GenerateCallContext info)
   {
      StringBuffer sb = cgc.getCurrentSb();
      sb.append("\n(: ifoccurs :) if (");
      
      // A standard count node in XQuery
      XQueryCodeGenCountNodeImpl.insertCountVar(sb, _mapElemNode);
      sb.append(" > 0 )\n" +
                "  then (");

      return(info);
   }

   protected GenerateCallContext generateSubclassAfter(CodeGenContext cgc, 
                                                       GenerateCallContext info)
   {
      StringBuffer sb = cgc.getCurrentSb();
      // The closing comment repeats the element name, so each opened guard can be matched with its
      // end in the generated text.
      sb.append("\n(: ifoccurs end ").append(_mapElemNode.toString()).append(" :) ) else ()");
      return(info);
   }
}
