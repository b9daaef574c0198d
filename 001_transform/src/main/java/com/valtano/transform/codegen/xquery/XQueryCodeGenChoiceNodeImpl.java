package com.valtano.transform.codegen.xquery;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.codegen.CodeGenBaseNode;
import com.valtano.transform.codegen.CodeGenChoiceNode;
import com.valtano.transform.codegen.CodeGenChoiceNodeImpl;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.expr.ExprNode;
import com.valtano.utillog.Log;

/**
 * Emits one branch of a choice as an XQuery "if (emit) then ( children ) else" chain; the next
 * sibling branch continues the else, and the last sibling closes it with an empty sequence.
 */
public class XQueryCodeGenChoiceNodeImpl
  extends CodeGenChoiceNodeImpl
  implements CodeGenChoiceNode
{

  private static final Log _log = LoggerSupport.makeLogger();

  public XQueryCodeGenChoiceNodeImpl(BaseTypeNode typeNode)
  {
    super(typeNode);
    _nodeType = "Choice";
  }

  protected GenerateCallContext generateSubclass(
    CodeGenContext context,
    GenerateCallContext gcc)
  {
    StringBuffer sb = context.getCurrentSb();

    if (_log.isDebugEnabled()) {
      _log.debug("computeNodeChoice: emit choice condition");
    }

    // The text written here leaves "if (" and "then (" open; generateSubclassAfter must close
    // both, so the two methods only work as a pair.
    sb.append("\n(: choice case - ");
    sb.append(_mapElemNode.toString());
    sb.append(" :)\n");
    sb.append("  if (");

    // The fn:trace wrapper opened here is closed further down under the same flag, so both checks
    // must read the same logger.
    if (_logTrace.isDebugEnabled()) {
      sb.append("fn:trace(");
    }

    // Evaluate the emit expression on this map node - this controls
    // whether the element will be emitted
    ExprNode emitExpr = _mapElemNode.getExpr(2);

    if (emitExpr != null) {
      gcc =
        context.getCodeGenExpr()
          .generateText(sb, emitExpr, 1, null, context, gcc);
    }
    else {
      // If there is no emit expression, then we can assume that the
      // automatic choice is going to emit. If auto choose is off,
      // then there is trouble.
      if (isAutoEmit()) {
        sb.append("fn:true() (: auto emit expr :)");
      }
      else {
        // An empty sequence has an effective boolean value of false, so without auto emit this
        // branch is never taken.
        sb.append("() (: no emit expr :)");
      }
    }

    if (_logTrace.isDebugEnabled()) {
      // Put the trace outside last parenthesis
      sb.append(", 'choice ");
      sb.append(_mapElemNode.toString() + " emit: ')");
    }

    sb.append(")\n  then (");

    // If this is empty, then add something
    if ((getChildCount() == 0)) {
      sb.append(" (: nothing :)");
    }

    return gcc;
  }

  /**
   * Does nothing: branches are chained through "else", so no comma may appear between children
   * here.
   */
  public GenerateCallContext generateSubclassSeparator(
    CodeGenContext context,
    CodeGenBaseNode nextChild,
    GenerateCallContext gcc)
  {
    return gcc;
  }

  protected GenerateCallContext generateSubclassAfter(
    CodeGenContext context,
    GenerateCallContext gcc)
  {

    StringBuffer sb = context.getCurrentSb();

    // If this is empty, then we need to emit a recursive call if necessary
    // This handles the case where emitting multiple recursive calls.
    if ((getChildCount() == 0)) {
      XQueryCodeGenMapElemNodeImpl.maybeEmitRecursiveCall(this,
        context,
        gcc,
        false);
    }

    sb.append("\n(: choice end case - ");
    sb.append(_mapElemNode.toString());
    sb.append(" :) )");

    // Every branch ends in "else"; the next sibling's "if" becomes the else expression.
    sb.append(" else ");

    // If this is the last node at this level, then finish off the else with
    // something.
    // TODO - perhaps this whole scenario should be detected at the
    // generation time - e.g. is at hand which branch of the choice is last
    // based on emission.
    CodeGenBaseNode parent = (CodeGenBaseNode)getParentBaseNode();
    // The last branch has no following sibling to fill its else, so "()" is appended to keep the
    // expression complete.
    if (parent.getChildAt(parent.getChildCount() - 1) == this) {
      sb.append(" () ");
    }

    return gcc;
  }
}
