package com.valtano.transform.codegen.xqpull;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenContextElem;
import com.valtano.transform.codegen.CodeGenGenExpr;
import com.valtano.transform.codegen.CodeGenGenExprImpl;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.xqpull.Clone;
import com.valtano.transform.runtime.xqpull.Text;
import com.valtano.utillog.Log;

/**
 * Expression code generator for the pull pipeline: map elem references become streams wired
 * together by Clone and Text stages rather than path text.
 */
public class XqpCodeGenExpr
  extends CodeGenGenExprImpl
  implements CodeGenGenExpr
{
  private static final Log _log; static {
    _log = LoggerSupport.makeLogger(); }
  private static final Log _logTrace; static {
    _logTrace = LoggerSupport.makeLogger("com.valtano.transform.runtime.Trace"); }
  ///CLOVER:OFF

  protected static final String castVar = "$castVar";

  /**
   * The function generator is built after the iterator generator because it takes it as a
   * constructor argument.
   */
  public XqpCodeGenExpr(BaseTypeNode baseNode)
  {
    super(baseNode);

    _iterFuncGen = new XqpCodeGenFuncIter(this);

    _funcGen = new XqpCodeGenFunc(this, _iterFuncGen);
  }

  /**
   * Casts produce no output here; the call context is passed through unchanged.
   */
  public GenerateCallContext emitCastStart(ExprNode node,
      int xtypeOut, ExprNode term, CodeGenContext context, GenerateCallContext gcc)
  {
    return gcc;
  }

  public GenerateCallContext emitCastEnd(ExprNode node,
      int xtypeOut, ExprNode term, CodeGenContext context,
      GenerateCallContext gcc)
  {
    return gcc;
  }

  /**
   * Builds a new output stream for the referenced map elem, clones the enclosing elem's nodes into
   * it, walks down to the referenced elem if needed, then ends with a Text stage. The gcc returned
   * is the last stage, so callers must keep using it.
   */
  protected GenerateCallContext emitMapElemRef(StringBuffer decl, ExprNode expr,
      int xtypeOut, ExprNode term, MapElemNode lme,
      MapElemNode ptmAnc, CodeGenContextElem contextElem, CodeGenContext context,
      GenerateCallContext gcc)
  {
    // TODO: This code can assume that the output is always a clone (never a text
    // value) since it has to represent a node set. Later when we detect cases
    // where we in fact only have a single node, we can optimize the text() steps
    // out of the pipeline.

    XqpGenerateCallContext xqpGcc = (XqpGenerateCallContext)gcc;
    // The generic context is assumed to be the pull runtime context; any other kind fails the
    // cast.
    XqpRuntimeContext xqpContext = (XqpRuntimeContext)context;

    // The enclosing context has the stream of the outer map elem
    // that we are creating this map elem from.
    XqpGenerateCallContext xqpInnerGcc = (XqpGenerateCallContext)contextElem._gcc;

    // We create our own output stream
    short newOutputStream = xqpContext.newStream();

    // We depend on the input stream
    xqpContext._dependencies.set(newOutputStream, xqpGcc._outputStream);
    // Tell the parent that we kick it.
    xqpContext._kickers.set(newOutputStream);

    // Now we create a clone of all the nodes in this map elem
    // and put them into the output stream

    // The xqpGcc is our new pipeline to which all further additions
    // go
    xqpGcc = new XqpGenerateCallContext(xqpContext, xqpGcc, new Clone(
        xqpInnerGcc._outputStream, newOutputStream, xqpGcc._code), newOutputStream);

    // Now we move the xqpContext to point to the map elem we are interested in
    // NOTE: that the contextElem for this map elem does not exist at this point
    // so we can't just call beginContextElement there.

    if (contextElem._inMapElem != lme)
    {
      // This can append an arbitrary number of children elements down the pipeline
      // as it creates the context elem

      String xpathToMakeCurrent = context._codeGen.getVisibleXpathToAncestor(lme,
          contextElem._inMapElem, 2);

      // This updates the current context to the output stream
      xqpGcc = (XqpGenerateCallContext)xqpContext.createChildrenFromXPath(xqpGcc,
          newOutputStream, xpathToMakeCurrent);
    }

    // The Text stage reads from and writes to the same new stream, so all further stages attach to
    // that stream.
    xqpGcc = new XqpGenerateCallContext(xqpContext, xqpGcc, new Text(newOutputStream,
        (short)1, xqpGcc._code), newOutputStream);

    return xqpGcc;
  }

  /**
   * Closes the report call with an empty sequence as its value argument.
   */
  public static void emitValidationReport(StringBuffer decl, int resultOption,
      String exceptionMessage, int exceptionMessageVar, String exceptionVar,
      int id, int idRuntimeVersion)
  {
    emitValidationReportInternal(decl, resultOption, exceptionMessage,
        exceptionMessageVar, exceptionVar, id, idRuntimeVersion);
    decl.append(",())");
  }

  /**
   * Leaves the argument list open after a comma; the caller must append the value and the closing
   * parenthesis.
   */
  public static void emitValidationReportWithValue(StringBuffer decl, int resultOption,
      String exceptionMessage, int exceptionMessageVar, String exceptionVar,
      int id, int idRuntimeVersion)
  {
    emitValidationReportInternal(decl, resultOption, exceptionMessage,
        exceptionMessageVar, exceptionVar, id, idRuntimeVersion);
    decl.append(",");
  }

  /**
   * Writes nothing at present, so both callers emit only their own trailing text.
   */
  protected static void emitValidationReportInternal(StringBuffer decl,
      int resultOption, String exceptionMessage, int exceptionMessageVar,
      String exceptionVar, int id, int idRuntimeVersion)
  {
  }

  /**
   * The path is emitted relative to the target context's loop variable, which must already be
   * bound in the generated code.
   */
  public void emitPath(StringBuffer decl, ExprMapElemRefNode refNode, int xtypeOut,
      ExprNode term, CodeGenContext context, CodeGenContextElem toContextElem,
      MapElemNode amne, MapElemNode amea, GenerateCallContext gcc)
  {
    decl.append(toContextElem._loopVariable);
    decl.append(calculatePath(refNode,
        xtypeOut, term, context, toContextElem, amne, amea));

  }

  ///CLOVER:ON

  @Override
  protected void emitMapElemRefEmptyOutput(StringBuffer decl, MapElemNode mapElemNode,
      CodeGenContext context)
  {

  }

  @Override
  protected void emitNvChoice(StringBuffer decl, MapElemNode lcme, MapElemNode amea,
      CodeGenContextElem outputContext, CodeGenContext context)
  {

  }

  @Override
  protected void emitNvChoiceEnd(StringBuffer decl, MapElemNode lcme, MapElemNode amea,
      CodeGenContextElem outputContext, CodeGenContext context)
  {

  }

  @Override
  protected void emitNvChoiceAny(StringBuffer decl, MapElemNode lca,
      CodeGenContextElem outputContext, CodeGenContext context)
  {

  }

  @Override
  protected void emitNvChoiceNormal(StringBuffer decl, MapElemNode amne,
      CodeGenContextElem outputContext, CodeGenContext context)
  {

  }

  /***************************************************************************
   * Emit text for an empty node that has been choiced out.
   **************************************************************************/
  @Override
  protected void emitEmpty(StringBuffer decl, CodeGenContext context)
  {
  }

}
