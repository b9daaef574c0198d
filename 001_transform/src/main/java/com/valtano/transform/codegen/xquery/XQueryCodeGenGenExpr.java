package com.valtano.transform.codegen.xquery;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.Types;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenContextElem;
import com.valtano.transform.codegen.CodeGenGenExprCastEmission;
import com.valtano.transform.codegen.CodeGenGenExprImpl;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.codegen.Messages;
import com.valtano.transform.expr.ExprFuncArgNode;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.RuntimeSupport;
import com.valtano.transform.runtime.ValidationElem;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.ElemNode;
import com.valtano.utillog.Log;

import org.talend.transform.runtime.api.RuntimeEngine;

/**
 * XQuery code generator.
 */
public class XQueryCodeGenGenExpr
  extends CodeGenGenExprImpl
  implements CodeGenGenExprCastEmission
{

  private static final Log _log = LoggerSupport.makeLogger();
  private static final Log _logTrace = LoggerSupport.makeLogger("com.valtano.transform.runtime.Trace");

  /**
   * Indicates a missing value
   */
  public static final String MISSING = "_789odtMissing";

  /**
   * Every cast is emitted as "let $castVar := (...) return ...", so the value is evaluated once
   * and then tested and cast.
   */
  protected static final String castVar = "$castVar";

  public XQueryCodeGenGenExpr(BaseTypeNode typeNode)
  {
    super(typeNode);

    _iterFuncGen = new XQueryCodeGenGenFuncIter(this);
    _funcGen = new XQueryCodeGenGenFunc(this, _iterFuncGen);

  }

  protected void emitEmpty(StringBuffer sb, CodeGenContext context)
  {
    sb.append("()");
  }

  public GenerateCallContext emitCastStart(
    ExprNode expr,
    int returnUseType,
    ExprNode contextExpr,
    CodeGenContext context,
    GenerateCallContext gcc)
  {
    StringBuffer sb = context.getCurrentSb();
    sb.append("\n( let ");
    sb.append(castVar);
    sb.append(" := ( ");

    // Compare at the simple type level
    int destCastType = Types.simpleType(returnUseType);
    int sourceCastType = Types.simpleType(expr.getReturnType());

    // Conversion between date and datetime requires special processing
    if (destCastType == 30
      && sourceCastType == 31) {
      sb.append("fn:dateTime(xs:date(");
    }
    else if (destCastType == 31
      && sourceCastType == 30) {
      // DateTime to date goes through a runtime call that also receives the element name and its
      // error side for reporting.
      RuntimeSupport.emitRuntimeSupportCall(sb, "convertDateTimeToDate");
      sb.append("('");
      sb.append(((MapElemNode)expr.getEnclosingNode()).toString());
      sb.append("',");
      sb.append(((MapElemNode)expr.getEnclosingNode()).getResultErrorSide());
      sb.append(",");
    }

    return gcc;
  }

  public GenerateCallContext emitCastEnd(
    ExprNode expr,
    int returnUseType,
    ExprNode contextExpr,
    CodeGenContext context,
    GenerateCallContext gcc)
  {
    StringBuffer sb = context.getCurrentSb();

    int destCastType = Types.simpleType(returnUseType);
    int sourceCastType = Types.simpleType(expr.getReturnType());

    if (destCastType == 30
      && sourceCastType == 31)
      sb.append("), xs:time('00:00:00'))");
    else if (destCastType == 31
      && sourceCastType == 30)
      sb.append(")");

    sb.append(" ) \n  return ");

    if (_log.isDebugEnabled()) {
      _log.debug("emitCastEnd: input: "
        + Types.typeToString(sourceCastType)
        + " output: "
        + Types.typeToString(destCastType));
    }

    // Only emit the check if needed
    boolean noCast = (destCastType == 104);
    boolean needCondition = destCastType != 2 && !noCast;

    if (needCondition) {
      sb.append("if (");
      // Type that we are trying to cast to
      Types.emitCastCheck(sb, castVar, sourceCastType, destCastType);
      sb.append(") \n    then (");
    }

    if (!noCast)
      Types.emitCast(sb, castVar, sourceCastType, destCastType);
    else
      sb.append(castVar);

    if (needCondition) {
      sb.append(") \n    else ");
      // Emit the null and missing flag checks here
      sb.append(" if ("
        + castVar
        + " cast as xs:string? = '"
        + "_osdt987Null"
        + "'"
        + " or "
        + " "
        + castVar
        + " cast as xs:string? = '"
        + XQueryCodeGenGenExpr.MISSING
        + "'"
        + ") then ");

      if (isDirectCopy(expr))
        sb.append(castVar);
      else
        // TODO - perhaps we can replace this with an 'is a member of' test.
        // This would eliminate a number of the tests.
        XQueryCodeGenValueNodeImpl.emitDefaultForType(sb, destCastType);

      sb.append(" else \n");
      // Anything else that fails the check reports a cast failure at run time instead of raising
      // an XQuery error.
      emitCastFailure(expr, sourceCastType, destCastType, context, gcc);
    }

    sb.append(")\n");

    return gcc;

  }

  static void emitCastFailure(
    ExprNode expr,
    int sourceCastType,
    int destCastType,
    CodeGenContext context,
    GenerateCallContext gcc)
  {

    StringBuffer sb = context.getCurrentSb();

    MapElemNode mapElemNode = null;
    if (expr instanceof ExprMapElemRefNode) {
      mapElemNode = ((ExprMapElemRefNode)expr).getMapElem();
    }
    else {
      mapElemNode = (MapElemNode)expr.getEnclosingNode();
    }

    ValidationElem ve =
      new ValidationElem(307,
        0,
        4,
        mapElemNode);

    ve
      .addDescriptionCodegenTime((RuntimeEngine)expr.getRuntime(),
        0,
        Messages.XQueryCodeGenGenExpr_Reason,
        Messages.XQueryCodeGenGenExpr_Converting
          + Types.typeToString(sourceCastType)
          + " -> "
          + Types.typeToString(destCastType));

    ve.emitCastFailure(sb, context, gcc);

    // The failure call continues with the destination type number and the failing value, and
    // emitCastFailureFinish then closes it.
    sb.append(destCastType);
    sb.append(",");
    sb.append(castVar);

    ve.emitCastFailureFinish(sb, destCastType);
  }

  /**
   * Method isDirectCopy.
   * <p>
   * This is a direct copy if it is an input with no function, an argument
   * of MapValues, or the only argument to a top level Concat
   * 
   * @param expr
   * @return boolean
   */
  protected static boolean isDirectCopy(ExprNode expr)
  {
    ExprNode parentExpr = (ExprNode)expr.getParentBaseNode();
    if (parentExpr == null)
      // This is the top node
      return true;
    FuncNode funcNode = parentExpr.getFunc();
    if (funcNode == null) {
      // This is a direct copy if it is an argument of MapValues
      if (parentExpr instanceof ExprFuncArgNode) {
        ExprNode grandParent = (ExprNode)parentExpr.getParentBaseNode();
        if (grandParent.getFunc().getName().equals("MapValues"))
          return true;
      }
      return false;
    }
    if (funcNode.getName().equals("Concat")
      && parentExpr.getArgCount(null) == 1 && parentExpr.getParentBaseNode() == null) {
      return true;
    }
    return false;
  }

  protected GenerateCallContext emitMapElemRef(
    StringBuffer sb,
    ExprNode expr,
    int returnUseType,
    ExprNode contextExpr,
    MapElemNode mapElemNode,
    MapElemNode contextLoopAncestor,
    CodeGenContextElem contextElem,
    CodeGenContext context,
    GenerateCallContext gcc)
  {

    ExprMapElemRefNode exprMapElemRef = (ExprMapElemRefNode)expr;

    boolean scaleEmitted = false;
    boolean dateConvertEmitted = false;
    boolean validateEmitted = false;
    boolean autoTrim = false;

    // A 0x10000000 flag in returnUseType asks for the bare path only: no null or missing checks,
    // conversions or validation wrappers.
    boolean emitEnd = (returnUseType & 0x10000000) == 0;

    boolean missingElemCheckEmitted = false;
    boolean nullElemCheckEmitted = false;

    // Special case 1
    // The list element needs special treatment. The contextLoopAncestor
    // is always the list item, therefore, that cannot be used. Instead
    // we need to use the named parent.
    // Special case 2
    // Comments are also included as valid elements when emitting.
    // In this case again we need to use the parent of the comment element
    // as the iterator, e.g. for(), and then add the /*.
    boolean emitAnyStar = false;
    MapElemNode useMapElem = mapElemNode;
    if (mapElemNode != contextLoopAncestor) {
      if (mapElemNode.getElemType() == ElemNode.ELEM_ANY
        || mapElemNode.getElemType() == ElemNode.ELEM_ANY_NAME) {
        useMapElem = (MapElemNode)mapElemNode.getParentBaseNode();
        emitAnyStar = true;
      }
    }

    if (emitEnd) {

      ExprNode parExpr = (ExprNode)expr.getParentBaseNode();

      FuncNode func = null;
      if (parExpr != null && parExpr.getFunc() instanceof FuncNode)
        func = parExpr.getFunc();

      // Check for a NULL flag
      // Do not emit if the expression is a function with suppressMissingInputs
      if (mapElemNode.getElemType() == ElemNode.ELEM_STANDARD
        && (func == null || !func.isSuppressMissingInputs())) {

        MapElemNode mapElemForMissing = mapElemNode;
        boolean directCopy = false;
        if (isDirectCopy(expr)) {
          directCopy = true;
          // Use the MapElem that was generated from this expr since
          // the nullable attribute of the referenced map elem is what
          // matters.
          mapElemForMissing = (MapElemNode)expr.getEnclosingNode();

        }

        nullElemCheckEmitted = true;

        sb.append("(");

        // The missing check wraps the null check: "if (count(path) = 0) then (missing) else (null
        // check ...)". Each wrapper opened here is closed near the end in reverse order.
        if (gcc._useMissingElemCheck) {
          missingElemCheckEmitted = true;
          sb.append("\n  (: missingCheck :) if (fn:count(");
          emitPath(sb,
            exprMapElemRef,
            returnUseType,
            contextExpr,
            context,
            contextElem,
            useMapElem,
            contextLoopAncestor,
            gcc);
          sb.append(") = 0");
          sb.append(") then (");
          if (directCopy)
            // TODO - perhaps we can replace this with an 'is a member of'
            // test. This would eliminate a number of the tests.
            sb.append("'" + MISSING + "'");
          else
            XQueryCodeGenValueNodeImpl.emitDefaultForType(sb, returnUseType);
          sb.append(") else (");
        }

        sb.append("\n  (: nullCheck :) if (");

        emitPath(sb,
          exprMapElemRef,
          returnUseType,
          contextExpr,
          context,
          contextElem,
          useMapElem,
          contextLoopAncestor,
          gcc);
        // Tests whether xsi:nil has the value true; a nil element yields the null marker or the
        // type default instead of its text.
        sb.append("/@xsi:nil[. = ('true', '1')]");

        sb.append(") then (");

        // AnyType and nullable targets receive the null marker string, because a typed default
        // could not stand for "null" there.
        if (directCopy && (mapElemForMissing.isNullable() || mapElemNode.isNullable()
          || mapElemNode.getDataType() == Types.STRING)) {
          // For direct copy the type may be AnyType, that won't allow
          // us to put a string in, so if it may have no type, then allow the
          // default 'null' to be emitted. Also, if any of these cases, then
          // that value may legitimately be emitted, so we emit the null
          // marker to indicate that.
          sb.append("'" + "_osdt987Null" + "'");
        }
        else
          XQueryCodeGenValueNodeImpl.emitDefaultForType(sb, returnUseType);

        sb.append(") else (");
      }

      RepRuntime reprt = mapElemNode.getEffectiveRep();

      if (reprt != null)
        autoTrim = reprt.isTrimInput();

      // Implied input decimal
      if (mapElemNode.getDataType() == Types.DECIMAL
        && mapElemNode.getDecimalPositions() > 0) {
        scaleEmitted = true;

        RuntimeSupport.emitRuntimeSupportCall(sb, "fixupInputImpliedDecimal");
        sb.append("(");
        sb.append(mapElemNode.getDecimalPositions());
        sb.append(",");
      }

      //
      // Date and time conversion
      if (RuntimeSupport.isNeedsDateConvert(reprt, mapElemNode.getDataType())) {
        dateConvertEmitted = true;

        RuntimeSupport.emitRuntimeSupportCall(sb, "convertDataDate");
        // True means it is an input
        sb.append("(true()," + mapElemNode.getDataType() + ",");
        sb.append(mapElemNode.getDataFormat() + ",");
        sb.append(mapElemNode.getMinSize() + ",");
        sb.append(mapElemNode.getMaxSize() + ",");
        sb.append("'" + mapElemNode.getIdentifyingPath() + "',");
      }

      //
      // Length validate, if there are lengths
      boolean skipValidation = false;

      // Skip the length check for category 103 types unless a date
      // conversion was emitted
      if (Types.isCategory(103, mapElemNode.getDataType())
        && !dateConvertEmitted) {
        skipValidation = true;
      }

      if ((exprMapElemRef.getCodeGenUseType() & 2) != 0
        && !skipValidation && context.getCodeGen().getMapRuntime().isUseStructValidation()
        && (mapElemNode.getMinSize() != -1 || mapElemNode.getMaxSize() != -1)
        && (reprt == null || reprt.allowLengthChecking())) {

        validateEmitted = true;

        RuntimeSupport.emitRuntimeSupportCall(sb, "validateLength");
        sb.append("(");
        sb.append((mapElemNode.isOptional() ? "true()" : "false()") + ",");
        sb.append(mapElemNode.getMinSize() + ",");
        sb.append(mapElemNode.getMaxSize() + ",");

        ValidationElem ve = new ValidationElem(mapElemNode);
        ve._severity = 4;
        ve.emitReportList(sb, context, gcc);

        sb.append(",");
      }

      if (autoTrim) {
        RuntimeSupport.emitRuntimeSupportCall(sb, "trimString");
        sb.append("(");
      }
    }

    emitPath(sb,
      exprMapElemRef,
      returnUseType,
      contextExpr,
      context,
      contextElem,
      useMapElem,
      contextLoopAncestor,
      gcc);

    if (emitEnd) {
      // See special cases at the top
      if (emitAnyStar)
        sb.append("/*");

      // Add /text() for ungrouped elements
      if (mapElemNode.getGroupType() == 0
        && (mapElemNode.getElemType() == ElemNode.ELEM_STANDARD
          || mapElemNode.getElemType() == ElemNode.ELEM_ANY_NAME)) {
        sb.append("/text()");
      }

      // The closing parts run in the reverse order of the openings above (trim innermost, scale
      // outermost) so each runtime call gets its arguments balanced.
      if (autoTrim) {
        sb.append(" cast as xs:string?)");
      }

      if (validateEmitted) {
        sb.append(")");
      }

      if (dateConvertEmitted) {
        sb.append(" cast as xs:string?)");
      }

      if (scaleEmitted) {
        sb.append(" cast as xs:string?)");
      }

      if (missingElemCheckEmitted) {
        sb.append(") (: missingCheck :)");
      }

      if (nullElemCheckEmitted) {
        sb.append(") (: nullCheck :) )");
      }
    }

    return gcc;
  }

  public void emitPath(
    StringBuffer sb,
    ExprMapElemRefNode exprMapElemRef,
    int returnUseType,
    ExprNode contextExpr,
    CodeGenContext context,
    CodeGenContextElem contextElem,
    MapElemNode useMapElem,
    MapElemNode contextLoopAncestor,
    GenerateCallContext gcc)
  {

    // We can only use the loop variable if it has actually been
    // emitted.
    if (!contextElem._loopVariableEmitted) {
      if (_log.isDebugEnabled()) {
        _log.debug("emitPath - failed to emit " + contextElem + " because loop variable not emitted");
      }

      // This path won't work - we can't use it
      gcc._failed = true;

      return;
    }

    // Otherwise - put the whole path after the loop variable
    sb.append(contextElem._loopVariable);
    sb.append(calculatePath(exprMapElemRef,
      returnUseType,
      contextExpr,
      context,
      contextElem,
      useMapElem,
      contextLoopAncestor));
  }

  protected void emitMapElemRefEmptyOutput(
    StringBuffer sb,
    MapElemNode useMapElem,
    CodeGenContext context)
  {
    // Create a simple empty output to maintain the trace
    sb.append("(fn:trace((), 'expr: Concat id: 0x1a428d5'))");
  }

  /**
   * Emit the 'if' preface in an XQuery context
   * 
   * @param sb
   * @param choiceNode
   *        is the map element being referenced
   * @param containingLoop
   *        is the node that represents the current 'when' choice
   */
  protected void emitNvChoice(
    StringBuffer sb,
    MapElemNode choiceNode,
    MapElemNode containingLoop,
    CodeGenContextElem contextElem,
    CodeGenContext context)
  {
    // Opens "(if (cond) then (", which emitNvChoiceEnd closes with ") else ())".
    sb.append("(if (");
    if (choiceNode.getElemType() == ElemNode.ELEM_ANY)
      emitNvChoiceAny(sb, containingLoop, contextElem, context);
    else
      emitNvChoiceNormal(sb, containingLoop, contextElem, context);
    sb.append(") then (");

  }

  protected void emitNvChoiceEnd(
    StringBuffer sb,
    MapElemNode choiceNode,
    MapElemNode containingLoop,
    CodeGenContextElem contextElem,
    CodeGenContext context)
  {
    sb.append(") else ())");
  }

  /**
   * @param sb
   * @param occNode
   * @param contextElem
   */
  protected void emitNvChoiceAny(
    StringBuffer sb,
    MapElemNode occNode,
    CodeGenContextElem contextElem,
    CodeGenContext context)
  {
    // Any-element choice: matches when the current element's name differs from every other
    // sibling; with only this one child there is nothing to compare, so "1 = 1" keeps the
    // condition valid.
    boolean firstTime = true;
    int len = contextElem._inMapElem.getChildCount();
    for (int i = 0; i < len; i++) {
      MapElemNode child = (MapElemNode)contextElem._inMapElem.getChildAt(i);
      if (child == occNode)
        continue;

      if (firstTime)
        firstTime = false;
      else
        sb.append("\n  and ");

      sb.append(" fn:local-name(" + contextElem._loopVariable);
      sb.append(") != '");
      sb.append(child.getLocalName());
      sb.append("' ");
    }
    // We don't have to check nillable as it is implied in these comparisons

    if (len == 1)
      sb.append("1 = 1");
  }

  /**
   * @param sb
   * @param occNode
   * @param contextElem
   */
  protected void emitNvChoiceNormal(
    StringBuffer sb,
    MapElemNode occNode,
    CodeGenContextElem contextElem,
    CodeGenContext context)
  {

    sb.append("fn:local-name(" + contextElem._loopVariable);
    sb.append(") = '");
    sb.append(occNode.getLocalName());
    sb.append("'");
  }
}
