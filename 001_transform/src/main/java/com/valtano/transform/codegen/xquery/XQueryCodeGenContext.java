/*
 * Generates XQuery text for the shared generation context: siblings are joined with ", ", call
 * contexts are XQuery-specific, and traced expressions are wrapped in fn:trace. emitTraceStart
 * records a buffer position in the call context and opens fn:trace(, and emitTraceEnd reads that
 * position and closes the call, so each start needs a matching end with the same call context.
 */
package com.valtano.transform.codegen.xquery;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.codegen.CodeGenBaseNode;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.codegen.xpath.XPathCodeGenContext;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.runtime.RuntimeSupport;
import com.valtano.utillog.Log;

/**
 * Context maintained during generation.
 */
public class XQueryCodeGenContext
  extends XPathCodeGenContext
{

  private static final Log _log = LoggerSupport.makeLogger();

  public XQueryCodeGenContext(BaseTypeNode typeNode)
  {
    super(typeNode);
  }

  public GenerateCallContext generateSubclassSeparator(
    CodeGenBaseNode prevChild,
    CodeGenBaseNode nextChild,
    GenerateCallContext gcc)
  {
    // Separates sibling outputs so that together they form a comma-separated XQuery sequence.
    getCurrentSb().append(", ");
    return gcc;
  }

  public GenerateCallContext createGenCallContext()
  {
    return new XQueryGenerateCallContext();
  }

  public GenerateCallContext emitTraceStart(
    ExprNode expr,
    int returnUseType,
    ExprNode contextExpr,
    CodeGenContext context,
    GenerateCallContext gcc)
  {

    StringBuffer sb = context.getCurrentSb();
    // The cast requires gcc to be an XQueryGenerateCallContext, like those built by
    // createGenCallContext.
    XQueryGenerateCallContext xgcc = (XQueryGenerateCallContext)gcc;
    // Stores the buffer length taken before fn:trace( is appended, and emitTraceEnd compares the
    // current length against it.
    xgcc._sbPosition = sb.length();
    sb.append("fn:trace(");
    return gcc;

  }

  public GenerateCallContext emitTraceEnd(
    ExprNode expr,
    int returnUseType,
    ExprNode contextExpr,
    CodeGenContext context,
    GenerateCallContext gcc)
  {
    StringBuffer sb = context.getCurrentSb();
    XQueryGenerateCallContext xgcc = (XQueryGenerateCallContext)gcc;
    if (xgcc == null) {
      // No call context, so there is no trace to finish
      return gcc;
    }
    if (sb.length() == xgcc._sbPosition) {
      // Put some value in so fn:trace works
      sb.append("()");
    }
    // Closes the fn:trace call with a label built from the expression's string form.
    sb.append(", 'expr: " + expr + "')");
    return gcc;
  }

  /**
   * Emits a then branch calling the null function and an empty else branch.
   */
  public static void emitEmptyThenAndElse(StringBuffer sb)
  {
    // Completes an if whose condition the caller has already written, giving " then (nullFunction
    // call()) else ()".
    sb.append(" then (");
    RuntimeSupport.emitRuntimeSupportCall(sb, "nullFunction");
    sb.append("()");
    sb.append(") else ()");
  }

}
