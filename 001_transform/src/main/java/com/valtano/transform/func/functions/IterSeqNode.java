/*
 * Defines a simple loop function node that takes input map element, sort key, filter and contexts
 * parameters. Three editable properties sit on top of the inherited ones: emit-loop-if-empty, a
 * stream flag and a distinct child element name. They are published as property descriptors placed
 * before the superclass descriptors. Compatibility with another expression holds only when that
 * expression is also a simple loop whose compatible map element passes the map-element form of the
 * ancestor check.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PropertySupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.utillog.Log;

import java.beans.PropertyDescriptor;

public class IterSeqNode extends IterNodeImpl
{
  private static final Log _log = LoggerSupport.makeLogger();

  /**
   * These name constants are what setupPropDescriptors passes to createPropertyDescriptor, and
   * they match the accessor names below; change both together.
   */
  public static final String EMIT_ITER_IF_EMPTY = "emitIterIfEmpty";

  protected boolean _emitIterIfEmpty;
  
  public static final String STREAM = "stream";
  private boolean _stream;
  
  public static final String DISTINCT = "distinctChildElem";
  
  /**
   * Null until set; no default is given here.
   */
  protected String _distinctChildElem;

  public IterSeqNode()
  {
    this(null);
  }

  public IterSeqNode(BaseTypeNode tree)
  {
    super(tree);

    setName("SimpleLoop");
    setHelpId("func_iterseq");
  }

  public String getShortName()
  {
    return "seq";
  }

  protected boolean isInputMapElemParam()
  {
    return true;
  }

  protected boolean isSortKeysParam()
  {
    return true;
  }

  protected boolean isFilterParam()
  {
    return true;
  }

  protected boolean isContextsParam()
  {
    return true;
  }

  public boolean isEmitIterIfEmpty()
  {
    return _emitIterIfEmpty;
  }

  public void setEmitIterIfEmpty(boolean emit)
  {
    _emitIterIfEmpty = emit;
  }

  public boolean isStream()
  {
    return _stream;
  }

  public void setStream(boolean stream)
  {
    _stream = stream;
  }

  public String getDistinctChildElem()
  {
    return _distinctChildElem;
  }

  public void setDistinctChildElem(String distinct)
  {
    _distinctChildElem = distinct;
  }

  /**
   * The three checks run in order and the first failure returns false: an IterSeqNode with no
   * compatible map element, for example, stops before the ancestor check.
   */
  public boolean isCompatAncestorOf(ExprNode otherExprNode,
    ExprNode thisExprNode)
  {
    // Only another simple loop with a compatible map element qualifies
    if (!(otherExprNode.getFunc() instanceof IterSeqNode))
    {
      return false;
    }

    MapElemNode otherChildMapElem = getCompatMapElem(otherExprNode);
    if (otherChildMapElem == null)
    {
      return false;
    }

    // This calls the overload that takes a MapElemNode, not this method again.
    if (!isCompatAncestorOf(otherChildMapElem, thisExprNode))
    {
      return false;
    }

    return true;
  }

  public PropertyDescriptor[] setupPropDescriptors()
  {
    PropertyDescriptor pd[] = {
      PropertySupport.createPropertyDescriptor(getClass(), EMIT_ITER_IF_EMPTY,
        new Object[] {
          "displayName", Messages.IterSeqNode_EmitLoopIfEmpty,
        }),
      PropertySupport.createPropertyDescriptor(getClass(), STREAM,
        new Object[] {
          "displayName", Messages.IterSeqNode_Stream,
        }),
      PropertySupport.createPropertyDescriptor(getClass(), DISTINCT,
        new Object[] {
          "displayName", Messages.IterSeqNode_DistinctChildElem,
        }),
    
    };
    // The local descriptors are passed first to combinePds, followed by the inherited ones.
    return PropertySupport.combinePds(pd, super.setupPropDescriptors());
  }

}
