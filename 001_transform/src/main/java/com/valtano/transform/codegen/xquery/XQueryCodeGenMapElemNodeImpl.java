package com.valtano.transform.codegen.xquery;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.codegen.CodeGenBaseNode;
import com.valtano.transform.codegen.CodeGenBaseNodeImpl;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenContextElem;
import com.valtano.transform.codegen.CodeGenIterNode;
import com.valtano.transform.codegen.CodeGenMapElemNode;
import com.valtano.transform.codegen.CodeGenMapElemNodeImpl;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.functions.ConstNode;
import com.valtano.transform.func.functions.SetElemNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.MapRuntimeInternal;
import com.valtano.utillog.Log;

public class XQueryCodeGenMapElemNodeImpl extends CodeGenMapElemNodeImpl
   implements CodeGenMapElemNode
{

   private static final Log _log = LoggerSupport.makeLogger();

   // Make up for limitations in XQuery
   protected boolean _optionalLeaf;

   static final boolean EMIT_COMMA = true;
   
   public XQueryCodeGenMapElemNodeImpl(BaseTypeNode node)
   {
      super(node);
      _nodeType = "MapElem";
   }

   protected static void genElemStart(StringBuffer sb, MapElemNode mapElemNode,
      CodeGenContext cgc, GenerateCallContext info)
   {
      ExprNode elemNameExpr = mapElemNode.getExpr(7);
      mapElemNode.genXqueryComputedConstStart(sb, elemNameExpr, mapElemNode, cgc, info);
            
   }

   /**
    * Appends the element start plus any marker attributes. It adds a trailing comma only when
    * attributes were written and children will follow, because XQuery content items must be
    * comma-separated.
    */
   protected void genElemStart(StringBuffer sb, CodeGenContext cgc, GenerateCallContext info)
   {
      genElemStart(sb, _mapElemNode, cgc, info);
      
      boolean didSomething = false;
      CodeGenContextElem ce = cgc.getCurrentContextElem();
      // Check for the top level node, if a stream we need to mark it
      // appropriately.
      if (ce._outMapElem == _mapElemNode && ce._stream)
      {
         // Only the top-level output element of a streamed context gets this marker.
         sb.append(" attribute __osdt__stream {'true'} ");
         didSomething = true;
      }

      MapRuntimeInternal mri = cgc._codeGen.getMapRuntime();
      int qualElemIndex = mri.getRememberedNodeIndex(4, _mapElemNode);
      if (qualElemIndex >= 0)
      {
         if (didSomething)
         {
            // This separates it from the stream attribute when both are present.
            sb.append(", ");
         }
         sb.append(" attribute __osdtQualElemIndex {").append(qualElemIndex).
            append("} ");
         didSomething = true;
      }

      if (didSomething && getChildCount() > 0)
      {
         // If we are going to generate some other stuff will need a comma
         sb.append(", ");
      }
   }

   public boolean isOptionalLeaf()
   {
      return (_optionalLeaf);
   }

   public void setOptionalLeaf(boolean optionalLeaf)
   {
      _optionalLeaf = optionalLeaf;
   }

   /**
    * Returns true if this node has any children.
    */
   protected boolean hasElemChildren() {
      if (this.getChildCount() > 0) return(true);
      return(false);
   }

   
   /**
    * Used to determine whether the optional leaf check should be
    * emitted. This is true only for an optional leaf that has
    * children.
    */
   protected boolean emitOptionalLeaf()
   {
      // An optional leaf with no children has no content to bind to $opt, so the let/return form
      // is used only when children exist.
      if (_optionalLeaf && hasElemChildren())
      {
         return(true);
      }
      return(false);
   }

   boolean emitMissingCheckLeaf()
   {
      // We use this function to determine whether we need to generate
      // the missing check surrounding optional leaf check
      return(emitOptionalLeaf());
   }

   protected GenerateCallContext generateSubclass(CodeGenContext cgc,
                                                  GenerateCallContext info)
   {
      StringBuffer sb = cgc.getCurrentSb();

      ExprNode evalExpr = _mapElemNode.getExpr(7);
      // SetElemNode expressions are skipped here, presumably because they are handled elsewhere.
      // Other evaluate expressions are emitted as a separate sequence item, followed by a comma.
      if (evalExpr != null && !(evalExpr.getFunc() instanceof SetElemNode))
      {
         // Generate the evaluate expressions
         cgc.getCodeGenExpr().generateText(sb, evalExpr, 0, 
            null, cgc, info);
         sb.append(", \n");
      }

      if (!appearsInDocument(_mapElemNode))
      {
         // If this node doesn't appear, then we treat it as one that doesn't 
         // appear in the doc - but we still need to emit the children (if any)
         if (!hasElemChildren())
         {
            // A non-appearing node with no children still needs a placeholder value so the
            // enclosing sequence stays well formed.
            sb.append("''");
         }
         
         return(info);
      }
      
      if (emitOptionalLeaf())
      {
         if (_log.isDebugEnabled())
         {
            _log.debug("optionalLeaf: " + _mapElemNode);
         }
         sb.append("\n  (: optLeaf ");
         sb.append(_mapElemNode);
         // Opens "let $opt := (". generateSubclassAfter closes it and builds the element from
         // $opt, so the two methods must stay paired.
         sb.append(" :) let $opt := (");
      }
      else if (isOptionalLeaf())
      {
         // If we had optional leaf support in xquery, it would look
         // like this, but here leaf content is handled specially
         // down below.
         sb.append("''");
      }
      else
      {
         genElemStart(sb, cgc, info);
      }
      return(info);
   }

   protected GenerateCallContext generateSubclassBeforeChild(CodeGenContext cgc,
                                                             CodeGenBaseNode nextNode,
                                                             GenerateCallContext info)
   {
      return(info);
   }

   /**
    * Searches the ancestors for a recursive iterator and emits its recursive call at most once.
    * The first pass matches an iterator for this same map element. The second pass applies only to
    * nodes that allow recursive expand and are not yet expanded, and it matches an expanded
    * iterator whose expand element is the same.
    */
   static void maybeEmitRecursiveCall(CodeGenBaseNodeImpl cgNode, CodeGenContext cgc,
                                      GenerateCallContext info, boolean emitComma)
   {
      // This magic requires that we look up the tree for the proper type
      // of recursive grouping node, and if we find it, then we emit the
      // recursive call.
      CodeGenBaseNode trav = (CodeGenBaseNode)cgNode.getParentBaseNode();
      StringBuffer sb = cgc.getCurrentSb();
      MapElemNode mapElemNode = cgNode.getMapElemNode();

      // If it's a traditional recursive grouping, find the appropriate
      // iterator (if any)
      while (trav != null)
      {
         if (trav instanceof CodeGenIterNode)
         {
            CodeGenIterNode iter = (CodeGenIterNode)trav;
            if ((iter.getMapElemNode() == mapElemNode) &&
                (iter.getRecursiveType() != 0) &&
                (!iter.isRecursiveCallEmitted()))
            {
               // Make sure we have emitted a comma if needed before the
               // recursive call
               if (emitComma)
               {
                  sb.append(",\n ");
               }
               iter.generateRecursiveCall(cgc, info);
               // Marking the iterator prevents a second call from a later descendant.
               iter.setRecursiveCallEmitted(true);
               return;
            }
         }
         trav = (CodeGenBaseNode)trav.getParentBaseNode();
      }

      
      // If the MapElemNode for the CodeGenMapElemNode has recusive
      // expand on, and has not had it's recursive expand node used,
      // then look up for an "used" recursive expand and emit a call if
      // it is for the same node.
      
      trav = (CodeGenBaseNode)cgNode.getParentBaseNode();
      if (!mapElemNode.allowsRecursiveExpand() ||
          mapElemNode.isRecursiveExpanded())
      {
         return;
      }

      while (trav != null)
      {
         if (trav instanceof CodeGenIterNode)
         {
            CodeGenIterNode iter = (CodeGenIterNode)trav;
            if ((iter.getRecursiveType() != 0) &&
                (!iter.isRecursiveCallEmitted()) &&
                (iter.getMapElemNode().isRecursiveExpanded()))
            {
               
               if (iter.getMapElemNode().getRecursiveExpandElemInRecursiveExpanded() ==
                    mapElemNode.getRecursiveExpandElemInRecursiveExpanded())
               {
                  // Make sure we have emitted a comma if needed before the
                  // recursive call
                  if (emitComma)
                  {
                     sb.append(",\n ");
                  }
                  iter.generateRecursiveCall(cgc, info);
                  iter.setRecursiveCallEmitted(true);
                  return;
               }
            }
         }
         trav = (CodeGenBaseNode)trav.getParentBaseNode();
      }
   }
   

   protected GenerateCallContext generateSubclassAfter(CodeGenContext cgc,
                                                       GenerateCallContext info)
   {
      StringBuffer sb = cgc.getCurrentSb();

      // If this node doesn't appear, then our content gets dumped
      // into the containing node - but we then should not emit
      // anything further
      if (!appearsInDocument(_mapElemNode))
      {
         return(info);
      }
 
      boolean emitComma = true;
      ExprNode valueExpr = _mapElemNode.getExpr(6);
      // A node with neither a value expression nor children has emitted no prior item, so a comma
      // before the recursive call would be a syntax error.
      if (valueExpr == null && getChildCount() == 0)
      {
         emitComma = false;
      }
                        
      // After the processing of the children we may end up needing
      // to emit a recursive call up the tree, so we check for that.
      maybeEmitRecursiveCall(this, cgc, info, emitComma);

      if (emitOptionalLeaf())
      {
         // Closes the let binding opened in generateSubclass. The return clause decides what to
         // emit based on the last item of $opt.
         sb.append("\n  )\n (: optLeaf cond ");
         sb.append(_mapElemNode);
         sb.append(" :) return ");
         if (_mapElemNode.isNullable())
         {
            // Emit xsi:nil when the content is the null marker
            sb.append("if ($opt[last()] cast as xs:string? = '").
               append("_osdt987Null").append("') then (");

            genElemStart(sb, cgc, info);
            sb.append("attribute ").append("xsi:nil").append(" { 'true' } ");
            _mapElemNode.genXqueryComputedConstEnd(sb);
            sb.append(") else ");
         }
         
         if (emitMissingCheckLeaf())
         {
            // The missing marker means the source had no value, so nothing is emitted.
            sb.append("if ($opt[last()] cast as xs:string? = '").
               append("_789odtMissing").
               append("') then () else ");
         }

         if (!emitEmptyOptional(_mapElemNode))
         {
            sb.append("if (");
            // Generate out code to tell if the leaf content was empty or not
            String cond = "fn:string-length(fn:string-join($opt[last()],'')) > 0";
            sb.append(cond).append(") then ");
         }

         genElemStart(sb, cgc, info);
         
         // When we use $opt, we know the content is a child so we can
         // just say $opt
         sb.append("$opt");
         _mapElemNode.genXqueryComputedConstEnd(sb);

         if (!emitEmptyOptional(_mapElemNode))
         {
            // This else pairs with the "if (... ) then" emitted above, so both are guarded by the
            // same emitEmptyOptional test.
            sb.append("\n  else (");
            // Emit default values
            if (!_mapElemNode.isDefaultValue())
            {
               maybeEmitDefaultValue(sb, _mapElemNode, cgc, info);
            }
            sb.append(") ");
         }
         sb.append(" (: optLeaf cond end ");
         sb.append(_mapElemNode);
         sb.append(" :) ");
      }
      else
      {
         if (!isOptionalLeaf())
         {
            _mapElemNode.genXqueryComputedConstEnd(sb);
         }
      }

      return(info);
   }

   /**
    * Writes a whole element holding the constant default value. It writes nothing when there is no
    * default. The default expression is assumed to be a ConstNode, and the cast fails otherwise.
    */
   static void maybeEmitDefaultValue(StringBuffer sb, MapElemNode mapElemNode,
                                     CodeGenContext cgc, GenerateCallContext info)
   {
      ExprNode defaultValueExpr = mapElemNode.getDefaultValueExpr();
      if (defaultValueExpr != null)
      {
         genElemStart(sb, mapElemNode, cgc, info);
         ((XQueryCodeGenGenFunc)cgc.getCodeGenExpr().getGenFunc()).
            emitConstValue(sb, (ConstNode)defaultValueExpr.
                           getFunc(), defaultValueExpr, cgc);
         mapElemNode.genXqueryComputedConstEnd(sb);
      }
   }
}
