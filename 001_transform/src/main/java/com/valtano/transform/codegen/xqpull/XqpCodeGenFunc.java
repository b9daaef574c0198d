/*
 * Builds the pull-pipeline form of a function-call expression. generateText chooses a branch by
 * the FuncNode's class. For concatenation, each argument is generated through the owning
 * XqpCodeGenExpr and Merge stages are chained onto the returned call context, with each stage
 * wrapping the previous context. generateTextFinish returns the context unchanged.
 */
package com.valtano.transform.codegen.xqpull;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenGenExpr;
import com.valtano.transform.codegen.CodeGenGenFuncIter;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.func.UserFuncNode;
import com.valtano.transform.func.functions.AgConcatNode;
import com.valtano.transform.func.functions.AgNumericNode;
import com.valtano.transform.func.functions.AnyConcatNode;
import com.valtano.transform.func.functions.BinaryOpNode;
import com.valtano.transform.func.functions.BooleanNode;
import com.valtano.transform.func.functions.BooleanNotNode;
import com.valtano.transform.func.functions.CompareNode;
import com.valtano.transform.func.functions.ConcatFirstPresentNode;
import com.valtano.transform.func.functions.ConcatNode;
import com.valtano.transform.func.functions.ConstNode;
import com.valtano.transform.func.functions.GetElemPropNode;
import com.valtano.transform.func.functions.IfThenElseNode;
import com.valtano.transform.func.functions.JavaNode;
import com.valtano.transform.func.functions.NVPairLookupNode;
import com.valtano.transform.func.functions.SetElemNode;
import com.valtano.transform.func.functions.ValidateReportNode;
import com.valtano.transform.func.functions.XPathNode;
import com.valtano.transform.runtime.xqpull.Merge;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

/**
 * Serves as the function generator for expressions. getGenFunc returns this object, and
 * getGenFuncIter returns the iterator generator supplied at construction.
 */
public class XqpCodeGenFunc
  implements CodeGenGenExpr
{
  private static final Log _log; static {
    _log = LoggerSupport.makeLogger(); }
  private static final Log _logTrace; static {
    _logTrace = LoggerSupport.makeLogger("com.valtano.transform.runtime.Trace"); }
  ///CLOVER:OFF

  protected XqpCodeGenExpr _exprGen;
  /**
   * The constructor casts its argument to XqpCodeGenFuncIter, so passing another
   * CodeGenGenFuncIter implementation throws ClassCastException.
   */
  protected XqpCodeGenFuncIter _iterFuncGen;

  public XqpCodeGenFunc(XqpCodeGenExpr codeGenExpr, CodeGenGenFuncIter iterFuncGen)
  {
    // The expression generator is used to produce each argument, so argument generation recurses
    // back into expression generation.
    _exprGen = codeGenExpr;
    _iterFuncGen = (XqpCodeGenFuncIter)iterFuncGen;
  }

  public CodeGenGenExpr getGenFunc()
  {
    return this;
  }

  public CodeGenGenExpr getGenFuncIter()
  {
    return _iterFuncGen;
  }

  /**
   * Generate Text(X)
   */
  public GenerateCallContext generateText(StringBuffer s, ExprNode expr, int returnCategory,
      ExprNode parentExpr, CodeGenContext cgc, GenerateCallContext gcc)
  {
    // The instanceof tests run in the order written, so the first match wins. A class that matches
    // two listed types takes the earlier branch.
    FuncNode func = expr.getFunc();
    if (func instanceof ConcatNode)
    {
      // Each argument is generated in turn with return category 2, and each call's returned gcc
      // feeds the next, so argument order is kept in the pipeline.
      // Each argument makes a stream of its own; all but the last are merged here, in order,
      // into the stream the value is for, and the last is merged by the caller like any value.
      int cnt = expr.getArgCount(parentExpr);
      // The target stream is read from the incoming context before any argument is generated. Each
      // merge then writes into the stream that was current on entry, not into a stream an argument
      // created.
      short concatStream = ((XqpGenerateCallContext)gcc)._outputStream;
      // With zero arguments the incoming gcc is returned unchanged. With one argument no Merge is
      // added, and that argument's context is returned. With three arguments, merges follow only
      // the first and the second.
      for (int ii = 0; ii < cnt; ii++)
      {
        ExprNode arg = (ExprNode)expr.getArgValue(ii, parentExpr);
        gcc = _exprGen.generateText(s, arg, 2, parentExpr, cgc,
            gcc);
        XqpGenerateCallContext xgcc = (XqpGenerateCallContext)gcc;
        if (ii < cnt - 1)
          gcc = new XqpGenerateCallContext((XqpRuntimeContext)cgc, xgcc,
              new Merge(concatStream, xgcc._outputStream, xgcc._code), concatStream);
      }
      return gcc;
    }
    if (func instanceof ConcatFirstPresentNode)
    {
      Util.implementmeDie();
      return gcc;
    }
    if (func instanceof AgConcatNode)
    {
      Util.implementmeDie();
      return gcc;
    }
    if (func instanceof AgNumericNode)
    {
      Util.implementmeDie();
      return gcc;
    }
    if (func instanceof AnyConcatNode)
    {
      Util.implementmeDie();
      return gcc;
    }
    if (func instanceof BinaryOpNode)
    {
      Util.implementmeDie();
      return gcc;
    }
    if (func instanceof BooleanNode)
    {
      Util.implementmeDie();
      return gcc;
    }
    if (func instanceof BooleanNotNode)
    {
      Util.implementmeDie();
      return gcc;
    }
    if (func instanceof CompareNode)
    {
      Util.implementmeDie();
      return gcc;
    }
    if (func instanceof ValidateReportNode)
    {
      Util.implementmeDie();
      return gcc;
    }
    if (func instanceof ConstNode)
    {
      Util.implementmeDie();
      return gcc;
    }
    if (func instanceof JavaNode)
    {
      Util.implementmeDie();
      return gcc;
    }
    if (func instanceof SetElemNode)
    {
      Util.implementmeDie();
      return gcc;
    }
    if (func instanceof XPathNode)
    {
      Util.implementmeDie();
      return gcc;
    }
    if (func instanceof IfThenElseNode)
    {
      Util.implementmeDie();
      return gcc;
    }
    if (func instanceof NVPairLookupNode)
    {
      Util.implementmeDie();
      return gcc;
    }
    if (func instanceof UserFuncNode)
    {
      Util.implementmeDie();
      return gcc;
    }
    if (func instanceof GetElemPropNode)
    {
      Util.implementmeDie();
      return gcc;
    }
    // The last clause is the catch-all to generate the function
    // definition by the FuncNode itself
    if (func.providesXQueryCodeGen())
    {
      Util.implementmeDie();
      func.getXQueryText(s, returnCategory, expr, parentExpr, cgc);
      return gcc;
    }

    // An expression whose function matches no branch and provides no XQuery code gen reaches
    // Util.impossible, which includes the expression in its message. The null return is reached
    // only if that call returns.
    Util.impossible("XQuery code gen on undefined func: " + expr);
    return null;
  }

  /**
   * Concatenation needs no closing step here. Nothing is appended to s, and the given gcc is
   * returned.
   */
  public GenerateCallContext generateTextFinish(StringBuffer s, ExprNode expr, int outtype,
      ExprNode parentExpr, CodeGenContext cgc, GenerateCallContext gcc)
  {
    // Nothing to do
  	return gcc;
  }
}
