package com.valtano.transform.codegen.xquery;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.codegen.CodeGenBaseNodeImpl;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenContextElem;
import com.valtano.transform.codegen.CodeGenCountNode;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.struct.ElemNode;
import com.valtano.utillog.Log;

/**
 * Binds the occurrence count of an element to a variable with "let ... return (", which
 * generateSubclassAfter closes.
 */
public class XQueryCodeGenCountNodeImpl
  extends CodeGenBaseNodeImpl
  implements CodeGenCountNode
{

  private static final Log _log = LoggerSupport.makeLogger();

  public XQueryCodeGenCountNodeImpl(BaseTypeNode typeNode)
  {
    super(typeNode);
    _nodeType = "Count";
  }

  /**
   * Appends the name of the count variable for the given node.
   */
  static void insertCountVar(StringBuffer sb, MapElemNode mapElemNode)
  {
    // The name comes from the root path joined with '_' and with ':' replaced, because ':' in a
    // variable name would read as a namespace prefix; e.g. path "a_b:c" gives "$a_b_c_Count".
    sb.append("$");
    sb.append(mapElemNode.getPathToRoot('_').replace(':', '_'));
    sb.append("_Count");
  }

  protected GenerateCallContext generateSubclass(
    CodeGenContext context,
    GenerateCallContext gcc)
  {
    StringBuffer sb = context.getCurrentSb();

    _log.debug("generating occurs validation");

    // Calculate the path here - we don't check for containing loops, and
    // we want all the elements that we can find.
    CodeGenContextElem contextElem = context.getContextElemForInput(_mapElemNode);

    // Elements carrying xsi:nil are left out of the count.
    String ignoreNil = "[fn:count(@xsi:nil) = 0]";
    sb.append("\n(: count :) ");
    sb.append(" let ");

    insertCountVar(sb, _mapElemNode);

    sb.append(" :=\n");
    if (_logTrace.isDebugEnabled()) {
      sb.append("fn:trace( ");
    }
    sb.append("  fn:count ( ");
    // For a choice, sibling elements under the loop variable are scanned and matched by local
    // name, so each match contributes one 1 to fn:count.
    if (_mapElemNode.canChoose()) {
      sb.append("for $x in ");
      sb.append(contextElem._loopVariable);
      // If this node is not the parent node, e.g. the node that
      // contains the loop, then append the xpath to that node
      if (_mapElemNode.getParentBaseNode() != null
          && _mapElemNode.getParentBaseNode() != contextElem._inMapElem) {
        sb.append(context._codeGen.getVisibleXpathToAncestor(_mapElemNode.getParentBaseNode(),
          contextElem._inMapElem,
          4));
      }
      sb.append("/*");
      sb.append(ignoreNil);
      sb.append(" where fn:local-name($x) = '" + _mapElemNode.getLocalName());
      sb.append("' return 1");
    }
    else {
      // Occurrence count is not the count of valid elements - e.g. allow
      // nil is not counted here
      context.getCodeGenExpr().getTextForMapElem(_mapElemNode,
        sb,
        0x10000000,
        null,
        context,
        gcc,
        261);
      // We don't add this if this is an attribute
      if (_mapElemNode.getElemType() != ElemNode.ELEM_ATTRIBUTE) {
        sb.append(ignoreNil);
      }
    }
    sb.append(") ");
    if (_logTrace.isDebugEnabled()) {
      // Put the trace outside last parenthesis
      sb.append(", 'fn:count " + _mapElemNode.toString() + "') ");
    }
    // Opens the return body; generateSubclassAfter appends the matching ")".
    sb.append("return ( ");

    return gcc;
  }

  protected GenerateCallContext generateSubclassAfter(
    CodeGenContext context,
    GenerateCallContext gcc)
  {
    StringBuffer sb = context.getCurrentSb();

    sb.append("\n(: count end ");
    sb.append(_mapElemNode.toString());
    sb.append(" :) )");

    return gcc;
  }
}
